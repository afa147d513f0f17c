package quabedex.base;

/**
 * Text in which references to variables are replaced by their values.
 */
public class TranslatableText extends TextElement {
	private final Navigator nav;

	public TranslatableText(String name, String text, Navigator nav) {
		super(name, text);
		this.nav = nav;
	}

	@Override
	public void link(Navigator nav) {
		throw new UnsupportedOperationException("gap: [B]");
	}
}
