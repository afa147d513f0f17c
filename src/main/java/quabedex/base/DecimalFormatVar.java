package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Number formatted by the pattern of its definition.
 */
public class DecimalFormatVar extends Question {
	private final Token[] definitionTokens;

	public DecimalFormatVar(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		definitionTokens = tokens;
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("gap: [B]");
	}
}
