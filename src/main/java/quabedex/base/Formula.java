package quabedex.base;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.tokenizer.Token;

/**
 * The formula of a compute, such as "q1 + q2": its names are resolved when the variables are
 * prepared, and it is computed when its value is read.
 */
public class Formula extends Variable {
	private final Token[] tokens;
	private final Navigator navigator;
	/** the variables the formula names, by the name used */
	protected final Map<String, Question> variables = new HashMap<>();

	public Formula(Token[] tokens, Navigator navigator) {
		this.tokens = tokens;
		this.navigator = navigator;
	}

	@Override
	public void initialize() {
		BoolExpr.resolve(tokens, navigator, variables);
	}

	@Override
	public Value getValue() {
		throw new UnsupportedOperationException("gap: [C2]");
	}
}
