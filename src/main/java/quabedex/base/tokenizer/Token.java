package quabedex.base.tokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A script token. Types: 2 word or number, 3 quoted string (text without quotes), 4/5/6 group
 * (TokenGroup), 7 comma, 8 assignment, 10 operator.
 */
public class Token {
	protected final String text;
	protected final int type;

	public Token(String text, int type) {
		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}

	/** the text in lower case, as command words are looked up */
	public String getKeyword() {
		return text.toLowerCase();
	}

	public boolean is(String value) {
		return text.equals(value);
	}

	/** true if there are exactly as many tokens as types and each token has its type */
	public static boolean matches(Token[] tokens, int... types) {
		if (tokens.length != types.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (tokens[i].getType() != types[i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean matchesSyntax(Token[] tokens, int... types) {
		return matches(tokens, types);
	}

	/** the tokens after index */
	public static Token[] from(Token[] tokens, int index) {
		return Arrays.copyOfRange(tokens, index + 1, tokens.length);
	}

	public static Token[] copyFrom(Token[] tokens, int index) {
		return from(tokens, index);
	}

	/** the parts before and after the first token of the type; one part if there is none */
	public static List<Token[]> splitAt(Token[] tokens, int type) {
		List<Token[]> parts = new ArrayList<>();
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].getType() == type) {
				parts.add(Arrays.copyOfRange(tokens, 0, i));
				parts.add(from(tokens, i));
				return parts;
			}
		}
		parts.add(tokens);
		return parts;
	}

	/** the tokens with every group replaced by its content tokens */
	public static Token[] flatten(Token[] tokens) {
		List<Token> flat = new ArrayList<>();
		for (Token token : tokens) {
			if (token instanceof TokenGroup) {
				flat.addAll(Arrays.asList(flatten(((TokenGroup) token).getTokens())));
			} else {
				flat.add(token);
			}
		}
		return flat.toArray(new Token[0]);
	}

	public static Token[] parse(String text) throws TokenizerException {
		return new Tokenizer(text, null).getTokens();
	}

	public static Token[] tokenize(String text) {
		try {
			return parse(text);
		} catch (TokenizerException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** the non-empty parts between the separators, as word tokens */
	public static Token[] splitText(String text, char separator) {
		return words(text.split(Pattern.quote(String.valueOf(separator))));
	}

	/** the whitespace-separated words, as word tokens */
	public static Token[] split(String text) {
		return words(text.split("\\s+"));
	}

	private static Token[] words(String[] parts) {
		return Arrays.stream(parts).filter(p -> !p.isEmpty()).map(p -> new Token(p, 2)).toArray(Token[]::new);
	}

	/** the tokens as script text that reads as the same tokens */
	public static String toScriptText(Token[] tokens) {
		StringBuilder text = new StringBuilder();
		for (Token token : tokens) {
			text.append(text.length() == 0 ? "" : " ");
			switch (token.getType()) {
			case 3:
				text.append('"').append(token.getText().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				break;
			case 4:
			case 5:
				text.append("([".charAt(token.getType() - 4)).append(toScriptText(((TokenGroup) token).getTokens()))
						.append(")]".charAt(token.getType() - 4));
				break;
			case 6:
				text.append('{').append(((TokenGroup) token).getContent()).append('}');
				break;
			default:
				text.append(token.getText());
			}
		}
		return text.toString();
	}
}
