package quabedex.base.json;

import quabedex.base.HtmlBuffer;
import quabedex.base.LoginID;
import quabedex.html.server.SurveyServer;

/** Builds JSON documents of survey data for the reporting client. */
public class JSONCreator {
	private final SurveyServer server;

	public JSONCreator(SurveyServer server) {
		this.server = server;
	}

	/** The document, or null when it cannot be built. */
	public HtmlBuffer createDocument(String survey, String document, String dataFile, String condition,
			String additionalVars, String languageFile, LoginID login) {
		throw new UnsupportedOperationException("gap: [E2]");
	}
}
