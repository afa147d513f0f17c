package quabedex.base;

/**
 * Lines of text read or written in order, such as a language file or a var-inc file.
 */
public class LineBuffer extends HtmlBuffer {
	public boolean isEmpty() {
		return size() == 0;
	}
}
