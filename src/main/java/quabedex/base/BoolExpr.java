package quabedex.base;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.VARSTATE;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenGroup;

/**
 * A condition of the script, such as "q1 eq 2" or "(@age ge 18) and not (q2 eq 1)". Its words are
 * numbers, the operator words, function names (a word before a ( ) group) and variable names
 * (optionally with a leading @), which link resolves.
 */
public class BoolExpr {
	/** words of conditions, formulas and actions that name no variable */
	public static final Set<String> OPERATORS = Set.of("eq", "ne", "lt", "le", "gt", "ge", "and", "or", "not", "in",
			"to", "else", "step");
	private static final Set<String> ARITHMETIC = Set.of("+", "-", "*", "/");
	protected final Token[] tokens;
	/** the variables the condition names, by the name used */
	protected final Map<String, Question> variables = new HashMap<>();
	/** the comparison words and their index in the results of evaluate */
	private static final Map<String, Integer> COMPARISONS = Map.ofEntries(Map.entry("eq", 0), Map.entry("=", 0),
			Map.entry("==", 0), Map.entry("lt", 1), Map.entry("<", 1), Map.entry("le", 2), Map.entry("<=", 2),
			Map.entry("gt", 3), Map.entry(">", 3), Map.entry("ge", 4), Map.entry(">=", 4), Map.entry("ne", 5),
			Map.entry("!=", 5), Map.entry("<>", 5));
	private Navigator navigator;

	public BoolExpr(Token[] tokens) {
		this.tokens = tokens;
	}

	/** resolves the names used in the condition; in check mode a condition that cannot be parsed is a script error */
	public void link(Navigator navigator) {
		this.navigator = navigator;
		resolve(tokens, navigator, variables);
		check(tokens, navigator);
	}

	/** in check mode a condition that cannot be parsed is a script error */
	static void check(Token[] tokens, Navigator navigator) {
		if (navigator.getLogger().isCheckMode()) {
			try {
				new BoolExpr(tokens).parse();
			} catch (RuntimeException e) {
				navigator.getLogger().scriptError("Invalid condition " + Token.toScriptText(tokens) + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Evaluates the condition: or, and, not (also ||, &&, !), comparisons eq ne lt le gt ge (also = == != <> < <= >
	 * >=) and "x in (1, 3 to 5)" of numbers and variables; ( ) groups a condition or an operand. A comparison with a
	 * missing value holds only for eq with both missing and ne with one missing. A malformed condition is logged and
	 * false.
	 */
	public boolean evaluate() {
		try {
			return parse();
		} catch (RuntimeException e) {
			if (navigator != null) {
				navigator.logError("Invalid condition " + Token.toScriptText(tokens) + ": " + e.getMessage());
			}
			return false;
		}
	}

	/** the whole tokens as one condition; a malformed condition throws */
	private boolean parse() {
		int[] pos = { 0 };
		boolean result = or(tokens, pos);
		if (pos[0] != tokens.length) {
			throw new IllegalArgumentException("unexpected " + tokens[pos[0]].getText());
		}
		return result;
	}

	private static boolean isWord(Token[] tokens, int[] pos, String... words) {
		return pos[0] < tokens.length && Arrays.asList(words).contains(tokens[pos[0]].getKeyword());
	}

	private boolean or(Token[] tokens, int[] pos) {
		boolean result = and(tokens, pos);
		while (isWord(tokens, pos, "or", "||")) {
			pos[0]++;
			result = and(tokens, pos) || result;
		}
		return result;
	}

	private boolean and(Token[] tokens, int[] pos) {
		boolean result = not(tokens, pos);
		while (isWord(tokens, pos, "and", "&&")) {
			pos[0]++;
			result = not(tokens, pos) && result;
		}
		return result;
	}

	private boolean not(Token[] tokens, int[] pos) {
		if (isWord(tokens, pos, "not", "!")) {
			pos[0]++;
			return !not(tokens, pos);
		}
		String next = pos[0] + 1 < tokens.length ? tokens[pos[0] + 1].getKeyword() : "";
		if (tokens[pos[0]].getType() == 4 && !COMPARISONS.containsKey(next) && !next.equals("in")
				&& !ARITHMETIC.contains(next)) {
			int[] inner = { 0 };
			Token[] group = ((TokenGroup) tokens[pos[0]++]).getTokens();
			boolean result = or(group, inner);
			if (inner[0] != group.length) {
				throw new IllegalArgumentException("unexpected " + group[inner[0]].getText());
			}
			return result;
		}
		NumValue left = operand(tokens, pos);
		String operator = tokens[pos[0]++].getKeyword();
		if (operator.equals("in")) {
			Token list = tokens[pos[0]++];
			Question listed = list.getType() == 4 ? null : variables.get(list.getText().replaceFirst("^@", ""));
			return left.state != VARSTATE.missing && in(left.value, list.getType() == 4 ? ((TokenGroup) list).getTokens()
					: Token.split(listed == null ? "" : listed.getValueString()));
		}
		Integer comparison = COMPARISONS.get(operator);
		if (comparison == null) {
			throw new IllegalArgumentException("unknown operator " + operator);
		}
		NumValue right = operand(tokens, pos);
		boolean missing = left.state == VARSTATE.missing, bothMissing = missing && right.state == VARSTATE.missing;
		if (missing || right.state == VARSTATE.missing) {
			return comparison == 0 ? bothMissing : comparison == 5 && !bothMissing;
		}
		int order = Double.compare(left.value, right.value);
		return new boolean[] { order == 0, order < 0, order <= 0, order > 0, order >= 0, order != 0 }[comparison];
	}

	/** whether the value is one of the numbers or ranges "a to b" of the list */
	private boolean in(double value, Token[] list) {
		for (int[] pos = { 0 }; pos[0] < list.length;) {
			if (list[pos[0]].getType() == 7) {
				pos[0]++;
				continue;
			}
			NumValue from = operand(list, pos), to = from;
			if (isWord(list, pos, "to")) {
				pos[0]++;
				to = operand(list, pos);
			}
			if (from.state != VARSTATE.missing && to.state != VARSTATE.missing && value >= from.value && value <= to.value) {
				return true;
			}
		}
		return false;
	}

	private NumValue operand(Token[] tokens, int[] pos) {
		return sum(tokens, pos, variables);
	}

	/** the value of a formula: the whole tokens as one sum; a malformed formula throws IllegalArgumentException */
	static NumValue compute(Token[] tokens, Map<String, Question> variables) {
		int[] pos = { 0 };
		NumValue result = sum(tokens, pos, variables);
		if (pos[0] != tokens.length) {
			throw new IllegalArgumentException("unexpected " + tokens[pos[0]].getText());
		}
		return result;
	}

	/** products added and subtracted; a negative number after an operand is subtracted ("a -1") */
	private static NumValue sum(Token[] tokens, int[] pos, Map<String, Question> variables) {
		NumValue result = product(tokens, pos, variables);
		while (pos[0] < tokens.length && (isWord(tokens, pos, "+", "-")
				|| tokens[pos[0]].getType() == 2 && tokens[pos[0]].getText().matches("-[0-9.]+"))) {
			boolean minus = tokens[pos[0]].is("-");
			pos[0] += tokens[pos[0]].getType() == 10 ? 1 : 0;
			result = arithmetic(result, product(tokens, pos, variables), minus ? '-' : '+');
		}
		return result;
	}

	private static NumValue product(Token[] tokens, int[] pos, Map<String, Question> variables) {
		NumValue result = atom(tokens, pos, variables);
		while (isWord(tokens, pos, "*", "/")) {
			char operator = tokens[pos[0]++].getText().charAt(0);
			result = arithmetic(result, atom(tokens, pos, variables), operator);
		}
		return result;
	}

	/** missing when an operand is missing or a division is by zero */
	private static NumValue arithmetic(NumValue left, NumValue right, char operator) {
		if (left.state == VARSTATE.missing || right.state == VARSTATE.missing || operator == '/' && right.value == 0) {
			return new NumValue(0.0, VARSTATE.missing);
		}
		return new NumValue(operator == '+' ? left.value + right.value : operator == '-' ? left.value - right.value
				: operator == '*' ? left.value * right.value : left.value / right.value);
	}

	/**
	 * a number or string, a negated atom, a ( ) group holding a formula, a variable's value (missing for an unknown
	 * one) or with [index] the element of an array or grid
	 */
	private static NumValue atom(Token[] tokens, int[] pos, Map<String, Question> variables) {
		Token token = tokens[pos[0]++];
		if (token.is("-")) {
			return arithmetic(new NumValue(0.0), atom(tokens, pos, variables), '-');
		}
		if (token.getType() == 4) {
			return compute(((TokenGroup) token).getTokens(), variables);
		}
		if (token.getType() == 3 || BlockParser.isNumber(token.getText())) {
			return new NumValue(token.getText());
		}
		if (token.getType() != 2) {
			throw new IllegalArgumentException("unexpected " + token.getText());
		}
		Question variable = variables.get(token.getText().replaceFirst("^@", ""));
		if (pos[0] < tokens.length && tokens[pos[0]].getType() == 5) {
			NumValue index = compute(((TokenGroup) tokens[pos[0]++]).getTokens(), variables);
			return variable == null || index.state == VARSTATE.missing ? new NumValue(0.0, VARSTATE.missing)
					: variable.getElement((int) index.value);
		}
		return variable == null ? new NumValue(0.0, VARSTATE.missing) : variable.getValue();
	}

	/** evaluates the condition with the variables another item (an action block) resolved */
	static boolean test(Token[] tokens, Map<String, Question> variables, Navigator navigator) {
		BoolExpr condition = new BoolExpr(tokens);
		condition.variables.putAll(variables);
		condition.navigator = navigator;
		return condition.evaluate();
	}

	/** puts the variables the tokens name into the map; in check mode a name of no variable or vararray is a script error */
	static void resolve(Token[] tokens, Navigator navigator, Map<String, Question> variables) {
		for (int i = 0; i < tokens.length; i++) {
			Token token = tokens[i];
			if (token instanceof TokenGroup) {
				resolve(((TokenGroup) token).getTokens(), navigator, variables);
			} else if (token.getType() == 2 && !BlockParser.isNumber(token.getText())
					&& !OPERATORS.contains(token.getKeyword()) && (i + 1 == tokens.length || tokens[i + 1].getType() != 4)) {
				String name = token.getText().startsWith("@") ? token.getText().substring(1) : token.getText();
				Question variable = navigator.getVariable(name);
				if (variable != null) {
					variables.put(name, variable);
				} else if (navigator.getLogger().isCheckMode() && navigator.getVarArray(name) == null) {
					navigator.getLogger().scriptError("Unknown variable: " + name + " in " + Token.toScriptText(tokens));
				}
			}
		}
	}
}
