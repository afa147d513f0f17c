/*
 * Builds a survey named report from copies of the sample survey's files, fills it with three
 * interviews through the servlet, and checks the quota, statistics, table, report-mail and
 * reporting-settings actions against those cases. The PER_CLASS lifecycle lets the non-static
 * collectCases use the instance helper interview. All tests share one instance, so the admin login
 * made in collectCases serves each of them. quotas() reads quotas.json straight from disk to see
 * what the quota actions actually stored.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import quabedex.base.QuotaEntity;
import quabedex.base.misc.EmptyChecks;

/**
 * Quotas in the back office and the reporting pages, on a copy of the sample survey ("report") with two finished
 * cases (a car owner's and another) and one broken off.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QuotaReportingTest extends WebAppTest {
	private static final Path SURVEY = APP.resolve("surveys/report");

	/** an interview of the survey: the answers of its pages, one after the other; its case number */
	private String interview(String... pages) throws Exception {
		// The start page carries respid and lfd as hidden inputs, lfd right after respid; both are
		// sent with every page so the server continues the same case.
		Matcher ids = Pattern.compile("name=\"respid\" value=\"([^\"]*)\">\\s*<input [^>]*name=\"lfd\" value=\"(\\d+)\"")
				.matcher(get("action=startsurvey&survey=report&idmode=t"));
		ids.find();
		for (String answers : pages)
			send(HttpRequest.newBuilder(URI.create(URL)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("action=next&survey=report&respid=" + ids.group(1) + "&lfd="
							+ ids.group(2) + "&" + answers)).build());
		// Returns the raw case number, which collectCases uses as the case file name.
		return ids.group(2);
	}

	@BeforeAll
	void collectCases() throws Exception {
		Files.createDirectories(SURVEY.resolve("text"));
		for (String file : new String[] { "config.json", "quotas.json", "reporting.json", "text/skript.q" })
			Files.copy(APP.resolve("surveys/sample").resolve(file), SURVEY.resolve(file));
		// The car owner with two cars, and next a respondent without a car; both reach the last
		// page and count as completed.
		interview("", "car=1", "cars=2", "brands=1&" + InterviewTest.RATED, "comment=red");
		interview("", "car=2", "brands=2&" + InterviewTest.RATED, "comment=none");
		// The third interview stops after the car question and is left open.
		Path idle = SURVEY.resolve("data/cases/" + interview("", "car=2") + ".json");
		// Polls up to 100 times at 100 ms, about ten seconds, until the server has written that
		// case and marked it cancelled, so the statistics count it as broken off.
		for (int i = 0; i < 100 && !(Files.exists(idle) && Files.readString(idle).contains("\"cancelled\"")); i++)
			Thread.sleep(100);
		loginAsAdmin();
	}

	/** the stored quotas: name target current description, '|' between them */
	private static String quotas() throws Exception {
		try (Reader in = Files.newBufferedReader(SURVEY.resolve("quotas.json"))) {
			return Arrays.stream(EmptyChecks.fromJson(in, QuotaEntity[].class))
					.map(q -> q.name + " " + q.target + " " + q.current + " " + q.desc).collect(Collectors.joining("|"));
		}
	}

	@Test
	void quotasAreUploadedDownloadedCountedEditedResetAndDeleted() throws Exception {
		assertTrue(get("action=addquota&survey=report").contains("value=\"uploadquota\""));
		// Each line holds a name, a target, a quoted description and an optional fourth quoted
		// field; the uploaded quotas are added after the existing carowners, as the download
		// shows.
		assertTrue(post("action", "uploadquota", "survey", "report", "filecontent", "nocar 20 \"No car\"\nfleet 5 \"\" \"demo_admin x\"")
				.contains(">nocar</td>"));
		// One line without a target refuses the whole upload; the download below contains no line
		// named ok.
		assertTrue(post("action", "uploadquota", "survey", "report", "filecontent", "ok 1\nbad").contains("Syntax error in the quota definition."));
		assertEquals("carowners 50 \"Respondents owning a car\"\nnocar 20 \"No car\"\nfleet 5 \"\" \"demo_admin x\"\n",
				get("action=downloadquota&survey=report"));
		// Reset sets every current count to 0; fleet's empty description leaves a trailing space
		// after its count.
		post("action", "resetquota", "survey", "report");
		assertEquals("carowners 50 0 Respondents owning a car|nocar 20 0 No car|fleet 5 0 ", quotas());
		// Recounting from the cases gives carowners 1 of its target of 50, shown as underfull.
		assertTrue(post("action", "countquota", "survey", "report").contains("<td class=\"quota_underfull\">1</td>"));
		assertTrue(post("action", "editquota", "survey", "report", "num", "3", "var2", "nocar", "edit", "1")
				.contains("name=\"nocar_qd_current\""));
		// The target is posted under the quota's own name, the description and current count under
		// its _qd_ fields.
		post("action", "changequota", "survey", "report", "nocar", "25", "nocar_qd_desc", "none", "nocar_qd_current", "2");
		// Deleting needs confirm=yes; afterwards fleet is gone and carowners keeps the count of 1
		// from the recount.
		post("action", "editquota", "survey", "report", "num", "3", "var3", "fleet", "delete", "1", "confirm", "yes");
		assertEquals("carowners 50 1 Respondents owning a car|nocar 25 2 none", quotas());
	}

	@Test
	void quotaSummaryShowsOnlyTheQuotasAssignedToTheUser() throws Exception {
		// The filter assigns carowners to another user only, so the admin's summary hides it;
		// deleting the file in finally makes it visible again for the check below and for the
		// other tests.
		Files.writeString(SURVEY.resolve("quotafilter.lst"), "carowners someone\n");
		try {
			assertFalse(get("action=adminmenu&survey=report&summary=1").contains(">carowners</td>"));
		} finally {
			Files.delete(SURVEY.resolve("quotafilter.lst"));
		}
		assertTrue(get("action=adminmenu&survey=report&summary=1").contains(">carowners</td>"));
	}

	@Test
	void statisticsAndOverviewCountTheCases() throws Exception {
		// The two finished interviews and the open one show up as 2 completed and 1 broken off.
		assertEquals("{\"overview\":{\"completed\":2,\"broken off\":1},\"cancelled\":{\"usage\":1},\"completed\":"
				+ "{\"photo (last question)\":2}}", get("action=getjson&survey=report&document=statistics").trim());
		assertTrue(get("action=surveystats&survey=report").contains("wi_printStatsPie(\"cancelPieChart\", [[['usage',1]]]);"));
		// With stepsize=1 and steps=2 the overview has one row per step; the second cells of all
		// rows add up to the two completed cases.
		Matcher hours = Pattern.compile("<tr><td>[^<]*</td><td>(\\d+)</td>").matcher(get("action=surveyoverview&survey=report&stepsize=1&steps=2"));
		int completed = 0;
		while (hours.find())
			completed += Integer.parseInt(hours.group(1));
		assertEquals(2, completed);
	}

	@Test
	void jsonDocumentHoldsTheCasesOfTheCondition() throws Exception {
		// cnd=car=1 selects only the car owner's case, and additionalvars adds carcount to it, so
		// the answer is a one-element array.
		String data = get("action=getjson&survey=report&document=data&cnd=car=1&additionalvars=carcount");
		assertTrue(data.matches("\\[\\{\"lfd\":\"\\d+\",\"respid\":\"test\",\"car\":\"1\",\"cars\":\"2\",.*\"carcount\":\"2\"}]\\s*"), data);
		assertEquals("invalid", get("action=getjson&survey=report&document=other").trim());
	}

	@Test
	void tablesAreShownAndDownloaded() throws Exception {
		// The HTML row and the CSV row each hold the variable, a value, its count and the
		// percentage; one case each for values 1 and 2 gives 50.0.
		assertTrue(get("action=showgtctable&survey=report&tabletype=html").contains("<tr><td>car</td><td>1</td><td>1</td><td>50.0</td></tr>"));
		HttpResponse<String> csv = send(HttpRequest.newBuilder(URI.create(URL + "?action=showgtctable&survey=report&tabletype=officeexport")).build());
		assertEquals("attachment; filename=tables.csv", csv.headers().firstValue("Content-Disposition").orElse(null));
		assertTrue(csv.body().contains("\ncar;2;1;50.0\n"));
		assertTrue(get("action=showgtctable&survey=report&tabletype=word").contains("Unknown table type."));
	}

	@Test
	void reportMailIsShownAndSent() throws Exception {
		// The SMTP server takes a free port, and the mail system properties point at it until
		// finally clears them again.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		try {
			assertTrue(get("action=showinfomail&survey=report").contains("reports@example.org"));
			assertTrue(get("action=sendinfomail&survey=report").contains("The report mail was sent."));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Sample survey: field report", mail.getSubject());
			assertTrue(GreenMailUtil.getBody(mail).contains("completed: 2"));
		} finally {
			smtp.stop();
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
		}
	}

	@Test
	void reportingSettingsAreSavedAndReadBack() throws Exception {
		// The original settings are written back in finally, so the other tests still read the
		// sample's reporting.json.
		String saved = Files.readString(SURVEY.resolve("reporting.json"));
		try {
			// A truncated JSON text is refused with a message and not stored.
			assertTrue(post("action", "savereporting", "survey", "report", "filecontent", "{\"labels\": ").contains("not valid JSON"));
			post("action", "savereporting", "survey", "report", "filecontent", "{\"mailTo\": \"boss@example.org\"}");
			assertTrue(get("action=editreporting&survey=report").contains("{&quot;mailTo&quot;: &quot;boss@example.org&quot;}"));
			// Showing only quotas to demo_admin leaves the summary entry in the admin menu but not
			// the survey overview; the per-user file this writes is removed in finally.
			post("action", "savereportingvisibility", "survey", "report", "uid", "demo_admin", "showQuota", "demo_admin");
			String menu = get("action=admin&survey=report");
			assertTrue(menu.contains("'summary'") && !menu.contains("'surveyoverview'"), menu);
		} finally {
			Files.writeString(SURVEY.resolve("reporting.json"), saved);
			Files.deleteIfExists(SURVEY.resolve("reporting_demo_admin.json"));
		}
	}
}
