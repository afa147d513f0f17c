package quabedex.html.qview;

import java.io.PrintWriter;

import quabedex.base.ConsoleOutput;
import quabedex.base.Navigator;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.standalone.output.StandaloneMessageSink;

/**
 * The message sink of the web server: as StandaloneMessageSink, but writes messages to a page as
 * HTML elements.
 */
public final class HtmlMessageSink extends StandaloneMessageSink {

	public HtmlMessageSink(ConsoleOutput out) {
		super(out);
	}

	/** a message of an interview (with its navigator) is a page of the interview template */
	@Override
	public void writeMessage(PrintWriter writer, Navigator navigator, String text) {
		if (navigator == null) {
			super.writeMessage(writer, navigator, text);
		} else {
			Template.writePage(navigator.getResources(), format(text, false), writer);
		}
	}

	@Override
	protected String format(String text, boolean error) {
		return Ressources.element(DOM_ELEMENT.DIV, text, error ? CSS_CLASS.ERROR_MSG : CSS_CLASS.INFO_MSG);
	}
}
