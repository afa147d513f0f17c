package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Text built from the chosen labels of a multiple-choice question.
 */
public class MultiQTextInsert extends Question {
	private final Token[] definitionTokens;

	public MultiQTextInsert(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		definitionTokens = tokens;
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("gap: [B]");
	}
}
