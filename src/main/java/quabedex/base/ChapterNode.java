package quabedex.base;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Tree of the chapter tags (chapter ... endchapter) for the var-inc metadata.
 */
public class ChapterNode {
	private final ChapterNode parent;

	public ChapterNode(ChapterNode parent) {
		this.parent = parent;
	}

	/** adds the current nesting of chapters */
	public void add(List<TagEntry> chapters) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	/** tags the var-inc entries with their chapters */
	public void apply(Collection<?> entries) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public LinkedList<String> getLines() {
		throw new UnsupportedOperationException("gap: [E1]");
	}
}
