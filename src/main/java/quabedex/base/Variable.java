package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import quabedex.base.enums.VARSTATE;

/**
 * Holder of one value; the base of every script variable and question.
 */
public class Variable {
	public enum VARTYPE {
		SYSTEM, QUESTION, COMPUTE, GROUP, QARRAY, TEXTELEMENT
	}

	public static final DecimalFormat formatter = new DecimalFormat("0.##########",
			DecimalFormatSymbols.getInstance(Locale.ROOT));
	protected Value value = new Value(new NumValue(0.0, VARSTATE.missing));

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}

	/**
	 * A plain variable accepts every value; questions with formats restrict it.
	 */
	public boolean isValid(Value input) {
		return true;
	}

	public boolean hasValue() {
		return getValue().isPresent();
	}

	public String getValueString() {
		return getValue().toString();
	}

	public void setValueText(String text) {
		setValue(new Value(text));
	}

	public void setRawValue(String raw) {
		setValueText(raw);
	}

	public void initialize() {
	}
}
