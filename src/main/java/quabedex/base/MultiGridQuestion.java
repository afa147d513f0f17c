package quabedex.base;

/**
 * Grid of multiple-choice items (multigridq): each item may be answered with several grid labels.
 */
public class MultiGridQuestion extends SingleGridQuestion {
	public MultiGridQuestion(QuestionDefinition spec) {
		super(spec);
	}

	@Override
	protected boolean isMultiple() {
		return true;
	}
}
