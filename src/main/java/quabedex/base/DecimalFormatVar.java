package quabedex.base;

import java.text.DecimalFormat;

import quabedex.base.tokenizer.Token;

/**
 * Number formatted by the pattern of its definition, decimalformat name = (variable "#,##0.00"),
 * with a pattern of java.text.DecimalFormat.
 */
public class DecimalFormatVar extends Question {
	private final Token[] definitionTokens;
	protected Question variable;
	protected DecimalFormat format;

	public DecimalFormatVar(String name, Token[] tokens, Navigator nav) {
		super(name, nav);
		definitionTokens = tokens;
	}

	@Override
	public void initialize() {
		Token[] tokens = definitionTokens;
		variable = tokens.length == 2 && tokens[1].getType() == 3 ? nav.getVariable(tokens[0].getText()) : null;
		try {
			format = variable == null ? null : new DecimalFormat(tokens[1].getText());
		} catch (IllegalArgumentException e) {
			variable = null;
		}
		if (format == null) {
			nav.getLogger().scriptError("DecimalFormat " + name + ": (variable \"pattern\") expected");
		}
	}

	@Override
	public Value getValue() {
		return variable == null ? super.getValue() : variable.getValue();
	}

	/** the variable's value in the pattern; "" when it is missing */
	@Override
	public String getText() {
		return format == null || !getValue().isPresent() ? "" : format.format(getValue().value);
	}
}
