package quabedex.base;

/**
 * How often a question appears in the main block (script check).
 */
public class QuestionUsage {
	private final String name;
	private int count;

	public QuestionUsage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void add() {
		count++;
	}
}
