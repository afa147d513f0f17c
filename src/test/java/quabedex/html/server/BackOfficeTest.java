/*
 * Drives the back office over HTTP as the demo admin and checks each returned page by a snippet it
 * must contain. Each test logs in with loginAsAdmin on this instance, then uses get and post and
 * searches their bodies. Logins of other users run on fresh anonymous WebAppTest instances, so
 * this instance keeps its admin login. The user test is one ordered run in which each step relies
 * on the server state the step before left: add, log in three ways, edit the role, delete. The
 * status test first starts a respondent's interview, so the server has a running case to list,
 * observe and freeze.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The back office's jobs: the admin menu's pages, the users, the server status and the logs. */
class BackOfficeTest extends WebAppTest {
	/**
	 * Marker of the admin menu page; finding it in a body shows that a login succeeded.
	 */
	private static final String MENU = "name=\"qmenu\"";

	@Test
	void adminMenuReachesEachPage() throws Exception {
		loginAsAdmin();
		// Pairs of a menu flag and a snippet expected on the page it opens. Each flag is sent as
		// flag=1 next to action=adminmenu and survey=sample, so summary=1 must give the quotas
		// heading.
		String[][] pages = { { "summary", "<h1>Quotas (sample)</h1>" }, { "start", "idmode=t\"" },
				{ "translation", "action=dotranslation" }, { "exportdata", "'downloaddata'" }, { "status", "value=\"freezeinterviews\"" },
				{ "userconfig", "value=\"demo_admin\"" }, { "doc", "<h1>Documentation</h1>" }, { "sendsurvey", "name=\"sendsurvey\"" },
				{ "androidmenu", "No device connected." }, { "overview", "<tr><th colspan=\"2\">sample</th></tr>" },
				{ "surveyoverview", "value=\"surveyoverview\"" }, { "edit", "<h1>Survey (sample)</h1>" }, { "new", "<h1>Survey manager</h1>" } };
		// The flag is the assertion message, so a failing entry names its page.
		for (String[] page : pages)
			assertTrue(get("action=adminmenu&survey=sample&" + page[0] + "=1").contains(page[1]), page[0]);
	}

	@Test
	void userIsAddedLogsInAndIsEditedAndRemoved() throws Exception {
		loginAsAdmin();
		assertTrue(get("action=edituserconfig&add=1").contains("value=\"saveuser\""));
		// An empty uidToEdit adds a new user. The stored id joins company and name with an
		// underscore, here acme_bob.
		assertTrue(saveUser("", "bob", "secret", "interviewer", "bob-key").contains("value=\"acme_bob\""));
		// A fresh anonymous instance logs bob in, so this instance keeps the admin login for the
		// steps that follow.
		assertTrue(new WebAppTest() {}.post("action", "initiallogin", "company", "acme", "name", "bob", "password", "secret").contains(MENU));
		WebAppTest byKey = new WebAppTest() {};
		// The API key given when the user was made logs in without a password.
		assertTrue(byKey.get("action=admin&apiAccessKey=bob-key").contains(MENU));
		// The same instance now carries bob's interviewer role, which has no right to the server
		// status.
		assertTrue(byKey.get("action=serverstatusdata").contains("This function is not available."), "an interviewer has no status right");
		// A third way in: the credentials as a JSON body, sent with the application/json content
		// type.
		HttpResponse<String> json = send(HttpRequest.newBuilder(URI.create(URL + "?action=admin")).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"company\":\"acme\",\"name\":\"bob\",\"password\":\"secret\"}")).build());
		assertTrue(json.body().contains(MENU));

		String form = get("action=edituserconfig&selectuser=acme_bob&edit=1");
		// The edit form masks the password as five asterisks and preselects the current role.
		assertTrue(form.contains("name=\"upassword\" value=\"*****\"") && form.contains("value=\"interviewer\" selected"));
		// Sending the mask back as the password keeps the stored one; only the role changes, to
		// translator.
		assertTrue(saveUser("acme_bob", "bob", "*****", "translator", "").contains("Translator"));
		// The login with secret still succeeds, and the translator has no survey assigned, which
		// shows both the kept password and the new role.
		assertTrue(new WebAppTest() {}.post("action", "initiallogin", "company", "acme", "name", "bob", "password", "secret")
				.contains("No survey is assigned to you."), "the stored password is kept, the role changed");

		// After the delete, the returned list no longer names acme_bob, and bob's next login
		// fails.
		assertFalse(post("action", "edituserconfig", "selectuser", "acme_bob", "delete", "1").contains("acme_bob"));
		assertTrue(new WebAppTest() {}.post("action", "initiallogin", "company", "acme", "name", "bob", "password", "secret")
				.contains("Invalid login."));
	}

	@Test
	void userChecksRefuseBadEntries() throws Exception {
		loginAsAdmin();
		// Each refusal comes back as a message in the body: an empty name, a name with a hyphen,
		// an unknown selectuser, and an edit with nothing selected.
		assertTrue(saveUser("", "", "secret", "admin", "").contains("Company, name and password are needed."));
		assertTrue(saveUser("", "b-b", "secret", "admin", "").contains("Only letters, digits and _ are allowed (b-b)"));
		assertTrue(post("action", "edituserconfig", "selectuser", "nobody", "edit", "1").contains("Unknown user."));
		assertTrue(post("action", "edituserconfig", "edit", "1").contains("Nothing selected."));
	}

	@Test
	void statusShowsFreezesAndObservesARunningInterview() throws Exception {
		WebAppTest respondent = new WebAppTest() {};
		// The case number lfd is read from the hidden field on the first interview page; respid
		// obs marks the case in the status.
		Matcher lfd = Pattern.compile("name=\"lfd\" value=\"(\\d+)\"").matcher(respondent.get("action=startsurvey&survey=sample&idmode=m&respid=obs"));
		assertTrue(lfd.find());
		// The status lists a running case under its survey name, a space and its case number, for
		// example sample 12.
		String key = "sample " + lfd.group(1), observe = "action=getobserverdata&survey=sample&lfd=" + lfd.group(1);
		loginAsAdmin();
		assertTrue(get("action=serverstatusdata").contains("\"" + key + "\":{\"survey\":\"sample\",\"lfd\":\"" + lfd.group(1)
				+ "\",\"respid\":\"obs\",\"screen\":\"welcome\",\"state\":\"active\""));
		// With pre=1 the observer answers 1 for the running case; after the freeze it answers 2.
		assertEquals("1", get(observe + "&pre=1"));
		// The case can be observed by respid too, which gives the respondent's current screen.
		assertTrue(get("action=getobserverdata&survey=sample&respid=obs").contains("id=\"s_welcome\""));
		// cb_interviews carries the status keys of the cases to freeze.
		assertTrue(post("action", "freezeinterviews", "cb_interviews", key).contains("1 interviews frozen."));
		assertEquals("2", get(observe + "&pre=1"));
		// A frozen case does not move on: posting next leaves the respondent on the welcome
		// screen.
		assertTrue(respondent.post("action", "next", "survey", "sample", "respid", "obs", "lfd", lfd.group(1)).contains("id=\"s_welcome\""));
		// A case number with no case behind it gives this fixed text.
		assertEquals("CASE DOESN'T EXIST", get("action=getobserverdata&survey=sample&lfd=999"));
	}

	@Test
	void adminReadsTheLogs() throws Exception {
		loginAsAdmin();
		// send is used instead of get because the test needs the Content-Disposition header of the
		// download.
		HttpResponse<String> log = send(HttpRequest.newBuilder(URI.create(URL + "?action=downloadserverlog")).build());
		assertEquals("attachment; filename=server.log", log.headers().firstValue("Content-Disposition").orElse(""));
		assertTrue(log.body().contains("demo/admin logged in"));
		assertTrue(get("action=getserverlog").startsWith("<pre>") && get("action=getserverlog").contains("demo/admin logged in"));
		assertTrue(send(HttpRequest.newBuilder(URI.create(URL + "?action=downloadrequestlog")).build()).headers()
				.firstValue("Content-Disposition").orElse("").contains("request.log"));
		// A progress query for an unknown uuid returns the JSON literal null.
		assertEquals("null", get("action=progress&uuid=none"));
	}

	/**
	 * Posts the user form with company acme and an empty uid. An empty uidToEdit adds a user;
	 * otherwise it names the user to change.
	 */
	private String saveUser(String uidToEdit, String name, String password, String role, String apiKey) throws Exception {
		return post("action", "saveuser", "uidtoedit", uidToEdit, "ucompany", "acme", "uname", name, "uid", "", "upassword", password,
				"uaccess", role, "uapikey", apiKey);
	}
}
