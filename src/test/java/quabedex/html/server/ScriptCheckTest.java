/*
 * Runs the back-office script check and script expansion over HTTP, against the sample survey and
 * against faulty, a copy of it with three errors. Each test logs in first.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The script jobs of the back office: the script check and the expanded script. */
class ScriptCheckTest extends WebAppTest {
	private static final Path SAMPLE = APP.resolve("surveys/sample");

	@Test
	void sampleScriptHasNoProblems() throws Exception {
		loginAsAdmin();
		String page = get("action=checkskript2&survey=sample");
		assertTrue(page.contains("The script check found no problems."), page);
		// The sample script yields no errors and no warnings over its six screens.
		assertTrue(page.contains("Errors: 0</th>") && page.contains("Screens: 6</th>") && page.contains("Warnings: 0</th>"));
	}

	@Test
	void faultyScriptShowsItsErrors() throws Exception {
		// faulty gets the sample's quotas and script with three changes: a condition without its
		// value, an unknown command, and a second compute of carcount; each adds one error.
		Path faulty = Files.createDirectories(APP.resolve("surveys/faulty/text"));
		Files.copy(SAMPLE.resolve("quotas.json"), faulty.resolveSibling("quotas.json"));
		Files.writeString(faulty.resolve("skript.q"),
				Files.readString(SAMPLE.resolve("text/skript.q")).replace("setFilter owners = car eq 1", "setFilter owners = car eq")
						+ "\nfoo 1;\ncompute carcount = 2;\n");
		loginAsAdmin();
		String page = get("action=checkskript2&survey=faulty");
		assertTrue(page.contains("The script check found errors."), page);
		assertTrue(page.contains("Errors: 3</th>") && page.contains("Error: Unknown command: foo")
				&& page.contains("Error: duplicate variable: carcount") && page.contains("Error: Invalid condition (car eq)"),
				page);
	}

	@Test
	void expandedScriptIsTheScriptAsRead() throws Exception {
		loginAsAdmin();
		// The expansion of the sample script equals the file exactly, so the sample holds nothing
		// that expansion would change.
		assertEquals(Files.readString(SAMPLE.resolve("text/skript.q")), get("action=expandskript&survey=sample"));
	}
}
