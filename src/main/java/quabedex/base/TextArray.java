package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Array of texts, given in the script or taken from the labels of a question.
 */
public class TextArray extends Question {
	private TextElement[] texts;

	public TextArray(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		throw new UnsupportedOperationException("gap: [B]");
	}

	public TextArray(String name, TextElement[] texts, Navigator nav) {
		super(name, nav);
		this.texts = texts;
	}
}
