package quabedex.base;

import quabedex.base.enums.VARSTATE;

/**
 * Text value, e.g. of a template variable; toString gives the text.
 */
public class TextValue {
	private final VARSTATE state;
	private final String text;

	public TextValue(VARSTATE state, String text) {
		this.state = state;
		this.text = text;
	}

	@Override
	public String toString() {
		return state == VARSTATE.missing || text == null ? "" : text;
	}
}
