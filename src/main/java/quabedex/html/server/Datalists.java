package quabedex.html.server;

/**
 * Holds the survey datalists that RessourceAccess.getDatalist loads, kept up to date by its own
 * thread.
 */
public final class Datalists extends Thread {

	private final SurveyServer server;

	public Datalists(SurveyServer server) {
		this.server = server;
	}

	public Thread getThread() {
		return this;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("gap: [A2]");
	}
}
