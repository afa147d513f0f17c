/*
 * Feeds scripts to ScriptReader through a line supplier and drains it with hasNext and
 * nextStatement. statements() trims each statement and folds whitespace runs to one blank, so the
 * tests compare only where the cuts fall. rewind() makes the reader hand back the statement it
 * last returned.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** How a script is cut into statements. */
class ScriptReaderTest {
	private static List<String> statements(ScriptReader reader) throws IOException {
		List<String> statements = new ArrayList<>();
		while (reader.hasNext()) {
			statements.add(reader.nextStatement().getText().trim().replaceAll("\\s+", " "));
		}
		return statements;
	}

	private static ScriptReader reader(String script) {
		return new ScriptReader(new BufferedReader(new StringReader(script))::readLine);
	}

	@Test
	void statementsEndWithSemicolons() throws IOException {
		// A semicolon inside quotes, parentheses, brackets or braces does not end a statement, and
		// a quoted } does not close a brace. // outside quotes starts a comment to the end of the
		// line, and the empty statement is dropped. Input ending without a semicolon still yields
		// i k.
		String script = "a 1; b \"x; // y\"; // c;\n"
				+ "d = (1;\n2) [3;4]; ;\n"
				+ "e = { f; g(\"}\"; h; }; i // j\n"
				+ "k";
		assertEquals(List.of("a 1", "b \"x; // y\"", "d = (1; 2) [3;4]", "e = { f; g(\"}\"; h; }", "i k"),
				statements(reader(script)));
	}

	@Test
	void rewindHandsTheStatementBack() throws IOException {
		ScriptReader reader = reader("a; b;");
		assertEquals("a", reader.nextStatement().getText());
		reader.rewind();
		assertEquals("a", reader.nextStatement().getText());
		// Raw text keeps the blank after the previous semicolon; only statements() trims it.
		assertEquals(" b", reader.nextStatement().getText());
		reader.rewind();
		assertEquals(List.of("b"), statements(reader));
		assertFalse(reader.hasNext());
	}
}
