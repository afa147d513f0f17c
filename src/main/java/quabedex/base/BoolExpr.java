package quabedex.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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
			"to", "else");
	protected final Token[] tokens;
	/** the variables the condition names, by the name used */
	protected final Map<String, Question> variables = new HashMap<>();

	public BoolExpr(Token[] tokens) {
		this.tokens = tokens;
	}

	/** resolves the names used in the condition */
	public void link(Navigator navigator) {
		resolve(tokens, navigator, variables);
	}

	public boolean evaluate() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	/** puts the variables the tokens name into the map; in check mode an unknown name is a script error */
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
				} else if (navigator.getLogger().isCheckMode()) {
					navigator.getLogger().scriptError("Unknown variable: " + name + " in " + Token.toScriptText(tokens));
				}
			}
		}
	}
}
