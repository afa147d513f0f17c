package de.jalvivan.q.usage.tracking;

import de.jalvivan.q.usage.model.Company;
import quabedex.base.RessourceAccess;
import quabedex.html.server.SurveyServer;

/**
 * Sends the company's collected usage to the usage server.
 */
public final class UsageTracker extends Thread {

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
		throw new UnsupportedOperationException("gap: [H]");
	}
}
