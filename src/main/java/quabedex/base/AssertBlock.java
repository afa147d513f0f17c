package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A conditional assertion: "if (condition) assert condition [error "text"]".
 */
public class AssertBlock extends AssertionBlock {
	public AssertBlock(String name, Token[] tokens, Navigator navigator, int level, String questionName, int mode) {
		super(name, tokens, navigator, level, questionName, mode);
	}
}
