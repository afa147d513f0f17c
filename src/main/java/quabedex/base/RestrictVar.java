package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Variable restricting the labels of a question, restrictvar name = (q1 q2 ...): its value is the
 * codes chosen in the named label questions, for a restrict statement to offer only those.
 */
public class RestrictVar extends Question {
	private final Token[] definitionTokens;
	/** the questions whose chosen codes make the value */
	protected final List<LabelQuestion> questions = new ArrayList<>();

	public RestrictVar(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		definitionTokens = tokens;
	}

	@Override
	public void initialize() {
		questions.clear();
		for (Token token : definitionTokens) {
			SurveyQuestion question = nav.getQuestion(token.getText());
			if (question instanceof LabelQuestion) {
				questions.add((LabelQuestion) question);
			} else if (token.getType() != 7) {
				nav.getLogger().scriptError("RestrictVar " + name + ": no question with labels: " + token.getText());
			}
		}
	}
}
