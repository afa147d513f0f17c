package quabedex.base;

/**
 * Export columns of a variable: count, width of each and the number pattern ("text" for text).
 */
public class ExportFormat {
	public final int columns;
	public final int width;
	public final String pattern;

	public ExportFormat(int columns, int width, String pattern) {
		this.columns = columns;
		this.width = width;
		this.pattern = pattern;
	}
}
