package quabedex.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A named order for labels or screens: the positions (from 1) of the items in the order they are shown.
 */
public abstract class SortOrder implements NamedItem {
	private final String name;

	protected SortOrder(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** the positions (from 1) of the items in the order they are shown */
	protected abstract List<Integer> getPositions();

	/** the items in this order; items whose position the order does not name follow in their own order */
	public <T> List<T> apply(List<T> items) {
		List<T> sorted = new ArrayList<>();
		for (int position : getPositions()) {
			if (position >= 1 && position <= items.size() && !sorted.contains(items.get(position - 1))) {
				sorted.add(items.get(position - 1));
			}
		}
		for (T item : items) {
			if (!sorted.contains(item)) {
				sorted.add(item);
			}
		}
		return sorted;
	}
}
