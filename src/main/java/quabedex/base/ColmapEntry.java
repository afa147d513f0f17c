package quabedex.base;

/**
 * Position of a variable in the export: row and first column.
 */
public class ColmapEntry {
	private final int row;
	private final int column;

	public ColmapEntry(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
