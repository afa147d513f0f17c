package quabedex.base;

/**
 * Text variable (textelement); stored means saved with the case data.
 */
public class TextVar extends StringVar {
	public TextVar(String name, Navigator nav) {
		this(name, nav, null, false);
	}

	public TextVar(String name, Navigator nav, boolean stored) {
		this(name, nav, null, stored);
	}

	public TextVar(String name, Navigator nav, String text, boolean stored) {
		super(name, nav);
		varType = VARTYPE.TEXTELEMENT;
		setStored(stored);
		setValueText(text);
	}
}
