package quabedex.base;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import quabedex.base.misc.CryptoUtil;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenGroup;

/**
 * Helpers that read values, names and blocks from script statements, and number and text
 * conversions.
 */
public class BlockParser {
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * the value of a statement such as "cmd value", "cmd = value", "cmd: value" or "cmd (value)": the text
	 * of a single token, else the script text of the tokens; "" for none, never null
	 */
	public static String parseText(Token[] tokens, MessageSink log) {
		Token[] value = valueOf(tokens);
		return value.length == 1 ? value[0].getText() : Token.toScriptText(value);
	}

	/** the tokens after the command word and an optional = or : */
	private static Token[] valueOf(Token[] tokens) {
		return Token.from(tokens, tokens.length > 1 && tokens[1].getType() == 8 ? 1 : 0);
	}

	/** the group that is the value of the statement, or null */
	private static TokenGroup groupOf(Token[] tokens, int type) {
		Token[] value = valueOf(tokens);
		return value.length == 1 && value[0].getType() == type ? (TokenGroup) value[0] : null;
	}

	public static String getValue(Token[] tokens, MessageSink log) {
		return parseText(tokens, log);
	}

	/** the name a question or group statement defines */
	public static String getName(Token[] tokens, MessageSink log) {
		if (tokens.length > 1 && tokens[1].getType() == 2) {
			return tokens[1].getText();
		}
		log.error("Missing name: " + Token.toScriptText(tokens));
		return null;
	}

	/** "cmd = { actions }" gives a new block named after the command, "cmd = name" the action block of that name */
	public static ActionBlock parseActionBlock(Token[] tokens, Navigator navigator) {
		TokenGroup group = groupOf(tokens, 6);
		if (group != null) {
			return new ActionBlock(tokens[0].getText(), group.getTokens(), navigator);
		}
		Token[] value = valueOf(tokens);
		if (value.length != 1 || value[0].getType() != 2) {
			return null;
		}
		ActionBlock block = navigator.getActionBlock(value[0].getText());
		if (block == null) {
			navigator.getLogger().error("ActionBlock " + value[0].getText() + " not found");
		}
		return block;
	}

	public static ActionDef parseActionDef(Token[] tokens, Navigator navigator) {
		return parseActionBlock(tokens, navigator);
	}

	/** labels = ( code "text" code "text" ... ), commas between the labels allowed */
	public static ScriptBlock parseBlock(Token[] tokens, String questionName, Navigator navigator) {
		return parseNamedBlock(tokens, questionName, questionName, navigator);
	}

	public static ScriptBlock parseScriptBlock(Token[] tokens, String questionName, Navigator navigator) {
		return parseBlock(tokens, questionName, navigator);
	}

	public static ScriptBlock parseNamedBlock(Token[] tokens, String questionName, String blockName,
			Navigator navigator) {
		TokenGroup group = groupOf(tokens, 4);
		if (group == null) {
			navigator.getLogger().error("Invalid labels of " + questionName + ": " + Token.toScriptText(tokens));
			return null;
		}
		return new ScriptBlock(blockName, group.getTokens(), questionName, navigator, null, false);
	}

	/** labels of a variable, with plain texts */
	public static ScriptBlock parseLabels(Token[] tokens, String variableName, MessageSink log) {
		TokenGroup group = groupOf(tokens, 4);
		if (group == null) {
			log.error("Invalid labels of " + variableName + ": " + Token.toScriptText(tokens));
			return null;
		}
		ScriptBlock block = new ScriptBlock(variableName, new Token[0], variableName, null, null, false);
		block.getList().addAll(labels(group.getTokens(), variableName, null, log));
		return block;
	}

	/** the labels code "text" among the tokens; their texts are text elements named question_code */
	static List<Label> labels(Token[] tokens, String questionName, Navigator navigator, MessageSink log) {
		List<Label> labels = new ArrayList<>();
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].getType() == 2 && i + 1 < tokens.length && tokens[i + 1].getType() == 3) {
				String name = questionName + "_" + tokens[i].getText();
				String text = tokens[++i].getText();
				labels.add(new Label(tokens[i - 1].getText(),
						navigator == null ? new PlainText(name, text) : navigator.createTextVar(name, text)));
			} else if (tokens[i].getType() != 7 && log != null) {
				log.error("Invalid label of " + questionName + ": " + tokens[i].getText());
			}
		}
		return labels;
	}

	/** the variable a compute's formula gives: a number is a value that may be set, anything else is computed */
	public static Variable parseVariable(Token[] tokens, Navigator navigator) {
		if (tokens.length == 1 && isNumber(tokens[0].getText())) {
			NumVar variable = new NumVar(null, navigator);
			variable.setValueText(tokens[0].getText());
			return variable;
		}
		return new Formula(tokens, navigator);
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

	/** the var-inc entries of the questions in the order they were defined */
	public static ExportResult writeLegacyVarInc(VarIncSettings settings, Collection<Question> variables,
			LineBuffer lines, Colmap colmap) {
		ExportResult result = new ExportResult();
		for (Question variable : variables) {
			if (variable.getVarType() == Variable.VARTYPE.QUESTION) {
				result.add(variable.writeVarInc(colmap, lines));
			}
		}
		return result;
	}

	/** the var-inc entries of the questions in the order of the block's screens, with a comment per screen */
	public static ExportResult writeVarInc(VarIncSettings settings, LineBuffer lines, Colmap colmap,
			ScriptBlock block) {
		ExportResult result = new ExportResult();
		for (Screen screen : block.getScreens().values()) {
			if (settings.isWriteComments()) {
				lines.addLine("// screen " + screen.getName());
			}
			for (SurveyQuestion question : screen.getQuestions().values()) {
				result.add(question.writeVarInc(colmap, lines));
			}
		}
		return result;
	}
}
