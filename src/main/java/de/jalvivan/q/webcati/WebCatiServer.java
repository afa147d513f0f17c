package de.jalvivan.q.webcati;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.LoginID;
import quabedex.html.server.SurveyServer;

/**
 * Answers the requests of the WebCATI clients (client=webcati).
 */
public final class WebCatiServer {

	private final SurveyServer server;

	public WebCatiServer(SurveyServer server) {
		this.server = server;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response, LoginID login)
			throws IOException {
		throw new UnsupportedOperationException("gap: [H]");
	}
}
