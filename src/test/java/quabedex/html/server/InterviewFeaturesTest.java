/*
 * Takes respondents through the sample survey and through statements, a survey a test writes
 * itself, and checks features beyond a plain interview. start reads the respondent id and case
 * number from the start page into fields; step and upload send those fields with every request.
 * stored reads a variable back from the case's JSON file. statementSurvey switches survey from
 * sample to statements, so it must run before start. The revival and read-only tests use a second
 * instance or a changed case number to act as another session on the same case.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import quabedex.base.StyleConfig;
import quabedex.base.misc.EmptyChecks;

/**
 * A respondent takes the sample survey's grids, password and upload question, an action block's text, a language
 * switch, a revived broken-off case and a stored case viewed read-only.
 */
class InterviewFeaturesTest extends WebAppTest {
	private static final Path SAMPLE = APP.resolve("surveys/sample");
	/**
	 * respid and lfd belong to the current case and are set by start. survey stays sample unless
	 * statementSurvey changes it.
	 */
	private String survey = "sample", respid, lfd;

	private String start(String query) throws Exception {
		String page = get("action=startsurvey&survey=" + survey + "&" + query);
		Matcher ids = Pattern.compile("name=\"respid\" value=\"([^\"]*)\">\\s*<input [^>]*name=\"lfd\" value=\"(\\d+)\"")
				.matcher(page);
		// The page is the assertion message, so a failed start shows what came back.
		assertTrue(ids.find(), page);
		respid = ids.group(1);
		lfd = ids.group(2);
		return page;
	}

	/** posts the action with the case's fields and the answers of each page in turn; the last page */
	private String step(String action, String... pages) throws Exception {
		String page = null;
		// Every post carries openq=photo. Each string is one page's answers, and only the last
		// page is returned, or null when no pages are given.
		for (String answers : pages)
			page = send(HttpRequest.newBuilder(URI.create(URL)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("action=" + action + "&survey=" + survey + "&respid=" + respid + "&lfd="
							+ lfd + "&openq=photo&" + answers)).build()).body();
		return page;
	}

	/** the stored value of the variable in the case */
	private String stored(String name) throws Exception {
		// The case file holds data.variables, a list of maps with name and value. The first
		// variable with the given name returns its value as text, or null if there is none.
		Map<?, ?> stored = EmptyChecks.fromJson(Files.readString(SAMPLE.resolve("data/cases/" + lfd + ".json")), Map.class);
		for (Object variable : (Iterable<?>) ((Map<?, ?>) stored.get("data")).get("variables"))
			if (((Map<?, ?>) variable).get("name").equals(name))
				return ((Map<?, ?>) variable).get("value").toString();
		return null;
	}

	/** multipart capturemediaupload of a file into the question photo; the answer */
	private String upload(String fileName, String content) throws Exception {
		// The file goes in the part file-0, with the case's ids and the target question photo as
		// further fields.
		return multipart("file-0", fileName, content.getBytes(StandardCharsets.UTF_8), "action", "capturemediaupload", "survey", "sample",
				"respid", respid, "lfd", lfd, "openq", "photo", "filename", fileName);
	}

	@Test
	void actionBlockSetsTheTextOfTheNextScreen() throws Exception {
		start("idmode=t");
		// The empty first step leaves the welcome screen. car=1 and cars=3 lead to a screen whose
		// text an action block filled in with the count.
		assertTrue(step("next", "", "car=1", "cars=3").contains("You own 3 car(s). That is a fleet!"));
	}

	@Test
	void gridsAndPasswordAreCheckedAndStored() throws Exception {
		start("idmode=t");
		// rating_3 is left open, so the grid check fails and the screen comes back with the given
		// answers kept.
		String page = step("next", "", "car=2", "brands=1&rating_1=1&rating_2=3&usage_1=1&usage_1=2");
		assertTrue(page.contains("Bitte antworten Sie auf alle Kategorien.") && page.contains("name=\"rating_2\" value=\"3\" checked"),
				"a grid item left open");
		page = step("next", "brands=1&rating_1=1&rating_2=3&rating_3=2&usage_1=1&usage_1=2&usage_3=2");
		assertTrue(page.contains("<input type=\"password\" name=\"pin\""), page);
		step("next", "comment=Red&pin=4711");
		// rating, usage and pin are joined by | here; rating holds its three item answers, 1 3 2.
		assertEquals("1 3 2|1,2 m 2|4711", stored("rating") + "|" + stored("usage") + "|" + stored("pin"));
	}

	@Test
	void fileIsUploadedAndDeletedAgain() throws Exception {
		start("idmode=t");
		step("next", "", "car=2", "brands=1&" + InterviewTest.RATED);
		// Uploads land under media/sample/misc, in a folder named by case number and respid, then
		// in a folder for the question.
		Path media = APP.resolve("media/sample/misc/" + lfd + "_" + respid + "/photo/car.png");
		// The upload answers true or false as plain text; .exe is not among the extensions that
		// photo allows.
		assertEquals("false", upload("car.exe", "x"), "an extension the question does not allow");
		assertEquals("true", upload("car.png", "png"));
		assertEquals("png", Files.readString(media));
		// deletemediaupload removes the file; a second delete finds nothing and answers false.
		assertEquals("true", step("deletemediaupload", ""));
		assertFalse(Files.exists(media));
		assertEquals("false", step("deletemediaupload", ""), "nothing left to delete");
		assertEquals("true", upload("car.png", "png2"));
		step("next", "comment=Red");
		// After a new upload and the next screen, the case stores the file name as photo's value.
		assertEquals("car.png", stored("photo"));
	}

	@Test
	void languageIsSwitchedMidInterview() throws Exception {
		start("idmode=t");
		step("next", "", "car=1");
		// changelang redraws the current screen in German, and the next screen stays in German.
		assertTrue(step("changelang", "lang=de").contains("Wie viele Autos besitzen Sie?"));
		assertTrue(step("next", "cars=1").contains("Sie besitzen 1 Auto(s)."));
	}

	@Test
	void brokenOffCaseIsRevivedOnItsScreen() throws Exception {
		start("idmode=s&respid=reviver");
		step("next", "", "car=1", "cars=2");
		// Polls up to 100 times every 100 ms, about ten seconds, until the idle case is stored as
		// cancelled.
		for (int i = 0; i < 100 && !Files.readString(SAMPLE.resolve("data/cases/" + lfd + ".json")).contains("cancelled"); i++)
			Thread.sleep(100);
		// Without a license, neither a fresh start with the same respid nor a post for the old
		// case resumes it.
		assertTrue(get("action=startsurvey&survey=sample&idmode=s&respid=reviver").contains("missing license"),
				"the demo version resumes no broken-off case on a start");
		assertTrue(step("next", "cars=3").contains("missing license"), "nor on a page posted for it");
		// revive takes the case key built from the survey and the case number, not the plain
		// number.
		String revive = "action=revive&survey=sample&lfd=" + SurveyServer.buildCaseKey("sample", lfd);
		String page = get(revive);
		assertTrue(page.contains("id=\"s_known\"") && page.contains("You own 2 car(s)."), page);
		// The revived case resumes on its stored screen, and back shows the earlier cars answer,
		// 2.
		assertTrue(step("next", "qback=Back").contains("name=\"cars\" value=\"2\""));
		step("next", "cars=3");
		// A second test instance, acting as another session with the same case fields, revives the
		// case after cars changed to 3 and finishes it.
		InterviewFeaturesTest other = new InterviewFeaturesTest();
		other.respid = respid;
		other.lfd = lfd;
		assertTrue(other.get(revive).contains("You own 3 car(s)."), "a second session revives the changed answer");
		other.step("next", "brands=1&" + InterviewTest.RATED, "comment=Back");
		// Two revivals are counted, and the case finishes with the second session's answers.
		assertEquals("2 1 Back 3", stored("_revivals") + " " + stored("_finished") + " " + stored("comment") + " " + stored("cars"));
		// The wait gives any left-over view of the case time to expire; _finished must still be 1
		// afterwards.
		Thread.sleep(6000);
		assertEquals("1", stored("_finished"), "no view of the case revived twice is left to time out over it");
	}

	@Test
	void storedCaseIsShownReadOnly() throws Exception {
		start("idmode=t");
		step("next", "", "car=2", "brands=1&" + InterviewTest.RATED, "comment=Red");
		String key = SurveyServer.buildCaseKey("sample", lfd);
		String page = get("action=startreadonly&survey=sample&lfd=" + key);
		// The read-only view disables the form and marks the case number with a minus sign. A
		// second open of the same case is refused as already running.
		assertTrue(page.contains("<fieldset disabled>") && page.contains("name=\"lfd\" value=\"-" + lfd + "\""), page);
		assertTrue(get("action=startreadonly&survey=sample&lfd=" + key).contains("already running"));
		String number = lfd;
		// Steps with the negative number, as the view's form does; the answer changed there must
		// not reach the stored case.
		lfd = "-" + number;
		assertTrue(step("next", "qback=Back").contains(">Red</textarea>"));
		step("next", "comment=Changed");
		// Restores the plain number, so stored reads the case file again.
		lfd = number;
		assertEquals("Red", stored("comment"), "the read-only view stores nothing");
	}

	/** a survey of the script statements: answer counts, showallerrors, grid layout, css and javascript, start texts */
	private void statementSurvey() throws Exception {
		survey = "statements";
		// Creates surveys/statements/text and keeps the survey folder, its parent, for the other
		// files.
		Path dir = Files.createDirectories(APP.resolve("surveys/statements/text")).getParent();
		Files.writeString(dir.resolve("config.json"), "{\"active\": true, \"idTestMode\": true}");
		// A single id, cawi, tied to the CAWI mode, for the mixed-mode test.
		Files.writeString(dir.resolve("ids.json"), "[{\"respid\": \"cawi\", \"mixedMode\": \"CAWI\"}]");
		// The limit of exactly two answers covers m and g until default resets it before free. t
		// is transposed and has header and footer rows. r repeats its label row every two rows.
		// showallerrors marks every failing question on screen one.
		Files.writeString(dir.resolve("text/skript.q"), String.join("\n", "maxnumanswers 2; minnumanswers 2;",
				"multiq m; labels = (1 \"a\", 2 \"b\", 3 \"c\");", "multigridq g; griditems = (1 \"x\", 2 \"y\"); gridlabels = (1 \"p\", 2 \"q\");",
				"maxnumanswers default; minnumanswers default; multiq free; labels = (1 \"a\", 2 \"b\", 3 \"c\");",
				"singlegridq t; griditems = (1 \"x\", 2 \"y\"); gridlabels = (1 \"p\", 2 \"q\"); transpose; css \"t{}\";",
				"gridlabelheader = (\"<td>H#{context.anzlabels}</td>\"); gridlabelfooter = (\"<td>F</td>\");",
				"singlegridq r; griditems = (1 \"x\", 2 \"y\", 3 \"z\"); gridlabels = (1 \"p\"); labelrepeat: 2;",
				"screen one = (m g free); showallerrors; screen two = (t r); javascript \"var s;\"; block main = (one two);"));
	}

	@Test
	void answerCountsAreCheckedAndAllErrorsMarked() throws Exception {
		statementSurvey();
		start("idmode=t");
		// m has three answers and g_1 only one, against the limit of two, while free is not
		// limited; so m and g are marked and free is not.
		String page = step("next", "m=1&m=2&m=3&g_1=1&g_2=1&g_2=2&free=1&free=2&free=3");
		assertTrue(page.contains("class=\"question error_msg\" id=\"q_m\"") && page.contains("class=\"question error_msg\" id=\"q_g\"")
				&& page.contains("class=\"question\" id=\"q_free\""), page);
		// Exactly two answers for m and for each row of g pass on to screen two.
		assertTrue(step("next", "m=1&m=2&g_1=1&g_1=2&g_2=1&g_2=2&free=1&free=2&free=3").contains("id=\"s_two\""));
	}

	@Test
	void gridLayoutAndSnippetsAreDrawn() throws Exception {
		statementSurvey();
		start("idmode=t");
		String page = step("next", "m=1&m=2&g_1=1&g_1=2&g_2=1&g_2=2&free=1");
		// In the transposed t, the labels p and q become rows and the items x and y become
		// columns. The header prints the label count, 2.
		assertTrue(page.contains("<table class=\"grid\"><tr><td>H2</td></tr><tr><th></th><th>x</th><th>y</th></tr><tr><td>p</td>"
				+ "<td><input type=\"radio\" name=\"t_1\" value=\"1\"></td>") && page.contains("<tr><td>F</td></tr></table>"), page);
		// Splitting on the th of p gives three parts, so it appears twice: the label row of r is
		// repeated after two rows.
		assertEquals(3, page.split("<th>p</th>").length, "the label row of r is repeated after two rows");
		assertTrue(page.contains("<style type='text/css'>t{}</style>") && page.contains("<script type='text/javascript'>var s;</script>"));
	}

	@Test
	void caseOfAnotherModeShowsTheMixedModeText() throws Exception {
		statementSurvey();
		// style.properties is written into the location that StyleConfig's classes load from and
		// is deleted afterwards. flush then drops the loaded settings, so other tests see the
		// defaults.
		Path style = Path.of(StyleConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("style.properties");
		Files.writeString(style, "mixedmode=undef\n");
		try {
			// The id cawi belongs to CAWI, so starting it in idmode=s shows the mixed mode text.
			assertTrue(get("action=startsurvey&survey=statements&idmode=s&respid=cawi")
					.contains("This case is currently not editable in this survey mode."));
		} finally {
			Files.delete(style);
			StyleConfig.flush();
		}
	}
}
