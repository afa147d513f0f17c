package quabedex.base;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.VARSTATE;

/**
 * Multiple-choice question (multiq): it holds the codes of the chosen labels, stored as "1 3"; its value is their
 * number, missing when none is chosen.
 */
public class MultiQuestion extends LabelQuestion {
	private List<String> codes = new LinkedList<>();

	public MultiQuestion(QuestionDefinition spec) {
		super(spec);
	}

	@Override
	protected String renderInput() {
		return renderLabels("checkbox", codes);
	}

	@Override
	protected void read(String[] input) {
		codes = codes(Arrays.asList(input == null ? new String[0] : input), true);
		setValue(new NumValue(codes.size(), codes.isEmpty() ? VARSTATE.missing : VARSTATE.present));
	}

	@Override
	public String check() {
		return outOfRange(codes.size()) ? nav.getMissingLabel() : checkMissing();
	}

	/** the codes separated by blanks; words that are no label code are left out */
	@Override
	public void setValueText(String text) {
		codes = codes(Arrays.asList(text == null ? new String[0] : text.trim().split("\\s+")), false);
		setValue(new NumValue(codes.size(), codes.isEmpty() ? VARSTATE.missing : VARSTATE.present));
	}

	@Override
	public String getValueString() {
		return codes.isEmpty() ? "m" : String.join(" ", codes);
	}

	@Override
	public void reset() {
		setValueText("");
	}

	/** a column per label: 1 chosen, 0 not */
	@Override
	public ExportFormat getDefaultFormat() {
		return new ExportFormat(Math.max(1, labels(false).size()), 1, "0");
	}

	/** the codes "1 3" as a column per label ("1", "0", "1"); all empty when none is chosen */
	@Override
	public String[] formatValue(String value) {
		List<String> chosen = Arrays.asList(value == null ? new String[0] : value.trim().split("\\s+"));
		List<Label> labels = labels(false);
		String[] columns = new String[Math.max(1, labels.size())];
		Arrays.fill(columns, "");
		for (int i = 0; i < labels.size() && !codes(chosen, false).isEmpty(); i++) {
			columns[i] = chosen.contains(labels.get(i).getCode()) ? "1" : "0";
		}
		return columns;
	}
}
