package quabedex.base;

/**
 * Arguments of a navigation action, e.g. the code chosen in the cancel menu.
 */
public class ActionArgs {
	public final NumValue value;

	public ActionArgs() {
		value = new NumValue();
	}

	public ActionArgs(int code) {
		value = new NumValue(code);
	}
}
