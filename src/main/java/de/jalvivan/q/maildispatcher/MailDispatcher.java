package de.jalvivan.q.maildispatcher;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.LoginID;
import quabedex.html.server.SurveyServer;

/**
 * Answers the requests of the e-mail dispatcher (client=emaildispatcher).
 */
public final class MailDispatcher {

	private final SurveyServer server;

	public MailDispatcher(SurveyServer server) {
		this.server = server;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response, LoginID login)
			throws IOException {
		throw new UnsupportedOperationException("gap: [H]");
	}
}
