package quabedex.base;

/**
 * Grid of single-choice items (singlegridq).
 */
public class SingleGridQuestion extends LabelQuestion {
	public SingleGridQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
