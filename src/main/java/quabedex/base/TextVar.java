package quabedex.base;

/**
 * Text variable (textelement); stored means saved with the case data. Its text is a text element of the survey, so
 * that a language file replaces it like the other texts.
 */
public class TextVar extends StringVar {
	private final TextElement element;

	public TextVar(String name, Navigator nav) {
		this(name, nav, null, false);
	}

	public TextVar(String name, Navigator nav, boolean stored) {
		this(name, nav, null, stored);
	}

	public TextVar(String name, Navigator nav, String text, boolean stored) {
		super(name, nav);
		element = nav.createTextVar(name, "");
		varType = VARTYPE.TEXTELEMENT;
		setStored(stored);
		setValueText(text);
	}

	@Override
	public void setTranslatable(boolean translatable) {
		super.setTranslatable(translatable);
		element.translatable = translatable;
	}

	@Override
	public void setValueText(String text) {
		super.setValueText(text);
		if (element != null) {
			element.setText(super.getValueString(), nav);
		}
	}

	@Override
	public String getValueString() {
		return element.text;
	}

	/** the text, its references to variables filled in */
	@Override
	public String getText() {
		return TranslatableText.fill(element.text, nav);
	}
}
