package quabedex.base;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.regex.Pattern;

import quabedex.base.misc.CryptoUtil;
import quabedex.base.tokenizer.Token;

/**
 * Helpers that read values, names and blocks from script statements, and number and text
 * conversions.
 */
public class BlockParser {
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** the value of a statement such as "cmd value", "cmd = value" or "cmd (value)"; never null */
	public static String parseText(Token[] tokens, MessageSink log) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public static String getValue(Token[] tokens, MessageSink log) {
		return parseText(tokens, log);
	}

	/** the name a question or group statement defines */
	public static String getName(Token[] tokens, MessageSink log) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public static ActionBlock parseActionBlock(Token[] tokens, Navigator navigator) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public static ActionDef parseActionDef(Token[] tokens, Navigator navigator) {
		return parseActionBlock(tokens, navigator);
	}

	public static ScriptBlock parseBlock(Token[] tokens, String questionName, Navigator navigator) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public static ScriptBlock parseScriptBlock(Token[] tokens, String questionName, Navigator navigator) {
		return parseBlock(tokens, questionName, navigator);
	}

	public static ScriptBlock parseNamedBlock(Token[] tokens, String questionName, String blockName,
			Navigator navigator) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public static ScriptBlock parseLabels(Token[] tokens, String variableName, MessageSink log) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public static Variable parseVariable(Token[] tokens, MessageSink log) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public static boolean isInt(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isIntValue(String value) {
		return isInt(value);
	}

	public static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}

	/** the int value, 0 for a missing or invalid one */
	public static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	public static int toInt(String value) {
		return parseInt(value);
	}

	public static int toNumber(String value) {
		return parseInt(value);
	}

	public static double toDouble(String value) {
		return Double.parseDouble(value);
	}

	/** true for "true" in any case; a value other than true or false is logged as an error */
	public static boolean toBoolean(String value, MessageSink log) {
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			log.error("Invalid boolean value: " + value);
		}
		return "true".equalsIgnoreCase(value);
	}

	public static boolean parseBool(String value, MessageSink log) {
		return toBoolean(value, log);
	}

	public static boolean parseBoolean(String value, MessageSink log) {
		return toBoolean(value, log);
	}

	/** random letters and digits */
	public static String randomId(int length) {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < length; i++) {
			id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
		}
		return id.toString();
	}

	/** the text with backslashes and double quotes escaped */
	public static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static String stripHtml(String text) {
		return text.replaceAll("<[^>]*>", "");
	}

	public static String[] split(String text, char separator) {
		return text.split(Pattern.quote(String.valueOf(separator)), -1);
	}

	public static String hash(String text) {
		return CryptoUtil.hash(text);
	}

	public static ExportResult writeLegacyVarInc(VarIncSettings settings, Collection<Question> variables,
			LineBuffer lines, Colmap colmap) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public static ExportResult writeVarInc(VarIncSettings settings, LineBuffer lines, Colmap colmap,
			ScriptBlock block) {
		throw new UnsupportedOperationException("gap: [E1]");
	}
}
