package quabedex.base;

import quabedex.base.enums.TEXTFIELD;
import quabedex.base.tokenizer.Token;

/**
 * Export text or title of a question: a custom text, or the kind of text it is taken from.
 */
public class TextFieldDef {
	private final TEXTFIELD type;
	private String text;

	public TextFieldDef(TEXTFIELD type, String text) {
		this.type = type;
		this.text = text;
	}

	public static TextFieldDef parse(Token[] tokens, MessageSink sink) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public TEXTFIELD getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
