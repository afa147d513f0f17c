package de.jalvivan.q.translation.controller;

import quabedex.html.server.SurveyServer;

/**
 * Access to the databases that scripts use, configured by the server.
 */
public class DatabaseAccess {
	private final SurveyServer server;

	public DatabaseAccess() {
		this(null);
	}

	public DatabaseAccess(SurveyServer server) {
		this.server = server;
	}
}
