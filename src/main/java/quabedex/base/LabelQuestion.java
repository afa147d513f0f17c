package quabedex.base;

/**
 * Question answered by choosing among labels.
 */
public abstract class LabelQuestion extends SurveyQuestion {
	protected LabelQuestion(QuestionDefinition spec) {
		super(spec);
	}

	public ScriptBlock getLabels() {
		return definition.getLabels();
	}
}
