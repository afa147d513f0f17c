package quabedex.base;

/**
 * Answer label of a question: its code and its text; an inactive label is not offered.
 */
public class Label implements ScriptItem {
	private final String code;
	private final TextElement text;
	private boolean active = true;

	public Label(String code, TextElement text) {
		this.code = code;
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public boolean isActive() {
		return active;
	}

	public TextElement getText() {
		return text;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
}
