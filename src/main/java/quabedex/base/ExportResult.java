package quabedex.base;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * What an export definition wrote: export names with their question definitions, and the names
 * of labelled (labelled and categorical list) and other variables.
 */
@Getter
public class ExportResult {
	private final Map<String, QuestionDefinition> map = new LinkedHashMap<>();
	private final List<String> labelledList = new LinkedList<>();
	private final List<String> categoricalList = new LinkedList<>();
	private final List<String> otherList = new LinkedList<>();

	/** adds what another definition wrote (none when null) */
	public void add(ExportResult result) {
		if (result != null) {
			map.putAll(result.map);
			labelledList.addAll(result.labelledList);
			categoricalList.addAll(result.categoricalList);
			otherList.addAll(result.otherList);
		}
	}
}
