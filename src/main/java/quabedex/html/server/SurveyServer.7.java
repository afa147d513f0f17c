package quabedex.html.server;
import de.jalvivan.q.capi.OverviewRenderer;
import de.jalvivan.q.usage.model.Company;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.BlockParser;
import quabedex.base.HtmlBuffer;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.StyleConfig;
import quabedex.base.SurveyState;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.tokenizer.Token;

public final class SurveyServer {

	private boolean licensed;
	private int proxyPort = 8080;
	private Object lock = new Object();
	private Object sessionLock = new Object();
	private int maxAttempts = 3;
	private LoginObserver loginObserver = new LoginObserver();
	private Company company;
	private long expiryTime = 0;
	private HashSet<String> surveyNames;
	private String actionUrl;
	private String basePath;
	private RessourceAccess resourceAccess;
	private ResponseWriter actionHandler;
	private HashMap<String, Progress> progressByCase;
	private long lastAccessTime, startTime;
	private Thread backgroundThread = null;
	private String companyName;

	/**
	 * Writes the admin menu for the given login and survey.
	 */
	private void writeAdminMenu(HttpServletRequest req, LoginID login, PrintWriter writer, String survey) {

		if(login == null) {
			return;
		}

		// Records the survey as requested, before a default is picked below, so it may be null.
		resourceAccess.setCurrentSurvey(login.getUid(), survey);

		HtmlBuffer content;
		String button, reqSurvey;

		reqSurvey = survey;
		boolean restrictedRequest = req.getParameter("restricted") != null;
		button = Ressources.cssClass(CSS_CLASS.MENU_BUTTON);

		content = new HtmlBuffer();
		content.addLine("<form action=\"" + actionUrl + "\" method=\"GET\" name=\"qmenu\">");
		content.addLine("<input type=hidden name=action value=adminmenu>");

		String[] surveys = resourceAccess.getAccess(login).getSurveys();
		boolean restricted = false;

		// a restricted request only shows the requested survey if the login has access to it
		if(restrictedRequest) {

			restricted = true;

			for(String s : surveys) {

				if(s.equals(reqSurvey)) {

					restricted = false;
				}
			}
		}

		// The reporting and config sections below are still added after this error.
		if(surveys.length == 0 || restricted) {
			content.addLine(Ressources.element(DOM_ELEMENT.DIV, 
					Ressources.texts.get("ERR_NO_ASSIGNMENT"), CSS_CLASS.ERROR_MSG));
		}
		else {

			// get the current order
			SurveyOrder order = resourceAccess.getSurveyOrder();
			// Raw per-uid order map; null when no order is stored, and the comparator receives it
			// as is.
			Map userSurveyOrder = order == null ? null : (Map) order.get(login.getUid());

			LinkedList<String> surveyList = new LinkedList<>();
			for(String s : surveys) {

				surveyList.add(s);
			}

			SurveyActions comparator = new SurveyActions(this, userSurveyOrder);
			Collections.sort(surveyList, comparator);

			content.addLine("<table>");

			content.addLine ("  <tr><th>" + Ressources.texts.get("MENU_SURVEY") + "</th></tr>");

			content.addLine("  <tr>");
			content.addLine("    <td>");

			if(!restrictedRequest) {

				SurveySettings settings;
				String activeSurvey = null;

				LinkedList<String> activeList = new LinkedList<>();
				LinkedList<String> disabledList = new LinkedList<>();

				for(String s : surveyList) {

					// Surveys without settings are left out of the dropdown entirely.
					if((settings = resourceAccess.getSurveySettings(s)) != null) {

						String info = settings.getDescription();
						info = EmptyChecks.anyEmpty(info) ? "" : " ("+info+")";

						String selected = (reqSurvey != null && reqSurvey.equals(s)) ? " selected" : "";

						if(settings.isActive() == false) {
							// activeSurvey holds the first inactive survey and is used only if no
							// active survey exists.
							if(activeSurvey == null) {
								activeSurvey = s;
							}
							disabledList.add(String.format(
									"          <option value=\"%s\"%s>%s%s</option>",
									s, selected, s, info));

						}
						else {

							// With no survey requested, the first active survey in sorted order is
							// selected and becomes the menu's survey; later entries are not
							// selected because survey is no longer null.
							if(survey == null) {
								selected = " selected";
								survey = s;
							}

							activeList.add(String.format(
									"          <option value=\"%s\"%s>%s%s</option>",
									s, selected, s, info));
						}
					}
				}

				// The survey picked here also decides whether the reporting section below is
				// shown.
				if(survey == null) {
					survey = activeSurvey;
				}

				content.addLine("      <select class=\"survey_select\" name=\"survey\" onchange=\"refreshAdmin()\">");
				if(!activeList.isEmpty()) {
					content.addLine("        <optgroup label=\""+Ressources.texts.get("TXT_ACTIVE_SURVEYS")+"\">");
					content.addAll(activeList);
					content.addLine("        </optgroup>");
				}
				if(!disabledList.isEmpty()) {
					content.addLine("        <optgroup label=\""+Ressources.texts.get("TXT_DISABLED_SURVEYS")+"\">");
					content.addAll(disabledList);
					content.addLine("        </optgroup>");
				}
				content.addLine("      </select>");

				content.addLine("      <img id='survey_select_sort_icon' src='./css/qgui/icons/arrow_down.png' onclick='GUI.menu.select.toggleSort()'>");
			}
			else {
				// The read-only field still submits the survey name, so actions stay bound to the
				// requested survey.
				content.addLine("      <input type='text' value='"+escapeHtml(reqSurvey)+"' class=\"survey_select\" name=\"survey\" readonly>");
			}

			if(login.hasRight(USERRIGHT.editsurvey)) {
				content.addLine("      <a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'start');\">"+Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_START"), CSS_CLASS.NONE)+"</a>");
				content.addLine("      <a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'edit');\">"+Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_EDIT"), CSS_CLASS.NONE)+"</a>");
				content.addLine("      <a class=\""+button+"\" "+
						"onclick=\"showInFrame('qmenu', 'sendsurvey');\">"+
						Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_UPLOAD"), CSS_CLASS.NONE)+"</a>");
			}

			if (login.hasRole(USERROLE.translator)) {
				content.addLine("      <a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'translation');\">"+Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_TRANSLATION"), CSS_CLASS.NONE)+"</a>");
			}

			if(StyleConfig.isExtended()) {
				StyleConfig.update();
			}

			if(login.hasRight(
					USERRIGHT.exportdata, USERRIGHT.editdatasets)){
				content.addLine("      <a class=\""+button+"\" onclick=\"GUI.menu.dataexport();\">"+
						Ressources.element(DOM_ELEMENT.SPAN, 
								Ressources.texts.get("BUTTON_DATA_EXPORT"), CSS_CLASS.NONE)+"</a>");
			}

			content.addLine("    </td>");
			content.addLine("  </tr>");
			content.addLine("</table>");
		}

		ReportingUserFilter ruf;
		// ruf is assigned inside the condition, so it is always set whenever the block below runs.
		if(survey != null && login.hasRight(USERRIGHT.viewreporting) && 
				((ruf = resourceAccess.getReportingFilter(survey, login.getUid())).showQuota() ||
						ruf.showStatistics() || ruf.showTables() || ruf.showOverview())) {

			content.addLine("<table>");
			content.addLine("<tr><th>" + Ressources.texts.get("MENU_REPORTING") + "</th></tr>");
			content.addLine("<tr><td>");

			if(ruf.showOverview()) {
				content.addLine("<a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'surveyoverview')\">"+
						Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_OVERVIEW"), CSS_CLASS.NONE)+"</a>");
			}

			if(ruf.showQuota()) {
				content.addLine("<a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'summary')\">"+
						Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_QUOTA"), CSS_CLASS.NONE)+"</a>");
			}

			if(ruf.showStatistics()) {
				content.addLine("<a class=\""+button+"\" onclick=\"changeFormAction('qmenu', 'surveystats'); showInFrame('qmenu', ''); changeFormAction('qmenu', 'adminmenu');\">"+
						Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_STATISTICS"), CSS_CLASS.NONE)+"</a>");
			}

			if(ruf.showTables()) {
				// Without accepted terms the tables button is shown inactive with a tooltip and no
				// click handler.
				String info = resourceAccess.isGtcAccepted() ? "" : " tttitle=\"" + Ressources.texts.get("INFO_NO_GTC") + "\"";
				String buttonClass = resourceAccess.isGtcAccepted() ? button : Ressources.cssClass(CSS_CLASS.MENU_BUTTON_INACTIVE);
				String onclick = resourceAccess.isGtcAccepted() ? "onclick=\"GUI.menu.tables();\"" : "";

				content.addLine("<a"+info+" class=\""+buttonClass+"\" "+onclick+">"+
						Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_TABLES"), CSS_CLASS.NONE)+"</a>");
			}

			content.addLine("</td></tr>");
			content.addLine("</table>");
		}
		if(login.hasRight(USERRIGHT.editsurvey, USERRIGHT.createsurvey, USERRIGHT.editusers, USERRIGHT.viewserverstatus)) {
			content.addLine("<table>");
			content.addLine("  <tr><th>" + Ressources.texts.get("MENU_CONFIG") + "</th></tr>");
			content.addLine("  <tr>");
			content.addLine("    <td>");

			if(login.hasRight(USERRIGHT.editsurvey)) {
				content.addLine("      <a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'overview')\">"+Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_OVERVIEW"), CSS_CLASS.NONE)+"</a>");
				if(StyleConfig.isExtended() && configFileExists()) {
					content.addLine("      <a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'androidmenu')\">"+
							Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_ANDROID"), CSS_CLASS.NONE)+"</a>");
				}
			}
			if(login.hasRight(USERRIGHT.createsurvey)) {
				content.addLine("      <a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'new')\">"+Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_SURVEY_MANAGER"), CSS_CLASS.NONE)+"</a>");
			}
			if(login.hasRight(USERRIGHT.editusers)) {
				content.addLine("      <a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'userconfig')\">"+Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_USER"), CSS_CLASS.NONE)+"</a>");
			}
			if(StyleConfig.isExtended()) {
				content.addLine("      <a class=\""+button+"\" onclick=\"showInFrame('qmenu', 'doc')\">"+Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_DOC"), CSS_CLASS.NONE)+"</a>");
			}

			if(login.hasRight(USERRIGHT.viewserverstatus)) {
				content.addLine("      <a class=\""+button+"\" onclick=\"GUI.setHttpPost('qmenu'); showInFrame('qmenu', 'status'); GUI.setHttpGet('qmenu');\">"+Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_STATUS"), CSS_CLASS.NONE)+"</a>");
			}

			content.addLine("    </td>");
			content.addLine("  </tr>");
			content.addLine("</table>");
		}

		content.addLine("</form>");
		// The ID is lastAccessTime divided by one million with integer division, e.g. 123456789012
		// gives 123456, and is shown only in extended style.
		content.addLine("<script type='text/javascript'>GUI.insertTooltips(); GUI.showLicensedIcon(" + 
				login.hasRight(USERRIGHT.license) + ", "+ licensed + ", \"" + 
				(!licensed ? Ressources.texts.get("TXT_VERSION_DEMO") : 

					Ressources.texts.get("TXT_VERSION_FULL") + (!StyleConfig.isExtended() ? "" : 
						" [ID "+ (lastAccessTime / 1000000) + "]") + "<br> -> " + 
					formatRemainingTime(expiryTime) + 
					(companyName == null ? "" : "<br>" + companyName))


				+  "\", \""+Ressources.texts.get("TXT_LICENSING_TITLE")+"\", \"" + Ressources.texts.get("TXT_LICENSING") + "\")</script>");

		// The login for the page comes from the session attribute "qlogin", not from the login
		// argument.
		writeMainPage((LoginID) req.getSession().getAttribute("qlogin"), content, null, null, writer, true);
	}

	/**
	 * Dispatches the action requested from the admin menu.
	 */
	private void handleSurveyAction(HttpServletRequest req, LoginID login, HttpServletResponse resp) throws IOException {

		String survey = req.getParameter("survey");
		// The survey is stored in the session before any right is checked, even when no action
		// follows.
		req.getSession().setAttribute("survey", survey);

		if(login.hasRight(USERRIGHT.viewreporting)) {
			if(req.getParameter("summary") != null) {
				writeQuotaPage(resp.getWriter(), login, survey);
				return;
			}

			if(req.getParameter("surveyoverview") != null) {
				renderSurveyOverview(req, login, resp.getWriter(), survey);
				return;
			}
		}

		if(login.hasRight(USERRIGHT.editsurvey)) {
			if(req.getParameter("start") != null) {
				actionHandler.startSurvey(resp, survey);
				return;
			}

			if(req.getParameter("edit") != null) { // show editor
				actionHandler.showEditor(resp, login, survey, null);
				return;
			}

			if(req.getParameter("overview") != null) { // show overview of the active surveys

				PrintWriter writer = resp.getWriter();
				LoginID login0 = login;

				if(login0 == null) {
					return;
				}

				String[] surveys = resourceAccess.getAccess(login0).getSurveys();

				HtmlBuffer buffer = new HtmlBuffer();

				if(surveys.length == 0) {
					buffer.addLine("  " + Ressources.element(DOM_ELEMENT.DIV, Ressources.texts.get("OV_NO_ACTIVE_SURVEYS"), CSS_CLASS.INFO_MSG));
					buffer.writeTo(writer);
					return;
				}

				buffer.addLine("<div class=\"qGroup3\">");

				buffer.addLine("<h1>"+Ressources.texts.get("TITLE_OVERVIEW")+"</h1>");
				// Only surveys that have settings and are active are rendered, so the heading can
				// appear with no entries.
				for(String s0 : surveys) {
					SurveySettings s;
					if((s = resourceAccess.getSurveySettings(s0)) != null && 
							s.isActive()) {
						OverviewRenderer.render(buffer, resourceAccess.getSurveyInfo(s0), s0);
					}
				}
				buffer.addLine("</div>");
				buffer.writeTo(writer);
				return;
			}

			if(req.getParameter("androidmenu") != null) {

				showAndroidDevice(resp.getWriter(), "");
				return;
			}

			if(req.getParameter("sendsurvey") != null) {

				writeServerUploadPage(req, login, resp.getWriter(), survey);
				return;
			}
		}

		if(login.hasRight(USERRIGHT.translate)) {
			if(req.getParameter("translation") != null) {

				actionHandler.showTranslation(resp, survey, login);
				return;
			}
		}

		// Runs on every request that reaches here, whatever action follows.
		if(StyleConfig.isExtended()) {
			StyleConfig.update();
		}

		if(login.hasRight(USERRIGHT.exportdata, USERRIGHT.editdatasets) &&
				req.getParameter("exportdata") != null) { // handle data export

			actionHandler.showDataExport(req, resp, login, survey, false, false);
			return;
		}

		if(login.hasRight(USERRIGHT.viewserverstatus)) {
			if(req.getParameter("status") != null) { // show server status

				actionHandler.showStatus(resp, login);
				return;
			}
		}

		if(login.hasRight(USERRIGHT.createsurvey)) {
			if(req.getParameter("new") != null) {

				actionHandler.showSurveyManager(req, resp, login, false);
				return;
			}
		}

		if(login.hasRight(USERRIGHT.editusers)) {
			if(req.getParameter("userconfig") != null) { // show user options 

				renderUserList(resp.getWriter(), "");
				return;
			}
		}

		if(req.getParameter("doc") != null) { // show documentation 

			actionHandler.showDocumentation(resp);
			return;
		}
	}

	/**
	 * Null becomes the text "null"; quotes of both kinds are escaped, so the result cannot end a
	 * single- or double-quoted attribute value.
	 */
	private static String escapeHtml(String text) {
		String value = String.valueOf(text);
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void writeQuotaPage(PrintWriter writer, LoginID login, String survey) {
		String quotaStart;
		HtmlBuffer buffer;

		// A null survey writes nothing at all.
		if(survey != null) {

			buffer = new HtmlBuffer();
			quotaStart = "qsum";

			buffer.addLine("<div class=\"qGroup3\">");

			buffer.addLine("<h1>"+Ressources.texts.get("TITLE_QUOTA")+" ("+escapeHtml(survey)+")</h1>");

			// retrieve current survey state
			String stateString;
			SurveyState state = resourceAccess.getSurveyState(survey);

			if(state.active) {
				stateString = Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("TXT_ACTIVE"), CSS_CLASS.ACTIVE);
			}
			else {
				stateString = Ressources.element(DOM_ELEMENT.SPAN, Ressources.texts.get("INACTIVE"), CSS_CLASS.INACTIVE);
			}
			buffer.addLine(Ressources.element(DOM_ELEMENT.DIV, 
					Ressources.texts.get("TXT_STATUS")+": "+stateString, CSS_CLASS.NONE));

			// Stays null when the login lacks the right or no filter assignments exist; an empty
			// set means assignments exist but none names this login.
			Set<String> filterIDs = null;

			if(login.hasRight(USERRIGHT.viewreporting)) {
				// restricted view
				HtmlBuffer dataset0 = resourceAccess.getFilterAssignments(survey);

				if(dataset0 != null) {
					String login1 = login.getUid();
					filterIDs = new HashSet<String>();

					// Rewinds first so reading starts at the first line.
					dataset0.rewind();

					// Each line holds a filter ID followed by uids, e.g. "f1 u1 u2" adds f1 for
					// login u1 or u2; a line with only an ID adds nothing.
					while(dataset0.hasNext()) {
						String s;
						Token[] tokens = Token.split(s = dataset0.nextLine());

						if(tokens.length > 0) {
							// user-restricted filter
							String filter = tokens[0].getText();
							if(tokens.length > 1) {
								for(int i1 = 1; i1 < tokens.length; i1++) {

									if(tokens[i1].getText().equals(login1)) {
										filterIDs.add(filter);
									}
								}
							}
						}
					}
				}
			}
			buffer.addAll(buildQuotaTable(login, false, false, quotaStart, filterIDs, 
					survey));

			buffer.addLine("</div>");

			buffer.writeTo(writer);
		}
	}

	private void saveUser(HttpServletRequest req, HttpServletResponse resp, LoginID login) throws IOException {
		String uidToEdit, company, name, uid, password, access, apikey;

		uidToEdit = req.getParameter("uidtoedit");
		// Any non-empty uidtoedit marks the request as an edit of that existing login.
		boolean isEdit = !EmptyChecks.anyEmpty(uidToEdit);

		company = req.getParameter("ucompany");
		name 	= req.getParameter("uname");
		uid = req.getParameter("uid"); 
		password = req.getParameter("upassword");
		access = req.getParameter("uaccess");
		apikey = req.getParameter("uapikey");

		USERROLE accessRight = null;

		// an unknown or missing role leaves the role unset
		try {
			accessRight = USERROLE.valueOf(access);
		}
		catch (Exception e) {
			
		}

		LoginID newLogin;
		newLogin = new LoginID(company, name, password, uid, apikey, 
				accessRight);

		if(EmptyChecks.anyEmpty(company, name, password)) {
			ResponseWriter.writeUserError(resp, newLogin, 
					Ressources.texts.get("MSG_USER_PROPS_MISSING"));
			return;
		}

		// in case the password was not updated in the HTML, retrieve the stored password
		if(isEdit && password.equals("*****")) {
			password = resourceAccess.getLogin(uidToEdit).getPassword();
			newLogin.setPassword(password);
		}

		// A login that is not admin cannot create or save an admin login.
		if(newLogin.isAdmin() && !login.isAdmin()) {
			ResponseWriter.writeUserError(resp, newLogin, 
					Ressources.texts.get("ERR_NO_PERMISSION"));	
			return;
		}

		// Allows only word characters (letters, digits, underscore); an empty string would match,
		// but company and name were already checked for emptiness.
		Pattern pattern = Pattern.compile("^[\\w]*$");
		if(!pattern.matcher(company).matches()) {
			ResponseWriter.writeUserError(resp, newLogin, 
					String.format("%s (%s)", Ressources.texts.get("MSG_CHAR_RESTRICTION"), company));
			return;
		}
		if(!pattern.matcher(name).matches()) {
			ResponseWriter.writeUserError(resp, newLogin, 
					String.format("%s (%s)", Ressources.texts.get("MSG_CHAR_RESTRICTION"), name));
			return;
		}

		// use default uid, if none was received
		if(uid == null || uid.length() <= 0) {
			uid = company + "_" + name;
			newLogin.setUid(uid);
		}

		if(!pattern.matcher(uid).matches()) {
			ResponseWriter.writeUserError(resp, newLogin, 
					String.format("%s (%s)", Ressources.texts.get("MSG_CHAR_RESTRICTION"), uid));
			return;
		}

		// remove the login data of the edited UID
		if(isEdit) {
			resourceAccess.removeLogin(uidToEdit);
		}

		// hash the password unless it is already stored hashed
		if(password != null && !password.startsWith("sha:")) {
			newLogin.setPassword("sha:"+BlockParser.hash(password));
		}

		String info = resourceAccess.saveLogin(newLogin);

		renderUserList(resp.getWriter(), info);
	}
}
