package quabedex.base;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.Tokenizer;
import quabedex.base.tokenizer.TokenizerException;

/**
 * One statement of a survey script, tokenized on demand.
 */
public class Statement {
	private final String text;

	public Statement(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public Token[] getTokens() throws TokenizerException {
		return new Tokenizer(text, null).getTokens();
	}
}
