package quabedex.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenGroup;

/**
 * A list of actions that runs at a hook of the interview (start, continue, back, ...). The actions
 * are separated by ; and each begins with an action word (if, for, foreach, while, ...) or is an
 * assignment "variable = formula"; { } groups hold nested actions.
 */
public class ActionBlock implements ActionDef, NamedItem {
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

	/** resolves the names of the actions; in check mode an action that begins with neither is a script error */
	private void link(Token[] actions, Navigator navigator) {
		int start = 0;
		for (int i = 0; i <= actions.length; i++) {
			if (i < actions.length && actions[i].getType() != 9) {
				continue;
			}
			if (i > start) {
				Token first = actions[start];
				Question target = navigator.getVariable(first.getText());
				if (first.getType() == 2 && Navigator.getAction(first.getKeyword()) == SCRIPT_ACTION.unknown
						&& target != null) {
					variables.put(first.getText(), target);
				} else if ((first.getType() != 2 || Navigator.getAction(first.getKeyword()) == SCRIPT_ACTION.unknown)
						&& navigator.getLogger().isCheckMode()) {
					navigator.getLogger().scriptError("ActionBlock " + name + ": unknown action " + first.getText());
				}
				List<Token> rest = new ArrayList<>();
				for (int j = start + 1; j < i; j++) {
					if (actions[j].getType() == 6) {
						link(((TokenGroup) actions[j]).getTokens(), navigator);
					} else {
						rest.add(actions[j]);
					}
				}
				BoolExpr.resolve(rest.toArray(new Token[0]), navigator, variables);
			}
			start = i + 1;
		}
	}

	@Override
	public void execute() {
		throw new UnsupportedOperationException("gap: [C2]");
	}
}
