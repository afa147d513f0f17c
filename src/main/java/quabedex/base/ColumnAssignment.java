package quabedex.base;

/**
 * Colmap line of a variable and the first column after it.
 */
public class ColumnAssignment {
	public final String line;
	public final int nextColumn;

	public ColumnAssignment(String line, int nextColumn) {
		this.line = line;
		this.nextColumn = nextColumn;
	}
}
