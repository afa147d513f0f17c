package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.enums.VARSTATE;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenGroup;

/**
 * Variable decided by the conditions of its definition, decisionvar name = ((c1) (c2) ...): its
 * value is the number of the first condition that holds.
 */
public class DecisionVar extends Question {
	private final Token[] definitionTokens;
	/** the conditions, in order */
	protected final List<BoolExpr> conditions = new ArrayList<>();

	public DecisionVar(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		definitionTokens = tokens;
	}

	@Override
	public void initialize() {
		conditions.clear();
		for (Token token : definitionTokens) {
			if (token.getType() == 4) {
				BoolExpr condition = new BoolExpr(((TokenGroup) token).getTokens());
				condition.link(nav);
				conditions.add(condition);
			} else if (token.getType() != 7) {
				nav.getLogger().scriptError("DecisionVar " + name + ": condition in ( ) expected instead of " + token.getText());
			}
		}
	}

	/** the number (from 1) of the first condition that holds; missing when none does */
	@Override
	public Value getValue() {
		for (int i = 0; i < conditions.size(); i++) {
			if (conditions.get(i).evaluate()) {
				return new Value(new NumValue(i + 1));
			}
		}
		return new Value(new NumValue(0.0, VARSTATE.missing));
	}
}
