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
