package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Variable restricting the labels of a question by its definition.
 */
public class RestrictVar extends Question {
	private final Token[] definitionTokens;

	public RestrictVar(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		definitionTokens = tokens;
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("gap: [B]");
	}
}
