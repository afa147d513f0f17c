/*
 * Compiles small scripts through ScriptRun and reads results back from its navigator. run() puts
 * the given actions into an action block ab after the shared questions, executes it and joins the
 * requested variables' value strings with blanks. The tests trace if/else chains, for, foreach and
 * while loops, arrays and copies, formula precedence and missing results. They also cover
 * decision, group, restrict and text variables, label insertion, restriction, sorting and
 * shuffling. The last test checks the screen stack, progress and viewing times as screens are
 * entered and left.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules of action blocks, formulas and the variable kinds at run time, and the label features of questions. */
class InterpreterRulesTest {
	/**
	 * A single question s and a multiple question m, both with codes 1 to 3, on screen p, so
	 * actions can assign and loop over them.
	 */
	private static final String QUESTIONS = "singleq s; labels = (1 \"a\" 2 \"b\" 3 \"c\"); multiq m;"
			+ " labels = (1 \"a\" 2 \"b\" 3 \"c\"); screen p = (s m); block main = (p);";

	/** runs the action block { actions } after the definitions; the values of the names, joined by blanks */
	private static String run(String definitions, String actions, String... names) throws IOException {
		// ab is also named as startactionblock, but here it is executed directly through
		// getActionBlock rather than by an interview.
		ScriptRun run = new ScriptRun(definitions + " " + QUESTIONS + " actionblock ab = { " + actions + " };"
				+ " startactionblock = ab;");
		run.navigator.getActionBlock("ab").execute();
		List<String> values = new ArrayList<>();
		for (String name : names) {
			values.add(run.navigator.getVariable(name).getValueString());
		}
		return String.join(" ", values);
	}

	@Test
	void actionWords() throws IOException {
		String vars = "compute a = 0; compute b = 0; compute c = 0; textelement t; array arr [3];";
		// a becomes 1, and the first if sets it to 2. The else-if chain then sees a eq 2 and sets
		// only c to 1, leaving b at 0. c eq 1 then sets t to yes.
		assertEquals("2 0 1 yes", run(vars, "a = 1; if (a eq 1) { a = 2; } else { a = 3; };"
				+ " if (a eq 1) { b = 1; } else if (a eq 2) { c = 1; } else { b = 2; }; if (c eq 1) { t = \"yes\"; };",
				"a", "b", "c", "t"));
		// The first loop sums 1 to 5 into b, giving 15. The second runs 10, 7, 4, 1, leaving c at
		// 1 and a one step past at -2.
		assertEquals("15 1 -2", run(vars, "for (a = 1 to 5) { b = b + a; c = a; }; for (a = 10 to 1 step -3) { c = a; };",
				"b", "c", "a"), "the bounds are included, also counting down; the counter ends one step beyond");
		assertEquals("0 0", run(vars, "for (a = 3 to 1) { b = 1; }; for (a = 1 to 3 step 0) { c = a; };", "b", "c"),
				"an empty range runs no round, step 0 stops at once");
		// b gets 2 + 4 from the literal list, then 1 + 3 from m's codes, giving 10. The loop over
		// va runs twice, raising a from 1 to 3.
		assertEquals("10 3", run(vars + " vararray va = (a b);", "a = 1; s = 3; m = \"1 3\";"
				+ " foreach (c in (2, 3 + 1)) { b = b + c; }; foreach (c in m) { b = b + c; }; foreach (c in va) { a = a + 1; };",
				"b", "a"));
		// The first loop leaves a at 5, which is copied to b. The endless loop adds 10000 before
		// it is cut off, so a - b gives 10000.
		assertEquals("10000 5", run(vars, "while (a lt 5) { a = a + 1; }; b = a; while (1 eq 1) { a = a + 1; }; a = a - b;",
				"a", "b"), "a loop stops after MAX_LOOPS rounds and the block goes on");
		// arr[9] lies beyond the array of 3, so only elements 1 and 3 hold values and b = arr[2]
		// is missing. c = 1 + 3 = 4 and a = 4 + 3 = 7. m copies s while s is still unset, so m
		// stays missing; s = 2 then reaches t.
		assertEquals("1 m 3 4 m 2 7 2 m", run(vars, "arr[1] = 1; arr[3] = 2 + 1; arr[9] = 5; c = arr[1] + arr[3]; b = arr[2];"
				+ " a = c + 3; m = s; s = 2; t = s;", "arr", "c", "b", "s", "a", "t", "m"), "array elements, copies, missing values");
	}

	@Test
	void formulaOperators() throws IOException {
		// With x = 6 and y = 2: f1 = 6 + 4 = 10 and f2 = 8 * 2 + 1 = 17. f3 divides by zero and f6
		// names an unknown variable, so both are missing. f4 = 3 shows that -1 after a name
		// subtracts, and f5 = -18 / 4 = -4.5.
		ScriptRun run = new ScriptRun("numq x; numq y; compute f1 = x + y * 2; compute f2 = (x + y) * 2 - -1;"
				+ " compute f3 = x / (y - y); compute f4 = x -1 - 2; compute f5 = - x * 3 / 4; compute f6 = x + nope;"
				+ " screen p = (x y); block main = (p);");
		run.navigator.getQuestion("x").setValueText("6");
		run.navigator.getQuestion("y").setValueText("2");
		StringBuilder values = new StringBuilder();
		for (String name : new String[] { "f1", "f2", "f3", "f4", "f5", "f6" }) {
			values.append(run.navigator.getVariable(name).getValueString()).append(' ');
		}
		assertEquals("10 17 m 3 -4.5 m ", values.toString(), "precedence, groups, division by zero, unknown names");
		// With x = 6 and y = 2: 12 gt 11 holds, 6 lies in 5 to 6, and 7 eq 6 fails, so the
		// negation holds too.
		FilterBlock condition = new FilterBlock("x * 2 gt y + 9 and x in (1, 5 to 6) and not (x + 1 eq 6)");
		condition.link(run.navigator);
		assertEquals(true, condition.evaluate());
	}

	@Test
	void variableKindsAtRunTime() throws IOException {
		// With s = 2 the second condition of d is the first true one, giving 2. m ge 2 holds with
		// three codes chosen, so g takes 5. r joins s's code and m's codes without repeats, 2 then
		// 1 and 3. ta = s selects the second text, two, and mt joins m's labels with a comma and a
		// final "and".
		ScriptRun run = new ScriptRun(QUESTIONS + " decisionvar d = ((s eq 1) (s ge 2) (1 eq 1)); group g; 5: m ge 2;"
				+ " 7: s eq 3; restrictvar r = (s m); textarray ta = { \"one\" \"two\" }; multiqtextinsert mt = (m \", \" \" and \");"
				+ " decimalformat df = (s \"0.00\"); actionblock ab = { ta = s; };");
		Navigator nav = run.navigator;
		nav.getQuestion("s").setValueText("2");
		nav.getQuestion("m").setValueText("3 1 2");
		nav.getActionBlock("ab").execute();
		assertEquals("2 5 2 1 3 2.00 two a, b and c", String.join(" ", nav.getVariable("d").getValueString(),
				nav.getVariable("g").getValueString(), nav.getVariable("r").getValueString(), nav.getVariable("df").getText(),
				nav.getVariable("ta").getText(), nav.getVariable("mt").getText()));
		FilterBlock listed = new FilterBlock("s in r and not (s in (1, 3 to 4))");
		listed.link(nav);
		assertEquals(true, listed.evaluate(), "a list of codes in a variable");
		// After the reset, s is missing and m has one code. d falls through to its third
		// condition, 3, no line of g holds, and r keeps only m's code 3.
		nav.getQuestion("s").reset();
		nav.getQuestion("m").setValueText("3");
		assertEquals("3 m 3", String.join(" ", nav.getVariable("d").getValueString(), nav.getVariable("g").getValueString(),
				nav.getVariable("r").getValueString()));
	}

	@Test
	void labelFeatures() throws IOException {
		ScriptRun run = new ScriptRun("singleq s; labels = (1 \"a\" 2 \"b\" 3 \"c\"); insertlabels = 1 (7 \"x\") 2 (8 \"y\");"
				+ " addlabels = (9 \"none\"); restrict = s ne 2; array order [4]; arraysortorder so = order;"
				+ " multiq m; labels = (1 \"a\" 2 \"b\"); sortorder so; singleq r; labels = (1 \"a\" 2 \"b\" 3 \"c\" 4 \"d\"); random;"
				+ " singlegridq g; griditems = (1 \"i1\" 2 \"i2\"); gridlabels = (1 \"l1\" 2 \"l2\");"
				+ " screen p = (s m r g); block main = (p);");
		Navigator nav = run.navigator;
		LabelQuestion s = (LabelQuestion) nav.getQuestion("s");
		// insertlabels puts 7 after the first label and 8 after the first two, and addlabels comes
		// last. labels(true) also applies restrict s ne 2 and so drops code 2.
		assertEquals("1 7 8 3 9", codes(s.labels(true)), "inserted after the first n labels, addlabels last, 2 restricted");
		assertEquals("1 7 2 8 3 9", codes(s.labels(false)));
		// m's sortorder points at arraysortorder so, which reads the array order, so its labels
		// follow order's values 2 then 1.
		nav.getVariable("order").setValueText("2 1");
		assertEquals("2 1", codes(((LabelQuestion) nav.getQuestion("m")).labels(true)));
		String shuffled = codes(((LabelQuestion) nav.getQuestion("r")).labels(true));
		// random shuffles r's labels once; later calls return the same order.
		assertEquals(shuffled, codes(((LabelQuestion) nav.getQuestion("r")).labels(true)), "the same order throughout");
		SurveyQuestion grid = nav.getQuestion("g");
		// Item 1 is given as missing and item 2 as label 2. getElement returns them per item,
		// counted from 1.
		grid.setValueText("m 2");
		assertEquals("m 2 1 m 2", grid.getValueString() + " " + grid.getValue() + " " + grid.getElement(1) + " "
				+ grid.getElement(2));
		assertEquals(nav.getItemMissingLabel(), grid.check(), "with nomissing every item is answered");
		grid.setValueText("1 2");
		assertEquals(null, grid.check());
	}

	@Test
	void screenStepsMoveProgressStackAndViewingTimes() throws Exception {
		// writeviewingtime lists only screen a, so only a gets a duration variable. Each visit
		// lasts at least the 20 ms sleep, so two visits of a add up to at least 0.04, which shows
		// the durations are in seconds.
		ScriptRun run = new ScriptRun("writeviewingtime = all (a); numq x; numq y; screen a = (x); screen b = (y); screen c = ();"
				+ " block main = (a b c);");
		Navigator nav = run.navigator;
		for (String name : new String[] { "a", "b", "a", "c" }) {
			nav.getScreen(name).enter(quabedex.base.enums.SCREENRENDERREASON.proceed);
			Thread.sleep(20);
			nav.getScreen(name).leave(true);
		}
		// The stack records every visit in order. After visiting a, b, a and c, progress stays at
		// (3), the furthest screen reached, c.
		assertEquals("(3) a b a c", nav.getProgressState() + " " + nav.getVariable("_screenstack").getValueString(),
				"the bar keeps the furthest screen reached");
		double viewed = nav.getVariable("a.duration").getValue().value;
		assertEquals(true, viewed >= 0.04 && viewed < 5, "both visits of a added up: " + viewed);
		assertEquals(null, nav.getVariable("b.duration"), "only the screens listed get a viewing time");
		nav.setStartScreen("a");
		assertEquals("a a", nav.getVariable("_screenstack").getValueString() + " " + nav.getCurrentScreen(),
				"going on from a screen cuts the stack back to it");
	}

	/**
	 * Joins the label codes in list order, so the assertions check order as well as content.
	 */
	private static String codes(List<Label> labels) {
		List<String> codes = new ArrayList<>();
		for (Label label : labels) {
			codes.add(label.getCode());
		}
		return String.join(" ", codes);
	}
}
