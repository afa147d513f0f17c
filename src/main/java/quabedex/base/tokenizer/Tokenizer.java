package quabedex.base.tokenizer;

import quabedex.base.MessageSink;

/**
 * Splits a script text into tokens.
 */
public class Tokenizer {
	protected final String source;
	protected final MessageSink log;

	public Tokenizer(String source, MessageSink log) {
		this.source = source;
		this.log = log;
	}

	public Token[] getTokens() throws TokenizerException {
		throw new UnsupportedOperationException("gap: [B]");
	}
}
