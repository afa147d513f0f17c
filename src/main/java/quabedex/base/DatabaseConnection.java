package quabedex.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * A database table the script writes (databaseconnection): a row of the named variables' values per finished case,
 * in the given database or, without one, the database named after the survey, on the server's storage driver.
 */
public class DatabaseConnection {
	private final Navigator navigator;
	private final String name;
	private final String database;
	private final String table;
	private final Token[] fields;
	private final List<Question> variables = new LinkedList<>();

	public DatabaseConnection(Navigator navigator, String name, String database, String table, Token[] fields) {
		this.navigator = navigator;
		this.name = name;
		this.database = database;
		this.table = table;
		this.fields = fields;
	}

	public String getDatabaseName() {
		return database != null ? database : navigator.getSurveyName().toLowerCase().replaceAll("[^a-z0-9_]", "_");
	}

	Connection connect() throws SQLException {
		return navigator.getResources().server.getDatabaseAccess().connect(getDatabaseName());
	}

	/** resolves the fields to the variables and creates the table, a text column per field, where it is missing */
	public void init() {
		StringBuilder columns = new StringBuilder();
		for (Token field : fields) {
			Question variable = field.getType() == 7 ? null : navigator.getVariable(field.getText());
			if (variable != null) {
				variables.add(variable);
				columns.append(columns.length() == 0 ? "" : ", ").append('"').append(variable.getName()).append("\" varchar(4000)");
			} else if (field.getType() != 7 && navigator.getLogger().isCheckMode()) {
				navigator.getLogger().scriptError("DatabaseConnection " + name + ": unknown variable " + field.getText());
			}
		}
		try (Connection connection = connect(); Statement create = connection.createStatement()) {
			create.execute("create table if not exists " + table + " (" + columns + ")");
		} catch (SQLException e) {
			navigator.logError("DatabaseConnection " + name + ": " + e.getMessage());
		}
	}

	/** inserts a row of the variables' current values (null where missing) into the table */
	public void write() {
		StringBuilder columns = new StringBuilder(), values = new StringBuilder();
		for (Question variable : variables) {
			columns.append(columns.length() == 0 ? "\"" : ", \"").append(variable.getName()).append('"');
			values.append(values.length() == 0 ? "?" : ", ?");
		}
		try (Connection connection = connect(); PreparedStatement insert = connection.prepareStatement(
				"insert into " + table + " (" + columns + ") values (" + values + ")")) {
			for (int i = 0; i < variables.size(); i++) {
				insert.setString(i + 1, variables.get(i).hasValue() ? variables.get(i).getText() : null);
			}
			insert.executeUpdate();
		} catch (SQLException e) {
			navigator.logError("DatabaseConnection " + name + ": " + e.getMessage());
		}
	}
}
