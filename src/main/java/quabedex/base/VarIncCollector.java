package quabedex.base;

import java.util.Map;
import java.util.Set;

/**
 * Collects the export results of a var-inc file for its metadata section.
 */
public class VarIncCollector {
	private final ExportResult entries = new ExportResult();

	public void add(ExportResult result) {
		entries.add(result);
	}

	/**
	 * Export names with the definitions of their questions.
	 */
	public Set<Map.Entry<String, QuestionDefinition>> getEntries() {
		return entries.getMap().entrySet();
	}

	/** the metadata lines: the labelled variables (labelled, categorical) and the others */
	public void writeTo(LineBuffer lines) {
		lines.addLine("labelled = (" + String.join(" ", entries.getLabelledList()) + ");");
		lines.addLine("categorical = (" + String.join(" ", entries.getCategoricalList()) + ");");
		lines.addLine("other = (" + String.join(" ", entries.getOtherList()) + ");");
	}
}
