package quabedex.base;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Tree of the chapter tags (chapter ... endchapter) for the var-inc metadata.
 */
public class ChapterNode {
	private final ChapterNode parent;
	private final List<ChapterNode> children = new LinkedList<>();
	private TagEntry chapter;

	public ChapterNode(ChapterNode parent) {
		this.parent = parent;
	}

	/** adds the current nesting of chapters */
	public void add(List<TagEntry> chapters) {
		ChapterNode node = this;
		for (TagEntry chapter : chapters) {
			ChapterNode child = null;
			for (ChapterNode existing : node.children) {
				child = existing.chapter == chapter ? existing : child;
			}
			if (child == null) {
				child = new ChapterNode(node);
				child.chapter = chapter;
				node.children.add(child);
			}
			node = child;
		}
	}

	/** tags the var-inc entries with their chapters */
	public void apply(Collection<?> entries) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public LinkedList<String> getLines() {
		throw new UnsupportedOperationException("gap: [E1]");
	}
}
