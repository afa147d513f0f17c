/*
 * Compiles scripts in check mode through ScriptRun and searches the captured output for the
 * expected messages. The tests cover malformed forms of known commands reported as unknown, and
 * command words in any letter case. They also cover duplicate and unknown names, screens and
 * blocks that reference unknown parts or themselves or never appear, invalid conditions, and the
 * order in which the main block collects its screens.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The statements Navigator rejects, and the errors the script check reports. */
class NavigatorScriptTest {
	/**
	 * A valid minimal script placed before the statements under test, so those statements cause
	 * the only messages.
	 */
	private static final String SCREENS = "singleq q1; labels = (1 \"a\" 2 \"b\"); screen s1 = (q1); block main = (s1);\n";

	/**
	 * Checks only that each text appears somewhere in the output, not in which order or how often.
	 */
	private static void assertReported(ScriptRun run, String... messages) {
		String output = run.out.toString();
		for (String message : messages) {
			assertTrue(output.contains(message), message + " missing in:\n" + output);
		}
	}

	@Test
	void malformedCommandsAreUnknown() throws IOException {
		// Each statement begins with a known command word but has a malformed form: a name as
		// array size, a block without parentheses, no value, a name instead of a string, a format
		// missing its message, a two-character separator, or parentheses instead of braces.
		// Exactly nine messages means each statement gives one and nothing else is reported.
		ScriptRun run = new ScriptRun(SCREENS + "foo 1; array a [x]; block b = b1; completedexitcode 3;"
				+ " textelement t = word; exportmapping \"a\" = \"b\"; opennumformat f = 1 2 0 0 0 20;"
				+ " groupingseparator = \"..\"; actionblock ab = (x);");
		assertReported(run, "Unknown command: foo", "Unknown command: array", "Unknown command: block",
				"Unknown command: completedexitcode", "Unknown command: textelement", "Unknown command: exportmapping",
				"Unknown command: opennumformat", "Unknown command: groupingseparator", "Unknown command: actionblock");
		assertEquals(9, run.messages().size(), run.messages().toString());
	}

	@Test
	void commandWordsInAnyCase() throws IOException {
		// Mixed and upper case command words compile without messages and take effect.
		ScriptRun run = new ScriptRun(SCREENS + "DecimalSeparator = \".\"; GROUPINGSEPARATOR = \"'\"; Compute c = 1;");
		assertEquals(List.of(), run.messages());
		assertEquals('.', run.navigator.getDecimalSeparator());
		assertEquals('\'', run.navigator.getGroupingSeparator());
		assertNotNull(run.navigator.getVariable("c"));
	}

	@Test
	void definitionsAndReferencesAreChecked() throws IOException {
		// x is defined twice, nope and the name missing are unknown, and q9 and s3 are not
		// defined. b2 and b3 contain each other, b4 is not in main, and jump is no action. The
		// script goes on after each error, so y still exists.
		ScriptRun run = new ScriptRun("compute x = 1; compute x = 2; settext (x); compute y = q1 + nope; singleq q1;"
				+ " datawritecondition = q1 eq 1 and missing eq 2; screen s1 = (q1 q9); block b1 = (s1 s3);"
				+ " block b2 = (b3); block b3 = (b2); block main = (b1 b2); block b4 = (s1);"
				+ " actionblock ab = { y = 1; jump s1; }; startactionblock = ab;");
		assertReported(run, "duplicate variable: x", "Unknown variable: nope", "Unknown variable: missing",
				"Screen s1: unknown question q9", "Block b1: unknown screen or block s3", "Block b2 contains itself",
				"Block b4 doesn't appear", "ActionBlock ab: unknown action jump");
		// settext without its text is accepted and the script goes on
		assertNotNull(run.navigator.getVariable("y"));
	}

	@Test
	void conditionsMustParseAndVarArraysAreKnown() throws IOException {
		// Exactly three messages, all invalid conditions: s eq in the else-if, q1 eq without a
		// value, and q1 eq 1 2 with a surplus token. The foreach over the vararray va passes.
		ScriptRun run = new ScriptRun(SCREENS + "compute n = 0; compute s = 0; vararray va = (n q1);"
				+ " actionblock ab = { foreach (n in va) { s = s + n; }; if (s gt 1) { s = 1; } else if (s eq) { s = 2; }; };"
				+ " startactionblock = ab; datawritecondition = q1 eq; quotawritecondition = q1 eq 1 2;");
		assertEquals(3, run.messages().size(), run.messages().toString());
		assertReported(run, "Invalid condition s eq: ", "Invalid condition q1 eq: ", "Invalid condition q1 eq 1 2: unexpected 2");
	}

	@Test
	void mainBlockCollectsScreensInOrder() throws IOException {
		// main lists s1, then inner's s2 and s3, then s4, which is defined after main. q4 is on no
		// screen and q1 is on both s1 and s4. q3 is defined between setfilter and endfilter, so it
		// takes f's condition.
		ScriptRun run = new ScriptRun("numq q1; numq q2; screen s1 = (q1); screen s2 = (q2); screen s3 = ();"
				+ " block inner = (s2 s3); block main = (s1 inner s4); setfilter f = q1 eq 1; openq q3; endfilter f;"
				+ " screen s4 = (q3 q1); numq q4;");
		assertEquals(List.of("s1", "s2", "s3", "s4"), List.copyOf(run.navigator.mainBlock.getScreens().keySet()));
		assertReported(run, "Question q4 doesn't appear", "Question q1 appears 2 times");
		assertEquals("(q1 eq 1)", text(run.navigator.getQuestion("q3").definition.getFilter()));
	}

	/**
	 * Writes the condition's tokens back as script text, so the filter can be compared as a
	 * string.
	 */
	private static String text(BoolExpr condition) {
		return quabedex.base.tokenizer.Token.toScriptText(condition.tokens);
	}
}
