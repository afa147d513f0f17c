package quabedex.base;

import java.io.PrintWriter;

import quabedex.standalone.output.StandaloneMessageSink;

/**
 * Receives log messages and writes error and message pages. isEnabled tells whether messages
 * are reported (script check).
 */
public interface MessageSink {
	boolean isEnabled();

	void log(String text);

	void trace(String text);

	void info(String text);

	void warn(String text);

	void error(String text);

	default void logError(String text) {
		error(text);
	}

	void writeError(PrintWriter writer, Navigator navigator, String text);

	void writeMessage(PrintWriter writer, Navigator navigator, String text);

	/** a sink writing to the console */
	static MessageSink create() {
		return new StandaloneMessageSink(new ConsoleOutput(System.out));
	}

	/** the name a variable is exported under; export mappings are applied by the Navigator */
	static String toExportName(String name) {
		return name;
	}
}
