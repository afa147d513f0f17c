package quabedex.base;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.tokenizer.Token;

/**
 * The finishforward definition: where a finished interview is forwarded to, given by strings and
 * the variables whose values go into it, e.g. finishforward = { "https://host/done?id=" _respid }.
 */
public class FinishForward {
	private final Token[] tokens;
	private final Navigator navigator;
	/** the variables the target names, by name */
	protected final Map<String, Question> variables = new HashMap<>();

	public FinishForward(Token[] tokens, Navigator navigator) {
		this.tokens = tokens;
		this.navigator = navigator;
	}

	public void link(Navigator navigator) {
		BoolExpr.resolve(tokens, navigator, variables);
	}

	/** the target: the strings and the texts of the variables, joined */
	public ForwardTarget getTarget() {
		StringBuilder url = new StringBuilder();
		for (Token token : tokens) {
			Question variable = token.getType() == 2 ? variables.get(token.getText().replaceFirst("^@", "")) : null;
			url.append(variable != null ? variable.getText() : token.getText());
		}
		return new ForwardTarget(url.toString());
	}
}
