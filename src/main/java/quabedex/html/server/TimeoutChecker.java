package quabedex.html.server;

/**
 * Stops the interviews that were idle too long, every interval seconds while the server runs.
 */
public final class TimeoutChecker extends Thread {

	private final SurveyServer server;
	private final int interval;

	public TimeoutChecker(SurveyServer server, int interval) {
		this.server = server;
		this.interval = interval;
	}

	@Override
	public void run() {
		while (server.isServerActive()) {
			try {
				sleep(interval * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			server.stopTimedOutCases();
		}
	}
}
