package quabedex.base;

/**
 * Password entry question (passwdq): an open question whose entry is hidden.
 */
public class PasswordQuestion extends OpenQuestion {
	public PasswordQuestion(QuestionDefinition spec) {
		super(spec);
	}

	@Override
	protected String renderInput() {
		return "<input type=\"password\" name=\"" + name + "\" value=\"" + escape(getValueString()) + "\">";
	}
}
