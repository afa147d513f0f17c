package quabedex.base;

/**
 * Text shown as it is written.
 */
public class PlainText extends TextElement {
	public PlainText(String name, String text) {
		super(name, text);
	}

	@Override
	public void link(Navigator nav) {
	}
}
