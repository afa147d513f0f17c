package quabedex.base.enums;

/** Supported JDBC databases with their driver class and the URL prefix a database name is appended to. */
public enum JDBC_DRIVER {
	HSQLDB("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:file:"),
	PostgreSQL("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/"),
	SQLite("org.sqlite.JDBC", "jdbc:sqlite:");

	private final String driver, baseURL;

	JDBC_DRIVER(String driver, String baseURL) {
		this.driver = driver;
		this.baseURL = baseURL;
	}

	public String getDriver() {
		return driver;
	}

	public String getBaseURL() {
		return baseURL;
	}
}
