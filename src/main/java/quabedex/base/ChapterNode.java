package quabedex.base;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Tree of the chapter tags (chapter ... endchapter) for the var-inc metadata.
 */
public class ChapterNode {
	private final ChapterNode parent;
	private final List<ChapterNode> children = new LinkedList<>();
	private TagEntry chapter;
	private final List<String> names = new LinkedList<>();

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

	/** tags the var-inc entries (export name -> definition) with the chapters of their questions */
	public void apply(Collection<Map.Entry<String, QuestionDefinition>> entries) {
		for (Map.Entry<String, QuestionDefinition> entry : entries) {
			String[] tags = entry.getValue() == null ? null : entry.getValue().getTags();
			ChapterNode node = this;
			for (int i = 0; tags != null && i < tags.length && node != null; i++) {
				ChapterNode child = null;
				for (ChapterNode existing : node.children) {
					child = existing.chapter.getValue().equals(tags[i]) ? existing : child;
				}
				node = child;
			}
			if (node != null && node != this) {
				node.names.add(entry.getKey());
			}
		}
	}

	/** a line "chapter [name] = tag (names);" per chapter, the nested ones indented */
	public LinkedList<String> getLines() {
		LinkedList<String> lines = new LinkedList<>();
		for (ChapterNode child : children) {
			lines.add(String.format("chapter %s= %s (%s);", child.chapter.getName() == null ? "" : child.chapter.getName() + " ",
					child.chapter.getValue(), String.join(" ", child.names)));
			for (String line : child.getLines()) {
				lines.add("\t" + line);
			}
		}
		return lines;
	}
}
