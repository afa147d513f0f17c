package quabedex.base;

/**
 * Text question (textq).
 */
public class TextQuestion extends SurveyQuestion {
	public TextQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
