package quabedex.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.upload.UploadOptions;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;
import quabedex.html.server.SurveyServer;

/**
 * The server's storage: survey folders, templates, logs, users, cases, quotas and licence data in files. Relative
 * paths are taken from appRoot. A survey lives in surveyPath/<survey>/ (script, config.json, text/, gtc/ ...);
 * templates without a survey in appRoot/templates/; the server log in appRoot/logs/server.log and survey logs in
 * logPath/<survey>.log (appRoot/logs when logPath is null).
 */
public abstract class RessourceAccess {
	protected final SurveyServer server;
	protected final String surveyPath, mediaRoot, appRoot, logPath, documentRoot, binPath;
	protected final MessageSink sink;
	protected final File gtcFile;

	protected RessourceAccess(SurveyServer server, String surveyPath, String mediaRoot, String appRoot, String logPath,
			String documentRoot, MessageSink sink, File gtcFile, String binPath) {
		this.server = server;
		this.surveyPath = surveyPath;
		this.mediaRoot = mediaRoot;
		this.appRoot = appRoot;
		this.logPath = logPath == null ? "logs" : logPath;
		this.documentRoot = documentRoot;
		this.sink = sink;
		this.gtcFile = gtcFile;
		this.binPath = binPath;
	}

	/** A configured path, taken from appRoot when relative. */
	protected File dir(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(appRoot, path);
	}

	// paths and survey folders

	public String getSurveyRoot() {
		return dir(surveyPath).getPath();
	}

	public String getBasePath() {
		return getSurveyRoot();
	}

	public boolean surveyExists(String survey) {
		return PathBuilder.build(getSurveyRoot(), survey).isDirectory();
	}

	public File getTempFile(String name) {
		return new File(dir(documentRoot), name);
	}

	public File createTempFolder(String name) {
		File folder = getTempFile(name);
		folder.mkdirs();
		return folder;
	}

	// logs

	private synchronized void append(File file, String text) {
		file.getParentFile().mkdirs();
		try (Writer out = FileUtils.openWriter(file, true)) {
			out.write(Ressources.timestampFormat.format(new Date()) + " " + text + System.lineSeparator());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File surveyLog(String survey) {
		return new File(dir(logPath), survey + ".log");
	}

	private File serverLog() {
		return PathBuilder.build(dir("logs").getPath(), "server.log");
	}

	/** A copy of a log, for sending and deleting; null when there is none. */
	private static File copyOf(File log) {
		try {
			File copy = File.createTempFile("log", ".log");
			Files.copy(log.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return copy;
		} catch (IOException e) {
			return null;
		}
	}

	public void log(LOGLEVEL level, String message) {
		System.out.println(level + " " + message);
		append(serverLog(), level + " " + message);
	}

	public void a(LOGLEVEL level, String message) {
		log(level, message);
	}

	public void log(LOGLEVEL level, String survey, String message) {
		append(surveyLog(survey), level + " " + message);
	}

	public void log(LOGLEVEL level, Navigator navigator, String message) {
		log(level, navigator.getSurveyName(), message);
	}

	public void logSurvey(LOGLEVEL level, String survey, String message) {
		log(level, survey, message);
	}

	public void logForSurvey(LOGLEVEL level, String survey, String message) {
		log(level, survey, message);
	}

	public void writeLog(String survey, LogEntry entry) {
		append(surveyLog(survey), entry.toString());
	}

	public File getServerLog() {
		return copyOf(serverLog());
	}

	public File getSurveyLog(String survey) {
		return copyOf(surveyLog(survey));
	}

	// templates and survey files

	/** A survey's file, or with a null survey a template; null when it is missing or unreadable. */
	public HtmlBuffer readTemplate(String survey, String name) {
		File file = survey == null ? PathBuilder.build(dir("templates").getPath(), name)
				: PathBuilder.build(getSurveyRoot(), survey, name);
		HtmlBuffer buffer = new HtmlBuffer();
		try {
			buffer.load(file.getPath(), "UTF-8");
			return buffer;
		} catch (IOException e) {
			return null;
		}
	}

	public HtmlBuffer getTemplate(String survey, String name) {
		return readTemplate(survey, name);
	}

	public HtmlBuffer loadTemplate(String survey, String name) {
		return readTemplate(survey, name);
	}

	public HtmlBuffer loadFile(String survey, String name) {
		return readTemplate(survey, name);
	}

	public HtmlBuffer getHtml(String survey, String name) {
		return readTemplate(survey, name);
	}

	public HtmlBuffer loadBuffer(String survey, String name) {
		return readTemplate(survey, name);
	}

	public SurveySettings getSurveySettings(String survey) {
		try (Reader in = FileUtils.openReader(PathBuilder.build(getSurveyRoot(), survey, "config.json"))) {
			return EmptyChecks.fromJson(in, SurveySettings.class);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean saveSurveySettings(String survey, SurveySettings settings) {
		try (Writer out = FileUtils.openWriter(PathBuilder.build(getSurveyRoot(), survey, "config.json"), false)) {
			out.write(EmptyChecks.toJson(settings));
			return true;
		} catch (IOException e) {
			log(LOGLEVEL.ERROR, survey, "Couldn't save config.json: " + e);
			return false;
		}
	}

	public InputStream openScript(String survey, MessageSink sink) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public ElementList getElementList(String survey, String name) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	public LineBuffer getLanguageFile(String survey, String language) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	// users and logins

	public LinkedList<LoginID> getUsers() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public List<LoginID> getLoginIds() {
		return getUsers();
	}

	public LoginID login(String company, String name, String password) {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public LoginID loginByApiKey(String apiKey) {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public LoginID getLogin(String uid) {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public LoginID findLogin(String uid) {
		return getLogin(uid);
	}

	public void removeLogin(String uid) {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	/** Stores a login (replacing the one with its uid) and gives a message for the user list. */
	public String saveLogin(LoginID login) {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public void addLoginId(LoginID login) {
		saveLogin(login);
	}

	/** The login with the surveys it may work on (getSurveys). */
	public LoginID getAccess(LoginID login) {
		throw new UnsupportedOperationException("gap: [D1]");
	}

	public void setCurrentSurvey(String uid, String survey) {
		throw new UnsupportedOperationException("gap: [D1]");
	}

	public SurveyOrder getSurveyOrder() {
		throw new UnsupportedOperationException("gap: [D1]");
	}

	public SurveyState getSurveyState(String survey) {
		throw new UnsupportedOperationException("gap: [D1]");
	}

	public HtmlBuffer getCaseHistory(String survey) {
		throw new UnsupportedOperationException("gap: [D1]");
	}

	public List<LoginID> getSurveyLoginIds(String survey) {
		throw new UnsupportedOperationException("gap: [H]");
	}

	// licence

	public boolean hasLicenseFile() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public String readLicenseKey() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public String readLicenseNumber() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public void markLicenseValid() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public LicenseInformation loadLicenseInformation() {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	public boolean saveLicenseInformation(LicenseInformation information) {
		throw new UnsupportedOperationException("gap: [A2]");
	}

	// cases and respondent ids

	public void lookupCase(String survey, CaseLookup lookup) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public CaseRecord loadCase(String survey, String respid, String lfd, boolean deleted, boolean withData) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public StoredCase loadCase(String survey, String lfd) {
		return loadCase(survey, null, lfd, false, true);
	}

	public void reopenCase(String survey, String respid) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public LinkedList<String> getCaseNumbers(String survey, String respid) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public long getCaseCounter(String survey) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void setCaseCounter(String survey, long counter) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public String getTestCaseNumber(String survey) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void registerOpenCase(String survey, String caseKey) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public Map<String, String> getPreloadData(String survey, String respid) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	/** The column names of the survey's preload file, the respondent id column first; null without one. */
	public String[] getPreloadVariables(String survey) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public MIXEDMODE getMixedMode(String survey, String respid) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public String getAssignedInterviewer(String survey, String respid) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public LoginID getCurrentUser() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public String getRespondentPassword(String survey, String respid) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	public void setIdState(String survey, String respid, IDSTATE state) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	public void removeEntries(String survey, String[] entries) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	public boolean saveUpload(InputStream in, String survey, String lfd, String question, String path,
			QuestionDefinition settings) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	public boolean updateOpenQuestion(String survey, String lfd, String question) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	public boolean writeImage(String survey, String fileName, OutputStream out) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	// datalists, quotas at run time

	public Datalist getDatalist(Datalists datalists, String survey, String name) {
		throw new UnsupportedOperationException("gap: [C3]");
	}

	public void storeDatalist(MessageSink sink, String survey, String source) {
		throw new UnsupportedOperationException("gap: [C3]");
	}

	public void writeQuotas(String survey, String[] matched) {
		throw new UnsupportedOperationException("gap: [C3]");
	}

	// survey management

	public boolean archiveSurvey(String survey, List<String> admins) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public File getArchive(String survey) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public void backupSurvey(String survey) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public File getBackup(String survey, String fileName) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public void resetSurvey(LoginID login, String survey) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public void stopSurvey(String survey) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public void removeSurvey(String survey) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public boolean importSurvey(LoginID login, File file, String survey, boolean withSettings) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public void uploadResource(String survey, String fileName, byte[] content) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public void uploadDataFile(String survey, String fileName, byte[] content) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public HtmlBuffer listTextFiles(String survey) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public HtmlBuffer listMediaFiles(String survey) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public FileStatus getEncodingStatus(String survey, String fileName) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public void saveTextFile(String survey, String fileName, HtmlBuffer content) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public void deleteTextFile(String survey, String fileName) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public File resolveTextFile(File file) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	public File resolveGtcFile(File file) {
		throw new UnsupportedOperationException("gap: [D2]");
	}

	// exports and respondent ids

	public void prepareExport(String survey, VarIncSettings settings) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public boolean saveHtml(HtmlBuffer html, String survey, Map<String, String> exportMapping) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public List<IDEntry> getIdEntries(String survey, boolean all) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public boolean importRespondentUpload(String survey, String respid, String lfd, File zip) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public File createAddressFile(String survey, Navigator navigator, List<String> messages) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	// quotas in the back office, reporting

	/** The quotas of a survey a user may see; a null uid gives all. */
	public LinkedList<QuotaEntity> getQuotas(String survey, String uid) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public List<QuotaEntity> getQuotaEntities(String survey) {
		return getQuotas(survey, null);
	}

	public void saveQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public void updateQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public void resetQuotas(LoginID login, String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public void deleteVariables(LoginID login, String survey, HtmlBuffer quotas) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public void prepareSurvey(LoginID login, String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public HtmlBuffer getFilterAssignments(String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public ReportingUserFilter getReportingFilter(String survey, String uid) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public ReportingConfig getReportingConfig(String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public HtmlBuffer readStatistics(String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public Map<String, Integer> getSurveyInfo(String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public Map<String, Integer> getOverviewData(String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public boolean isGtcAccepted() {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public File getTableFolder(String survey, String account) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	public File createGtcTable(String survey, File folder, GTC_RESULT type, List<String> messages) {
		throw new UnsupportedOperationException("gap: [E2]");
	}

	// feedback, printing, screenshots

	public boolean writeFeedback(Feedback feedback, InputStream screenshot) {
		throw new UnsupportedOperationException("gap: [E3]");
	}

	public File createPrintFile(Navigator navigator, String survey, List<?> texts) {
		throw new UnsupportedOperationException("gap: [E3]");
	}

	public File captureScreenshot(String url, File folder, int delay, int width) {
		throw new UnsupportedOperationException("gap: [E3]");
	}

	// publishing, partner sync

	public boolean zipSurvey(File zip, String survey, UploadOptions options, boolean backup) {
		throw new UnsupportedOperationException("gap: [G]");
	}

	public List<DataIdentifier> getDataIdentifiers(String survey) {
		throw new UnsupportedOperationException("gap: [H]");
	}

	public InterviewData loadInterviewData(String survey, DataIdentifier id) {
		throw new UnsupportedOperationException("gap: [H]");
	}

	public boolean assignInterviewer(String survey, String respid, String interviewer) {
		throw new UnsupportedOperationException("gap: [H]");
	}
}
