/*
 * Drives the survey servlet over HTTP with an admin session and checks both the returned pages and
 * the files that land under the app copy's surveys folder. Each test creates its own survey with a
 * distinct name, so the tests share one server and folder without touching each other's surveys.
 * Where a second, anonymous session is needed, a test builds a fresh SurveyManagementTest by hand;
 * JUnit does not run login on that instance, so its own cookie-keeping client has no session.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of survey management: create, settings, access, owner, archive, delete, files, uploads and downloads. */
class SurveyManagementTest extends WebAppTest {
	/**
	 * Tests read and plant files here directly to check what the server wrote or to set up a state
	 * the forms cannot reach.
	 */
	private static final Path SURVEYS = APP.resolve("surveys");

	/**
	 * Runs before every test on the JUnit instance, so the session cookie kept by its client makes
	 * each later get and post an admin request.
	 */
	@BeforeEach
	void login() throws Exception {
		loginAsAdmin();
	}

	/**
	 * The title "Title of <name>" is what the admin list shows next to the name.
	 */
	private String create(String survey) throws Exception {
		return post("action", "createsurvey", "surveyname", survey, "title", "Title of " + survey);
	}

	/** POST a multipart form: the fields name, value ..., and a part file up.txt with the content. */
	private String upload(String content, String... fields) throws Exception {
		return multipart("file", "up.txt", content.getBytes(StandardCharsets.UTF_8), fields);
	}

	@Test
	void createdSurveyIsListedWithScriptAndSettings() throws Exception {
		assertTrue(create("mcreate").contains("The survey was created."));
		assertTrue(get("action=admin").contains("<option value=\"mcreate\">mcreate (Title of mcreate)</option>"));
		assertTrue(Files.readString(SURVEYS.resolve("mcreate/text/skript.q")).contains("block main"));
		// A second create with a taken name is refused rather than overwriting the first survey.
		assertTrue(create("mcreate").contains("A survey of this name exists already."));
		// A name with path steps and an empty name both get the letters-only message.
		assertTrue(create("../x").contains("Only letters"));
		assertTrue(create("").contains("Only letters"));
	}

	@Test
	void settingsAreStoredAndShown() throws Exception {
		create("msettings");
		String page = post("action", "setsurveysettings", "survey", "msettings", "setsettings", "1", "status", "1", "version", "3",
				"title", "New title", "idtestmode", "on", "idurlname", "rid", "tags", "x");
		assertTrue(page.contains("The state was saved."));
		assertTrue(page.contains("name=\"idtestmode\" checked") && page.contains("value=\"New title\"") && page.contains("value=\"rid\""));
		assertTrue(get("action=adminmenu&edit=1&survey=msettings").contains("<option value=\"0\">"), "shown as active");
		// The body of getsurveyversion is the bare version number, so it can be compared exactly.
		assertEquals("3", get("action=getsurveyversion&survey=msettings"));
	}

	@Test
	void inactiveSurveyIsClosedToRespondents() throws Exception {
		create("mclosed");
		// Index 9 holds the status value: action, setsurveysettings, survey, mclosed, setsettings,
		// 1, idtestmode, on, status, 0. Setting it to "1" later flips the same form from inactive
		// to active.
		String[] settings = { "action", "setsurveysettings", "survey", "mclosed", "setsettings", "1", "idtestmode", "on", "status", "0" };
		post(settings);
		// The fresh instance has no login, so it starts the survey as a respondent in test mode,
		// which idtestmode allows.
		assertTrue(new SurveyManagementTest().get("action=startsurvey&survey=mclosed&idmode=t").contains("The survey is currently inactive."));
		settings[9] = "1";
		post(settings);
		assertTrue(new SurveyManagementTest().get("action=startsurvey&survey=mclosed&idmode=t").contains("id=\"q_welcome\""));
	}

	@Test
	void accessIsGivenAndTakenBack() throws Exception {
		create("maccess");
		post("action", "saveuserassign", "survey", "maccess", "access", "demo_admin");
		assertTrue(get("action=userassign&survey=maccess").contains("value=\"demo_admin\" checked>"));
		// Leaving out the access field clears every assignment, so no user stays checked.
		assertTrue(post("action", "saveuserassign", "survey", "maccess").contains("Saved."));
		assertFalse(get("action=userassign&survey=maccess").contains("checked"));
	}

	@Test
	void ownedSurveyIsNotArchivedUntilTheOwnerIsCleared() throws Exception {
		create("marchive");
		// makeowner sets the owner to the logged-in user, and an owned survey blocks archiving.
		assertTrue(get("action=makeowner&survey=marchive").contains("Owner: demo_admin"));
		assertTrue(get("action=archivesurvey&survey=marchive").contains("The survey cannot be archived. Owner: demo_admin"));
		assertTrue(get("action=clearowner&survey=marchive").contains("Owner: -"));
		assertTrue(get("action=archivesurvey&survey=marchive").contains("The survey was archived."));
		assertFalse(Files.exists(SURVEYS.resolve("marchive")));
		// Only the prefix of the archive name is fixed, so the check ignores whatever follows the
		// underscore.
		assertTrue(Files.list(APP.resolve("root/archive")).anyMatch(p -> p.getFileName().toString().startsWith("marchive_")));
	}

	@Test
	void deleteAsksForThePasswordAgain() throws Exception {
		create("mdelete");
		// Deleting needs company, name and password again; a wrong password leaves the folder in
		// place.
		assertTrue(post("action", "deletesurvey", "survey", "mdelete", "company", "demo", "name", "admin", "password", "x")
				.contains("Login incorrect."));
		assertTrue(Files.exists(SURVEYS.resolve("mdelete")));
		assertTrue(post("action", "deletesurvey", "survey", "mdelete", "company", "demo", "name", "admin", "password", "admin")
				.contains("The survey was deleted."));
		assertFalse(Files.exists(SURVEYS.resolve("mdelete")));
	}

	@Test
	void textFileIsSavedReadAndDeleted() throws Exception {
		create("mfiles");
		assertTrue(post("action", "savefile", "survey", "mfiles", "filename", "notes.txt", "filecontent", "Hello", "save", "1")
				.contains(">notes.txt</td>"));
		// The saved "Hello" comes back as "Hello\n", so saving ends the content with a line break.
		assertEquals("Hello\n", get("action=getfile&survey=mfiles&filename=notes.txt"));
		// A file name that steps out of the survey's text folder yields an empty body.
		assertEquals("", get("action=getfile&survey=mfiles&filename=../config.json"));
		// Without confirm the delete only asks, so the file is still there at the next check.
		post("action", "savefile", "survey", "mfiles", "filename", "notes.txt", "delete", "1");
		assertTrue(Files.exists(SURVEYS.resolve("mfiles/text/notes.txt")), "deleted only when confirmed");
		assertFalse(post("action", "savefile", "survey", "mfiles", "filename", "notes.txt", "delete", "1", "confirm", "1")
				.contains("notes.txt"));
		// openfile cannot open anything on a server without a desktop and says so instead.
		assertTrue(post("action", "openfile", "survey", "mfiles", "location", "text", "filename", "skript.q")
				.contains("the server has no desktop"));
	}

	@Test
	void uploadsGoToTheirFoldersOnlyWithALogin() throws Exception {
		create("mupload");
		// The transfer type picks the folder: mediafile goes to media and datafile to text, as the
		// two reads below show.
		upload("media", "action", "fileupload", "transfertype", "mediafile", "surveyname", "mupload");
		upload("text", "action", "fileupload", "transfertype", "datafile", "surveyname", "mupload");
		assertEquals("media", Files.readString(SURVEYS.resolve("mupload/media/up.txt")));
		assertEquals("text", Files.readString(SURVEYS.resolve("mupload/text/up.txt")));
		assertTrue(get("action=filemenu&survey=mupload").matches("(?s).*Media files.*<td class=\"filename\">up.txt</td>.*"));
		// Removing the media file first lets the check after the anonymous upload show that it
		// wrote nothing.
		Files.delete(SURVEYS.resolve("mupload/media/up.txt"));
		assertTrue(new SurveyManagementTest().upload("media", "action", "fileupload", "transfertype", "mediafile", "surveyname", "mupload")
				.contains("session has expired"), "no login, no upload");
		assertFalse(Files.exists(SURVEYS.resolve("mupload/media/up.txt")));
		// The GTC upload names its survey with "survey" rather than "surveyname" and is read back
		// with location=gtc.
		assertTrue(upload("gtc", "action", "gtcfileupload", "survey", "mupload").contains(">up.txt</a>"));
		assertEquals("gtc", get("action=getfile&survey=mupload&location=gtc&filename=up.txt"));
	}

	@Test
	void exportedPackageIsImportedUnderAnotherName() throws Exception {
		create("mexport");
		post("action", "savefile", "survey", "mexport", "filename", "notes.txt", "filecontent", "Hello", "save", "1");
		byte[] zip = download("action=exportsurvey&survey=mexport").body();
		Set<String> names = new TreeSet<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// The TreeSet keeps the entry names sorted, so the comparison below does not depend on
			// the order inside the zip.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				names.add(e.getName());
		}
		assertEquals("[config.json, text/notes.txt, text/skript.q]", names.toString());
		// The exported bytes are sent back as the package file under a new survey name.
		assertTrue(multipart("file", "p.qp", zip, "action", "importsurvey", "surveyname", "mimported").contains("The survey was imported."));
		assertEquals("Hello\n", Files.readString(SURVEYS.resolve("mimported/text/notes.txt")));
		assertTrue(get("action=exportjson&survey=mimported").contains("\"screens\":[{\"name\":\"start\",\"questions\":[{\"name\":\"welcome\""));
	}

	@Test
	void logsArchiveAndBackupsAreDownloaded() throws Exception {
		create("mlogs");
		assertTrue(get("action=getsurveylog&survey=mlogs").contains("created by demo_admin"));
		assertTrue(download("action=downloadsurveylog&survey=mlogs").headers().firstValue("Content-Disposition").get().contains("survey.log"));
		assertTrue(download("action=getlogfile&survey=mlogs").headers().firstValue("Content-Disposition").get().contains("casehistory.log"));
		// ISO-8859-1 maps every byte to one character, so the stored entry name can be found in
		// the zip's raw bytes.
		assertTrue(new String(download("action=downloadarchive&survey=mlogs").body(), StandardCharsets.ISO_8859_1).contains("text/skript.q"));
		String page = post("action", "setsurveysettings", "survey", "mlogs", "reset", "1", "sure", "1", "backup", "1");
		assertTrue(page.contains("The survey was reset."));
		// Pulls the backup's file name, such as mlogs_ followed by digits and underscores and
		// .zip, out of the page; without a match replaceAll would return the whole page.
		String backup = page.replaceAll("(?s).*filename=(mlogs_[0-9_]+\\.zip).*", "$1");
		HttpResponse<byte[]> sent = download("action=downloadbackup&survey=mlogs&filename=" + backup);
		// The stored backup is a .zip, but it is sent under a .qp name.
		assertTrue(sent.headers().firstValue("Content-Disposition").get().endsWith(".qp"));
		assertTrue(Files.exists(APP.resolve("backup/mlogs/" + backup)), "the backup stays");
	}

	/** a reset whose backup cannot be written deletes nothing and says so */
	@Test
	void resetWithoutItsBackupKeepsTheData() throws Exception {
		create("mnobackup");
		// A data file stands for the cases a reset would remove, so its survival proves the reset
		// stopped.
		Files.writeString(Files.createDirectories(SURVEYS.resolve("mnobackup/data")).resolve("counter.txt"), "4");
		// A plain file at backup/mnobackup takes the place of the folder the backup needs, so
		// writing the backup fails.
		Files.writeString(Files.createDirectories(APP.resolve("backup")).resolve("mnobackup"), "a file where the folder would be");
		String page = post("action", "setsurveysettings", "survey", "mnobackup", "reset", "1", "sure", "1", "backup", "1");
		assertTrue(page.contains("The file could not be written [backup]"));
		assertFalse(page.contains("The survey was reset."));
		assertEquals("4", Files.readString(SURVEYS.resolve("mnobackup/data/counter.txt")));
	}
}
