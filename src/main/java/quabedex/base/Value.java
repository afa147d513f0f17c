package quabedex.base;

/**
 * The value a variable holds; number is the numeric value at creation.
 */
public class Value extends NumValue {
	public final double number;

	public Value(NumValue source) {
		super(source.value, source.state);
		number = value;
	}

	public Value(String text) {
		super(text);
		number = value;
	}

	public final boolean isPresent() {
		return state != quabedex.base.enums.VARSTATE.missing;
	}
}
