package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A database table the script reads and writes (databaseconnection).
 */
public class DatabaseConnection {
	private final Navigator navigator;
	private final String name;
	private final String database;
	private final String table;
	private final Token[] fields;

	public DatabaseConnection(Navigator navigator, String name, String database, String table, Token[] fields) {
		this.navigator = navigator;
		this.name = name;
		this.database = database;
		this.table = table;
		this.fields = fields;
	}

	public String getDatabaseName() {
		return database;
	}

	public void init() {
		throw new UnsupportedOperationException("gap: [C3]");
	}
}
