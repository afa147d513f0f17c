/*
 * Checks the rules one interview page rests on, each against a script compiled by ScriptRun.
 * read() takes submitted form values and check() returns the error text or null. The tests cover
 * missing answers per question type, a number format with bounds, conditions with alternative
 * operator spellings, filters that hide a screen, and assertions under conditions. The last two
 * tests restore a screen order into a fresh navigator and store the datalist file of a numeric
 * question when the script compiles.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import quabedex.standalone.output.StandaloneMessageSink;

/** The rules a page of an interview rests on: missing answers per type, number formats, conditions, assertions,
 * the screen order a restored case takes up and the datalist a numeric question offers. */
class InterviewRulesTest {
	private static final String LABELS = "labels = (1 \"a\" 2 \"b\");";

	@Test
	void missingAnswersPerType() throws IOException {
		// free sets nomissing: false and the textq t is not checked, so both return null while the
		// others return missingtext.
		ScriptRun run = new ScriptRun("missingtext = \"Answer!\"; singleq s; " + LABELS + " multiq m; " + LABELS
				+ " numq n; openq o; textq t; openq free; nomissing: false; screen p = (s m n o t free); block main = (p);");
		Navigator nav = run.navigator;
		for (String name : new String[] { "s", "m", "n", "o" })
			assertEquals("Answer!", nav.getQuestion(name).check(), name);
		assertNull(nav.getQuestion("t").check());
		assertNull(nav.getQuestion("free").check());
		nav.getQuestion("s").read(new String[] { "3" });
		assertEquals("Answer!", nav.getQuestion("s").check(), "a code that is no label is no answer");
		nav.getQuestion("s").read(new String[] { "2" });
		// m ignores code 9, which is no label, and keeps 1 and 2 in code order. Its value is 2
		// while its value string lists the codes; o is trimmed.
		nav.getQuestion("m").read(new String[] { "2", "9", "1" });
		nav.getQuestion("o").read(new String[] { "  x " });
		assertEquals("2 2 1 2 x", nav.getQuestion("s").getValueString() + " " + nav.getQuestion("m").getValue() + " "
				+ nav.getQuestion("m").getValueString() + " " + nav.getQuestion("o").getValueString());
	}

	@Test
	void numberFormatBounds() throws IOException {
		// The good and bad inputs show the format accepts -5 to 20 with at most one decimal,
		// written with a comma or a point. 1,55 has two decimals, ,5 lacks a leading digit, and
		// 100 is out of range.
		ScriptRun run = new ScriptRun("opennumformat f = 1 2 0 1 -5 20 \"Bad number\"; numq n; format f; numq plain;"
				+ " screen p = (n plain); block main = (p);");
		SurveyQuestion n = run.navigator.getQuestion("n");
		for (String good : new String[] { "0", "20", "-5", "1,5", "7.5" }) {
			n.read(new String[] { good });
			assertNull(n.check(), good);
		}
		for (String bad : new String[] { "21", "-6", "100", "1,55", "abc", ",5" }) {
			n.read(new String[] { bad });
			assertEquals("Bad number", n.check(), bad);
		}
		SurveyQuestion plain = run.navigator.getQuestion("plain");
		// Without a format, the comma input is still read as a decimal separator and stored with a
		// point.
		plain.read(new String[] { "12345,25" });
		assertEquals("12345.25", plain.getValueString());
	}

	@Test
	void conditionsFiltersAndAssertions() throws IOException {
		ScriptRun run = new ScriptRun("singleq s; " + LABELS + " numq n; assert n ge 2 error \"At least 2\";"
				+ " if (s eq 2) assert n ge 5 error \"At least 5\"; setfilter f = s eq 1; numq k; endfilter f;"
				+ " screen p = (s n); screen q = (k); block main = (p q);");
		Navigator nav = run.navigator;
		nav.getQuestion("s").setValueText("1");
		nav.getQuestion("n").setValueText("5");
		// Each pair holds a condition and its expected result, with s = 1, n = 5 and k unset. @,
		// >=, &&, != and <> are accepted alongside the word forms. With k missing, eq, lt and ge
		// are false while ne and eq _missing are true.
		String[][] conditions = { { "s eq 1 and n gt 4", "true" }, { "not (s eq 1) or n lt 5", "false" },
				{ "n in (1, 4 to 6)", "true" }, { "@n >= 5 && s != 2", "true" }, { "(s) = 1 and (n le 4 or s <> 1)", "false" },
				{ "k eq 1", "false" }, { "k ne 1", "true" }, { "k eq _missing", "true" }, { "k lt 1 or k ge 1", "false" } };
		for (String[] condition : conditions) {
			FilterBlock expression = new FilterBlock(condition[0]);
			expression.link(nav);
			assertEquals(Boolean.parseBoolean(condition[1]), expression.evaluate(), condition[0]);
		}
		assertTrue(nav.getScreen("q").isShown());
		nav.getQuestion("s").setValueText("2");
		// s = 2 fails the filter of k, the only question of q, so q is not shown.
		assertFalse(nav.getScreen("q").isShown(), "a screen whose questions are all filtered is skipped");
		assertNull(nav.getScreen("p").check());
		nav.getQuestion("n").setValueText("4");
		// n = 4 passes n ge 2 but fails the assertion under s eq 2. With n = 1 both assertions
		// fail, and the one defined first is the one reported.
		assertEquals("At least 5", nav.getScreen("p").check(), "the assertion under its condition");
		nav.getQuestion("n").setValueText("1");
		assertEquals("At least 2", nav.getScreen("p").check());
		nav.getQuestion("s").setValueText("1");
		nav.getQuestion("n").setValueText("2");
		assertNull(nav.getScreen("p").check());
	}

	@Test
	void screenOrderComesBackOnRestore() throws Exception {
		String script = "numq x; screen a = (x); screen b = (); screen c = (); block main = (a b c);";
		Navigator saved = new ScriptRun(script).navigator;
		// Positions 3, 1, 2 are turned into the text "(3) (1) (2) " and carried by CaseData to a
		// second navigator compiled from the same script.
		saved.getScreen("a").setPosition(3);
		saved.getScreen("b").setPosition(1);
		saved.getScreen("c").setPosition(2);
		CaseData data = new CaseData();
		data.setScreenOrder(saved.getScreenOrder());
		Navigator restored = new ScriptRun(script).navigator;
		restored.restore(data, null);
		assertEquals("(3) (1) (2) ", restored.getScreenOrder());
	}

	@Test
	void numberDatalistIsStoredForAnInterview() throws IOException {
		// The file goes under test/ because ScriptRun names its survey test.
		Path root = Files.createTempDirectory("survey");
		Files.createDirectories(root.resolve("test"));
		Files.writeString(root.resolve("test/models.csv"), "value;model\n3;Panda\n");
		// an interview compiles the script with a sink that is not enabled, unlike the script check
		ScriptLog sink = new StandaloneMessageSink(new ConsoleOutput(System.out));
		RessourceAccess resources = new PathBuilder(null, root.toString(), root.toString(), root.toString(), root.toString(),
				sink, null, root.toString());
		// The overrides replace the log and resources that the ScriptRun constructor uses while it
		// compiles, so the datalist source is read from root and models.json is written there. The
		// locals are captured, so they are already set when the constructor calls the overrides.
		new ScriptRun("numq model; datalist \"{\\\"source\\\": \\\"models.csv\\\"}\"; screen p = (model); block main = (p);") {
			@Override
			public ScriptLog getLog() {
				return sink;
			}

			@Override
			public RessourceAccess getResources() {
				return resources;
			}
		};
		assertTrue(Files.exists(root.resolve("test/datalists/models.json")));
	}
}
