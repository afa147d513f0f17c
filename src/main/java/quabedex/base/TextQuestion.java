package quabedex.base;

/**
 * Text question (textq).
 */
public class TextQuestion extends SurveyQuestion {
	public TextQuestion(QuestionDefinition spec) {
		super(spec);
	}

	/** a text takes no answer, so no columns */
	@Override
	public ExportFormat getDefaultFormat() {
		return null;
	}
}
