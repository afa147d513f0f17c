package quabedex.html.server;

import de.jalvivan.q.background.Worker;

/**
 * The server's background job, run by its own thread from start-up on.
 */
public final class BackgroundWorker implements Worker {

	private final SurveyServer server;

	public BackgroundWorker(SurveyServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("gap: [A2]");
	}
}
