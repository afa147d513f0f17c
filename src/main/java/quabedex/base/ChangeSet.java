package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/** Changes to apply to the current page, and whether the page is reloaded or replaced instead. */
public class ChangeSet {
	public boolean reload, replace;
	public final List<ChangeEntry> changes = new LinkedList<>();

	public void reset() {
		changes.clear();
	}
}
