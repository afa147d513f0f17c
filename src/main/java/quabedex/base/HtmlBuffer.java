/*
 * Holds text lines in order, filled by the add family, by addAll from another buffer or by load
 * from a file, and read back either whole (getLines, toString, writeTo, save) or one at a time
 * through a cursor. The cursor is reset by rewind and by load, which calls it; adding lines does
 * not move it, so lines appended after reading started are still reached by next. The many
 * same-purpose methods all delegate to add, addAll, getLines, size, next, save and writeTo.
 */
package quabedex.base;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A list of text lines (mostly HTML) with a read position; add, addLine, append and appendLine all add one line. */
public class HtmlBuffer {
	private final List<String> lines = new ArrayList<>();
	private int position;

	public HtmlBuffer() {
	}

	public HtmlBuffer(String[] lines) {
		this.lines.addAll(Arrays.asList(lines));
	}

	public void add(String line) {
		lines.add(line);
	}

	public void addLine(String line) {
		add(line);
	}

	public void append(String line) {
		add(line);
	}

	public void appendLine(String line) {
		add(line);
	}

	public void addAll(Collection<String> more) {
		lines.addAll(more);
	}

	public void addAll(HtmlBuffer more) {
		addAll(more.lines);
	}

	public void append(HtmlBuffer more) {
		addAll(more.lines);
	}

	public void appendAll(List<String> more) {
		addAll(more);
	}

	public String[] getLines() {
		return lines.toArray(new String[0]);
	}

	public String[] toArray() {
		return getLines();
	}

	public int size() {
		return lines.size();
	}

	public int lineCount() {
		return size();
	}

	public void rewind() {
		position = 0;
	}

	public boolean hasNext() {
		return position < lines.size();
	}

	public String next() {
		// Past the end the list's get throws IndexOutOfBoundsException, so callers check hasNext
		// first.
		return lines.get(position++);
	}

	public String nextLine() {
		return next();
	}

	/** Replaces the content with the lines of a file; a null encoding means UTF-8. */
	public void load(String path, String encoding) throws IOException {
		// Reads the file before clearing, so a failed read leaves the old lines in place.
		List<String> read = Files.readAllLines(Paths.get(path), charset(encoding));
		lines.clear();
		lines.addAll(read);
		rewind();
	}

	public void save(String path, String encoding) throws IOException {
		Files.write(Paths.get(path), lines, charset(encoding));
	}

	public void save(String path) throws IOException {
		save(path, null);
	}

	public void writeToFile(String path, String encoding) throws IOException {
		save(path, encoding);
	}

	private static Charset charset(String encoding) {
		return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	/** A copy in which every placeholder name is replaced by its value. */
	public HtmlBuffer replaceVariables(DataEntityCollection values) {
		HtmlBuffer result = new HtmlBuffer();
		for (String line : lines) {
			for (DataEntity value : values) {
				// Each replacement runs on the result of the earlier ones in collection order, so
				// with "%a" mapped to "%b" and then "%b" to "x", a line "%a" ends as "x"; a null
				// name or value throws.
				line = line.replace(value.getName(), value.getValue());
			}
			result.add(line);
		}
		return result;
	}

	public void writeTo(PrintWriter out) {
		for (String line : lines) {
			out.println(line);
		}
	}

	public void write(PrintWriter out) {
		writeTo(out);
	}

	@Override
	public String toString() {
		return String.join("\n", lines);
	}
}
