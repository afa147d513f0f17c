package quabedex.base;

/**
 * Variable holding a string; its value is the number the string reads as, if any.
 */
public class StringVar extends Question implements EditableVariable {
	private String string = "";

	public StringVar(String name, Navigator nav) {
		super(name, nav);
	}

	@Override
	public void setValueText(String text) {
		string = text == null ? "" : text;
		super.setValueText(string);
	}

	@Override
	public String getValueString() {
		return string;
	}

	@Override
	public String getText() {
		return string;
	}

	@Override
	public void reset() {
		setValueText("");
	}

	@Override
	public ExportFormat getDefaultFormat() {
		return new ExportFormat(1, 64, "text");
	}
}
