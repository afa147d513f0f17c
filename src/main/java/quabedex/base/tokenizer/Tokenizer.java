package quabedex.base.tokenizer;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.MessageSink;

/**
 * Splits a script text into tokens: words and numbers (2), "strings" (3; \" and \\ escape a quote
 * and a backslash), ( ) [ ] { } groups (4, 5, 6; a { } group keeps its content raw), commas (7),
 * = and : (8), ; (9) and other operators (10). A minus directly before a digit belongs to the number
 * unless it follows a word, a string or a closing bracket: "a -1" is a and -1, "a-1" is a, - and 1.
 */
public class Tokenizer {
	private static final String OPEN = "([{", CLOSE = ")]}";
	private static final String[] OPERATORS = { "<=", ">=", "!=", "==", "<>", "&&", "||" };
	protected final String source;
	protected final MessageSink log;
	private int pos;

	public Tokenizer(String source, MessageSink log) {
		this.source = source;
		this.log = log;
	}

	public Token[] getTokens() throws TokenizerException {
		pos = 0;
		return read(-1);
	}

	/** the tokens up to the closing bracket of the kind (index in OPEN), or to the end for -1 */
	private Token[] read(int kind) throws TokenizerException {
		List<Token> tokens = new ArrayList<>();
		while (true) {
			while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
				pos++;
			}
			if (pos == source.length()) {
				if (kind >= 0) {
					throw error("Missing " + CLOSE.charAt(kind));
				}
				return tokens.toArray(new Token[0]);
			}
			char c = source.charAt(pos);
			int open = OPEN.indexOf(c);
			int start = ++pos;
			if (CLOSE.indexOf(c) >= 0) {
				if (CLOSE.indexOf(c) != kind) {
					throw error("Unexpected " + c);
				}
				return tokens.toArray(new Token[0]);
			} else if (open == 2) {
				String content = source.substring(start, skipBraces());
				tokens.add(new TokenGroup(content.trim(), 6, null, content));
			} else if (open >= 0) {
				Token[] inner = read(open);
				StringBuilder text = new StringBuilder();
				for (Token token : inner) {
					text.append(text.length() == 0 ? "" : " ").append(token.getText());
				}
				tokens.add(new TokenGroup(text.toString(), 4 + open, inner, source.substring(start, pos - 1)));
			} else if (c == '"') {
				tokens.add(new Token(readString(), 3));
			} else if (isWordChar(c) || c == '-' && pos < source.length() && Character.isDigit(source.charAt(pos))
					&& (start == 1 || !isWordChar(source.charAt(start - 2)) && ")]}\"".indexOf(source.charAt(start - 2)) < 0)) {
				while (pos < source.length() && isWordChar(source.charAt(pos))) {
					pos++;
				}
				tokens.add(new Token(source.substring(start - 1, pos), 2));
			} else {
				String text = String.valueOf(c);
				for (String operator : OPERATORS) {
					if (source.startsWith(operator, start - 1)) {
						text = operator;
						pos = start - 1 + operator.length();
					}
				}
				tokens.add(new Token(text, c == ',' ? 7 : c == ';' ? 9 : text.equals("=") || c == ':' ? 8 : 10));
			}
		}
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@';
	}

	/** moves past the } closing the group and returns its position; braces in strings don't count */
	private int skipBraces() throws TokenizerException {
		for (int depth = 1; pos < source.length(); pos++) {
			char c = source.charAt(pos);
			if (c == '"') {
				while (++pos < source.length() && source.charAt(pos) != '"' && source.charAt(pos) != '\n') {
					pos += source.charAt(pos) == '\\' ? 1 : 0;
				}
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return pos++;
			}
		}
		throw error("Missing }");
	}

	/** the text of the string starting before pos, up to its closing quote on the same line */
	private String readString() throws TokenizerException {
		StringBuilder text = new StringBuilder();
		for (; pos < source.length() && source.charAt(pos) != '\n'; pos++) {
			char c = source.charAt(pos);
			if (c == '"') {
				pos++;
				return text.toString();
			}
			if (c == '\\' && pos + 1 < source.length() && "\"\\".indexOf(source.charAt(pos + 1)) >= 0) {
				c = source.charAt(++pos);
			}
			text.append(c);
		}
		throw error("Unclosed string");
	}

	private TokenizerException error(String message) {
		String text = source.trim().replaceAll("\\s+", " ");
		return new TokenizerException(message + " in: " + (text.length() > 80 ? text.substring(0, 80) + " ..." : text));
	}
}
