/*
 * Runs whole and partial interviews of the sample survey over HTTP and checks the pages and the
 * stored case files. start reads respid and lfd from the start page into fields; next posts
 * answers for that case page by page; stored and value read a variable from the case's JSON file.
 * RATED holds the grid answers the survey requires and is also used by InterviewFeaturesTest. A
 * case file is read either after the case finishes or by polling while the server stores an idle
 * case as broken off.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import quabedex.base.DataEntity;
import quabedex.base.StoredCase;
import quabedex.base.enums.IDSTATE;
import quabedex.base.misc.EmptyChecks;

/** A respondent takes the sample survey: start, answers, checks, filter, back, finish and the stored cases. */
class InterviewTest extends WebAppTest {
	private static final Path SAMPLE = APP.resolve("surveys/sample");
	/** the answers of the grid that must be answered (rating) */
	static final String RATED = "rating_1=1&rating_2=2&rating_3=1";
	private String respid, lfd;

	/** starts the sample survey with the query (idmode, respid ...); the page */
	private String start(String query) throws Exception {
		String page = get("action=startsurvey&survey=sample&" + query);
		Matcher ids = Pattern.compile("name=\"respid\" value=\"([^\"]*)\">\\s*<input [^>]*name=\"lfd\" value=\"(\\d+)\"")
				.matcher(page);
		// A page with no case fields, such as a refusal, leaves respid and lfd unchanged and is
		// still returned for checking.
		if (ids.find()) {
			respid = ids.group(1);
			lfd = ids.group(2);
		}
		return page;
	}

	/** posts next with the answers of the pages (form fields), one after the other; the last page */
	private String next(String... pages) throws Exception {
		String page = null;
		// Each string is one screen's answers; the empty first string leaves the welcome screen.
		for (String answers : pages)
			page = send(HttpRequest.newBuilder(URI.create(URL)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("action=next&survey=sample&respid=" + respid + "&lfd=" + lfd
							+ "&" + answers)).build()).body();
		return page;
	}

	private static StoredCase stored(String lfd) throws Exception {
		try (Reader in = Files.newBufferedReader(SAMPLE.resolve("data/cases/" + lfd + ".json"))) {
			return EmptyChecks.fromJson(in, StoredCase.class);
		}
	}

	private static String value(StoredCase stored, String name) {
		// The value of the first variable with that name, or null when the case has none.
		return stored.getData().getVariables().stream().filter(v -> v.getName().equals(name)).map(DataEntity::getValue)
				.findFirst().orElse(null);
	}

	@Test
	void twoInterviewsAreStoredWithTheirAnswers() throws Exception {
		start("idmode=t");
		// Five pages: welcome, then car, cars, brands with the grid, and comment, ending on the
		// thank-you page.
		assertTrue(next("", "car=1", "cars=3", "brands=1&brands=3&" + RATED, "comment=Red").contains("Thank you for taking part!"));
		StoredCase first = stored(lfd);
		start("idmode=s&respid=second");
		next("", "car=1", "cars=1", "brands=2&" + RATED, "comment=Blue");
		StoredCase second = stored(lfd);
		assertEquals(IDSTATE.finished, first.getState());
		// The first case ran in test mode, so its respid is test.
		assertEquals("test 1 3 1 3 Red", String.join(" ", first.getRespid(), value(first, "_finished"), value(first, "cars"),
				value(first, "brands"), value(first, "comment")));
		assertEquals("second 1 1 2 Blue", String.join(" ", second.getRespid(), value(second, "_finished"),
				value(second, "cars"), value(second, "brands"), value(second, "comment")));
		// A new instance posts for the finished second case as a separate session; the post is
		// refused and the case stays finished.
		InterviewTest other = new InterviewTest();
		other.respid = respid;
		other.lfd = lfd;
		assertTrue(other.next("comment=again").contains("has already been used"), "a page posted for a finished case");
		assertEquals(IDSTATE.finished, stored(lfd).getState());
		// Starting again with the used id second is refused.
		assertTrue(start("idmode=s&respid=second").contains("This ID has an invalid syntax"), "a finished id is closed");
	}

	@Test
	void missingAnswerShowsTheErrorOnTheSameScreen() throws Exception {
		start("idmode=t");
		// The second page posts no answer, so the owner screen comes back with its error.
		String page = next("", "");
		assertTrue(page.contains("Please answer this question.") && page.contains("id=\"s_owner\""), page);
	}

	@Test
	void filteredScreenIsSkipped() throws Exception {
		start("idmode=t");
		// car=2 skips the cars screen behind its filter and goes straight to the known screen.
		assertTrue(next("", "car=2").contains("id=\"s_known\""));
	}

	@Test
	void backShowsThePreviousScreenWithItsAnswers() throws Exception {
		start("idmode=t");
		next("", "car=1");
		// qback goes back one screen, and car's answer 1 is still checked.
		String page = next("qback=Back");
		assertTrue(page.contains("id=\"s_owner\"") && page.contains("value=\"1\" checked"), page);
	}

	@Test
	void inactiveSurveyIsClosed() throws Exception {
		Path config = SAMPLE.resolve("config.json");
		String settings = Files.readString(config);
		// The original config is restored in finally, so a failing assertion does not leave the
		// survey closed for other tests.
		Files.writeString(config, settings.replace("\"active\": true", "\"active\": false"));
		try {
			assertTrue(start("idmode=t").contains("The sample survey is closed at the moment."));
		} finally {
			Files.writeString(config, settings);
		}
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		String page = start("idmode=s&respid=p1&password=wrong");
		assertTrue(page.contains("Sorry, but this password is wrong."), page);
		// the form's hidden fields, then the password entered
		Matcher params = Pattern.compile("\"params\":(\\{[^}]*})").matcher(page);
		assertTrue(params.find(), page);
		List<String> fields = new ArrayList<>();
		// params maps each hidden field to a list of values. Each value becomes a name and value
		// pair for post, followed by the correct password.
		EmptyChecks.fromJson(params.group(1), Map.class).forEach((name, values) -> ((List<?>) values)
				.forEach(value -> fields.addAll(List.of(name.toString(), value.toString()))));
		fields.addAll(List.of("password", "secret"));
		assertTrue(post(fields.toArray(new String[0])).contains("id=\"s_welcome\""), fields.toString());
	}

	@Test
	void idleCaseIsStoredAsBrokenOff() throws Exception {
		start("idmode=t");
		next("", "car=2");
		StoredCase stored = null;
		// Polls for up to about ten seconds until the server has stored the idle case; a missing
		// file means it is not stored yet.
		for (int i = 0; i < 100 && stored == null; i++) {
			Thread.sleep(100);
			try {
				stored = stored(lfd);
			} catch (java.nio.file.NoSuchFileException e) {
			}
		}
		assertEquals(IDSTATE.cancelled, stored.getState());
		// car keeps its answer 2, the break count is 1, and _finished is 0.
		assertEquals("2 1 0",
				String.join(" ", value(stored, "car"), value(stored, "_breakcount"), value(stored, "_finished")));
	}
}
