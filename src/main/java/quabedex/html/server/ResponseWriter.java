/*
 * Builds the HTML fragments, JSON answers and file downloads for the survey administration actions
 * SurveyServer hands on: survey settings, cases, data exports, respondent ids, colmap and var-inc
 * files, quotas, reporting, feedback, translations and the kiosk flags of an Android device. Most
 * pages start with page(), add forms made by form, field and button, and write the finished string
 * to the response in one piece. Survey data goes through the server's primary RessourceAccess; the
 * script is compiled through navigator(), which colmap, varinc and nativeTexts use to build and
 * save a file when none exists yet. IOExceptions are rethrown unchecked through @SneakyThrows.
 */
package quabedex.html.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.mail.MessagingException;
import lombok.SneakyThrows;
import quabedex.base.BlockParser;
import quabedex.base.CaseRecord;
import quabedex.base.Colmap;
import quabedex.base.DataEntity;
import quabedex.base.ExportFormat;
import quabedex.base.HtmlBuffer;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.Navigator;
import quabedex.base.PathBuilder;
import quabedex.base.QuotaEntity;
import quabedex.base.Question;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Screen;
import quabedex.base.StoredCase;
import quabedex.base.SurveyQuestion;
import quabedex.base.TextElement;
import quabedex.base.VarIncSettings;
import quabedex.base.datatransfer.android.adb.AdbConnector;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.CaseKeys;
import quabedex.base.misc.CryptoUtil;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.Mailer;
import quabedex.base.upload.UploadOptions;
import quabedex.html.qview.CaseView;

/**
 * Writes the responses of the actions SurveyServer hands on (actionHandler), plus the shared JSON
 * and error writers.
 */
public final class ResponseWriter {

	/**
	 * One Gson instance serves all calls; Gson can be shared between threads for serializing.
	 */
	private static final Gson GSON = new Gson();
	private final SurveyServer server;

	public ResponseWriter(SurveyServer server) {
		this.server = server;
	}

	/**
	 * The content type and UTF-8 are set before getWriter is called, because the servlet API
	 * ignores a character encoding set after the writer was obtained. A null value is written as
	 * the JSON literal null.
	 */
	@SneakyThrows(IOException.class)
	public static void sendJson(HttpServletResponse response, Object value) {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(GSON.toJson(value));
	}

	public static void writeJson(HttpServletResponse response, Object value) { sendJson(response, value); }

	public static void writeBoolean(HttpServletResponse response, Boolean value) { sendJson(response, value); }

	/**
	 * Writes an error div as the body and leaves the status code untouched. Several handlers write
	 * a page right after it, so the error shows above that page.
	 */
	@SneakyThrows(IOException.class)
	public static void sendError(HttpServletResponse response, String message) {
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, message, Ressources.CSS_CLASS.ERROR_MSG));
	}

	public static void writeError(HttpServletResponse response, String message) { sendError(response, message); }

	/** Progress of an upload started with the request parameter uuid (see writeServerUploadPage). */
	public void handleSessionRequest(HttpServletRequest req, HttpServletResponse resp) { sendJson(resp, server.getProgress(req.getParameter("uuid"))); }

	/** The user form posting saveuser (uidtoedit: the uid of the login edited, empty for a new one), a message as error. */
	@SneakyThrows(IOException.class)
	public static void writeUserForm(HttpServletResponse resp, LoginID user, String message) {
		// A stored password beginning with "sha:" is shown as five asterisks, any other as it is,
		// and null as an empty field.
		String password = user.getPassword() == null ? "" : user.getPassword().startsWith("sha:") ? "*****" : user.getPassword();
		// The heading reads USER_NEW when the login has no uid yet, USER_EDIT otherwise.
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>")
				.append(Ressources.texts.get(EmptyChecks.isEmpty(user.getUid()) ? "USER_NEW" : "USER_EDIT")).append("</h1>\n");
		if (message != null)
			b.append(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, message, Ressources.CSS_CLASS.ERROR_MSG)).append('\n');
		// The hidden uidtoedit field carries the uid the form was opened with, separate from the
		// editable uid field.
		b.append("<form action=\"SurveyServlet\" method=\"POST\" name=\"saveuser\">\n<input type=\"hidden\" name=\"action\" value=\"saveuser\">\n")
				.append(field(null, "hidden", "uidtoedit", user.getUid())).append("<table class=\"default_table\">\n")
				.append(field("TXT_COMPANY", "text", "ucompany", user.getCompany())).append(field("TXT_NAME", "text", "uname", user.getName()))
				.append(field("TXT_PASSWORD", "password", "upassword", password)).append(field("TXT_ID", "text", "uid", user.getUid()))
				.append("<tr><td>").append(Ressources.texts.get("TXT_USERROLE")).append("</td><td><select name=\"uaccess\">");
		// Only the role equal to the login's role is marked selected; with a null role none is,
		// and the browser shows the first option.
		for (USERROLE role : USERROLE.values())
			b.append("<option value=\"").append(role).append(role == user.getRole() ? "\" selected>" : "\">").append(role.getDescription()).append("</option>");
		b.append("</select></td></tr>\n").append(field("TXT_API_KEY", "text", "uapikey", user.getApiKey()))
				.append("<tr><th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('saveuser');\" value=\"")
				.append(Ressources.texts.get("TXT_SAVE")).append("\"></th></tr>\n</table>\n</form>\n</div>\n");
		resp.getWriter().write(b.toString());
	}

	/**
	 * The value is HTML-escaped and null becomes empty. Without a label only the input and a line
	 * break are returned, as hidden fields need; with one, a table row whose label text is looked
	 * up by key.
	 */
	private static String field(String label, String type, String name, String value) {
		String input = "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + (value == null ? "" : SurveyServer.escapeHtml(value)) + "\">";
		return label == null ? input + "\n" : "<tr><td>" + Ressources.texts.get(label) + "</td><td>" + input + "</td></tr>\n";
	}

	public static void writeUserError(HttpServletResponse resp, LoginID user, String message) { writeUserForm(resp, user, message); }
	/** serverinfo: the service's release, state, edition and licensee, and its interviews, as JSON. */
	public void sendServiceStatus(HttpServletResponse resp) {
		// A LinkedHashMap keeps the keys in this order in the JSON.
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("release", Ressources.getVersionInfo());
		status.put("active", server.isServerActive());
		// The edition text depends only on whether a licensee is set.
		status.put("edition", Ressources.texts.get(server.getLicensee() == null ? "TXT_VERSION_DEMO" : "TXT_VERSION_FULL"));
		status.put("licensee", server.getLicensee());
		status.put("interviews_total", server.getRegistry().getTotalInterviews());
		status.put("interviews_current", server.getRegistry().getCurrentInterviews());
		sendJson(resp, status);
	}
	/** serverstatusdata: the counts, the memory and the running interviews of the login's surveys by "alias caseid". */
	public void sendServerStatus(HttpServletResponse resp, LoginID login) {
		// Memory figures are in MiB by shifting out 20 bits: 268435456 bytes >> 20 gives "256M";
		// used memory is total minus free.
		Runtime r = Runtime.getRuntime();
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("interviews_total", server.getRegistry().getTotalInterviews());
		status.put("interviews_current", server.getRegistry().getCurrentInterviews());
		status.put("mem_total", (r.totalMemory() >> 20) + "M");
		status.put("mem_used", ((r.totalMemory() - r.freeMemory()) >> 20) + "M");
		// Only interviews of surveys this login can access are listed; the registry hands out a
		// copy, so iterating needs no lock.
		List<String> surveys = Arrays.asList(server.getPrimaryAccess().getAccess(login).getSurveys());
		Map<String, Map<String, Object>> interviews = new LinkedHashMap<>();
		for (CaseView view : server.getRegistry().getActiveCases()) {
			if (surveys.contains(view.getSurvey())) {
				Map<String, Object> interview = new LinkedHashMap<>();
				interview.put("survey", view.getSurvey());
				interview.put("lfd", view.getLfd());
				interview.put("respid", view.getRespid());
				interview.put("screen", view.getScreenName());
				interview.put("state", view.getState());
				// lastAccess is formatted with the shared Ressources.timestampFormat.
				interview.put("lastAccess", Ressources.timestampFormat.format(new Date(view.getLastAccess())));
				// Keyed by "survey lfd"; a later view with the same survey and case number
				// replaces an earlier one in the map.
				interviews.put(view.getSurvey() + " " + view.getLfd(), interview);
			}
		}
		status.put("interviews", interviews);
		sendJson(resp, status);
	}

	/** getserverlog: the server log for display. */
	public void sendAdminInfo(HttpServletResponse resp) { writeLog(resp, server.getPrimaryAccess().getServerLog(), Ressources.texts.get("ERR_UNKNOWN")); }

	/** A copy of a log shown (and deleted), or the error when there is none. */
	@SneakyThrows(IOException.class)
	private static void writeLog(HttpServletResponse resp, File log, String error) {
		// With no log file only the error div is written.
		if (log == null) {
			sendError(resp, error);
			return;
		}
		// The whole file is read as UTF-8 and escaped inside a pre block; deletion follows the
		// write, so a failed read leaves the file where it was.
		resp.getWriter().write("<pre>" + SurveyServer.escapeHtml(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)) + "</pre>");
		log.delete();
	}
	/** dolicense: validates the key entered (parameter key) and says whether it was accepted. */
	@SneakyThrows(IOException.class)
	public void handleLicense(HttpServletRequest req, HttpServletResponse resp) {
		String key = req.getParameter("key");
		// An empty key is refused without calling activateLicense.
		if (EmptyChecks.isEmpty(key) || !server.activateLicense(key)) {
			sendError(resp, Ressources.texts.get("TXT_INVALID_KEY"));
			return;
		}
		// On success the full-version text is shown together with the server's expiration text.
		resp.getWriter().write(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("TXT_VERSION_FULL")
				+ " -> " + server.getExpirationText(), Ressources.CSS_CLASS.SUCCESS_MSG));
	}
	/** start: links that start the survey, as a test interview and for a respondent id used once (s) or more often (m). */
	@SneakyThrows(IOException.class)
	public void startSurvey(HttpServletResponse resp, String survey) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		if (settings == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		// The link is written into HTML, hence &amp; as separator; the survey name is URL-encoded
		// and the idmode letter is appended per link (t, s or m).
		String link = "SurveyServlet?action=startsurvey&amp;survey=" + URLEncoder.encode(survey, "UTF-8") + "&amp;idmode=";
		// The respondent parameter name comes from the settings and is left ending in "=" for an
		// id to be added. Example: with parameter rid the single-use link ends
		// "idmode=s&amp;rid=".
		String respid = "&amp;" + settings.getIdParameter() + "=";
		// page() opens a div that the closing "</div>" at the end of this string closes.
		resp.getWriter().write(page("BUTTON_START", survey, null) + "<a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.MENU_BUTTON) + "\" target=\"_blank\" href=\"" + link + "t\">"
				+ Ressources.createTag(Ressources.DOM_ELEMENT.SPAN, Ressources.texts.get("START_TEST"), Ressources.CSS_CLASS.NONE)
				+ "</a>\n<table class=\"default_table\">\n<tr><td>" + Ressources.texts.get("START_LINK_SINGLE") + "</td><td>" + link + "s" + respid
				+ "</td></tr>\n<tr><td>" + Ressources.texts.get("START_LINK_MULTI") + "</td><td>" + link + "m" + respid + "</td></tr>\n</table>\n</div>\n");
	}

	/** status: the interviews (filled from serverstatusdata) to freeze or observe, and the admin's logs. */
	@SneakyThrows(IOException.class)
	public void showStatus(HttpServletResponse resp, LoginID login) {
		// The interviews table gets only its header here; its rows are added in the browser by the
		// script started at the end.
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get("BUTTON_STATUS"))
				.append("</h1>\n<div id=\"serverstatus\"></div>\n<form action=\"SurveyServlet\" method=\"POST\" name=\"freezeinterviews\">\n")
				.append("<input type=\"hidden\" name=\"action\" value=\"freezeinterviews\">\n<table class=\"default_table\" id=\"interviews\">\n<tr><th></th>");
		for (String column : new String[] { "MENU_SURVEY", "SA_CASE", "SA_RESPID", "SA_SCREEN", "TXT_STATUS", "SA_LAST_ACCESS" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("<th></th></tr>\n</table>\n<input type=\"button\" onclick=\"showInFrame('freezeinterviews');\" value=\"")
				.append(Ressources.texts.get("SA_FREEZE")).append("\">\n</form>\n<div id=\"observer\"></div>\n");
		// Only admins see the log links; the last one loads the server log into the observer div.
		if (login.isAdmin())
			b.append("<a href=\"SurveyServlet?action=downloadserverlog\">").append(Ressources.texts.get("SA_SERVER_LOG"))
					.append("</a> <a href=\"SurveyServlet?action=downloadrequestlog\">").append(Ressources.texts.get("SA_REQUEST_LOG"))
					.append("</a> <a onclick=\"$('#observer').load('SurveyServlet?action=getserverlog');\">").append(Ressources.texts.get("SA_SHOW_SERVER_LOG")).append("</a>\n");
		resp.getWriter().write(b.append("<script type=\"text/javascript\">GUI.status.load('").append(Ressources.texts.get("SA_OBSERVE"))
				.append("');</script>\n</div>\n").toString());
	}

	/** doc: the documentation page, templates/gui/documentation.html. */
	@SneakyThrows(IOException.class)
	public void showDocumentation(HttpServletResponse resp) {
		// A null survey asks readTemplate for a template not bound to any survey.
		HtmlBuffer doc = server.getPrimaryAccess().readTemplate(null, "gui/documentation.html");
		if (doc == null)
			sendError(resp, Ressources.texts.get("ERR_READ_FILE") + " [documentation.html]");
		else
			doc.writeTo(resp.getWriter());
	}

	/** createsurvey: a new survey folder (parameter surveyname) with settings (title) and a script of one screen. */
	public void createSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID login, boolean create) {
		String survey = req.getParameter("surveyname");
		RessourceAccess ra = server.getPrimaryAccess();
		// The name must match respIdPattern and must not name an existing survey; a null name
		// fails both checks.
		if (survey == null || !Ressources.respIdPattern.matcher(survey).matches() || ra.surveyExists(survey)) {
			// A name that matches the pattern can only have failed because the survey exists, so
			// the message picks ERR_SURVEY_EXISTS; otherwise the character restriction. The survey
			// manager is written below the error.
			sendError(resp, Ressources.texts.get(survey != null && Ressources.respIdPattern.matcher(survey).matches() ? "ERR_SURVEY_EXISTS" : "MSG_CHAR_RESTRICTION"));
			showSurveyManager(req, resp, login, false);
			return;
		}
		SurveySettings settings = new SurveySettings();
		settings.setTitle(req.getParameter("title"));
		// A creator who is not an admin is added to the new survey's users.
		if (!login.isAdmin())
			settings.getUsers().add(login.getUid());
		// The folder is created before the settings and the script are saved into it.
		new File(ra.getSurveyRoot(), survey).mkdirs();
		ra.saveSurveySettings(survey, settings);
		// The starting script has four lines: a text question welcome whose text is the survey
		// name, a screen start showing it and a block main holding that screen.
		ra.saveTextFile(survey, "skript.q", new HtmlBuffer(new String[] { "textQ welcome;", "text \"" + survey + "\";",
				"screen start = (welcome);", "block main = (start);" }));
		ra.log(LOGLEVEL.INFO, survey, "created by " + login.getUid());
		writeSurveyPage(resp, login, survey, Ressources.texts.get("SM_CREATED"));
	}

	/** importsurvey: the survey package posted as file (multipart) unpacked as survey surveyname. */
	@SneakyThrows({ IOException.class, ServletException.class })
	public void importSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID login) {
		// A request that is not multipart gives a null part, so imported stays false; the
		// temporary file is still created and deleted.
		Part part = SurveyServer.isMultipartRequest(req) ? req.getPart("file") : null;
		File file = File.createTempFile("import", ".qp");
		// The && chain calls importSurvey only after the upload was written to the temporary file.
		boolean imported = part != null && FileUtils.writeToFile(file, part.getInputStream(), null)
				&& server.getPrimaryAccess().importSurvey(login, file, req.getParameter("surveyname"), true);
		file.delete();
		if (!imported)
			sendError(resp, Ressources.texts.get("ERR_IMPORT"));
		// The manager page follows in both cases, with the imported notice only on success.
		showSurveyManager(req, resp, login, imported);
	}

	public void clearOwner(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) { setOwner(resp, login, survey, null); }

	public void makeOwner(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) { setOwner(resp, login, survey, login.getUid()); }

	private void setOwner(HttpServletResponse resp, LoginID login, String survey, String owner) {
		// Without settings nothing is saved and writeSurveyPage, given a null message, answers
		// with ERR_SURVEY_NEXISTS.
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		if (settings != null) {
			settings.setOwner(owner);
			server.getPrimaryAccess().saveSurveySettings(survey, settings);
		}
		writeSurveyPage(resp, login, survey, settings == null ? null : Ressources.texts.get("UA_SAVED"));
	}

	/** exportsurvey: the survey package (texts, media, table folder, settings, quotas, respondent ids) as <survey>.qp. */
	@SneakyThrows(IOException.class)
	public void exportSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		File zip = File.createTempFile("export", ".zip");
		// zipSurvey reports whether the package was made; on false the error is sent.
		if (!server.getPrimaryAccess().zipSurvey(zip, survey, new UploadOptions(survey, true, true, false, true, true, true, false), true)) {
			sendError(resp, Ressources.texts.get("SU_ERR_ZIP_EMPTY"));
			return;
		}
		// The finally block deletes the temporary zip after sending, also when sending throws.
		try {
			SurveyServer.sendFileAttachment(resp, zip, survey + ".qp");
		} finally {
			zip.delete();
		}
	}

	/** exportjson: the survey as JSON, its settings and the screens of its script with their questions. */
	public void exportJson(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		if (settings == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		// The script is compiled to read its screens and questions.
		Navigator navigator = navigator(survey);
		List<Map<String, Object>> screens = new LinkedList<>();
		for (Screen screen : navigator.getScreens().values()) {
			List<Map<String, String>> questions = new LinkedList<>();
			// The type of each question is the simple name of its Java class.
			for (SurveyQuestion question : screen.getQuestions().values()) {
				Map<String, String> q = new LinkedHashMap<>();
				q.put("name", question.getName());
				q.put("type", question.getClass().getSimpleName());
				questions.add(q);
			}
			Map<String, Object> s = new LinkedHashMap<>();
			s.put("name", screen.getName());
			s.put("questions", questions);
			screens.add(s);
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("survey", survey);
		// The settings object is serialized whole by Gson.
		json.put("settings", settings);
		json.put("screens", screens);
		sendJson(resp, json);
	}

	/** userassign: the users, checked where they may work on the survey (access), posting saveuserassign. */
	@SneakyThrows(IOException.class)
	public void showUserAssign(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		if (settings == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		// The form userassign posts saveuserassign with the survey as hidden field.
		StringBuilder b = page("TITLE_USER_ASSIGN", survey, null).append(form("userassign", "saveuserassign", survey, false))
				.append("<table class=\"default_table\">\n<tr><th></th>");
		for (String column : new String[] { "TXT_ID", "TXT_COMPANY", "TXT_NAME", "TXT_USERROLE" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("</tr>\n");
		for (LoginID user : server.getPrimaryAccess().getUsers()) {
			// Each user's checkbox is named access with the escaped uid as value; it is checked
			// when the uid is among the survey's users, and only checked boxes are posted.
			b.append("<tr><td><input type=\"checkbox\" name=\"access\" value=\"").append(SurveyServer.escapeHtml(user.getUid()))
					.append(settings.getUsers().contains(user.getUid()) ? "\" checked></td>" : "\"></td>");
			for (String value : new String[] { user.getUid(), user.getCompany(), user.getName(), String.valueOf(user.getRole()) })
				b.append("<td>").append(SurveyServer.escapeHtml(value)).append("</td>");
			b.append("</tr>\n");
		}
		resp.getWriter().write(b.append("</table>\n").append(button("userassign", "", "TXT_SAVE")).append("</div>\n").toString());
	}

	/** getsurveylog: the survey's log for display. */
	public void sendSurveyLog(HttpServletResponse resp, String survey) {
		writeLog(resp, server.getPrimaryAccess().getSurveyLog(survey), Ressources.texts.get("ERR_READ_FILE") + " [survey.log]");
	}

	/** The survey page of the admin menu's edit button. */
	public void showEditor(HttpServletResponse resp, LoginID login, String survey, String message) { writeSurveyPage(resp, login, survey, message); }

	/** new: the forms that create a survey (createsurvey) and import a survey package (importsurvey). */
	@SneakyThrows(IOException.class)
	public void showSurveyManager(HttpServletRequest req, HttpServletResponse resp, LoginID login, boolean imported) {
		// The heading of the survey manager page; the notice follows only after an import.
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get("BUTTON_SURVEY_MANAGER")).append("</h1>\n");
		if (imported)
			b.append(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("MSG_SURVEY_IMPORTED"), Ressources.CSS_CLASS.INFO_MSG)).append('\n');
		// Two forms: createsurvey posted through showInFrame, and importsurvey, multipart because
		// it carries a file, posted through GUI.upload.
		b.append(form("createsurvey", "createsurvey", null, false)).append("<table class=\"default_table\">\n<tr><th colspan=\"2\">")
				.append(Ressources.texts.get("SM_NEW")).append("</th></tr>\n").append(field("TXT_NAME", "text", "surveyname", null))
				.append(field("SET_TITLE", "text", "title", null)).append("</table>\n").append(button("createsurvey", "", "TXT_SAVE"))
				.append(form("importsurvey", "importsurvey", null, true)).append("<table class=\"default_table\">\n<tr><th colspan=\"2\">")
				.append(Ressources.texts.get("SM_IMPORT")).append("</th></tr>\n").append(field("TXT_NAME", "text", "surveyname", null))
				.append(field("TXT_FILE", "file", "file", null)).append("</table>\n<input type=\"button\" onclick=\"GUI.upload(this.form);\" value=\"")
				.append(Ressources.texts.get("TXT_SAVE")).append("\">\n</form>\n</div>\n");
		resp.getWriter().write(b.toString());
	}

	/** The survey page with why archiving was refused (the survey's owner, adminName, holds it). */
	public void showArchiveRefusal(HttpServletResponse resp, LoginID login, String survey, String adminName) {
		// The owner part is added only when adminName is set, and it is escaped.
		writeSurveyPage(resp, login, survey, Ressources.texts.get("ERR_ARCHIVE")
				+ (EmptyChecks.isEmpty(adminName) ? "" : " " + Ressources.texts.get("SET_OWNER") + ": " + SurveyServer.escapeHtml(adminName)));
	}

	/** A link to SurveyServlet?query whose answer is shown in the content frame, or downloaded. */
	private static String link(String query, String text, boolean inFrame) {
		// The query must already use &amp; as separator. In-frame links get only an onclick and no
		// href; the others are plain links, as downloads need.
		String url = "SurveyServlet?" + query;
		return (inFrame ? "<a onclick=\"GUI.browse('" + url + "');\">" : "<a href=\"" + url + "\">") + text + "</a>\n";
	}

	private static String checkbox(String label, String name, boolean checked) {
		// An unchecked box is not posted at all, so a handler sees the name only when the box was
		// checked.
		return "<tr><td>" + Ressources.texts.get(label) + "</td><td><input type=\"checkbox\" name=\"" + name + (checked ? "\" checked>" : "\">") + "</td></tr>\n";
	}

	private static String form(String name, String action, String survey, boolean multipart) {
		// Opens a form and leaves it open; button() or an explicit "</form>" closes it. The action
		// and the survey, when given, go in hidden fields.
		return "<form action=\"SurveyServlet\" method=\"POST\"" + (multipart ? " enctype=\"multipart/form-data\"" : "") + " name=\"" + name + "\">\n"
				+ field(null, "hidden", "action", action) + (survey == null ? "" : field(null, "hidden", "survey", survey));
	}

	private static String button(String form, String sub, String label) {
		// Closes the form it follows. sub goes as second argument to showInFrame, e.g.
		// "setsettings" or "reset" on the survey page.
		return "<input type=\"button\" onclick=\"showInFrame('" + form + "', '" + sub + "');\" value=\"" + Ressources.texts.get(label) + "\">\n</form>\n";
	}

	/**
	 * The survey page: its settings form (setsurveysettings with setsettings; server for admins only), the reset form, the
	 * owner, links to its files, users, logs, exports, archive and backups, its table folder and the delete form.
	 */
	@SneakyThrows(IOException.class)
	public void writeSurveyPage(HttpServletResponse resp, LoginID login, String survey, String message) {
		// A null login is allowed; it leaves out the server field and the owner check.
		RessourceAccess ra = server.getPrimaryAccess();
		SurveySettings s = ra.getSurveySettings(survey);
		if (s == null) {
			// Without settings the given message replaces the not-exists text.
			sendError(resp, message == null ? Ressources.texts.get("ERR_SURVEY_NEXISTS") : message);
			return;
		}
		// uid is null without a login, so the make-owner link then shows whenever an owner is
		// unset or set.
		String surveyQuery = "&amp;survey=" + URLEncoder.encode(survey, "UTF-8"), uid = login == null ? null : login.getUid();
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get("TITLE_SURVEY_SETTINGS")).append(" (")
				.append(SurveyServer.escapeHtml(survey)).append(")</h1>\n");
		if (!EmptyChecks.isEmpty(message))
			b.append(Ressources.createTag(Ressources.DOM_ELEMENT.SPAN, message, Ressources.CSS_CLASS.TITLE_INFO)).append('\n');
		// The status select posts 1 for active and 0 for inactive; the inactive option is selected
		// when the survey is not active.
		b.append(form("surveysettings", "setsurveysettings", survey, false))
				.append("<table class=\"default_table\">\n<tr><td>").append(Ressources.texts.get("TXT_STATUS"))
				.append("</td><td><select name=\"status\"><option value=\"1\">").append(Ressources.texts.get("TXT_ACTIVE")).append("</option><option value=\"0\"")
				.append(s.isActive() ? ">" : " selected>").append(Ressources.texts.get("INACTIVE")).append("</option></select></td></tr>\n")
				.append(field("SET_VERSION", "text", "version", s.getVersion() == null ? null : s.getVersion().toString()))
				.append(field("SET_TITLE", "text", "title", s.getTitle())).append(checkbox("SET_IDTESTMODE", "idtestmode", s.isIdTestMode()))
				.append(checkbox("SET_IDUNKNOWN", "idunknown", s.isIdUnknown())).append(checkbox("SET_USECOOKIES", "usecookies", s.isUseCookies()))
				.append(field("SET_IDURLNAME", "text", "idurlname", s.getIdUrlName())).append("<tr><td>").append(Ressources.texts.get("SET_CAPIMODE"))
				.append("</td><td><select name=\"capimode\"><option value=\"\"></option>");
		// The empty option comes first, so a survey without a CAPI mode shows it as chosen.
		for (CAPI_INTERVIEW_MODE mode : CAPI_INTERVIEW_MODE.values())
			b.append("<option").append(mode == s.getCapiMode() ? " selected>" : ">").append(mode).append("</option>");
		// Only admins get the server field.
		b.append("</select></td></tr>\n").append(field("SET_CAPISYNCMODE", "text", "capisyncmode", s.getCapiSyncMode()))
				.append(field("SET_CAPISYNCAPIKEY", "text", "capisyncapikey", s.getCapiSyncApiKey()))
				.append(login != null && login.isAdmin() ? field("SET_SERVER", "text", "server", s.getServer()) : "")
				.append(field("SET_TAGS", "text", "tags", s.getTags())).append("</table>\n").append(button("surveysettings", "setsettings", "TXT_SAVE"));
		// The reset form starts with sure unchecked and backup checked.
		b.append(form("surveyreset", "setsurveysettings", survey, false))
				.append("<table class=\"default_table\">\n").append(checkbox("TXT_YES_SURE", "sure", false)).append(checkbox("SU_BACKUP", "backup", true))
				.append("</table>\n").append(button("surveyreset", "reset", "SET_RESET"));
		// The make-owner link shows when there is no owner or another one, the clear link whenever
		// an owner is set.
		b.append("<p>").append(Ressources.texts.get("SET_OWNER")).append(": ").append(s.getOwner() == null ? "-" : SurveyServer.escapeHtml(s.getOwner())).append('\n')
				.append(s.getOwner() == null || !s.getOwner().equals(uid) ? link("action=makeowner" + surveyQuery, Ressources.texts.get("SET_MAKE_OWNER"), true) : "")
				.append(s.getOwner() == null ? "" : link("action=clearowner" + surveyQuery, Ressources.texts.get("SET_CLEAR_OWNER"), true)).append("</p>\n<p>");
		String[][] links = { { "translation", "BUTTON_TRANSLATION" }, { "filemenu", "TITLE_FILEMENU" }, { "userassign", "TITLE_USER_ASSIGN" }, { "getsurveylog", "SET_SHOW_SURVEY_LOG" },
				{ "archivesurvey", "SET_ARCHIVE" }, { "editreporting", "TITLE_REPORTING" }, { "downloadsurveylog", "SET_SURVEY_LOG" }, { "getlogfile", "SET_CASE_HISTORY" },
				{ "exportsurvey", "SET_EXPORT" }, { "exportjson", "SET_EXPORT_JSON" }, { "downloadarchive", "SET_DOWNLOAD_ARCHIVE" } };
		// The first six links, translation up to editreporting, open in the content frame; from
		// downloadsurveylog on they are plain links. Example: i = 5 frame, i = 6 plain.
		for (int i = 0; i < links.length; i++)
			b.append(link("action=" + links[i][0] + surveyQuery, Ressources.texts.get(links[i][1]), i < 6));
		b.append("</p>\n<p>").append(Ressources.texts.get("SET_BACKUPS")).append(":\n");
		// One download link per backup name returned by getBackupNames.
		for (String backup : ra.getBackupNames(survey))
			b.append(link("action=downloadbackup" + surveyQuery + "&amp;filename=" + backup, backup, false));
		b.append("</p>\n").append(form("gtcfileupload", "gtcfileupload", survey, true)).append("<p>").append(Ressources.texts.get("SU_GTCFOLDER")).append(":\n");
		// Table folder files get a link each, URL-encoded in the query and escaped in the text.
		for (String file : ra.listFiles(survey, "gtc").getLines())
			b.append(link("action=getfile" + surveyQuery + "&amp;location=gtc&amp;filename=" + URLEncoder.encode(file, "UTF-8"), SurveyServer.escapeHtml(file), false));
		// The file input posts its form through GUI.upload as soon as a file is chosen; the delete
		// form also asks for the login fields.
		b.append("<input type=\"file\" name=\"file\" onchange=\"GUI.upload(this.form);\"></p>\n</form>\n").append(form("deletesurvey", "deletesurvey", survey, false))
				.append(LoginID.loginFieldsHtml()).append('\n').append(button("deletesurvey", "", "SET_DELETE")).append("</div>\n");
		resp.getWriter().write(b.toString());
	}

	/** The survey page after a file was opened or a table file uploaded; without the login the server field is left out. */
	public void writeSurveyPage(HttpServletResponse resp, String survey, String message, boolean gtc) { writeSurveyPage(resp, null, survey, message); }

	/** The survey page with the message (saveuserassign). */
	public void writeMessage(HttpServletResponse resp, LoginID login, String survey, String message) { writeSurveyPage(resp, login, survey, message); }

	/** The documentation page after a file of the documentation folder was opened. */
	public void writeOverview(HttpServletResponse resp) { showDocumentation(resp); }

	/** gtcfileupload: the file posted (multipart) stored in the survey's table folder. */
	@SneakyThrows({ IOException.class, ServletException.class })
	public void uploadGtcFile(HttpServletRequest req, HttpServletResponse resp, String survey) {
		// A missing part gives ERR_NO_SELECTION; otherwise the whole file is read into memory and
		// saved under the name getFileName reads from the part.
		Part part = SurveyServer.isMultipartRequest(req) ? req.getPart("file") : null;
		if (part != null)
			server.getPrimaryAccess().saveSurveyFile(survey, "gtc", SurveyServer.getFileName(part), part.getInputStream().readAllBytes());
		writeSurveyPage(resp, survey, Ressources.texts.get(part == null ? "ERR_NO_SELECTION" : "UA_SAVED"), true);
	}

	/** editcase: the stored values of a case (lfd), each in a form posting savevariable */
	public void editCase(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) { writeCase(resp, survey, req.getParameter("lfd"), null); }

	/** editnative: the stored cases, to edit or delete */
	public void editNative(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) { writeCases(resp, survey, false, null); }

	/** editdeletednative: the deleted cases, to recover */
	public void editDeletedNative(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) { writeCases(resp, survey, true, null); }

	/** deletecase: the case lfd moved to the deleted ones, as deletecases does */
	public void deleteCase(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) { deleteCases(req, resp, login, survey); }

	/** deletecases: the cases chosen (lfd, several) moved to the deleted ones (data/deleted); the cases again */
	public void deleteCases(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		// Without any lfd parameter nothing is deleted and the count stays 0.
		String[] lfds = req.getParameterValues("lfd");
		int count = 0;
		for (String lfd : lfds == null ? new String[0] : lfds)
			count += server.getPrimaryAccess().deleteCase(survey, lfd, false) ? 1 : 0;
		// The log line lists every posted case number, including those deleteCase did not move.
		if (count > 0)
			server.getPrimaryAccess().log(LOGLEVEL.INFO, survey, "cases " + String.join(" ", lfds) + " deleted by " + login.getUid());
		// The count is shown above the stored cases.
		writeCases(resp, survey, false, count + " " + Ressources.texts.get("CE_DELETED"));
	}

	/** recovercase: a deleted case (lfd) back among the stored ones; the deleted cases again */
	public void updateCases(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		String lfd = req.getParameter("lfd");
		// The same deleteCase call with its flag set to true; a missing lfd gives
		// ERR_NO_SELECTION.
		boolean recovered = lfd != null && server.getPrimaryAccess().deleteCase(survey, lfd, true);
		if (recovered)
			server.getPrimaryAccess().log(LOGLEVEL.INFO, survey, "case " + lfd + " recovered by " + login.getUid());
		writeCases(resp, survey, true, Ressources.texts.get(recovered ? "CE_RECOVERED" : "ERR_NO_SELECTION"));
	}

	/** savevariable: the value (value) of a variable (name) of a stored case (lfd) changed; the case again */
	public void saveVariable(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		RessourceAccess ra = server.getPrimaryAccess();
		String lfd = req.getParameter("lfd"), name = req.getParameter("name"), value = req.getParameter("value");
		// The case number must be all digits before the case is loaded; anything else gives a null
		// record.
		CaseRecord record = lfd == null || !lfd.matches("\\d+") ? null : ra.loadCase(survey, null, lfd, false, true);
		boolean saved = false;
		if (record != null && record.getData() != null && value != null) {
			// Every variable of that name takes the value; saved becomes true when at least one
			// matched.
			for (DataEntity variable : record.getData().getVariables()) {
				if (variable.getName().equals(name)) {
					variable.setValue(value);
					saved = true;
				}
			}
			// Question states of the same name take the value too, but a match here alone does not
			// count as saved.
			for (Iterator<DataEntity> states = record.getData().getQuestionStates(); states.hasNext();) {
				DataEntity state = states.next();
				if (state.getName().equals(name))
					state.setValue(value);
			}
		}
		// The case is saved and logged only when a variable matched.
		if (saved) {
			ra.saveCase(survey, lfd, record);
			ra.log(LOGLEVEL.INFO, survey, "case " + lfd + ": " + name + "=" + value + " by " + login.getUid());
		}
		// The case page follows, with UA_SAVED or ERR_NO_SELECTION as message.
		writeCase(resp, survey, lfd, Ressources.texts.get(saved ? "UA_SAVED" : "ERR_NO_SELECTION"));
	}

	/** The stored (or the deleted) cases: number, respondent, state, links to edit and delete (or recover) each. */
	@SneakyThrows(IOException.class)
	private void writeCases(HttpServletResponse resp, String survey, boolean deleted, String message) {
		RessourceAccess ra = server.getPrimaryAccess();
		// The title depends on deleted; the form posts deletecases with the checked case numbers.
		StringBuilder b = page(deleted ? "ACTION_editdeletednative" : "ACTION_editnative", survey, message).append(form("cases", "deletecases", survey, false))
				.append("<table class=\"default_table\">\n<tr><th></th>");
		for (String column : new String[] { "SA_CASE", "SA_RESPID", "TXT_STATUS" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("<th></th></tr>\n");
		String surveyQuery = "&amp;survey=" + URLEncoder.encode(survey, "UTF-8") + "&amp;lfd=";
		// The deleted list gets no checkboxes and only recover links; the stored list gets a
		// checkbox, an edit and a delete link per case.
		for (String lfd : ra.getCaseNumbers(survey, null, deleted)) {
			StoredCase stored = ra.loadCase(survey, null, lfd, deleted, false);
			b.append("<tr><td>").append(deleted ? "" : "<input type=\"checkbox\" name=\"lfd\" value=\"" + lfd + "\">").append("</td><td>").append(lfd)
					.append("</td><td>").append(SurveyServer.escapeHtml(stored.getRespid())).append("</td><td>").append(stored.getState()).append("</td><td>")
					.append(deleted ? link("action=recovercase" + surveyQuery + lfd, Ressources.texts.get("CE_RECOVER"), true)
							: link("action=editcase" + surveyQuery + lfd, Ressources.texts.get("CE_EDIT"), true)
									+ link("action=deletecase" + surveyQuery + lfd, Ressources.texts.get("CE_DELETE"), true))
					.append("</td></tr>\n");
		}
		// The deleted list has no delete button, so its form is closed directly.
		b.append("</table>\n").append(deleted ? "</form>\n" : button("cases", "", "TXT_DELETE_SELECTED"));
		resp.getWriter().write(b.append("</div>\n").toString());
	}

	/** The stored values of a case, a form posting savevariable (lfd, name, value) each. */
	@SneakyThrows(IOException.class)
	private void writeCase(HttpServletResponse resp, String survey, String lfd, String message) {
		// The digit check runs here as well, since lfd may come straight from the request.
		CaseRecord record = lfd == null || !lfd.matches("\\d+") ? null : server.getPrimaryAccess().loadCase(survey, null, lfd, false, true);
		if (record == null || record.getData() == null) {
			sendError(resp, Ressources.texts.get("CE_NO_DATA"));
			return;
		}
		StringBuilder b = page("ACTION_editcase", survey + " " + lfd, message).append("<table class=\"default_table\">\n<tr><th>")
				.append(Ressources.texts.get("TXT_NAME")).append("</th><th>").append(Ressources.texts.get("CE_VALUE")).append("</th></tr>\n");
		for (DataEntity variable : record.getData().getVariables()) {
			// Each variable gets its own form named v_<name>, so a save button posts only that
			// variable.
			String form = "v_" + variable.getName();
			b.append("<tr><td>").append(SurveyServer.escapeHtml(variable.getName())).append("</td><td>").append(form(form, "savevariable", survey, false))
					.append(field(null, "hidden", "lfd", lfd)).append(field(null, "hidden", "name", variable.getName()))
					.append(field(null, "text", "value", variable.getValue())).append(button(form, "", "TXT_SAVE")).append("</td></tr>\n");
		}
		resp.getWriter().write(b.append("</table>\n</div>\n").toString());
	}

	/** downloaddata and exportopenmedia (send), rebuilddata (rebuild): the data file, see exportDataExtended */
	public void exportData(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey, boolean send, boolean rebuild) {
		exportDataExtended(req, resp, login, survey, send, rebuild, false);
	}

	/**
	 * The data file of the survey's finished cases with data (<survey>/data/<survey>.dat): a line per case, each variable
	 * of the colmap in its columns, its values formatted by its export format, left-aligned and cut to the width, missing
	 * values as the colmap's missing code (blank without one). As a database table (dbTable, <survey>/data/<survey>.csv):
	 * a header line of the export names, then the same values separated by ';'. The file is sent (send), or written and
	 * offered for download; rebuild also saves the questionnaire page beside it (saveCaseHtml).
	 */
	@SneakyThrows(IOException.class)
	public void exportDataExtended(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey, boolean send, boolean rebuild, boolean dbTable) {
		RessourceAccess ra = server.getPrimaryAccess();
		if (ra.getSurveySettings(survey) == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		Navigator navigator = navigator(survey);
		// The colmap is read from colmap.txt, or built from this navigator and saved when that
		// file is missing.
		Colmap colmap = colmap(survey, navigator, false);
		Map<String, int[]> columns;
		try {
			// Each column entry is int[2]: [0] the 1-based start column, [1] the total width. A
			// colmap that getColumns rejects turns its message into an escaped error.
			columns = colmap.getColumns();
		} catch (IllegalArgumentException e) {
			sendError(resp, Ressources.texts.get("EX_BAD_COLMAP") + " " + SurveyServer.escapeHtml(e.getMessage()));
			return;
		}
		// Without a __missing setting, empty values stay blank.
		String missing = colmap.getSetting("__missing");
		HtmlBuffer lines = new HtmlBuffer();
		StringJoiner header = new StringJoiner(";");
		// The header has one name per column of a variable's export format; an unknown variable
		// uses the colmap name with one column.
		for (String name : columns.keySet()) {
			Question variable = navigator.getVariable(name);
			ExportFormat format = variable == null ? null : variable.getExportFormat();
			String exportName = variable == null ? name : navigator.mapExportName(variable.getExportName());
			// Formats of more than one column get numbered names. Example: export name q5 with 3
			// columns gives q5_1;q5_2;q5_3.
			for (int i = 1; i <= (format == null ? 1 : format.columns); i++)
				header.add(format != null && format.columns > 1 ? exportName + "_" + i : exportName);
		}
		// The header line goes only into the database table.
		if (dbTable)
			lines.add(header.toString());
		List<CaseRecord> cases = new LinkedList<>(ra.getFinishedCases(survey).values());
		// The finished cases are written in the reverse of the order getFinishedCases returns
		// them.
		Collections.reverse(cases);
		for (CaseRecord record : cases) {
			Map<String, String> values = new HashMap<>();
			// Values are looked up per case by variable name; a name missing from the case gives
			// null to formatValue.
			for (DataEntity value : record.getData().getVariables())
				values.put(value.getName(), value.getValue());
			StringBuilder line = new StringBuilder();
			StringJoiner fields = new StringJoiner(";");
			for (Map.Entry<String, int[]> column : columns.entrySet()) {
				Question variable = navigator.getVariable(column.getKey());
				// A variable that is unknown or lacks an export format gives one empty part;
				// otherwise formatValue splits the value into its parts.
				String[] parts = variable == null || variable.getExportFormat() == null ? new String[] { "" } : variable.formatValue(values.get(column.getKey()));
				// Each part gets an equal share of the width, at least 1. Example: width 6 and 3
				// parts give 2 each; width 5 and 2 parts give 2 each, leaving the last column
				// blank.
				int width = Math.max(1, column.getValue()[1] / parts.length);
				for (int i = 0; i < parts.length; i++) {
					// Empty parts take the missing code; line breaks with the spaces around them
					// collapse to one space, so each case stays on one line.
					String value = (parts[i].isEmpty() && missing != null ? missing : parts[i]).replaceAll("\\s*[\\r\\n]+\\s*", " ");
					// A value holding ; or " is quoted with inner quotes doubled, e.g. a"b;c
					// becomes "a""b;c".
					fields.add(value.contains(";") || value.contains("\"") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
					// Start is 0-based: colmap start 10, width 2, part i = 1 gives 9 + 2 = 11.
					int start = column.getValue()[0] - 1 + i * width;
					// The line is padded with spaces up to the field's end, so fields can be
					// placed in any order and gaps stay blank.
					while (line.length() < start + width)
						line.append(' ');
					// Left-aligned, padded and cut to the width: "12345" in width 3 becomes "123",
					// "7" becomes "7  ". Where colmap ranges overlap, the later column overwrites.
					line.replace(start, start + width, String.format("%-" + width + "s", value).substring(0, width));
				}
			}
			lines.add(dbTable ? fields.toString() : line.toString());
		}
		// The file is <survey>/data/<survey>.dat, or .csv for the table; missing folders are
		// created first.
		File file = PathBuilder.build(ra.getSurveyRoot(), survey, "data", survey + (dbTable ? ".csv" : ".dat"));
		file.getParentFile().mkdirs();
		lines.save(file.getPath());
		// The questionnaire page is saved only on rebuild; its result only adds to the message.
		boolean html = rebuild && server.saveCaseHtml(req, survey, new VarIncSettings(null, false, false));
		ra.log(LOGLEVEL.INFO, survey, "data file " + file.getName() + " written for " + login.getUid());
		// With send the file is the response and no page follows.
		if (send) {
			SurveyServer.sendFileAttachment(resp, file, file.getName());
			return;
		}
		// The download link names the file that resolveTextFile returns for the data file.
		File copy = ra.resolveTextFile(file);
		// The header is not counted. Example: 40 cases as a table make 41 lines and the message
		// says 40.
		resp.getWriter().write(page(rebuild ? "ACTION_rebuilddata" : "ACTION_downloaddata", survey, (lines.size() - (dbTable ? 1 : 0)) + " "
				+ Ressources.texts.get("EX_CASES_WRITTEN") + (html ? " " + Ressources.texts.get("EX_HTML_SAVED") : ""))
				.append(link("action=downloadfile&amp;filename=" + URLEncoder.encode(copy.getName(), "UTF-8"), Ressources.texts.get("TXT_DOWNLOAD") + " "
						+ copy.getName(), false)).append("</div>\n").toString());
	}
	/** exportdata (admin menu): a button per data action the login's rights allow; the exports are downloads, the others show in the content frame. */
	@SneakyThrows(IOException.class)
	public void showDataExport(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey, boolean send, boolean rebuild) {
		// downloads are the actions whose answer is a file; they are offered only with the
		// exportdata right.
		List<String> actions = new LinkedList<>(), downloads = Arrays.asList("downloaddata", "exportopenmedia", "exportdbtable", "exportiaddresses");
		if (login.hasRight(USERRIGHT.exportdata)) {
			actions.addAll(downloads);
			actions.add("getcaseid");
		}
		if (login.hasRight(USERRIGHT.viewreporting))
			actions.addAll(Arrays.asList("editnative", "editdeletednative"));
		if (login.hasRight(USERRIGHT.editsurvey))
			actions.addAll(Arrays.asList("rebuilddata", "showid", "editcolmap", "editvarinc"));
		StringBuilder b = page("BUTTON_DATA_EXPORT", survey, null).append(form("dataexport", "", survey, false));
		// Each button first sets the form's action; downloads submit the form normally, the others
		// show their answer in the content frame. The label is ACTION_<action>.
		for (String action : actions)
			b.append("<input type=\"button\" onclick=\"changeFormAction('dataexport', '").append(action)
					.append(downloads.contains(action) ? "'); getForm('dataexport').submit();" : "'); showInFrame('dataexport');")
					.append("\" value=\"").append(Ressources.texts.get("ACTION_" + action)).append("\">\n");
		resp.getWriter().write(b.append("</form>\n</div>\n").toString());
	}
	/** getcaseid: the cases (of the respondent id respid, else all) with respondent, state and the case id of their read-only links */
	@SneakyThrows(IOException.class)
	public void getCaseId(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		RessourceAccess ra = server.getPrimaryAccess();
		StringBuilder b = page("ACTION_getcaseid", survey, null).append("<table class=\"default_table\">\n<tr>");
		for (String column : new String[] { "SA_CASE", "SA_RESPID", "TXT_STATUS", "EX_CASE_ID" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("</tr>\n");
		// An empty respid lists the cases of all respondents.
		for (String lfd : ra.getCaseNumbers(survey, EmptyChecks.isEmpty(req.getParameter("respid")) ? null : req.getParameter("respid"))) {
			StoredCase stored = ra.loadCase(survey, null, lfd, false, false);
			b.append("<tr>");
			// The case id column is CaseKeys.resolve for the case number and survey.
			for (String value : new String[] { lfd, stored.getRespid(), String.valueOf(stored.getState()), CaseKeys.resolve(lfd, survey) })
				b.append("<td>").append(SurveyServer.escapeHtml(value)).append("</td>");
			b.append("</tr>\n");
		}
		resp.getWriter().write(b.append("</table>\n</div>\n").toString());
	}

	/**
	 * The respondent ids of <survey>/ids.json: uploadids and validateids (lines "respid" or "respid;password", posted as file
	 * or as filecontent; a list with a bad line is refused), generateids (num new ids), showid (an id's state, cases and
	 * preload values; without respid the id page), idspagedatatable (the id table of that page as JSON), changerespid
	 * (respid to newrespid, its cases too), removerespid, clearid (its cases deleted, so it is fresh again), downloadsingles
	 * and downloadmultis (the ids with their start links for single or multiple use) and uploadpreloads (the preload file
	 * <survey>/preload.csv: a header line "respid;variable;...", then a line per id).
	 */
	@SneakyThrows(IOException.class)
	public void handleEditAction(SERVLET_ACTION action, HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		RessourceAccess ra = server.getPrimaryAccess();
		SurveySettings settings = ra.getSurveySettings(survey);
		if (settings == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		// entries is the list that gets saved; ids maps each respid to the same IDEntry objects,
		// so changes made through the map land in the saved list.
		List<IDEntry> entries = ra.getIdEntries(survey, true);
		Map<String, IDEntry> ids = new HashMap<>();
		for (IDEntry entry : entries)
			ids.put(entry.respid, entry);
		String respid = req.getParameter("respid"), message = null, error = null;
		switch (action) {
		// Rows are respid, state (fresh when none is recorded), interviewer and "*" for a
		// password; this answer is JSON only and no id page follows.
		case idspagedatatable: {
			List<List<String>> rows = new LinkedList<>();
			Map<String, IDSTATE> states = ra.getIdStates(survey);
			for (IDEntry entry : entries)
				rows.add(Arrays.asList(entry.respid, String.valueOf(states.getOrDefault(entry.respid, IDSTATE.fresh)), entry.interviewer, entry.password == null ? "" : "*"));
			sendJson(resp, Map.of("data", rows));
			return;
		}
		case downloadsingles:
		case downloadmultis: {
			boolean single = action == SERVLET_ACTION.downloadsingles;
			// The lists are plain text, so the absolute request URL and a raw & are used; the
			// respid is URL-encoded per line.
			String link = req.getRequestURL() + "?action=startsurvey&survey=" + URLEncoder.encode(survey, "UTF-8") + "&idmode=" + (single ? "s&" : "m&")
					+ settings.getIdParameter() + "=";
			StringBuilder list = new StringBuilder();
			// The single-use list reads the entries with getIdEntries(survey, false), the
			// multi-use list the ones already loaded.
			for (IDEntry entry : single ? ra.getIdEntries(survey, false) : entries)
				list.append(entry.respid).append(';').append(link).append(URLEncoder.encode(entry.respid, "UTF-8")).append('\n');
			sendText(resp, list.toString(), survey + (single ? "_singles.txt" : "_multis.txt"));
			return;
		}
		case showid:
			// With a respid the id's own page is written; without one the action falls through to
			// the id page.
			if (!EmptyChecks.isEmpty(respid)) {
				writeId(resp, survey, respid, ids.get(respid));
				return;
			}
			break;
		case uploadids:
		case validateids: {
			String text = postedText(req);
			List<String> errors = new LinkedList<>();
			Map<String, String> upload = new LinkedHashMap<>();
			String[] lines = text == null ? new String[0] : text.split("\r?\n");
			for (int i = 0; i < lines.length; i++) {
				// Blank lines are skipped; reported line numbers count from 1 over all lines,
				// blanks included.
				String[] fields = EmptyChecks.splitLine(lines[i]);
				if (lines[i].trim().isEmpty())
					continue;
				// A line is bad with more than two fields, an id not matching respIdPattern, or an
				// id already seen in this upload. Example: "a1;pw;x" is refused.
				if (fields.length > 2 || !Ressources.respIdPattern.matcher(fields[0]).matches() || upload.containsKey(fields[0]))
					errors.add(Ressources.texts.get("ID_BAD_LINE") + " " + (i + 1) + ": " + SurveyServer.escapeHtml(lines[i]));
				else
					upload.put(fields[0], fields.length > 1 && !fields[1].isEmpty() ? fields[1] : null);
			}
			// One bad line refuses the whole list; a list without any id gives ERR_NO_SELECTION.
			if (!errors.isEmpty() || upload.isEmpty())
				error = errors.isEmpty() ? Ressources.texts.get("ERR_NO_SELECTION") : String.join("<br>", errors);
			else if (action == SERVLET_ACTION.validateids)
				message = upload.size() + " " + Ressources.texts.get("ID_VALID");
			else {
				// Known ids keep their entry; a password replaces the stored one only when given,
				// and it is hashed with CryptoUtil.
				for (Map.Entry<String, String> id : upload.entrySet()) {
					IDEntry entry = ids.get(id.getKey());
					if (entry == null)
						entries.add(entry = newId(ids, id.getKey()));
					if (id.getValue() != null)
						entry.password = CryptoUtil.hash(id.getValue());
				}
				message = upload.size() + " " + Ressources.texts.get("ID_IMPORTED");
			}
			break;
		}
		case generateids: {
			String num = req.getParameter("num");
			// num must be 1 to 5 digits after trimming, so at most 99999; anything else gives 0
			// and ID_BAD_NUM, as does "0".
			int count = num != null && num.trim().matches("\\d{1,5}") ? Integer.parseInt(num.trim()) : 0;
			List<String> generated = new LinkedList<>();
			// Random 8-character ids are drawn until count new ones exist; newId adds each to ids,
			// so repeats of existing or just generated ids are drawn again.
			while (generated.size() < count) {
				String id = BlockParser.randomId(8);
				if (!ids.containsKey(id)) {
					entries.add(newId(ids, id));
					generated.add(id);
				}
			}
			if (count == 0)
				error = Ressources.texts.get("ID_BAD_NUM");
			else
				message = count + " " + Ressources.texts.get("ID_GENERATED") + ": " + String.join(" ", generated);
			break;
		}
		case changerespid: {
			String newId = req.getParameter("newrespid");
			// The old id must be known, the new one must match respIdPattern and must not be taken
			// yet.
			if (!ids.containsKey(respid) || newId == null || !Ressources.respIdPattern.matcher(newId).matches() || ids.containsKey(newId)) {
				error = Ressources.texts.get("ID_BAD_CHANGE");
				break;
			}
			for (String lfd : ra.getCaseNumbers(survey, respid)) {
				// For each case of the old id the running views are stopped first, then the case
				// is loaded, rewritten and saved.
				server.stopRunningViews(survey, lfd);
				CaseRecord record = ra.loadCase(survey, null, lfd, false, true);
				// The _respid variable takes the new id; a case without data is saved with only
				// its respondent changed.
				for (DataEntity value : record.getData() == null ? List.<DataEntity>of() : record.getData().getVariables())
					if (value.getName().equals("_respid"))
						value.setValue(newId);
				// The record is rebuilt with the new id and its other parts unchanged.
				ra.saveCase(survey, lfd, new CaseRecord(newId, record.getArguments(), record.getDataString(), record.getState(), record.getData()));
			}
			// The entry is renamed in place, so the saved list has the new id.
			ids.get(respid).respid = newId;
			message = SurveyServer.escapeHtml(respid + " -> " + newId);
			break;
		}
		case removerespid:
			// An unknown respid gives a null lookup, which the list does not hold, so remove
			// returns false and ID_UNKNOWN follows.
			if (!entries.remove(ids.get(respid)))
				error = Ressources.texts.get("ID_UNKNOWN");
			else
				message = Ressources.texts.get("ID_REMOVED") + " " + SurveyServer.escapeHtml(respid);
			break;
		case clearid: {
			// A null respid deletes nothing. clearid is not in the set of actions below, so
			// ids.json stays as it is.
			LinkedList<String> cases = respid == null ? new LinkedList<>() : ra.getCaseNumbers(survey, respid);
			for (String lfd : cases)
				ra.deleteCase(survey, lfd, false);
			// The error shows only when the id is unknown and had no cases.
			if (!ids.containsKey(respid) && cases.isEmpty())
				error = Ressources.texts.get("ID_UNKNOWN");
			else
				message = SurveyServer.escapeHtml(respid) + ": " + ra.getIdState(survey, respid);
			break;
		}
		case uploadpreloads: {
			String text = postedText(req);
			// The text is trimmed before splitting, so leading or trailing blank lines do not
			// count.
			String[] lines = text == null ? new String[0] : text.trim().split("\r?\n");
			int columns = lines.length == 0 ? 0 : EmptyChecks.splitLine(lines[0]).length;
			List<String> errors = new LinkedList<>();
			for (int i = 0; i < lines.length; i++) {
				String[] fields = EmptyChecks.splitLine(lines[i]);
				// A header of fewer than 2 fields makes every line bad; later lines may have fewer
				// fields but not more, and their first field must be a valid id. Example: header
				// "respid;age;city" accepts "x1;30" and refuses "x1;30;B;C".
				if (columns < 2 || fields.length > columns || i > 0 && !Ressources.respIdPattern.matcher(fields[0]).matches())
					errors.add(Ressources.texts.get("ID_BAD_LINE") + " " + (i + 1) + ": " + SurveyServer.escapeHtml(lines[i]));
			}
			// A header and at least one line are needed.
			if (!errors.isEmpty() || lines.length < 2)
				error = errors.isEmpty() ? Ressources.texts.get("ERR_NO_SELECTION") : String.join("<br>", errors);
			else {
				// The accepted lines replace preload.csv, written as UTF-8.
				Files.write(PathBuilder.build(ra.getSurveyRoot(), survey, "preload.csv").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
				message = (lines.length - 1) + " " + Ressources.texts.get("ID_PRELOADS_SAVED");
			}
			break;
		}
		default:
			break;
		}
		// Only these four actions save ids.json, and only without an error.
		if (error == null && EnumSet.of(SERVLET_ACTION.uploadids, SERVLET_ACTION.generateids, SERVLET_ACTION.changerespid, SERVLET_ACTION.removerespid).contains(action)) {
			ra.saveIdEntries(survey, entries);
			ra.log(LOGLEVEL.INFO, survey, action + " by " + login.getUid());
		}
		// The error div is followed by the id page.
		if (error != null)
			sendError(resp, error);
		writeIdPage(resp, survey, message);
	}

	/**
	 * The new entry also goes into ids, so later duplicate checks in the same request find it.
	 */
	private static IDEntry newId(Map<String, IDEntry> ids, String respid) {
		IDEntry entry = new IDEntry();
		entry.respid = respid;
		ids.put(respid, entry);
		return entry;
	}

	/** The text posted as a file (multipart part file), else as filecontent; null when there is none. */
	@SneakyThrows({ IOException.class, ServletException.class })
	private static String postedText(HttpServletRequest req) {
		Part part = SurveyServer.isMultipartRequest(req) ? req.getPart("file") : null;
		// A file part must not be empty; an empty file input falls back to filecontent. Either way
		// null comes back when neither holds anything.
		return part != null && part.getSize() > 0 ? new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : req.getParameter("filecontent");
	}

	/** An id: its state, interviewer, whether it has a password, its cases and its preload values. */
	@SneakyThrows(IOException.class)
	private void writeId(HttpServletResponse resp, String survey, String respid, IDEntry entry) {
		RessourceAccess ra = server.getPrimaryAccess();
		LinkedList<String> cases = ra.getCaseNumbers(survey, respid);
		// An unknown id without cases gives an error followed by the id page.
		if (entry == null && cases.isEmpty()) {
			sendError(resp, Ressources.texts.get("ID_UNKNOWN"));
			writeIdPage(resp, survey, null);
			return;
		}
		StringBuilder b = page("ACTION_showid", survey, null).append("<table class=\"default_table\">\n")
				.append(row("TXT_ID", respid)).append(row("TXT_STATUS", String.valueOf(ra.getIdState(survey, respid))))
				.append(row("ID_INTERVIEWER", entry == null ? null : entry.interviewer)).append(row("TXT_PASSWORD", entry == null || entry.password == null ? "" : "*"));
		for (String lfd : cases)
			b.append(row("SA_CASE", lfd + " " + ra.loadCase(survey, null, lfd, false, false).getState()));
		// The preload values come from getPreloadData; names and values are escaped.
		for (Map.Entry<String, String> value : ra.getPreloadData(survey, respid).entrySet())
			b.append("<tr><td>").append(SurveyServer.escapeHtml(value.getKey())).append("</td><td>").append(SurveyServer.escapeHtml(value.getValue())).append("</td></tr>\n");
		resp.getWriter().write(b.append("</table>\n</div>\n").toString());
	}

	private static String row(String label, String value) {
		// Values are escaped and null is shown as empty.
		return "<tr><td>" + Ressources.texts.get(label) + "</td><td>" + (value == null ? "" : SurveyServer.escapeHtml(value)) + "</td></tr>\n";
	}

	/** The id page: the id table (filled from idspagedatatable), the list form (ids or preload values), the id form and the id lists. */
	@SneakyThrows(IOException.class)
	private void writeIdPage(HttpServletResponse resp, String survey, String message) {
		String surveyQuery = "&amp;survey=" + URLEncoder.encode(survey, "UTF-8");
		StringBuilder b = page("ACTION_showid", survey, message).append("<table class=\"default_table\" id=\"ids\">\n<tr>");
		for (String column : new String[] { "TXT_ID", "TXT_STATUS", "ID_INTERVIEWER", "TXT_PASSWORD" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		// The id table's rows are loaded in the browser by GUI.ids.load for the escaped survey
		// name.
		b.append("</tr>\n</table>\n<script type=\"text/javascript\">GUI.ids.load('").append(SurveyServer.escapeHtml(survey)).append("');</script>\n")
				.append(form("idlist", "uploadids", survey, true)).append("<textarea name=\"filecontent\" rows=\"8\" cols=\"60\"></textarea><br>\n")
				.append(field(null, "file", "file", null));
		// The three buttons share the idlist form and change its action before the upload.
		for (String action : new String[] { "uploadids", "validateids", "uploadpreloads" })
			b.append("<input type=\"button\" onclick=\"changeFormAction('idlist', '").append(action).append("'); GUI.upload(getForm('idlist'));\" value=\"")
					.append(Ressources.texts.get("ACTION_" + action)).append("\">\n");
		b.append("</form>\n").append(form("idedit", "showid", survey, false)).append("<table class=\"default_table\">\n")
				.append(field("TXT_ID", "text", "respid", null)).append(field("ID_NEW", "text", "newrespid", null)).append(field("ID_NUM", "text", "num", "10"))
				.append("</table>\n");
		// The idedit buttons post showid, changerespid, removerespid, clearid or generateids; num
		// starts at 10.
		for (String action : new String[] { "showid", "changerespid", "removerespid", "clearid", "generateids" })
			b.append("<input type=\"button\" onclick=\"changeFormAction('idedit', '").append(action).append("'); showInFrame('idedit');\" value=\"")
					.append(Ressources.texts.get(action.equals("showid") ? "ID_SHOW" : "ACTION_" + action)).append("\">\n");
		b.append("</form>\n<p>").append(link("action=downloadsingles" + surveyQuery, Ressources.texts.get("ACTION_downloadsingles"), false))
				.append(link("action=downloadmultis" + surveyQuery, Ressources.texts.get("ACTION_downloadmultis"), false));
		resp.getWriter().write(b.append("</p>\n</div>\n").toString());
	}

	/** downloadcolmap (download) and editcolmap: the survey's colmap as a file, or in a form posting uploadcolmap */
	@SneakyThrows(IOException.class)
	public void sendSurveyFiles(HttpServletResponse resp, String survey, boolean download) {
		if (server.getPrimaryAccess().getSurveySettings(survey) == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		// colmap is called for the download too, so colmap.txt exists before it is sent.
		Colmap colmap = colmap(survey, null, false);
		if (download)
			SurveyServer.sendFileAttachment(resp, surveyFile(survey, "colmap.txt"), survey + "_colmap.txt");
		else
			writeFileEditor(resp, survey, "ACTION_editcolmap", "uploadcolmap", colmap, null, "downloadcolmap", "rebuildcolmap");
	}

	/** uploadcolmap: the colmap posted (file or filecontent) replaces the survey's; one with a bad line is refused */
	@SneakyThrows(IOException.class)
	public void uploadColmap(HttpServletRequest req, HttpServletResponse resp, String survey) {
		String text = postedText(req), error = null;
		Colmap colmap = new Colmap();
		// A null text leaves the colmap empty, which getColumns then reports as ERR_NO_SELECTION.
		for (String line : text == null ? new String[0] : text.split("\r?\n"))
			colmap.add(line);
		try {
			if (colmap.getColumns().isEmpty())
				error = Ressources.texts.get("ERR_NO_SELECTION");
		} catch (IllegalArgumentException e) {
			error = Ressources.texts.get("EX_BAD_COLMAP") + " " + SurveyServer.escapeHtml(e.getMessage());
		}
		// The colmap is saved only without an error; the editor follows either way and reads the
		// file again.
		if (error == null)
			colmap.save(surveyFile(survey, "colmap.txt").getPath());
		else
			sendError(resp, error);
		sendSurveyFiles(resp, survey, false);
	}

	/** rebuildcolmap: the colmap made anew from the script */
	@SneakyThrows(IOException.class)
	public void rebuildColmap(HttpServletRequest req, HttpServletResponse resp, String survey) {
		// colmap with rebuild true builds the colmap from the script and overwrites colmap.txt.
		writeFileEditor(resp, survey, "ACTION_editcolmap", "uploadcolmap", colmap(survey, null, true), Ressources.texts.get("EX_REBUILT"),
				"downloadcolmap", "rebuildcolmap");
	}

	/** downloadvarinc: the survey's var-inc file */
	@SneakyThrows(IOException.class)
	public void downloadVarinc(HttpServletRequest req, HttpServletResponse resp, String survey) {
		// varinc makes sure varinc.txt exists before it is sent.
		varinc(req, survey, false);
		SurveyServer.sendFileAttachment(resp, surveyFile(survey, "varinc.txt"), survey + "_varinc.txt");
	}

	/** editvarinc: the var-inc file in a form posting editvarinc; the text posted (file or filecontent) is saved first */
	@SneakyThrows(IOException.class)
	public void editVarinc(HttpServletRequest req, HttpServletResponse resp, String survey) {
		String text = postedText(req);
		// Saving comes before varinc reads the file, so the editor shows the text just posted.
		if (text != null)
			Files.writeString(surveyFile(survey, "varinc.txt").toPath(), text, StandardCharsets.UTF_8);
		writeFileEditor(resp, survey, "ACTION_editvarinc", "editvarinc", varinc(req, survey, false), text == null ? null : Ressources.texts.get("UA_SAVED"),
				"downloadvarinc", "rebuildvarinc");
	}

	/** rebuildvarinc: the var-inc file written anew from the script and the colmap (type LEGACY or NORMAL, language) */
	@SneakyThrows(IOException.class)
	public void rebuildVarinc(HttpServletRequest req, HttpServletResponse resp, String survey) {
		writeFileEditor(resp, survey, "ACTION_editvarinc", "editvarinc", varinc(req, survey, true), Ressources.texts.get("EX_REBUILT"),
				"downloadvarinc", "rebuildvarinc");
	}

	/**
	 * Resolves a file directly in the survey's folder.
	 */
	private File surveyFile(String survey, String name) {
		return PathBuilder.build(server.getPrimaryAccess().getSurveyRoot(), survey, name);
	}

	/** The survey's script compiled, as the data exports read it. */
	private Navigator navigator(String survey) {
		// Builds a CaseView with fixed arguments only to reach its compiled Navigator.
		return new CaseView(new RequestContext(null), server, null, survey, "9999", "99990001", "not_used", null, null, false).getNavigator();
	}

	/** The survey's colmap, <survey>/colmap.txt; made from the script (Navigator.createColmap) and saved when there is none, or anew. */
	private Colmap colmap(String survey, Navigator navigator, boolean rebuild) throws IOException {
		File file = surveyFile(survey, "colmap.txt");
		Colmap colmap = new Colmap();
		// An existing file is loaded unless rebuild is set; otherwise the colmap is built from the
		// script and saved, overwriting any old one.
		if (file.isFile() && !rebuild) {
			colmap.load(file.getPath(), null);
			return colmap;
		}
		// A navigator passed in is reused so the script is not compiled twice.
		colmap = (navigator == null ? navigator(survey) : navigator).createColmap();
		colmap.save(file.getPath());
		return colmap;
	}

	/**
	 * The survey's var-inc file, <survey>/varinc.txt; written from the script with the colmap (Navigator.writeVarInc: type
	 * NORMAL orders the questions by screen, else LEGACY by definition; in the language given) when there is none, or anew.
	 */
	private LineBuffer varinc(HttpServletRequest req, String survey, boolean rebuild) throws IOException {
		File file = surveyFile(survey, "varinc.txt");
		LineBuffer lines = new LineBuffer();
		if (file.isFile() && !rebuild) {
			lines.load(file.getPath(), null);
			return lines;
		}
		Navigator navigator = navigator(survey);
		// type "normal", in any case, selects NORMAL, anything else null; an empty language
		// becomes null.
		navigator.writeVarInc(new VarIncSettings("normal".equalsIgnoreCase(req.getParameter("type")) ? Ressources.VARINC_TYPE.NORMAL : null, true, false),
				lines, colmap(survey, navigator, false), EmptyChecks.isEmpty(req.getParameter("language")) ? null : req.getParameter("language"));
		lines.save(file.getPath());
		return lines;
	}

	/** A page editing a survey file: its text in a form posting action (filecontent, or a file), and links to the actions. */
	@SneakyThrows(IOException.class)
	private void writeFileEditor(HttpServletResponse resp, String survey, String title, String action, HtmlBuffer content, String message, String... actions) {
		String surveyQuery = "&amp;survey=" + URLEncoder.encode(survey, "UTF-8");
		// The file text is escaped in the textarea; the form is multipart so a file can replace
		// it.
		StringBuilder b = page(title, survey, message).append(form(action, action, survey, true))
				.append("<textarea name=\"filecontent\" rows=\"25\" cols=\"100\">").append(SurveyServer.escapeHtml(content.toString()))
				.append("</textarea><br>\n").append(field(null, "file", "file", null)).append("<input type=\"button\" onclick=\"GUI.upload(this.form);\" value=\"")
				.append(Ressources.texts.get("TXT_SAVE")).append("\">\n</form>\n<p>");
		for (String link : actions)
			b.append(link("action=" + link + surveyQuery, Ressources.texts.get("ACTION_" + link), !link.startsWith("download")));
		// The var-inc editor also gets a link rebuilding it with type normal.
		if (action.equals("editvarinc"))
			b.append(link("action=rebuildvarinc&amp;type=normal" + surveyQuery, Ressources.texts.get("EX_REBUILD_NORMAL"), true));
		resp.getWriter().write(b.append("</p>\n</div>\n").toString());
	}

	/** The start of a page of a survey: its title (a text key) with the survey, and a message. */
	private static StringBuilder page(String title, String survey, String message) {
		// The div opened here stays open; every caller closes it. The survey is escaped and the
		// message shown as info.
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get(title)).append(" (")
				.append(SurveyServer.escapeHtml(survey)).append(")</h1>\n");
		if (!EmptyChecks.isEmpty(message))
			b.append(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, message, Ressources.CSS_CLASS.INFO_MSG)).append('\n');
		return b;
	}

/**
	 * editquota with edit: the quotas checked (var1..varN; all without one) in a form posting changequota: per quota its
	 * target (<name>), description (<name>_qd_desc) and a number added to its count (<name>_qd_current); summary passed on.
	 */
	@SneakyThrows(IOException.class)
	public void handle(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		List<String> checked = new LinkedList<>();
		// Collects the checked names var1..varN. Example: num 3 with var1=a and var3=c gives [a,
		// c].
		for (int i = 1; i <= BlockParser.toInt(req.getParameter("num")); i++)
			if (req.getParameter("var" + i) != null)
				checked.add(req.getParameter("var" + i));
		StringBuilder b = page("TITLE_QUOTA", survey, null).append(form("changequota", "changequota", survey, false))
				.append(field(null, "hidden", "summary", req.getParameter("summary"))).append("<table class=\"default_table\">\n<tr>");
		for (String column : new String[] { "TXT_NAME", "TXT_DESCRIPTION", "TXT_CURRENT", "QUOTA_ADD_COUNT", "TXT_TARGET" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("</tr>\n");
		// Only the quotas getQuotas returns for the login's uid are listed, all of them when none
		// was checked.
		for (QuotaEntity q : server.getPrimaryAccess().getQuotas(survey, login.getUid()))
			if (checked.isEmpty() || checked.contains(q.name))
				b.append("<tr><td>").append(SurveyServer.escapeHtml(q.name)).append("</td><td>").append(field(null, "text", q.name + "_qd_desc", q.desc))
						.append("</td><td>").append(q.current).append("</td><td>").append(field(null, "text", q.name + "_qd_current", "0"))
						.append("</td><td>").append(field(null, "text", q.name, String.valueOf(q.target))).append("</td></tr>\n");
		resp.getWriter().write(b.append("</table>\n").append(button("changequota", "", "TXT_SAVE")).append("</div>\n").toString());
	}

	/** downloadquota: the quotas the login sees as quotas.txt, a line name target "description" ["users"] each, as uploadquota reads them. */
	public void downloadQuota(HttpServletResponse resp, LoginID login, String survey) {
		StringBuilder b = new StringBuilder();
		// Each line reads name target "description" and, when the quota names users, their list
		// quoted too.
		for (QuotaEntity q : server.getPrimaryAccess().getQuotas(survey, login.getUid()))
			b.append(q.name).append(' ').append(q.target).append(' ').append(quoted(q.desc))
					.append(q.getUsersWithAccess().isEmpty() ? "" : " " + quoted(q.getUsersWithAccess())).append('\n');
		sendText(resp, b.toString(), "quotas.txt");
	}

	/** The text sent as a UTF-8 file named fileName. */
	@SneakyThrows(IOException.class)
	private static void sendText(HttpServletResponse resp, String text, String fileName) {
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("UTF-8");
		// The file name goes into the header unquoted.
		resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
		resp.getWriter().write(text);
	}

	private static String quoted(String text) {
		// Null text is written as "" before escaping with BlockParser.escape.
		return "\"" + BlockParser.escape(text == null ? "" : text) + "\"";
	}

	/** gtctables: a link per table type (showgtctable): the html table shows in the content frame, the others are files. */
	@SneakyThrows(IOException.class)
	public void showReport(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey, String table) {
		String query = "action=showgtctable&amp;survey=" + URLEncoder.encode(survey, "UTF-8") + "&amp;tabletype=";
		// An info message says when the GTC is not accepted.
		StringBuilder b = page("BUTTON_TABLES", survey, server.getPrimaryAccess().isGtcAccepted() ? null : Ressources.texts.get("INFO_NO_GTC")).append("<p>");
		// The html type shows in the content frame, the others are plain links.
		for (GTC_RESULT type : GTC_RESULT.values())
			b.append(link(query + type, Ressources.texts.get("GTC_" + type), type == GTC_RESULT.html));
		resp.getWriter().write(b.append("</p>\n</div>\n").toString());
	}

	/**
	 * showinfomail and sendinfomail: the report mail of the survey (its cases by state, its quotas) to the recipients of
	 * its reporting.json (mailTo), shown with a link to send it, or sent through the server's mail settings (Mailer).
	 */
	@SneakyThrows(IOException.class)
	public void exportReport(HttpServletRequest req, HttpServletResponse resp, String survey, boolean send) {
		RessourceAccess ra = server.getPrimaryAccess();
		ReportingConfig config = ra.getReportingConfig(survey);
		// Without the config or its recipients only the error is sent.
		if (config == null || EmptyChecks.isEmpty(config.getMailTo())) {
			sendError(resp, Ressources.texts.get("ERR_INFOMAIL_NO_RECIPIENT"));
			return;
		}
		// Without a configured subject, the title text with the survey name is used.
		String subject = EmptyChecks.isEmpty(config.getMailSubject()) ? Ressources.texts.get("TITLE_REPORT_MAIL") + " (" + survey + ")" : config.getMailSubject();
		StringBuilder text = new StringBuilder();
		// Each survey info count is written under the text looked up by its key.
		ra.getSurveyInfo(survey).forEach((key, count) -> text.append(Ressources.texts.get(key)).append(": ").append(count).append('\n'));
		// A null user gives getQuotas for no particular login.
		for (QuotaEntity q : ra.getQuotas(survey, null))
			text.append(Ressources.texts.get("TITLE_QUOTA")).append(' ').append(q.name).append(": ").append(q.current).append(" / ").append(q.target).append('\n');
		if (send) {
			try {
				// A failing send is logged and answered with an error; no page follows.
				Mailer.sendMail(subject, text.toString(), config.getMailTo());
			} catch (MessagingException e) {
				ra.log(LOGLEVEL.ERROR, survey, "Couldn't send the report mail: " + e);
				sendError(resp, Ressources.texts.get("ERR_INFOMAIL_EXCEPTION"));
				return;
			}
		}
		// The page shows the recipients, subject and text; the send link appears only in the
		// preview.
		resp.getWriter().write(page("TITLE_REPORT_MAIL", survey, send ? Ressources.texts.get("REPORT_MAIL_SENT") : null).append("<p>")
				.append(SurveyServer.escapeHtml(config.getMailTo())).append("<br>").append(SurveyServer.escapeHtml(subject)).append("</p>\n<pre>")
				.append(SurveyServer.escapeHtml(text.toString())).append("</pre>\n")
				.append(send ? "" : link("action=sendinfomail&amp;survey=" + URLEncoder.encode(survey, "UTF-8"), Ressources.texts.get("REPORT_MAIL_SEND"), true))
				.append("</div>\n").toString());
	}

	/**
	 * editreporting: the survey's reporting.json in a form posting savereporting (filecontent), the reporting pages each
	 * user with the reporting right sees in a form posting savereportingvisibility (uid, and the uids per page), and a
	 * link to the report mail.
	 */
	@SneakyThrows(IOException.class)
	public void editReporting(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		writeReportingPage(resp, survey, null);
	}

	private void writeReportingPage(HttpServletResponse resp, String survey, String message) throws IOException {
		RessourceAccess ra = server.getPrimaryAccess();
		// A missing reporting.json is shown as "{}".
		HtmlBuffer config = ra.readTemplate(survey, "reporting.json");
		String[] pages = { "showOverview", "showQuota", "showStatistics", "showTables" };
		StringBuilder b = page("TITLE_REPORTING", survey, message).append(form("savereporting", "savereporting", survey, false))
				.append("<textarea name=\"filecontent\" rows=\"15\" cols=\"80\">").append(config == null ? "{}" : SurveyServer.escapeHtml(config.toString()))
				.append("</textarea><br>\n").append(button("savereporting", "", "TXT_SAVE")).append(form("reportingvisibility", "savereportingvisibility", survey, false))
				.append("<table class=\"default_table\">\n<tr><th>").append(Ressources.texts.get("TXT_ID")).append("</th>");
		for (String column : new String[] { "BUTTON_OVERVIEW", "BUTTON_QUOTA", "BUTTON_STATISTICS", "BUTTON_TABLES" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("</tr>\n");
		for (LoginID user : ra.getUsers()) {
			if (!user.hasRight(USERRIGHT.viewreporting))
				continue;
			ReportingUserFilter filter = ra.getReportingFilter(survey, user.getUid());
			// The flags follow the order of pages, so column i matches pages[i].
			boolean[] shown = { filter.showOverview(), filter.showQuota(), filter.showStatistics(), filter.showTables() };
			// The hidden uid per row tells saveReportingVisibility which users were listed.
			b.append("<tr><td>").append(field(null, "hidden", "uid", user.getUid())).append(SurveyServer.escapeHtml(user.getUid())).append("</td>");
			for (int i = 0; i < pages.length; i++)
				b.append("<td><input type=\"checkbox\" name=\"").append(pages[i]).append("\" value=\"").append(SurveyServer.escapeHtml(user.getUid()))
						.append(shown[i] ? "\" checked>" : "\">").append("</td>");
			b.append("</tr>\n");
		}
		b.append("</table>\n").append(button("reportingvisibility", "", "TXT_SAVE"))
				.append(link("action=showinfomail&amp;survey=" + URLEncoder.encode(survey, "UTF-8"), Ressources.texts.get("TITLE_REPORT_MAIL"), true));
		resp.getWriter().write(b.append("</div>\n").toString());
	}

	/** savereporting: filecontent saved as the survey's reporting.json when it reads as reporting settings. */
	@SneakyThrows(IOException.class)
	public void saveReporting(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		String text = req.getParameter("filecontent");
		try {
			// Text that reads as null, or fails to parse, is refused with ERR_REPORTING_JSON and
			// nothing is saved.
			if (EmptyChecks.fromJson(text, ReportingConfig.class) == null)
				throw new JsonParseException(text);
		} catch (JsonParseException e) {
			writeReportingPage(resp, survey, Ressources.texts.get("ERR_REPORTING_JSON"));
			return;
		}
		// Saved as reporting.json in the survey folder itself.
		server.getPrimaryAccess().saveSurveyFile(survey, ".", "reporting.json", text.getBytes(StandardCharsets.UTF_8));
		writeReportingPage(resp, survey, Ressources.texts.get("UA_SAVED"));
	}

	/** savereportingvisibility: for each uid posted, <survey>/reporting_<uid>.json: the pages whose field names the uid. */
	@SneakyThrows(IOException.class)
	public void saveReportingVisibility(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		// Unchecked boxes are not posted, so a page is false unless its values hold the uid.
		// Example: showQuota posted with u1 only sets showQuota true for u1, false for u2.
		for (String uid : req.getParameterValues("uid") == null ? new String[0] : req.getParameterValues("uid")) {
			Map<String, Boolean> filter = new LinkedHashMap<>();
			for (String name : new String[] { "showOverview", "showQuota", "showStatistics", "showTables" })
				filter.put(name, req.getParameterValues(name) != null && Arrays.asList(req.getParameterValues(name)).contains(uid));
			server.getPrimaryAccess().saveSurveyFile(survey, ".", "reporting_" + uid + ".json", EmptyChecks.toJson(filter).getBytes(StandardCharsets.UTF_8));
		}
		writeReportingPage(resp, survey, Ressources.texts.get("UA_SAVED"));
	}

	/** editfeedback: the survey's feedback, each with its screenshot, and a link to print them (printfeedback). */
	@SneakyThrows(IOException.class)
	public void editFeedback(HttpServletRequest req, HttpServletResponse resp, String survey) {
		String surveyQuery = "&amp;survey=" + URLEncoder.encode(survey, "UTF-8");
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get("TITLE_FEEDBACK")).append(" (")
				.append(SurveyServer.escapeHtml(survey)).append(")</h1>\n<p class=\"noprint\"><a href=\"SurveyServlet?action=printfeedback").append(surveyQuery)
				.append("\" target=\"_blank\">").append(Ressources.texts.get("BUTTON_PRINT")).append("</a></p>\n<table class=\"default_table\">\n<tr>");
		for (String column : new String[] { "TXT_DATE", "SA_CASE", "SA_SCREEN", "TXT_RESOLUTION", "TXT_CLIENT", "TXT_MESSAGE", "TXT_SCREENSHOT" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("</tr>\n");
		for (Map.Entry<String, Feedback> entry : server.getPrimaryAccess().getFeedback(survey).entrySet()) {
			Feedback f = entry.getValue();
			// A key of 8 digits, a dash and 6 digits becomes a date shown as year-month-day
			// hours:minutes:seconds; any other key is shown unchanged.
			b.append("<tr><td>").append(entry.getKey().replaceFirst("^(\\d{4})(\\d\\d)(\\d\\d)-(\\d\\d)(\\d\\d)(\\d\\d).*", "$1-$2-$3 $4:$5:$6")).append("</td>");
			for (String value : new String[] { f.getLfd(), f.getScreen(), f.getResolution(), f.getClient(), f.getMessage() })
				b.append("<td>").append((value == null ? "" : SurveyServer.escapeHtml(value))).append("</td>");
			// The feedback key serves as file name of the screenshot, linked and shown 200 pixels
			// wide.
			String image = "SurveyServlet?action=getfeedbackscreenshot" + surveyQuery + "&amp;filename=" + entry.getKey();
			b.append("<td><a href=\"").append(image).append("\" target=\"_blank\"><img src=\"").append(image).append("\" width=\"200\"></a></td></tr>\n");
		}
		resp.getWriter().write(b.append("</table>\n</div>\n").toString());
	}

	/** dotranslation: the texts of a language (language) in a form posting savetranslation, each next to its native text */
	public void downloadTranslation(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) { writeTranslation(req, resp, login, survey, null); }

	/** savetranslation: the texts posted (t_<name>) stored as the language's file; empty ones are left out */
	public void uploadTranslation(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey) {
		// Only names of the native texts are taken, so unknown fields are ignored; line breaks
		// become spaces because a language file holds one line per text.
		if (mayTranslate(req, login, survey)) {
			Map<String, String> texts = new LinkedHashMap<>();
			for (String name : texts(nativeTexts(survey, false)).keySet()) {
				String text = req.getParameter("t_" + name);
				if (!EmptyChecks.isEmpty(text))
					texts.put(name, text.replaceAll("\r?\n", " "));
			}
			server.getPrimaryAccess().saveLanguageFile(survey, req.getParameter("language"), lines(texts));
		}
		// The page follows either way; writeTranslation answers with ERR_NO_ASSIGNMENT when the
		// login may not translate.
		writeTranslation(req, resp, login, survey, Ressources.texts.get("UA_SAVED"));
	}

	/** A login may translate a language of the survey: it has access to the survey (settranslators), the language a file. */
	private boolean mayTranslate(HttpServletRequest req, LoginID login, String survey) {
		RessourceAccess ra = server.getPrimaryAccess();
		// A null login may not translate; otherwise the survey must be in the login's access list
		// and the language among the survey's languages.
		return login != null && Arrays.asList(ra.getAccess(login).getSurveys()).contains(survey) && ra.getLanguages(survey).contains(req.getParameter("language"));
	}

	@SneakyThrows(IOException.class)
	private void writeTranslation(HttpServletRequest req, HttpServletResponse resp, LoginID login, String survey, String message) {
		String language = req.getParameter("language");
		if (!mayTranslate(req, login, survey)) {
			sendError(resp, Ressources.texts.get("ERR_NO_ASSIGNMENT"));
			return;
		}
		// Names missing from the language file get an empty textarea.
		Map<String, String> translated = texts(server.getPrimaryAccess().getLanguageFile(survey, language));
		StringBuilder b = page("ACTION_dotranslation", survey + ", " + language, message).append(form("translate", "savetranslation", survey, false))
				.append(field(null, "hidden", "language", language)).append("<table class=\"default_table\">\n<tr>");
		for (String column : new String[] { "TXT_NAME", "LANG_NATIVE", "TXT_LANGUAGE" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		// Each row closes the one before, so the header row closes at the first "</tr>" and the
		// last row after the loop.
		for (Map.Entry<String, String> text : texts(nativeTexts(survey, false)).entrySet())
			b.append("</tr>\n<tr><td>").append(text.getKey()).append("</td><td>").append(SurveyServer.escapeHtml(text.getValue()))
					.append("</td><td><textarea name=\"t_").append(text.getKey()).append("\" rows=\"2\" cols=\"60\">")
					.append(SurveyServer.escapeHtml(translated.getOrDefault(text.getKey(), ""))).append("</textarea></td>");
		resp.getWriter().write(b.append("</tr>\n</table>\n").append(button("translate", "", "TXT_SAVE")).append("</div>\n").toString());
	}

	/** translation (admin menu and action): the survey's languages to translate, and with editsurvey its language actions. */
	public void showTranslation(HttpServletResponse resp, String survey, LoginID login) { writeTranslationPage(resp, survey, login, null); }

	@SneakyThrows(IOException.class)
	private void writeTranslationPage(HttpServletResponse resp, String survey, LoginID login, String message) {
		RessourceAccess ra = server.getPrimaryAccess();
		SurveySettings settings = ra.getSurveySettings(survey);
		if (settings == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		// Without editsurvey the checkboxes are disabled and the edit forms are left out.
		boolean edit = login.hasRight(USERRIGHT.editsurvey);
		String surveyQuery = "&amp;survey=" + URLEncoder.encode(survey, "UTF-8");
		StringBuilder b = page("BUTTON_TRANSLATION", survey, message).append(form("languages", "setlanguageswitches", survey, false))
				.append("<table class=\"default_table\">\n<tr><th>").append(Ressources.texts.get("TXT_LANGUAGE")).append("</th><th>")
				.append(Ressources.texts.get("LANG_OFFERED")).append("</th><th></th></tr>\n");
		for (String language : ra.getLanguages(survey)) {
			String query = surveyQuery + "&amp;language=" + language;
			b.append("<tr><td>").append(language).append("</td><td><input type=\"checkbox\" name=\"languages\" value=\"").append(language)
					.append(settings.getLanguages().contains(language) ? "\" checked" : "\"").append(edit ? ">" : " disabled>").append("</td><td>")
					.append(link("action=dotranslation" + query, Ressources.texts.get("ACTION_dotranslation"), true));
			if (edit)
				b.append(link("action=lang2lrs" + query, Ressources.texts.get("ACTION_lang2lrs"), false))
						.append(link("action=lang2lrs&amp;csv=1" + query, "csv", false))
						.append(link("action=deletetranslation" + query, Ressources.texts.get("ACTION_deletetranslation"), true));
			b.append("</td></tr>\n");
		}
		b.append("</table>\n");
		// Without editsurvey the form is closed here, with no save button.
		if (!edit) {
			resp.getWriter().write(b.append("</form>\n</div>\n").toString());
			return;
		}
		b.append(button("languages", "", "ACTION_setlanguageswitches")).append(form("addlanguage", "addlanguage", survey, false)).append("<table>\n")
				.append(field("TXT_LANGUAGE", "text", "language", null)).append("</table>\n").append(button("addlanguage", "", "ACTION_addlanguage"));
		// The import form asks for the language and posts through GUI.upload; translation2lrs is a
		// plain submit, since its answer is a file.
		for (String action : new String[] { "importtranslation", "translation2lrs" })
			b.append(form(action, action, survey, true)).append("<table>\n").append(action.startsWith("import") ? field("TXT_LANGUAGE", "text", "language", null) : "")
					.append(field("TXT_FILE", "file", "file", null)).append("</table>\n<input type=\"").append(action.startsWith("import")
							? "button\" onclick=\"GUI.upload(this.form);" : "submit").append("\" value=\"").append(Ressources.texts.get("ACTION_" + action)).append("\">\n</form>\n");
		b.append(form("translators", "settranslators", survey, false)).append("<table class=\"default_table\">\n<tr><th colspan=\"2\">")
				.append(Ressources.texts.get("ACTION_settranslators")).append("</th></tr>\n");
		// Only users with the translator role are listed, checked when they are among the survey's
		// users.
		for (LoginID user : ra.getUsers())
			if (user.hasRole(USERROLE.translator))
				b.append("<tr><td><input type=\"checkbox\" name=\"translators\" value=\"").append(SurveyServer.escapeHtml(user.getUid()))
						.append(settings.getUsers().contains(user.getUid()) ? "\" checked>" : "\">").append("</td><td>")
						.append(SurveyServer.escapeHtml(user.getCompany() + "/" + user.getName())).append("</td></tr>\n");
		b.append("</table>\n").append(button("translators", "", "TXT_SAVE")).append("<p>");
		for (String action : new String[] { "editnativelang", "rebuildnativelang", "downloadnativelang", "createlrs" })
			b.append(link("action=" + action + surveyQuery, Ressources.texts.get("ACTION_" + action), action.endsWith("nativelang") && !action.startsWith("download")));
		resp.getWriter().write(b.append(link("action=createlrs&amp;csv=1" + surveyQuery, "csv", false)).append("</p>\n</div>\n").toString());
	}

	/** addlanguage: a new language (language, letters, digits, _ and -) whose file holds the native texts, to be translated */
	public void addLanguage(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		String language = req.getParameter("language");
		RessourceAccess ra = server.getPrimaryAccess();
		// The name must match the pattern and must not exist yet.
		boolean valid = language != null && language.matches("[A-Za-z0-9_-]+") && !ra.getLanguages(survey).contains(language);
		// The new language file starts as a copy of the native texts.
		if (valid)
			ra.saveLanguageFile(survey, language, lines(texts(nativeTexts(survey, false))));
		writeTranslationPage(resp, survey, login, Ressources.texts.get(valid ? "UA_SAVED" : "LANG_INVALID"));
	}

	/** deletetranslation: the language's file deleted; the interview no longer offers it */
	public void deleteTranslation(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		RessourceAccess ra = server.getPrimaryAccess();
		SurveySettings settings = ra.getSurveySettings(survey);
		// The language is also removed from the offered ones and the settings saved.
		if (settings != null && ra.getLanguages(survey).contains(req.getParameter("language"))) {
			ra.deleteLanguageFile(survey, req.getParameter("language"));
			settings.getLanguages().remove(req.getParameter("language"));
			ra.saveSurveySettings(survey, settings);
		}
		writeTranslationPage(resp, survey, login, Ressources.texts.get("UA_SAVED"));
	}

	/** downloadnativelang: the native texts (the translation template) as a file */
	public void downloadNativeLang(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) { sendLines(resp, nativeTexts(survey, false), "native.lang"); }

	/** editnativelang: the native texts in a form posting editnativelang; the text posted (file or filecontent) is saved first */
	public void editNativeLang(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		String text = postedText(req);
		// Saving comes before nativeTexts reads the file, so the editor shows the text just
		// posted.
		if (text != null)
			server.getPrimaryAccess().saveTextFile(survey, "native.lang", new HtmlBuffer(text.split("\r?\n")));
		writeFileEditor(resp, survey, "ACTION_editnativelang", "editnativelang", nativeTexts(survey, false), text == null ? null : Ressources.texts.get("UA_SAVED"),
				"downloadnativelang", "rebuildnativelang");
	}

	/** rebuildnativelang: the native texts written anew from the script */
	public void rebuildNativeLang(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		writeFileEditor(resp, survey, "ACTION_editnativelang", "editnativelang", nativeTexts(survey, true), Ressources.texts.get("EX_REBUILT"),
				"downloadnativelang", "rebuildnativelang");
	}

	/**
	 * importtranslation: a translated file (file or filecontent, lines "<name> <text>", // comments) stored as the language's file;
	 * a line that names no text of the survey is left out and reported, as the interview's language switch reports it
	 */
	public void importTranslation(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		String language = req.getParameter("language"), text = postedText(req);
		RessourceAccess ra = server.getPrimaryAccess();
		if (language == null || !language.matches("[A-Za-z0-9_-]+") || text == null) {
			writeTranslationPage(resp, survey, login, Ressources.texts.get(text == null ? "ERR_NO_SELECTION" : "LANG_INVALID"));
			return;
		}
		// The names that may be translated are those of the compiled script.
		Map<String, TextElement> known = navigator(survey).getAllTextElements();
		Map<String, String> texts = new LinkedHashMap<>();
		StringBuilder report = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			int separator = line.indexOf(' ');
			// The first space splits name and text; a line starting with a space has no name.
			if (separator > 0 && known.containsKey(line.substring(0, separator)))
				texts.put(line.substring(0, separator), line.substring(separator + 1));
			else if (!line.isEmpty() && !line.startsWith("//")) {
				String error = String.format("Invalid row in [%s]: %s", language, line);
				ra.log(LOGLEVEL.ERROR, survey, error);
				report.append("<br>\n").append(SurveyServer.escapeHtml(error));
			}
		}
		// The accepted lines replace the language file; the message gives their count and the
		// report.
		ra.saveLanguageFile(survey, language, lines(texts));
		writeTranslationPage(resp, survey, login, texts.size() + " " + Ressources.texts.get("LANG_IMPORTED") + report);
	}

	/** lang2lrs: the survey's texts in a language (language), as createlrs writes them (lrs, or csv with csv) */
	public void lang2Lrs(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		String language = req.getParameter("language");
		if (!server.getPrimaryAccess().getLanguages(survey).contains(language)) {
			writeTranslationPage(resp, survey, login, Ressources.texts.get("LANG_INVALID"));
			return;
		}
		// A new frame gets the language added to its navigator before its definitions are written.
		CaseView view = server.createFrame(req, survey, null, null, false);
		view.getNavigator().addLanguage(language);
		boolean csv = req.getParameter("csv") != null;
		sendLines(resp, view.getLanguageDefinitions(csv), language + (csv ? ".csv" : ".lrs"));
	}

	/** translation2lrs: a translation in the csv form createlrs writes (file or filecontent, rows name, text) as a language file */
	@SneakyThrows({ IOException.class, CsvException.class })
	public void translation2Lrs(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		String text = postedText(req);
		if (text == null) {
			writeTranslationPage(resp, survey, login, Ressources.texts.get("ERR_NO_SELECTION"));
			return;
		}
		LineBuffer lines = new LineBuffer();
		for (String[] row : new CSVReader(new StringReader(text)).readAll())
			if (row.length > 1 && !row[0].isEmpty())
				lines.add(row[0] + " " + row[1].replaceAll("\r?\n", " "));
		// The result is sent as a file and not stored.
		sendLines(resp, lines, "translation.lrs");
	}

	/** setlanguageswitches: the languages checked (languages) are those the interview offers */
	public void setLanguageSwitches(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		RessourceAccess ra = server.getPrimaryAccess();
		SurveySettings settings = ra.getSurveySettings(survey);
		if (settings != null) {
			// All the survey's languages are kept only when posted, so a posted name that is not a
			// language cannot enter.
			settings.setLanguages(ra.getLanguages(survey));
			settings.getLanguages().retainAll(Arrays.asList(req.getParameterValues("languages") == null ? new String[0] : req.getParameterValues("languages")));
			ra.saveSurveySettings(survey, settings);
		}
		writeTranslationPage(resp, survey, login, Ressources.texts.get("UA_SAVED"));
	}

	/** settranslators: the translators checked (translators) get access to the survey, the other translators lose it */
	public void setTranslators(HttpServletRequest req, HttpServletResponse resp, String survey, LoginID login) {
		RessourceAccess ra = server.getPrimaryAccess();
		SurveySettings settings = ra.getSurveySettings(survey);
		List<String> chosen = Arrays.asList(req.getParameterValues("translators") == null ? new String[0] : req.getParameterValues("translators"));
		if (settings != null) {
			for (LoginID user : ra.getUsers()) {
				if (user.hasRole(USERROLE.translator)) {
					// Each translator is removed, then added back only when checked; users of
					// other roles keep their access.
					settings.getUsers().remove(user.getUid());
					if (chosen.contains(user.getUid()))
						settings.getUsers().add(user.getUid());
				}
			}
			ra.saveSurveySettings(survey, settings);
		}
		writeTranslationPage(resp, survey, login, Ressources.texts.get("UA_SAVED"));
	}

	/**
	 * The survey's native texts, text/native.lang: the translation template (Navigator.getTextLines(true)), made from the
	 * script and saved when there is none, or anew.
	 */
	private LineBuffer nativeTexts(String survey, boolean rebuild) {
		RessourceAccess ra = server.getPrimaryAccess();
		// rebuild skips the stored file; when the script is compiled, the texts are saved only for
		// an existing survey.
		LineBuffer lines = rebuild ? null : ra.getNativeLanguage(survey);
		if (lines == null && (lines = navigator(survey).getTextLines(true)) != null && ra.surveyExists(survey))
			ra.saveTextFile(survey, "native.lang", lines);
		return lines;
	}

	/** The lines "<name> <text>" of a language file by name; comments (//) and lines without a name are left out. */
	private static Map<String, String> texts(HtmlBuffer lines) {
		Map<String, String> texts = new LinkedHashMap<>();
		// Lines without a space after their first character are left out, along with // comments.
		for (String line : lines == null ? new String[0] : lines.getLines())
			if (!line.startsWith("//") && line.indexOf(' ') > 0)
				texts.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
		return texts;
	}

	private static LineBuffer lines(Map<String, String> texts) {
		LineBuffer lines = new LineBuffer();
		// Each entry becomes a line "<name> <text>", in map order.
		texts.forEach((name, text) -> lines.add(name + " " + text));
		return lines;
	}

	/** The lines sent as a file named fileName. */
	@SneakyThrows(IOException.class)
	private static void sendLines(HttpServletResponse resp, HtmlBuffer lines, String fileName) {
		// The file name is the temp file's suffix; the file is deleted after sending.
		File file = File.createTempFile("lines", fileName);
		lines.save(file.getPath(), "UTF-8");
		SurveyServer.sendFileAttachment(resp, file, fileName);
		file.delete();
	}

	/** getsurveyversion: the survey's version for a CAPI client, as JSON (null when it has none). */
	public void sendCapiSurvey(HttpServletResponse resp, String survey) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		// Without settings the JSON answer is null.
		sendJson(resp, settings == null ? null : settings.getVersion());
	}
	/**
	 * These four differ only in the flag name handed to setKioskFlag.
	 */
	public void setAutostartAppBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean on) throws IOException { setKioskFlag(resp, "autostartappblock", on); }
	public void setAutostartNetBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean on) throws IOException { setKioskFlag(resp, "autostartnetblock", on); }
	public void setAppBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean start) throws IOException { setKioskFlag(resp, "appblock", start); }
	public void setNetBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean start) throws IOException { setKioskFlag(resp, "netblock", start); }

	/** Switches a kiosk flag of the app on the Android device (adbApp); the device page with the outcome. */
	private void setKioskFlag(HttpServletResponse resp, String flag, boolean on) throws IOException {
		boolean done = false;
		try {
			// done stays false when the call throws, so the page shows ERR_UNKNOWN.
			done = AdbConnector.forApp(server.getAdbApp()).setKioskFlag(flag, on);
		} catch (IOException | RuntimeException e) {
			// no adb program or no device: the device page says so
		}
		server.showAndroidDevice(resp.getWriter(), Ressources.texts.get(done ? "UA_SAVED" : "ERR_UNKNOWN"));
	}
}
