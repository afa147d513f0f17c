package quabedex.html.server;

import com.google.gson.Gson;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;
import quabedex.base.LoginID;
import quabedex.base.Ressources;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.misc.EmptyChecks;

/**
 * Writes the responses of the actions SurveyServer hands on (actionHandler), plus the shared JSON
 * and error writers. A placeholder names the issue that owns its action.
 */
public final class ResponseWriter {

	private static final Gson GSON = new Gson();
	private final SurveyServer server;

	public ResponseWriter(SurveyServer server) {
		this.server = server;
	}

	@SneakyThrows(IOException.class)
	public static void sendJson(HttpServletResponse response, Object value) {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(GSON.toJson(value));
	}

	public static void writeJson(HttpServletResponse response, Object value) { sendJson(response, value); }

	public static void writeBoolean(HttpServletResponse response, Boolean value) { sendJson(response, value); }

	@SneakyThrows(IOException.class)
	public static void sendError(HttpServletResponse response, String message) {
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, message, Ressources.CSS_CLASS.ERROR_MSG));
	}

	public static void writeError(HttpServletResponse response, String message) { sendError(response, message); }

	/** Progress of an upload started with the request parameter uuid (see writeServerUploadPage). */
	public void handleSessionRequest(HttpServletRequest req, HttpServletResponse resp) { sendJson(resp, server.getProgress(req.getParameter("uuid"))); }

	public static void writeUserForm(HttpServletResponse resp, LoginID user, String message) { throw new UnsupportedOperationException("gap: [D1]"); }
	public static void writeUserError(HttpServletResponse resp, LoginID user, String message) { throw new UnsupportedOperationException("gap: [D1]"); }
	/** serverinfo: the service's release, state, edition and licensee, and its interviews, as JSON. */
	public void sendServiceStatus(HttpServletResponse resp) {
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("release", Ressources.getVersionInfo());
		status.put("active", server.isServerActive());
		status.put("edition", Ressources.texts.get(server.getLicensee() == null ? "TXT_VERSION_DEMO" : "TXT_VERSION_FULL"));
		status.put("licensee", server.getLicensee());
		status.put("interviews_total", server.getRegistry().getTotalInterviews());
		status.put("interviews_current", server.getRegistry().getCurrentInterviews());
		sendJson(resp, status);
	}
	public void sendServerStatus(HttpServletResponse resp, LoginID l) { throw new UnsupportedOperationException("gap: [D1]"); }
	public void sendAdminInfo(HttpServletResponse resp) { throw new UnsupportedOperationException("gap: [D1]"); }
	/** dolicense: validates the key entered (parameter key) and says whether it was accepted. */
	@SneakyThrows(IOException.class)
	public void handleLicense(HttpServletRequest req, HttpServletResponse resp) {
		String key = req.getParameter("key");
		if (EmptyChecks.isEmpty(key) || !server.activateLicense(key)) {
			sendError(resp, Ressources.texts.get("TXT_INVALID_KEY"));
			return;
		}
		resp.getWriter().write(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("TXT_VERSION_FULL")
				+ " -> " + server.getExpirationText(), Ressources.CSS_CLASS.SUCCESS_MSG));
	}
	public void startSurvey(HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [D1]"); }
	public void showStatus(HttpServletResponse resp, LoginID l) { throw new UnsupportedOperationException("gap: [D1]"); }
	public void showDocumentation(HttpServletResponse resp) { throw new UnsupportedOperationException("gap: [D1]"); }

	public void createSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID l, boolean create) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void importSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID l) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void clearOwner(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void makeOwner(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void exportSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void exportJson(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void showUserAssign(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void sendSurveyLog(HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void showEditor(HttpServletResponse resp, LoginID l, String survey, String message) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void showSurveyManager(HttpServletRequest req, HttpServletResponse resp, LoginID l, boolean imported) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void showArchiveRefusal(HttpServletResponse resp, LoginID l, String survey, String adminName) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void writeSurveyPage(HttpServletResponse resp, LoginID l, String survey, String message) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void writeSurveyPage(HttpServletResponse resp, String survey, String message, boolean gtc) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void writeMessage(HttpServletResponse resp, LoginID l, String survey, String message) { throw new UnsupportedOperationException("gap: [D2]"); }
	public void writeOverview(HttpServletResponse resp) { throw new UnsupportedOperationException("gap: [D2]"); }

	public void editCase(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void editNative(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void editDeletedNative(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void deleteCase(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void deleteCases(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void updateCases(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void saveVariable(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void exportData(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey, boolean send, boolean rebuild) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void exportDataExtended(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey, boolean send, boolean rebuild, boolean dbTable) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void showDataExport(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey, boolean send, boolean rebuild) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void getCaseId(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void handleEditAction(SERVLET_ACTION action, HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void sendSurveyFiles(HttpServletResponse resp, String survey, boolean download) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void uploadColmap(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void rebuildColmap(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void downloadVarinc(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void editVarinc(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void rebuildVarinc(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }

	public void handle(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E2]"); }
	public void downloadQuota(HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E2]"); }
	public void showReport(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey, String table) { throw new UnsupportedOperationException("gap: [E2]"); }
	public void exportReport(HttpServletRequest req, HttpServletResponse resp, String survey, boolean send) { throw new UnsupportedOperationException("gap: [E2]"); }
	public void editReporting(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E2]"); }
	public void saveReporting(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E2]"); }
	public void saveReportingVisibility(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E2]"); }
	public void uploadGtcFile(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [E2]"); }

	public void editFeedback(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [E3]"); }

	public void downloadTranslation(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [F]"); }
	public void uploadTranslation(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [F]"); }
	public void showTranslation(HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void addLanguage(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void deleteTranslation(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void downloadNativeLang(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void editNativeLang(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void importTranslation(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void lang2Lrs(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void rebuildNativeLang(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void setLanguageSwitches(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void setTranslators(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }
	public void translation2Lrs(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID l) { throw new UnsupportedOperationException("gap: [F]"); }

	public void sendCapiSurvey(HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [G]"); }
	public void setAutostartAppBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean on) { throw new UnsupportedOperationException("gap: [G]"); }
	public void setAutostartNetBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean on) { throw new UnsupportedOperationException("gap: [G]"); }
	public void setAppBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean start) { throw new UnsupportedOperationException("gap: [G]"); }
	public void setNetBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean start) { throw new UnsupportedOperationException("gap: [G]"); }
}
