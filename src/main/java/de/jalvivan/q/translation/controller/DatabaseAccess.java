package de.jalvivan.q.translation.controller;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import quabedex.base.enums.JDBC_DRIVER;
import quabedex.html.server.SurveyServer;

/**
 * Access to the databases that scripts use, configured by the server: the storage driver (storageDb) with the
 * database URL of SurveyServer.buildDatabaseUrl and the account jdbcUser/jdbcPassword.
 */
public class DatabaseAccess {
	private final SurveyServer server;

	public DatabaseAccess() {
		this(null);
	}

	public DatabaseAccess(SurveyServer server) {
		this.server = server;
	}

	/**
	 * A connection to the named database; file databases are created by connecting, a missing PostgreSQL database
	 * is created first (the name is one the script check allows: letters, digits and '_').
	 */
	public Connection connect(String database) throws SQLException {
		JDBC_DRIVER driver = SurveyServer.getStorageDriver();
		try {
			Class.forName(driver.getDriver());
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		try {
			return DriverManager.getConnection(server.buildDatabaseUrl(database), SurveyServer.getDbUser(),
					SurveyServer.getDbPassword());
		} catch (SQLException e) {
			if (!"3D000".equals(e.getSQLState())) {
				throw e;
			}
		}
		try (Connection admin = DriverManager.getConnection(server.buildDatabaseUrl("postgres"),
				SurveyServer.getDbUser(), SurveyServer.getDbPassword()); Statement create = admin.createStatement()) {
			create.execute("create database \"" + database + "\"");
		}
		return connect(database);
	}
}
