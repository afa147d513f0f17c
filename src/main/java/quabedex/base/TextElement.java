package quabedex.base;

/**
 * Named text of the survey that language files can replace; toString gives the text.
 */
public abstract class TextElement implements NamedItem {
	public final String name;
	protected String text;

	protected TextElement(String name, String text) {
		this.name = name;
		this.text = text;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setText(String text, Navigator nav) {
		this.text = text;
	}

	public abstract void link(Navigator nav);

	/**
	 * Line "name text" of a language file.
	 */
	public String toLine(boolean all) {
		throw new UnsupportedOperationException("gap: [F]");
	}

	@Override
	public String toString() {
		return text;
	}
}
