package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A database connection of the script given by its options (simpledatabaseconnection).
 */
public class SimpleDatabaseConnection {
	private final Navigator navigator;
	private final String name;
	private final Token[] options;

	public SimpleDatabaseConnection(Navigator navigator, String name, Token[] options) {
		this.navigator = navigator;
		this.name = name;
		this.options = options;
	}

	public void init() {
		throw new UnsupportedOperationException("gap: [C3]");
	}
}
