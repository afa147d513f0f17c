/*
 * Sends every GET and POST for /SurveyServlet to one SurveyServer, which init builds from an app
 * root. A multipart request goes to the server's upload handler first, and the general request
 * handler runs only when that handler returns false or the request is not multipart. destroy
 * closes all interviews through the same server, so it relies on init having run.
 */
package quabedex.html.server;

import java.io.IOException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Entry point of SurveyServlet?action=...; one SurveyServer serves every request. */
@WebServlet("/SurveyServlet")
@MultipartConfig
public class SurveyServlet extends HttpServlet {

	private SurveyServer server;

	@Override
	public void init() {
		// The app root comes from the init parameter first, then the appRoot system property, and
		// last the real path of /WEB-INF/app.
		String appRoot = getInitParameter("appRoot");
		if (appRoot == null)
			appRoot = System.getProperty("appRoot", getServletContext().getRealPath("/WEB-INF/app"));
		server = new SurveyServer(appRoot);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The encoding must be set before any parameter is read, or it has no effect.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		// The || short-circuits, so the upload handler only runs for multipart requests.
		if (!SurveyServer.isMultipartRequest(request) || !server.handleUpload(request, response))
			server.handleRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}

	@Override
	public void destroy() {
		server.closeAllInterviews();
	}

	public static String getClientInfo(HttpServletRequest request) {
		// A missing User-Agent header yields the text "null" through string concatenation.
		return request.getHeader("User-Agent") + " (" + request.getRemoteAddr() + ")";
	}
}
