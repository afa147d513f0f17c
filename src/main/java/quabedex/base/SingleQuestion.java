package quabedex.base;

/**
 * Single-choice question (singleq).
 */
public class SingleQuestion extends LabelQuestion {
	public SingleQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
