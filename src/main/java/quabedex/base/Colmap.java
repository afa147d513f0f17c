package quabedex.base;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Column map of the data file: a line "name column width" per variable written (first column from 1, width of all its
 * columns), then the settings lines "__maxcol n", "__missing x" (the code written for missing values) and
 * "__blacklist names".
 */
public class Colmap extends HtmlBuffer {
	/** the variables: name -> {first column, width}, in order */
	public LinkedHashMap<String, int[]> getColumns() {
		LinkedHashMap<String, int[]> columns = new LinkedHashMap<>();
		String[] lines = getLines();
		for (int i = 0; i < lines.length; i++) {
			String[] parts = lines[i].trim().split("\\s+");
			if (lines[i].trim().isEmpty() || parts[0].startsWith("__")) {
				continue;
			}
			if (parts.length != 3 || !parts[1].matches("[1-9]\\d*") || !parts[2].matches("[1-9]\\d*")) {
				throw new IllegalArgumentException((i + 1) + ": " + lines[i]);
			}
			columns.put(parts[0], new int[] { Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) });
		}
		return columns;
	}

	/** the value of a settings line ("__missing 99" gives "99"), or null */
	public String getSetting(String name) {
		for (String line : getLines()) {
			if (line.startsWith(name + " ")) {
				return line.substring(name.length()).trim();
			}
		}
		return null;
	}

	/** a variable's number among the variables (from 1) and its first column; null when it is not mapped */
	public ColmapEntry get(String name) {
		int row = 0;
		for (Map.Entry<String, int[]> column : getColumns().entrySet()) {
			row++;
			if (column.getKey().equals(name)) {
				return new ColmapEntry(row, column.getValue()[0]);
			}
		}
		return null;
	}

	public static String getBlacklist(List<String> names) {
		return "__blacklist " + String.join(" ", names);
	}
}
