package quabedex.base;

/**
 * Grid of multiple-choice items (multigridq).
 */
public class MultiGridQuestion extends LabelQuestion {
	public MultiGridQuestion(QuestionDefinition spec) {
		super(spec);
	}
}
