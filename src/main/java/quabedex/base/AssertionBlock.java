package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * An assertion of a screen or question: "assert condition [error "text"]".
 */
public class AssertionBlock {
	protected final String name;
	protected final Token[] tokens;
	protected final Navigator navigator;
	protected final int level;
	protected final String questionName;
	protected final int mode;

	public AssertionBlock(String name, Token[] tokens, Navigator navigator, int level, String questionName,
			int mode) {
		this.name = name;
		this.tokens = tokens;
		this.navigator = navigator;
		this.level = level;
		this.questionName = questionName;
		this.mode = mode;
	}
}
