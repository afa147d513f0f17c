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

	/** the custom text the statement gives (exporttext "text"), null for none */
	public static TextFieldDef parse(Token[] tokens, MessageSink sink) {
		String text = BlockParser.parseText(tokens, sink);
		return text.isEmpty() ? null : new TextFieldDef(TEXTFIELD.custom, text);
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
