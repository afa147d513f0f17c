package de.jalvivan.q.capi;

import quabedex.html.server.SurveyServer;

/**
 * Serves the CAPI devices of a SurveyServer.
 */
public final class CapiHandler {

	private final SurveyServer server;

	public CapiHandler(SurveyServer server) {
		this.server = server;
	}
}
