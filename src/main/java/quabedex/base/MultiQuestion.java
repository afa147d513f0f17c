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
		return checkMissing();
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
}
