/*
 * Checks the servlet's services that need no login, the login routes, and what a session may do
 * afterwards. Tests that change users.json or the surveys folder put the shipped content back
 * right after the step that needs it, so later logins see the original files. TIMEOUT is the page
 * a request gets without a valid session, and MENU marks the admin menu.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import quabedex.base.misc.CryptoUtil;

/** The jobs of start-up and login: public services, login paths, the admin menu, rights and the licence. */
class StartupLoginTest extends WebAppTest {
	private static final String TIMEOUT = "Your session has expired.", MENU = "name=\"qmenu\"";

	@Test
	void publicServicesAnswer() throws Exception {
		assertEquals("success", get("action=ping"));
		// (?s) lets the final .* run across line breaks in the status text.
		assertTrue(get("action=getstatus").matches("(?s)OK  release=2812 \\| interviews_total=\\d+ interviews_current=\\d+ .*"));
		assertTrue(get("action=serverinfo").contains("\"edition\":\"Demo version\""));
	}

	@Test
	void loginShowsAdminMenuInDemoMode() throws Exception {
		assertTrue(get("action=login").contains("value=\"initiallogin\""));
		// A minimal active survey folder; it is removed right after the login, before the
		// assertions, so a failing check cannot leave it behind.
		Path survey = Files.createDirectories(APP.resolve("surveys/menutest"));
		Files.writeString(survey.resolve("config.json"), "{\"active\":true,\"title\":\"Menu test\"}");
		String menu = loginAsAdmin();
		Files.delete(survey.resolve("config.json"));
		Files.delete(survey);
		assertTrue(menu.contains(">menutest (Menu test)</option>"));
		assertTrue(menu.contains("GUI.showLicensedIcon(true, false, \"Demo version\""));
		assertTrue(get("action=admin").contains(MENU));
	}

	@Test
	void failedLoginsAreCountedAndBlocked() throws Exception {
		// Five wrong passwords are each refused as invalid; the sixth attempt is blocked, and the
		// session is left without a login.
		for (int i = 0; i < 5; i++)
			assertTrue(post("action", "initiallogin", "company", "demo", "name", "blocked", "password", "x")
					.contains("Invalid login."));
		assertTrue(post("action", "initiallogin", "company", "demo", "name", "blocked", "password", "x")
				.contains("Too many failed logins."));
		assertTrue(get("action=admin").contains(TIMEOUT));
	}

	@Test
	void loginByApiKeyAndByRequestFields() throws Exception {
		assertTrue(get("action=admin&apiAccessKey=demo-admin-key").contains(MENU));
		// Each request goes through a new WebAppTest instance rather than this test's own, and the
		// right password opens the menu while a wrong one gets the session page.
		assertTrue(new WebAppTest() {}.get("action=admin&lcompany=demo&lname=admin&lpass=admin").contains(MENU));
		assertTrue(new WebAppTest() {}.get("action=admin&lcompany=demo&lname=admin&lpass=wrong").contains(TIMEOUT));
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		loginAsAdmin();
		assertTrue(get("action=logout").contains("value=\"initiallogin\""));
		assertTrue(get("action=admin").contains(TIMEOUT));
	}

	@Test
	void actionWithoutRightIsDisabled() throws Exception {
		Path users = APP.resolve("users.json");
		String shipped = Files.readString(users);
		// The translator user is spliced in before the final bracket; its password is stored as
		// sha: plus CryptoUtil.hash of "tr".
		Files.writeString(users, shipped.replaceFirst("\\]\\s*$", ",{\"company\":\"demo\",\"name\":\"tr\",\"password\":\"sha:"
				+ CryptoUtil.hash("tr") + "\",\"uid\":\"demo_tr\",\"role\":\"translator\"}]"));
		String menu = post("action", "initiallogin", "company", "demo", "name", "tr", "password", "tr");
		Files.writeString(users, shipped);
		assertTrue(menu.contains("No survey is assigned to you."));
		assertFalse(menu.contains("Server status"));
		// The translator's session is refused freezeinterviews, and even the admin session gets
		// the same refusal for getvotingclients.
		assertTrue(get("action=freezeinterviews").contains("This function is not available."));
		assertTrue(loginAsAdmin().contains(MENU));
		assertTrue(get("action=getvotingclients").contains("This function is not available."));
	}

	@Test
	void licenceStaysInForce() throws Exception {
		loginAsAdmin();
		String log = Files.readString(APP.resolve("root/logs/server.log"));
		assertTrue(log.contains("> starting demo mode."));
		assertTrue(get("action=dolicense&key=TEST-1234").contains("The licence key was refused."));
		log = Files.readString(APP.resolve("root/logs/server.log"));
		// A refused key leaves the demo edition in force and writes no license.json.
		assertTrue(log.contains("| license unknown or expired."), "the licence server answered and refused");
		assertTrue(get("action=serverinfo").contains("Demo version"));
		assertFalse(Files.exists(APP.resolve("license.json")));
	}
}
