package quabedex.html.qview;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import com.opencsv.CSVWriter;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import quabedex.base.CaseData;
import quabedex.base.CaseRecord;
import quabedex.base.DateVar;
import quabedex.base.HtmlBuffer;
import quabedex.base.LineReader;
import quabedex.base.LoginID;
import quabedex.base.Navigator;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Screen;
import quabedex.base.ScriptLog;
import quabedex.base.ScriptReader;
import quabedex.base.SortDefinition;
import quabedex.base.SurveyBase;
import quabedex.base.StoredCase;
import quabedex.base.StyleConfig;
import quabedex.base.SurveyQuestion;
import quabedex.base.VarIncSettings;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenizerException;
import quabedex.html.server.SurveyServer;
import quabedex.standalone.output.StandaloneMessageSink;

/**
 * One interview (or a script check, or a frame for exports) of a survey: compiles the survey
 * script into its Navigator, is the Navigator's host and survey context, and writes its pages.
 */
public final class CaseView implements QViewHost, SurveyBase {

	/** what the observer sees of a case; getValue is the digit it is sent as */
	public enum STATE {
		active, frozen, stopped;

		public int getValue() {
			return ordinal() + 1;
		}
	}

	private final SurveyServer server;
	private final String survey;
	private final String respid;
	private String lfd;
	/** the name of the element list the script is cut to, or null; stored with the case */
	private final String whitelist;
	/** the server or device the case runs on, its usage counted for (SurveyServer.addUsage) */
	private final String clientHost;
	private final ScriptLog log;
	private final LoginID login = new LoginID();
	private final HtmlBuffer html = new HtmlBuffer();
	private Navigator navigator;
	private boolean newCase;
	private STATE state = STATE.active;
	private long lastAccess = System.currentTimeMillis();

	/**
	 * @param clientHost the server name or client the request came from
	 * @param defines    the script defines
	 * @param whitelist  the name of the element list the script is cut to, or null
	 */
	public CaseView(RequestContext request, SurveyServer server, String clientHost, String survey, String respid,
			String lfd, String sessionId, String[] defines, String whitelist, boolean multiMode) {
		this(request, server, null, clientHost, survey, respid, lfd, sessionId, defines, whitelist, multiMode);
	}

	/**
	 * @param output where a script check reports to; null for an interview
	 */
	public CaseView(RequestContext request, SurveyServer server, OutputAdapter output, String clientHost,
			String survey, String respid, String lfd, String sessionId, String[] defines, String whitelist,
			boolean multiMode) {
		this.server = server;
		this.survey = survey;
		this.respid = respid;
		this.lfd = lfd;
		this.whitelist = whitelist;
		this.clientHost = clientHost;
		this.log = output == null ? (ScriptLog) server.getBaseContext() : new StandaloneMessageSink(output, true);
		navigator = new Navigator(this, this, defines, whitelist, sessionId,
				new ScriptReader(new LineReader(getResources().openScript(survey, log), null)));
		navigator.finishBlocks(request, multiMode);
	}

	@Override
	public void setNavigator(Navigator navigator) {
		this.navigator = navigator;
	}

	public Navigator getNavigator() {
		return navigator;
	}

	/** collects the html snippets of the script for the pages */
	@Override
	public void addHtml(String content, String type, ScriptLog log, Navigator navigator) {
		html.add(content);
	}

	@Override
	public String getFinishedScreen() {
		SurveySettings settings = getResources().getSurveySettings(survey);
		return settings == null ? null : settings.getFinishedScreen();
	}

	@Override
	public ScriptLog getLog() {
		return log;
	}

	@Override
	public RessourceAccess getResources() {
		return server.getPrimaryAccess();
	}

	@Override
	public RessourceAccess getPreloadAccess() {
		return server.getAccessForSurvey(survey);
	}

	@Override
	public RessourceAccess getAccess(SurveySettings settings) {
		return server.getAccessForSettings(settings);
	}

	public String getSurvey() {
		return survey;
	}

	@Override
	public String getSurveyName() {
		return survey;
	}

	public String getRespid() {
		return respid;
	}

	public String getRespId() {
		return respid;
	}

	@Override
	public String getRespondentId() {
		return respid;
	}

	public String getLfd() {
		return lfd;
	}

	/** a read-only view runs under the negative case number */
	public void setLfd(String lfd) {
		this.lfd = lfd;
	}

	@Override
	public String getCaseId() {
		return lfd;
	}

	public long getCaseNumber() {
		return Long.parseLong(lfd);
	}

	/** the key under which the case is registered as open */
	public String getCaseKey() {
		return SurveyServer.buildCaseKey(survey, lfd);
	}

	/** the respondent's login; its password is checked for password protected surveys */
	public LoginID getLogin() {
		return login;
	}

	public void setNewCase(boolean newCase) {
		this.newCase = newCase;
	}

	public STATE getState() {
		return state;
	}

	/** @return the time of the last request, in milliseconds */
	public long getLastAccess() {
		return lastAccess;
	}

	public String getScreenName() {
		return navigator.getCurrentScreen();
	}

	/** the element of the page the respondent is on: the current screen */
	public QviewElement getCurrentElement() {
		String screen = navigator.getCurrentScreen();
		return () -> screen;
	}

	/** starts the case and writes its first page, unless prepareOnly */
	public void start(PrintWriter writer, SortDefinition sortDef, DatabaseAccess access, RequestContext request,
			boolean prepareOnly) {
		lastAccess = System.currentTimeMillis();
		navigator.start(writer, sortDef, access, request, prepareOnly);
	}

	/**
	 * takes the answers of the current screen; with an error (missing answer, invalid number, failed assertion) the
	 * screen is shown again with it, else the next screen that is shown follows. Reaching the last one finishes the
	 * case.
	 */
	public synchronized void next(PrintWriter writer, SortDefinition sortDef, DatabaseAccess access,
			RequestContext request) {
		touch();
		if (state == STATE.frozen) {
			render(writer, access, request);
			return;
		}
		Screen screen = navigator.getScreen(navigator.getCurrentScreen());
		if (screen == null) {
			navigator.mainBlock.render(writer, null, true, log, access, request);
			return;
		}
		// a read-only view only shows the pages: nothing is read, checked or stored
		boolean viewOnly = navigator.isViewOnly();
		if (!viewOnly) {
			screen.read(request);
		}
		String error = viewOnly ? null : screen.check();
		if (error != null) {
			screen.enter(SCREENRENDERREASON.error);
			writePage(true, error, true, true, true, StyleConfig.isJsonMode(), writer);
			return;
		}
		screen.leave(true);
		Screen next = nextScreen(screen);
		if (next != null) {
			next.enter(SCREENRENDERREASON.proceed);
		}
		if (!viewOnly && (next == null || nextScreen(next) == null)) {
			finish();
		}
		writePage(true, null, true, true, true, StyleConfig.isJsonMode(), writer);
	}

	/** a request of the respondent: the time of the last access, and the current date and time variables */
	private void touch() {
		lastAccess = System.currentTimeMillis();
		for (String name : new String[] { "_currentdate", "_currenttime", "_currentmillis" }) {
			((DateVar) navigator.getVariable(name)).update();
		}
	}

	/** the first screen after the given one in the main block that is shown; with clearonfilter skipped ones are cleared */
	private Screen nextScreen(Screen current) {
		boolean after = false;
		for (Screen screen : navigator.mainBlock.getScreens().values()) {
			if (after && screen.isShown()) {
				return screen;
			}
			if (after && navigator.isClearOnFilter()) {
				screen.clear();
			}
			after |= screen == current;
		}
		return null;
	}

	/** the screens shown before, the current one last */
	private Token[] screenStack() {
		return Token.split(navigator.getVariable("_screenstack").getValueString());
	}

	/**
	 * finishes the case: finish code and stamp, completion block, the case stored (its data and the rows of the
	 * script's database tables only when the data write condition holds), quotas and info mail; the case leaves the
	 * registry
	 */
	private void finish() {
		navigator.setFinished(navigator.getCompletedExitCode());
		navigator.updateFinishStamp();
		navigator.runCmplBlock();
		// counted first, so the stored case names the quotas it counts in (the back office recounts from them)
		navigator.writeQuotas();
		boolean withData = navigator.checkDataWriteCondition();
		store(IDSTATE.finished, withData);
		if (withData) {
			navigator.writeDatabases();
		}
		server.addUsage(clientHost, survey, lfd, navigator.getVariable("_duration").getValue().value, false);
		if (navigator.getInfoMailbox() != null) {
			navigator.sendInfoMail();
		}
		Screen finished = EmptyChecks.isEmpty(getFinishedScreen()) ? null : navigator.getScreen(getFinishedScreen());
		if (finished != null) {
			finished.enter(SCREENRENDERREASON.proceed);
		}
		server.storeCaseCookie(this);
	}

	/** stores the case under its survey, with the state of its respondent id */
	private void store(IDSTATE caseState, boolean withData) {
		CaseData data = null;
		if (withData) {
			data = new CaseData();
			data.setVariables(navigator.getDataEntities());
			data.setQuestionStates(navigator.getQuestionData());
			data.setPosition(navigator.mainBlock.getName() + " " + navigator.getCurrentScreen());
			data.setProgress(navigator.getProgressState());
			data.setScreenOrder(navigator.getScreenOrder());
			data.setLanguages(navigator.getLanguages());
			data.setScreenJumps(navigator.getScreenJumps());
			data.setQuotaNames(navigator.getQuotaNames());
			data.setMarked(navigator.isMarked());
			for (SurveyQuestion question : navigator.getQuestions().values()) {
				if (question.isVisited()) {
					data.getVisitedQuestions().add(question.getName());
				}
			}
			for (Screen screen : navigator.mainBlock.getScreens().values()) {
				if (screen.isVisited()) {
					data.getVisitedScreens().add(screen.getName());
				}
			}
		}
		getAccess(navigator.getSurveySettings()).saveCase(survey, lfd,
				new StoredCase(respid, navigator.getParamString(), whitelist, caseState, data));
	}

	/** goes back to the screen shown before the current one */
	public synchronized void back(PrintWriter writer, SortDefinition sortDef, DatabaseAccess access,
			RequestContext request) {
		touch();
		if (state == STATE.frozen) {
			render(writer, access, request);
			return;
		}
		Screen screen = navigator.getScreen(navigator.getCurrentScreen());
		Token[] stack = screenStack();
		Screen previous = stack.length < 2 ? null : navigator.getScreen(stack[stack.length - 2].getText());
		if (screen != null && previous != null) {
			screen.leave(false);
			if (navigator.isSaveOnBack() && !navigator.isViewOnly()) {
				screen.read(request);
			}
			if (navigator.isClearScreenOnBack()) {
				screen.clear();
			}
			navigator.popScreenStack();
			previous.enter(SCREENRENDERREASON.backwards);
		}
		writePage(true, null, true, true, true, StyleConfig.isJsonMode(), writer);
	}

	/** writes the current page again */
	public synchronized void render(PrintWriter writer, DatabaseAccess access, RequestContext request) {
		touch();
		writePage(true, null, true, true, true, StyleConfig.isJsonMode(), writer);
	}

	public void writeCurrent(PrintWriter writer, DatabaseAccess access, RequestContext request) {
		render(writer, access, request);
	}

	/**
	 * the page is a form posting action=next with survey, respid and lfd; once the case is finished it has no next
	 * button, its back button (with backbuttononfinish) revives the case, and a finish forward target is opened
	 */
	@Override
	public synchronized void writePage(boolean full, String message, boolean header, boolean content,
			boolean navigation, boolean json, PrintWriter writer) {
		boolean finished = navigator.getCurrentScreenValue() != null;
		Screen screen = navigator.getScreen(navigator.getCurrentScreen());
		Token[] stack = screenStack();
		StringWriter page = new StringWriter();
		PrintWriter out = new PrintWriter(page);
		out.println("<form method=\"post\" action=\"" + server.getActionUrl() + "\" name=\"gess\">");
		for (String[] field : new String[][] { { "action", "next" }, { "survey", survey }, { "respid", respid },
				{ "lfd", lfd } }) {
			out.println("<input type=\"hidden\" name=\"" + field[0] + "\" value=\"" + field[1] + "\">");
		}
		SurveySettings settings = navigator.getSurveySettings();
		if (header && settings != null && settings.getTitle() != null) {
			out.println("<h1>" + settings.getTitle() + "</h1>");
		}
		out.println(navigator.getProgressBar().toHtml());
		if (content && screen != null) {
			// a read-only view shows the answers in disabled inputs
			out.print(navigator.isViewOnly() ? "<fieldset disabled>\n" : "");
			screen.render(out, message, SCREENRENDERREASON.other, null);
			out.print(navigator.isViewOnly() ? "</fieldset>\n" : "");
		} else if (message != null) {
			out.println(Ressources.element(DOM_ELEMENT.DIV, message, CSS_CLASS.ERROR_MSG));
		}
		if (navigation && stack.length > 1 && !finished) {
			out.println("<input type=\"submit\" name=\"qback\" value=\"" + Ressources.texts.get("BUTTON_BACK") + "\">");
		} else if (navigation && stack.length > 1 && navigator.isBackButtonOnFinish()) {
			out.println("<a href=\"" + server.getActionUrl() + "?action=revive&survey=" + survey + "&lfd=" + getCaseKey()
					+ "&atscreen=" + stack[stack.length - 2].getText() + "\">" + Ressources.texts.get("BUTTON_BACK") + "</a>");
		}
		if (navigation && !finished) {
			out.println("<input type=\"submit\" name=\"qnext\" value=\"" + Ressources.texts.get("BUTTON_NEXT") + "\">");
		}
		if (navigation && !finished && settings != null) {
			// the languages the survey offers (setlanguageswitches), each a link switching the interview to it
			for (String language : settings.getLanguages()) {
				out.println("<a class=\"langswitch\" href=\"" + server.getActionUrl() + "?action=changelang&survey=" + survey + "&respid="
						+ respid + "&lfd=" + lfd + "&lang=" + language + "\">" + language + "</a>");
			}
		}
		out.println("</form>");
		if (navigator.isFeedback() && screen != null) {
			// the script's feedback button: a screenshot and a message about the page, sent by GUI.feedback
			out.println("<form class=\"feedback\" method=\"post\" enctype=\"multipart/form-data\" action=\"" + server.getActionUrl()
					+ "\" onsubmit=\"return GUI.feedback(this);\">");
			for (String[] field : new String[][] { { "action", "feedback" }, { "survey", survey }, { "lfd", lfd },
					{ "screen", screen.getName() }, { "resolution", "" } }) {
				out.println("<input type=\"hidden\" name=\"" + field[0] + "\" value=\"" + field[1] + "\">");
			}
			out.println("<input type=\"file\" name=\"file-0\" accept=\"image/*\"> <textarea name=\"msg\"></textarea> <input type=\"submit\" value=\""
					+ Ressources.texts.get("BUTTON_FEEDBACK") + "\">\n</form>");
		}
		if (finished && navigator.getFinishForwardTarget() != null) {
			out.println("<script>window.location.href = " + EmptyChecks.toJson(navigator.getFinishForwardTarget().getUrl())
					+ ";</script>");
		}
		out.flush();
		String html = page.toString();
		if (full) {
			StringWriter filled = new StringWriter();
			Template.writePage(getResources(), html, new PrintWriter(filled, true));
			html = filled.toString();
		}
		writer.print(json ? EmptyChecks.toJson(Map.of("html", html)) : html);
	}

	/** changelang: the survey's language file of that name is applied and the current page is written again */
	public synchronized void writeFile(String language, PrintWriter writer) {
		navigator.addLanguage(language);
		render(writer, null, null);
	}

	/** applies a stored case to the Navigator */
	public void load(StoredCase stored, SortDefinition sortDef) {
		load(stored, sortDef, false);
	}

	/**
	 * applies a stored case to the Navigator (answers, position, languages ...); a case stored without data (a fresh
	 * one, or one finished without its data) starts from its beginning, unless complete asks for its data, which then
	 * fails with an IllegalStateException
	 */
	public void load(StoredCase stored, SortDefinition sortDef, boolean complete) {
		if (stored.getData() == null) {
			if (complete) {
				throw new IllegalStateException("Case " + lfd + " of " + survey + " has no data");
			}
			navigator.start(null, sortDef, null, null, true);
			return;
		}
		try {
			navigator.restore(stored.getData(), sortDef);
		} catch (IOException | TokenizerException e) {
			throw new IllegalStateException(e);
		}
		// restore applies the stored languages again, after the stored _languages
		navigator.getVariable("_languages").setStringValue(String.join(" ", navigator.getLanguages()));
	}

	/**
	 * puts the view back on the Navigator's restored position: its current screen, or the first screen shown when
	 * that is none of the main block's
	 */
	public void restore() {
		lastAccess = System.currentTimeMillis();
		if (navigator.mainBlock.findScreen(navigator.getCurrentScreen()) == null) {
			for (Screen screen : navigator.mainBlock.getScreens().values()) {
				if (screen.isShown()) {
					screen.enter(SCREENRENDERREASON.proceed);
					break;
				}
			}
		}
	}

	public void restore(CaseRecord record, SortDefinition sortDef) {
		load(record, sortDef);
		restore();
	}

	/** the screen becomes the current one as if the respondent went back to it (its init blocks run) */
	public void jumpToScreen(String screen) {
		Screen target = navigator.getScreen(screen);
		if (target != null) {
			target.enter(SCREENRENDERREASON.backwards);
		}
	}

	/** the page of the case as stored with the data export */
	public HtmlBuffer renderHtml(VarIncSettings settings) {
		StringWriter html = new StringWriter();
		PrintWriter writer = new PrintWriter(html);
		for (Screen screen : navigator.mainBlock.getScreens().values()) {
			screen.render(writer, null, SCREENRENDERREASON.other, null);
		}
		writer.flush();
		return new HtmlBuffer(html.toString().isEmpty() ? new String[0] : html.toString().split("\n"));
	}

	/** the texts of the script as a language file (lrs: the translation template without its header), or as csv rows name, text */
	public HtmlBuffer getLanguageDefinitions(boolean csv) {
		HtmlBuffer definitions = new HtmlBuffer();
		StringWriter rows = new StringWriter();
		CSVWriter writer = new CSVWriter(rows);
		for (String line : navigator.getTextLines(true).getLines()) {
			if (!line.startsWith("//")) {
				if (csv) {
					writer.writeNext(line.split(" ", 2));
				} else {
					definitions.add(line);
				}
			}
		}
		writer.flushQuietly();
		return csv ? new HtmlBuffer(rows.toString().split("\n")) : definitions;
	}

	/**
	 * stops the case on a time-out, a survey reset or the server's shutdown: a running case runs its time-out block
	 * and is stored as broken off (a finished case stays as stored); it leaves the registry
	 */
	public synchronized void stop() {
		if (state != STATE.stopped && navigator.getCurrentScreenValue() == null && getCaseNumber() > 0) {
			navigator.runTimeoutBlock();
			navigator.incBreakCount();
			store(IDSTATE.cancelled, true);
			server.addUsage(clientHost, survey, lfd, navigator.getVariable("_duration").getValue().value, true);
		}
		state = STATE.stopped;
		server.storeCaseCookie(this);
	}

	public void close() {
		stop();
	}

	/** freezeinterviews: the case stays on its page (next and back show it again) until it is stopped */
	public void freeze() {
		state = STATE.frozen;
	}
}
