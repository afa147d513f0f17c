package quabedex.base;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import quabedex.base.misc.CryptoUtil;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.upload.UploadOptions;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;
import quabedex.html.server.SurveyServer;
import quabedex.stubs.Registry;

/**
 * The server's storage: survey folders, templates, logs, users, cases, quotas and licence data in files. Configured
 * paths are used as given (relative to the working directory, or absolute), as SurveyServer uses them. A survey lives
 * in surveyPath/<survey>/ (script, config.json, text/, gtc/ ...); templates without a survey in appRoot/templates/;
 * users in appRoot/users.json; the server log in documentRoot/logs/server.log and survey logs in
 * logPath/<survey>.log (documentRoot/logs when logPath is null).
 */
public abstract class RessourceAccess {
	protected final SurveyServer server;
	protected final String surveyPath, mediaRoot, appRoot, logPath, documentRoot, binPath;
	protected final MessageSink sink;
	protected final File gtcFile;
	private final Map<String, String> currentSurveys = Collections.synchronizedMap(new HashMap<>());

	protected RessourceAccess(SurveyServer server, String surveyPath, String mediaRoot, String appRoot, String logPath,
			String documentRoot, MessageSink sink, File gtcFile, String binPath) {
		this.server = server;
		this.surveyPath = surveyPath;
		this.mediaRoot = mediaRoot;
		this.appRoot = appRoot;
		this.logPath = logPath == null ? PathBuilder.build(documentRoot, "logs").getPath() : logPath;
		this.documentRoot = documentRoot;
		this.sink = sink;
		this.gtcFile = gtcFile;
		this.binPath = binPath;
	}

	/** A configured path, used as given. */
	protected File dir(String path) {
		return new File(path);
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
		return PathBuilder.build(documentRoot, "logs", "server.log");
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
		File file = survey == null ? PathBuilder.build(appRoot, "templates", name)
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

	/** The survey's script, <survey>/text/skript.q; an empty script, reported to the sink, when there is none. */
	public InputStream openScript(String survey, MessageSink sink) {
		File script = PathBuilder.build(getSurveyRoot(), survey, "text", "skript.q");
		try {
			return new FileInputStream(script);
		} catch (IOException e) {
			sink.error("Script not found: " + script);
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	/** The whitelist of a partial survey, <survey>/<name>.json (blocks, screens, questions); null when there is none. */
	public ElementList getElementList(String survey, String name) {
		try (Reader in = FileUtils.openReader(PathBuilder.build(getSurveyRoot(), survey, FileUtils.normalizeFileName(name) + ".json"))) {
			return EmptyChecks.fromJson(in, ElementList.class);
		} catch (IOException e) {
			return null;
		}
	}

	public LineBuffer getLanguageFile(String survey, String language) {
		throw new UnsupportedOperationException("gap: [C2]");
	}

	/** A JSON file read into type; null when it is missing or unreadable. */
	private static <T> T readJson(File file, Class<T> type) {
		try (Reader in = FileUtils.openReader(file)) {
			return EmptyChecks.fromJson(in, type);
		} catch (IOException e) {
			return null;
		}
	}

	private boolean writeJson(File file, Object value) {
		try (Writer out = FileUtils.openWriter(file, false)) {
			out.write(EmptyChecks.toJson(value));
			return true;
		} catch (IOException e) {
			log(LOGLEVEL.ERROR, "Couldn't write " + file + ": " + e);
			return false;
		}
	}

	// users and logins

	private File usersFile() {
		return PathBuilder.build(appRoot, "users.json");
	}

	public synchronized LinkedList<LoginID> getUsers() {
		LoginID[] users = readJson(usersFile(), LoginID[].class);
		return new LinkedList<>(Arrays.asList(users == null ? new LoginID[0] : users));
	}

	public List<LoginID> getLoginIds() {
		return getUsers();
	}

	/** The user with this company and name whose stored password is "sha:" plus the hash of password. */
	public LoginID login(String company, String name, String password) {
		String stored = "sha:" + CryptoUtil.hash(password);
		for (LoginID user : getUsers()) {
			if (user.getCompany().equals(company) && user.getName().equals(name) && stored.equals(user.getPassword())) {
				return user;
			}
		}
		return null;
	}

	public LoginID loginByApiKey(String apiKey) {
		for (LoginID user : getUsers()) {
			if (apiKey.equals(user.getApiKey())) {
				return user;
			}
		}
		return null;
	}

	public LoginID getLogin(String uid) {
		for (LoginID user : getUsers()) {
			if (user.getUid().equals(uid)) {
				return user;
			}
		}
		return null;
	}

	public LoginID findLogin(String uid) {
		return getLogin(uid);
	}

	public synchronized void removeLogin(String uid) {
		LinkedList<LoginID> users = getUsers();
		users.removeIf(user -> user.getUid().equals(uid));
		writeJson(usersFile(), users);
	}

	/** Stores a login (replacing the one with its uid) and gives a message for the user list. */
	public synchronized String saveLogin(LoginID login) {
		LinkedList<LoginID> users = getUsers();
		users.removeIf(user -> user.getUid().equals(login.getUid()));
		users.add(login);
		return Ressources.texts.get(writeJson(usersFile(), users) ? "UA_SAVED" : "ERR_UNKNOWN");
	}

	public void addLoginId(LoginID login) {
		saveLogin(login);
	}

	/** The login with the surveys it may work on (getSurveys): an admin all, others those whose users name it. */
	public LoginID getAccess(LoginID login) {
		List<String> surveys = new LinkedList<>();
		File[] folders = new File(getSurveyRoot()).listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			SurveySettings settings = login.isAdmin() ? null : getSurveySettings(folder.getName());
			if (login.isAdmin() || settings != null && settings.getUsers().contains(login.getUid())) {
				surveys.add(folder.getName());
			}
		}
		login.setSurveys(surveys.toArray(new String[0]));
		return login;
	}

	/** The survey each user (uid) last chose in the admin menu. */
	public void setCurrentSurvey(String uid, String survey) {
		currentSurveys.put(uid, survey);
	}

	/** The users' survey orders of the admin menu (appRoot/surveyorder.json); null without one. */
	public SurveyOrder getSurveyOrder() {
		return readJson(PathBuilder.build(appRoot, "surveyorder.json"), SurveyOrder.class);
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

	// licence: the key in appRoot/license.key, the licence information in appRoot/license.json, the number of the
	// licence found valid in the registry

	private File licenseFile() {
		return PathBuilder.build(appRoot, "license.key");
	}

	public boolean hasLicenseFile() {
		return licenseFile().isFile();
	}

	public String readLicenseKey() {
		try {
			return Files.readAllLines(licenseFile().toPath()).get(0).trim();
		} catch (IOException | IndexOutOfBoundsException e) {
			return null;
		}
	}

	public String readLicenseNumber() {
		return Registry.read("licenseNumber");
	}

	public void markLicenseValid() {
		Registry.write("licenseNumber", readLicenseKey());
	}

	public LicenseInformation loadLicenseInformation() {
		return readJson(PathBuilder.build(appRoot, "license.json"), LicenseInformation.class);
	}

	public boolean saveLicenseInformation(LicenseInformation information) {
		return writeJson(PathBuilder.build(appRoot, "license.json"), information);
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

	/** A respondent's row of the preload file by column name (the id column left out); empty without one. */
	public Map<String, String> getPreloadData(String survey, String respid) {
		Map<String, String> data = new HashMap<>();
		String[] names = getPreloadVariables(survey);
		try (BufferedReader in = FileUtils.openReader(PathBuilder.build(getSurveyRoot(), survey, "preload.csv"))) {
			for (String line = in.readLine(); names != null && (line = in.readLine()) != null;) {
				String[] values = EmptyChecks.splitLine(line);
				for (int i = 1; values[0].equals(respid) && i < Math.min(names.length, values.length); i++) {
					data.put(names[i], values[i]);
				}
			}
		} catch (IOException e) {
			// no preload file: no data
		}
		return data;
	}

	/**
	 * The column names of the survey's preload file, the respondent id column first; null without one. The file is
	 * <survey>/preload.csv, a header line and a line per respondent, fields separated by ';'.
	 */
	public String[] getPreloadVariables(String survey) {
		try (BufferedReader in = FileUtils.openReader(PathBuilder.build(getSurveyRoot(), survey, "preload.csv"))) {
			String header = in.readLine();
			return header == null ? null : EmptyChecks.splitLine(header);
		} catch (IOException e) {
			return null;
		}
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
		LinkedList<QuotaEntity> quotas = new LinkedList<>();
		// <survey>/quotas.json: [{"name": ..., "target": ..., "current": ..., "desc": ..., "users": "uid1,uid2"}]
		try (Reader in = FileUtils.openReader(PathBuilder.build(getSurveyRoot(), survey, "quotas.json"))) {
			for (QuotaEntity quota : EmptyChecks.fromJson(in, QuotaEntity[].class)) {
				String users = quota.getUsersWithAccess();
				if (uid == null || users.isEmpty() || Arrays.asList(users.split("[,\\s]+")).contains(uid)) {
					quotas.add(quota);
				}
			}
		} catch (IOException e) {
			// no quotas
		}
		return quotas;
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

	/** The reporting pages a user may see for a survey (<survey>/reporting_<uid>.json); none without one. */
	public ReportingUserFilter getReportingFilter(String survey, String uid) {
		ReportingUserFilter filter = readJson(PathBuilder.build(getSurveyRoot(), survey, "reporting_" + uid + ".json"),
				ReportingUserFilter.class);
		return filter == null ? new ReportingUserFilter() : filter;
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
