package quabedex.base;

/** How often an answer (or a question, for break-offs) was counted in the statistics. */
public class AnswerCount {
	private final String label;
	private final int count;

	public AnswerCount(String label, int count) {
		this.label = label;
		this.count = count;
	}

	public String getLabel() {
		return label;
	}

	public int getCount() {
		return count;
	}
}
