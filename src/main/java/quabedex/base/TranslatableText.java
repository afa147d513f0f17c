package quabedex.base;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text in which references to variables, written #{name}, are replaced by their values; #{context.x}
 * references are filled in by the page that shows the text.
 */
public class TranslatableText extends TextElement {
	private static final Pattern REFERENCE = Pattern.compile("#\\{([^}]*)\\}");
	private final Navigator nav;
	/** the variables the text names, by name */
	protected final Map<String, Question> variables = new HashMap<>();

	public TranslatableText(String name, String text, Navigator nav) {
		super(name, text);
		this.nav = nav;
	}

	/** the text with its references replaced by the variables' texts */
	@Override
	public String toString() {
		return fill(text, nav);
	}

	/** the text with each #{name} of a variable replaced by the variable's text; other references stay */
	public static String fill(String text, Navigator nav) {
		if (text == null) {
			return null;
		}
		StringBuilder filled = new StringBuilder();
		Matcher reference = REFERENCE.matcher(text);
		while (reference.find()) {
			Question variable = nav.getVariable(reference.group(1).trim());
			reference.appendReplacement(filled,
					Matcher.quoteReplacement(variable == null ? reference.group() : variable.getText()));
		}
		return reference.appendTail(filled).toString();
	}

	/** resolves the references; in check mode an unknown name is a script error */
	@Override
	public void link(Navigator nav) {
		variables.clear();
		for (Matcher reference = REFERENCE.matcher(text); reference.find();) {
			String variableName = reference.group(1).trim();
			Question variable = nav.getVariable(variableName);
			if (variable != null) {
				variables.put(variableName, variable);
			} else if (!variableName.startsWith("context.") && nav.getLogger().isCheckMode()) {
				nav.getLogger().scriptError("Text " + name + ": unknown variable " + variableName);
			}
		}
	}
}
