package quabedex.base;

/**
 * Named text of the survey that language files can replace; toString gives the text.
 */
public abstract class TextElement implements NamedItem {
	public final String name;
	protected String text;
	/** false for the text of a textelement marked untranslatable: it stays out of the translation template */
	boolean translatable = true;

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
	 * Line "name text" of a language file; null for an empty text, and with all (the translation template) for an
	 * untranslatable one.
	 */
	public String toLine(boolean all) {
		return text == null || text.isEmpty() || all && !translatable ? null : name + " " + text;
	}

	@Override
	public String toString() {
		return text;
	}
}
