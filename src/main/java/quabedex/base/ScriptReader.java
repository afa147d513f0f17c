package quabedex.base;

import java.io.IOException;

/**
 * Reads the statements of a survey script one after the other. rewind hands the last statement
 * back, so the next call returns it again.
 */
public class ScriptReader {
	private final LineSource source;
	private boolean rewound;

	public ScriptReader(LineSource source) {
		this.source = source;
	}

	public boolean hasNext() throws IOException {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public Statement nextStatement() throws IOException {
		throw new UnsupportedOperationException("gap: [B]");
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
}
