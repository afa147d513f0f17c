package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Named list of variables (vararray name = (v1 v2 ...)), resolved once all variables are defined.
 */
public class VarArray {
	private final String name;
	private final Token[] tokens;
	private final Navigator nav;
	/** the variables, in order */
	protected final List<Question> variables = new LinkedList<>();

	public VarArray(String name, Token[] tokens, Navigator nav) {
		this.name = name;
		this.tokens = tokens;
		this.nav = nav;
	}

	/** looks up the variables; an unknown name is a script error */
	public void resolve() {
		variables.clear();
		for (Token token : tokens) {
			Question variable = nav.getVariable(token.getText());
			if (variable != null) {
				variables.add(variable);
			} else if (token.getType() != 7) {
				nav.getLogger().scriptError("VarArray " + name + ": unknown variable " + token.getText());
			}
		}
	}
}
