package quabedex.base;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import quabedex.base.enums.VARSTATE;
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

	/** the codes chosen in the questions, in order, each once */
	@Override
	public String getValueString() {
		Set<String> codes = new LinkedHashSet<>();
		for (LabelQuestion question : questions) {
			for (Token code : Token.split(question.getValueString())) {
				if (!code.is("m")) {
					codes.add(code.getText());
				}
			}
		}
		return String.join(" ", codes);
	}

	@Override
	public String getText() {
		return getValueString();
	}

	/** the number of codes; missing when there is none */
	@Override
	public Value getValue() {
		int count = Token.split(getValueString()).length;
		return new Value(new NumValue(count, count == 0 ? VARSTATE.missing : VARSTATE.present));
	}
}
