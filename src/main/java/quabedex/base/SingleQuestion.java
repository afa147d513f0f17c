package quabedex.base;

import java.util.List;

/**
 * Single-choice question (singleq): its value is the code of the chosen label.
 */
public class SingleQuestion extends LabelQuestion {
	public SingleQuestion(QuestionDefinition spec) {
		super(spec);
	}

	@Override
	protected String renderInput() {
		return renderLabels("radio", hasValue() ? codes(List.of(getValueString()), false) : List.of());
	}

	/** a code that is no active label leaves the question unanswered */
	@Override
	protected void read(String[] input) {
		List<String> codes = codes(List.of(first(input)), true);
		setValueText(codes.isEmpty() ? "" : codes.get(0));
	}

	@Override
	public String check() {
		return checkMissing();
	}

	/** the code in a column as wide as the longest code */
	@Override
	public ExportFormat getDefaultFormat() {
		int width = 1;
		for (Label label : labels(false)) {
			width = Math.max(width, label.getCode().length());
		}
		return new ExportFormat(1, width, "0");
	}
}
