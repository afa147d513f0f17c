package quabedex.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Variable looked up in a dictionary file of the survey by the value of a key variable: each line of the file
 * (<survey>/<file>) is "<key> <text>"; the variable's text is the text of the key variable's value.
 */
public class DictFileVar extends Question {
	private final String fileName;
	private final Question keyVar;
	private final String survey;
	private final RessourceAccess access;
	private Map<String, String> entries;

	public DictFileVar(String name, String fileName, Question keyVar, String survey, RessourceAccess access,
			Navigator nav) {
		super(name, nav);
		this.fileName = fileName;
		this.keyVar = keyVar;
		this.survey = survey;
		this.access = access;
	}

	/** the text of the key, read from the file on first use; "" for an unknown key */
	@Override
	public String getText() {
		if (entries == null) {
			entries = new HashMap<>();
			HtmlBuffer lines = access.readTemplate(survey, fileName);
			for (String line : lines == null ? new String[0] : lines.getLines()) {
				int separator = line.indexOf(' ');
				if (separator > 0) {
					entries.put(line.substring(0, separator), line.substring(separator + 1));
				}
			}
			if (lines == null) {
				nav.logError("DictFileVar " + name + ": file " + fileName + " not found");
			}
		}
		return entries.getOrDefault(keyVar.getValueString(), "");
	}

	/** the number the text reads as, else missing */
	@Override
	public Value getValue() {
		return new Value(getText());
	}

	@Override
	public String getValueString() {
		return getText();
	}
}
