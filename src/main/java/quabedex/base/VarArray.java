package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Named list of variables, resolved once all variables are defined.
 */
public class VarArray {
	private final String name;
	private final Token[] tokens;
	private final Navigator nav;

	public VarArray(String name, Token[] tokens, Navigator nav) {
		this.name = name;
		this.tokens = tokens;
		this.nav = nav;
	}

	public void resolve() {
		throw new UnsupportedOperationException("gap: [B]");
	}
}
