package quabedex.html.server;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.LoginID;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.json.model.Progress;

/**
 * Moves surveys between servers: answers another server's upload check (action=clientrequest)
 * and sends a survey package to another server.
 */
public final class ReportHandler {

	private final SurveyServer server;

	public ReportHandler(SurveyServer server) {
		this.server = server;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response, LoginID login)
			throws IOException {
		throw new UnsupportedOperationException("gap: [G]");
	}

	public SU_RETURN_CODE uploadSurvey(Progress progress, String target, LoginID login, String survey, File zip,
			boolean backup) {
		throw new UnsupportedOperationException("gap: [G]");
	}
}
