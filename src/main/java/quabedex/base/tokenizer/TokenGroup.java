package quabedex.base.tokenizer;

/**
 * A bracketed group: type 4 for ( ), 5 for [ ], 6 for { }. getContent gives the source text
 * between the brackets.
 */
public class TokenGroup extends Token {
	private final Token[] tokens;
	private final String content;

	public TokenGroup(String text, int type, Token[] tokens, String content) {
		super(text, type);
		this.tokens = tokens;
		this.content = content;
	}

	public Token[] getTokens() {
		return tokens;
	}

	public String getContent() {
		return content;
	}
}
