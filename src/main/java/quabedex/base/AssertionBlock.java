package quabedex.base;

import java.util.Arrays;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenGroup;

/**
 * An assertion of a screen or question: "assert condition [error "text"]", or with the tokens of
 * the whole statement "if (precondition) assert condition [error "text"]".
 */
public class AssertionBlock {
	protected final String name;
	protected final Token[] tokens;
	protected final Navigator navigator;
	protected final int level;
	protected final String questionName;
	protected final int mode;
	/** the condition that must hold */
	protected final BoolExpr condition;
	/** the condition under which the assertion applies, or null */
	protected final BoolExpr precondition;
	/** the text shown when the assertion fails, or null */
	protected final String message;

	public AssertionBlock(String name, Token[] tokens, Navigator navigator, int level, String questionName,
			int mode) {
		this.name = name;
		this.tokens = tokens;
		this.navigator = navigator;
		this.level = level;
		this.questionName = questionName;
		this.mode = mode;
		Token[] rest = tokens;
		precondition = !tokens[0].getKeyword().equals("if") ? null
				: new BoolExpr(tokens[1] instanceof TokenGroup ? ((TokenGroup) tokens[1]).getTokens()
						: Arrays.copyOfRange(tokens, 1, 2));
		if (precondition != null) {
			rest = Token.from(tokens, 2);
		}
		int end = rest.length;
		boolean error = end > 2 && rest[end - 2].getKeyword().equals("error") && rest[end - 1].getType() == 3;
		message = error ? rest[end - 1].getText() : null;
		condition = new BoolExpr(Arrays.copyOf(rest, error ? end - 2 : end));
	}

	/** null when the assertion holds or does not apply, else its error text (the complete-answer label without one) */
	public String check() {
		if (precondition != null && !precondition.evaluate() || condition.evaluate()) {
			return null;
		}
		return message != null ? message : navigator.getCompleteAnswerLabel();
	}

	public void link(Navigator navigator) {
		condition.link(navigator);
		if (precondition != null) {
			precondition.link(navigator);
		}
	}
}
