package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Array of texts, given in the script (textarray name = { "a" "b" ... }, texts named name_1,
 * name_2 ...) or taken from the labels of a question.
 */
public class TextArray extends Question {
	private TextElement[] texts;

	public TextArray(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		List<TextElement> list = new ArrayList<>();
		for (Token token : tokens) {
			if (token.getType() == 3) {
				list.add(nav.createTextVar(name + "_" + (list.size() + 1), token.getText()));
			} else if (token.getType() != 7 && token.getType() != 9) {
				nav.getLogger().scriptError("TextArray " + name + ": text expected instead of " + token.getText());
			}
		}
		texts = list.toArray(new TextElement[0]);
	}

	public TextArray(String name, TextElement[] texts, Navigator nav) {
		super(name, nav);
		this.texts = texts;
	}

	/** the text its value (from 1) selects; "" for none */
	@Override
	public String getText() {
		int index = hasValue() ? (int) getValue().value : 0;
		return index >= 1 && index <= texts.length ? texts[index - 1].toString() : "";
	}
}
