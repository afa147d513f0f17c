package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A condition of the script, such as "q1 eq 2".
 */
public class BoolExpr {
	protected final Token[] tokens;

	public BoolExpr(Token[] tokens) {
		this.tokens = tokens;
	}

	/** resolves the names used in the condition */
	public void link(Navigator navigator) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public boolean evaluate() {
		throw new UnsupportedOperationException("gap: [C1]");
	}
}
