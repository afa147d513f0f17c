package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * The finishforward definition: where a finished interview is forwarded to.
 */
public class FinishForward {
	private final Token[] tokens;
	private final Navigator navigator;

	public FinishForward(Token[] tokens, Navigator navigator) {
		this.tokens = tokens;
		this.navigator = navigator;
	}

	public void link(Navigator navigator) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public ForwardTarget getTarget() {
		throw new UnsupportedOperationException("gap: [C1]");
	}
}
