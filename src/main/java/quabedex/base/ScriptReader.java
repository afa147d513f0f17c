package quabedex.base;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads the statements of a survey script one after the other. A statement ends with a ; outside
 * strings and brackets (or with the script); // starts a comment up to the end of the line, and a
 * string ends on its line. Inside { } only braces count. rewind hands the last statement back, so
 * the next call returns it again.
 */
public class ScriptReader {
	private final LineSource source;
	private boolean rewound;
	private String line;
	private Statement last, next;

	public ScriptReader(LineSource source) {
		this.source = source;
	}

	public boolean hasNext() throws IOException {
		if (!rewound && next == null) {
			next = read();
		}
		return rewound || next != null;
	}

	public Statement nextStatement() throws IOException {
		if (!rewound) {
			hasNext();
			last = next;
			next = null;
		}
		rewound = false;
		return last;
	}

	public Statement nextLine() throws IOException {
		return nextStatement();
	}

	public Statement current() throws IOException {
		return nextStatement();
	}

	public void rewind() {
		rewound = true;
	}

	/** the next statement that is not empty, null at the end of the script */
	private Statement read() throws IOException {
		StringBuilder text = new StringBuilder();
		Deque<Character> open = new ArrayDeque<>();
		while (line != null || (line = source.readLine()) != null) {
			boolean string = false;
			int end = line.length();
			for (int i = 0; i < end; i++) {
				char c = line.charAt(i);
				if (string) {
					i += c == '\\' ? 1 : 0;
					string = c != '"';
				} else if (c == '"') {
					string = true;
				} else if (line.startsWith("//", i)) {
					end = i;
				} else if ("([{".indexOf(c) >= 0 && (open.isEmpty() || open.peek() != '{' || c == '{')) {
					open.push(c);
				} else if (")]}".indexOf(c) >= 0 && !open.isEmpty() && (open.peek() != '{' || c == '}')) {
					open.pop();
				} else if (c == ';' && open.isEmpty()) {
					text.append(line, 0, i);
					line = line.substring(i + 1);
					if (!text.toString().isBlank()) {
						return new Statement(text.toString());
					}
					text.setLength(0);
					i = -1;
					end = line.length();
				}
			}
			text.append(line, 0, end).append('\n');
			line = null;
		}
		return text.toString().isBlank() ? null : new Statement(text.toString());
	}
}
