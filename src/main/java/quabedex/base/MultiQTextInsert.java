package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Text built from the chosen labels of a question, multiqtextinsert name = (q1 ", " " and "): the
 * label texts joined by the separator, the last two by the last separator (both optional).
 */
public class MultiQTextInsert extends Question {
	private final Token[] definitionTokens;
	protected LabelQuestion question;
	protected String separator = ", ", lastSeparator = ", ";

	public MultiQTextInsert(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		definitionTokens = tokens;
	}

	@Override
	public void initialize() {
		Token[] tokens = definitionTokens;
		SurveyQuestion named = tokens.length == 0 ? null : nav.getQuestion(tokens[0].getText());
		if (!(named instanceof LabelQuestion) || tokens.length > 3 || tokens.length > 1 && tokens[1].getType() != 3
				|| tokens.length > 2 && tokens[2].getType() != 3) {
			nav.getLogger().scriptError("MultiQTextInsert " + name + ": (question \"separator\" \"last separator\") expected");
			return;
		}
		question = (LabelQuestion) named;
		separator = tokens.length > 1 ? tokens[1].getText() : separator;
		lastSeparator = tokens.length > 2 ? tokens[2].getText() : separator;
	}
}
