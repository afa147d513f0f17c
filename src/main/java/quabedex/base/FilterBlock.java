package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * The filter (flt) or restriction of a screen or question.
 */
public class FilterBlock extends BoolExpr {
	/** from a statement "flt = condition" */
	public FilterBlock(Token[] statement) {
		super(Token.from(statement, 1));
	}

	public FilterBlock(String condition) {
		super(Token.tokenize(condition));
	}

	public void attachTo(Navigator navigator) {
		link(navigator);
	}
}
