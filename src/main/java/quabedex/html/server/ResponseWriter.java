package quabedex.html.server;

import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import lombok.SneakyThrows;
import quabedex.base.HtmlBuffer;
import quabedex.base.LoginID;
import quabedex.base.Navigator;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Screen;
import quabedex.base.SurveyQuestion;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.base.upload.UploadOptions;
import quabedex.html.qview.CaseView;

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

	/** The user form posting saveuser (uidtoedit: the uid of the login edited, empty for a new one), a message as error. */
	@SneakyThrows(IOException.class)
	public static void writeUserForm(HttpServletResponse resp, LoginID user, String message) {
		String password = user.getPassword() == null ? "" : user.getPassword().startsWith("sha:") ? "*****" : user.getPassword();
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>")
				.append(Ressources.texts.get(EmptyChecks.isEmpty(user.getUid()) ? "USER_NEW" : "USER_EDIT")).append("</h1>\n");
		if (message != null)
			b.append(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, message, Ressources.CSS_CLASS.ERROR_MSG)).append('\n');
		b.append("<form action=\"SurveyServlet\" method=\"POST\" name=\"saveuser\">\n<input type=\"hidden\" name=\"action\" value=\"saveuser\">\n")
				.append(field(null, "hidden", "uidtoedit", user.getUid())).append("<table class=\"default_table\">\n")
				.append(field("TXT_COMPANY", "text", "ucompany", user.getCompany())).append(field("TXT_NAME", "text", "uname", user.getName()))
				.append(field("TXT_PASSWORD", "password", "upassword", password)).append(field("TXT_ID", "text", "uid", user.getUid()))
				.append("<tr><td>").append(Ressources.texts.get("TXT_USERROLE")).append("</td><td><select name=\"uaccess\">");
		for (USERROLE role : USERROLE.values())
			b.append("<option value=\"").append(role).append(role == user.getRole() ? "\" selected>" : "\">").append(role.getDescription()).append("</option>");
		b.append("</select></td></tr>\n").append(field("TXT_API_KEY", "text", "uapikey", user.getApiKey()))
				.append("<tr><th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('saveuser');\" value=\"")
				.append(Ressources.texts.get("TXT_SAVE")).append("\"></th></tr>\n</table>\n</form>\n</div>\n");
		resp.getWriter().write(b.toString());
	}

	private static String field(String label, String type, String name, String value) {
		String input = "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + (value == null ? "" : SurveyServer.escapeHtml(value)) + "\">";
		return label == null ? input + "\n" : "<tr><td>" + Ressources.texts.get(label) + "</td><td>" + input + "</td></tr>\n";
	}

	public static void writeUserError(HttpServletResponse resp, LoginID user, String message) { writeUserForm(resp, user, message); }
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
	/** serverstatusdata: the counts, the memory and the running interviews of the login's surveys by "alias caseid". */
	public void sendServerStatus(HttpServletResponse resp, LoginID l) {
		Runtime r = Runtime.getRuntime();
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("interviews_total", server.getRegistry().getTotalInterviews());
		status.put("interviews_current", server.getRegistry().getCurrentInterviews());
		status.put("mem_total", (r.totalMemory() >> 20) + "M");
		status.put("mem_used", ((r.totalMemory() - r.freeMemory()) >> 20) + "M");
		List<String> surveys = Arrays.asList(server.getPrimaryAccess().getAccess(l).getSurveys());
		Map<String, Map<String, Object>> interviews = new LinkedHashMap<>();
		for (CaseView view : server.getRegistry().getActiveCases()) {
			if (surveys.contains(view.getSurvey())) {
				Map<String, Object> i = new LinkedHashMap<>();
				i.put("survey", view.getSurvey());
				i.put("lfd", view.getLfd());
				i.put("respid", view.getRespid());
				i.put("screen", view.getScreenName());
				i.put("state", view.getState());
				i.put("lastAccess", Ressources.timestampFormat.format(new Date(view.getLastAccess())));
				interviews.put(view.getSurvey() + " " + view.getLfd(), i);
			}
		}
		status.put("interviews", interviews);
		sendJson(resp, status);
	}

	/** getserverlog: the server log for display. */
	@SneakyThrows(IOException.class)
	public void sendAdminInfo(HttpServletResponse resp) {
		File log = server.getPrimaryAccess().getServerLog();
		if (log == null) {
			sendError(resp, Ressources.texts.get("ERR_UNKNOWN"));
			return;
		}
		resp.getWriter().write("<pre>" + SurveyServer.escapeHtml(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)) + "</pre>");
		log.delete();
	}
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
	/** start: links that start the survey, as a test interview and for a respondent id used once (s) or more often (m). */
	@SneakyThrows(IOException.class)
	public void startSurvey(HttpServletResponse resp, String survey) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		if (settings == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		String link = "SurveyServlet?action=startsurvey&amp;survey=" + URLEncoder.encode(survey, "UTF-8") + "&amp;idmode=";
		String respid = "&amp;" + settings.getIdParameter() + "=";
		resp.getWriter().write("<div class=\"qGroup3\">\n<h1>" + Ressources.texts.get("BUTTON_START") + " (" + SurveyServer.escapeHtml(survey)
				+ ")</h1>\n<a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.MENU_BUTTON) + "\" target=\"_blank\" href=\"" + link + "t\">"
				+ Ressources.createTag(Ressources.DOM_ELEMENT.SPAN, Ressources.texts.get("START_TEST"), Ressources.CSS_CLASS.NONE)
				+ "</a>\n<table class=\"default_table\">\n<tr><td>" + Ressources.texts.get("START_LINK_SINGLE") + "</td><td>" + link + "s" + respid
				+ "</td></tr>\n<tr><td>" + Ressources.texts.get("START_LINK_MULTI") + "</td><td>" + link + "m" + respid + "</td></tr>\n</table>\n</div>\n");
	}

	/** status: the interviews (filled from serverstatusdata) to freeze or observe, and the admin's logs. */
	@SneakyThrows(IOException.class)
	public void showStatus(HttpServletResponse resp, LoginID l) {
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get("BUTTON_STATUS"))
				.append("</h1>\n<div id=\"serverstatus\"></div>\n<form action=\"SurveyServlet\" method=\"POST\" name=\"freezeinterviews\">\n")
				.append("<input type=\"hidden\" name=\"action\" value=\"freezeinterviews\">\n<table class=\"default_table\" id=\"interviews\">\n<tr><th></th>");
		for (String column : new String[] { "MENU_SURVEY", "SA_CASE", "SA_RESPID", "SA_SCREEN", "TXT_STATUS", "SA_LAST_ACCESS" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("<th></th></tr>\n</table>\n<input type=\"button\" onclick=\"showInFrame('freezeinterviews');\" value=\"")
				.append(Ressources.texts.get("SA_FREEZE")).append("\">\n</form>\n<div id=\"observer\"></div>\n");
		if (l.isAdmin())
			b.append("<a href=\"SurveyServlet?action=downloadserverlog\">").append(Ressources.texts.get("SA_SERVER_LOG"))
					.append("</a> <a href=\"SurveyServlet?action=downloadrequestlog\">").append(Ressources.texts.get("SA_REQUEST_LOG"))
					.append("</a> <a onclick=\"$('#observer').load('SurveyServlet?action=getserverlog');\">").append(Ressources.texts.get("SA_SHOW_SERVER_LOG")).append("</a>\n");
		resp.getWriter().write(b.append("<script type=\"text/javascript\">GUI.status.load('").append(Ressources.texts.get("SA_OBSERVE"))
				.append("');</script>\n</div>\n").toString());
	}

	/** doc: the documentation page, templates/gui/documentation.html. */
	@SneakyThrows(IOException.class)
	public void showDocumentation(HttpServletResponse resp) {
		HtmlBuffer doc = server.getPrimaryAccess().readTemplate(null, "gui/documentation.html");
		if (doc == null)
			sendError(resp, Ressources.texts.get("ERR_READ_FILE") + " [documentation.html]");
		else
			doc.writeTo(resp.getWriter());
	}

	/** createsurvey: a new survey folder (parameter surveyname) with settings (title) and a script of one screen. */
	public void createSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID l, boolean create) {
		String survey = req.getParameter("surveyname");
		RessourceAccess ra = server.getPrimaryAccess();
		if (survey == null || !Ressources.respIdPattern.matcher(survey).matches() || ra.surveyExists(survey)) {
			sendError(resp, Ressources.texts.get(survey != null && ra.surveyExists(survey) ? "ERR_SURVEY_EXISTS" : "MSG_CHAR_RESTRICTION"));
			showSurveyManager(req, resp, l, false);
			return;
		}
		SurveySettings settings = new SurveySettings();
		settings.setTitle(req.getParameter("title"));
		if (!l.isAdmin())
			settings.getUsers().add(l.getUid());
		new File(ra.getSurveyRoot(), survey).mkdirs();
		ra.saveSurveySettings(survey, settings);
		ra.saveTextFile(survey, "skript.q", new HtmlBuffer(new String[] { "textQ welcome;", "text \"" + survey + "\";",
				"screen start = (welcome);", "block main = (start);" }));
		ra.log(LOGLEVEL.INFO, survey, "created by " + l.getUid());
		writeSurveyPage(resp, l, survey, Ressources.texts.get("SM_CREATED"));
	}

	/** importsurvey: the survey package posted as file (multipart) unpacked as survey surveyname. */
	@SneakyThrows({ IOException.class, ServletException.class })
	public void importSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID l) {
		Part part = SurveyServer.isMultipartRequest(req) ? req.getPart("file") : null;
		File file = File.createTempFile("import", ".qp");
		boolean imported = part != null && FileUtils.writeToFile(file, part.getInputStream(), null)
				&& server.getPrimaryAccess().importSurvey(l, file, req.getParameter("surveyname"), true);
		file.delete();
		if (!imported)
			sendError(resp, Ressources.texts.get("ERR_IMPORT"));
		showSurveyManager(req, resp, l, imported);
	}

	public void clearOwner(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { setOwner(resp, l, survey, null); }

	public void makeOwner(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { setOwner(resp, l, survey, l.getUid()); }

	private void setOwner(HttpServletResponse resp, LoginID l, String survey, String owner) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		if (settings != null) {
			settings.setOwner(owner);
			server.getPrimaryAccess().saveSurveySettings(survey, settings);
		}
		writeSurveyPage(resp, l, survey, settings == null ? null : Ressources.texts.get("UA_SAVED"));
	}

	/** exportsurvey: the survey package (texts, media, table folder, settings, quotas, respondent ids) as <survey>.qp. */
	@SneakyThrows(IOException.class)
	public void exportSurvey(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) {
		File zip = File.createTempFile("export", ".zip");
		if (!server.getPrimaryAccess().zipSurvey(zip, survey, new UploadOptions(survey, true, true, false, true, true, true, false), true)) {
			sendError(resp, Ressources.texts.get("SU_ERR_ZIP_EMPTY"));
			return;
		}
		try {
			SurveyServer.sendFileAttachment(resp, zip, survey + ".qp");
		} finally {
			zip.delete();
		}
	}

	/** exportjson: the survey as JSON, its settings and the screens of its script with their questions. */
	public void exportJson(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		if (settings == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		Navigator navigator = new CaseView(new RequestContext(req), server, req.getRemoteAddr(), survey, "9999", "99990001",
				"not_used", null, null, false).getNavigator();
		List<Map<String, Object>> screens = new LinkedList<>();
		for (Screen screen : navigator.getScreens().values()) {
			List<Map<String, String>> questions = new LinkedList<>();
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
		json.put("settings", settings);
		json.put("screens", screens);
		sendJson(resp, json);
	}

	/** userassign: the users, checked where they may work on the survey (access), posting saveuserassign. */
	@SneakyThrows(IOException.class)
	public void showUserAssign(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		if (settings == null) {
			sendError(resp, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
			return;
		}
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get("TITLE_USER_ASSIGN")).append(" (")
				.append(SurveyServer.escapeHtml(survey)).append(")</h1>\n").append(form("userassign", "saveuserassign", survey, false))
				.append("<table class=\"default_table\">\n<tr><th></th>");
		for (String column : new String[] { "TXT_ID", "TXT_COMPANY", "TXT_NAME", "TXT_USERROLE" })
			b.append("<th>").append(Ressources.texts.get(column)).append("</th>");
		b.append("</tr>\n");
		for (LoginID user : server.getPrimaryAccess().getUsers()) {
			b.append("<tr><td><input type=\"checkbox\" name=\"access\" value=\"").append(SurveyServer.escapeHtml(user.getUid()))
					.append(settings.getUsers().contains(user.getUid()) ? "\" checked></td>" : "\"></td>");
			for (String value : new String[] { user.getUid(), user.getCompany(), user.getName(), String.valueOf(user.getRole()) })
				b.append("<td>").append(SurveyServer.escapeHtml(value)).append("</td>");
			b.append("</tr>\n");
		}
		resp.getWriter().write(b.append("</table>\n").append(button("userassign", "", "TXT_SAVE")).append("</div>\n").toString());
	}

	/** getsurveylog: the survey's log for display. */
	@SneakyThrows(IOException.class)
	public void sendSurveyLog(HttpServletResponse resp, String survey) {
		File log = server.getPrimaryAccess().getSurveyLog(survey);
		if (log == null) {
			sendError(resp, Ressources.texts.get("ERR_READ_FILE") + " [survey.log]");
			return;
		}
		resp.getWriter().write("<pre>" + SurveyServer.escapeHtml(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)) + "</pre>");
		log.delete();
	}

	/** The survey page of the admin menu's edit button. */
	public void showEditor(HttpServletResponse resp, LoginID l, String survey, String message) { writeSurveyPage(resp, l, survey, message); }

	/** new: the forms that create a survey (createsurvey) and import a survey package (importsurvey). */
	@SneakyThrows(IOException.class)
	public void showSurveyManager(HttpServletRequest req, HttpServletResponse resp, LoginID l, boolean imported) {
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get("BUTTON_SURVEY_MANAGER")).append("</h1>\n");
		if (imported)
			b.append(Ressources.createTag(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("MSG_SURVEY_IMPORTED"), Ressources.CSS_CLASS.INFO_MSG)).append('\n');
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
	public void showArchiveRefusal(HttpServletResponse resp, LoginID l, String survey, String adminName) {
		writeSurveyPage(resp, l, survey, Ressources.texts.get("ERR_ARCHIVE")
				+ (EmptyChecks.isEmpty(adminName) ? "" : " " + Ressources.texts.get("SET_OWNER") + ": " + SurveyServer.escapeHtml(adminName)));
	}

	/** A link to SurveyServlet?query whose answer is shown in the content frame, or downloaded. */
	private static String link(String query, String text, boolean inFrame) {
		String url = "SurveyServlet?" + query;
		return (inFrame ? "<a onclick=\"GUI.browse('" + url + "');\">" : "<a href=\"" + url + "\">") + text + "</a>\n";
	}

	private static String checkbox(String label, String name, boolean checked) {
		return "<tr><td>" + Ressources.texts.get(label) + "</td><td><input type=\"checkbox\" name=\"" + name + (checked ? "\" checked>" : "\">") + "</td></tr>\n";
	}

	private static String form(String name, String action, String survey, boolean multipart) {
		return "<form action=\"SurveyServlet\" method=\"POST\"" + (multipart ? " enctype=\"multipart/form-data\"" : "") + " name=\"" + name + "\">\n"
				+ field(null, "hidden", "action", action) + (survey == null ? "" : field(null, "hidden", "survey", survey));
	}

	private static String button(String form, String sub, String label) {
		return "<input type=\"button\" onclick=\"showInFrame('" + form + "', '" + sub + "');\" value=\"" + Ressources.texts.get(label) + "\">\n</form>\n";
	}

	/**
	 * The survey page: its settings form (setsurveysettings with setsettings; server for admins only), the reset form, the
	 * owner, links to its files, users, logs, exports, archive and backups, its table folder and the delete form.
	 */
	@SneakyThrows(IOException.class)
	public void writeSurveyPage(HttpServletResponse resp, LoginID l, String survey, String message) {
		RessourceAccess ra = server.getPrimaryAccess();
		SurveySettings s = ra.getSurveySettings(survey);
		if (s == null) {
			sendError(resp, message == null ? Ressources.texts.get("ERR_SURVEY_NEXISTS") : message);
			return;
		}
		String name = "&amp;survey=" + URLEncoder.encode(survey, "UTF-8"), uid = l == null ? null : l.getUid();
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get("TITLE_SURVEY_SETTINGS")).append(" (")
				.append(SurveyServer.escapeHtml(survey)).append(")</h1>\n");
		if (!EmptyChecks.isEmpty(message))
			b.append(Ressources.createTag(Ressources.DOM_ELEMENT.SPAN, message, Ressources.CSS_CLASS.TITLE_INFO)).append('\n');
		b.append(form("surveysettings", "setsurveysettings", survey, false))
				.append("<table class=\"default_table\">\n<tr><td>").append(Ressources.texts.get("TXT_STATUS"))
				.append("</td><td><select name=\"status\"><option value=\"1\">").append(Ressources.texts.get("TXT_ACTIVE")).append("</option><option value=\"0\"")
				.append(s.isActive() ? ">" : " selected>").append(Ressources.texts.get("INACTIVE")).append("</option></select></td></tr>\n")
				.append(field("SET_VERSION", "text", "version", s.getVersion() == null ? null : s.getVersion().toString()))
				.append(field("SET_TITLE", "text", "title", s.getTitle())).append(checkbox("SET_IDTESTMODE", "idtestmode", s.isIdTestMode()))
				.append(checkbox("SET_IDUNKNOWN", "idunknown", s.isIdUnknown())).append(checkbox("SET_USECOOKIES", "usecookies", s.isUseCookies()))
				.append(field("SET_IDURLNAME", "text", "idurlname", s.getIdUrlName())).append("<tr><td>").append(Ressources.texts.get("SET_CAPIMODE"))
				.append("</td><td><select name=\"capimode\"><option value=\"\"></option>");
		for (CAPI_INTERVIEW_MODE mode : CAPI_INTERVIEW_MODE.values())
			b.append("<option").append(mode == s.getCapiMode() ? " selected>" : ">").append(mode).append("</option>");
		b.append("</select></td></tr>\n").append(field("SET_CAPISYNCMODE", "text", "capisyncmode", s.getCapiSyncMode()))
				.append(field("SET_CAPISYNCAPIKEY", "text", "capisyncapikey", s.getCapiSyncApiKey()))
				.append(l != null && l.isAdmin() ? field("SET_SERVER", "text", "server", s.getServer()) : "")
				.append(field("SET_TAGS", "text", "tags", s.getTags())).append("</table>\n").append(button("surveysettings", "setsettings", "TXT_SAVE"));
		b.append(form("surveyreset", "setsurveysettings", survey, false))
				.append("<table class=\"default_table\">\n").append(checkbox("TXT_YES_SURE", "sure", false)).append(checkbox("SU_BACKUP", "backup", true))
				.append("</table>\n").append(button("surveyreset", "reset", "SET_RESET"));
		b.append("<p>").append(Ressources.texts.get("SET_OWNER")).append(": ").append(s.getOwner() == null ? "-" : SurveyServer.escapeHtml(s.getOwner())).append('\n')
				.append(s.getOwner() == null || !s.getOwner().equals(uid) ? link("action=makeowner" + name, Ressources.texts.get("SET_MAKE_OWNER"), true) : "")
				.append(s.getOwner() == null ? "" : link("action=clearowner" + name, Ressources.texts.get("SET_CLEAR_OWNER"), true)).append("</p>\n<p>");
		String[][] links = { { "filemenu", "TITLE_FILEMENU" }, { "userassign", "TITLE_USER_ASSIGN" }, { "getsurveylog", "SET_SHOW_SURVEY_LOG" },
				{ "archivesurvey", "SET_ARCHIVE" }, { "downloadsurveylog", "SET_SURVEY_LOG" }, { "getlogfile", "SET_CASE_HISTORY" },
				{ "exportsurvey", "SET_EXPORT" }, { "exportjson", "SET_EXPORT_JSON" }, { "downloadarchive", "SET_DOWNLOAD_ARCHIVE" } };
		for (int i = 0; i < links.length; i++)
			b.append(link("action=" + links[i][0] + name, Ressources.texts.get(links[i][1]), i < 4));
		b.append("</p>\n<p>").append(Ressources.texts.get("SET_BACKUPS")).append(":\n");
		for (String backup : ra.getBackupNames(survey))
			b.append(link("action=downloadbackup" + name + "&amp;filename=" + backup, backup, false));
		b.append("</p>\n").append(form("gtcfileupload", "gtcfileupload", survey, true)).append("<p>").append(Ressources.texts.get("SU_GTCFOLDER")).append(":\n");
		for (String file : ra.listFiles(survey, "gtc").getLines())
			b.append(link("action=getfile" + name + "&amp;location=gtc&amp;filename=" + URLEncoder.encode(file, "UTF-8"), SurveyServer.escapeHtml(file), false));
		b.append("<input type=\"file\" name=\"file\" onchange=\"GUI.upload(this.form);\"></p>\n</form>\n").append(form("deletesurvey", "deletesurvey", survey, false))
				.append(LoginID.loginFieldsHtml()).append('\n').append(button("deletesurvey", "", "SET_DELETE")).append("</div>\n");
		resp.getWriter().write(b.toString());
	}

	/** The survey page after a file was opened or a table file uploaded; without the login the server field is left out. */
	public void writeSurveyPage(HttpServletResponse resp, String survey, String message, boolean gtc) { writeSurveyPage(resp, null, survey, message); }

	/** The survey page with the message (saveuserassign). */
	public void writeMessage(HttpServletResponse resp, LoginID l, String survey, String message) { writeSurveyPage(resp, l, survey, message); }

	/** The documentation page after a file of the documentation folder was opened. */
	public void writeOverview(HttpServletResponse resp) { showDocumentation(resp); }

	/** gtcfileupload: the file posted (multipart) stored in the survey's table folder. */
	@SneakyThrows({ IOException.class, ServletException.class })
	public void uploadGtcFile(HttpServletRequest req, HttpServletResponse resp, String survey) {
		Part part = SurveyServer.isMultipartRequest(req) ? req.getPart("file") : null;
		if (part != null)
			server.getPrimaryAccess().saveSurveyFile(survey, "gtc", SurveyServer.getFileName(part), part.getInputStream().readAllBytes());
		writeSurveyPage(resp, survey, Ressources.texts.get(part == null ? "ERR_NO_SELECTION" : "UA_SAVED"), true);
	}

	public void editCase(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void editNative(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void editDeletedNative(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void deleteCase(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void deleteCases(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void updateCases(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void saveVariable(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void exportData(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey, boolean send, boolean rebuild) { throw new UnsupportedOperationException("gap: [E1]"); }
	public void exportDataExtended(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey, boolean send, boolean rebuild, boolean dbTable) { throw new UnsupportedOperationException("gap: [E1]"); }
	/** exportdata (admin menu): the survey's data actions the login's rights allow; the exports are downloads. */
	public void showDataExport(HttpServletRequest req, HttpServletResponse resp, LoginID l, String survey, boolean send, boolean rebuild) {
		List<String> actions = new LinkedList<>();
		if (l.hasRight(USERRIGHT.exportdata))
			actions.addAll(Arrays.asList("downloaddata", "exportopenmedia", "exportdbtable", "exportiaddresses", "getcaseid"));
		if (l.hasRight(USERRIGHT.viewreporting))
			actions.addAll(Arrays.asList("editnative", "editdeletednative"));
		if (l.hasRight(USERRIGHT.editsurvey))
			actions.add("rebuilddata");
		writeActionForm(resp, "dataexport", "BUTTON_DATA_EXPORT", survey, "", actions, "downloaddata", "exportopenmedia", "exportdbtable", "exportiaddresses");
	}

	/**
	 * A page of a survey's actions: a form (named name, holding the survey and fields) with a button per action,
	 * labelled ACTION_<action>, whose answer shows in the content frame; a download action is sent as a plain request.
	 */
	@SneakyThrows(IOException.class)
	private static void writeActionForm(HttpServletResponse resp, String name, String title, String survey, String fields, List<String> actions, String... downloads) {
		StringBuilder b = new StringBuilder("<div class=\"qGroup3\">\n<h1>").append(Ressources.texts.get(title)).append(" (")
				.append(SurveyServer.escapeHtml(survey)).append(")</h1>\n<form action=\"SurveyServlet\" method=\"POST\" name=\"").append(name)
				.append("\">\n<input type=\"hidden\" name=\"action\" value=\"\">\n").append(field(null, "hidden", "survey", survey)).append(fields);
		for (String action : actions)
			b.append("<input type=\"button\" onclick=\"changeFormAction('").append(name).append("', '").append(action)
					.append(Arrays.asList(downloads).contains(action) ? "'); getForm('" + name + "').submit();" : "'); showInFrame('" + name + "');")
					.append("\" value=\"").append(Ressources.texts.get("ACTION_" + action)).append("\">\n");
		resp.getWriter().write(b.append("</form>\n</div>\n").toString());
	}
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

	public void editFeedback(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [E3]"); }

	public void downloadTranslation(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [F]"); }
	public void uploadTranslation(HttpServletRequest req, HttpServletResponse resp, String survey) { throw new UnsupportedOperationException("gap: [F]"); }
	/** translation (admin menu and action): a language's texts to translate, and with editsurvey the survey's language actions. */
	public void showTranslation(HttpServletResponse resp, String survey, LoginID l) {
		List<String> actions = new LinkedList<>(Arrays.asList("dotranslation"));
		if (l.hasRight(USERRIGHT.editsurvey))
			actions.addAll(Arrays.asList("addlanguage", "deletetranslation", "importtranslation", "setlanguageswitches", "settranslators",
					"downloadnativelang", "editnativelang", "rebuildnativelang", "createlrs", "lang2lrs", "translation2lrs"));
		writeActionForm(resp, "translation", "BUTTON_TRANSLATION", survey, "<table><tr><td>" + Ressources.texts.get("TXT_LANGUAGE")
				+ "</td><td><input type=\"text\" name=\"language\"></td></tr></table>\n", actions, "downloadnativelang", "createlrs");
	}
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

	/** getsurveyversion: the survey's version for a CAPI client, as JSON (null when it has none). */
	public void sendCapiSurvey(HttpServletResponse resp, String survey) {
		SurveySettings settings = server.getPrimaryAccess().getSurveySettings(survey);
		sendJson(resp, settings == null ? null : settings.getVersion());
	}
	public void setAutostartAppBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean on) { throw new UnsupportedOperationException("gap: [G]"); }
	public void setAutostartNetBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean on) { throw new UnsupportedOperationException("gap: [G]"); }
	public void setAppBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean start) { throw new UnsupportedOperationException("gap: [G]"); }
	public void setNetBlock(HttpServletRequest req, HttpServletResponse resp, String survey, boolean start) { throw new UnsupportedOperationException("gap: [G]"); }
}
