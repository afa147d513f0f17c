package quabedex.base;

/**
 * Open text entry question (openq): its answer is the text entered.
 */
public class OpenQuestion extends SurveyQuestion {
	private String answer = "";

	public OpenQuestion(QuestionDefinition spec) {
		super(spec);
	}

	@Override
	protected String renderInput() {
		return "<textarea name=\"" + name + "\">" + escape(answer) + "</textarea>";
	}

	@Override
	protected void read(String[] input) {
		setValueText(first(input));
	}

	@Override
	public String check() {
		return checkMissing();
	}

	/** the value of the text is the number it reads as, if any */
	@Override
	public void setValueText(String text) {
		answer = text == null ? "" : text;
		super.setValueText(answer);
	}

	@Override
	public boolean hasValue() {
		return !answer.isEmpty();
	}

	@Override
	public String getValueString() {
		return answer;
	}

	@Override
	public String getText() {
		return answer;
	}

	@Override
	public void reset() {
		setValueText("");
	}

	@Override
	public ExportFormat getDefaultFormat() {
		return new ExportFormat(1, 255, "text");
	}
}
