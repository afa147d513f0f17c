package quabedex.base;

import quabedex.base.enums.VARSTATE;

/**
 * Numeric value with its state; missing values are written as "m".
 */
public class NumValue {
	public double value;
	protected VARSTATE state;

	public NumValue() {
		this(0.0, VARSTATE.present);
	}

	public NumValue(double value) {
		this(value, VARSTATE.present);
	}

	public NumValue(double value, VARSTATE state) {
		this.value = value;
		this.state = state;
	}

	/**
	 * Text that is no number, such as "m" or "", gives a missing value.
	 */
	public NumValue(String text) {
		this(0.0, VARSTATE.missing);
		try {
			value = Double.parseDouble(text.trim().replace(',', '.'));
			state = VARSTATE.present;
		} catch (RuntimeException e) {
			// stays missing
		}
	}

	public final boolean is(int number) {
		return state != VARSTATE.missing && value == number;
	}

	public final void setMissing() {
		state = VARSTATE.missing;
	}

	@Override
	public String toString() {
		return state == VARSTATE.missing ? "m" : Variable.formatter.format(value);
	}
}
