package quabedex.base.tokenizer;

import quabedex.base.MessageSink;

/**
 * Tokenizer for conditions and stored state strings such as "(12)".
 */
public class BoolFactory extends Tokenizer {
	public BoolFactory(String source, MessageSink log) {
		super(source, log);
	}
}
