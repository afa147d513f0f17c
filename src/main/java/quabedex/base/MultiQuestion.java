package quabedex.base;

/**
 * Multiple-choice question (multiq).
 */
public class MultiQuestion extends LabelQuestion {
	public MultiQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
