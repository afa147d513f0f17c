package quabedex.html.qview;

import java.io.PrintStream;

import quabedex.base.ConsoleOutput;

/**
 * A console whose lines go to a WriterAdapter, e.g. the report of a script check.
 */
public final class OutputAdapter extends ConsoleOutput {

	public OutputAdapter(WriterAdapter target) {
		super(new PrintStream(target, true));
	}
}
