package quabedex.base.json.export;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of blocks, screens and questions: the whitelist of a partial survey, or the elements
 * removed by it.
 */
public class ElementList {
	private Set<String> blocks = new LinkedHashSet<>();
	private Set<String> screens = new LinkedHashSet<>();
	private Set<String> questions = new LinkedHashSet<>();

	public void addBlock(String name) {
		blocks.add(name);
	}

	public void addScreen(String name) {
		screens.add(name);
	}

	public void addQuestion(String name) {
		questions.add(name);
	}

	public boolean containsBlock(String name) {
		return blocks.contains(name);
	}

	public boolean containsScreen(String name) {
		return screens.contains(name);
	}

	public boolean containsQuestion(String name) {
		return questions.contains(name);
	}
}
