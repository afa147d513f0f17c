package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Quota variable: quotavar name = condition; it is matched when the condition holds.
 */
public class QuotaVar extends Question {
	private final BoolExpr condition;

	public QuotaVar(Token[] tokens, Navigator nav) {
		super(tokens[1].getText(), nav);
		condition = new BoolExpr(Token.from(tokens, 2));
	}

	@Override
	public void initialize() {
		condition.link(nav);
	}

	public boolean isMatched() {
		return condition.evaluate();
	}
}
