package quabedex.base;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Variable names left out of the export, given as one text separated by blanks or commas.
 */
public class ExportBlacklist {
	private final Set<String> names;

	public ExportBlacklist(String list) {
		names = new HashSet<>(Arrays.asList(list.trim().split("[\\s,;]+")));
	}

	public boolean contains(String name) {
		return names.contains(name);
	}
}
