package quabedex.html.qview;

import java.io.PrintWriter;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import quabedex.base.CaseRecord;
import quabedex.base.HtmlBuffer;
import quabedex.base.LineReader;
import quabedex.base.LoginID;
import quabedex.base.Navigator;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.ScriptLog;
import quabedex.base.ScriptReader;
import quabedex.base.SortDefinition;
import quabedex.base.SurveyBase;
import quabedex.base.StoredCase;
import quabedex.base.VarIncSettings;
import quabedex.base.json.model.SurveySettings;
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

	public QviewElement getCurrentElement() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	/** starts the case and writes its first page, unless prepareOnly */
	public void start(PrintWriter writer, SortDefinition sortDef, DatabaseAccess access, RequestContext request,
			boolean prepareOnly) {
		lastAccess = System.currentTimeMillis();
		navigator.start(writer, sortDef, access, request, prepareOnly);
	}

	public void next(PrintWriter writer, SortDefinition sortDef, DatabaseAccess access, RequestContext request) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void back(PrintWriter writer, SortDefinition sortDef, DatabaseAccess access, RequestContext request) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	/** writes the current page again */
	public void render(PrintWriter writer, DatabaseAccess access, RequestContext request) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void writeCurrent(PrintWriter writer, DatabaseAccess access, RequestContext request) {
		render(writer, access, request);
	}

	public void writePage(boolean full, String message, boolean header, boolean content, boolean navigation,
			boolean json, PrintWriter writer) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	/** sends an uploaded file of the case */
	public void writeFile(String file, PrintWriter writer) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	/** applies a stored case to the Navigator */
	public void load(StoredCase stored, SortDefinition sortDef) {
		load(stored, sortDef, false);
	}

	public void load(StoredCase stored, SortDefinition sortDef, boolean complete) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	public void loadData(CaseRecord record, SortDefinition sortDef) {
		load(record, sortDef);
	}

	/** puts the view back on the Navigator's restored position */
	public void restore() {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	public void restore(CaseRecord record, SortDefinition sortDef) {
		load(record, sortDef);
		restore();
	}

	public void jumpToScreen(String screen) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	/** the page of the case as stored with the data export */
	public HtmlBuffer renderHtml(VarIncSettings settings) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	/** the texts of the script as a language file (lrs), or as csv */
	public HtmlBuffer getLanguageDefinitions(boolean csv) {
		throw new UnsupportedOperationException("gap: [F]");
	}

	/** stops the case on a time-out, a survey reset or the server's shutdown */
	public void stop() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void close() {
		stop();
	}

	public void freeze() {
		throw new UnsupportedOperationException("gap: [D1]");
	}
}
