package quabedex.base;

import java.sql.Connection;
import java.sql.SQLException;

import quabedex.base.tokenizer.Token;

/**
 * A database of the script given by its options (simpledatabaseconnection n = ("db");), on the server's storage
 * driver; init opens it, which creates it where it is missing.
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
		if (options.length == 0 || !options[0].getText().matches("(?i)[a-z][a-z0-9_]*")) {
			navigator.getLogger().error("SimpleDatabaseConnection " + name + " with invalid syntax!");
			return;
		}
		try (Connection connection = navigator.getResources().server.getDatabaseAccess().connect(options[0].getText())) {
			// opened: the database exists
		} catch (SQLException e) {
			navigator.logError("SimpleDatabaseConnection " + name + ": " + e.getMessage());
		}
	}
}
