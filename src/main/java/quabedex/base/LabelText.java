package quabedex.base;

/**
 * Text of the label that matches a value.
 */
public class LabelText {
	private final String text;

	public LabelText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
