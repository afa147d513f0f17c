package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * Named items in the order they were added; get returns the first item of a name.
 */
public class NamedList {
	private final List<NamedItem> items = new LinkedList<>();

	public void add(NamedItem item) {
		items.add(item);
	}

	public NamedItem get(String name) {
		for (NamedItem item : items) {
			if (item.matches(name)) {
				return item;
			}
		}
		return null;
	}

	public boolean contains(String name) {
		return get(name) != null;
	}
}
