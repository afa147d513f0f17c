package quabedex.base;

/**
 * Open text entry question (openq).
 */
public class OpenQuestion extends SurveyQuestion {
	public OpenQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
