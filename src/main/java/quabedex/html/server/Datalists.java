package quabedex.html.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the survey datalists that RessourceAccess.getDatalist loads (by survey and name), kept up to date by its own
 * thread: every minute it drops them, so that changed list files are read again.
 */
public final class Datalists extends Thread {

	private final SurveyServer server;
	public final Map<String, Datalist> lists = new ConcurrentHashMap<>();

	public Datalists(SurveyServer server) {
		this.server = server;
		start();
	}

	public Thread getThread() {
		return this;
	}

	@Override
	public void run() {
		while (server.isServerActive()) {
			try {
				sleep(60000L);
			} catch (InterruptedException e) {
				return;
			}
			lists.clear();
		}
	}
}
