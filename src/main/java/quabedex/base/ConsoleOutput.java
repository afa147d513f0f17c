package quabedex.base;

import java.io.PrintStream;

/** The console the message sinks write to. */
public class ConsoleOutput extends PrintStream {
	public ConsoleOutput(PrintStream out) {
		super(out, true);
	}
}
