package quabedex.base;

/**
 * Numeric entry question (numq).
 */
public class NumQuestion extends SurveyQuestion {
	public NumQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
