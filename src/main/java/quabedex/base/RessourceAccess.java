package quabedex.base;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.CaseIdCodec;
import quabedex.base.misc.CryptoUtil;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.upload.UploadOptions;
import quabedex.html.qview.CaseView;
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
	private volatile LoginID currentUser;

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
		append(caseLog(survey), entry.toString());
	}

	private File caseLog(String survey) {
		return new File(dir(logPath), survey + ".cases.log");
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
		return readJson(PathBuilder.build(getSurveyRoot(), survey, "config.json"), SurveySettings.class);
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

	/** The survey's language file <survey>/text/<language>.lrs, lines "<textname> <text>"; null when there is none. */
	public LineBuffer getLanguageFile(String survey, String language) {
		return readLines(survey, FileUtils.normalizeFileName(language) + ".lrs");
	}

	/** The survey's native texts, <survey>/text/native.lang (the translation template); null when there are none. */
	public LineBuffer getNativeLanguage(String survey) {
		return readLines(survey, "native.lang");
	}

	private LineBuffer readLines(String survey, String fileName) {
		LineBuffer lines = new LineBuffer();
		try {
			lines.load(PathBuilder.build(getSurveyRoot(), survey, "text", fileName).getPath(), "UTF-8");
			return lines;
		} catch (IOException e) {
			return null;
		}
	}

	/** The survey's languages: the names of its language files, sorted. */
	public List<String> getLanguages(String survey) {
		List<String> languages = new LinkedList<>();
		HtmlBuffer files = listTextFiles(survey);
		for (String name : files == null ? new String[0] : files.getLines()) {
			if (name.endsWith(".lrs")) {
				languages.add(name.substring(0, name.length() - 4));
			}
		}
		return languages;
	}

	public void saveLanguageFile(String survey, String language, HtmlBuffer lines) {
		saveTextFile(survey, FileUtils.normalizeFileName(language) + ".lrs", lines);
	}

	public void deleteLanguageFile(String survey, String language) {
		deleteTextFile(survey, FileUtils.normalizeFileName(language) + ".lrs");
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

	/**
	 * The user with this company and name whose stored password is "sha:" plus the hash of password, or is password
	 * itself where that is a hash as this server stores it (another server sends the login as its session holds it:
	 * publishing a survey).
	 */
	public LoginID login(String company, String name, String password) {
		String stored = password != null && password.matches("sha:[0-9a-f]{64}") ? password : "sha:" + CryptoUtil.hash(password);
		for (LoginID user : getUsers()) {
			if (user.getCompany().equals(company) && user.getName().equals(name) && stored.equals(user.getPassword())) {
				currentUser = user;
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
		SurveySettings settings = getSurveySettings(survey);
		return new SurveyState(settings != null && settings.isActive());
	}

	/** The case entries (writeLog) of a survey; empty without any. */
	public HtmlBuffer getCaseHistory(String survey) {
		HtmlBuffer history = new HtmlBuffer();
		try {
			history.load(caseLog(survey).getPath(), "UTF-8");
		} catch (IOException e) {
			// no case entries yet
		}
		return history;
	}

	/** The users assigned to a survey as its interviewers (the uids in its settings' interviewers). */
	public List<LoginID> getSurveyLoginIds(String survey) {
		SurveySettings settings = getSurveySettings(survey);
		List<LoginID> logins = getUsers();
		logins.removeIf(user -> settings == null || !settings.getInterviewers().contains(user.getUid()));
		return logins;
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

	// cases and respondent ids: a case is <survey>/data/cases/<lfd>.json (StoredCase: respid, arguments = the defines,
	// dataString = the whitelist, state of the respondent id, data = CaseData), a deleted one in data/deleted/; the last
	// case number is in <survey>/data/counter.txt; the respondent ids of a survey are <survey>/ids.json (IDEntry[]).
	// The state of an id is that of its newest case (fresh when it has none).

	private File caseFile(String survey, String lfd, boolean deleted) {
		return PathBuilder.build(getSurveyRoot(), survey, "data", deleted ? "deleted" : "cases", lfd + ".json");
	}

	/** the id's entry in <survey>/ids.json, or null */
	private IDEntry getIdEntry(String survey, String respid) {
		IDEntry[] entries = readJson(PathBuilder.build(getSurveyRoot(), survey, "ids.json"), IDEntry[].class);
		for (IDEntry entry : entries == null ? new IDEntry[0] : entries) {
			if (entry.respid.equals(respid)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Single-use access (1) finds the id's newest case: active, cancelled, or finished (not valid). Otherwise, and
	 * for an id without cases that is listed or may be unknown (idUnknown), a fresh case with the next case number is
	 * kept as active; an unlisted id is undef.
	 */
	public synchronized void lookupCase(String survey, CaseLookup lookup) {
		LinkedList<String> cases = getCaseNumbers(survey, lookup.respId);
		SurveySettings settings = getSurveySettings(survey);
		if (lookup.accessMode == 1 && !cases.isEmpty()) {
			lookup.caseNumber = Long.parseLong(cases.getFirst());
			lookup.state = loadCase(survey, null, cases.getFirst(), false, false).getState();
			lookup.valid = lookup.state != IDSTATE.finished;
		} else if (cases.isEmpty() && getIdEntry(survey, lookup.respId) == null && !settings.isIdUnknown()) {
			lookup.state = IDSTATE.undef;
		} else {
			lookup.caseNumber = nextCaseNumber(survey);
			lookup.state = IDSTATE.fresh;
			lookup.valid = true;
			saveCase(survey, String.valueOf(lookup.caseNumber),
					new StoredCase(lookup.respId, "", null, IDSTATE.active, null));
		}
	}

	/** The case, if it belongs to the respondent id (any when null); without its data unless withData. */
	public CaseRecord loadCase(String survey, String respid, String lfd, boolean deleted, boolean withData) {
		CaseRecord record = readJson(caseFile(survey, lfd, deleted), CaseRecord.class);
		if (record == null || respid != null && !respid.equals(record.getRespid())) {
			return null;
		}
		return withData ? record : new CaseRecord(record.getRespid(), record.getArguments(), record.getDataString(),
				record.getState(), null);
	}

	public StoredCase loadCase(String survey, String lfd) {
		return loadCase(survey, null, lfd, false, true);
	}

	public synchronized void saveCase(String survey, String lfd, StoredCase stored) {
		File file = caseFile(survey, lfd, false);
		file.getParentFile().mkdirs();
		writeJson(file, stored);
	}

	/** The respondent's newest case becomes active again. */
	public void reopenCase(String survey, String respid) {
		setIdState(survey, respid, IDSTATE.active);
	}

	/** The case numbers of a respondent id, the newest first. */
	public LinkedList<String> getCaseNumbers(String survey, String respid) {
		return getCaseNumbers(survey, respid, false);
	}

	/** The case numbers of a respondent id (all when null), of the deleted cases or the others, the newest first. */
	public LinkedList<String> getCaseNumbers(String survey, String respid, boolean deleted) {
		LinkedList<String> numbers = new LinkedList<>();
		File[] files = caseFile(survey, "0", deleted).getParentFile().listFiles();
		for (File file : files == null ? new File[0] : files) {
			String lfd = file.getName().replace(".json", "");
			StoredCase stored = loadCase(survey, respid, lfd, deleted, false);
			if (stored != null) {
				numbers.add(lfd);
			}
		}
		numbers.sort((a, b) -> Long.compare(Long.parseLong(b), Long.parseLong(a)));
		return numbers;
	}

	private File counterFile(String survey) {
		return PathBuilder.build(getSurveyRoot(), survey, "data", "counter.txt");
	}

	public long getCaseCounter(String survey) {
		try {
			return Long.parseLong(Files.readString(counterFile(survey).toPath()).trim());
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
	}

	public synchronized void setCaseCounter(String survey, long counter) {
		File file = counterFile(survey);
		file.getParentFile().mkdirs();
		try {
			Files.writeString(file.toPath(), String.valueOf(counter));
		} catch (IOException e) {
			log(LOGLEVEL.ERROR, survey, "Couldn't write the case counter: " + e);
		}
	}

	private synchronized long nextCaseNumber(String survey) {
		long next = getCaseCounter(survey) + 1;
		setCaseCounter(survey, next);
		return next;
	}

	/** A case number for a test start without a respondent id, if the survey allows test starts (idTestMode). */
	public String getTestCaseNumber(String survey) {
		SurveySettings settings = getSurveySettings(survey);
		return settings != null && settings.isIdTestMode() ? String.valueOf(nextCaseNumber(survey)) : null;
	}

	/** A stored case that was opened again is active. */
	public synchronized void registerOpenCase(String survey, String caseKey) {
		String lfd = CaseIdCodec.decode(caseKey, true).split("-", 2)[0];
		CaseRecord record = loadCase(survey, null, lfd, false, true);
		if (record != null) {
			saveCase(survey, lfd, new CaseRecord(record.getRespid(), record.getArguments(), record.getDataString(),
					IDSTATE.active, record.getData()));
		}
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
		IDEntry entry = getIdEntry(survey, respid);
		return entry == null ? null : entry.mixedMode;
	}

	public String getAssignedInterviewer(String survey, String respid) {
		IDEntry entry = getIdEntry(survey, respid);
		return entry == null ? null : entry.interviewer;
	}

	/** the user last logged in */
	public LoginID getCurrentUser() {
		return currentUser;
	}

	/** the hash (CryptoUtil.hash) of the id's password, or null */
	public String getRespondentPassword(String survey, String respid) {
		IDEntry entry = getIdEntry(survey, respid);
		return entry == null ? null : entry.password;
	}

	/** sets the state of the respondent's newest case */
	public synchronized void setIdState(String survey, String respid, IDSTATE state) {
		LinkedList<String> cases = getCaseNumbers(survey, respid);
		CaseRecord record = cases.isEmpty() ? null : loadCase(survey, null, cases.getFirst(), false, true);
		if (record != null) {
			saveCase(survey, cases.getFirst(), new CaseRecord(respid, record.getArguments(), record.getDataString(), state,
					record.getData()));
		}
	}

	/** the cases (case numbers) go to the deleted ones */
	public void removeEntries(String survey, String[] entries) {
		for (String lfd : entries) {
			deleteCase(survey, lfd, false);
		}
	}

	/**
	 * A file uploaded into an upload question, stored as <mediaRoot>/<survey>/<path>; false when it breaks the
	 * question's extensions or maxfilesize (in K) or cannot be written.
	 */
	public boolean saveUpload(InputStream in, String survey, String lfd, String question, String path,
			QuestionDefinition settings) {
		File file = PathBuilder.build(mediaRoot, survey, path);
		String name = file.getName().toLowerCase();
		if (in == null || !settings.getExtensions().isEmpty()
				&& settings.getExtensions().stream().noneMatch(extension -> name.endsWith(extension))) {
			return false;
		}
		try (InputStream content = in) {
			byte[] bytes = content.readNBytes(settings.getMaxFileSize() * 1024 + 1);
			if (bytes.length > settings.getMaxFileSize() * 1024) {
				return false;
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), bytes);
			return true;
		} catch (IOException e) {
			log(LOGLEVEL.ERROR, survey, "Couldn't save upload " + file + ": " + e);
			return false;
		}
	}

	/** deletemediaupload: removes the files uploaded into the question of the case; false when there were none */
	public boolean deleteUploads(String survey, String lfd, String question) {
		File[] cases = PathBuilder.build(mediaRoot, survey, MEDIA_TYPE.misc.name()).listFiles();
		boolean removed = false;
		for (File folder : cases == null ? new File[0] : cases) {
			File uploads = new File(folder, FileUtils.normalizeFileName(question));
			try {
				if (folder.getName().startsWith(lfd + "_") && uploads.isDirectory()) {
					FileUtils.deleteTree(uploads);
					removed = true;
				}
			} catch (FileNotFoundException e) {
				log(LOGLEVEL.ERROR, survey, "Couldn't remove " + uploads + ": " + e);
			}
		}
		return removed;
	}

	/** getfeedbackscreenshot: the screenshot of a feedback (a file name of getFeedback); false when there is none */
	public boolean writeImage(String survey, String fileName, OutputStream out) {
		File image = new File(feedbackFolder(survey), FileUtils.normalizeFileName(String.valueOf(fileName)));
		try {
			return image.isFile() && Files.copy(image.toPath(), out) >= 0;
		} catch (IOException e) {
			return false;
		}
	}

	// datalists, quotas at run time

	/** A stored datalist of the survey (<survey>/datalists/<name>.json), kept in datalists; null when there is none. */
	public Datalist getDatalist(Datalists datalists, String survey, String name) {
		return datalists.lists.computeIfAbsent(survey + "/" + name, key -> {
			String[][] rows = readJson(PathBuilder.build(getSurveyRoot(), survey, "datalists",
					FileUtils.normalizeFileName(name) + ".json"), String[][].class);
			return rows == null ? null : new Datalist(rows);
		});
	}

	/**
	 * Stores the datalist source of a question, a ';'-separated file of the survey (a header line naming the columns,
	 * the first holding the whole-number value), as <survey>/datalists/<source name less extension>.json, the rows
	 * the lookups search; lines that don't fit are reported to the sink.
	 */
	public void storeDatalist(MessageSink sink, String survey, quabedex.base.json.model.Datalist datalist) {
		String source = datalist.getSource();
		List<String[]> rows = new LinkedList<>();
		try (BufferedReader in = FileUtils.openReader(PathBuilder.build(getSurveyRoot(), survey, source))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] row = EmptyChecks.splitLine(line);
				if (line.isBlank()) {
					continue;
				} else if (!rows.isEmpty() && (row.length != rows.get(0).length || !row[0].matches("-?\\d+"))) {
					sink.error("Datalist " + source + ": invalid line " + line);
				} else {
					rows.add(row);
				}
			}
		} catch (IOException e) {
			sink.error("Datalist not found: " + source);
			return;
		}
		File target = PathBuilder.build(getSurveyRoot(), survey, "datalists",
				FileUtils.normalizeFileName(datalist.getName()) + ".json");
		target.getParentFile().mkdirs();
		writeJson(target, rows);
	}

	/** Counts a finished case in each matched quota of the survey's quota list (quotas.json). */
	public synchronized void writeQuotas(String survey, String[] matched) {
		File file = PathBuilder.build(getSurveyRoot(), survey, "quotas.json");
		QuotaEntity[] quotas = readJson(file, QuotaEntity[].class);
		if (quotas == null || matched.length == 0) {
			return;
		}
		for (QuotaEntity quota : quotas) {
			if (Arrays.asList(matched).contains(quota.name)) {
				quota.current++;
			}
		}
		writeJson(file, quotas);
	}

	// survey management. A survey package (.zip, sent as .qp) holds files of the survey folder under their paths
	// relative to it: text/ (script and texts), media/, gtc/, config.json and the other *.json settings, quotas.json,
	// ids.json and preload.csv (respondent ids), data/cases/ and data/deleted/ (cases) and data/counter.txt; zipSurvey
	// picks them by UploadOptions.

	private File surveyDir(String survey) {
		return PathBuilder.build(getSurveyRoot(), survey);
	}

	/** An existing survey with a plain name (letters, digits, '_', '-'). */
	private boolean isSurvey(String survey) {
		return survey != null && Ressources.respIdPattern.matcher(survey).matches() && surveyExists(survey);
	}

	private static String stamp() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	/** Zips the named entries of a folder (folders with all they hold); false, and no zip, when there was nothing. */
	private static boolean zip(File zip, File folder, String... names) {
		int count = 0;
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				count += zip(out, new File(folder, name), name);
			}
		} catch (IOException e) {
			count = 0;
		}
		if (count == 0) {
			zip.delete();
		}
		return count > 0;
	}

	private static int zip(ZipOutputStream out, File file, String name) throws IOException {
		int count = 0;
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			count += zip(out, child, name + "/" + child.getName());
		}
		if (file.isFile()) {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
			out.closeEntry();
			count++;
		}
		return count;
	}

	private String[] entries(String survey) {
		String[] names = isSurvey(survey) ? surveyDir(survey).list() : null;
		return names == null ? new String[0] : names;
	}

	/** A survey package of the chosen entries (media: the media folder too); false, and no zip, when it is empty. */
	public boolean zipSurvey(File zip, String survey, UploadOptions options, boolean media) {
		List<String> names = new LinkedList<>();
		for (String name : entries(survey)) {
			if (options.configs && name.endsWith(".json") && !name.equals("quotas.json") && !name.equals("ids.json")) {
				names.add(name);
			}
		}
		Object[] parts = { options.text, "text", options.gtcFolder, "gtc", media, "media", options.quota, "quotas.json", options.ids,
				"ids.json", options.ids, "preload.csv", options.datasets, "data/cases", options.datasets, "data/deleted", options.counter,
				"data/counter.txt" };
		for (int i = 0; i < parts.length; i += 2) {
			if ((Boolean) parts[i]) {
				names.add((String) parts[i + 1]);
			}
		}
		return isSurvey(survey) && zip(zip, surveyDir(survey), names.toArray(new String[0]));
	}

	/**
	 * Unpacks a survey package into the survey's folder (created when new; with backup an existing survey is backed up
	 * first, and nothing is imported when that fails) and removes the package. A survey without settings gets new ones; a login that is no admin gets access.
	 */
	public boolean importSurvey(LoginID login, File file, String survey, boolean backup) {
		int count = 0;
		File folder = surveyDir(survey);
		if (survey != null && Ressources.respIdPattern.matcher(survey).matches()) {
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
				if (backup && folder.isDirectory()) {
					backupSurvey(survey);
				}
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					File target = new File(folder, entry.getName());
					if (!entry.isDirectory() && target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
						target.getParentFile().mkdirs();
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
						count++;
					}
				}
			} catch (IOException e) {
				log(LOGLEVEL.ERROR, survey, "Couldn't import " + file + ": " + e);
			}
		}
		file.delete();
		if (count == 0) {
			return false;
		}
		log(LOGLEVEL.INFO, survey, count + " files imported" + (login == null ? "" : " by " + login.getUid()));
		SurveySettings settings = getSurveySettings(survey);
		settings = settings == null ? new SurveySettings() : settings;
		if (login != null && !login.isAdmin() && !settings.getUsers().contains(login.getUid())) {
			settings.getUsers().add(login.getUid());
		}
		return saveSurveySettings(survey, settings);
	}

	/** Moves the survey into the archive folder; refused, with its owner in admins, while the survey has one. */
	public boolean archiveSurvey(String survey, List<String> admins) {
		SurveySettings settings = getSurveySettings(survey);
		if (!isSurvey(survey) || settings != null && settings.getOwner() != null) {
			admins.add(settings == null ? "" : settings.getOwner());
			return false;
		}
		stopSurvey(survey);
		File archive = server.getArchivePath() == null ? PathBuilder.build(documentRoot, "archive") : dir(server.getArchivePath());
		archive.mkdirs();
		return surveyDir(survey).renameTo(new File(archive, survey + "_" + stamp()));
	}

	/** The whole survey folder zipped into a new temporary folder (sent, then deleted with it); null, and no folder, on failure. */
	public File getArchive(String survey) {
		File zip = new File(getTempFile("archive_" + System.currentTimeMillis()), survey + ".zip");
		if (zip(zip, surveyDir(survey), entries(survey))) {
			return zip;
		}
		zip.getParentFile().delete();
		return null;
	}

	/** backupPath or documentRoot/backup, a folder per survey. */
	private File backupFolder(String survey) {
		return new File(server.getBackupPath() == null ? PathBuilder.build(documentRoot, "backup") : dir(server.getBackupPath()), survey);
	}

	/** Zips the survey folder into its backup folder, keeping the newest maxNumBackups backups; throws when none was written. */
	public void backupSurvey(String survey) throws IOException {
		if (!zip(new File(backupFolder(survey), survey + "_" + stamp() + ".zip"), surveyDir(survey), entries(survey))) {
			throw new IOException("Couldn't back up " + survey);
		}
		String[] backups = getBackupNames(survey);
		for (int i = 0; i < backups.length - server.getMaxNumBackups(); i++) {
			new File(backupFolder(survey), backups[i]).delete();
		}
	}

	/** The survey's backups, oldest first. */
	public String[] getBackupNames(String survey) {
		String[] names = backupFolder(survey).list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return names;
	}

	/** A copy of a backup in a new temporary folder (sent, then deleted with it); null when there is none. */
	public File getBackup(String survey, String fileName) {
		File backup = new File(backupFolder(survey), new File(String.valueOf(fileName)).getName());
		File copy = new File(createTempFolder("backup_" + System.currentTimeMillis()), backup.getName());
		try {
			Files.copy(backup.toPath(), copy.toPath());
			return copy;
		} catch (IOException e) {
			copy.getParentFile().delete();
			return null;
		}
	}

	/** Removes the collected data of a survey (its cases and case counter: data/). */
	public void resetSurvey(LoginID login, String survey) {
		try {
			FileUtils.deleteTree(new File(surveyDir(survey), "data"));
		} catch (FileNotFoundException e) {
			// nothing collected yet
		}
		log(LOGLEVEL.INFO, survey, "reset by " + login.getUid());
	}

	/** Stops the survey's running interviews. */
	public void stopSurvey(String survey) {
		for (CaseView view : server.getRegistry().getCases(survey)) {
			view.stop();
		}
	}

	public void removeSurvey(String survey) {
		try {
			FileUtils.deleteTree(surveyDir(survey));
		} catch (FileNotFoundException e) {
			log(LOGLEVEL.WARNING, survey, "Couldn't remove the survey: no folder");
		}
	}

	/** Stores a file in a folder of an existing survey (text, media, gtc). */
	public void saveSurveyFile(String survey, String folder, String fileName, byte[] content) {
		if (isSurvey(survey) && fileName != null) {
			File file = PathBuilder.build(getSurveyRoot(), survey, folder, new File(fileName).getName());
			file.getParentFile().mkdirs();
			try {
				Files.write(file.toPath(), content);
			} catch (IOException e) {
				log(LOGLEVEL.ERROR, survey, "Couldn't save " + file + ": " + e);
			}
		}
	}

	/** A media file of the survey (<survey>/media). */
	public void uploadResource(String survey, String fileName, byte[] content) {
		saveSurveyFile(survey, "media", fileName, content);
	}

	/** A text file of the survey (<survey>/text). */
	public void uploadDataFile(String survey, String fileName, byte[] content) {
		saveSurveyFile(survey, "text", fileName, content);
	}

	/** The names in a folder of an existing survey, sorted; null when the survey does not exist. */
	public HtmlBuffer listFiles(String survey, String folder) {
		if (!isSurvey(survey)) {
			return null;
		}
		String[] names = PathBuilder.build(getSurveyRoot(), survey, folder).list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return new HtmlBuffer(names);
	}

	public HtmlBuffer listTextFiles(String survey) {
		return listFiles(survey, "text");
	}

	public HtmlBuffer listMediaFiles(String survey) {
		return listFiles(survey, "media");
	}

	/** The encoding of a text file: from text/encoding.lst (lines name=encoding), else UTF-8 if it decodes, else ISO-8859-1. */
	public FileStatus getEncodingStatus(String survey, String fileName) {
		try {
			for (String line : Files.readAllLines(PathBuilder.build(getSurveyRoot(), survey, "text", "encoding.lst").toPath())) {
				String[] parts = line.split("=", 2);
				if (parts.length == 2 && parts[0].trim().equals(fileName)) {
					return new FileStatus(parts[1].trim(), 1);
				}
			}
		} catch (IOException e) {
			// no encoding list
		}
		File file = PathBuilder.build(getSurveyRoot(), survey, "text", fileName);
		try {
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
			return new FileStatus("UTF-8", 2);
		} catch (CharacterCodingException e) {
			return new FileStatus("ISO-8859-1", 2);
		} catch (IOException e) {
			return new FileStatus(null, 0);
		}
	}

	/** Saves a text file in its encoding (UTF-8 for a new one). */
	public void saveTextFile(String survey, String fileName, HtmlBuffer content) {
		File file = PathBuilder.build(getSurveyRoot(), survey, "text", fileName);
		file.getParentFile().mkdirs();
		try {
			content.save(file.getPath(), getEncodingStatus(survey, fileName).encoding);
		} catch (IOException e) {
			log(LOGLEVEL.ERROR, survey, "Couldn't save " + file + ": " + e);
		}
	}

	public void deleteTextFile(String survey, String fileName) {
		PathBuilder.build(getSurveyRoot(), survey, "text", fileName).delete();
	}

	/** A copy of a survey file to send and delete (documentRoot/tmp_download/<name>); missing when the file is. */
	public File resolveTextFile(File file) {
		File copy = new File(createTempFolder("tmp_download"), file.getName());
		try {
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			copy.delete();
		}
		return copy;
	}

	public File resolveGtcFile(File file) {
		return resolveTextFile(file);
	}

	// exports and respondent ids

	/** The export folder of a survey (<survey>/data) made ready; the last saved questionnaire page removed. */
	public void prepareExport(String survey, VarIncSettings settings) {
		File html = PathBuilder.build(getSurveyRoot(), survey, "data", survey + ".html");
		html.getParentFile().mkdirs();
		html.delete();
	}

	/** Saves the questionnaire page beside the data file (<survey>/data/<survey>.html), its names mapped to export names. */
	public boolean saveHtml(HtmlBuffer html, String survey, Map<String, String> exportMapping) {
		HtmlBuffer mapped = new HtmlBuffer();
		for (String line : html.getLines()) {
			for (Map.Entry<String, String> name : exportMapping.entrySet()) {
				line = line.replace("\"q_" + name.getKey() + "\"", "\"q_" + name.getValue() + "\"")
						.replace("name=\"" + name.getKey() + "\"", "name=\"" + name.getValue() + "\"");
			}
			mapped.add(line);
		}
		try {
			mapped.save(PathBuilder.build(getSurveyRoot(), survey, "data", survey + ".html").getPath());
			return true;
		} catch (IOException e) {
			log(LOGLEVEL.ERROR, survey, "Couldn't save the questionnaire page: " + e);
			return false;
		}
	}

	/** The survey's finished cases stored with their data, by case number, the newest first. */
	public LinkedHashMap<String, CaseRecord> getFinishedCases(String survey) {
		LinkedHashMap<String, CaseRecord> cases = new LinkedHashMap<>();
		for (String lfd : getCaseNumbers(survey, null)) {
			CaseRecord record = loadCase(survey, null, lfd, false, true);
			if (record != null && record.getState() == IDSTATE.finished && record.getData() != null) {
				cases.put(lfd, record);
			}
		}
		return cases;
	}

	/** The respondent ids of <survey>/ids.json: all of them, or those that may still take the survey (not finished). */
	public List<IDEntry> getIdEntries(String survey, boolean all) {
		IDEntry[] entries = readJson(PathBuilder.build(getSurveyRoot(), survey, "ids.json"), IDEntry[].class);
		List<IDEntry> list = new LinkedList<>();
		Map<String, IDSTATE> states = all ? Map.of() : getIdStates(survey);
		for (IDEntry entry : entries == null ? new IDEntry[0] : entries) {
			if (all || states.get(entry.respid) != IDSTATE.finished) {
				list.add(entry);
			}
		}
		return list;
	}

	public synchronized boolean saveIdEntries(String survey, List<IDEntry> entries) {
		return writeJson(PathBuilder.build(getSurveyRoot(), survey, "ids.json"), entries);
	}

	/** The state of a respondent id: that of its newest case, fresh without one. */
	public IDSTATE getIdState(String survey, String respid) {
		return getIdStates(survey).getOrDefault(respid, IDSTATE.fresh);
	}

	/** The states of the respondent ids that have cases, read in one pass over the cases (for lists of ids). */
	public Map<String, IDSTATE> getIdStates(String survey) {
		Map<String, IDSTATE> states = new HashMap<>();
		for (String lfd : getCaseNumbers(survey, null)) {
			StoredCase stored = loadCase(survey, null, lfd, false, false);
			states.putIfAbsent(stored.getRespid(), stored.getState());
		}
		return states;
	}

	/** Moves a case to the deleted ones (data/deleted), or a deleted one back; false when there is no such case. */
	public synchronized boolean deleteCase(String survey, String lfd, boolean recover) {
		File from = caseFile(survey, lfd, recover), to = caseFile(survey, lfd, !recover);
		to.getParentFile().mkdirs();
		return lfd.matches("\\d+") && from.isFile() && !to.exists() && from.renameTo(to);
	}

	/** A case sent by a CAPI device: the zip holds <lfd>.json, the stored case of the respondent, which is stored. */
	public boolean importRespondentUpload(String survey, String respid, String lfd, File zip) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (entry.getName().equals(lfd + ".json") && lfd.matches("\\d+")) {
					CaseRecord record = EmptyChecks.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), CaseRecord.class);
					if (record == null || !record.getRespid().equals(respid)) {
						return false;
					}
					saveCase(survey, lfd, record);
					return true;
				}
			}
		} catch (IOException | RuntimeException e) {
			log(LOGLEVEL.ERROR, survey, "Couldn't import the upload of " + respid + ": " + e);
		}
		return false;
	}

	/**
	 * The interview addresses: a file (documentRoot/iAddresses/<survey>_iaddresses.csv) with a line "respid;state;link"
	 * per respondent id, the link starting the survey for the id once; null, with the message, when it has no ids.
	 */
	public File createAddressFile(String survey, Navigator navigator, List<String> messages) {
		List<IDEntry> entries = getIdEntries(survey, true);
		if (entries.isEmpty()) {
			messages.add(Ressources.texts.get("ID_NONE") + " [" + survey + "]");
			return null;
		}
		HtmlBuffer lines = new HtmlBuffer(new String[] { "respid;state;link" });
		String link = server.getActionUrl() + "?action=startsurvey&survey=" + survey + "&idmode=s&"
				+ navigator.getSurveySettings().getIdParameter() + "=";
		Map<String, IDSTATE> states = getIdStates(survey);
		for (IDEntry entry : entries) {
			lines.add(entry.respid + ";" + states.getOrDefault(entry.respid, IDSTATE.fresh) + ";" + link + entry.respid);
		}
		File file = new File(createTempFolder("iAddresses"), survey + "_iaddresses.csv");
		try {
			lines.save(file.getPath());
			return file;
		} catch (IOException e) {
			messages.add(Ressources.texts.get("ERR_WRITE_FILE") + " " + file);
			return null;
		}
	}

	// quotas in the back office, reporting

	/** The quotas of a survey a user may see: those without users, or naming the uid; all for a null uid or a quota editor. */
	public LinkedList<QuotaEntity> getQuotas(String survey, String uid) {
		LinkedList<QuotaEntity> quotas = new LinkedList<>();
		LoginID login = uid == null ? null : getLogin(uid);
		uid = login != null && login.hasRight(USERRIGHT.editquota) ? null : uid;
		// <survey>/quotas.json: [{"name": ..., "target": ..., "current": ..., "desc": ..., "users": "uid1,uid2"}]
		QuotaEntity[] stored = readJson(PathBuilder.build(getSurveyRoot(), survey, "quotas.json"), QuotaEntity[].class);
		for (QuotaEntity quota : stored == null ? new QuotaEntity[0] : stored) {
			String users = quota.getUsersWithAccess();
			if (uid == null || users.isEmpty() || Arrays.asList(users.split("[,\\s]+")).contains(uid)) {
				quotas.add(quota);
			}
		}
		return quotas;
	}

	public List<QuotaEntity> getQuotaEntities(String survey) {
		return getQuotas(survey, null);
	}

	/** The survey's quota list (quotas.json) written anew, the change logged for the login. */
	private void writeQuotaList(LoginID login, String survey, Collection<QuotaEntity> quotas, String change) {
		writeJson(PathBuilder.build(getSurveyRoot(), survey, "quotas.json"), quotas);
		log(LOGLEVEL.INFO, survey, "quotas " + change + " by " + login.getUid());
	}

	/** The quotas put into the survey's list by name, new ones last; a stored quota keeps its count unless counted. */
	private synchronized void putQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas, boolean counted) {
		LinkedHashMap<String, QuotaEntity> all = new LinkedHashMap<>();
		for (QuotaEntity quota : getQuotas(survey, null)) {
			all.put(quota.name, quota);
		}
		for (QuotaEntity quota : quotas.values()) {
			QuotaEntity stored = all.put(quota.name, quota);
			if (stored != null && !counted) {
				quota.current = stored.current;
			}
		}
		writeQuotaList(login, survey, all.values(), counted ? "changed" : "uploaded");
	}

	/** Uploaded quotas: added to the list; one already there takes the new target, description and users. */
	public void saveQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas) {
		putQuotas(login, survey, quotas, false);
	}

	/** Edited quotas (target, description, count) replace the stored ones. */
	public void updateQuotas(LoginID login, String survey, Map<String, QuotaEntity> quotas) {
		putQuotas(login, survey, quotas, true);
	}

	public synchronized void resetQuotas(LoginID login, String survey) {
		List<QuotaEntity> quotas = getQuotas(survey, null);
		quotas.forEach(quota -> quota.current = 0);
		writeQuotaList(login, survey, quotas, "reset");
	}

	/** The quotas named by the lines removed from the list. */
	public synchronized void deleteVariables(LoginID login, String survey, HtmlBuffer quotas) {
		List<QuotaEntity> kept = getQuotas(survey, null);
		kept.removeIf(quota -> Arrays.asList(quotas.getLines()).contains(quota.name));
		writeQuotaList(login, survey, kept, "deleted");
	}

	/** The quotas counted anew: each finished case stored with data counts in the quotas it matched (CaseData.quotaNames). */
	public synchronized void countQuotas(LoginID login, String survey) {
		List<QuotaEntity> quotas = getQuotas(survey, null);
		quotas.forEach(quota -> quota.current = 0);
		for (CaseRecord record : getFinishedCases(survey).values()) {
			for (QuotaEntity quota : quotas) {
				if (record.getData().getQuotaNames().contains(quota.name)) {
					quota.current++;
				}
			}
		}
		writeQuotaList(login, survey, quotas, "counted");
	}

	/** Which users see which quotas in the quota summary: <survey>/quotafilter.lst, lines "quota uid …"; null without one. */
	public HtmlBuffer getFilterAssignments(String survey) {
		return readTemplate(survey, "quotafilter.lst");
	}

	/** The reporting pages a user may see for a survey (<survey>/reporting_<uid>.json); all without one. */
	public ReportingUserFilter getReportingFilter(String survey, String uid) {
		ReportingUserFilter filter = readJson(PathBuilder.build(getSurveyRoot(), survey, "reporting_" + uid + ".json"),
				ReportingUserFilter.class);
		return filter == null ? new ReportingUserFilter() : filter;
	}

	/** The survey's reporting settings, <survey>/reporting.json; null without them. */
	public ReportingConfig getReportingConfig(String survey) {
		return readJson(PathBuilder.build(getSurveyRoot(), survey, "reporting.json"), ReportingConfig.class);
	}

	/**
	 * A line "state question" per stored case of the survey, the question being the last one its data marks visited
	 * ("-" without data), for SurveyStats; null for an unknown survey.
	 */
	public HtmlBuffer readStatistics(String survey) {
		if (getSurveySettings(survey) == null) {
			return null;
		}
		HtmlBuffer lines = new HtmlBuffer();
		for (String lfd : getCaseNumbers(survey, null)) {
			CaseRecord record = loadCase(survey, null, lfd, false, true);
			List<String> visited = record.getData() == null ? List.of() : record.getData().getVisitedQuestions();
			lines.add(record.getState() + " " + (visited.isEmpty() ? "-" : visited.get(visited.size() - 1)));
		}
		return lines;
	}

	/** The overview's counts of the survey's stored cases by text key: all, finished, broken off, running. */
	public Map<String, Integer> getSurveyInfo(String survey) {
		Map<String, Integer> info = new LinkedHashMap<>();
		for (String key : new String[] { "TXT_TOTAL", "TXT_COMPLETED", "TXT_CANCELLED", "TXT_ACTIVE" }) {
			info.put(key, 0);
		}
		File[] files = caseFile(survey, "0", false).getParentFile().listFiles();
		for (File file : files == null ? new File[0] : files) {
			StoredCase stored = loadCase(survey, null, file.getName().replace(".json", ""), false, false);
			info.merge("TXT_TOTAL", 1, Integer::sum);
			info.merge(stored.getState() == IDSTATE.finished ? "TXT_COMPLETED"
					: stored.getState() == IDSTATE.cancelled ? "TXT_CANCELLED" : "TXT_ACTIVE", 1, Integer::sum);
		}
		return info;
	}

	/** The survey's finished cases by the hour they were stored in (hours since 1970, as text). */
	public Map<String, Integer> getOverviewData(String survey) {
		Map<String, Integer> data = new HashMap<>();
		File[] files = caseFile(survey, "0", false).getParentFile().listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (loadCase(survey, null, file.getName().replace(".json", ""), false, false).getState() == IDSTATE.finished) {
				data.merge(String.valueOf(file.lastModified() / 3600000L), 1, Integer::sum);
			}
		}
		return data;
	}

	/** Whether the table program (qonline.cfg gtcApp) is installed. */
	public boolean isGtcAccepted() {
		return gtcFile != null && gtcFile.exists();
	}

	/** The folder of a user's tables of a survey: documentRoot/tables/<survey>/<account>. */
	public File getTableFolder(String survey, String account) {
		return createTempFolder(PathBuilder.build("tables", survey, FileUtils.normalizeFileName(account)).getPath());
	}

	/**
	 * A table made by the table program (gtcApp) in folder, as tables.<type's extension>: the program is given the answers
	 * of the survey's finished cases (data.csv: a line of the question names, then a line of answers per case, ';'
	 * between them), the type and the file to write; a program ending in .java runs with this server's java and the
	 * PDF library on its class path. Null, with the messages, when it made none.
	 */
	public File createGtcTable(String survey, File folder, GTC_RESULT type, List<String> messages) {
		if (!isGtcAccepted()) {
			messages.add(Ressources.texts.get("INFO_NO_GTC"));
			return null;
		}
		List<Map<String, String>> cases = new LinkedList<>();
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (CaseRecord record : getFinishedCases(survey).values()) {
			Map<String, String> values = new HashMap<>();
			record.getData().getQuestionStates().forEachRemaining(answer -> {
				names.add(answer.getName());
				values.put(answer.getName(), String.valueOf(answer.getValue()).replaceAll("[;\\r\\n]+", " "));
			});
			cases.add(values);
		}
		HtmlBuffer lines = new HtmlBuffer(new String[] { String.join(";", names) });
		for (Map<String, String> values : cases) {
			lines.add(names.stream().map(name -> values.getOrDefault(name, "")).collect(Collectors.joining(";")));
		}
		File data = new File(folder, "data.csv"), table = new File(folder, "tables." + type.extension);
		table.delete();
		try {
			lines.save(data.getPath());
			List<String> command = new LinkedList<>(List.of(gtcFile.getPath(), data.getPath(), type.name(), table.getPath()));
			if (gtcFile.getName().endsWith(".java")) {
				command.addAll(0, List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
						Paths.get(Document.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
			}
			Process program = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (program.waitFor() != 0 || !table.isFile()) {
				messages.add(Ressources.texts.get("ERR_GTC_TABLE") + " " + SurveyServer.escapeHtml(output));
				return null;
			}
		} catch (IOException | InterruptedException | URISyntaxException e) {
			messages.add(Ressources.texts.get("ERR_GTC_TABLE") + " " + SurveyServer.escapeHtml(e.toString()));
			return null;
		}
		return table;
	}

	// feedback, printing, screenshots

	private File feedbackFolder(String survey) {
		return PathBuilder.build(getSurveyRoot(), survey, "feedback");
	}

	/**
	 * Stores a feedback in <survey>/feedback/: the screenshot as <time>_<lfd>.png, the feedback as <time>_<lfd>.json;
	 * false for an unknown survey or when writing fails.
	 */
	public boolean writeFeedback(Feedback feedback, InputStream screenshot) {
		if (getSurveySettings(feedback.getSurvey()) == null) {
			return false;
		}
		File folder = feedbackFolder(feedback.getSurvey());
		folder.mkdirs();
		String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "_"
				+ FileUtils.normalizeFileName(feedback.getLfd());
		return FileUtils.writeToFile(new File(folder, name + ".png"), screenshot, null)
				&& writeJson(new File(folder, name + ".json"), feedback);
	}

	/** The survey's feedback, oldest first, by the file name of its screenshot. */
	public LinkedHashMap<String, Feedback> getFeedback(String survey) {
		LinkedHashMap<String, Feedback> feedback = new LinkedHashMap<>();
		String[] names = feedbackFolder(survey).list((folder, name) -> name.endsWith(".json"));
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		for (String name : names) {
			feedback.put(name.replaceFirst("json$", "png"), readJson(new File(feedbackFolder(survey), name), Feedback.class));
		}
		return feedback;
	}

	/**
	 * The texts of a case (Screen.getTexts: a tab first marks an answer) as a PDF in the temp folder, headed by the
	 * survey, case number and respondent; null when it can't be written.
	 */
	public File createPrintFile(Navigator navigator, String survey, List<?> texts) {
		SurveyBase base = navigator.surveyBase;
		File file = getTempFile(FileUtils.normalizeFileName(survey + "_" + base.getCaseId()) + ".pdf");
		file.getParentFile().mkdirs();
		Document document = new Document(PageSize.A4);
		try (OutputStream out = new FileOutputStream(file)) {
			PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph(survey + " " + base.getCaseId() + " (" + base.getRespondentId() + ")",
					FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14)));
			for (Object text : texts) {
				Paragraph paragraph = new Paragraph(String.valueOf(text).trim());
				paragraph.setIndentationLeft(String.valueOf(text).startsWith("\t") ? 24 : 0);
				document.add(paragraph);
			}
			document.close();
			return file;
		} catch (IOException | DocumentException e) {
			log(LOGLEVEL.ERROR, survey, "Couldn't write " + file + ": " + e);
			return null;
		}
	}

	/**
	 * The robot: headless Chromium (Debian's /usr/bin/chromium) takes a screenshot of the page at url, width pixels
	 * wide, after delay ms of the page's time, as <folder>/<folder name>.png, cut below the page's end; its output
	 * goes to binPath/robot.log. Null when no image was made.
	 */
	public File captureScreenshot(String url, File folder, int delay, int width) {
		File image = new File(folder, folder.getName() + ".png"), profile = new File(folder, "profile");
		File log = new File(dir(binPath), "robot.log");
		log.getParentFile().mkdirs();
		folder.mkdirs();
		try {
			Process robot = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu",
					"--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update",
					"--disable-sync", "--hide-scrollbars", "--user-data-dir=" + profile.getAbsolutePath(),
					"--window-size=" + width + ",4000", "--virtual-time-budget=" + delay,
					"--screenshot=" + image.getAbsolutePath(), url).redirectErrorStream(true).redirectOutput(log).start();
			if (!robot.waitFor(60, TimeUnit.SECONDS)) {
				robot.destroyForcibly().waitFor();
			}
			if (profile.exists()) {
				FileUtils.deleteTree(profile);
			}
			if (image.exists()) {
				BufferedImage page = ImageIO.read(image);
				int bottom = page.getHeight() - 1, end = bottom;
				rows: for (; end > 0; end--) {
					for (int x = 0; x < page.getWidth(); x++) {
						if (page.getRGB(x, end) != page.getRGB(x, bottom)) {
							break rows;
						}
					}
				}
				ImageIO.write(page.getSubimage(0, 0, page.getWidth(), Math.min(bottom, end + 20) + 1), "png", image);
			}
		} catch (IOException | InterruptedException e) {
			append(log, "Couldn't take the screenshot of " + url + ": " + e);
		}
		return image.exists() ? image : null;
	}

	// publishing, partner sync

	/** The respondent ids with stored interview data, each once with its newest case stored with its data. */
	public List<DataIdentifier> getDataIdentifiers(String survey) {
		List<DataIdentifier> ids = new LinkedList<>();
		Collection<String> seen = new LinkedHashSet<>();
		for (String lfd : getCaseNumbers(survey, null)) {
			CaseRecord record = loadCase(survey, null, lfd, false, true);
			if (record.getRespid() != null && record.getData() != null && seen.add(record.getRespid())) {
				ids.add(new DataIdentifier(record.getRespid(), lfd));
			}
		}
		return ids;
	}

	/** The variables of the case that getDataIdentifiers found for the respondent; null when it is gone. */
	public InterviewData loadInterviewData(String survey, DataIdentifier id) {
		CaseRecord record = loadCase(survey, id.respid, id.lfd, false, true);
		if (record == null || record.getData() == null) {
			return null;
		}
		InterviewData data = new InterviewData();
		data.addAll(record.getData().getVariables());
		return data;
	}

	/** Assigns the respondent id of ids.json to the interviewer (uid); false for an unknown id or when saving fails. */
	public synchronized boolean assignInterviewer(String survey, String respid, String interviewer) {
		List<IDEntry> entries = getIdEntries(survey, true);
		for (IDEntry entry : entries) {
			if (entry.respid.equals(respid)) {
				entry.interviewer = interviewer;
				return saveIdEntries(survey, entries);
			}
		}
		return false;
	}
}
