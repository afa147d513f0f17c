package quabedex.base.tokenizer;

/**
 * A script text that can't be split into tokens.
 */
public class TokenizerException extends Exception {
	private static final long serialVersionUID = 1L;

	public TokenizerException(String message) {
		super(message);
	}
}
