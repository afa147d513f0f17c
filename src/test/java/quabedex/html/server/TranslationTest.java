/*
 * Checks a survey's native texts, its added and imported languages, what interviews offer and a
 * translator's pages, all on lsample, a copy of the sample survey made once when the class loads
 * so the shipped sample stays unchanged. Admin work runs on the JUnit instance after loginAsAdmin;
 * respondents and the translator each use a separate instance whose client holds its own session.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The native texts of a copy of the sample survey, its languages (added, imported, offered, deleted) and a translator's work. */
class TranslationTest extends WebAppTest {
	/**
	 * resolveSibling on this folder gives the copy's config.json, next to text.
	 */
	private static final Path TEXT = APP.resolve("surveys/lsample/text");

	static {
		// Runs once per JVM even though a second instance is built in the translator test;
		// Files.copy would fail if the targets already existed.
		try {
			Files.createDirectories(TEXT);
			Files.copy(APP.resolve("surveys/sample/config.json"), TEXT.resolveSibling("config.json"));
			Files.copy(APP.resolve("surveys/sample/text/skript.q"), TEXT.resolve("skript.q"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** multipart POST of the fields name, value ... with the file; the body */
	private String upload(String file, String... fields) throws Exception {
		return multipart("file", "t.lrs", file.getBytes(StandardCharsets.UTF_8), fields);
	}

	/** a new interview of the copy switched to the language; its first page */
	private static String interviewIn(String language) throws Exception {
		// The anonymous subclass gives a new client with no login, so each call starts a separate
		// interview.
		WebAppTest respondent = new WebAppTest() {};
		String page = respondent.get("action=startsurvey&survey=lsample&idmode=t");
		// Keeps only the query of the changelang link ending in lang=<language>, for example
		// "action=changelang&...&lang=it"; when no such link exists replaceAll returns the page
		// unchanged, and the first page is returned instead.
		String link = page.replaceAll("(?s).*href=\"SurveyServlet\\?(action=changelang[^\"]*lang=" + language + ")\".*", "$1");
		return link.equals(page) ? page : respondent.get(link);
	}

	@Test
	void nativeTextsAreDownloadedEditedAndRebuilt() throws Exception {
		loginAsAdmin();
		assertTrue(get("action=downloadnativelang&survey=lsample").matches("(?s)// Release \\d+\n.*\ncar_text Do you own a car\\?\n.*"));
		// Each line is a text key, a space and the text; csv=1 gives quoted comma-separated pairs
		// instead.
		String lrs = get("action=createlrs&survey=lsample");
		assertTrue(lrs.startsWith("welcome_title Welcome\n") && lrs.contains("\ncar_1 yes\n"), lrs);
		assertTrue(get("action=createlrs&survey=lsample&csv=1").contains("\n\"car_text\",\"Do you own a car?\"\n"));
		post("action", "editnativelang", "survey", "lsample", "filecontent", "welcome_title Hello");
		assertEquals("welcome_title Hello\n", Files.readString(TEXT.resolve("native.lang")));
		// Rebuilding regenerates native.lang from the script, so the edited "Hello" is replaced by
		// the original text again.
		assertTrue(get("action=rebuildnativelang&survey=lsample").contains("car_text Do you own a car?"));
		assertTrue(Files.readString(TEXT.resolve("native.lang")).contains("welcome_title Welcome\n"));
	}

	@Test
	void languageIsImportedOfferedAndDeleted() throws Exception {
		loginAsAdmin();
		assertTrue(post("action", "addlanguage", "survey", "lsample", "language", "it").contains("Saved."));
		assertTrue(Files.readString(TEXT.resolve("it.lrs")).contains("car_text Do you own a car?"), "a new language holds the native texts");
		assertTrue(post("action", "addlanguage", "survey", "lsample", "language", "it").contains("the language exists already"));
		// The upload has a Release header, one known key and one unknown key; only the known one
		// is imported and the other is reported as an invalid row.
		String imported = upload("// Release 1\nintro_text Benvenuti.\nnosuchtext Nessuno\n", "action", "importtranslation", "survey", "lsample", "language", "it");
		assertTrue(imported.contains("1 text(s) imported.<br>\nInvalid row in [it]: nosuchtext Nessuno"), imported);
		assertEquals("intro_text Benvenuti.\n", Files.readString(TEXT.resolve("it.lrs")));
		// lang2lrs fills the keys the translation lacks with the native texts, so car_1 appears
		// with its native text.
		assertTrue(get("action=lang2lrs&survey=lsample&language=it").contains("\nintro_text Benvenuti.\ncar_1 yes\n"));
		assertEquals("car_1 sì\n", upload("\"car_1\",\"sì\"\n", "action", "translation2lrs", "survey", "lsample"));

		// Only the languages listed here are offered as switches in the interview.
		post("action", "setlanguageswitches", "survey", "lsample", "languages", "it");
		assertTrue(interviewIn("it").contains("Benvenuti."));
		post("action", "deletetranslation", "survey", "lsample", "language", "it");
		assertFalse(Files.exists(TEXT.resolve("it.lrs")));
		assertFalse(interviewIn("it").contains("lang=it"), "a deleted language is no longer offered");
	}

	@Test
	void translatorTranslatesAssignedSurvey() throws Exception {
		loginAsAdmin();
		// An empty uidtoedit makes a new user; company and name later form the id demo_tina.
		post("action", "saveuser", "uidtoedit", "", "ucompany", "demo", "uname", "tina", "uid", "", "upassword", "secret", "uaccess", "translator");
		post("action", "addlanguage", "survey", "lsample", "language", "fr");
		TranslationTest translator = new TranslationTest();
		translator.post("action", "initiallogin", "company", "demo", "name", "tina", "password", "secret");
		assertTrue(translator.get("action=dotranslation&survey=lsample&language=fr").contains("No survey is assigned to you."));
		post("action", "settranslators", "survey", "lsample", "translators", "demo_tina");
		assertTrue(translator.get("action=adminmenu&survey=lsample&translation=1").contains("action=dotranslation&amp;survey=lsample&amp;language=fr"));
		assertTrue(translator.get("action=dotranslation&survey=lsample&language=fr")
				.contains("<td>car_text</td><td>Do you own a car?</td><td><textarea name=\"t_car_text\" rows=\"2\" cols=\"60\">Do you own a car?</textarea>"));
		// The empty t_car_1 is not stored, so fr.lrs holds only intro_text afterwards.
		translator.post("action", "savetranslation", "survey", "lsample", "language", "fr", "t_intro_text", "Bienvenue.", "t_car_1", "");
		assertTrue(translator.get("action=createlrs&survey=lsample").contains("not available"), "a translator edits no survey");
		// A client with no session is logged in by the lcompany, lname and lpass parameters of the
		// request itself.
		assertTrue(new WebAppTest() {}.get("action=dotranslation&survey=lsample&language=fr&lcompany=demo&lname=tina&lpass=secret")
				.contains("t_intro_text\" rows=\"2\" cols=\"60\">Bienvenue."), "logged in by the parameters");
		assertEquals("intro_text Bienvenue.\n", Files.readString(TEXT.resolve("fr.lrs")));
		post("action", "setlanguageswitches", "survey", "lsample", "languages", "fr");
		assertTrue(interviewIn("fr").contains("Bienvenue."));
		post("action", "deletetranslation", "survey", "lsample", "language", "fr");
	}
}
