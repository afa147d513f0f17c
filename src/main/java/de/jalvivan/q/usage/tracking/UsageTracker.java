package de.jalvivan.q.usage.tracking;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.jalvivan.q.usage.model.Company;
import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.EmptyChecks;
import quabedex.html.server.SurveyServer;

/**
 * Sends the company's collected usage (JSON, POST) to the usage server through the server's proxy: every hour and
 * once more when the thread is stopped. Cases that could not be sent are kept for the next time.
 */
public final class UsageTracker extends Thread {

	/** address of the usage server (qonline.cfg usageServer) */
	public static String url;

	private final SurveyServer server;
	private final Company company;
	private final RessourceAccess access;

	public UsageTracker(SurveyServer server, Company company, RessourceAccess access) {
		this.server = server;
		this.company = company;
		this.access = access;
	}

	@Override
	public void run() {
		for (boolean running = true; running;) {
			try {
				Thread.sleep(60 * 60 * 1000);
			} catch (InterruptedException e) {
				running = false;
			}
			send();
		}
	}

	private void send() {
		Company usage = company.takeCases();
		if (usage == null) {
			return;
		}
		try {
			Proxy proxy = server.getProxy();
			HttpURLConnection connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection()
					: new URL(url).openConnection(proxy));
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(EmptyChecks.toJson(usage).getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			access.log(LOGLEVEL.INFO, "Usage sent to " + url);
		} catch (IOException | RuntimeException e) {
			company.restore(usage);
			access.log(LOGLEVEL.WARNING, "Couldn't send the usage to " + url + ": " + e);
		}
	}
}
