package quabedex.base;

import java.util.Map;
import java.util.Set;

/**
 * Collects the export results of a var-inc file for its metadata section.
 */
public class VarIncCollector {
	private final ExportResult entries = new ExportResult();

	public void add(ExportResult result) {
		if (result == null) {
			return;
		}
		entries.getMap().putAll(result.getMap());
		entries.getFirstList().addAll(result.getFirstList());
		entries.getSecondList().addAll(result.getSecondList());
		entries.getOtherList().addAll(result.getOtherList());
	}

	/**
	 * Export names with the definitions of their questions.
	 */
	public Set<Map.Entry<String, QuestionDefinition>> getEntries() {
		return entries.getMap().entrySet();
	}

	public void writeTo(LineBuffer lines) {
		throw new UnsupportedOperationException("gap: [E1]");
	}
}
