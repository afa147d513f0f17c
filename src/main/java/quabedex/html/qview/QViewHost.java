package quabedex.html.qview;

import quabedex.base.ViewHost;

/**
 * A ViewHost that shows interviews in the browser.
 */
public interface QViewHost extends ViewHost {

	/** @return the name of the screen shown after the interview is finished, or null */
	String getFinishedScreen();
}
