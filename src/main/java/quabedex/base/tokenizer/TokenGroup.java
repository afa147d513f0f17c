package quabedex.base.tokenizer;

/**
 * A bracketed group: type 4 for ( ), 5 for [ ], 6 for { }. getContent gives the source text
 * between the brackets; the text of a ( ) or [ ] group is the texts of its tokens joined by
 * spaces, that of a { } group its trimmed content, which is split into tokens on first use.
 */
public class TokenGroup extends Token {
	private Token[] tokens;
	private final String content;

	public TokenGroup(String text, int type, Token[] tokens, String content) {
		super(text, type);
		this.tokens = tokens;
		this.content = content;
	}

	public Token[] getTokens() {
		if (tokens == null) {
			tokens = tokenize(content);
		}
		return tokens;
	}

	public String getContent() {
		return content;
	}
}
