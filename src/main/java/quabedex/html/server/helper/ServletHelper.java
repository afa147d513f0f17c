package quabedex.html.server.helper;

import javax.servlet.http.HttpServletResponse;

import quabedex.html.server.SurveyServer;

/**
 * The servlet's scheduler task, run by its own thread; handle answers action downloadrequestlog.
 */
public final class ServletHelper extends Thread {

	private final SurveyServer server;

	public ServletHelper(SurveyServer server) {
		this.server = server;
	}

	public Thread getThread() {
		return this;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public void handle(HttpServletResponse response) {
		throw new UnsupportedOperationException("gap: [A2]");
	}
}
