/*
 * Starts a second embedded Jetty server on a temporary copy of the shipped app folder and checks
 * publishing to it. The first test publishes from the main test server to the second one. The
 * second test publishes from the second server to a device folder, through the adb program
 * configured there, and drives the device controls. The client field keeps its own cookies, so
 * get2 holds one session on the second server while get holds the session on the first.
 * startSecondServer runs once before the tests and sets url2, app2 and device, which both tests
 * rely on.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quabedex.base.misc.CryptoUtil;

/**
 * Publishing: the sample survey from the test server to a second one, and a survey to the Android device (the adb
 * stand-in with its own device folder) and the device's controls.
 */
class PublishTest extends WebAppTest {
	private static Path app2, device;
	private static String url2;
	/**
	 * JUnit creates a new instance per test by default, so each test starts with an empty cookie
	 * store and is logged out on the second server.
	 */
	private final HttpClient second = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** The second server: the app folder without the sample survey, a user "pub" the first one lacks, its own device. */
	@BeforeAll
	static void startSecondServer() throws Exception {
		Path shipped = Paths.get("src/main/webapp/WEB-INF/app");
		app2 = Files.createTempDirectory("app2");
		device = app2.resolve("device");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = shipped.relativize(file).toString();
				// Copies everything except the survey folders, keeping only dealer, its text
				// folder and the entries directly inside those two; for example
				// surveys/dealer/text/skript.q is copied, surveys/dealer/data/x and
				// surveys/sample/config.json are not. Files.walk visits a directory before its
				// contents, so copying a directory first creates it empty and its files land
				// inside it.
				if (!file.equals(shipped) && !(name.matches("surveys/.+") && !name.matches("surveys/dealer(/text)?(/[^/]+)?")))
					Files.copy(file, app2.resolve(name));
			}
		}
		// COPY_ATTRIBUTES keeps the executable permission, so the copied adb can still be run.
		Files.copy(Paths.get("stubs/adb"), app2.resolve("adb"), StandardCopyOption.COPY_ATTRIBUTES);
		// The device folder is not created here; the device test creates it only after checking
		// the "No device connected." answer.
		Files.writeString(app2.resolve("adb.cfg"), "device=" + device + "\n");
		Path cfg = app2.resolve("qonline.cfg"), users = app2.resolve("users.json");
		// Points the configured paths from the shipped folder and target/ at app2, turns the
		// #adbApp line into an adbApp setting with the copied program, and replaces localhost:8080
		// with the first server's host and port.
		Files.writeString(cfg, Files.readString(cfg).replace("src/main/webapp/WEB-INF/app/", app2 + "/").replace("=target/", "=" + app2 + "/")
				.replace("#adbApp=stubs/adb", "adbApp=" + app2 + "/adb").replace("localhost:8080", URI.create(URL).getAuthority()));
		// The new user is spliced in before the closing bracket, so this needs users.json to end
		// with a newline followed by "]"; the password is stored as sha: plus CryptoUtil.hash of
		// "pub".
		Files.writeString(users, Files.readString(users).replace("\n]", ",\n{\"company\": \"demo\", \"name\": \"pub\", \"password\": \"sha:"
				+ CryptoUtil.hash("pub") + "\", \"uid\": \"demo_pub\", \"role\": \"admin\"}\n]"));
		// Port 0 lets the operating system choose a free port, which is read back from the
		// connector once the server has started.
		Server jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase("src/main/webapp");
		ServletHolder servlet = context.addServlet(SurveyServlet.class, "/SurveyServlet");
		servlet.setInitParameter("appRoot", app2.toString());
		// Multipart uploads to this servlet are buffered inside app2.
		servlet.getRegistration().setMultipartConfig(new MultipartConfigElement(app2.toString()));
		jetty.setHandler(context);
		jetty.start();
		url2 = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/SurveyServlet";
	}

	/** GET on the second server in this test's session there. */
	private String get2(String query) throws Exception {
		return second.send(HttpRequest.newBuilder(URI.create(url2 + "?" + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void sampleSurveyIsPublishedToAnotherServerAndStartsThere() throws Exception {
		loginAsAdmin();
		// Without options the call only checks the target; the second call adds the folder
		// checkboxes, a uuid and mode=1 to perform the upload.
		String publish = "action=sendsurvey&survey=sample&target=" + url2;
		assertTrue(get(publish).contains("The target server is ready."));
		assertTrue(get(publish + "&cb_textfolder=on&cb_quota=on&cb_configs=on&uuid=7&mode=1").contains("The survey was uploaded."));
		assertTrue(get2("action=startsurvey&survey=sample&idmode=t").contains("Welcome to the sample survey"));
		// now active there: refused
		assertTrue(get(publish).contains("The survey is active on the target server."));
		// a login the target does not know: refused, at the check and at the upload
		get2("action=initiallogin&company=demo&name=pub&password=pub");
		String back = "action=sendsurvey&survey=dealer&target=" + URL;
		assertTrue(get2(back).contains("No access to the target server."));
		assertTrue(get2(back + "&cb_textfolder=on&mode=1").contains("No access to the target server."));
	}

	@Test
	void surveyGoesToTheDeviceItsCasesComeBackAndItsControlsSwitch() throws Exception {
		get2("action=initiallogin&company=demo&name=admin&password=admin");
		// Before the device folder exists, the Android menu reports no device; creating it on the
		// next line makes a device present.
		assertTrue(get2("action=adminmenu&survey=dealer&androidmenu=1").contains("\"errMsg\":\"No device connected.\""));
		Files.createDirectories(device);
		assertTrue(get2("action=sendsurvey&survey=dealer&toAndroid=1").contains("The target server is ready."));
		assertTrue(get2("action=sendsurvey&survey=dealer&toAndroid=&uuid=8&mode=1").contains("The survey was uploaded."));
		Path onDevice = device.resolve("sdcard/quabedex/surveys/dealer");
		assertTrue(Files.exists(onDevice.resolve("text/skript.q")));
		// After the upload, the same check reports that the survey already exists on the device.
		assertTrue(get2("action=sendsurvey&survey=dealer&toAndroid=1").contains("The survey exists on the target server."));
		Files.createDirectories(onDevice.resolve("data/cases"));
		// Two case files on the device, one finished and one cancelled; the completed import takes
		// only the finished one, so only 700001 arrives on the server.
		Files.writeString(onDevice.resolve("data/cases/700001.json"), "{\"respid\":\"t1\",\"arguments\":\"\",\"state\":\"finished\"}");
		Files.writeString(onDevice.resolve("data/cases/700002.json"), "{\"respid\":\"t2\",\"arguments\":\"\",\"state\":\"cancelled\"}");
		assertTrue(get2("action=androidadbimport&survey=dealer&type=completed").contains("1/2 completed files imported"));
		assertTrue(Files.exists(app2.resolve("surveys/dealer/data/cases/700001.json")));
		assertFalse(Files.exists(app2.resolve("surveys/dealer/data/cases/700002.json")));
		assertTrue(get2("action=androidadbimport&survey=dealer&type=cancelled").contains("2/2 cancelled files imported"));
		// Pairs of action and expected JSON fragment, walked two at a time; the last pair switches
		// the app block back on, so the reset below can be seen to turn it off again.
		String[] controls = { "startappblock", "\"appBlock\":true", "startnetblock", "\"netBlock\":true", "autostartappblockon",
				"\"autostartAppBlock\":true", "autostartnetblockon", "\"autostartNetBlock\":true", "stopappblock", "\"appBlock\":false",
				"stopnetblock", "\"netBlock\":false", "autostartappblockoff", "\"autostartAppBlock\":false", "autostartnetblockoff",
				"\"autostartNetBlock\":false", "startappblock", "\"appBlock\":true" };
		for (int i = 0; i < controls.length; i += 2)
			assertTrue(get2("action=" + controls[i] + "&survey=dealer").contains(controls[i + 1]), controls[i]);
		assertTrue(get2("action=androidlicensing&survey=dealer&key=ABCD-1234").contains("The app could not be licensed."));
		String reset = get2("action=androidappreset&survey=dealer");
		assertTrue(reset.contains("The app was reset.") && reset.contains("\"appBlock\":false"));
		assertTrue(get2("action=androiddeletesurvey&survey=dealer").contains("\"surveys\":[]"));
		// The first delete left the device without surveys, so deleting the same survey again
		// fails.
		assertTrue(get2("action=androiddeletesurvey&survey=dealer").contains("The survey could not be deleted from the device."));
	}
}
