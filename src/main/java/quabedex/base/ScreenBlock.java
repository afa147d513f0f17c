package quabedex.base;

import java.io.PrintWriter;

import de.jalvivan.q.translation.controller.DatabaseAccess;

/**
 * A block of screens the interview runs through.
 */
public interface ScreenBlock {
	ScreenBlock findBlock(String name);

	void render(PrintWriter writer, String message, boolean forward, MessageSink log, DatabaseAccess access,
			RequestContext request);

	void reset();
}
