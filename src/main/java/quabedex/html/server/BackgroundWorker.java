package quabedex.html.server;

import java.io.File;

import de.jalvivan.q.background.Worker;

/**
 * The server's background job, run by its own thread from start-up on: every minute it deletes the prepared
 * downloads (documentRoot/tmp_download) nobody fetched within maxIdleSeconds.
 */
public final class BackgroundWorker implements Worker {

	private final SurveyServer server;

	public BackgroundWorker(SurveyServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		while (server.isServerActive()) {
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				return;
			}
			File[] downloads = new File(server.getDocumentRoot(), "tmp_download").listFiles();
			for (File download : downloads == null ? new File[0] : downloads) {
				if (download.lastModified() < System.currentTimeMillis() - server.getMaxIdleSeconds() * 1000L)
					download.delete();
			}
		}
	}
}
