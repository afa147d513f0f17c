package quabedex.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.json.model.Datalist;

/**
 * Numeric entry question (numq). The entry may use the survey's decimal separator or a point; with a format
 * (opennumformat) its digits and value must fit the format, else the format's message is shown.
 */
public class NumQuestion extends SurveyQuestion {
	private static final Pattern NUMBER = Pattern.compile("-?(\\d*)(?:\\.(\\d*))?");
	/** the entry as typed, shown again when it is no valid number */
	private String input = "";

	public NumQuestion(QuestionDefinition spec) {
		super(spec);
	}

	/**
	 * with a datalist, the entry is kept in a hidden field that the page script (QDatalist) sets to the value of the
	 * list's entry chosen in a text input offering the entries
	 */
	@Override
	protected String renderInput() {
		Datalist list = definition.getDatalist();
		String field = "<input type=\"" + (list == null ? "text" : "hidden") + "\" name=\"" + name + "\" value=\""
				+ escape(input) + "\">";
		return list == null ? field : "<span class=\"datalist\" data-name=\"" + escape(list.getName()) + "\">" + field
				+ "<input type=\"text\" list=\"datalist_" + name + "\" oninput=\"QDatalist.search(this)\"><datalist id=\"datalist_"
				+ name + "\"></datalist></span><script type=\"text/javascript\">QDatalist.show($('#q_" + name + " .datalist'));</script>";
	}

	/** an entry that is no valid number leaves the value missing and is kept for the error */
	@Override
	protected void read(String[] posted) {
		String entry = first(posted);
		setValueText(isValid(entry) ? entry.replace(nav.getDecimalSeparator(), '.') : "");
		input = entry;
	}

	/** whether the entry is a number that fits the question's format */
	boolean isValid(String entry) {
		Matcher number = NUMBER.matcher(entry.replace(nav.getDecimalSeparator(), '.'));
		if (!number.matches() || number.group(1).isEmpty() && (number.group(2) == null || number.group(2).isEmpty())) {
			return false;
		}
		OpenNumFormat format = (OpenNumFormat) definition.getOpenNumFormat();
		return format == null || format.accepts(number.group(1).length(),
				number.group(2) == null ? 0 : number.group(2).length(), Double.parseDouble(number.group()));
	}

	@Override
	public String check() {
		if (!input.isEmpty() && !hasValue()) {
			OpenNumFormat format = (OpenNumFormat) definition.getOpenNumFormat();
			return format == null ? nav.getMissingLabel() : format.getMessage();
		}
		return checkMissing();
	}

	@Override
	public void setValueText(String text) {
		super.setValueText(text);
		input = hasValue() ? getValueString() : "";
	}

	@Override
	public void reset() {
		setValueText("");
	}
}
