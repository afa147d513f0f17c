package quabedex.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.enums.VARSTATE;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenGroup;

/**
 * A list of actions that runs at a hook of the interview (start, continue, back, ...). The actions
 * are separated by ; and each begins with an action word (if, for, foreach, while, ...) or is an
 * assignment "variable = formula"; { } groups hold nested actions.
 */
public class ActionBlock implements ActionDef, NamedItem {
	/** the most rounds a loop runs */
	static final int MAX_LOOPS = 10000;
	private final String name;
	private final Token[] tokens;
	private final Navigator navigator;
	/** the variables the actions name, by the name used */
	protected final Map<String, Question> variables = new HashMap<>();

	public ActionBlock(String name, Token[] tokens, Navigator navigator) {
		this.name = name;
		this.tokens = tokens;
		this.navigator = navigator;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void link(Navigator navigator) {
		link(tokens, navigator);
	}

	/**
	 * resolves the names of the actions; in check mode an action that begins with neither, or an if or while condition
	 * that cannot be parsed, is a script error
	 */
	private void link(Token[] actions, Navigator navigator) {
		for (Token[] action : split(actions)) {
			Token first = action[0];
			Question target = navigator.getVariable(first.getText());
			if (first.getType() == 2 && Navigator.getAction(first.getKeyword()) == SCRIPT_ACTION.unknown
					&& target != null) {
				variables.put(first.getText(), target);
			} else if ((first.getType() != 2 || Navigator.getAction(first.getKeyword()) == SCRIPT_ACTION.unknown)
					&& navigator.getLogger().isCheckMode()) {
				navigator.getLogger().scriptError("ActionBlock " + name + ": unknown action " + first.getText());
			}
			List<Token> rest = new ArrayList<>();
			for (int i = 1; i < action.length; i++) {
				if (action[i].getType() == 4 && Arrays.asList("if", "while").contains(action[i - 1].getKeyword())) {
					BoolExpr.check(((TokenGroup) action[i]).getTokens(), navigator);
				}
			}
			for (Token token : Token.from(action, 0)) {
				if (token.getType() == 6) {
					link(((TokenGroup) token).getTokens(), navigator);
				} else {
					rest.add(token);
				}
			}
			BoolExpr.resolve(rest.toArray(new Token[0]), navigator, variables);
		}
	}

	/** the actions: the non-empty parts of the tokens between the ; */
	private static List<Token[]> split(Token[] tokens) {
		List<Token[]> parts = new ArrayList<>();
		for (int start = 0, i = 0; i <= tokens.length; i++) {
			if (i == tokens.length || tokens[i].getType() == 9) {
				if (i > start) {
					parts.add(Arrays.copyOfRange(tokens, start, i));
				}
				start = i + 1;
			}
		}
		return parts;
	}

	@Override
	public void execute() {
		run(tokens);
	}

	/** runs the actions one after the other; a faulty action is logged and the next one runs */
	private void run(Token[] actions) {
		for (Token[] action : split(actions)) {
			try {
				run(action, Navigator.getAction(action[0].getKeyword()));
			} catch (RuntimeException e) {
				navigator.logError("ActionBlock " + name + ": " + Token.toScriptText(action) + ": " + e.getMessage());
			}
		}
	}

	/**
	 * if (condition) { ... } [else if (condition) { ... }] [else { ... }]; for (v = from to to [step s]) { ... } with the
	 * bounds included; foreach (v in list) { ... } over a ( ) list of formulas separated by commas, a vararray or the
	 * values of a variable ("1 3" of a multiq, the elements of an array); while (condition) { ... }; else an assignment
	 * "v = formula", "v = "text"", "v = w" (a copy of w's value) or "array[index] = formula". A loop stops after
	 * MAX_LOOPS rounds.
	 */
	private void run(Token[] action, SCRIPT_ACTION word) {
		switch (word) {
		case if_:
			for (int i = 0; i < action.length; i += 3) {
				boolean otherwise = action[i].getKeyword().equals("else");
				if (otherwise && (i + 1 == action.length - 1 || !action[i + 1].getKeyword().equals("if"))) {
					run(body(action, i + 1));
					return;
				}
				i += otherwise ? 1 : 0;
				if (BoolExpr.test(group(action, i + 1), variables, navigator)) {
					run(body(action, i + 2));
					return;
				}
			}
			return;
		case for_: {
			Token[] parts = group(action, 1);
			Question counter = variable(parts[0]);
			int to = indexOf(parts, "to"), step = indexOf(parts, "step");
			double from = number(Arrays.copyOfRange(parts, 2, to));
			double last = number(Arrays.copyOfRange(parts, to + 1, step < 0 ? parts.length : step));
			double by = step < 0 ? 1 : number(Token.from(parts, step));
			counter.setValue(new NumValue(from));
			for (int round = 0; by > 0 ? counter.getValue().value <= last : counter.getValue().value >= last; round++) {
				if (by == 0 || round == MAX_LOOPS) {
					throw new IllegalStateException("loop stopped after " + round + " rounds");
				}
				run(body(action, 2));
				counter.setValue(new NumValue(counter.getValue().value + by));
			}
			return;
		}
		case foreach_: {
			Token[] parts = group(action, 1);
			Question item = variable(parts[0]);
			for (String value : values(parts[2])) {
				item.setValueText(value);
				run(body(action, 2));
			}
			return;
		}
		case while_:
			for (int round = 0; BoolExpr.test(group(action, 1), variables, navigator); round++) {
				if (round == MAX_LOOPS) {
					throw new IllegalStateException("loop stopped after " + round + " rounds");
				}
				run(body(action, 2));
			}
			return;
		default:
			assign(action);
		}
	}

	/** v = formula | "text" | w, or array[index] = formula */
	private void assign(Token[] action) {
		Question target = variable(action[0]);
		boolean element = action.length > 1 && action[1].getType() == 5;
		int equals = element ? 2 : 1;
		if (action.length <= equals + 1 || action[equals].getType() != 8) {
			throw new IllegalArgumentException("unknown action");
		}
		Token[] formula = Token.from(action, equals);
		if (element) {
			if (!(target instanceof ArrayVar) || !((ArrayVar) target).setElement(
					(int) number(((TokenGroup) action[1]).getTokens()), BoolExpr.compute(formula, variables))) {
				throw new IllegalArgumentException("no element of an array");
			}
			return;
		}
		Question source = formula.length == 1 && formula[0].getType() == 2 ? lookup(formula[0].getText()) : null;
		NumValue value = formula.length == 1 && formula[0].getType() == 3 || source != null ? null
				: BoolExpr.compute(formula, variables);
		target.setValueText(value == null ? source == null ? formula[0].getText() : source.getValueString()
				: value.state == VARSTATE.missing ? "" : value.toString());
	}

	/** the values a foreach runs through */
	private List<String> values(Token list) {
		List<String> values = new ArrayList<>();
		if (list.getType() == 4) {
			Token[] items = ((TokenGroup) list).getTokens();
			for (int start = 0, i = 0; i <= items.length; i++) {
				if (i == items.length || items[i].getType() == 7) {
					values.add(BoolExpr.compute(Arrays.copyOfRange(items, start, i), variables).toString());
					start = i + 1;
				}
			}
		} else if (navigator.getVarArray(list.getText()) != null) {
			for (Question variable : navigator.getVarArray(list.getText()).variables) {
				values.add(variable.getValueString());
			}
		} else if (lookup(list.getText()) != null) {
			for (Token value : Token.split(lookup(list.getText()).getValueString())) {
				values.add(value.getText());
			}
		} else {
			throw new IllegalArgumentException("unknown list " + list.getText());
		}
		return values;
	}

	private Question lookup(String name) {
		name = name.replaceFirst("^@", "");
		return variables.computeIfAbsent(name, navigator::getVariable);
	}

	private Question variable(Token token) {
		Question variable = lookup(token.getText());
		if (variable == null) {
			throw new IllegalArgumentException("unknown variable " + token.getText());
		}
		return variable;
	}

	private double number(Token[] formula) {
		NumValue value = BoolExpr.compute(formula, variables);
		if (value.state == VARSTATE.missing) {
			throw new IllegalArgumentException("missing value " + Token.toScriptText(formula));
		}
		return value.value;
	}

	private static int indexOf(Token[] tokens, String word) {
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].getKeyword().equals(word)) {
				return i;
			}
		}
		return -1;
	}

	/** the ( ) group at the index */
	private static Token[] group(Token[] action, int index) {
		if (index >= action.length || action[index].getType() != 4) {
			throw new IllegalArgumentException("( ) expected");
		}
		return ((TokenGroup) action[index]).getTokens();
	}

	/** the actions of the { } group at the index */
	private static Token[] body(Token[] action, int index) {
		if (index >= action.length || action[index].getType() != 6) {
			throw new IllegalArgumentException("{ } expected");
		}
		return ((TokenGroup) action[index]).getTokens();
	}
}
