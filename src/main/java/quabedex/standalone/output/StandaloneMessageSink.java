package quabedex.standalone.output;

import java.io.PrintWriter;

import quabedex.base.ConsoleOutput;
import quabedex.base.Navigator;
import quabedex.base.Ressources;
import quabedex.base.ScriptLog;

/**
 * Prints log lines to a console, errors and warnings prefixed with the TXT_ERROR and TXT_WARNING
 * texts (the script check counts its lines by them); writes messages to a page as plain text.
 * Enabled only for a script check.
 */
public class StandaloneMessageSink implements ScriptLog {

	private final ConsoleOutput out;
	private final boolean enabled;

	public StandaloneMessageSink(ConsoleOutput out) {
		this(out, false);
	}

	public StandaloneMessageSink(ConsoleOutput out, boolean enabled) {
		this.out = out;
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void log(String text) {
		out.println(text);
	}

	@Override
	public void trace(String text) {
		log(text);
	}

	@Override
	public void info(String text) {
		log(text);
	}

	@Override
	public void warn(String text) {
		log(Ressources.texts.get("TXT_WARNING") + " " + text);
	}

	@Override
	public void error(String text) {
		log(Ressources.texts.get("TXT_ERROR") + " " + text);
	}

	@Override
	public void writeError(PrintWriter writer, Navigator navigator, String text) {
		error(text);
		writer.println(format(text, true));
	}

	@Override
	public void writeMessage(PrintWriter writer, Navigator navigator, String text) {
		writer.println(format(text, false));
	}

	/** @return the text as it goes into a page */
	protected String format(String text, boolean error) {
		return text;
	}
}
