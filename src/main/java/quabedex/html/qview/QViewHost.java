package quabedex.html.qview;

import java.io.PrintWriter;

import quabedex.base.ViewHost;

/**
 * A ViewHost that shows interviews in the browser.
 */
public interface QViewHost extends ViewHost {

	/** @return the name of the screen shown after the interview is finished, or null */
	String getFinishedScreen();

	/**
	 * writes the page of the current screen: in the page template when full, with the survey's title (header), the
	 * screen (content) and the buttons (navigation); as JSON {"html": page} when json
	 */
	void writePage(boolean full, String message, boolean header, boolean content, boolean navigation, boolean json,
			PrintWriter writer);
}
