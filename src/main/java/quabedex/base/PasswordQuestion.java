package quabedex.base;

/**
 * Password entry question (passwdq).
 */
public class PasswordQuestion extends SurveyQuestion {
	public PasswordQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
