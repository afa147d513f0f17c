package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * Column map of the data export: one line per exported variable, then the settings lines.
 */
public class Colmap {
	private final List<String> lines = new LinkedList<>();

	public void add(String line) {
		lines.add(line);
	}

	public ColmapEntry get(String name) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public static String getBlacklist(List<String> names) {
		return "__blacklist " + String.join(" ", names);
	}
}
