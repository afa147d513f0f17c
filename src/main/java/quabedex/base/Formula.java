package quabedex.base;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.enums.VARSTATE;
import quabedex.base.tokenizer.Token;

/**
 * The formula of a compute, such as "q1 + q2": its names are resolved when the variables are
 * prepared, and it is computed when its value is read.
 */
public class Formula extends Variable {
	private final Token[] tokens;
	private final Navigator navigator;
	/** the variables the formula names, by the name used */
	protected final Map<String, Question> variables = new HashMap<>();

	public Formula(Token[] tokens, Navigator navigator) {
		this.tokens = tokens;
		this.navigator = navigator;
	}

	@Override
	public void initialize() {
		BoolExpr.resolve(tokens, navigator, variables);
	}

	/** the formula computed from the current values; a malformed formula is logged and missing */
	@Override
	public Value getValue() {
		try {
			return new Value(BoolExpr.compute(tokens, variables));
		} catch (RuntimeException e) {
			navigator.logError("Invalid formula " + Token.toScriptText(tokens) + ": " + e.getMessage());
			return new Value(new NumValue(0.0, VARSTATE.missing));
		}
	}
}
