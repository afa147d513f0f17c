package quabedex.base;

/**
 * opennumformat: digits allowed before and after the decimal separator (min and max of each),
 * the value range, an optional step and the message shown for invalid input.
 */
public class OpenNumFormat extends NumFormat {
	private final int[] digits;
	private final double min;
	private final double max;
	private final String message;
	private final boolean stepped;
	private final double step;

	public OpenNumFormat(String name, int[] digits, double min, double max, String message, boolean stepped,
			double step, Navigator nav) {
		super(name);
		this.digits = digits;
		this.min = min;
		this.max = max;
		this.message = message;
		this.stepped = stepped;
		this.step = step;
	}

	/** whether a number with these digits before and after the decimal separator, and this value, fits the format */
	public boolean accepts(int before, int after, double value) {
		return before >= digits[0] && before <= digits[1] && after >= digits[2] && after <= digits[3] && value >= min
				&& value <= max && (!stepped || Math.abs(Math.IEEEremainder(value - min, step)) < 1e-9);
	}

	/** the message shown for an entry that does not fit */
	public String getMessage() {
		return message;
	}
}
