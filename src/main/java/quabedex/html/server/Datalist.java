package quabedex.html.server;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A searchable value list of a survey, answering the readfromdatalist requests: its first row names the columns, the
 * first column holds each entry's value, the second its label.
 */
public final class Datalist {

	private final List<Map<String, String>> entries = new LinkedList<>();
	private final String[] columns;
	private boolean matchFromLineStart;

	public Datalist(String[][] rows) {
		columns = rows[0];
		for (int i = 1; i < rows.length; i++) {
			Map<String, String> entry = new LinkedHashMap<>();
			for (int j = 0; j < columns.length; j++) {
				entry.put(columns[j], rows[i][j]);
			}
			entries.add(entry);
		}
	}

	public void setMatchFromLineStart(boolean matchFromLineStart) {
		this.matchFromLineStart = matchFromLineStart;
	}

	/** @return the entries whose text in column param (the label column without one) contains (or starts with) input */
	public List<Object> search(String param, String input) {
		String column = param == null || param.isEmpty() ? columns[Math.min(1, columns.length - 1)] : param;
		List<Object> found = new LinkedList<>();
		for (Map<String, String> entry : entries) {
			String text = entry.getOrDefault(column, "").toLowerCase();
			if (matchFromLineStart ? text.startsWith(input) : text.contains(input)) {
				found.add(entry);
			}
		}
		return found;
	}

	/** @return the entry of that value, or an empty list when there is none */
	public Object getByValue(Integer value) {
		for (Map<String, String> entry : entries) {
			if (value.toString().equals(entry.get(columns[0]))) {
				return entry;
			}
		}
		return new LinkedList<>();
	}
}
