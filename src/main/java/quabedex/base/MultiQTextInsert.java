package quabedex.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	/** the texts of the labels chosen in the question */
	@Override
	public String getText() {
		List<String> texts = new ArrayList<>();
		List<String> chosen = question == null ? List.of() : Arrays.asList(question.getValueString().split("\\s+"));
		for (Label label : question == null ? List.<Label>of() : question.labels(false)) {
			if (chosen.contains(label.getCode())) {
				texts.add(label.getText().toString());
			}
		}
		int last = texts.size() - 1;
		return last < 1 ? String.join("", texts)
				: String.join(separator, texts.subList(0, last)) + lastSeparator + texts.get(last);
	}

	@Override
	public String getValueString() {
		return getText();
	}
}
