package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Variable whose value is decided by the conditions of its definition.
 */
public class DecisionVar extends Question {
	private final Token[] definitionTokens;

	public DecisionVar(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		definitionTokens = tokens;
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("gap: [B]");
	}
}
