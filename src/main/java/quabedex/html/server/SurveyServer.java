/*
 * Central request handler and shared state of the survey web server. The constructor reads
 * qonline.cfg under the application root, builds the resource accessors, loads the GUI texts and
 * checks the licence. It then starts the timeout, background and sync threads, and usage tracking
 * when licensed; each of these gets this server as its context. handleRequest resolves a login,
 * maps the action name to SERVLET_ACTION and runs tiered switches: respondent actions that need no
 * login first, then admin pages gated by user rights. Interview flows such as startSurvey,
 * handleNext, reviveCase and openInterview build CaseViews, register them in the case registry and
 * serialize work on one case through acquireCaseLock and releaseCaseLock.
 */
package quabedex.html.server;
import de.jalvivan.iabsync.IabSyncThread;
import de.jalvivan.q.background.Worker;
import de.jalvivan.q.capi.CapiHandler;
import de.jalvivan.q.capi.CapiOverview;
import de.jalvivan.q.capi.OverviewRenderer;
import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import de.jalvivan.q.usage.tracking.UsageTracker;
import de.jalvivan.q.webcati.AddressLabellists;
import de.jalvivan.q.webcati.CatiErrorReporter;
import de.jalvivan.q.webcati.CatiErrors;
import de.jalvivan.q.webcati.WebCatiServer;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import lombok.SneakyThrows;

import quabedex.base.ActionArgs;
import quabedex.base.ActionElement;
import quabedex.base.AnswerCount;
import quabedex.base.BlockParser;
import quabedex.base.CaseLookup;
import quabedex.base.CaseRecord;
import quabedex.base.ChangeEntry;
import quabedex.base.ChangeSet;
import quabedex.base.ConfigReader;
import quabedex.base.ConsoleOutput;
import quabedex.base.DataEntity;
import quabedex.base.DataEntityCollection;
import quabedex.base.Diagnostics;
import quabedex.base.FileStatus;
import quabedex.base.FileUploadQuestion;
import quabedex.base.HtmlBuffer;
import quabedex.base.LineReader;
import quabedex.base.LineSource;
import quabedex.base.LogEntry;
import quabedex.base.LoginID;
import quabedex.base.MessageSink;
import quabedex.base.Navigator;
import quabedex.base.OpenQuestion;
import quabedex.base.PathBuilder;
import quabedex.base.Question;
import quabedex.base.QuestionElement;
import quabedex.base.QuotaEntity;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceMap;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.Ressources;
import quabedex.base.Screen;
import quabedex.base.ScreenBlock;
import quabedex.base.ServerContext;
import quabedex.base.SortDefinition;
import quabedex.base.StateFlag;
import quabedex.base.StoredCase;
import quabedex.base.StyleConfig;
import quabedex.base.SurveyState;
import quabedex.base.SurveyStats;
import quabedex.base.TemplateVariable;
import quabedex.base.TextValue;
import quabedex.base.VarIncSettings;
import quabedex.base.datatransfer.android.adb.AdbClient;
import quabedex.base.datatransfer.android.adb.AdbConnector;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.upload.UploadCheckRequest;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.FeedbackResponse;
import quabedex.base.json.model.PasswordForm;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.CaseKeys;
import quabedex.base.misc.CryptoUtil;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.Tokenizer;
import quabedex.base.upload.UploadOptions;
import quabedex.html.qview.ActionFilter;
import quabedex.html.qview.CaseView;
import quabedex.html.qview.OutputAdapter;
import quabedex.html.qview.QviewElement;
import quabedex.html.qview.Template;
import quabedex.html.qview.WriterAdapter;

/**
 * The fields below are read and written by request handlers and also by the threads the
 * constructor starts, which receive this instance as their context.
 */
public final class SurveyServer {

	/*
	 * "global" server and system data
	 */

	private StateFlag serverActive;
	/**
	 * Guards lockedCases. acquireCaseLock holds it only long enough to test and add a key, and
	 * lets go of it before sleeping, so a waiting request never blocks releaseCaseLock.
	 */
	private final Lock caseLock;
	/**
	 * Keys of cases currently being worked on, formed as survey + '+' + the second argument. Every
	 * caller shown passes the lfd there, giving keys like s1+1042. Entries come and go only
	 * through acquireCaseLock and releaseCaseLock, always under caseLock.
	 */
	private java.util.HashSet<String> lockedCases;
	/** An object to use for synchronization. */
	private Object lock = new Object();
	/**
	 * Guards serverActive, so that closeAllInterviews flips it and isServerActive reads it under
	 * the same monitor.
	 */
	private Object activeLock = new Object();
	/**
	 * Serializes startUsageTracking so that two concurrent calls cannot both create a Company or
	 * start a second tracker thread.
	 */
	private Object sessionLock = new Object();

	/**
	 * Created by startUsageTracking only when the server is not offline, the licence is valid and
	 * a company name is known. While it is null, addUsage records nothing.
	 */
	private Company company;
	/**
	 * Upload progress by id, guarded by the lock object in getProgress, putProgress and
	 * removeProgress. writeServerUploadPage registers an entry only when the client sends a uuid,
	 * and removes it when the upload ends or fails.
	 */
	private HashMap<String, Progress> progressById;
	/**
	 * Time in ms of the last forced garbage collection in renderPageWithMemoryCheck. 0 means none
	 * has run yet, which lets the first overload trigger one at once.
	 */
	private long lastGcTime;
	/**
	 * Shared ResponseWriter, handed out by getResponseWriter; most admin actions in handleRequest
	 * delegate their page output to it.
	 */
	private ResponseWriter actionHandler;
	/**
	 * Receives every request whose client parameter is webcati, before any action parsing takes
	 * place.
	 */
	private WebCatiServer catiClient;

	private CapiHandler capiHandler;
	/**
	 * Message sink for console-style output: the standalone variant when StyleConfig says
	 * standalone, the HTML one otherwise. It is used to write errors and messages into interview
	 * pages.
	 */
	private MessageSink baseContext;

	/**
	 * Folder for archived surveys. It stays null unless archivePath is configured, and it is
	 * passed to the archive-backed resource access.
	 */
	private String archivePath;
	private String binPath;
	private String docPath;
	private String modelPath;
	/**
	 * Folder for temporary download, error and dump files written by the send helpers, which
	 * delete their files after streaming them.
	 */
	private String documentRoot;
	/**
	 * The script that handles user requests.
	 */
	private String actionUrl;
	/**
	 * Media folder given to both resource accessors; defaults to media and can be replaced by
	 * mediaRoot.
	 */
	private String mediaRoot;
	/**
	 * Backup folder; null unless backupPath is configured.
	 */
	private String backupPath;
	private String appRoot;
	/**
	 * Folder that applyDataFile reads preset data files from, joined with the datafile request
	 * parameter.
	 */
	private String presetDataPath;

	/**
	 * The folder of the surveys.
	 */
	private String surveyPath;

	/**
	 * The JSONCreator that is used on this server instance.
	 */
	private JSONCreator jsonCreator;
	/**
	 * Cookies this server has handed out for case-cookie surveys. startSurvey lets a client back
	 * into an active case only if the cookie it presents is in this list, and storeCaseCookie
	 * removes entries when a view is stored.
	 */
	private List<CaseCookie> caseCookies;

	/*
	 * user variable definitions
	 */
	private int sessionTimeout;
	/**
	 * Seconds between runs of the TimeoutChecker (timeOutCheckInterval, default 60). The idle
	 * limit itself is sessionTimeout, in seconds (maxIdleSeconds, default 600).
	 */
	private int cleanupInterval;
	/**
	 * Percent of the maximum heap at or above which new interviews are refused. Configured values
	 * outside 5 to 95 fall back to 80.
	 */
	private int maxMemoryLoad;
	/**
	 * Backup count limit. A configured value of zero or less is stored as Integer.MAX_VALUE,
	 * meaning no limit.
	 */
	private int maxNumBackups;

	/**
	 * Counts failed logins per company and user. initiallogin refuses a pair it reports as blocked
	 * before the password is even checked.
	 */
	private LoginObserver loginObserver;

	/**
	 * HTTP proxy used for outgoing calls such as licence queries and survey upload checks.
	 * getProxy returns null when no proxyIp is configured.
	 */
	private String proxyIp;
	private int proxyPort;

	/**
	 * The CATI settings are static, so every instance shares them. The constructor overwrites them
	 * from catiCust, catiPass and catiUser when those keys are present.
	 */
	private static String catiCustomer = "DEMO";
	private static String catiPassword = "root";
	private static String catiUser = "root";
	/**
	 * When true, every action past the public interview switch in handleRequest needs a secure
	 * request; otherwise ERR_SSL is sent.
	 */
	private boolean adminSecureOnly;

	/**
	 * Worker threads started by the constructor, all interrupted by closeAllInterviews.
	 * companyThread stays null until startUsageTracking succeeds.
	 */
	private Thread companyThread = null;
	private Thread backgroundThread = null;
	private Thread timerThread = null;
	private IabSyncThread iabSyncThread = null;

	/*
	 * license data
	 */

	private boolean licenseValid;
	/**
	 * Licensee shown in the admin menu. validateLicense sets it when the licence server or the
	 * stored data names a company.
	 */
	private String companyName;
	/**
	 * Key of the last successful validation. It is written only at the end of a valid run of
	 * validateLicense and read under the same monitor by getLicenseKey.
	 */
	private String licenseKey;
	/**
	 * Holds the licence's lfd value, which getLfdRange returns. startSurvey keeps standalone case
	 * counters between this value and 999998 above it, and the admin menu shows it divided by
	 * 1000000 as the ID.
	 */
	private long lastAccessTime;
	/**
	 * Remaining licence time in ms as last computed by validateLicense: Long.MAX_VALUE for
	 * unlimited and 0 for unknown or expired. formatRemainingTime turns it into a date.
	 */
	private long expiryTime = 0;

	/**
	 * ADB helper app from adbApp. adbAppExists is false when this is unset or the file is missing,
	 * which hides the Android buttons and device tables.
	 */
	private File adbAppFile;

	/**
	 * Registry of live CaseViews by survey, lfd and session. The interview flows register, find,
	 * stop and unregister views through it.
	 */
	private CaseRegistry caseRegistry;

	/**
	 * Primary resource access for files, logins, settings and logs. altLogAccess is the
	 * archive-backed variant that getAccessForSettings returns for surveys whose ids come from a
	 * database.
	 */
	private RessourceAccess resourceAccess;
	private RessourceAccess altLogAccess;
	private DatabaseAccess databaseAccess;

	private ReportHandler reportHandler;

	/**
	 * Online flag checked first by handleRequest; while it does not report online, every request
	 * gets the maintenance page.
	 */
	private StateFlag maintenanceStatus;
	/**
	 * Name of the GUI language file under res. default.lang is always loaded first and this one on
	 * top of it.
	 */
	private String guiLanguage;
	/**
	 * Lower-cased, trimmed names read from blacklist.txt at start-up. The set is public and
	 * static, so other classes read it directly.
	 */
	public static Set<String> blacklist = new HashSet<String>();
	/**
	 * Maps each SERVLET_ACTION name to its constant, so handleRequest can look up the action
	 * parameter without valueOf throwing on unknown names.
	 */
	private static HashMap<String, SERVLET_ACTION> actionsByName = null;

	/**
	 * Data list helper whose thread closeAllInterviews interrupts; readfromdatalist looks lists up
	 * through it.
	 */
	private Datalists datalists;
	/**
	 * closeAllInterviews checks this for null before interrupting its thread.
	 */
	private AddressLabellists addressLabellists;

	/**
	 * Helper whose thread closeAllInterviews interrupts and whose handle method writes the request
	 * log output for admins.
	 */
	private quabedex.html.server.helper.ServletHelper schedulerTask;

	/**
	 * Driver used for per-survey storage URLs in buildDatabaseUrl. It defaults to PostgreSQL and
	 * changes only through a valid storageDb value.
	 */
	private static JDBC_DRIVER storageDriver;
	/**
	 * Storage root, always ending in a slash once configured. buildDatabaseUrl needs it for any
	 * driver other than PostgreSQL.
	 */
	private String storagePath;
	/**
	 * General JDBC driver; SQLite in the configuration is replaced by PostgreSQL.
	 */
	private static JDBC_DRIVER defaultDriver;
	/**
	 * Static database credentials, defaulted in the static block and replaceable by jdbcUser and
	 * jdbcPassword. suggest and writeAutocomplete connect with them.
	 */
	private static String dbUser;
	private static String dbPassword;

	static {
		// lookup of servlet actions by their enum name
		if (actionsByName == null) {
			// Built once per class load from SERVLET_ACTION.values(). A name outside the enum is
			// simply absent from the map, and handleRequest treats it as unknown.
			actionsByName = new HashMap<String, SERVLET_ACTION>();
			for (SERVLET_ACTION action : SERVLET_ACTION.values()) {
				actionsByName.put(action.name(), action);
			}
		}
		// Static defaults that the constructor may replace from the configuration. Being static,
		// they are shared by every instance.
		storageDriver = JDBC_DRIVER.PostgreSQL;
		defaultDriver = JDBC_DRIVER.PostgreSQL;
		dbUser = "postgres";
		dbPassword = "postgres";
	}

	/**
	 * Builds the server in a fixed order: defaults, then qonline.cfg overrides, then resource
	 * accessors and GUI texts, then helpers and the timeout thread, then licence validation, then
	 * the background and sync threads and usage tracking. Licence validation logs through
	 * resourceAccess, and usage tracking reads licenseValid and companyName, so both must stay
	 * after the configuration block. A failure inside that block is printed and construction
	 * continues with whatever had been set by then.
	 */
	@SuppressWarnings("deprecation")
	public SurveyServer(String appRoot) {
		// A LinkedList, which storeCaseCookie walks backwards, removing entries by index.
		caseCookies = new LinkedList<CaseCookie>();
		this.appRoot = appRoot;

		// The server starts active; closeAllInterviews is the place that turns it off.
		serverActive = new StateFlag(true);
		// The case-lock methods only ever hold this lock for a single set lookup and update.
		caseLock = new ReentrantLock();

		// Standalone installs print messages through a plain sink, web installs through an HTML
		// one; both write to the console.
		baseContext = (StyleConfig.isStandalone()) ? new quabedex.standalone.output.StandaloneMessageSink(
				new ConsoleOutput(System.out)) : new quabedex.html.qview.HtmlMessageSink(
				new ConsoleOutput(System.out));
		//
		sessionTimeout = 600;
		// These values, like the session timeout just above, stay in force for every key
		// qonline.cfg does not set.
		cleanupInterval = 60;
		maxMemoryLoad = 80;
		maxNumBackups = 3;
		loginObserver = new LoginObserver();
		// No proxy is used unless proxyIp is configured; the port default only matters once an
		// address is given.
		proxyIp = null;
		proxyPort = 8080;
		//
		lockedCases = new HashSet<String>();
		// A plain HashMap; every access to it goes through the lock object.
		progressById = new HashMap<String, Progress>();
		caseRegistry = new CaseRegistry();

		//

		this.surveyPath = "surveys";
		// Relative default folders; each can be overridden from the configuration.
		this.mediaRoot = "media";
		this.binPath = "bin";
		this.docPath = "doc";
		this.documentRoot = "root";
		// Unlike the other defaults, the model folder is placed under appRoot.
		this.modelPath = this.appRoot + "/models";
		this.actionUrl = "SurveyServlet";
		this.guiLanguage = "default.lang";

		// Local aliases handed to the helper objects built below, which receive this server as
		// their context.
		SurveyServer context = this;
		MessageSink ctx = this.baseContext;
		// Stays null unless gtcApp is configured; both resource accessors receive it.
		File gtcFile = null;

		// The configuration file is fixed to qonline.cfg directly under appRoot.
		String fileName = appRoot + "/qonline.cfg";

		System.out.println("searching for configuration file at: " + fileName);
		File f = new File(fileName);
		// A missing file is only reported. ConfigReader still runs, and if it throws, the catch
		// below prints the trace and skips everything else in this block, including creation of
		// the resource accessors.
		if (!f.exists()) {
			System.out.println("configuration file not found!");

		} else {
			System.out.println("- found!");
		}

		try {
			ConfigReader config = new ConfigReader(fileName);

			if (config.hasKey("maxIdleSeconds")) {
				// Seconds an interview may stay idle before stopTimedOutCases stops it.
				this.sessionTimeout = quabedex.base.BlockParser.parseInt(config.getValue("maxIdleSeconds"));
			}
			if (config.hasKey("timeOutCheckInterval")) {
				// Seconds between runs of the TimeoutChecker thread, which is created below with
				// this value.
				this.cleanupInterval = quabedex.base.BlockParser.parseInt(config.getValue("timeOutCheckInterval"));
			}

			if (config.hasKey("URLName")) {
				// URLName replaces the servlet path that is built into every generated form action
				// and link, so it must match the servlet mapping.
				this.actionUrl = config.getValue("URLName");
			}
			if (config.hasKey("surveyPath")) {
				this.surveyPath = config.getValue("surveyPath");
			}
			if (config.hasKey("archivePath")) {
				this.archivePath = config.getValue("archivePath");
			}
			if (config.hasKey("guiLanguage")) {
				this.guiLanguage = config.getValue("guiLanguage");
			}
			if (config.hasKey("binPath")) {
				this.binPath = config.getValue("binPath");
			}
			if (config.hasKey("docPath")) {
				this.docPath = config.getValue("docPath");
			}
			if (config.hasKey("modelPath")) {
				this.modelPath = config.getValue("modelPath");
			}
			if (config.hasKey("documentRoot")) {
				this.documentRoot = config.getValue("documentRoot");
			}
			if (config.hasKey("mediaRoot")) {
				this.mediaRoot = config.getValue("mediaRoot");
			}
			if (config.hasKey("adminSecureOnly")) {
				// Parsed with the base context at hand, so that a bad value can be reported
				// through it.
				this.adminSecureOnly = quabedex.base.BlockParser.parseBoolean(
						config.getValue("adminSecureOnly"), ctx);
			}
			if (config.hasKey("gtcApp")) {
				// File of an external application, passed on to both resource accessors.
				gtcFile = new File(config.getValue("gtcApp"));
			}
			if (config.hasKey("adbApp")) {
				// ADB helper app needed for the Android menu and for uploads to devices.
				this.adbAppFile = new File(config.getValue("adbApp"));
			}
			if (config.hasKey("serverName")) {
				config.getValue("serverName");
			}
			if (config.hasKey("backupPath")) {
				this.backupPath = config.getValue("backupPath");
			}
			if (config.hasKey("presetDataPath")) {
				this.presetDataPath = config.getValue("presetDataPath");
			}
			if (config.hasKey("proxyIp")) {
				// Address and port of the HTTP proxy built by getProxy.
				proxyIp = config.getValue("proxyIp");
			}
			if (config.hasKey("proxyPort")) {
				proxyPort = quabedex.base.BlockParser.parseInt(config.getValue("proxyPort"));
			}
			if (config.hasKey("licenseServer")) {
				// Sets a static field of LicenseInformation, so it must happen before
				// validateLicense queries the licence server further down.
				LicenseInformation.server = config.getValue("licenseServer");
			}
			if (config.hasKey("usageServer")) {
				// Static target for UsageTracker reports, set before startUsageTracking can start
				// the tracker.
				UsageTracker.url = config.getValue("usageServer");
			}
			if (config.hasKey("catiCust")) {
				// Static CATI settings returned by getCatiCustomer, getCatiPassword and
				// getCatiUser.
				catiCustomer = config.getValue("catiCust");
			}
			if (config.hasKey("catiPass")) {
				catiPassword = config.getValue("catiPass");
			}
			if (config.hasKey("catiUser")) {
				catiUser = config.getValue("catiUser");
			}
			if (config.hasKey("maxMemoryLoad")) {
				// Values out of range fall back to 80: 99 or 3 become 80, while 50 stays 50.
				this.maxMemoryLoad = quabedex.base.BlockParser.parseInt(config.getValue("maxMemoryLoad"));
				if (maxMemoryLoad < 5 || maxMemoryLoad > 95) {
					maxMemoryLoad = 80;
				}
			}
			if (config.hasKey("maxNumBackups")) {
				// For example 5 keeps five backups, while 0 or -1 become Integer.MAX_VALUE.
				this.maxNumBackups = quabedex.base.BlockParser.parseInt(config.getValue("maxNumBackups"));
				// zero or less means no limit
				if (maxNumBackups <= 0) {
					maxNumBackups = Integer.MAX_VALUE;
				}
			}
			if (config.hasKey("storagePath")) {
				// Normalized to a trailing slash so buildDatabaseUrl can append driver folder
				// names: data becomes data/.
				storagePath = config.getValue("storagePath");
				if (!storagePath.endsWith("/"))
					storagePath += "/";
			}
			if (config.hasKey("storageDb")) {
				try {
					// An unknown name makes valueOf throw; only a message is printed and the
					// PostgreSQL default from the static block stays.
					storageDriver = JDBC_DRIVER.valueOf(config
							.getValue("storageDb"));
				} catch (Exception ignore) {
					System.out.println("Config: Invalid value for storageDb");
				}
			}
			if (config.hasKey("jdbcDriver")) {
				try {
					// An unknown name is reported and keeps the previous driver.
					defaultDriver = JDBC_DRIVER.valueOf(config.getValue("jdbcDriver"));
					// SQLite is not accepted as general driver
					if(defaultDriver == JDBC_DRIVER.SQLite)
						defaultDriver = JDBC_DRIVER.PostgreSQL;
				} catch (Exception ignore) {
					System.out.println("Config: Invalid value for jdbcDriver");
				}
			}
			if (config.hasKey("jdbcUser")) {
				dbUser = config.getValue("jdbcUser");
			}
			if (config.hasKey("jdbcPassword")) {
				dbPassword = config.getValue("jdbcPassword");
			}

			// Created before the path builders; it receives this server.
			this.databaseAccess = new DatabaseAccess(this);
			// Primary resource access over the configured survey, media, document and bin folders.
			this.resourceAccess = new PathBuilder(context,
					this.surveyPath, this.mediaRoot, appRoot,
					this.documentRoot, ctx, gtcFile, this.binPath);
			// The same folders plus archivePath; getAccessForSettings picks this one for surveys
			// whose ids come from a database.
			this.altLogAccess = new quabedex.base.archive.ArchiveRessourceAccess(context, this.surveyPath,
					this.mediaRoot, appRoot, archivePath, this.documentRoot, ctx,
					gtcFile, this.binPath);
			// Installs the global resource map before any text is loaded into Ressources.texts.
			Ressources.current = new RessourceMap(resourceAccess);
			// the default language is always loaded, a configured one on top
			loadResources("default.lang");
			// Keys of the configured language overwrite the defaults, because loadResources puts
			// each pair into the same table.
			if (!this.guiLanguage.equals("default.lang"))
				loadResources(this.guiLanguage);
			// Reported only; no fallback folder is chosen here.
			if (surveyPath == null)
				System.out.println("No survey root directory specified!");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the configuration block and does not depend on it; a missing blacklist.txt
		// leaves the set empty.
		loadBlacklist();
		// Starts online; handleRequest shows the maintenance page only while this flag reports
		// otherwise.
		maintenanceStatus = new StateFlag(true);
		/*
		 * JSONCreator
		 */
		this.jsonCreator = new JSONCreator(this);

		// Helpers built after the resources exist, each given this server as its context.
		this.actionHandler = new ResponseWriter(context);
		this.catiClient = new WebCatiServer(context);
		this.mailDispatcher = new MailDispatcher(context);
		this.capiHandler = new CapiHandler(context);
		this.datalists = new Datalists(context);

		this.schedulerTask = new quabedex.html.server.helper.ServletHelper(context);

		// StyleConfig is initialized before the threads that may consult it start;
		// StyleConfig.flush at the end of the constructor closes the same sequence.
		StyleConfig.init();

		// setup cleanup scheduler
		timerThread = new TimeoutChecker(context, cleanupInterval);
		// The timeout thread receives cleanupInterval at creation, so the configuration must be
		// fully read by now.
		timerThread.start();

		// report handler
		reportHandler = new ReportHandler(context);

		// Both start at zero. The licence validation right after may set lastAccessTime from the
		// licence's lfd range; it also sets licenseValid, companyName, expiryTime and licenseKey,
		// and null as key makes it look for a stored licence instead of a new one.
		this.lastAccessTime = 0;
		this.lastGcTime = 0;
		/*
		 * do we have a valid license?
		 */
		this.licenseValid = validateLicense(null, false);

		// The background and sync threads start only after the licence state is known.
		backgroundThread = new Thread(new BackgroundWorker(this));
		backgroundThread.start();

		// The sync thread receives the start time of the server.
		iabSyncThread = new IabSyncThread(this, resourceAccess, System.currentTimeMillis());
		iabSyncThread.start();

		// Runs last among the thread starts because it needs licenseValid and companyName from the
		// validation above.
		this.startUsageTracking();

		StyleConfig.flush();
	}

	public final AddressLabellists getAddressLabellists() {
		return this.addressLabellists;
	}

	public final quabedex.html.server.helper.ServletHelper getSchedulerTask() {
		return this.schedulerTask;
	}

	/**
	 * Shuts the server down: marks it inactive, closes every active interview and interrupts every
	 * worker thread. Everything runs inside activeLock, so isServerActive blocks until the
	 * shutdown has finished.
	 */
	public final void closeAllInterviews() {
		// activeLock guards serverActive; isServerActive reads it under the same lock.
		synchronized (this.activeLock) {

			// Cleared first, so callers of isServerActive see the server as stopping while the
			// interviews are being closed.
			this.serverActive.set(false);
			RessourceAccess ressources = this.resourceAccess;
			// The registry's list of active cases, walked once.
			LinkedList<CaseView> list = this.caseRegistry.getActiveCases();
			ressources.log(LOGLEVEL.INFO, String.format("Closing %d active interviews.",
					list.size()));

			for (CaseView activeCase : list) {
				// A case that fails to close is logged with its number and survey, and the loop
				// goes on, so one bad case cannot keep the others open.
				try {
					activeCase.close();
				} catch (Exception e) {
					ressources.log(LOGLEVEL.ERROR, String.format(
							"Failed to close case %d in %s.",
							activeCase.getCaseNumber(), activeCase.getSurveyName()));
					e.printStackTrace();
				}
			}

			// first, stop the threads
			this.datalists.getThread().interrupt();
			this.schedulerTask.getThread().interrupt();
			this.backgroundThread.interrupt();
			// The usage tracker thread exists only after a licensed startUsageTracking, hence the
			// null check.
			if (this.companyThread != null)
				this.companyThread.interrupt();
			this.timerThread.interrupt();
			this.iabSyncThread.interrupt();
			
			if(this.addressLabellists != null)
				this.addressLabellists.getThread().interrupt();

			// Flushed after the threads have been asked to stop.
			StyleConfig.flush();
		}
	}

	/**
	 * Reads the flag under activeLock, so a caller racing with closeAllInterviews waits until the
	 * shutdown is complete.
	 */
	public final boolean isServerActive() {
		boolean active = false;
		synchronized (this.activeLock) {
			active = this.serverActive.get();
		}

		return active;
	}

	/**
	 * Fills the static blacklist from blacklist.txt under appRoot, read as UTF-8, one name per
	 * line. Blank lines are skipped and each name is lower-cased and trimmed, so "  MyVar " is
	 * stored as "myvar". Nothing happens when the file is absent.
	 */
	private void loadBlacklist() {
		String aFile = this.appRoot + "/blacklist.txt";
		File f = new File(aFile);
		if (f.exists()) {

			int read = 0;
			String message = "reading blacklist of varnames... ";
			HtmlBuffer buf = new HtmlBuffer();
			try {
				buf.load(f.getAbsolutePath(), "UTF-8");
				String[] s = buf.getLines();
				for (String ss : s) {
					if (ss != null && ss.trim().length() > 0) {
						// The set ignores duplicates, but read still counts every non-blank line.
						blacklist.add(ss.toLowerCase().trim().toLowerCase());
						read++;
					}
				}
			} catch (IOException e) {
				// A read failure is reported in the console message and leaves the set as it was.
				message += "error! 0 entries read.";
			}
			message += (read + " entries read.");
			System.out.println(message);

		}
	}

	/**
	 * Starts usage reporting once: only when not offline, only with a valid licence and a known
	 * licensee, and only while no Company exists yet. The Company is created first and the tracker
	 * thread after it, both under sessionLock, so a second call finds company set and does
	 * nothing. activateLicense calls this again after a successful new key.
	 */
	public final void startUsageTracking() {
		if(StyleConfig.isOffline())
			return;
		
		synchronized (this.sessionLock) {
			if (this.company == null && this.licenseValid
					&& this.companyName != null) {
				this.company = new Company(this.companyName);
				if (this.companyThread != null)
					return;
				else {
					this.getProxy();
					this.companyThread = new UsageTracker(
							this, this.company, this.resourceAccess);
					this.companyThread.start();
				}
			}
		}
	}

	public static String getCatiUser() {
		return catiUser;
	}

	public static String getCatiPassword() {
		return catiPassword;
	}

	public static String getCatiCustomer() {
		return catiCustomer;
	}

	public final int getMaxIdleSeconds() {
		return this.sessionTimeout;
	}

	public final int getMaxMemoryLoad() {
		return this.maxMemoryLoad;
	}

	public final int getMaxNumBackups() {
		return this.maxNumBackups;
	}

	/**
	 * Answers an autocomplete request with a JSON list of maps holding value and label. The type
	 * parameter picks the lookup table (gemeinden, strassen or poi) and term holds the search
	 * words, compared in lower case. Missing parameters, an unparsable gkz, any exception, an
	 * unknown type or an empty result all produce the single placeholder entry whose value is the
	 * text empty.
	 */
	private void suggest(HttpServletRequest request, HttpServletResponse response) {

		// The placeholder list doubles as the error answer, so the client always receives a
		// well-formed list.
		List<Map<String, String>> suggestions = new LinkedList<Map<String, String>>();
		Map<String, String> noneMap = new HashMap<String, String>();
		noneMap.put("value", "empty");
		noneMap.put("label", "Keine Suchergebnisse.");
		suggestions.add(noneMap);

		String param = request.getParameter("type");
		String value = request.getParameter("term");
		if (!quabedex.base.misc.EmptyChecks.isEmpty(value) && !quabedex.base.misc.EmptyChecks.isEmpty(param)) {
			// Lower-cased once here, because every query compares against lower() of the column.
			value = value.toLowerCase();
			List<Map<String, String>> content = new LinkedList<Map<String, String>>();
			Connection conn = null;

			try {
				// Loads the PostgreSQL driver class and opens a fresh connection with the static
				// dbUser and dbPassword for each request; the finally block closes it.
				Class.forName(JDBC_DRIVER.PostgreSQL.getDriver());
				conn = DriverManager.getConnection(
						"jdbc:postgresql://localhost:5432/MiDPOI", dbUser,
						dbPassword);
				PreparedStatement ps = null;
				if (param.equals("gemeinden")) {
					// Splits on single whitespace characters: the term bad ems gives two words, so
					// the SQL gets two ANDed clauses with the parameters %bad% and %ems%.
					String[] keywords = value.split("\\s");
					int i = 1;
					StringBuilder sql = new StringBuilder(
							"select * from gemeinden g where");
					// One placeholder clause per word; from the second word on, each clause is
					// joined with and.
					for (int j = 0; j < keywords.length; j++) {
						if (j > 0)
							sql.append(" and");
						sql.append(" (lower(g.gemeinde) like ?) ");
					}
					sql.append(" order by g.gemeinde;");

					ps = conn.prepareStatement(sql.toString());
					for (String s : keywords) {
						// JDBC parameters are 1-based, hence i starts at 1 and advances once per
						// word.
						ps.setString(i++, "%" + s + "%");
					}
					ResultSet rs = ps.executeQuery();
					if (rs != null) {
						while (rs.next()) {
							Map<String, String> resultMap = new HashMap<String, String>();
							resultMap.put("value", rs.getString(1));
							// Column 1 carries the id returned as value, column 2 the name shown
							// as label.
							resultMap.put("label", rs.getString(2).trim());
							content.add(resultMap);
						}
					}
				} else if (param.equals("strassen")) {

					int gkz;
					try {
						// A missing or non-numeric gkz answers with the placeholder before any
						// query runs.
						gkz = Integer.parseInt(request.getParameter("gkz"));
					} catch (Exception nfe) {
						ResponseWriter.writeJson(response, suggestions);
						return;
					}
					ps = conn
							.prepareStatement("select idstn, stn, ort, ot from strassen where gkz = ? and lower(stn) like ? order by stn;");
					ps.setInt(1, gkz);
					ps.setString(2, "%" + value.trim() + "%");

					ResultSet rs = ps.executeQuery();
					if (rs != null) {
						while (rs.next()) {

							// The label is street[, ort][, ot]: street Hauptstr., ort Mitte and an
							// empty ot give Hauptstr., Mitte.
							String ort = rs.getString(3).trim();
							if (!quabedex.base.misc.EmptyChecks.isEmpty(ort))
								ort = ", " + ort;
							String ot = rs.getString(4).trim();
							if (!quabedex.base.misc.EmptyChecks.isEmpty(ot))
								ot = ", " + ot;
							String label = String.format("%s%s%s", rs.getString(2)
									.trim(), ort, ot);

							Map<String, String> resultMap = new HashMap<String, String>();
							resultMap.put("value", rs.getString(1));
							resultMap.put("label", label);
							content.add(resultMap);
						}
					}

				} else if (param.equals("poi")) {
					int gkz;
					try {
						gkz = Integer.parseInt(request.getParameter("gkz"));
					} catch (Exception nfe) {
						ResponseWriter.writeJson(response, suggestions);
						return;
					}
					// Words are split as for gemeinden, but the municipality key comes first as
					// parameter 1 and the words follow from index 2.
					String[] keywords = value.split("\\s");
					int i = 1;
					StringBuilder sql = new StringBuilder(
							"select id, trim(name), trim(ot), trim(str_hnr) from pois p where p.idgkz = ?");
					for (int j = 0; j < keywords.length; j++) {
						// Each word must occur in the concatenation of name, district and street
						// with house number.
						sql.append(" and (lower(concat(trim(name), trim(ot), trim(str_hnr))) like ?)");
					}
					sql.append(" order by p.name;");

					ps = conn.prepareStatement(sql.toString());
					// gkz fills parameter 1 and leaves i at 2 for the first word.
					ps.setInt(i++, gkz);
					for (String s : keywords) {
						ps.setString(i++, "%" + s.trim() + "%");
					}
					ResultSet rs = ps.executeQuery();
					if (rs != null) {
						while (rs.next()) {
							// name [, str_hnr] [, ot]
							String label = rs.getString(2);
							// The label is name[, str_hnr][, ot]. A district that already starts
							// with a comma is appended without another one, so Museum with street
							// Ring 5 and district Nord gives Museum, Ring 5, Nord.
							String strhnr = rs.getString(4);
							if (!quabedex.base.misc.EmptyChecks.isEmpty(strhnr))
								label += ", " + strhnr;
							String ort = rs.getString(3);
							if (!quabedex.base.misc.EmptyChecks.isEmpty(ort)) {
								if (!ort.startsWith(","))
									label += ", ";
								label += ort;
							}

							Map<String, String> resultMap = new HashMap<String, String>();
							resultMap.put("value", rs.getString(1));
							resultMap.put("label", label);
							content.add(resultMap);
						}
					}
				}
				// Closing on the success path; the finally block below closes the connection again
				// on every path.
				if (ps != null)
					ps.close();
				if (conn != null)
					conn.close();

			} catch (Exception ex) {
				// Only the message goes to the console; the client gets the placeholder.
				System.out.println(ex.getMessage());
				ResponseWriter.writeJson(response, suggestions);
				return;
			} finally {
				// closing the connection closes its statement, on every early return and error too
				try { if (conn != null) conn.close(); } catch (SQLException e) { }
			}

			// An empty result still answers with the placeholder, so the client receives the same
			// answer for no hit and for an error.
			if (content.isEmpty()) {
				ResponseWriter.writeJson(response, suggestions);
			} else {
				ResponseWriter.writeJson(response, content);
			}

		} else {
			ResponseWriter.writeJson(response, suggestions);
		}
	}
	/**
	 * Three minutes: 60 * 3 * 1000 ms is 180000 ms, the least gap between two forced garbage
	 * collections in renderPageWithMemoryCheck.
	 */
	private static final long TIME_LIMIT_MILLIS = 60 * 3 * 1000;

	private String baseUrl;


	/**
	 * Works like suggest against a second lookup database and adds two more types, haltestellen
	 * and gemeinden_de_fr_be. Streets with a repeated name get the place in brackets, and POI
	 * labels carry postcode and place. Any failure, missing parameter or empty result answers with
	 * the placeholder list.
	 */
	private void writeAutocomplete(final HttpServletRequest req, final HttpServletResponse res){
		List<HashMap<String, String>> resultMaps = new LinkedList<HashMap<String, String>>();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("value", "empty");
		map.put("label", "Keine Suchergebnisse.");

		resultMaps.add(map);

		String typ = req.getParameter("type");
		String term = req.getParameter("term");

		// anyEmpty treats null and empty alike, so a missing term or type ends here with the
		// placeholder.
		if (EmptyChecks.anyEmpty(term) || EmptyChecks.anyEmpty(typ)) {
			ResponseWriter.writeJson(res, resultMaps);
			return;
		}

		term = term.toLowerCase();

		List<HashMap<String, String>> results = new LinkedList<HashMap<String, String>>();
		Connection dbcon = null;

		try {

			Class.forName(JDBC_DRIVER.PostgreSQL.getDriver());

			// A new connection per request, closed in the finally block whatever happens.
			dbcon = DriverManager.getConnection("jdbc:postgresql://localhost:5432/MiLPOI", dbUser, dbPassword);
			PreparedStatement pstmt = null;

			if (typ.equals("gemeinden")) {
				// Same word splitting as in suggest: each whitespace-separated word adds an ANDed
				// LIKE clause on the lower-cased name.
				String[] tstr = term.split("\\s");
				StringBuilder sql = new StringBuilder("select * from gemeinden g where");

				for (int i = 0; i < tstr.length; i++) {
					if (i > 0) sql.append(" and");
					sql.append(" (lower(g.gemeinde) like ?) ");
				}

				sql.append(" order by g.gemeinde;");

				pstmt = dbcon.prepareStatement(sql.toString());

				int index = 1;
				for (String ts : tstr) {
					pstmt.setString(index++, "%" + ts + "%");
				}

				ResultSet result = null;
				if ((result = pstmt.executeQuery()) != null) {
					while(result.next()){
						map = new HashMap<String, String>();
						map.put("value", result.getString(1));
						map.put("label", result.getString(2).trim());
						results.add(map);
					}
				}

			} else if (typ.equals("strassen")) {

				int gkz = 0;
				try {
					// A non-numeric gkz answers with the placeholder at once.
					gkz = Integer.parseInt(req.getParameter("gkz"));
				} catch (Exception ex) {
					ResponseWriter.writeJson(res, resultMaps);
					return;
				}

				pstmt = dbcon.prepareStatement("select idstn, stn, ort, ot from strassen where gkz = ? and lower(stn) like ? order by stn;");

				pstmt.setInt(1, gkz);
				pstmt.setString(2, "%" + term.trim() + "%");

				ResultSet result = null;
				if ((result = pstmt.executeQuery()) != null) {

					String label;
					String name;
					String ort;
					String ot;

					String suffix;
					// Names already listed. The first street of a name is shown plain, and later
					// ones with the same name get a suffix to tell them apart.
					Set<String> dups = new HashSet<String>();

					while(result.next()){
						name = result.getString(2).trim();
						suffix = "";

						// For a repeated name the suffix is added only when both ort and ot are
						// present: a second Bahnhofstr. in ort Nord, ot Altstadt is labelled
						// Bahnhofstr. (Nord Altstadt).
						if (dups.contains(name)) {
							ort = result.getString(3).trim();
							ot = result.getString(4).trim();
							if (!EmptyChecks.anyEmpty(ort) && !EmptyChecks.anyEmpty(ot)) {
								suffix = String.format(" (%s %s)", ort, ot);
							}
						}
						dups.add(name);

						label = String.format("%s%s", name, suffix);

						map = new HashMap<String, String>();
						map.put("value", result.getString(1));
						map.put("label", label);
						results.add(map);
					}
				}

			} else if (typ.equals("poi")) {
				String[] tstr = term.split("\\s");
				// Here the words are matched against name plus district only, while the label
				// below is built from name, house number, postcode and place.
				StringBuilder sql = new StringBuilder("select id, trim(name), trim(plz), trim(ort), trim(str_hnr) from pois p where");

				for (int i = 0; i < tstr.length; i++) {
					if (i > 0) sql.append("and ");
					sql.append("(lower(concat(trim(name), trim(ot))) like ?)");
				}

				sql.append(" order by p.name;");

				pstmt = dbcon.prepareStatement(sql.toString());

				for (int i = 0; i < tstr.length; i++) {
					// There is no leading parameter here, so word i fills parameter i + 1.
					pstmt.setString(i + 1, "%" + tstr[i].trim() + "%");
				}

				ResultSet result = null;
				if ((result = pstmt.executeQuery()) != null) {

					String label;
					String name;
					String plz;
					String ort;
					String hausnr;

					while(result.next()){
						name = result.getString(2);
						plz = result.getString(3);
						ort = result.getString(4);
						hausnr = result.getString(5);

						// The label is name[, hausnr], followed by postcode and place in brackets
						// when present. Museum, Ring 5 with 12345 and Stadt gives Museum, Ring 5
						// (12345 Stadt); with only 12345 it gives Museum, Ring 5 (12345); with
						// neither, just Museum, Ring 5.
						if (!EmptyChecks.anyEmpty(hausnr)) {
							name = name.concat(new StringBuilder(", ").append(hausnr).toString());
						}

						label = "";
						if (!EmptyChecks.anyEmpty(plz)) {
							label = plz;
						}

						if (!EmptyChecks.anyEmpty(ort)) {
							// A space separates postcode and place only when a postcode was
							// written.
							String spc = label.isEmpty() ? "" : " ";
							label = label.concat(new StringBuilder(spc).append(ort).toString());
						}

						if (!label.isEmpty()) {
							label = String.format("%s (%s)", name, label);
						} else {
							label = name;
						}

						map = new HashMap<String, String>();
						map.put("value", result.getString(1));
						map.put("label", label);
						results.add(map);
					}
				}
			} else if(typ.equals("haltestellen")) {
				String[] tstr = term.split("\\s");
				StringBuilder sql = new StringBuilder("select * from haltestellen h where");

				for (int i = 0; i < tstr.length; i++) {
					if (i > 0) sql.append(" and");
					sql.append(" (lower(h.haltestelle) like ?) ");
				}

				sql.append(" order by h.haltestelle;");

				pstmt = dbcon.prepareStatement(sql.toString());

				int index = 1;
				for (String ts : tstr) {
					pstmt.setString(index++, "%" + ts + "%");
				}

				ResultSet result = null;
				if ((result = pstmt.executeQuery()) != null) {
					while(result.next()){
						map = new HashMap<String, String>();
						map.put("value", result.getString(1));
						map.put("label", result.getString(2).trim());
						results.add(map);
					}
				}

			} else if (typ.equals("gemeinden_de_fr_be")) {

				// A missing or non-numeric land parameter throws, and the outer catch then answers
				// with the placeholder.
				int land = Integer.parseInt(req.getParameter("land"));

				String[] tstr = term.split("\\s");
				StringBuilder sql = new StringBuilder("select * from gemeinden_de_fr_be g where land = ? and");

				for (int i = 0; i < tstr.length; i++) {
					if (i > 0) sql.append(" and");
					sql.append(" (lower(g.gemeinde) like ?) ");
				}

				sql.append(" order by g.gemeinde;");

				pstmt = dbcon.prepareStatement(sql.toString());

				// The land filter takes parameter 1, so the words start at 2.
				pstmt.setInt(1, land);

				int index = 2;
				for (String ts : tstr) {
					pstmt.setString(index++, "%" + ts + "%");
				}

				ResultSet result = null;
				if ((result = pstmt.executeQuery()) != null) {
					while(result.next()){
						map = new HashMap<String, String>();
						map.put("value", result.getString(1));
						// This table carries its label in column 3, not in column 2 as the other
						// tables do.
						map.put("label", result.getString(3).trim());
						results.add(map);
					}
				}

			}

			// Success-path close; the finally block closes the connection again.
			if (pstmt != null) {
				pstmt.close();
			}

			if (dbcon != null) {
				dbcon.close();
			}

		} catch (final Exception ex) {
			System.out.println(ex.getMessage());
			ResponseWriter.writeJson(res, resultMaps);
			return;
		} finally {
			// closing the connection closes its statement, on every early return and error too
			try { if (dbcon != null) dbcon.close(); } catch (SQLException e) { }
		}

		if (!results.isEmpty()) {
			ResponseWriter.writeJson(res, results);
			return;
		}

		ResponseWriter.writeJson(res, resultMaps);
	}

	public final MessageSink getBaseContext() {
		return baseContext;
	}

	public final String getArchivePath() {
		return archivePath;
	}

	public final String getBackupPath() {
		return backupPath;
	}

	public final String getStoragePath() {
		return storagePath;
	}

	public final String getDocPath() { return docPath; }

	public final String getAppRoot(){ return appRoot; }

	public final String getSurveyPath(){ return surveyPath; }

	public final String getBaseUrl() { return baseUrl; }

	public final String getModelPath(){ return modelPath; }

	public final String getDocumentRoot(){ return documentRoot; }

	public final ResponseWriter getResponseWriter() { return actionHandler; }

	private void loadResources(String resFilename){
		BufferedReader br = null;
		File res = PathBuilder.getFile(new String[]{appRoot, "res", resFilename});

		if (!res.exists()) {
			resourceAccess.log(LOGLEVEL.ERROR, "Ressource not found: " + res.getAbsolutePath());
			return;
		}

		try {
			// FileUtils.openReader decides how the file is decoded; the reader is closed in the
			// finally block.
			br = FileUtils.openReader(res);
			String line = null, splits[];
			while ((line = br.readLine()) != null) {
				boolean use = false;

				if ((splits = line.split("=", 2)).length == 2) {
					splits[0] = splits[0].trim();
					splits[1] = splits[1].trim();

					if (!EmptyChecks.anyEmpty(splits)) {
						use = true;
						// Later loads overwrite earlier keys, which is how a configured language
						// replaces default.lang texts.
						Ressources.texts.put(splits[0], splits[1]);
					}
				}

				if (!use) {
					resourceAccess.log(LOGLEVEL.ERROR, String.format("Invalid entry in file %s: %s", res.getName(), line));
				}
			}

		} catch (Exception ex) {
			// A read failure keeps the entries loaded so far.
			resourceAccess.log(LOGLEVEL.ERROR, "Couldn't read ressource: " + res.getAbsolutePath());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * Returns part file-0, or null when there is none.
	 */
	public static Part getFirstUploadedPart(HttpServletRequest request) {
		List<Part> fileParts = getUploadedParts(request);
		return fileParts.isEmpty() ? null : fileParts.get(0);
	}

	/**
	 * Collects parts named file-0, file-1 and so on, stopping at the first missing index: with
	 * file-0, file-1 and file-3 only two parts come back. A null request gives an empty list; an
	 * IOException or ServletException is printed and the parts found so far are returned.
	 */
	public static List<Part> getUploadedParts(HttpServletRequest request) {
		List<Part> result = new LinkedList<Part>();

		if (request == null) {
			return result;
		}

		Part part = null;

		try {
			int i = 0;
			do {
				if ((part = request.getPart("file-"+i)) == null) {
					break;
				}
				result.add(part);
				i++;
			} while (true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServletException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * True when the Content-Type contains multipart/form-data in any letter case; a null request
	 * or a missing header gives false.
	 */
	public static boolean isMultipartRequest(HttpServletRequest request) {
		if (request == null) {
			return false;
		}

		String contentType = request.getContentType();
		if (contentType != null && contentType.toLowerCase().contains("multipart/form-data")) {
			return true;
		}

		return false;
	}

	private boolean ready;

	public final boolean isReady() {
		return ready;
	}

	public final void markReady(boolean b) {
		ready = b;
	}

	/**
	 * False both for an unset path and for a file that is gone.
	 */
	private boolean adbAppExists() {
		if (adbAppFile == null) {
			return false;
		}

		return adbAppFile.exists();
	}

	public final File getAdbApp() {
		return adbAppFile;
	}

	public final String getLicensee() {
		return companyName;
	}

	/**
	 * Returns lastAccessTime, which holds the lfd value from the licence.
	 */
	public final long getLfdRange() {
		return lastAccessTime;
	}

	public final String getExpirationText() {
		return formatRemainingTime(expiryTime);
	}

	/**
	 * Treats expTime as milliseconds from now and formats the resulting day as dd.MM.yyyy; ten
	 * days' worth of ms gives today's date plus ten days. Long.MAX_VALUE means unlimited and
	 * returns the TXT_UNLIMITED text instead.
	 */
	public static String formatRemainingTime(final long expTime) {
		if (expTime == Long.MAX_VALUE) {
			return Ressources.texts.getText("TXT_UNLIMITED");
		} else {
			return new SimpleDateFormat("dd.MM.yyyy").format(new Date(new Date().getTime() + expTime));
		}
	}

	public final long getRemainingLicenseTime() {
		return expiryTime;
	}

	/**
	 * Decides whether the installation runs as full version and records expiry, licensee, lfd and
	 * key. With a key it asks the licence server and returns false at once if that fails. Without
	 * one it reads the stored key, and when the server gives no positive answer it falls back to
	 * stored licence data that matches the registry number or the offline setup. A positive
	 * remaining time is written to the registry, unless it came from there, and to local storage;
	 * only when these writes succeed does it return true. quiet only suppresses progress logging.
	 */
	public final synchronized boolean validateLicense(String key, boolean quiet) {
		long expire = 0;
		String company = null;
		boolean valid = false,
				useNewKey = false;

		long lfd = 0;

		// Builds that need no licence are always licensed with unlimited time and never contact
		// the licence server.
		if (!StyleConfig.isLicenseRequired()) {
			companyName = "Example Corp";
			expiryTime = Long.MAX_VALUE;
			return true;
		}

		SurveyServer server = SurveyServer.this;
		RessourceAccess ra = this.resourceAccess;
		LicenseInformation li = null;

		// No key given: look for a licence file and read its key. Without a file, the rest runs
		// quietly.
		if (key == null) {
			ra.log(LOGLEVEL.INFO, "| searching for license file... ");
			if (ra.hasLicenseFile()) {
				ra.log(LOGLEVEL.INFO, "found!");
				key = ra.readLicenseKey();
			} else {
				ra.log(LOGLEVEL.INFO, "not found!");
				quiet = true;
			}
		} else {
			// A key passed in is an activation attempt; useNewKey makes a rejected key return
			// false instead of falling back to stored data.
			useNewKey = true;
			// Only the last four characters are logged: ABCD-1234-WXYZ shows as ****WXYZ, and a
			// key of four characters or fewer as ****.
			ra.log(LOGLEVEL.INFO, "| using license key... " + (key.length() > 4 ? "****" + key.substring(key.length() - 4) : "****"));
		}

		if (key != null) {
			if (!quiet) {
				ra.log(LOGLEVEL.INFO, "| trying to register at license server... ");
			}
			// timeRemaining encodes the answer: negative for a connection error, 0 for unknown or
			// expired, positive for the remaining ms.
			li = LicenseInformation.query(getProxy(), key, quiet);
			expire = li.timeRemaining;
			company = li.company;
			lfd = li.lfd;

			String s = "success!";

			if (expire < 0) {
				s = "connection error!";
			} else if (expire == 0) {
				s = "| license unknown or expired.";
			} else {
				valid = true;
				// The resource access is told about the valid licence as soon as the server
				// confirms it.
				ra.markLicenseValid();
			}

			if (!quiet) {
				ra.log(LOGLEVEL.INFO, s);
			}
		}

		// if not valid try to read registry settings if key isn't set from ext.
		boolean loaded = false;
		if (!valid) {
			if (useNewKey) {
				return false;
			}

			ra.log(LOGLEVEL.INFO, "retrieving license information...");

			// Stored licence data counts as loaded only when the separately stored licence number
			// equals its key.
			li = ra.loadLicenseInformation();
			if (li != null) {
				String rknr = ra.readLicenseNumber();
				if (!EmptyChecks.anyEmpty(rknr) && rknr.equals(li.key)) {
					loaded = true;
					ra.log(LOGLEVEL.INFO, "|nr.lic");
				}
			}

			// The offline setup is read only when the stored data was not confirmed, and it must
			// then equal the stored data.
			LicenseInformation offlineInstall = loaded ? null : LicenseInformation.readOfflineSetup();

			if (loaded || (offlineInstall != null && li != null && offlineInstall.equals(li))) {
				company = li.company;
				lfd = li.lfd;

				key = li.key;

				ra.log(LOGLEVEL.INFO, "| valid offline setup.");
				ra.log(LOGLEVEL.INFO, "| checking remaining license time.");
				// Quiet re-check with the stored key; a positive answer also refreshes company and
				// lfd.
				LicenseInformation current = LicenseInformation.query(getProxy(), key, true);

				expire = current.timeRemaining;

				if (current.timeRemaining > 0) {
					company = current.company;
					lfd = current.lfd;
				}

				// Connection error: the remaining time is recomputed from the stored expiration
				// date, so an expiration five days ahead gives five days in ms.
				if (expire < 0) {
					ra.log(LOGLEVEL.INFO,  "|");
					// compares the stored expiration date against the stored remaining time
					boolean fatal = ((expire = (li.expirationDate.getTime() - new Date().getTime())) > li.timeRemaining);
					if (fatal) {
						ra.log(LOGLEVEL.INFO,  "| ERROR clock violation detected. (--function disabled--)");
						fatal = false;
					}

					// A stored expiration date in the past leaves expire negative, and it is set
					// to 0, the expired case.
					if (fatal || expire < 0) {
						if (fatal) {
							ra.log(LOGLEVEL.INFO,  "| ERROR clock violation detected.");
							ra.log(LOGLEVEL.INFO,  "| ERROR license deactivated.");
						}
						expire = 0;
					}
				}
			} else {
				ra.log(LOGLEVEL.INFO,  "| invalid offline setup.");
			}
		}

		// Stored whatever the outcome, including 0, so getExpirationText reflects the latest
		// check.
		expiryTime = expire;

		if (expire == 0) {
			ra.log(LOGLEVEL.INFO,  "| license unknown or expired.");
			ra.log(LOGLEVEL.INFO,  "> starting demo mode.");
			return false;
		}

		// A negative expire that reaches this point, a connection error without usable stored
		// data, skips the block below, so the method returns false.
		valid = false;

		if (expire > 0) {
			ra.log(LOGLEVEL.INFO,  "| remaining license time: " + expire + "ms");

			if (!quiet) {
				ra.log(LOGLEVEL.INFO,  "| activating installation... ");
			}

			valid = true;

			// No lfd from the server: it is taken from stored licence data or the offline setup,
			// and with neither available the run is not valid.
			if (lfd == 0) {
				li = ra.loadLicenseInformation();
				if (li == null) {
					li = LicenseInformation.readOfflineSetup();
				}

				if (li == null) {
					valid = false;
				} else {
					lfd = li.lfd;
				}
			}

			// The saved record carries the key with the freshly computed remaining time, company
			// and lfd.
			li = new LicenseInformation(key, expire);
			li.company = company;
			li.lfd = lfd;

			// Data that came from the registry is not written back there.
			if (!loaded && !li.writeToRegistry()) {
				valid = false;
				ra.log(LOGLEVEL.INFO,  "| writing license information to registry failed... ");
			}

			// Any failed write makes the run invalid, even though the licence itself was accepted.
			if (!ra.saveLicenseInformation(li)) {
				valid = false;
				ra.log(LOGLEVEL.INFO,  "| writing local license information failed... ");
			}
		}

		if (!valid) {
			if (!quiet) {
				ra.log(LOGLEVEL.INFO,  "an error occured!");
				ra.log(LOGLEVEL.INFO,  "> starting demo mode.");
			}


			return false;
		}

		if (!quiet) {
			ra.log(LOGLEVEL.INFO,  "success!");
		}

		// companyName keeps its previous value when no company is known.
		if (company != null) {
			if (!quiet) {
				ra.log(LOGLEVEL.INFO,  "| licensed for " + company);
			}
			companyName = company;
		}


		// lastAccessTime takes the lfd only for builds that use an lfd range.
		if (StyleConfig.hasLfdRange()) {
			ra.log(LOGLEVEL.INFO,  "| lfd range at " + lfd);
			lastAccessTime = lfd;
		}

		if (!quiet) {
			ra.log(LOGLEVEL.INFO,  "> starting full version.");
		}
		// The key is remembered only on success, so getLicenseKey returns the last key that
		// validated.
		licenseKey = key;
		return true;
	}

	public final synchronized String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Renders a page inside a Q interview.
	 */
	private synchronized CaseView renderPage(final HttpServletRequest request, final HttpServletResponse response, final String survey, final String respid, final String lfd, final String sessionId, final String[] defines, final String whitelist) throws IOException {
		// Synchronized on this server like renderPageWithMemoryCheck, so interview creation from
		// concurrent requests runs one at a time.
		PrintWriter w = response.getWriter();
		return renderPageWithMemoryCheck(request, w, survey, respid, lfd, sessionId, defines, whitelist);
	}

	/**
	 * Refuses a new interview when heap use reaches maxMemoryLoad percent of the maximum heap,
	 * forcing at most one garbage collection per three minutes to recheck. A refusal writes a
	 * memory overload page to w and returns null, which every caller treats as an answer already
	 * sent. Otherwise it creates and registers the interview and returns its view without writing
	 * anything.
	 */
	private synchronized CaseView renderPageWithMemoryCheck(final HttpServletRequest request, final PrintWriter w, final String survey, final String respid, final String lfd, final String sessionId, final String[] defines, final String whitelist) {
		boolean memOverload = false;
		int mem = maxMemoryLoad;
		

		//checks memory consumation of app
		//if it reaches memory limit, the interview must be denied
		//a messag is shown (memoverload.html)
		Runtime rt = Runtime.getRuntime();
		long all = rt.maxMemory();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		long usedBytes = total - free;
		// For example, total 800 MB with 200 MB free against a 1000 MB maximum gives 60 percent.
		int usedMemper = (int) (usedBytes * 100L / all);

		// At or above the limit, the request counts as overloaded unless a garbage collection, if
		// one is allowed now, brings usage back below it.
		if (usedMemper >= mem) {
			memOverload = true;
			long t0 = new Date().getTime();

			// Runs gc only for the first overload, or when the last one lies more than
			// TIME_LIMIT_MILLIS back; otherwise the earlier figure stands and the request is
			// refused.
			if (lastGcTime == 0 || t0 - lastGcTime > TIME_LIMIT_MILLIS) {
				// Used bytes before gc, kept to report how much was freed.
				long fMB = usedBytes;

				lastGcTime = t0;
				rt.gc();
				all = rt.maxMemory();

				total = rt.totalMemory();
				free = rt.freeMemory();
				usedBytes = total - free;

				usedMemper = (int) (usedBytes * 100L / all);

				// Freed bytes converted to MB: 300 MB used before and 200 MB after logs GC freed
				// 100MB.
				fMB = ((fMB - usedBytes) / 1024) / 1024;

				resourceAccess.log(LOGLEVEL.INFO, "GC freed " + fMB + "MB.");

			}

			// Recomputed after a collection; when none ran the value is unchanged and the request
			// stays refused.
			memOverload = (usedMemper >= mem);
		}

		if (memOverload) {
			// Logged both to the server log and to the survey's log, with the full request URL.
			resourceAccess.log(LOGLEVEL.ERROR, "Interview refused due to memory consumption. [" + getFullRequestUrl(request) + "]");

			resourceAccess.log(LOGLEVEL.ERROR, survey, "Interview refused due to memory consumption. [" + getFullRequestUrl(request) + "]");

			HtmlBuffer buf = null;

			// Lookup order is the survey's own memoverload.html, then the shared one, then a
			// generated message page.
			if ((buf = resourceAccess.getHtml(survey, "memoverload.html")) != null) {
				buf.writeTo(w);
			} else {
				if ((buf = resourceAccess.getHtml(null, "memoverload.html")) != null) {
					buf.writeTo(w);
				} else {
					writeMessagePage(
							Ressources.createElement(DOM_ELEMENT.DIV, Ressources.texts.getText("MSG_MEMOVERLOAD"), CSS_CLASS.ERROR_MSG), w, PAGE.ADMINTEMPL, MSG_TYPE.INFO);
				}
			}
			// null signals the caller that the overload page is already written.
			return null;
		}


		// newcase is false and refresh is true, so the view takes the request's password, older
		// views of the case are stopped and the new one is registered.
		CaseView cv = this.createInterview(request, survey, respid, lfd, sessionId, defines, whitelist, false, true);

		return cv;
	}

	/**
	 * Builds a CaseView for the given case from the request. Only with refresh is the view made
	 * live: it takes the password parameter into its login, stops any other view of the same
	 * survey and lfd, and is registered under sessionId. Without refresh the view stays out of the
	 * registry, which generatePdfDownload uses for a one-off print.
	 */
	public final CaseView createInterview(final HttpServletRequest request, final String survey, final String respid, final String lfd, final String sessionId, final String[] defines, final String whitelist, final boolean newcase, final boolean refresh){
		CaseView cv = null;
		String serverName = request.getServerName();
		cv = new CaseView(new RequestContext(request), SurveyServer.this, serverName, survey, respid, lfd, sessionId, defines, whitelist, true);
		cv.setNewCase(newcase);
		if (refresh) {
			String pw = request.getParameter("password");
			cv.getLogin().setPassword(pw);
			stopRunningViews(survey, lfd);
			caseRegistry.register(cv, sessionId);
		}

		return cv;
	}

	/**
	 * a case has one live view: one still running (revived again, or opened in another session) is stopped and
	 * stored, so that it cannot store its older state over the case later
	 */
	void stopRunningViews(String survey, String lfd) {
		// Looks the case up again after each stop, so the loop only ends once the registry no
		// longer finds a view for this survey and lfd.
		for (CaseView running; (running = caseRegistry.find(survey, lfd, null)) != null;)
			running.stop();
	}
    private static String rootUser = "root";
    private boolean flag;

    /**
     * Returns the first request cookie named CaseCookie.NAME, parsed, or null when the request has
     * no cookies or none of that name.
     */
    private static CaseCookie findCaseCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();

        if (cookies == null) {
            return null;
        } else {
            for (int index = 0; index < cookies.length; ++index) {
                Cookie c = cookies[index];

                if (c.getName().equals(CaseCookie.NAME)) {
                    return CaseCookie.fromCookie(c);
                }
            }

            return null;
        }
    }

    public final CaseRegistry getRegistry() {
        return this.caseRegistry;
    }

    /** the URL of the servlet that the pages' forms post to (URLName) */
    public final String getActionUrl() {
        return this.actionUrl;
    }

    /**
     * Renders a case's whole questionnaire as HTML and saves it through the resource access. The
     * frame is built with an initialized navigator, and an empty rendering returns false. With
     * isDeleteHTML, each line has its tags stripped before saving; the navigator's export mapping
     * goes along with the file.
     */
    public final boolean saveCaseHtml(HttpServletRequest request, String caseKey, VarIncSettings settings) {
        // Export preparation must happen before the frame is created and rendered.
        this.resourceAccess.prepareExport(caseKey, settings);
        CaseView caseView = this.createFrame(request, caseKey, null, null, true);
        // the questionnaire shows every question, also those behind a filter
        caseView.getNavigator().setIgnoreFilter(true);
        HtmlBuffer buffer = caseView.renderHtml(settings);
        if (buffer.lineCount() == 0) {
            return false;
        } else {
            HtmlBuffer toSave;
            if (settings.isDeleteHTML()) {
                String[] lines = buffer.getLines();
                toSave = new HtmlBuffer();

                for (String s : lines) {
                    toSave.addLine(quabedex.base.BlockParser.stripHtml(s));
                }
            } else {
                toSave = buffer;
            }

            Navigator navigator = caseView.getNavigator();
            return this.resourceAccess.saveHtml(toSave, caseKey, navigator.getExportMapping());
        }
    }

    private void writeHandlerOutput(HttpServletResponse response) {
        this.schedulerTask.handle(response);
    }

    /**
     * Sends the server log as server.log and deletes the returned file afterwards in every case,
     * even when streaming fails. Without a file, the client gets ERR_UNKNOWN.
     */
    private void sendServerLog(HttpServletResponse response) {
        File inputFile = this.resourceAccess.getServerLog();
        if (inputFile != null && inputFile.exists()) {
            try {
                if (false) {
                    throw (IOException) null;
                }
                sendFileAttachment(response, inputFile, "server.log");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The file is removed after every attempt, successful or not.
                if (inputFile.exists()) {
                    inputFile.delete();
                }

            }

        } else {
            ResponseWriter.writeError(response, Ressources.texts.get("ERR_UNKNOWN"));
        }
    }

    /**
     * Same as sendServerLog, for the log of one survey, sent as survey.log.
     */
    private void sendSurveyLog(HttpServletResponse response, String caseKey) {
        File inputFile = this.resourceAccess.getSurveyLog(caseKey);
        if (inputFile != null && inputFile.exists()) {
            try {
                if (false) {
                    throw (IOException) null;
                }
                sendFileAttachment(response, inputFile, "survey.log");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputFile.exists()) {
                    inputFile.delete();
                }

            }

        } else {
            ResponseWriter.writeError(response, Ressources.texts.get("ERR_UNKNOWN"));
        }
    }

    /**
     * Streams a file as a download. Content-Length, an octet-stream type and an attachment
     * Content-Disposition with the given name are set before any body byte is written, since
     * headers cannot follow the body. The file is copied in 4096-byte chunks and the stream
     * flushed; try-with-resources closes the input stream and the response stream is left open.
     * Any Throwable, checked or not, is rethrown unchanged through sneakyThrow.
     */
    public static void sendFileAttachment(HttpServletResponse response, File inputFile, String filename) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            StringBuilder fname = new StringBuilder("attachment; filename=");
            fname.append(filename);

            response.setHeader("Content-Length", String.valueOf(inputFile.length()));
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", fname.toString());

            OutputStream outputStream = response.getOutputStream();
            try (FileInputStream fileInputStream = new FileInputStream(inputFile)) {

            int bytes;
            // read returns -1 at end of file; the loop also stops on 0.
            while ((bytes = fileInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytes);
            }

            outputStream.flush();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Streams a PDF for display in the browser: application/pdf and a content length, with no
     * attachment header. Failures are rethrown unchanged through sneakyThrow.
     */
    private static void sendPdfFile(HttpServletResponse response, File inputFile) {
        try {
            byte[] buffer = new byte[4096];

            int filesize = (int) inputFile.length();
            response.setContentLength(filesize);
            response.setContentType("application/pdf");
            OutputStream out = response.getOutputStream();
            try (InputStream in = new FileInputStream(inputFile)) {

            int bytes;
            while ((bytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytes);
            }

            out.flush();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stores a file sent for an upload question of a running interview and answers true or false.
     * The request must be multipart and carry a file-0 part plus the parameters survey, lfd,
     * respid, openq and filename; the interview is opened through openInterview, and the question
     * must be a FileUploadQuestion. The normalized file name is accepted only if the question has
     * no registered names yet or lists it.
     */
    private void uploadMedia(HttpServletRequest request, HttpServletResponse response) {
        if (!isMultipartRequest(request)) {
            ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
        } else {
            Part part = getFirstUploadedPart(request);
            if (part == null) {
                ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
            } else {
                String survey = request.getParameter("survey");
                String lfd = request.getParameter("lfd");
                String respid = request.getParameter("respid");
                String openqId = request.getParameter("openq");
                String stdFileName = request.getParameter("filename");
                if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{lfd}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{respid}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{openqId}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{stdFileName})) {
                    // Normalized once and used both for the name check and for the stored path.
                    String fname = quabedex.base.misc.FileUtils.normalizeFileName(stdFileName);
                    // openInterview takes and releases the case lock itself, and loads the case
                    // from storage if no view is open for this session.
                    CaseView view = this.openInterview(request, response);
                    Question question = null;
                    if (view != null) {
                        question = view.getNavigator().getQuestion(openqId);
                    }

                    if (question != null && question instanceof FileUploadQuestion) {
                        FileUploadQuestion uploadQuestion = (FileUploadQuestion) question;
                        List fileNames = uploadQuestion.getFileNames();
                        // an upload is accepted if no file names are registered yet or the name is registered
                        boolean exists = fileNames.isEmpty();
                        Iterator iterator = fileNames.iterator();

                        while (iterator.hasNext()) {
                            String item = (String) iterator.next();
                            if (item.equals(fname)) {
                                exists = true;
                            }
                        }

                        if (!exists) {
                            ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
                        } else {
                            // The target path is the media path for this respondent, lfd and
                            // question, with the normalized name appended.
                            String path = quabedex.base.misc.FileUtils.getMediaPath(MEDIA_TYPE.misc, respid, lfd, openqId) + fname;
                            InputStream istr = null;

                            try {
                                // On failure the stream stays null and is still handed to
                                // saveUpload, whose result decides the answer.
                                istr = part.getInputStream();
                            } catch (IOException e) {
                                this.resourceAccess.log(LOGLEVEL.ERROR, survey, "Couldn't read the upload " + fname + ": " + e);
                            }

                            boolean success = this.resourceAccess.saveUpload(istr, survey, lfd, openqId, path, uploadQuestion.getUploadSettings());
                            if (success) {
                                // The name as sent by the client, not the normalized one, is the
                                // one registered with the question.
                                uploadQuestion.addFileName(stdFileName);
                            }

                            ResponseWriter.writeBoolean(response, Boolean.valueOf(success));
                        }
                    } else {
                        ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
                    }

                } else {
                    ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
                }
            }
        }
    }

    /**
     * Takes a view out of the registry and, for surveys that use case cookies, forgets the cookies
     * handed out for that case. The loop walks backwards, so removing an entry does not shift the
     * ones still to be visited.
     */
    public final void storeCaseCookie(CaseView view) {
        this.caseRegistry.unregister(view);
        String survey = view.getSurvey();
        SurveySettings settings = this.resourceAccess.getSurveySettings(survey);
        if (settings != null && settings.usesCaseCookies()) {
            String lfd = view.getLfd();
            String respid = view.getRespid();
            // The lfd must be numeric here; Long.parseLong throws NumberFormatException otherwise.
            long id = Long.parseLong(lfd);
            CaseCookie toUpdate = new CaseCookie(survey, respid, id);

            for (int i = this.caseCookies.size() - 1; i >= 0; --i) {
                CaseCookie cookie = this.caseCookies.get(i);
                // Each stored cookie's timestamp is copied into toUpdate before the comparison, so
                // the timestamps never differ when equals compares them.
                toUpdate.timestamp = cookie.timestamp;
                if (cookie.equals(toUpdate)) {
                    this.caseCookies.remove(i);
                }
            }
        }
    }

    /**
     * Stops every case that has been idle longer than sessionTimeout seconds, as reported by the
     * registry. A failing stop is logged to the survey log and to the server log, and the other
     * cases are still stopped.
     */
    public final void stopTimedOutCases() {
        RessourceAccess resourceAccess = this.resourceAccess;
        LinkedList timedOut = this.caseRegistry.collectTimedOut(this.sessionTimeout);
        if (!timedOut.isEmpty()) {
            resourceAccess.log(LOGLEVEL.INFO, String.format("Timeout stopping %d cases", timedOut.size()));
            Iterator iterator = timedOut.iterator();

            while (iterator.hasNext()) {
                CaseView entry = (CaseView) iterator.next();

                try {
                    entry.stop();
                } catch (Exception e) {
                    resourceAccess.log(LOGLEVEL.ERROR, entry.getSurvey(), String.format("Timeout failed [%s]", entry.getRespid()));
                    resourceAccess.log(LOGLEVEL.ERROR, String.format("Timeout failed [%s|%s]", entry.getSurvey(), entry.getRespid()));
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Handles changelang: handleNext with filePost set writes the language file named by the lang
     * parameter instead of moving the interview.
     */
    private void reopenCase(HttpServletRequest request, HttpServletResponse response, PrintWriter writer) {
        this.handleNext(request, response, writer, true);
    }

    /**
     * Blocks until no other request works on the same key, polling every 100 ms; the key is survey
     * + '+' + the second argument, e.g. s1+1042. An empty survey or id skips locking and returns
     * at once. The lock belongs to the key, not to a thread, so a second acquire for the same key
     * waits, even in the same thread, until releaseCaseLock runs. An interrupt is printed and the
     * wait continues.
     */
    public final void acquireCaseLock(String survey, String respid) {
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey, respid})) {
            String identifier = String.format("%s+%s", survey, respid);
            boolean ready = false;

            do {
                this.caseLock.lock();
                if (this.lockedCases.contains(identifier)) {
                    ready = false;
                } else {
                    this.lockedCases.add(identifier);
                    ready = true;
                }

                // Released before sleeping, so releaseCaseLock can get in.
                this.caseLock.unlock();
                if (!ready) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (!ready);

        }
    }

    /**
     * Removes the key again. It must be called with the same pair as acquireCaseLock, usually from
     * a finally block, or later requests for that case wait forever.
     */
    public final void releaseCaseLock(String survey, String respid) {
        String identifier = String.format("%s+%s", survey, respid);
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey, respid})) {
            this.caseLock.lock();
            this.lockedCases.remove(identifier);
            this.caseLock.unlock();
        }
    }

    /**
     * Maps a case number to the negative number a read-only view is registered under: 1042 becomes
     * -1042. A value that is not a number or is negative adds a message and returns null, and so
     * does an already running read-only view of the same case.
     */
    private String resolveReadOnlyLfd(String survey, String lfd, List<String> messages) {
        int negLfd = -1;

        try {
            negLfd = Integer.parseInt(lfd);
        } catch (Exception e) {
            ;
        }

        if (negLfd < 0) {
            messages.add("Invalid request: invalid lfd.");
            return null;
        } else {
            String negLfdStr = (new StringBuilder()).append(-negLfd).toString();
            CaseView existing = this.caseRegistry.find(survey, negLfdStr, "");
            if (existing != null) {
                messages.add("Read-Only instance of this case already running!");
                return null;
            }
            return negLfdStr;
        }
    }

    /**
     * Re-enters a stored case for editing (revive) or viewing (startreadonly) and renders it
     * straight to writer. The case is loaded from storage and bound to a new registered view after
     * any running view is stopped, and it can be positioned at the atscreen parameter. For editing
     * it is then reset, counted as revived and marked active again. All of it runs under the case
     * lock for survey and lfd.
     */
    private void reviveCase(HttpServletRequest request, PrintWriter writer, boolean readOnly) {
        String survey = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        String atScreen = request.getParameter("atscreen");
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{lfd})) {
            String company = request.getParameter("lcompany");
            String user = request.getParameter("lname");
            String pass = request.getParameter("lpass");
            // Without a valid login the lfd parameter goes through stripLfdSuffix; a logged-in
            // caller's lfd is used as sent.
            if (login(company, user, pass, this.resourceAccess) == null) {
                lfd = stripLfdSuffix(lfd);
            }

            RessourceAccess ra = this.resourceAccess;
            String sessionID = request.getSession().getId();

            try {
                this.acquireCaseLock(survey, lfd);
                List<String> messages = new LinkedList<>();
                // Read-only views live under the negated lfd, so they never collide with the
                // editable case.
                String caseLfd = !readOnly ? lfd : this.resolveReadOnlyLfd(survey, lfd, messages);

                if (caseLfd == null) {
                    for (String message : messages) {
                        writer.write(message);
                    }

                    // A return inside try still runs the finally block, so the case lock is
                    // released.
                    return;
                }

                DatabaseAccess databaseAccess = new DatabaseAccess();
                RequestContext definition = new RequestContext(request);
                SortDefinition caseData = new SortDefinition(definition);
                CaseView view = null;
                // Stopping running views first keeps an older view from storing its state over the
                // revived case.
                this.stopRunningViews(survey, caseLfd);
                // Loaded by the original lfd even for read-only use; only the view's key is the
                // negative number.
                StoredCase storedCase = ra.loadCase(survey, lfd);
                if (storedCase != null) {
                    // The stored arguments are split on single spaces into the define list.
                    String[] arguments = storedCase.getArguments().split(" ");
                    String dataString = storedCase.getDataString();
                    // readOnly is passed as the newcase flag, and refresh true registers the view.
                    view = this.createInterview(request, survey, storedCase.getRespid(), caseLfd, sessionID, arguments, dataString, readOnly, true);
                    this.loadRegistered(view, storedCase, caseData, false);
                    this.applyDataFile(caseData, view);
                    // Set after loading, so the loaded data cannot replace the read-only key.
                    view.setLfd(caseLfd);
                } else {
                    Diagnostics.reportMissingCase();
                }

                if (view == null) {
                    writer.write("Couldn't enter case: No data found.");
                    // Waits a second before returning, still holding the case lock.
                    Thread.sleep(1000L);
                    return;
                }

                Navigator navigator = view.getNavigator();
                navigator.resetFinished();
                ScreenBlock mainBlock = navigator.mainBlock;
                // Jumping to a requested screen also narrows the block that gets reset and
                // rendered; any failure leaves the case at its start.
                if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{atScreen})) {
                    try {
                        navigator.setCurrentScreen(atScreen);
                        view.jumpToScreen(atScreen);
                        navigator.setStartScreen(atScreen);
                        ScreenBlock block = mainBlock.findBlock(atScreen);
                        if (block != null) {
                            mainBlock = block;
                        }
                    } catch (Exception e) {
                        ;
                    }
                }

                if (!readOnly) {
                    // Only the editable path changes stored state: removed entries are deleted,
                    // the id goes back to active and change tracking restarts.
                    mainBlock.reset();
                    navigator.incRevivals();
                    navigator.log(LOGLEVEL.INFO, "Case revived");
                    ra.removeEntries(survey, navigator.getRemovedEntries().toArray(new String[0]));
                    navigator.getRemovedEntries().clear();
                    ra.setIdState(survey, navigator.surveyBase.getRespondentId(), IDSTATE.active);
                    navigator.getChangeTracker().reset();
                } else {
                    navigator.setViewOnly();
                }

                navigator.initCase(definition, true, !readOnly);
                // Renders from mainBlock, which is the requested screen's block when atscreen was
                // found.
                mainBlock.render(writer, null, true, this.baseContext, databaseAccess, definition);
            } catch (CatiRequestFailedException e) {
                Navigator navigator = e.getNavigator();
                this.baseContext.writeError(writer, navigator, e.getDetails());
                navigator.logError(e.getMessage());
                de.jalvivan.q.webcati.CatiErrors.report(e);
            } catch (Exception e) {
                ra.log(LOGLEVEL.ERROR, survey, "Unexpected exception occured during SurveyServer.reOpenCase(). See application server console logs for details.");
                System.out.println(Ressources.timestampFormat.format(new Date()));
                e.printStackTrace();
            } finally {
                this.releaseCaseLock(survey, lfd);
            }

        } else {
            writer.write("Invalid request: Bad parameter survey or lfd.");
        }
    }

    /**
     * Decodes a case id through CaseIdCodec and keeps the part before the first '-': a decoded
     * 1042-7 yields 1042, and a value without '-' is returned whole.
     */
    private static String stripLfdSuffix(String lfd) {
        lfd = quabedex.base.misc.CaseIdCodec.decode(lfd, true);
        String stripped = lfd.split("-", 2)[0];
        return stripped;
    }

    public static String buildCaseKey(String survey, String respid) {
        return quabedex.base.misc.CaseIdCodec.encode(survey, respid);
    }

    /**
     * Sends a case as a printable PDF. A live view from the registry is used as it is; otherwise
     * the stored case is loaded into a view that is never registered, so printing cannot disturb a
     * running interview. The print file is deleted after streaming, and a load or print failure
     * writes the navigator's PDF error message.
     */
    private void generatePdfDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String survey = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{lfd})) {
            lfd = stripLfdSuffix(lfd);
            String sessionID = request.getSession().getId();
            RequestContext definition = new RequestContext(request);
            SortDefinition caseData = new SortDefinition(definition);
            CaseView view = this.caseRegistry.find(survey, lfd, null);
            Navigator navigator;
            if (view == null) {
                StoredCase out = this.resourceAccess.loadCase(survey, lfd);
                if (out == null) {
                    response.getWriter().write("Case not existing or in use.");
                    return;
                }

                // The stored arguments are tokenized here, where reviveCase splits them on spaces.
                Token[] tokens = Token.tokenize(out.getArguments());
                String[] arguments = new String[tokens.length];

                for (int i = 0; i < tokens.length; ++i) {
                    arguments[i] = tokens[i].getText();
                }

                view = this.createInterview(request, survey, out.getRespid(), lfd, sessionID, arguments, out.getDataString(), false, false);

                try {
                    view.load(out, caseData, true);
                    view.getNavigator().initCase(definition, true, true);
                } catch (Exception e) {
                    navigator = view.getNavigator();
                    this.resourceAccess.log(LOGLEVEL.ERROR, navigator, "Couldn't create PDF");
                    this.baseContext.writeError(response.getWriter(), navigator, navigator.getPrintPdfMsg().toString());
                    return;
                }
            }

            navigator = view.getNavigator();
            File pdfFile = navigator.createPrintFile();
            if (pdfFile != null && pdfFile.exists()) {
                sendFileAttachment(response, pdfFile, pdfFile.getName());
                pdfFile.delete();
            } else {
                this.resourceAccess.log(LOGLEVEL.ERROR, navigator, "Couldn't create PDF");
                this.baseContext.writeError(response.getWriter(), navigator, navigator.getPrintPdfMsg().toString());
            }

        } else {
            response.getWriter().write("Invalid request: Bad parameter survey or lfd.");
        }
    }

    /**
     * Takes a screenshot of the url parameter, sends it and deletes it afterwards. When the
     * capture fails, robot.log from binPath is sent instead, and without that the download error
     * file.
     */
    private void sendRobotCapture(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException {
        int delay = 100;
        int width = 1024;
        String imageUrl = request.getParameter("url");
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{imageUrl}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey})) {
            String delayString = request.getParameter("delay");
            String widthString = request.getParameter("width");

            // Both numbers share one try: with delay abc and width 800, the first parse throws and
            // they stay at 100 and 1024.
            try {
                delay = Integer.parseInt(delayString);
                width = Integer.parseInt(widthString);
            } catch (Exception e) {
                ;
            }

            File outFile = this.resourceAccess.getTempFile(String.format("_cap-%s", survey));
            File logFile = new File(this.binPath + "/robot.log");
            File result = this.resourceAccess.captureScreenshot(imageUrl, outFile, delay, width);
            if (result != null && result.exists()) {
                sendFileAttachment(response, result, result.getName());
                quabedex.base.misc.FileUtils.deleteFile(result);
            } else if (logFile.exists()) {
                sendFileAttachment(response, logFile, logFile.getName());
            } else {
                sendDownloadError(response);
            }

        } else {
            response.getWriter().write("Invalid request: Missing url or survey parameter.");
        }
    }

    /**
     * Fills gui/print.html with the survey name and extra URL parameters. append is normalized to
     * begin with '&': lang=en becomes &lang=en, and a missing value becomes &.
     */
    private void renderPrintPage(HttpServletRequest request, HttpServletResponse response, String surveyName) throws IOException {
        String append = request.getParameter("append");
        if (append == null) {
            append = "";
        }

        if (!append.startsWith("&")) {
            append = "&" + append;
        }

        HtmlBuffer buffer = this.resourceAccess.loadTemplate(null, "gui/print.html");
        TemplateVariable snamePara = new TemplateVariable("$surveyname", new TextValue(null, surveyName));
        TemplateVariable apparam = new TemplateVariable("$params", new TextValue(null, append));
        DataEntityCollection context = new DataEntityCollection();
        context.add(snamePara);
        context.add(apparam);
        buffer = buffer.replaceVariables(context);
        buffer.writeTo(response.getWriter());
    }

    private void renderPrintFeedbackPage(HttpServletResponse response, String surveyName) throws IOException {
        HtmlBuffer buffer = this.resourceAccess.loadTemplate(null, "gui/printFeedback.html");
        TemplateVariable para = new TemplateVariable("$surveyname", new TextValue(null, surveyName));
        DataEntityCollection context = new DataEntityCollection();
        context.add(para);
        buffer = buffer.replaceVariables(context);
        buffer.writeTo(response.getWriter());
    }
	/**
	 * Receives requests whose client parameter is emaildispatcher.
	 */
	private MailDispatcher mailDispatcher;

	/**
	 * Starts or resumes an interview from a start link and writes the resulting page. The checks
	 * run in order: survey exists, idmode is valid and the survey open, respondent id present and
	 * well-formed, then, for personal links, interviewer, mixed mode and password. After that the
	 * id's state decides: a fresh id starts a new case, an active one re-renders its running view,
	 * and a cancelled one is reopened from storage. Every refusal goes through sendStartResult
	 * with a reason.
	 */
	private void startSurvey(HttpServletRequest request, HttpServletResponse response, PrintWriter writer)
	{
		RessourceAccess access = this.resourceAccess;
		try
		{
			String survey = request.getParameter("survey");
			SurveySettings settings = access.getSurveySettings(survey);

			if (settings == null)
			{
				this.baseContext.writeMessage(writer, null, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
				return;
			}

			// Which request parameter carries the respondent id is set per survey.
			String respId = request.getParameter(settings.getIdParameter());
			DatabaseAccess da = new DatabaseAccess();
			RequestContext requestContext = new RequestContext(request);

			// Style settings are refreshed before the request's sort definition is built.
			StyleConfig.refresh();
			SortDefinition sortDef = new SortDefinition(requestContext);

			// CAPI builds add the capi define to every case started here.
			if (StyleConfig.isCapi())
				sortDef.add("define", "capi");

			String sessionId = request.getSession().getId();

			if (!access.surveyExists(survey))
			{
				this.baseContext.writeMessage(writer, null, Ressources.texts.get("ERR_SURVEY_NEXISTS"));
				return;
			}

			boolean useCookies = settings.isCookieCheck();
			IDMODE idMode;
			try
			{
				// A missing or unknown idmode gives null, which later becomes a brokenlink start
				// result.
				idMode = IDMODE.valueOf(request.getParameter("idmode"));
			}
			catch (Exception e)
			{
				idMode = null;
			}

			try
			{
				// Each line of urlreplace.lst with exactly two tokens registers a replacement.
				// Other lines are ignored, and a read failure is printed without stopping the
				// start.
				HtmlBuffer replacements = access.loadFile(survey, "urlreplace.lst");

				if (replacements != null)
				{
					replacements.rewind();
					while (replacements.hasNext())
					{
						Token[] tokens = new Tokenizer(replacements.next(), null).getTokens();

						if (tokens.length == 2)
							sortDef.addReplacement(tokens[0].getText(), tokens[1].getText());
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Unlicensed servers add the demoversion define to every case.
			if (!this.licenseValid)
				sortDef.add("define", "demoversion");

			boolean closed = !settings.isOpen().booleanValue();

			// Closed surveys and invalid links are answered with a message page; a missing id is
			// shown as test.
			if (idMode == null || closed)
			{
				SURVEYSTARTRESULT result = closed ? SURVEYSTARTRESULT.surveyclosed : SURVEYSTARTRESULT.brokenlink;

				if (EmptyChecks.isEmpty(new String[] { respId }))
					respId = "test";
				sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, result);
				return;
			}

			// keep the survey's case counter inside the licence's lfd range (lastAccessTime)
			if (StyleConfig.isStandalone() && StyleConfig.usesCaseNumberRange() && this.licenseValid)
			{
				// With lastAccessTime 5000000, a counter of 4000 or of 5999999 is reset to
				// 5000000, while 5123456 is kept.
				long counter = access.getCaseCounter(survey);

				if (counter < this.lastAccessTime || counter >= this.lastAccessTime + 999999L)
					access.setCaseCounter(survey, this.lastAccessTime);
			}

			// Test mode without an id takes the survey's test case number; a survey without one
			// refuses with idinvalid.
			if (idMode == IDMODE.t)
			{
				sortDef.add("define", "testmode");
				if (EmptyChecks.isEmpty(new String[] { respId }))
				{
					String testLfd = access.getTestCaseNumber(survey);

					if (testLfd == null)
					{
						sendStartResult(request, "test", "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.idinvalid);
						return;
					}
					sendStartResult(request, "test", testLfd, survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.success);
					return;
				}
			}

			if (EmptyChecks.isEmpty(new String[] { respId }))
			{
				sendStartResult(request, "test", "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.brokenlink);
				return;
			}

			// Ids must match the global respIdPattern before any lookup.
			if (!Ressources.respIdPattern.matcher(respId).matches())
			{
				sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.idinvalid);
				return;
			}

			CaseLookup lookup = new CaseLookup();

			lookup.respId = respId;
			// The switch table maps m to 1, s to 2 and t to 3, so modes m and t look the case up
			// with access mode 2, and s with access mode 1.
			switch (idModeSwitchTable()[idMode.ordinal()])
			{
			case 1:
			case 3:
				lookup.accessMode = 2;
				break;
			case 2:
				lookup.accessMode = 1;
				break;
			default:
				break;
			}

			// Surveys whose ids come from a database use the archive-backed access for all case
			// lookups below.
			RessourceAccess caseAccess = getAccessForSettings(settings);

			// Only access mode 1, the s mode, checks interviewer, mixed mode and password.
			if (lookup.accessMode == 1)
			{
				if (StyleConfig.isCapi() && settings.getCapiInterviewMode() == CAPI_INTERVIEW_MODE.sample)
				{
					String interviewer = caseAccess.getAssignedInterviewer(survey, respId);

					// A case assigned to another interviewer is refused with badinterviewer;
					// unassigned cases pass.
					if (!EmptyChecks.isEmpty(new String[] { interviewer }) && !interviewer.equals(access.getCurrentUser().getName()))
					{
						sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.badinterviewer);
						return;
					}
				}

				if (!isMixedModeAllowed(caseAccess, survey, respId))
				{
					sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.badmixedmode);
					return;
				}

				SURVEYSTARTRESULT passwordResult = checkStartPassword(request, caseAccess, survey, respId);

				if (passwordResult != null)
				{
					sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, passwordResult);
					return;
				}
			}

			// Fills valid, state and caseNumber of the lookup.
			caseAccess.lookupCase(survey, lookup);
			if (!lookup.valid)
			{
				// An undefined id is invalid; any other refusal means the id is closed.
				sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext,
								lookup.state == IDSTATE.undef ? SURVEYSTARTRESULT.idinvalid : SURVEYSTARTRESULT.idclosed);
				return;
			}

			if (lookup.state == IDSTATE.fresh)
			{
				// Only s mode hands out a cookie, and only when the survey checks cookies. The
				// server keeps a copy to recognise the client later.
				if (idMode == IDMODE.s && useCookies)
				{
					CaseCookie cookie = new CaseCookie(survey, respId, lookup.caseNumber);

					this.caseCookies.add(cookie);
					response.addCookie(cookie.toCookie());
				}
				sendStartResult(request, respId, String.valueOf(lookup.caseNumber), survey, writer, sortDef, sessionId, da, requestContext,
								SURVEYSTARTRESULT.success);
				return;
			}

			// Past this point the id is neither fresh nor invalid, which the m and t modes refuse.
			if (idMode == IDMODE.t || idMode == IDMODE.m)
			{
				sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.idinvalid);
				return;
			}

			if (lookup.state == IDSTATE.active)
			{
				// Views of this respondent that are still live; the first one is re-rendered
				// instead of starting anew.
				LinkedList activeCases = this.caseRegistry.findActiveCases(survey, respId, sessionId);

				if (!activeCases.isEmpty())
				{
					CaseView first = (CaseView)activeCases.getFirst();
					CaseCookie cookie;

					// With cookie checks on, a client without a cookie this server handed out is
					// refused with inuse, so a shared link cannot take over a running case.
					if (useCookies && ((cookie = findCaseCookie(request)) == null || !this.caseCookies.contains(cookie)))
					{
						access.log(LOGLEVEL.INFO, first.getNavigator(), String.format("Case inuse; entering denied [%s]", respId));
						sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.inuse);
						return;
					}
					first.render(writer, da, requestContext);
					return;
				}
				// the case is marked active but no view holds it any more
				lookup.state = IDSTATE.cancelled;
			}

			if (lookup.state == IDSTATE.cancelled)
			{
				// Resuming a broken-off case needs a licence; demo servers refuse with
				// demoversion.
				if (!this.licenseValid)
				{
					access.log(LOGLEVEL.INFO, survey, String.format("Resuming case [%s-%s] rejected due to demoversion", respId,
																	String.valueOf(lookup.caseNumber)));
					sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.demoversion);
					return;
				}

				LinkedList caseNumbers = access.getCaseNumbers(survey, respId);

				if (!caseNumbers.isEmpty())
				{
					// The first stored case number of the respondent is the one resumed.
					String lfd = (String)caseNumbers.getFirst();

					if (useCookies)
					{
						CaseCookie cookie = new CaseCookie(survey, respId, Long.parseLong(lfd));

						this.caseCookies.add(cookie);
						response.addCookie(cookie.toCookie());
					}
					// The case is reopened in storage before the view is built and loaded.
					caseAccess.reopenCase(survey, respId);
					try
					{
						CaseView view = renderPage(request, response, survey, respId, lfd, sessionId, getDefineValues(sortDef), sortDef.get("whitelist"));

						// null means the memory overload page was already written.
						if (view == null)
							return;
						// The order is: load without restore, then data file and URL parameters,
						// then initCase, and only then restore, so the restored position sees the
						// initialized case.
						loadRegistered(view, this.resourceAccess.loadCase(survey, respId, lfd, false, true), sortDef, false);
						applyDataFile(sortDef, view);
						view.getNavigator().applyUrlParameters(sortDef);
						view.getNavigator().initCase(requestContext, true, true);
						view.restore();
						view.render(writer, da, requestContext);
						return;
					}
					catch (CatiRequestFailedException e)
					{
						Navigator nav = e.getNavigator();

						this.baseContext.writeMessage(writer, nav, e.getUserMessage());
						nav.logError(e.getMessage());
						CatiErrorReporter.report(e);
						return;
					}
				}
			}

			// Every other state, and a cancelled id without stored case numbers, ends with
			// idinvalidstate.
			sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.idinvalidstate);
		}
		catch (CatiRequestFailedException e)
		{
			Navigator nav = e.getNavigator();

			this.baseContext.writeMessage(writer, nav, e.getUserMessage());
			nav.logError(e.getMessage());
			CatiErrorReporter.report(e);
		}
		catch (Exception e)
		{
			// Unexpected errors are only logged; the client receives whatever was written so far.
			this.baseContext.logError(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A case with no mixed mode or an undefined one may be started in any mode; otherwise its mode
	 * must equal the server's.
	 */
	private static boolean isMixedModeAllowed(RessourceAccess resourceAccess, String survey, String respId)
	{
		MIXEDMODE casemixedMode = resourceAccess.getMixedMode(survey, respId);

		return (casemixedMode == null) || (casemixedMode == MIXEDMODE.undef) || (StyleConfig.getMixedMode() == casemixedMode);
	}

	/**
	 * Returns null when no password check applies or the entered password hashes to the stored
	 * value. Checks happen only in CAWI mode and only when the respondent has a stored password.
	 * Without a password parameter the answer is enterpassword; with a wrong one it is
	 * badpassword.
	 */
	private static SURVEYSTARTRESULT checkStartPassword(HttpServletRequest request, RessourceAccess resourceAccess, String survey, String respId)
	{
		if (StyleConfig.getMixedMode() == MIXEDMODE.CAWI)
		{
			String respPwd = resourceAccess.getRespondentPassword(survey, respId);

			if (!EmptyChecks.isEmpty(new String[] { respPwd }))
			{
				String enteredPwd = request.getParameter("password");
				boolean pwdSubmitted = enteredPwd != null;

				if (!respPwd.equals(CryptoUtil.hash(enteredPwd)))
				{
					if (pwdSubmitted)
						return SURVEYSTARTRESULT.badpassword;

					return SURVEYSTARTRESULT.enterpassword;
				}
			}
		}

		return null;
	}

	/**
	 * Every define entry of the sort definition, including those added by startSurvey such as
	 * capi, testmode or demoversion.
	 */
	private static String[] getDefineValues(SortDefinition sd)
	{
		HtmlBuffer defines = sd.getAll("define");

		return defines.toArray();
	}

	/**
	 * Preloads answers from the file named by the datafile parameter under presetDataPath. Each
	 * line is split at its first space into key and rest: AGE 42 years gives AGE = 42 years. Lines
	 * without a space, or starting with one, are skipped, and a missing file does nothing. Read
	 * errors escape unchecked through SneakyThrows.
	 */
	@SneakyThrows
	private void applyDataFile(SortDefinition sd, CaseView view)
	{
		String dataFileName = sd.get("datafile");

		if (dataFileName != null)
		{
			String dataFilePath = new StringBuilder(String.valueOf(this.presetDataPath)).append("/").append(dataFileName).toString();
			File dataFile = new File(dataFilePath);

			if (dataFile.exists())
			{
				// The TreeMap keeps keys sorted; a key repeated later in the file replaces the
				// earlier value.
				Map<String, String> fields = new TreeMap();
				HtmlBuffer buf = new HtmlBuffer();

				buf.load(dataFilePath, null);
				buf.rewind();
				while (buf.hasNext())
				{
					String line = buf.next();
					int separator = line.indexOf(' ');

					if (separator > 0)
						fields.put(line.substring(0, separator), line.substring(separator + 1));
				}

				view.getNavigator().preload(fields);
			}
		}
	}

	/**
	 * Builds the interview view and writes either the started interview or the message for a
	 * refusal; success without a survey becomes brokenlink. A refusal starts the view in message
	 * mode and picks the text through surveyStartResultOrdinalMap. It then hands the view to
	 * storeCaseCookie, which unregisters it, so no refusal leaves a live case behind. A null view
	 * means the memory overload page is already out.
	 */
	private void sendStartResult(HttpServletRequest request, String respId, String lfd, String survey, PrintWriter writer, SortDefinition sortDef,
								 String sid, DatabaseAccess da, RequestContext requestContext, SURVEYSTARTRESULT startResult)
	{
		SURVEYSTARTRESULT adjustedResult = startResult;

		if (startResult == SURVEYSTARTRESULT.success)
		{
			StyleConfig.refresh();
			if (survey == null)
				adjustedResult = SURVEYSTARTRESULT.brokenlink;
		}

		// Creates and registers a view even for refusals; storeCaseCookie below removes it again.
		CaseView view = renderPageWithMemoryCheck(request, writer, survey, respId, lfd, sid, getDefineValues(sortDef), sortDef.get("whitelist"));
		Navigator n;

		if (view == null)
			return;
		applyDataFile(sortDef, view);
		if (adjustedResult != SURVEYSTARTRESULT.success)
		{
			view.start(writer, sortDef, da, requestContext, true);

			String html;

			// The invalid navigation text stands for any result without its own case.
			html = (n = view.getNavigator()).getInvalidNavMsg().toString();
			// Cases follow the table, not the enum order: idclosed maps to 6 and gives the id
			// closed message, demoversion maps to 13.
			switch (surveyStartResultOrdinalMap()[adjustedResult.ordinal()])
			{
			case 1:
				html = n.getSurveyClosedMsg().toString();
				break;
			case 2:
			// badpassword (2) and enterpassword (7) both render the password form; PasswordForm
			// carries the result, so the form can show which of the two applies.
			case 7:
				html = new StringBuilder("<div id='password-input'></div><script type='text/javascript'>QDot.createPasswordForm(")
						.append(EmptyChecks.toJson(new PasswordForm(n, adjustedResult, sortDef)))
						.append(", $('#password-input'));</script>").toString();
				break;
			case 3:
				html = n.getInvalidNavMsg().toString();
				break;
			case 4:
				html = n.getWrongInterviewerMsg().toString();
				break;
			case 5:
				html = "Couldn't start cati interview due to missing header information.";
				break;
			case 6:
				html = n.getIdClosedMsg().toString();
				break;
			case 8:
				html = n.getInvalidIdMsg().toString();
				break;
			case 9:
				html = n.getMixedModeMsg().toString();
				break;
			case 10:
				n.logError(String.format("RespId in invalid state [%s]", new Object[]
																			 { view.getRespId() }));
				html = n.getInvalidStateMsg().toString();
				break;
			case 11:
				html = n.getCaseInUseMsg().toString();
				break;
			case 13:
				html = n.getDemoVersionMsg().toString();
				break;
			default:
				break;
			}

			this.baseContext.writeMessage(writer, n, html);

			storeCaseCookie(view);
		}
		else
		{
			// Successful starts are logged at debug level with the survey and the case number.
			addDebugLog(survey, survey, lfd);
			view.start(writer, sortDef, da, requestContext, false);
		}
	}

	/**
	 * Returns defaultValue for null or text that is not an int: abc or null give the default, 12
	 * gives 12.
	 */
	private static int parseIntOrDefault(String valueStr, int defaultValue)
	{
		int result = defaultValue;
		try
		{
			result = Integer.parseInt(valueStr);
		}
		catch (NumberFormatException e)
		{
		}
		return result;
	}

	/**
	 * Sends documentRoot/download.error as an attachment; without that file nothing at all is
	 * written.
	 */
	private void sendDownloadError(HttpServletResponse response)
	{
		File f = new File(new StringBuilder(String.valueOf(this.documentRoot)).append("/download.error").toString());

		if (!f.exists())
			return;
		try
		{
			sendFileAttachment(response, f, f.getName());
		}
		catch (IOException e)
		{
			this.resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream download error file.");
		}
	}

	/**
	 * Writes a form that posts a textarea of quota lines with action uploadquota, which
	 * importQuotas parses. The survey name is HTML-escaped wherever it appears.
	 */
	private void writeQuotaUploadForm(PrintWriter writer, String survey)
	{
		HtmlBuffer b = new HtmlBuffer();

		b.addLine("<div class=\"qGroup3\">");
		b.addLine(new StringBuilder("<h1>").append(Ressources.texts.get("TITLE_QUOTA_ADD")).append(" (").append(escapeHtml(survey)).append(")</h1>").toString());
		b.addLine(new StringBuilder(String.valueOf(Ressources.texts.get("QUOTA_ADD_DESC"))).append("<br>").toString());
		b.addLine("<br>");
		b.addLine(new StringBuilder("<form action=\"").append(this.actionUrl).append("\" method=\"POST\" name=\"test\">").toString());
		b.addLine("  <input type=\"hidden\" name=\"action\" value=\"uploadquota\">");
		b.addLine(new StringBuilder("  <input type=\"hidden\" name=\"survey\" value=\"").append(escapeHtml(survey)).append("\">").toString());
		b.addLine("  <textarea name=\"filecontent\" cols=\"40\" rows=\"20\"></textarea>");
		b.addLine(new StringBuilder("  <br><input type=\"button\" onclick=\"showInFrame('test', 'save');\" value=\"").append(Ressources.texts.get("TXT_SAVE"))
				.append("\">").toString());
		b.addLine("</form>");
		b.addLine("</div>");
		b.write(writer);
	}

	/**
	 * Imports cases from a connected Android device. The type parameter must equal one of the
	 * localized labels TXT_CANCELLED or TXT_COMPLETED, which showAndroidDevice puts on the
	 * buttons; the completed label limits the import to completed cases.
	 */
	private void handleAndroidImport(HttpServletRequest request, PrintWriter writer, String surveyName)
	{
		if (!this.resourceAccess.surveyExists(surveyName))
		{
			showAndroidDevice(writer, Ressources.texts.get("ADB_NO_TARGET_PROJECT"));
			return;
		}

		String type = request.getParameter("type");

		if ((type != null) && (
				(type.equals(Ressources.texts.get("TXT_CANCELLED"))) || (type.equals(Ressources.texts.get("TXT_COMPLETED")))))
		{
			boolean onlyCompleted = type.equals(Ressources.texts.get("TXT_COMPLETED"));
			// First count imported, second not imported; a failure leaves both at 0, so the
			// message reads 0/0.
			int[] result = new int[2];
			try
			{
				AdbConnector adb = AdbConnector.forApp(this.adbAppFile);

				result = adb.importCases(surveyName, onlyCompleted, this.resourceAccess);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Imported out of total: counts 3 and 2 give 3/5, followed by the type and the label.
			String msg = String.format("%d/%d %s %s%s", new Object[]
														{ Integer.valueOf(result[0]), Integer.valueOf(result[0] + result[1]), type,
														  Ressources.texts.get("ADB_FILES_IMPORTED"), "" });

			showAndroidDevice(writer, msg);
		}
		else
		{
			showAndroidDevice(writer, "ERROR admin_androidadbimport()");
		}
	}

	/**
	 * Resets the helper app on the device; any exception counts as failure in the message.
	 */
	private void handleAppReset(PrintWriter writer)
	{
		boolean success = false;
		try
		{
			AdbConnector adb = AdbConnector.forApp(this.adbAppFile);

			success = adb.resetApp();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		showAndroidDevice(writer, success ? Ressources.texts.get("ADB_APP_RESET_SUCCEED") : Ressources.texts.get("ADB_APP_RESET_FAILED"));
	}

	/**
	 * Deletes the survey from the device; any exception counts as failure.
	 */
	private void handleDeleteSurvey(PrintWriter writer, String surveyName)
	{
		boolean success = false;
		try
		{
			AdbConnector adb = AdbConnector.forApp(this.adbAppFile);

			success = adb.deleteSurvey(surveyName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		showAndroidDevice(writer, success ? Ressources.texts.get("ADB_DELETE_SURVEY_SUCCEED") : Ressources.texts.get("ADB_DELETE_SURVEY_FAILED"));
	}

	/**
	 * Uses the fixed frame case number 99990001 when none is given.
	 */
	public final CaseView createFrame(HttpServletRequest request, String survey, String[] defines, String sessionID, boolean initNavigator)
	{
		return createFrame(request, survey, "99990001", defines, sessionID, initNavigator);
	}

	/**
	 * Builds an unregistered view with respondent id 9999 for work that needs the questionnaire
	 * but no real case, such as HTML export and language files. initNavigator additionally runs
	 * initCase with both flags false.
	 */
	public final CaseView createFrame(HttpServletRequest request, String survey, String lfd, String[] defines, String sessionID, boolean initNavigator)
	{
		RequestContext c = new RequestContext(request);
		CaseView view = new CaseView(c, this, c.getClientInfo(), survey, "9999", lfd, "not_used", defines, sessionID, false);

		if (initNavigator)
			view.getNavigator().initCase(c, false, false);
		return view;
	}

	/**
	 * Licenses the device app with the key parameter; an empty key gives TXT_INVALID_KEY without
	 * contacting the device.
	 */
	private void handleLicenseKey(HttpServletRequest request, PrintWriter writer)
	{
		String message;

		if (((message = request.getParameter("key")) == null) || (message.length() == 0))
		{
			message = Ressources.texts.get("TXT_INVALID_KEY");
		}
		else
		{
			boolean success = false;
			try
			{
				AdbConnector adb = AdbConnector.forApp(this.adbAppFile);

				success = adb.licenseApp(message);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			message = success ? Ressources.texts.get("MSG_APP_LICENSED") : Ressources.texts.get("ERR_LICENSING_APP");
		}

		showAndroidDevice(writer, message);
	}

	public final void showAndroidDevice(PrintWriter writer, String message)
	{
		HtmlBuffer b = this.resourceAccess.loadFile(null, "gui/adbmanager.html");
		// the import buttons send their localized labels as the type (handleAndroidImport)
		DataEntityCollection labels = new DataEntityCollection();
		for (String key : new String[] { "TXT_COMPLETED", "TXT_CANCELLED" })
			labels.add(new DataEntity("@" + key, escapeHtml(Ressources.texts.get(key))));
		b = b.replaceVariables(labels);
		AndroidDevice device = new AndroidDevice();
		try
		{
			AdbConnector adb = AdbConnector.forApp(this.adbAppFile);

			device = adb.getDevice();
		}
		catch (Exception e)
		{
			device.noDevice = true;
		}

		device.errMsg = (device.noDevice ? Ressources.texts.get("ADB_NO_DEVICE_CONNECTED") : "");
		b.addLine("  <script type='text/javascript'>");
		// The message is escaped for a double-quoted JS string inside a script element.
		b.addLine(new StringBuilder("    GUI.showAndroidDevice(").append(EmptyChecks.toJson(device)).append(", \"").append(escapeJsString(message)).append("\");").toString());
		b.addLine("  </script>");
		b.write(writer);
	}

	/**
	 * Escapes the five HTML-significant characters for text and attribute values: a<b & 'c'
	 * becomes a&lt;b &amp; &#39;c&#39;. null stays null.
	 */
	public static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Archives the survey. When archiving is refused, the refusal page names the first
	 * administrator reported, or none.
	 */
	private void sendArchivedNotice(HttpServletResponse response, LoginID login, String survey) throws IOException
	{
		List<String> admins = new LinkedList();

		if (!this.resourceAccess.archiveSurvey(survey, admins))
		{
			this.actionHandler.showArchiveRefusal(response, login, survey, admins.isEmpty() ? "" : admins.get(0));
			return;
		}

		writeMessagePage(Ressources.texts.get("MSG_SURVEY_ARCHIVED"), response.getWriter(), Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);
	}

	/**
	 * Applies the quota form. For each quota visible to the user, the parameter named by its key
	 * sets a new target, key_qd_desc a new description, and key_qd_current adds to the current
	 * count. Changed quotas are collected by name, so one changed in several ways is saved once;
	 * then either the summary or the editor page is shown.
	 */
	private void updateQuotas(HttpServletRequest request, PrintWriter writer,  LoginID id, String surveyName)
	{
		String newTarget;
		String newDesc;
		String newCurrent;
		Map<String, QuotaEntity> updateEntities = new HashMap<>();
		for(QuotaEntity entity : resourceAccess.getQuotas(surveyName, id.getUser()))
		{
			newTarget = request.getParameter(entity.getKey());
			newDesc = request.getParameter(entity.getKey() + "_qd_desc");
			newCurrent = request.getParameter(entity.getKey() + "_qd_current");
			
			int t;
			// Only a target that differs from the stored one counts as a change.
			if(newTarget != null && (t = BlockParser.toInt(newTarget)) != entity.target)
			{
				entity.target = t;
				updateEntities.put(entity.name, entity);
			}
			if(newDesc != null && !newDesc.equals(entity.desc))
			{
				entity.desc = newDesc;
				updateEntities.put(entity.name, entity);
			}
			// the current count is increased by the given amount
			if(!EmptyChecks.anyEmpty(newCurrent) && (t = BlockParser.toInt(newCurrent)) != 0)
			{
				// A current of 10 with a field value of 5 becomes 15, with -3 it becomes 7; 0 or a
				// blank field changes nothing.
				entity.current += t;
				updateEntities.put(entity.name, entity);
			}
		}
		if(!updateEntities.isEmpty())
		{
			resourceAccess.updateQuotas(id, surveyName, updateEntities);
		}
		String showSummary = request.getParameter("summary");
		// summary=qsum comes from the summary page, so the user returns there.
		if(showSummary != null && showSummary.equals("qsum"))
		{
			writeQuotaPage(writer, id, surveyName);
		}
		else
		{
			renderQuotas(writer, id, surveyName);
		}
	}
	
	/**
	 * Resets all quotas of the survey and, as updateQuotas does, returns to the page the request
	 * came from.
	 */
	private void resetQuotas(HttpServletRequest request, PrintWriter writer, LoginID id, String surveyName)
	{
		resourceAccess.resetQuotas(id, surveyName);
		String showSummary = request.getParameter("summary");
		if(showSummary != null && showSummary.equals("qsum"))
		{
			writeQuotaPage(writer, id, surveyName);
		}
		else
		{
			renderQuotas(writer, id, surveyName);
		}
	}

	/**
	 * Checks credentials without touching any session; loginWithRequest is the variant that stores
	 * the result.
	 */
	public static LoginID login(String company, String user, String password, RessourceAccess resourceAccess)
	{
		return loginWithRequest(company, user, password, null, resourceAccess);
	}
	
	/**
	 * Logs in through the resource access and, when a request is given, stores the LoginID as the
	 * session's qlogin attribute, which later requests pick up. Any empty field fails at once, and
	 * every attempt is logged with company and user.
	 */
	private static LoginID loginWithRequest(String company, String user, String password, HttpServletRequest request, RessourceAccess resourceAccess)
	{
		LoginID id;
		if(EmptyChecks.anyEmpty(company, user, password))
		{
			resourceAccess.log(LOGLEVEL.INFO, String.format("%s/%s login failed due to missing information", company, user));
			return null;
		}
		if((id = resourceAccess.login(company, user, password)) != null)
		{
			if(request != null)
			{
				request.getSession().setAttribute("qlogin", id);
			}
			resourceAccess.log(LOGLEVEL.INFO, String.format("%s/%s logged in", company, user));
		}
		else
		{
			resourceAccess.log(LOGLEVEL.INFO, String.format("%s/%s login failed", company, user));
		}
		return id;
	}

	/**
	 * Runs the survey script through a CaseView whose output is captured into report, then builds
	 * a summary of errors and warnings with the full report below it. A line counts as error or
	 * warning when it starts with the localized TXT_ERROR or TXT_WARNING text. The n-th error in
	 * the summary links to the n-th error anchor in the full report, which works because both
	 * loops number errors in the same order.
	 */
	private void writeScriptCheck(HttpServletRequest request, PrintWriter writer, String surveyName)
	{
		String whitelist = request.getParameter("whitelist");
		String[] defines = null;
		String definesParam = request.getParameter("defines");
		String definesValue;
		if(!EmptyChecks.anyEmpty(definesParam))
		{
			// The defines parameter is split on whitespace into the define list for the check.
			defines = definesParam.split("\\s");
			// Single quotes are dropped so the value fits into the value='...' attribute below.
			definesValue = definesParam.replaceAll("'", "");
		}
		else
		{
			definesValue = "";
		}
		HtmlBuffer html = new HtmlBuffer();
		html.add("<div class=\"qGroup3\">");
		html.add("<h1>" + Ressources.texts.get("TITLE_SCRIPTCHECK") + " (" + surveyName + ")</h1>");
		// full report of the check run and the errors and warnings picked from it
		HtmlBuffer report = new HtmlBuffer();
		HtmlBuffer messages = new HtmlBuffer();
		// Built with the fixed frame ids used by createFrame, but the output adapter sends
		// everything the check prints into report.
		CaseView caseView = new CaseView(new RequestContext(request), this, new OutputAdapter(new WriterAdapter(report)),
				request.getServerName(), surveyName, "9999", "99990001", "not_used", defines, whitelist, false);
		Navigator navigator = caseView.getNavigator();
		navigator.initCase(new RequestContext(request), false, false);
		int screens = 0;
		int errors = 0;
		int warnings = 0;
		report.rewind();
		while(report.hasNext())
		{
			String line = report.next();
			if(line.startsWith(Ressources.texts.get("TXT_ERROR")))
			{
				errors++;
				messages.add(line);
				continue;
			}
			if(line.startsWith(Ressources.texts.get("TXT_WARNING")))
			{
				warnings++;
				messages.add(line);
			}
		}
		if(errors == 0)
		{
			// The screen count is only used when no errors occurred; otherwise the table shows ?.
			screens = navigator.mainBlock.getScreenCount();
		}
		CSS_CLASS summaryClass = CSS_CLASS.SUCCESS_MSG;
		CSS_CLASS errorClass = CSS_CLASS.SUCCESS_MSG;
		CSS_CLASS warningClass = CSS_CLASS.SUCCESS_MSG;
		String result = Ressources.texts.get("SC_FINISHED_OK");
		if(warnings > 0)
		{
			warningClass = CSS_CLASS.WARNING_MSG;
			summaryClass = CSS_CLASS.WARNING_MSG;
			result = Ressources.texts.get("SC_FINISHED_WARNING");
		}
		// Error styling is applied after warning styling, so errors win when both occur.
		if(errors > 0)
		{
			errorClass = CSS_CLASS.ERROR_MSG;
			summaryClass = CSS_CLASS.ERROR_MSG;
			result = Ressources.texts.get("SC_FINISHED_ERROR");
		}
		html.add("<table class=\"" + Ressources.cssClasses(CSS_CLASS.DEFAULT_TABLE, CSS_CLASS.SCRIPTCHECK_TABLE) + "\">");
		html.add("  <tr>");
		html.add("    <th>" + Ressources.texts.get("TXT_SUMMARY") + "</th>");
		html.add("    <th>Defines: <input type='text' id='q-scriptcheck-defines' value='" + definesValue + "'></th>");
		html.add("    <th><a class=\"" + Ressources.cssClasses(CSS_CLASS.REFRESHABLE) + "\" onclick=\"GUI.scriptcheck.refresh('" + surveyName + "');\"></a></th>");
		html.add("  </tr>");
		html.add("  <tr>");
		html.add("    <th class=\"" + Ressources.cssClasses(summaryClass) + "\" colspan=\"3\">");
		html.add("      " + result);
		html.add("    </th>");
		html.add("  </tr>");
		html.add("  <tr>");
		html.add("    <th class=\"" + Ressources.cssClasses(errorClass) + "\">" + Ressources.texts.get("TXT_ERRORS") + ": " + errors + "</th>");
		String screenCount = screens > 0 ? String.valueOf(screens) : "?";
		html.add("    <th>" + Ressources.texts.get("TXT_SCREENS") + ": " + screenCount + "</th>");
		html.add("    <th class=\"" + Ressources.cssClasses(warningClass) + "\">" + Ressources.texts.get("TXT_WARNINGS") + ": " + warnings + "</th>");
		html.add("  </tr>");
		html.add("  <tr>");
		html.add("    <td colspan=\"3\">");
		// each error links to its anchor in the full report
		int errorLink = 0;
		messages.rewind();
		while(messages.hasNext())
		{
			String line = messages.next();
			if(line.startsWith(Ressources.texts.get("TXT_ERROR")))
			{
				errorLink++;
				String link = "<a href='#err" + errorLink + "'>" + line + "</a>";
				line = Ressources.element(DOM_ELEMENT.SPAN, link, CSS_CLASS.SCRIPTCHECK_ERROR);
			}
			else if(line.startsWith(Ressources.texts.get("TXT_WARNING")))
			{
				line = Ressources.element(DOM_ELEMENT.SPAN, line, CSS_CLASS.SCRIPTCHECK_WARNING);
			}
			html.add("      " + line);
		}
		html.add("    </td>");
		html.add("  </tr>");
		html.add("  <tr>");
		html.add("    <th colspan=\"3\">" + Ressources.texts.get("SC_FULL_REPORT") + "</th>");
		html.add("  </tr>");
		html.add("  <tr>");
		html.add("    <td colspan=\"3\">");
		int errorAnchor = 0;
		report.rewind();
		while(report.hasNext())
		{
			String line = report.next();
			if(line.startsWith(Ressources.texts.get("TXT_ERROR")))
			{
				errorAnchor++;
				String anchor = "<a name='err" + errorAnchor + "'>" + line + "</a>";
				line = Ressources.element(DOM_ELEMENT.SPAN, anchor, CSS_CLASS.SCRIPTCHECK_ERROR);
			}
			else if(line.startsWith(Ressources.texts.get("TXT_WARNING")))
			{
				line = Ressources.element(DOM_ELEMENT.SPAN, line, CSS_CLASS.SCRIPTCHECK_WARNING);
			}
			html.add("      " + line);
		}
		html.add("    </td>");
		html.add("  </tr>");
		html.add("</table>");
		html.add("</div>");
		html.writeTo(writer);
	}

	public final HtmlBuffer getLanguageDefinitions(HttpServletRequest request, String surveyName, boolean csv)
	{
		CaseView caseView = createFrame(request, surveyName, null, null, true);
		return caseView.getLanguageDefinitions(csv);
	}

	/**
	 * Any csv parameter switches the format from def_lang.lrs to def_lang.csv. The buffer is saved
	 * as a temporary file in documentRoot, named from the user key and the current time, then sent
	 * and deleted.
	 */
	private void sendLanguageFile(HttpServletRequest request, HttpServletResponse response, LoginID id, String surveyName)
	{
		boolean csv = request.getParameter("csv") != null;
		HtmlBuffer definitions = getLanguageDefinitions(request, surveyName, csv);
		String fileName = csv ? "def_lang.csv" : "def_lang.lrs";
		File file = PathBuilder.combine(new String[]{documentRoot, id.getUserKey() + System.currentTimeMillis() + "_" + fileName});
		try
		{
			definitions.save(file.getAbsolutePath(), "UTF-8");
			sendFileAttachment(response, file, fileName);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(file.exists())
			{
				file.delete();
			}
		}
	}

	/**
	 * Sends the survey archive and then deletes the archive's whole parent folder, whether sending
	 * worked or not. A missing archive gets the download error file.
	 */
	private void sendArchive(HttpServletResponse response, String surveyName)
	{
		File file = resourceAccess.getArchive(surveyName);
		if(file != null && file.exists())
		{
			try
			{
				sendFileAttachment(response, file, file.getName());
			}
			catch(IOException e)
			{
				resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't stream archive " + file.getAbsolutePath());
				resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream archive " + file.getAbsolutePath());
			}
			finally
			{
				try
				{
					FileUtils.deleteDirectory(file.getParentFile());
				}
				catch(FileNotFoundException e)
				{
					resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't delete download archivefolder " + file.getParentFile().getAbsolutePath());
					resourceAccess.log(LOGLEVEL.ERROR, "Couldn't delete download archivefolder " + file.getParentFile().getAbsolutePath());
				}
			}
			return;
		}
		sendDownloadError(response);
	}

	/**
	 * Sends the named backup with a trailing zip in its name replaced by qp, so s1_backup.zip is
	 * offered as s1_backup.qp. As with archives, the parent folder is deleted afterwards.
	 */
	private void sendBackup(HttpServletRequest request, HttpServletResponse response, String surveyName)
	{
		String fileName = request.getParameter("filename");
		File file = resourceAccess.getBackup(surveyName, fileName);
		if(file != null && file.exists())
		{
			try
			{
				sendFileAttachment(response, file, file.getName().replaceAll("zip$", "qp"));
			}
			catch(IOException e)
			{
				resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't stream backup " + file.getAbsolutePath());
				resourceAccess.log(LOGLEVEL.ERROR, "Couldn't stream backup " + file.getAbsolutePath());
			}
			finally
			{
				try
				{
					FileUtils.deleteDirectory(file.getParentFile());
				}
				catch(FileNotFoundException e)
				{
					resourceAccess.log(LOGLEVEL.ERROR, surveyName, "Couldn't delete download backupfolder " + file.getParentFile().getAbsolutePath());
					resourceAccess.log(LOGLEVEL.ERROR, "Couldn't delete download backupfolder " + file.getParentFile().getAbsolutePath());
				}
			}
			return;
		}
		sendDownloadError(response);
	}

	/**
	 * Streams a survey image as PNG, with the content type set before the stream is obtained. When
	 * writeImage reports failure, the status becomes 500.
	 */
	private void sendImage(HttpServletRequest request, HttpServletResponse response, String surveyName)
	{
		String fileName = request.getParameter("filename");
		response.setContentType("image/png");
		try
		{
			if(resourceAccess.writeImage(surveyName, fileName, response.getOutputStream()))
			{
				return;
			}
			response.setStatus(500);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With edit, the ResponseWriter handles the request. Otherwise delete together with
	 * confirm=yes deletes the variables var1 to var<num>: num=3 with var2 missing deletes var1 and
	 * var3. The quota editor is shown afterwards.
	 */
	private void handleVariableEdit(HttpServletRequest request, HttpServletResponse response, LoginID id, String surveyName) throws IOException
	{
		if(request.getParameter("edit") != null)
		{
			actionHandler.handle(request, response, id, surveyName);
			return;
		}
		int count = BlockParser.toInt(request.getParameter("num"));
		String delete = request.getParameter("delete");
		String confirm = request.getParameter("confirm");
		if(confirm == null)
		{
			confirm = "";
		}
		if(delete != null && confirm.equals("yes"))
		{
			HtmlBuffer variables = new HtmlBuffer();
			for(int i = 0; i < count; i++)
			{
				String variable = request.getParameter("var" + (i + 1));
				if(variable != null)
				{
					variables.add(variable);
				}
			}
			if(variables.size() > 0)
			{
				resourceAccess.deleteVariables(id, surveyName, variables);
			}
		}
		renderQuotas(response.getWriter(), id, surveyName);
	}

	/**
	 * Reads the survey script line by line through LineReader and sends the result as
	 * skript_expanded.q, via a temporary file in documentRoot that is deleted afterwards.
	 */
	private void sendExpandedScript(HttpServletResponse response, LoginID id, String surveyName)
	{
		HtmlBuffer lines = new HtmlBuffer();
		LineSource reader = new LineReader(resourceAccess.openScript(surveyName, baseContext), null);
		try
		{
			String line;
			while((line = reader.readLine()) != null)
			{
				lines.add(line);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// a script read only in part is not sent as the expanded script
			ResponseWriter.writeError(response, Ressources.texts.get("ERR_READ_FILE"));
			return;
		}
		File file = new File(documentRoot + "/" + id.getUserKey() + System.currentTimeMillis() + "_skript_expanded.q");
		try
		{
			lines.save(file.getAbsolutePath(), "UTF-8");
			sendFileAttachment(response, file, "skript_expanded.q");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(file.exists())
			{
				file.delete();
			}
		}
	}
	
	/**
	 * Freezes the interviews ticked on the status page. Cases that are not registered are skipped
	 * silently, and failures are listed after the count in the message.
	 */
	private void freezeInterviews(HttpServletRequest request, PrintWriter writer)
	{
		String[] keys = request.getParameterValues("cb_interviews");
		int frozen = 0;
		HtmlBuffer failed = new HtmlBuffer();
		if(keys != null)
		{
			for(String key : keys)
			{
				// each key holds the study alias and the case id, separated by a blank
				String[] keyPair;
				if((keyPair = key.split(" ")).length == 2)
				{
					String studyAlias = keyPair[0];
					String caseid = keyPair[1];
					CaseView cv;
					// Looked up with an empty session id.
					if((cv = caseRegistry.get(studyAlias, caseid, "")) != null)
					{
						try
						{
							cv.freeze();
							frozen++;
						}
						catch(Exception e)
						{
							failed.add(new StringBuilder(", failed: ").append(studyAlias).append(" ").append(caseid).toString());
							e.printStackTrace();
						}
					}
				}
			}
		}
		writeMessagePage(new StringBuilder(String.valueOf(frozen)).append(" ").append(Ressources.texts.get("SA_INTERVIEWS_FROZEN")).append(" ").append(failed.toString()).toString(), writer, PAGE.CONTENTFRAME, MSG_TYPE.INFO);
	}

    /**
     * Serves the observer view of a live interview. With pre it only answers the case state as a
     * number, or 0 when no case is found. Otherwise it renders the current screen, or the previous
     * one with last, in cobrowse mode. The case id comes from lfd or, when that is empty, from the
     * respondent's registered view.
     */
    private void writeCobrowseContent(HttpServletRequest request, PrintWriter out, String survey) {
        String caseId = request.getParameter("lfd");
        String respid = request.getParameter("respid");
        if (EmptyChecks.isEmpty(caseId)) {
            if (!EmptyChecks.isEmpty(respid)) {
                final CaseView cv = this.caseRegistry.findByRespondentId(survey, respid);
                if (cv != null) {
                    caseId = cv.getCaseId();
                }
            }
        }

        boolean pre = request.getParameter("pre") != null;
        if (pre) {
            if (EmptyChecks.isEmpty(caseId)) {
                out.write("0");
                return;
            }

            final CaseView cv = this.caseRegistry.findCase(survey, caseId, null);
            if (cv == null) {
                out.write("0");
                return;
            }

            out.write(String.valueOf(cv.getState().getValue()));
            return;
        }

        if (EmptyChecks.isEmpty(caseId)) {
            if (!EmptyChecks.isEmpty(respid)) {
                out.write("CASE DOESN'T EXIST");
            } else {
                out.write("ERROR NO CASEID");
            }
            return;
        }

        final CaseView cv = this.caseRegistry.findCase(survey, caseId, null);
        if (cv == null) {
            out.write("CASE DOESN'T EXIST");
            return;
        }

        boolean last = request.getParameter("last") != null;
        Navigator navigator = cv.getNavigator();
        String screenValue = last ? navigator.getPreviousScreen() : navigator.getCurrentScreen();
        if (EmptyChecks.isEmpty(screenValue)) {
            out.write("");
            return;
        }

        try {
            navigator.getScreen(screenValue).render(out, null, SCREENRENDERREASON.cobrowse, null);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Sends a file from a survey's text or gtc folder and then deletes the resolved file. Any
     * location other than gtc, an invalid one included, is treated as text, and names that resolve
     * outside the folder get no answer at all.
     */
    private void sendAndDeleteFile(HttpServletRequest request, HttpServletResponse response, String survey) {
        String filename = request.getParameter("filename");
        LOCATION location = null;
        try {
            location = LOCATION.valueOf(request.getParameter("location"));
        } catch (Exception e) {
        }
        if (location != LOCATION.gtc) {
            location = LOCATION.text;
        }
        final RessourceAccess ra = this.resourceAccess;
        final File targetfile = PathBuilder.build(ra.getSurveyRoot(), survey, location.name(), filename);
        if (!isInsideFolder(PathBuilder.build(ra.getSurveyRoot(), survey, location.name()), targetfile)) {
            return;
        }
        // The resolved file may differ from the requested one; it is the resolved file that is
        // sent and deleted.
        final File readyFile = location == LOCATION.text ? ra.resolveTextFile(targetfile) : ra.resolveGtcFile(targetfile);
        if (!readyFile.exists()) {
            return;
        }
        try {
            sendFileAttachment(response, readyFile, readyFile.getName());
        } catch (IOException e3) {
            e3.printStackTrace();

        } finally {
            if (!readyFile.delete()) {
                ra.log(LOGLEVEL.ERROR, survey, "Couldn't delete " + readyFile.getAbsolutePath());
            }
        }

    }

    /**
     * True only for paths strictly below baseDir after resolving ../ and links: text/a.q passes,
     * while text/../x and text itself fail. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            final java.nio.file.Path base = baseDir.getCanonicalFile().toPath();
            final java.nio.file.Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens a file with the desktop application of the machine this server runs on. exe files come
     * from docPath, gtc and text files from the survey's folders, incoming files from the survey
     * root. Other locations and files outside the folder return without output. The page shown
     * afterwards depends on the location and carries MSG_DEFAULT_APP_FOR_FILETYPE when opening
     * failed.
     */
    private void openFileOnDesktop(final HttpServletRequest request, final HttpServletResponse response, final String survey) throws IOException {
        String filename = request.getParameter("filename");
        LOCATION location = null;
        try {
            location = LOCATION.valueOf(request.getParameter("location"));
        } catch ( 	Exception e) {
            writeMessagePage(Ressources.texts.get("ERR_UNKNOWN"), response.getWriter(), quabedex.base.Ressources.PAGE.CONTENTFRAME, quabedex.base.Ressources.MSG_TYPE.ERROR);
            return;
        }
        File fileOnServer = null;
        File baseDir = null;
        switch (location) {
            case exe:
                baseDir = new File(this.docPath);
                fileOnServer = PathBuilder.build(this.docPath, filename);
                break;
            case gtc:
                baseDir = PathBuilder.build(this.resourceAccess.getSurveyRoot(), survey, LOCATION.gtc.name());
                fileOnServer = PathBuilder.build(this.resourceAccess.getSurveyRoot(), survey, LOCATION.gtc.name(),
                        filename);
                break;
            case incoming:
                baseDir = PathBuilder.build(this.resourceAccess.getSurveyRoot(), survey);
                fileOnServer = PathBuilder.build(this.resourceAccess.getSurveyRoot(), survey, filename);
                break;
            case text:
                baseDir = PathBuilder.build(this.resourceAccess.getSurveyRoot(), survey, LOCATION.text.name());
                fileOnServer = PathBuilder.build(this.resourceAccess.getSurveyRoot(), survey, LOCATION.text.name(),
                        filename);
                break;
            default:
        }
        if (fileOnServer == null || !isInsideFolder(baseDir, fileOnServer) || !fileOnServer.exists()) {

            return;
        }
        String message = "";
        try {
            Desktop.getDesktop().open(fileOnServer);
        } catch (Exception e) {
            message = Ressources.texts.get("MSG_DEFAULT_APP_FOR_FILETYPE");
        }
        // incoming writes nothing after opening the file.
        switch (location) {
            case exe:
                this.actionHandler.writeOverview(response);
                break;
            case gtc:
                this.actionHandler.writeSurveyPage(response, survey, message, false);
                break;
            case text:
                writeFileMenu(survey, response.getWriter(), message);
                break;
            default:
        }
    }

    /**
     * Writes the survey's case history into a temporary file named from the login and the time,
     * sends it as casehistory.log and deletes it.
     */
    private void sendCaseHistoryLog(HttpServletResponse response, LoginID loginid, String survey) {
        final RessourceAccess accessor = this.resourceAccess;
        final HtmlBuffer buffer = accessor.getCaseHistory(survey);
        File dumpfile = new File(this.documentRoot + "/" + loginid.getLoginName() + System.currentTimeMillis() + "_casehistory.log");
        try {
            buffer.writeToFile(dumpfile.getAbsolutePath(), "UTF-8");
            sendFileAttachment(response, dumpfile, "casehistory.log");
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (dumpfile.exists()) {
                dumpfile.delete();
            }
        }
    }

    /**
     * Writes a styled message: bare for CONTENTFRAME, wrapped in admintempl.html otherwise; the
     * message type picks the CSS class. Two kinds of message add a redirect after three seconds:
     * the session timeout text goes to the login action, and the survey missing, deleted, archived
     * or imported texts go to the admin action. The match is on the exact localized text.
     */
    public final void writeMessagePage(String message, PrintWriter out, PAGE pageType, MSG_TYPE messageType) {
        final String templateName;
        switch (pageType) {
            case CONTENTFRAME:
                templateName = null;
                break;
            default:
                templateName = "admintempl.html";
                break;
        }
        CSS_CLASS classType;
        switch (messageType) {
            case ERROR:
                classType = CSS_CLASS.ERROR_MSG;
                break;
            case WARNING:
                classType = CSS_CLASS.WARNING_MSG;
                break;
            default:
                classType = CSS_CLASS.INFO_MSG;
        }

        String content = Ressources.wrapInElement(DOM_ELEMENT.DIV, message, classType);

        if (message.equals(Ressources.texts.get("ERR_SESSION_TIMEOUT"))) {
            content = Ressources.wrapInElementWithId(DOM_ELEMENT.DIV, message, classType, "");
            content += "<script type=\"text/javascript\">setTimeout(\"window.location.href = '" + this.actionUrl + "?action=login'\", 3000);</script>";
        } else if (message.equals(Ressources.texts.get("ERR_SURVEY_MISSING")) || message.equals(Ressources.texts.get("MSG_SURVEY_DELETED"))
                || message.equals(Ressources.texts.get("MSG_SURVEY_ARCHIVED")) || message.equals(Ressources.texts.get("MSG_SURVEY_IMPORTED"))) {
            content = Ressources.wrapInElementWithId(DOM_ELEMENT.DIV, message, classType, "refresh_request");
            content += "<script type=\"text/javascript\">setTimeout(\"window.location.href = '" + this.actionUrl + "?action=admin'\", 3000);</script>";
        }
        if (templateName == null) {
            out.print(content);
            return;
        }

        final RessourceAccess accessor = this.resourceAccess;
        final Template renderer = new Template(accessor.loadTemplate(null, templateName));
        DataEntityCollection coll;
        (coll = new DataEntityCollection()).add(new DataEntity("@content", content));
        coll.add(new DataEntity("@dummy", ""));
        renderer.fill(coll).write(out);
    }

    /**
     * The hidden submit button lets Enter submit the form, while the visible link submits it by
     * script. initiallogin is handled before the login check in handleRequest.
     */
    private void writeLoginForm(HttpServletRequest request, PrintWriter out) {
        final HtmlBuffer b = new HtmlBuffer();
        b.addLine("<div class=\"qGroup3\">");
        b.addLine("<form action=\"" + this.actionUrl + "\" method=\"POST\" name=\"gess\">");
        b.addLine("  <input type=\"hidden\" name=\"action\" value=\"initiallogin\">");
        b.addLine("  <h1>" + Ressources.texts.get("TITLE_LOGIN") + "</h1>");
        b.addLine(LoginID.loginFieldsHtml());
        b.addLine("  <input type=\"submit\" style=\"visibility:hidden; height:0px;\" value=\"...\" name=\"login\">");
        b.addLine("  <a class=\"" + Ressources.cssClassName(CSS_CLASS.MENU_BUTTON) + "\" onclick=\"getForm('gess').submit()\">" + Ressources.wrapInElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_LOGIN"), CSS_CLASS.NONE)
                + "</a>");
        b.addLine("</form>");
        b.addLine("</div>");
        this.writeMainPage((LoginID) request.getSession().getAttribute("qlogin"), b, null, null, out, false);
    }

	/**
	 * Writes the admin menu for the given login and survey.
	 */
	private void writeAdminMenu(HttpServletRequest req, LoginID login, PrintWriter writer, String survey) {

		if(login == null) {
			return;
		}

		// Remembers the requested survey as the user's current one before the menu is built.
		resourceAccess.setCurrentSurvey(login.getUid(), survey);

		HtmlBuffer content;
		String button, reqSurvey;

		reqSurvey = survey;
		// restricted in the request limits the menu to the requested survey, shown as a read-only
		// field.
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

		// No assigned surveys, or a restricted request for one the login cannot access, shows an
		// error in place of the survey section.
		if(surveys.length == 0 || restricted) {
			content.addLine(Ressources.element(DOM_ELEMENT.DIV, 
					Ressources.texts.get("ERR_NO_ASSIGNMENT"), CSS_CLASS.ERROR_MSG));
		}
		else {

			// get the current order
			SurveyOrder order = resourceAccess.getSurveyOrder();
			// Stored per-user survey order, or null when none is saved; the comparator sorts by
			// it.
			Map userSurveyOrder = order == null ? null : order.get(login.getUid());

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
				String inactiveSurvey = null;

				LinkedList<String> activeList = new LinkedList<>();
				LinkedList<String> disabledList = new LinkedList<>();

				// Surveys without settings are left out of the selection list.
				for(String s : surveyList) {

					if((settings = resourceAccess.getSurveySettings(s)) != null) {

						String info = settings.getDescription();
						info = EmptyChecks.anyEmpty(info) ? "" : " ("+info+")";

						String selected = (reqSurvey != null && reqSurvey.equals(s)) ? " selected" : "";

						if(settings.isActive() == false) {
							// inactiveSurvey holds the first inactive survey and is used only if no
							// active survey exists.
							if(inactiveSurvey == null) {
								inactiveSurvey = s;
							}
							disabledList.add(String.format(
									"          <option value=\"%s\"%s>%s%s</option>",
									s, selected, s, info));

						}
						else {

							// Without a requested survey, the first active one in sorted order is
							// selected and becomes the survey for the reporting section.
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

				if(survey == null) {
					survey = inactiveSurvey;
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
		// ruf is assigned inside the condition and read below only when the condition holds, that
		// is, when the filter shows at least one reporting item.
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
				// Without accepted GTC, the tables button is greyed out, has no click handler and
				// explains why in a tooltip.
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
				if(StyleConfig.isExtended() && adbAppExists()) {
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
		// The licence icon text shows full or demo version, in extended mode the ID as
		// lastAccessTime divided by 1000000 (an lfd of 5000000 shows ID 5), the expiry date and
		// the licensee.
		content.addLine("<script type='text/javascript'>GUI.insertTooltips(); GUI.showLicensedIcon(" + 
				login.hasRight(USERRIGHT.license) + ", "+ licenseValid + ", \"" + 
				(!licenseValid ? Ressources.texts.get("TXT_VERSION_DEMO") : 

					Ressources.texts.get("TXT_VERSION_FULL") + (!StyleConfig.isExtended() ? "" : 
						" [ID "+ (lastAccessTime / 1000000) + "]") + "<br> -> " + 
					formatRemainingTime(expiryTime) + 
					(companyName == null ? "" : "<br>" + companyName))


				+  "\", \""+Ressources.texts.get("TXT_LICENSING_TITLE")+"\", \"" + Ressources.texts.get("TXT_LICENSING") + "\")</script>");

		// The page's login line is taken from the session, not from the login passed in.
		writeMainPage((LoginID) req.getSession().getAttribute("qlogin"), content, null, null, writer, true);
	}

	/**
	 * Dispatches the action requested from the admin menu.
	 */
	private void handleSurveyAction(HttpServletRequest req, LoginID login, HttpServletResponse resp) throws IOException {

		String survey = req.getParameter("survey");
		// The chosen survey is kept in the session for later requests.
		req.getSession().setAttribute("survey", survey);

		// Checks run right by right; the first parameter present in a group the login is entitled
		// to decides, and without a match nothing is written.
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

				if(login == null) {
					return;
				}

				String[] surveys = resourceAccess.getAccess(login).getSurveys();

				HtmlBuffer buffer = new HtmlBuffer();

				if(surveys.length == 0) {
					buffer.addLine("  " + Ressources.element(DOM_ELEMENT.DIV, Ressources.texts.get("OV_NO_ACTIVE_SURVEYS"), CSS_CLASS.INFO_MSG));
					buffer.writeTo(writer);
					return;
				}

				buffer.addLine("<div class=\"qGroup3\">");

				buffer.addLine("<h1>"+Ressources.texts.get("TITLE_OVERVIEW")+"</h1>");
				// Only surveys with settings that are active appear in the overview.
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

		// Documentation needs no special right.
		if(req.getParameter("doc") != null) { // show documentation 

			actionHandler.showDocumentation(resp);
			return;
		}
	}

	/**
	 * Writes the quota summary of a survey; a null survey writes nothing. For logins with the
	 * viewreporting right, the shown quotas are limited to the filters assigned to that login.
	 */
	private void writeQuotaPage(PrintWriter writer, LoginID login, String survey) {
		String quotaStart;
		HtmlBuffer buffer;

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

			Set<String> filterIDs = null;

			if(login.hasRight(USERRIGHT.viewreporting)) {
				// restricted view
				HtmlBuffer dataset0 = resourceAccess.getFilterAssignments(survey);

				// Each line is a filter name followed by user ids, and the filter is kept when the
				// login's uid is among them: f1 anna bob keeps f1 for bob. Without an assignments
				// file the set stays null and all quotas show.
				if(dataset0 != null) {
					String login1 = login.getUid();
					filterIDs = new HashSet<String>();

					dataset0.rewind();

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
			// qsum makes the table's edit form return to this summary.
			buffer.addAll(buildQuotaTable(login, false, false, quotaStart, filterIDs, 
					survey));

			buffer.addLine("</div>");

			buffer.writeTo(writer);
		}
	}

	/**
	 * Validates and saves a user from the user form, then shows the list again. Company, name and
	 * password are required; company, name and uid may only hold word characters; a missing uid
	 * defaults to company_name, so acme and anna give acme_anna. Only admins may create admins or
	 * replace an admin's login. The old entry is removed before saving, so a changed uid leaves no
	 * copy behind, and plain passwords are stored hashed with a sha: prefix.
	 */
	private void saveUser(HttpServletRequest req, HttpServletResponse resp, LoginID login) throws IOException {
		String uidToEdit, company, name, uid, password, access, apikey;

		uidToEdit = req.getParameter("uidtoedit");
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
			// ***** is what renderUserList shows for hashed passwords, so it means the password
			// field was not changed.
			password = resourceAccess.getLogin(uidToEdit).getPassword();
			newLogin.setPassword(password);
		}

		if(newLogin.isAdmin() && !login.isAdmin()) {
			ResponseWriter.writeUserError(resp, newLogin, 
					Ressources.texts.get("ERR_NO_PERMISSION"));	
			return;
		}

		// \w covers letters, digits and underscore, and the anchors make the whole value match.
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

		// A login that is not admin cannot replace an admin login either (the edited one or the one of the new uid).
		for(String replaced : new String[] {uidToEdit, uid}) {
			LoginID stored = resourceAccess.getLogin(replaced);
			if(stored != null && stored.isAdmin() && !login.isAdmin()) {
				ResponseWriter.writeUserError(resp, newLogin, Ressources.texts.get("ERR_NO_PERMISSION"));
				return;
			}
		}

		// remove the login data of the edited UID
		if(isEdit) {
			resourceAccess.removeLogin(uidToEdit);
		}

		// hash the password unless it is already stored hashed
		if(password != null && !password.startsWith("sha:")) {
			// A password that already starts with sha:, such as one taken over unchanged, is
			// stored as it is.
			newLogin.setPassword("sha:"+BlockParser.hash(password));
		}

		String info = resourceAccess.saveLogin(newLogin);

		renderUserList(resp.getWriter(), info);
	}

    /**
     * Replaces the survey's access list with the ticked access values and saves the settings;
     * unreadable settings report an error naming config.json. A form with nothing ticked passes
     * null.
     */
    private void saveSettings(HttpServletRequest request,
            HttpServletResponse response, LoginID login, String surveyName) {
        String[] access = request.getParameterValues("access");
        SurveySettings conf;
        if ((conf = resourceAccess.getSurveySettings(surveyName)) == null) {
            actionHandler.writeMessage(
                    response,
                    login,
                    surveyName,
                    String.format("%s [config.json]", Ressources.strings
                            .get("ERR_READ_FILE")));
            return;
        }
        conf.setAccess(access);
        resourceAccess.saveSurveySettings(surveyName, conf);
        actionHandler.writeMessage(response, login, surveyName,
                Ressources.strings.get("UA_SAVED"));
    }

    /**
     * Fills the admin template, or the CAPI template for CAPI builds when isServer is false, with
     * the menu panel, login line, header and body. A null login shows the logged-out text and no
     * logout link.
     */
    private void writeMainPage(LoginID login, HtmlBuffer menuPanel,
            HtmlBuffer contentPanel, HtmlBuffer headerPanel,
            PrintWriter writer, boolean isServer) {

        String tmplName =
                !StyleConfig.isCapi() || isServer ? "admintempl.html" : "capitempl.html";
        Template templ = new Template(resourceAccess.getTemplate(null, tmplName));

        DataEntityCollection dataSet = new DataEntityCollection();

        HtmlBuffer content = new HtmlBuffer();
        content.append(menuPanel);

        dataSet.add(new DataEntity("@content", content.toString()));

        String loginString = Ressources.strings.get("TXT_LOGGED_OUT");

        if (login != null) {
            dataSet.add(new DataEntity("@logout",
                    "<a href=\"" + actionUrl + "?action=logout\">"
                            + Ressources.strings.get("TXT_LOGOUT") + "</a>"));
            loginString =
                    String.format("%s (%s/%s)",
                            new Object[] {
                                    Ressources.strings.get("TXT_LOGGED_IN"),
                                    login.getLogin(), login.getAccount() });
        }
        dataSet.add(new DataEntity("@login", loginString));
        dataSet.add(new DataEntity("@dummy", ""));
        dataSet.add(new DataEntity("@header", headerPanel == null ? "" : headerPanel.toString()));
        dataSet.add(new DataEntity("@body", contentPanel == null ? "" : contentPanel.toString()));

        templ.fill(dataSet).writeTo(writer);
    }

    /**
     * Three-step wizard for sending a survey to another server or an Android device. Step 1 shows
     * the configured target server and the device, step 2 asks the target whether it accepts the
     * survey and offers the options, and step 3 zips the chosen parts and uploads them. The step
     * follows from the request parameters.
     */
    private void writeServerUploadPage(HttpServletRequest request,
            LoginID login, PrintWriter writer, String surveyName) {

        HtmlBuffer html = new HtmlBuffer();
        html.appendLine("<div class=\"qGroup3\">");
        html.appendLine("<h1>" + Ressources.strings.get("TITLE_SERVER_UPLOAD") + " ("
                + escapeHtml(surveyName) + ")</h1>");

        String target = request.getParameter("target");
        String backup = request.getParameter("mode");
        String useAndroid = request.getParameter("toAndroid");

        boolean toAndroid = useAndroid != null;

        // step 1: choose the target, step 2: ask the target, step 3: upload
        int step = 1;
        // A non-empty target or any toAndroid gives step 2; any non-empty mode gives step 3, even
        // without a target; otherwise it is step 1.
        if (target != null && target.length() != 0 || toAndroid)
            step = 2;
        if (backup != null && backup.length() > 0) {
            step = 3;
        }
        html.appendLine("  <form id=\"sendsurvey\" action=\"" + actionUrl
                + "\" method=\"GET\" name=\"sendsurvey\">");
        html.appendLine("    <input type=\"hidden\" name=\"survey\" value=\""
                + escapeHtml(surveyName) + "\">");

        html.appendLine("    <input type=\"hidden\" name=\"action\" value=\""
                + "sendsurvey" + "\">");

        if (step == 1) {
            SurveySettings conf = resourceAccess.getSurveySettings(surveyName);

            // Only a target configured in the survey settings can be chosen; without one, step 1
            // shows no Next button.
            String server = conf == null ? null : conf.getServer();
            html
                    .appendLine("    <table class=\""
                            + Ressources
                                    .cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE)
                            + "\">");
            html.appendLine("      <tr>");
            html.appendLine("        <th>"
                    + Ressources.strings.get("SU_TARGET_SERVER")
                    + "</th>");
            html.appendLine("      </tr>");
            html.appendLine("      <tr>");
            html.appendLine("        <td style=\"height:100px;\">");

            String txt;
            if (login.isAdmin())
                txt = Ressources.strings.get("MSG_SERVER_SELECT_ADMIN");
            else
                txt = Ressources.strings.get("MSG_SERVER_SELECT");
            html.appendLine(txt);
            if (!EmptyChecks.isEmpty(new String[] { server })) {
                html.appendLine("          <input type='hidden' name=\"target\" value=\""
                        + escapeHtml(server) + "\">");
                html.appendLine("          <div class='uploadserver'>" + escapeHtml(server)
                        + "</div>");
            }
            html.appendLine("        </td>");
            html.appendLine("      </tr>");

            if (!EmptyChecks.isEmpty(new String[] { server })) {
                html.appendLine("      <tr>");
                html.appendLine("        <th><input type=\"button\" onclick=\"showInFrame(\'sendsurvey\');\" value=\""
                        + Ressources.strings.get("BUTTON_NEXT")
                        + "\"></th>");
                html.appendLine("      </tr>");
            }
            html.appendLine("    </table>");

            // The device table appears only when Android is enabled and the ADB app is present; a
            // failure to reach the device counts as no device.
            if ((StyleConfig.isAndroidEnabled() && adbAppExists())) {

                AndroidDevice dev = new AndroidDevice();
                try {
                    dev =
                            AdbClient
                                    .create(adbAppFile).getDevice();
                } catch (Exception e) {
                    dev.noDevice = true;
                }

                String devText = dev.noDevice ? Ressources.strings.get("ADB_NO_DEVICE_CONNECTED") : dev.getDescription();
                html.appendLine("    <table class=\""
                        + Ressources
                                .cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE)
                        + "\">");
                html.appendLine("      <tr>");
                html.appendLine("        <th colspan='2'>"
                        + Ressources.strings
                                .get("TITLE_ADB_DEVICE") + "</th>");
                html.appendLine("      </tr>");
                html.appendLine("      <tr>");
                html.appendLine("        <td style=\"height:100px;\"><img style=\"height:85px;\" src=\"./css/qgui/icons/android_tablet.png\"></td>");
                html.appendLine("        <td>"
                        + devText + "</td>");
                html.appendLine("      </tr>");
                if (!dev.noDevice) {
                    html.appendLine("      <tr>");
                    html.appendLine("        <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame(\'sendsurvey\', 'toAndroid');\" value=\""
                            + Ressources.strings.get("BUTTON_NEXT")
                            + "\"></th>");
                    html.appendLine("      </tr>");
                }
                html.appendLine("    </table>");

            }
        }

        if (step == 2) {
            // NACK is the starting value, so a failed check ends in the default branch with
            // ERR_SERVER_CONNECT.
            SU_RETURN_CODE responseCode = SU_RETURN_CODE.NACK;
            // Android targets are checked through the ADB app, servers through an
            // UploadCheckRequest with the login's credentials over the configured proxy.
            if (toAndroid) {
                try {
                    responseCode =
                            AdbClient
                                    .create(adbAppFile).checkSurvey(
                                            surveyName);
                } catch (Exception e) {
                    // response stays NACK
                }

            } else {
                UploadCheckRequest transferHandler =
                        new UploadCheckRequest(
                                target, login.getLogin(), login.getAccount(), login
                                        .getPassword(), surveyName);
                try {
                    transferHandler.setProxy(getProxy());
                    responseCode = transferHandler.send();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String uploadButton = "";
            String cbList = "";

            switch (responseCode) {
            case NO_ACCESS:
                html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                        Ressources.strings.get("SU_ERR_NO_ACCESS"),
                        CSS_CLASS.ERROR_MSG));
                break;
            case SURVEY_EXISTS:
                html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                        Ressources.strings.get("SU_SURVEY_EXISTS"),
                        CSS_CLASS.WARNING_MSG));

                // The form of the next step must carry target and toAndroid again, because the
                // step is derived from them.
                if (toAndroid)
                    html.appendLine("    <input type=\"hidden\" name=\"toAndroid\">");
                html.appendLine("    <input type=\"hidden\" name=\"target\" value=\""
                        + escapeHtml(target) + "\">");

                uploadButton =
                        "<input type=\"button\" value=\""
                                + Ressources.strings.get("BUTTON_UPLOAD_SURVEY")
                                + "\" onclick=\"GUI.uploadsurvey();\">";

                // When the survey exists on the target, every option is offered unchecked except
                // backup.
                cbList =
                        "<input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\">"
                                + Ressources
                                        .elementFor(DOM_ELEMENT.LABEL,
                                                Ressources.strings
                                                        .get("SU_GTCFOLDER"),
                                                CSS_CLASS.NONE,
                                                "cb_gtcfolder")
                                + "<br>"
                                + "<input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\">"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_TEXTFOLDER"),
                                        CSS_CLASS.NONE, "cb_textfolder")
                                + "<br>"
                                + "<input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\">"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_MEDIA"),
                                        CSS_CLASS.NONE,
                                        "cb_mediafolder")
                                + "<br>"
                                + "<input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\">"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_QUOTA"),
                                        CSS_CLASS.NONE, "cb_quota")
                                + "<br>"

                                + "<input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\">"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_IDS"),
                                        CSS_CLASS.NONE, "cb_ids")
                                + "<br>"
                                + "<input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\">"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_COUNTER"),
                                        CSS_CLASS.NONE, "cb_counter")
                                + "<br>"
                                + "<input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_DATA"),
                                        CSS_CLASS.NONE, "cb_datasets")
                                + "<br>"
                                + "<input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\">"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_CONFIGS"),
                                        CSS_CLASS.NONE, "cb_configs")
                                + "<br>"
                                + "<input name=\"cb_backup\" id=\"cb_backup\" type=\"checkbox\" checked>"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_BACKUP"),
                                        CSS_CLASS.NONE, "cb_backup");
                break;
            case ACTIVE:
                html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                        Ressources.strings.get("SU_SURVEY_ACTIVE"),
                        CSS_CLASS.ERROR_MSG));
                break;
            case ACK:
                html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                        Ressources.strings.get("SU_SERVER_READY"),
                        CSS_CLASS.INFO_MSG));

                if (toAndroid)
                    html.appendLine("    <input type=\"hidden\" name=\"toAndroid\">");
                html.appendLine("    <input type=\"hidden\" name=\"target\" value=\""
                        + escapeHtml(target) + "\">");

                uploadButton =
                        "<input type=\"button\" value=\""
                                + Ressources.strings.get("BUTTON_UPLOAD_SURVEY")
                                + "\" onclick=\"GUI.uploadsurvey();\">";

                // For a fresh target the options are fixed and hidden: everything except data sets
                // is preselected.
                cbList =
                        Ressources.strings.get("SU_AUTO_OPTIONS")

                                + "<div style='display:none;'>"
                                + "<input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\" checked>"
                                + Ressources
                                        .elementFor(DOM_ELEMENT.LABEL,
                                                Ressources.strings
                                                        .get("SU_GTCFOLDER"),
                                                CSS_CLASS.NONE,
                                                "cb_gtcfolder")
                                + "<br>"
                                + "<input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\" checked>"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_TEXTFOLDER"),
                                        CSS_CLASS.NONE, "cb_textfolder")
                                + "<br>"
                                + "<input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\" checked>"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_MEDIA"),
                                        CSS_CLASS.NONE,
                                        "cb_mediafolder")
                                + "<br>"
                                + "<input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\" checked>"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_QUOTA"),
                                        CSS_CLASS.NONE, "cb_quota")
                                + "<br>"

                                + "<input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\" checked>"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_IDS"),
                                        CSS_CLASS.NONE, "cb_ids")
                                + "<br>"
                                + "<input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\" checked>"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_COUNTER"),
                                        CSS_CLASS.NONE, "cb_counter")
                                + "<br>"
                                + "<input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_DATA"),
                                        CSS_CLASS.NONE, "cb_datasets")
                                + "<br>"
                                + "<input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\" checked>"
                                + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                        Ressources.strings.get("SU_CONFIGS"),
                                        CSS_CLASS.NONE, "cb_configs") + "</div>";

                break;
            default:
                html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                        Ressources.strings.get("ERR_SERVER_CONNECT"),
                        CSS_CLASS.ERROR_MSG));
                break;
            }
            // Android targets replace the list with a single media option and the Android note.
            if (responseCode == SU_RETURN_CODE.ACK
                    || responseCode == SU_RETURN_CODE.SURVEY_EXISTS) {
                if (toAndroid)
                    cbList =
                            Ressources.strings.get("SU_ANDROID_INFO")
                                    + "<br><br>"
                                    + "<input name=\"cb_mediafolder\" id=\"cb_mediafolder\" type=\"checkbox\" checked>"
                                    + Ressources.elementFor(DOM_ELEMENT.LABEL,
                                            Ressources.strings.get("SU_MEDIA"),
                                            CSS_CLASS.NONE,
                                            "cb_mediafolder");


                html.appendLine("    <table class=\""
                        + Ressources
                                .cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE)
                        + " "
                        + Ressources
                                .cssClass(Ressources.CSS_CLASS.SERVER_UPLOAD_TABLE)
                        + "\">");
                html.appendLine("      <tr>");
                html.appendLine("        <th>"
                        + Ressources.strings.get("SU_OPTIONS")
                        + "</th>");
                html.appendLine("      </tr>");
                html.appendLine("      <tr><td style='text-align:center;'>"
                        + cbList + "</td></tr>");
                html.appendLine("      <tr>");
                html.appendLine("        <th>" + uploadButton + "</th>");
                html.appendLine("      </tr>");
                html.appendLine("    </table>");
            }
        }

        if (step == 3) {
            boolean gtcfolder =
                    request.getParameter("cb_gtcfolder") != null;
            boolean text =
                    request.getParameter("cb_textfolder") != null;
            boolean mediafolder =
                    request.getParameter("cb_mediafolder") != null;
            boolean quota = request.getParameter("cb_quota") != null;
            boolean ids = request.getParameter("cb_ids") != null;
            boolean datasets =
                    request.getParameter("cb_datasets") != null;
            boolean configs =
                    request.getParameter("cb_configs") != null;
            boolean counter =
                    request.getParameter("cb_counter") != null;
            // Backup is only offered in the SURVEY_EXISTS case; otherwise the box is absent and
            // this stays false.
            boolean l_backup =
                    request.getParameter("cb_backup") != null;

            // if zipping to android folder
            // patch options
            if (toAndroid) {


                // Android uploads use fixed options whatever was ticked: no gtc folder and no data
                // sets; texts, quotas, configs and counter on; ids only in CAPI sample mode. The
                // media choice stays the user's.
                gtcfolder = false;
                text = true;

                quota = true;

                // ids only in sample mode
                SurveySettings conf = resourceAccess.getSurveySettings(surveyName);
                CAPI_INTERVIEW_MODE imode = conf.getInterviewMode();
                ids = imode == CAPI_INTERVIEW_MODE.sample;
                datasets = false;
                configs = true;

                counter = true;
            }

            UploadOptions options =
                    new UploadOptions(surveyName, text, gtcfolder, datasets,
                            quota, ids, configs, counter);

            File zip = null;

            // With no option and no media selected, nothing is zipped and SU_NONE is shown.
            if (!options.isEmpty() || mediafolder) {

                String bt_uploadlabel =
                        Ressources.strings.get("BUTTON_UPLOAD_SURVEY");
                String uuid = request.getParameter("uuid");
                Progress prog = new Progress(bt_uploadlabel);

                // Progress is registered only when the client sends a uuid, so only such clients
                // can poll it.
                if (!EmptyChecks.isEmpty(new String[] { uuid })) {
                    prog.setUuid(uuid);
                    putProgress(prog);
                }

                prog.setStatusText(Ressources.strings
                        .get("TXT_PREPARING_DATA"));

                // Repeats until the timestamped name is unused, since two uploads in the same
                // second would get the same name.
                do {

                    String timestamp =
                            new SimpleDateFormat("yyyyMMdd_HHmmss")
                                    .format(new Date());
                    zip =
                            PathBuilder.toFile(new String[] {
                                    appRoot, "temp",
                                    String.format("%s_%s.zip",
                                            surveyName, timestamp) });
                } while (zip.exists());

                // zipSurvey returning false without leaving a file gives SU_ERR_ZIP_EMPTY; an
                // exception deletes the file and, with failed still 0, gives SU_ERR_ZIP.
                int failed = 0;
                try {
                    failed =
                            resourceAccess.zipSurvey(zip, surveyName,
                                    options, mediafolder) ? 0 : 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (zip.exists())
                        zip.delete();
                }
                if (zip == null || !zip.exists()) { // failed
                    String message =
                            failed != 0 ? Ressources.strings
                                    .get("SU_ERR_ZIP_EMPTY") : Ressources.strings
                                    .get("SU_ERR_ZIP");
                    html.appendLine(Ressources.element(DOM_ELEMENT.DIV, message,
                            CSS_CLASS.ERROR_MSG));
                    removeProgress(prog);
                } else {
                    SU_RETURN_CODE responseCode = SU_RETURN_CODE.NACK;

                    if (toAndroid) {

                        try {
                            responseCode =
                                    AdbClient
                                            .create(adbAppFile).uploadSurvey(
                                                    prog, surveyName,
                                                    zip);
                        } catch (Exception e) {
                            // Any failure of the device transfer counts as TRANSFER_ERROR, which
                            // is shown as a connection error.
                            responseCode =
                                    Ressources.SU_RETURN_CODE.TRANSFER_ERROR;
                        }

                    } else {
                        responseCode =
                                reportHandler.uploadSurvey(prog, target, login,
                                        surveyName, zip, l_backup);
                    }

                    switch (responseCode) {
                    case NO_ACCESS:
                        html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                                Ressources.strings
                                        .get("SU_ERR_NO_ACCESS"),
                                CSS_CLASS.ERROR_MSG));
                        break;
                    case ACTIVE:
                        html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                                Ressources.strings
                                        .get("SU_SURVEY_ACTIVE"),
                                CSS_CLASS.ERROR_MSG));
                        break;
                    case ACK:
                        html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                                Ressources.strings
                                        .get("SU_UPLOAD_SUCCESSFUL"),
                                CSS_CLASS.INFO_MSG));
                        break;
                    case SERVER_CONNECT_ERROR:
                        String msg;
                        // A plain http target gets a message of its own on connection errors.
                        if (target.toLowerCase().startsWith("http:"))
                            msg =
                                    Ressources.strings
                                            .get("ERR_SERVER_CONNECT_HTTP");
                        else
                            msg =
                                    Ressources.strings
                                            .get("ERR_SERVER_CONNECT");
                        html.appendLine(Ressources.element(DOM_ELEMENT.DIV, msg,
                                CSS_CLASS.ERROR_MSG));
                        break;
                    default:
                        html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                                Ressources.strings
                                        .get("ERR_SERVER_CONNECT"),
                                CSS_CLASS.ERROR_MSG));
                        break;
                    }

                    // The zip and the progress entry are removed whatever the answer.
                    if (zip.exists())
                        zip.delete();
                    removeProgress(prog);
                }
            } else {

                html.appendLine(Ressources.element(DOM_ELEMENT.DIV,
                        Ressources.strings.get("SU_NONE"),
                        CSS_CLASS.INFO_MSG));

            }

        }
        html.appendLine("  </form>");
        html.appendLine("</div>");
        html.writeTo(writer);

    }
    private Object syncLock = new Object();
    private Object stateLock = new Object();
    private ServerContext context;

    /**
     * Either saves the settings form (setsettings) or resets the survey. Saving takes status,
     * title, id and cookie switches, CAPI settings and tags; a version is taken only when
     * non-zero, and the server only from administrators. Resetting needs both reset and sure: the
     * survey is deactivated and its interviews stopped, a backup is made, the survey is reset, and
     * its former active state is restored.
     */
    private void editSurveySettings(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String surveyName)
    {
        SurveySettings si;

        if((si = this.resourceAccess.getSurveySettings(surveyName)) != null)
        {
            String fv, msg;

            if((fv = request.getParameter("setsettings")) != null)
            {
                // Only status 1 means active; anything else deactivates.
                si.setActive(BlockParser.parseInt(request.getParameter("status")) == 1);

                long version;
                if((version = BlockParser.parseInt(request.getParameter("version"))) != 0L)
                {
                    si.setVersion(version);
                }

                si.setTitle(request.getParameter("title"));
                si.setIdTestMode(request.getParameter("idtestmode") != null);
                si.setIdUnknown(request.getParameter("idunknown") != null);
                si.setUseCookies(request.getParameter("usecookies") != null);
                si.setIdUrlName(request.getParameter("idurlname"));
                si.setCapiMode(request.getParameter("capimode"));
                si.setCapiSyncMode(request.getParameter("capisyncmode"));
                si.setCapiSyncApiKey(request.getParameter("capisyncapikey"));
                
                if(loginID.isAdministrator())
                {
                    si.setServer(request.getParameter("server"));
                }

                si.setTags(request.getParameter("tags"));
                this.resourceAccess.saveSurveySettings(surveyName, si);
                this.actionHandler.writeSurveyPage(response, loginID, surveyName, Ressources.messages.getText("EDIT_STATE_SAVED"));
            }
            else
            {
                boolean reset, sure;
                reset = request.getParameter("reset") != null;
                sure = request.getParameter("sure") != null;

                if(reset)
                {                  
                	msg = "";

                    if(sure)
                    {
                        boolean backupwanted, active;
                        backupwanted = request.getParameter("backup") != null;
                        msg = "";
                        
                        // the survey is deactivated during the reset and gets its former state back afterwards
                        active = si.isActive();
                        // Saved as inactive before the interviews are stopped, so no new ones
                        // start during the reset.
                        si.setActive(false);
                        this.resourceAccess.saveSurveySettings(surveyName, si);

                        for(CaseView cv : this.caseRegistry.getCases(surveyName))
                        {
							try
							{
								cv.stop();
							}
							catch(Exception ex)
							{
								// A view that fails to stop is listed in the message, and the
								// reset still goes on.
								msg += String.format("<br>%s [%s]", Ressources.messages.getText("ERR_STOP_INTERVIEW"), cv.getCaseId());
								ex.printStackTrace();
							}
                        }
                        
                        // Non-administrators always get a backup; administrators only when they
                        // ask for one.
                        if(!loginID.isAdministrator() || backupwanted)
                        {
                            try
							{
								this.resourceAccess.backupSurvey(surveyName);
							}
							catch(Exception e1)
							{
								e1.printStackTrace();
								// without its backup the survey is not reset; it gets its former state back
								si.setActive(active);
								this.resourceAccess.saveSurveySettings(surveyName, si);
								this.actionHandler.writeSurveyPage(response, loginID, surveyName, String.format("%s [backup]%s", Ressources.messages.getText("ERR_WRITE_FILE"), msg));
								return;
							} 
                        }
                        
                        // The reset goes through the access matching the survey's id source.
                        this.getAccessForSurvey(surveyName).resetSurvey(loginID, surveyName);

                        si.setActive(active);
                        this.resourceAccess.saveSurveySettings(surveyName, si);
                        msg = Ressources.messages.getText("EDIT_SURVEY_RESET") + msg;
                    }

                    this.actionHandler.writeSurveyPage(response, loginID, surveyName, msg);
                }
                else
                {
                    this.actionHandler.writeSurveyPage(response, loginID, surveyName, "");
                }
            }
        }
        else
        {
            this.actionHandler.writeSurveyPage(response, loginID, surveyName, String.format("%s [%s]", Ressources.messages.getText("ERR_READ_FILE"), "config.json"));
        }

    }

    /**
     * Shows the editable quota table with links to add, download and recount. The survey name is
     * URL-encoded and then made safe for its context: HTML-escaped in the plain href, JS-escaped
     * through jsQueryValue inside javascript: links.
     */
    private void renderQuotas(PrintWriter writer, LoginID loginID, String surveyName)
    {
        HtmlBuffer buf = new HtmlBuffer();
        buf.addLine("<div class=\"qGroup3\">");
        buf.addLine("<h1>" + Ressources.messages.getText("TITLE_QUOTA") + " (" + escapeHtml(surveyName) + ")</h1>");
        buf.append(this.buildQuotaTable(loginID, true, true, "", null, surveyName));

        String area = Ressources.cssClass(Ressources.CSS_CLASS.CLICKABLE_AREA);
        buf.addLine("<a class='" + area + "' style='background-image:url(./css/qgui/icons/add_area.png);' href=\"javascript:GUI.browse('" + this.actionUrl + "?survey=" + jsQueryValue(surveyName) + "&action=addquota');\">" + Ressources.messages.getText("TXT_ADD") + "</a>");            
        buf.addLine("<a class='" + area + "' style='background-image:url(./css/qgui/icons/download.png);' href=\"" + this.actionUrl + "?survey=" + escapeHtml(encodeQueryValue(surveyName)) + "&action=downloadquota\">" + Ressources.messages.getText("TXT_DOWNLOAD") + "</a>");
        buf.addLine("<a class='" + area + "' style='background-image:url(./css/qgui/icons/refresh.png);' href=\"javascript:GUI.browse('" + this.actionUrl + "?survey=" + jsQueryValue(surveyName) + "&action=countquota', 'POST');\">" + Ressources.messages.getText("TXT_RECOUNT") + "</a>");

        buf.addLine("</div>");
        buf.writeTo(writer);
    }

    /**
     * URL-encodes as UTF-8: a b&c becomes a+b%26c. null is encoded as the text null.
     */
    private static String encodeQueryValue(String value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * Like encodeQueryValue, with each % replaced by \x25: a b&c becomes a+b\x2526c. The browser
     * percent-decodes a javascript: href before running it, and the JS string escape turns \x25
     * back into %, so the encoded value arrives intact.
     */
    private static String jsQueryValue(String value)
    {
        return encodeQueryValue(value).replace("%", "\\x25");
    }

    /**
     * Request URL plus ?query when a query string exists; used in the memory overload log lines.
     */
    private static String getFullRequestUrl(HttpServletRequest request)
    {
        StringBuffer url;
        String query;

        url = request.getRequestURL();

        if((query = request.getQueryString()) == null)
        {
            return url.toString();
        }

        return url.append('?').append(query).toString();
    }

    /**
     * Shows the survey's case overview chart with selectable hours per step (default 6) and number
     * of steps (default 12); missing or non-numeric values fall back to the defaults. Inactive
     * surveys get a note, but the chart is still drawn.
     */
    @SuppressWarnings("unused")
	private void renderSurveyOverview(HttpServletRequest request, LoginID loginID, PrintWriter writer, String name)
    {
        if(loginID != null && name != null)
        {

            int width, height;
            width = parseIntOrDefault(request.getParameter("stepsize"), 6);
            height = parseIntOrDefault(request.getParameter("steps"), 12);

            HtmlBuffer content;

            content = new HtmlBuffer();
            content.addLine("<div class=\"qGroup3\">");
            content.addLine("<h1>" + Ressources.messages.getText("TITLE_SURVEY_OVERVIEW") + " (" + escapeHtml(name) + ")</h1>");

            SurveySettings config;

            if((config = this.resourceAccess.getSurveySettings(name)) == null || !config.isActive())
            {
                content.addLine("  " + Ressources.element(Ressources.DOM_ELEMENT.SPAN, Ressources.messages.getText("SOV_DEACTIVATED"), Ressources.CSS_CLASS.TITLE_INFO));
            }

            CapiOverview.render(content, this.resourceAccess.getOverviewData(name), width, height, name);

            content.addLine("  <form action=\"" + this.actionUrl + "\" method=\"GET\" name=\"surveyoverview\">");
            content.addLine("    <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(name) + "\">");
            content.addLine("    <input type=\"hidden\" name=\"action\" value=\"surveyoverview\">");
            content.addLine("    <table>");
            content.addLine("      <tr>");
            content.addLine("        <td>");
            content.addLine("          " + Ressources.messages.getText("TXT_HOURS") + ": ");
            content.addLine("          <select name=\"stepsize\">");
            content.addLine("            <option>1</option>");
            content.addLine("            <option>2</option>");
            content.addLine("            <option>4</option>");
            content.addLine("            <option>6</option>");
            content.addLine("            <option>8</option>");
            content.addLine("            <option>12</option>");
            content.addLine("            <option>24</option>");
            content.addLine("            <option>48</option>");
            content.addLine("          </select>");
            content.addLine("        </td>");
            content.addLine("        <td>");
            content.addLine("          " + Ressources.messages.getText("TXT_STEPS") + ": ");
            content.addLine("          <select name=\"steps\">");
            content.addLine("            <option>1</option>");
            content.addLine("            <option>2</option>");
            content.addLine("            <option>3</option>");
            content.addLine("            <option>4</option>");
            content.addLine("            <option>5</option>");
            content.addLine("            <option>6</option>");
            content.addLine("            <option>8</option>");
            content.addLine("            <option>10</option>");
            content.addLine("            <option>12</option>");
            content.addLine("            <option>14</option>");
            content.addLine("            <option>21</option>");
            content.addLine("            <option>24</option>");
            content.addLine("          </select>");
            content.addLine("        </td>");
            content.addLine("        <td><a class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.REFRESHABLE) + "\" onclick=\"showInFrame('surveyoverview');\"></a></td>");
            content.addLine("      </tr>");
            content.addLine("    </table>");
            content.addLine("  </form>");
            content.addLine("  <script type=\"text/javascript\">");
            // Preselects the values used for this chart in the two lists.
            content.addLine("    $(\"select[name='stepsize']\").val(" + width + ")");
            content.addLine("    $(\"select[name='steps']\").val(" + height + ")");
            content.addLine("  </script>");
            content.addLine("</div>");
            content.writeTo(writer);

        }

    }

    /**
     * Saves the quotas typed into the upload form, one per line: name and target, optionally a
     * description and a fourth field. Each new quota starts at 0, so q1 50 gives name q1 with
     * target 50. Blank lines are skipped; a line with another token count writes a syntax error
     * page and prevents saving, but the remaining lines are still checked. Without filecontent, an
     * empty map is saved.
     */
    @SuppressWarnings("unused")
	private void importQuotas(HttpServletRequest request, PrintWriter writer, LoginID loginID, String surveyName)
    {

        Token[] words;
        String lines[], contents;
        LinkedHashMap<String, QuotaEntity> quotas;

        quotas = new LinkedHashMap<String, QuotaEntity>();
        boolean ok;

        ok = true;

        if((contents = request.getParameter("filecontent")) != null && surveyName != null)
        {
            lines = BlockParser.split(contents, '\n');

            for(int i = 0; i < lines.length; i++)
            {
                words = parseQuotaLine(lines[i]);

                if(words.length == 2)
                {
                    QuotaEntity q;
                    q = new QuotaEntity(words[0].getText(), 0, BlockParser.parseInt(words[1].getText()), "", "");
                    // Keyed by getKey, so a later line for the same quota replaces an earlier one,
                    // while the order of first appearance is kept.
                    quotas.put(q.getKey(), q);
                }
                else if(words.length == 3)
                {
                    QuotaEntity q;
                    q = new QuotaEntity(words[0].getText(), 0, BlockParser.parseInt(words[1].getText()), words[2].getText(), "");
                    quotas.put(q.getKey(), q);
                }
                else if(words.length == 4)
                {
                    QuotaEntity q;
                    q = new QuotaEntity(words[0].getText(), 0, BlockParser.parseInt(words[1].getText()), words[2].getText(), words[3].getText());
                    quotas.put(q.getKey(), q);
                }
                else if(words.length == 0)
                {
                    continue;
                }
                else
                {
                    this.writeMessagePage(Ressources.messages.getText("QUOTA_SYNTAX_ERROR"), writer, Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.ERROR);
                    ok = false;
                }
            }
        }

        if(ok)
        {
            this.resourceAccess.saveQuotas(loginID, surveyName, quotas);
            this.renderQuotas(writer, loginID, surveyName);
        }
    }

    private static Token[] parseQuotaLine(String line)
    {
        int i, l;
        LinkedList<Token> words;
        boolean literal;

        Token ts[];

        literal = false;
        words = new LinkedList<Token>();
        ts = Token.tokenize(line);
        l = ts.length;

        for(i = 0; i < l; i++)
        {
            Token t;
            t = ts[i];

            // a token of type 10 makes the next token be read again as a quoted text with a leading '-'
            if(t.getType() == '\n')
            {
                literal = true;
            }
            else
            {
                if(literal)
                {
                    for(Token t1 : Token.tokenize(String.format("\"-%s\"", t.getText())))
                    {
                        words.add(t1);
                    }
                }
                else
                {
                    words.add(t);
                }

                literal = false;
            }

        }

        return words.toArray(new Token[words.size()]);
    }

    private void renderUserList(PrintWriter writer, String info)
    {

        HtmlBuffer buf;
        LinkedList<LoginID> users;

        users = this.resourceAccess.getUsers();
        buf = new HtmlBuffer();
        buf.addLine("<div class=\"qGroup3\">");
        buf.addLine("<h1>" + Ressources.messages.getText("TITLE_USER_ASSIGN") + "</h1>");

        if(info != null && info.length() > 0)
        {
            buf.addLine("  " + Ressources.element(Ressources.DOM_ELEMENT.SPAN, info, Ressources.CSS_CLASS.TITLE_INFO));
        }

        buf.addLine("<form action=\"" + this.actionUrl + "\" method=\"GET\" name=\"edituserconfig\">");
        buf.addLine("  <input type=\"hidden\" name=\"action\" value=\"edituserconfig\">");
        buf.addLine("  <table class=\"" + Ressources.cssClasses(Ressources.CSS_CLASS.DEFAULT_TABLE, Ressources.CSS_CLASS.USER_TABLE) + "\">");
        buf.addLine("    <tr>");
        buf.addLine("      <th></th>");
        buf.addLine("      <th>" + Ressources.messages.getText("TXT_COMPANY") + "</th>");
        buf.addLine("      <th>" + Ressources.messages.getText("TXT_NAME") + "</th>");
        buf.addLine("      <th>" + Ressources.messages.getText("TXT_PASSWORD") + "</th>");
        buf.addLine("      <th>" + Ressources.messages.getText("TXT_ID") + "</th>");
        buf.addLine("      <th>" + Ressources.messages.getText("TXT_USERROLE") + "</th>");
        buf.addLine("      <th>" + Ressources.messages.getText("TXT_API_KEY") + "</th>");
        buf.addLine("    </tr>");
        String runningPassword;
        
        for(LoginID user:users)
        {
            runningPassword = user.getPassword();

            if(runningPassword.startsWith("sha:"))
            {
                runningPassword = "*****";
            }

            buf.addLine("    <tr>");
            buf.addLine("      <td><input type=\"radio\" name=\"selectuser\" id=\"" + user.getId() + "\" value=\"" + user.getId() + "\"></td>");                
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, user.getCompany(), Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, user.getName(), Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, runningPassword, Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, user.getId(), Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
            
            String roledesc;
            roledesc = user.getRole() == null ? "unknown" : user.getRole().getDescription();
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, roledesc, Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");                
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, user.getApiKey() == null ? "" : user.getApiKey(), Ressources.CSS_CLASS.NONE, user.getId()) + "</td>");
            buf.addLine("    </tr>");
        }

        buf.addLine("    <tr>");
        buf.addLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituserconfig', 'add');\" value=\"" + Ressources.messages.getText("USER_NEW") + "\"></th>");
        buf.addLine("      <th colspan=\"3\"><input type=\"button\" onclick=\"GUI.setHttpPost('edituserconfig'); showInFrame('edituserconfig', 'delete');\" value=\"" + Ressources.messages.getText("USER_REMOVE") + "\"></th>");
        buf.addLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituserconfig', 'edit');\" value=\"" + Ressources.messages.getText("USER_EDIT") + "\"></th>");
        buf.addLine("    </tr>");
        buf.addLine("  </table>");
        buf.addLine("</form>");
        buf.addLine("</div>");
        buf.writeTo(writer);
    }


	private HtmlBuffer buildQuotaTable(LoginID id, boolean multiSurvey, boolean
		showUsersWithAccess,
	String defaultDescription, Set<String> quotaNames, String surveyname)
	{
		boolean canUseAllQuotas = id.hasRight(USERRIGHT.editquota);
		RessourceAccess access = resourceAccess;
		LinkedList quotas = access.getQuotas(surveyname,
			id.getUserName());

		HtmlBuffer result = new HtmlBuffer();
		int n;
		if ((n = quotas.size()) != 0) {
			int numOfHeaders = 5;
			if (canUseAllQuotas) {
				numOfHeaders = numOfHeaders + 1;
				if (showUsersWithAccess) {
					numOfHeaders = numOfHeaders + 1;
				}

				result.add("<form action=\"" + actionUrl +
					"\" method=\"POST\" name=\"test\">");
				result.add("<input type=\"hidden\" name=\"survey\" value=\"" +
					surveyname + "\">");
				result.add("<input type=\"hidden\" name=\"action\" value=\"editquota\">");
				result.add("<input type=\"hidden\" name=\"num\" value=\"" + n + "\">");
			}

			result.add("<table class=\"" +
				Ressources.cssClass(Ressources.
				CSS_CLASS.DEFAULT_TABLE) + "\">");
			result.add("  <tr>");
			if (canUseAllQuotas) {
				result.add("    <th></th>");
			}
			result.add("    <th>" + Ressources.texts.get("TXT_NAME") +
				"</th>");
			result.add("    <th>" +
				Ressources.texts.get("TXT_DESCRIPTION") +
				"</th>");
			result.add("    <th>" +
				Ressources.texts.get("TXT_CURRENT") +
				"</th>");
			result.add("    <th>" +
				Ressources.texts.get("TXT_TARGET") +
				"</th>");
			result.add("    <th></th>");
			if ((canUseAllQuotas) && showUsersWithAccess) {
				result.add("    <th>" + Ressources.texts.get("TXT_USER_WITH_ACCESS") + "</th>");
			}
			result.add("  </tr>");

			// Check if only some quotas should be shown
			boolean onlyGivenQuotas = false;
			if (quotaNames != null) {
				onlyGivenQuotas = true;
			}

			int varIndex = 0;
			for (Iterator iterator =
		quotas.iterator(); iterator.hasNext(); ) {
				QuotaEntity entity = (QuotaEntity)iterator.next();

				boolean createRow = true;
				String quotaName;
				if (onlyGivenQuotas) {
					quotaName = entity.getQuotaName();
					if (quotaNames.contains(quotaName) == false) {
						createRow = false;
					}
				}
				if (createRow) {
					Ressources.CSS_CLASS currentClass =
						Ressources.CSS_CLASS.QUOTA_UNDERFULL;
					if (entity.current == entity.target) {
						currentClass = Ressources.CSS_CLASS.QUOTA_FULL;
					}
					if (entity.current > entity.target) {
						currentClass = Ressources.CSS_CLASS.QUOTA_OVERFULL;
					}

					int percent = 0;
					if (entity.current > 0) {
						if ((entity.target <= 0) ||
							(percent = entity.current * 100/entity.target) > 110) {
							percent = 110;
						}
						if (percent < 0) {
							percent = 110;
						}
					}

					varIndex++;
					String varname = "var" + varIndex;
					String description = "";
					if (entity.desc != null) {
						description = entity.desc;
					}
					if (description.length() == 0) {
						description = "&nbsp;";
					}
					String usersWithAccess = entity.getUsersWithAccess();
					if (usersWithAccess.length() == 0) {
						usersWithAccess = "&nbsp;";
					}

					result.add("  <tr>");
					if (canUseAllQuotas) {
						String checkbox = "<td><input type=\"checkbox\" name=\"" +
							varname +
							"\" value=\"" + entity.name + "\"></td>";
						result.add(checkbox);
					}
					result.add("    <td class=\"" +
						Ressources.cssClass(Ressources.
						CSS_CLASS.QUOTA_ID) + "\">" +
						entity.name + "</td>");
					result.add("    <td class=\"" +
						Ressources.cssClass(Ressources.
						CSS_CLASS.QUOTA_DESC) +
						"\">" + description + "</td>");
					result.add("    <td class=\"" +
						Ressources.cssClass(currentClass) +
						"\">" + entity.current +
						"</td>");
					result.add("    <td class=\"" +
						Ressources.cssClass(Ressources.
						CSS_CLASS.QUOTA_TARGET) + "\">" +
						entity.target + "</td>");
					result.add("    <td class=\"" +
						Ressources.cssClass(Ressources.
						CSS_CLASS.QUOTA_BAR) + "\">");
						result.add(
							"      " + Ressources.htmlElement(
							Ressources.DOM_ELEMENT.DIV,
							"<div class='" + Ressources.cssClass(Ressources.CSS_CLASS.QUOTA_BAR_FRONT) +
								"' style='width:" + percent + "%;'></div>",
							Ressources.CSS_CLASS.QUOTA_BAR_BACK));
					result.add("    </td>");
					if ((canUseAllQuotas) && showUsersWithAccess) {
						result.add("    <td>" + usersWithAccess + "</td>");
					}
					result.add("  </tr>");
				}
			}
			if (canUseAllQuotas) {
				int headHalf = numOfHeaders;
				int tailHalf = numOfHeaders;
				if (multiSurvey) {
					headHalf /= 2;
					tailHalf = headHalf;
					if (numOfHeaders % 2 != 0) {
						tailHalf += 1;
					}
				}
				result.add("  <tr>");
				result.add("    <th colspan=\"" + headHalf + "\">");
				result.add(
					"      <input type=\"hidden\" name=\"summary\" value=\"" +
					defaultDescription + "\">");
				result.add("      <input type=\"button\" onclick=\"showInFrame('test', 'edit');\" value=\"" +
					Ressources.texts.get("TXT_EDIT_SELECTED") + "\">");
				result.add("    </th>");
				if (multiSurvey) {
					result.add("    <th colspan=\"" + tailHalf + "\">");
					result.add("      <input type=\"button\" onclick=\"showInFrame('test', 'delete');\" value=\"" +
						Ressources.texts.get("TXT_DELETE_SELECTED") + "\">");
					result.add("      <input type=\"checkbox\" id=\"confirm\" name=\"confirm\" value=\"yes\">" +
						Ressources.htmlElementFor(
						Ressources.DOM_ELEMENT.LABEL,
						Ressources.texts.get("TXT_YES_SURE"),
						Ressources.CSS_CLASS.NONE, "confirm"));
					result.add("    </th>");
				}
				result.add("  </tr>");
			}
			result.add("</table>");
			result.add("</form>");
		}
		else {
			result.add(
				Ressources.htmlElement(
				Ressources.DOM_ELEMENT.DIV,
				Ressources.texts.get("LABEL_NO_QUOTA"),
				Ressources.CSS_CLASS.TITLE_INFO));
		}

		return result;
	}

		private static void buildStatisticsTable(String type, Iterator<AnswerCount> questions, int total, HtmlBuffer out, boolean showSummary)
		{
			// Determine if a pie chart should be drawn.
			boolean drawPie = false;
			String piechartleg = "";
			if (type.equals(Ressources.texts.get("STAT_COMPLETED_AFTER_Q"))) {
			    drawPie = true;
				piechartleg = "cmplPieChart";
			}
			else if (type.equals(Ressources.texts.get("STAT_CANCELLED_AFTER_Q"))) {
			    drawPie = true;
				piechartleg = "cancelPieChart";
			}

			// Build the table.
			DecimalFormat decimalFormat = new DecimalFormat("0.0");
			LinkedList use = new LinkedList();
			StringBuilder pieChartEntries = new StringBuilder("");
			int absolute;
			double percent;
			AnswerCount current;
			while (questions.hasNext()) {
				current = questions.next();
				use.add(current);
				pieChartEntries.append(String.format("['%s',%d],", current.getLabel(), current.getCount()));
			}
			if (pieChartEntries.toString().endsWith(",")) {
				int maxpos = pieChartEntries.length();
				pieChartEntries.replace(maxpos-1, maxpos, "");
			}
			pieChartEntries.insert(0, "[").append("]").insert(0, "[").append("]");
			if (use.size() == 0) {
			    drawPie = false;
			}

			out.add("<table class=\"" + Ressources.cssClasses(Ressources.
						CSS_CLASS.STATISTICS_TABLE, Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
			out.add("  <tr>");
			out.add("    <th>" + type + "</th>");
			out.add("    <th>#</th>");
			out.add("    <th>%</th>");
			if (drawPie) {
				out.add("    <th rowspan=\"" + (use.size() + 3) +
				          "\"><div class=\"statspiechart\" id=\"" + piechartleg + "\"></div></th>");
			}
			out.add("  </tr>");
			if (showSummary) {
				out.add("  <tr>");
				out.add("    <td class=\"" + Ressources.cssClass(Ressources
							.CSS_CLASS.STATISTICS_DESC) + "\">" + Ressources.texts.get("TXT_TOTAL") + "</td>");
				out.add("    <td class=\"" + Ressources.cssClass(Ressources.
                    			CSS_CLASS.STATISTICS_ABSOLUTE) + "\">" + total + "</td>");
				out.add("    <td class=\"" + Ressources.cssClass(Ressources
                				.CSS_CLASS.STATISTICS_PERCENT) + "\">" + decimalFormat.format(100) + "%</td>");
				out.add("  </tr>");
			}

			// Create table entries.
			AnswerCount answerCount;
			for (Iterator iterator =
		use.iterator(); iterator.hasNext(); ) {
				answerCount = (AnswerCount)iterator.next();
				absolute = answerCount.getCount();
				percent = (total == 0) ? 0 : (100.0D*absolute/total);
				out.add("  <tr>");
				out.add("    <td class=\"" + Ressources.cssClass(Ressources
							.CSS_CLASS.STATISTICS_DESC) + "\">" + answerCount.getLabel() + "</td>");
				out.add("    <td class=\"" + Ressources.cssClass(Ressources.
							CSS_CLASS.STATISTICS_ABSOLUTE) + "\">" + absolute + "</td>");
				out.add("    <td class=\"" + Ressources.cssClass(Ressources
							.CSS_CLASS.STATISTICS_PERCENT) + "\">" + decimalFormat.format(percent) + "%</td>");
				out.add("  </tr>");
			}
			out.add("  <tr>");
			out.add("    <td colspan=\"3\" style=\"height:auto;\"></td>");
			out.add("  </tr>");

			out.add("</table>");

			// Draw the pie chart.
			if (drawPie) {
			out.add("<script type=\"text/javascript\">");
			out.add("  wi_printStatsPie(\"" +
            piechartleg + "\", " + pieChartEntries + ");");
			out.add("</script>");
		}
	}

									@SneakyThrows
									private void processUserAction(HttpServletRequest request,
		HttpServletResponse response,
		LoginID id)
	{
		// Process action to create a new user.
		String parameter;
		if (request.getParameter("add") != null) {
			LoginID newUser = new LoginID();
			ResponseWriter.writeUserForm(response, newUser, null);

			return;
		}

		// Get the name of the user that was selected.
		if ((parameter = request.getParameter("selectuser")) != null &&
			(parameter.length() != 0)) {
			RessourceAccess access = resourceAccess;
			LoginID user;
			if ((user =
				access.findLogin(parameter)) == null) {
				renderUserList(response.getWriter(), (Ressources.texts.get("ERR_UNKNOWN_USER")));
			}
			else if ((!user.isAdmin()) || (id.isAdmin())) {
				if (request.getParameter("edit") != null) {
					ResponseWriter.writeUserForm(response, user,
						null);
				}
				else if (request.getParameter("delete") != null) {
					resourceAccess.removeLogin(user.getUserName());
					renderUserList(response.getWriter(),
						Ressources.texts
						.get("USER_REMOVED"));
				}
			}
			else {
				renderUserList(
					response.getWriter(),
					Ressources.texts.get("ERR_NO_PERMISSION"));
			}
		}
		else {
			renderUserList(response.getWriter(),
				Ressources.texts.get("ERR_NO_SELECTION"));
		}
	}

	private void deleteSurvey(HttpServletRequest request, LoginID id,
		PrintWriter writer, String survey)
	{
		String strLoginName = request.getParameter("name");
		String strCompanyName = request.getParameter("company");
		String strPassword = request.getParameter("password");
		LoginID deleteID = new LoginID(strCompanyName, strLoginName, strPassword);
		if (id.equals(deleteID) == false) {
			writeMessagePage(Ressources.texts.get("ERR_LOGIN_INCORRECT"),
				writer, Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.ERROR);
		}
		else if ((survey == null) || (survey.length() == 0)) {
			writeMessagePage(Ressources.texts.get("ERR_SURVEY_MISSING"), writer,
				Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.ERROR);
		}
		else {
			try {
				RessourceAccess access = resourceAccess;
				access.stopSurvey(survey);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			RessourceAccess access = resourceAccess;
			access.removeSurvey(survey);

			writeMessagePage(Ressources.texts.get("MSG_SURVEY_DELETED"), writer,
				Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);
		}
	}

		@SneakyThrows
		private String readPartText(Map<String, Part> parts, String key)
		{
			 String text = null;
		    Part part;
		    if ((part = parts.get(key)) != null) {
		      try (InputStream inputStream = part.getInputStream()) {
		        text = new String(inputStream.readAllBytes());
		      }
		    }
		    return text;
		}

		private static boolean isInsideDirectory(File base, File file) throws IOException
		{
		    return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
		}

		public static String getFileName(Part part)
		{
		    String fileName = null;
		    String[] tokens;
		    int count = (tokens =
		      part.getHeader("content-disposition").split(";")).length;
		    for (int i = 0; i < count; i++) {
		      String token;
		      if ((token = tokens[i]).trim().startsWith("filename")) {
		        fileName = token.substring(token.indexOf('=') + 1).trim().replace("\"", "");
		      }
		    }
		    return fileName;
		}

		public final boolean handleUpload(HttpServletRequest request, HttpServletResponse response)
		{
		    Map partMap = new TreeMap();

		    try {
		      for (Part part : request.getParts()) {
		        partMap.put(part.getName(), part);
		      }
		    }
			catch (Exception ex) {
			  ex.printStackTrace();
			}

		    RessourceAccess access = resourceAccess;
		    try
		    {
		      String operation = this.readPartText(partMap, FileTransferType.getParameterName());
		      Part filePart;
		      if ((operation == null) || ((filePart = (Part)partMap.get("file")) == null)) {
		        return false;
		      }
		      LoginID login = access.login(request.getParameter("company"),
		        request.getParameter("clientname"), request.getParameter("clientpass"));
		      if (login == null && (login = (LoginID) request.getSession().getAttribute("qlogin")) == null) {
		        return false;
		      }
		      String survey = readPartText(partMap, "surveyname");
		      FileTransferType uploadType = FileTransferType.fromName(operation);
		      String fileName = readPartText(partMap, "filename");
		      switch (fileTransferTypeOrdinalMap()[uploadType.ordinal()]) {
		      case 1:
		    	InputStream inputStream;
		        byte[] zipBytes = (inputStream = filePart.getInputStream()).readAllBytes();

		    	File zipFile;
		        String fileLfd = readPartText(partMap, "lfd");
		        String respondentId = readPartText(partMap, "respid");

		        zipFile = PathBuilder.build(new String[] { surveyPath, survey, String.format("%s_%s_upload.zip", new Object[] { survey, fileLfd }) });
		        if (!isInsideDirectory(PathBuilder.build(new String[] { surveyPath }), zipFile)) {
		          return false;
		        }
		        if (zipFile.exists()) {
		        	zipFile.delete();
		        }

		        PrintWriter writer = response.getWriter();

		        try
		        {
		          try (FileOutputStream stream = new FileOutputStream(zipFile)) {
		            stream.write(zipBytes);
		          }
		          boolean valid = access.importRespondentUpload(survey, respondentId, fileLfd, zipFile);
		          writer.write(valid ? "valid" : "invalid");
		        }
		        catch (Exception e)
		        {
		          writer.write("invalid");
		          e.printStackTrace();
		        }

		        if (zipFile.exists()) {
		          zipFile.delete();
		        }
		        break;
		      case 3:
			    byte[] resourceBytes = (inputStream = filePart.getInputStream()).readAllBytes();
		        fileName = getFileName(filePart);
		        access.uploadResource(survey, fileName, resourceBytes);
		        break;
		      case 4:
			    byte[] rfileBytes = (inputStream = filePart.getInputStream()).readAllBytes();
		        fileName = getFileName(filePart);
		        access.uploadDataFile(survey, fileName, rfileBytes);
		        break;
		      case 5:
		        String strSaveSettings = readPartText(partMap, "backup");
		        boolean boolSaveSettings = (strSaveSettings != null) && (strSaveSettings.equals("backup"));

		        // Store the file.
		        InputStream is = filePart.getInputStream();
		        File mlangFile = PathBuilder.build(new String[] { this.surveyPath, fileName });

		        // Prefix the file name with underscores until it is unused.
		        while (mlangFile.exists()) {
		          fileName = "_" + fileName;
		          mlangFile = PathBuilder.build(new String[] { this.surveyPath, fileName });
		        }
		        if (!isInsideDirectory(PathBuilder.build(new String[] { this.surveyPath }), mlangFile)) {
		          return false;
		        }

		        boolean copyOk = true;
		        if (!FileUtils.writeToFile(mlangFile, is, (Long) null)) {
		          if (!mlangFile.delete()) {
		            access.log(LOGLEVEL.WARNING,
		              "Couldn't delete " + mlangFile.getAbsolutePath());
		          }
		          copyOk = false;
		        }
		        if (copyOk) {
		          copyOk = access.importSurvey(null, mlangFile, survey, boolSaveSettings);
		        }

		        SurveySettings envelopeSettings;
		        List clients;
		        if ((!login.isAdmin()) && (
		          (envelopeSettings = access.getSurveySettings(survey)) != null) &&
		          (!(clients = envelopeSettings.getUsers()).contains(login.getUserName()))) {
		          clients.add(login.getUserName());
		          access.saveSurveySettings(survey, envelopeSettings);
		        }

		        response.getWriter().write(copyOk ? "valid" : "invalid");
		        break;
		      default:
		        return false;
		      }

		      return true;
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		    return false;
		  }
	private Worker backgroundWorker = null;

	public final void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		long ms = System.currentTimeMillis();
		if(!maintenanceStatus.isOnline()) {
			PrintWriter out = response.getWriter();
			HtmlBuffer txt = getPrimaryAccess().readTemplate(null, "maintenance.html");
			if(txt==null) {
				writeMessagePage(
					Ressources.createTag(Ressources.DOM_ELEMENT.DIV, Ressources.texts.get("MSG_MAINTENANCE"), Ressources.CSS_CLASS.ERROR_MSG),
					out, 
					Ressources.PAGE.ADMINTEMPL, 
					Ressources.MSG_TYPE.INFO
				);
				return;
			} else {
				txt.writeTo(out);
				return;
			}
		}
		// login by api key, login parameters or the session
		LoginID l = null;
		RessourceAccess access = getPrimaryAccess();
		String apiKey = request.getParameter("apiAccessKey");
		if(!EmptyChecks.isEmpty(new String[] {apiKey})) {
			if((l = access.loginByApiKey(apiKey)) != null) {
				request.getSession().setAttribute("qlogin", l);
				access.log(LOGLEVEL.INFO, String.format("%s/%s logged in by API key", l.getCompany(), l.getName()));
			} else {
				access.log(LOGLEVEL.INFO, "Invalid ApiAccessKey login");
			}
		}
		String lcompany = null;
		if(l == null && (lcompany = request.getParameter("lcompany")) != null) {
			l = login(lcompany, request.getParameter("lname"), request.getParameter("lpass"), access);
		}
		String clientCompany = null;
		if(l == null && (clientCompany = request.getParameter("company")) != null) {
			l = login(clientCompany, request.getParameter("clientname"), request.getParameter("clientpass"), access);
		}
		if(l == null) {
			l = (LoginID) request.getSession().getAttribute("qlogin");
		}
		String client = null;
		if((client = request.getParameter("client")) != null && client.equals("webcati")) {catiClient.handleRequest(request, response, l);return;}
		if(client != null && client.equals("emaildispatcher")) {mailDispatcher.handleRequest(request, response, l);return;}
		String param = request.getParameter("action");
		SERVLET_ACTION found = actionsByName.get(param);
		SERVLET_ACTION action = found == null ? SERVLET_ACTION.unknown : found;
		if(StyleConfig.isActionFilterEnabled() && ActionFilter.handle(action, request, response)) {return;}
		if(StyleConfig.isJsonMode() && (action==SERVLET_ACTION.changelang || action==SERVLET_ACTION.next || action==SERVLET_ACTION.startsurvey)) {response.setContentType("application/json");}
		// the switch codes map each SERVLET_ACTION to its case number
		switch(servletActionSwitchTable()[action.ordinal()]) {
			case 24:
			uploadMedia(request, response);return;
			case 25:
			reopenCase(request, response, response.getWriter());return;
			case 37: {
				String survey = request.getParameter("survey");
				String lfd = request.getParameter("lfd");
				String openq = request.getParameter("openq");
				if(!EmptyChecks.isEmpty(new String[] {survey}) && !EmptyChecks.isEmpty(new String[] {lfd})
						&& !EmptyChecks.isEmpty(new String[] {openq})) {
					boolean deleted = getPrimaryAccess().deleteUploads(survey, lfd, openq);
					if(deleted) {
						CaseView view = openInterview(request, response);
						QuestionElement element = null;
						if(view != null) {
							element = view.getNavigator().getQuestion(openq);
						}
						if(element != null && element instanceof OpenQuestion) {
							element.reset();
						}
					}
					ResponseWriter.sendJson(response, Boolean.valueOf(deleted));
					return;
				}
				ResponseWriter.sendJson(response, Boolean.valueOf(false));
				return;
			}
			case 71: {
				FeedbackResponse feedbackResponse = new FeedbackResponse();
				if(!isMultipartRequest(request)) {
					feedbackResponse.setMessage(Ressources.texts.get("TXT_FEEDBACK_ERROR")+" (!multipart)");
					ResponseWriter.sendJson(response, feedbackResponse);
					return;
				}
				Part part = getFirstUploadedPart(request);
				if(part == null) {
					feedbackResponse.setMessage(Ressources.texts.get("TXT_FEEDBACK_ERROR")+" (!file)");
					ResponseWriter.sendJson(response, feedbackResponse);
					return;
				}
				String survey = request.getParameter("survey");
				String lfd = request.getParameter("lfd");
				String screen = request.getParameter("screen");
				String resolution = request.getParameter("resolution");
				String msg = request.getParameter("msg");
				if(!EmptyChecks.isEmpty(new String[] {survey}) && !EmptyChecks.isEmpty(new String[] {lfd})
						&& !EmptyChecks.isEmpty(new String[] {screen})
						&& !EmptyChecks.isEmpty(new String[] {msg})) {
					InputStream stream = null;
					try {
						stream = part.getInputStream();
					} catch(IOException ex) {}
					if(stream == null) {
						feedbackResponse.setMessage(Ressources.texts.get("TXT_FEEDBACK_ERROR")+" (!is)");
						ResponseWriter.sendJson(response, feedbackResponse);
						return;
					}
					Feedback feedback = new Feedback();
					feedback.setSurvey(survey);
					feedback.setLfd(lfd);
					feedback.setScreen(screen);
					feedback.setResolution(resolution);
					feedback.setMessage(msg);
					feedback.setClient(SurveyServlet.getClientInfo(request));
					if(!resourceAccess.writeFeedback(feedback, stream)) {
						feedbackResponse.setMessage(Ressources.texts.get("TXT_FEEDBACK_ERROR")+" (!writeFeedback)");
						ResponseWriter.sendJson(response, feedbackResponse);
						return;
					}
					feedbackResponse.setSuccess(true);
					feedbackResponse.setMessage(Ressources.texts.get("TXT_FEEDBACK_SUCCESS"));
					ResponseWriter.sendJson(response, feedbackResponse);
					return;
				}
				feedbackResponse.setMessage(Ressources.texts.get("TXT_FEEDBACK_ERROR")+" (!params)");
				ResponseWriter.sendJson(response, feedbackResponse);
				return;
			}
			case 96:
			handleNext(request, response, response.getWriter(), false);return;
			case 98:
			response.getWriter().write("success");return;
			case 99: {
				String survey = request.getParameter("survey");
				String lfd = request.getParameter("lfd");
				if(EmptyChecks.isEmpty(new String[] {survey}) || EmptyChecks.isEmpty(new String[] {lfd})) {
					response.getWriter().write("Invalid request: Bad parameter survey, lfd or url.");
					return;
				}
				LoginID login = null;
				if((login = login(request.getParameter("lcompany"), request.getParameter("lname"), request.getParameter("lpass"), getPrimaryAccess()))!=null) {
					if(!login.hasRight(USERRIGHT.exportdata)) {
						response.getWriter().write("Your login is missing permissions to do this.");
						return;
					}
					lfd = CaseKeys.resolve(lfd, survey);
				}
				String localUrl = String.format("%s?action=startreadonly&survey=%s&lfd=%s", request.getRequestURL().toString(), survey, lfd);
				String filename = stripLfdSuffix(lfd);
				List<String> fails = new LinkedList<String>();
				if(resolveReadOnlyLfd(survey, filename, fails)==null) {for(String m:fails) {response.getWriter().write(m);}return;}
				File tmp = getPrimaryAccess().createTempFolder(String.format("_cap-%s-%s", survey, filename));
				File log = new File(binPath+"/robot.log");
				File page = null;
				if((page = getPrimaryAccess().captureScreenshot(localUrl, tmp, 100, 1280))!=null && page.exists()) {
					sendFileAttachment(response, page, page.getName());
					FileUtils.deleteTree(page);
					return;
				}
				if(log.exists()) {
					sendFileAttachment(response, log, log.getName());
					return;
				}
				sendDownloadError(response);
				return;
			}
			case 100:
			generatePdfDownload(request, response);return;
			case 105: {
				String survey = request.getParameter("survey");
				String name = request.getParameter("name");
				String listParam = request.getParameter("param");
				String input = request.getParameter("input");
				boolean matchFromLineStart = request.getParameter("matchFromLineStart") != null;
				Integer value = null;
				try {
					value = Integer.parseInt(request.getParameter("value"));
				} catch(NumberFormatException ex) {}
				if(!EmptyChecks.isEmpty(new String[] {survey}) && !EmptyChecks.isEmpty(new String[] {name})) {
					Datalist datalist = getPrimaryAccess().getDatalist(datalists, survey, name);
					if(datalist == null) {
						ResponseWriter.sendJson(response, new LinkedList());
						return;
					}
					datalist.setMatchFromLineStart(matchFromLineStart);
					if(!EmptyChecks.isEmpty(new String[] {input})) {
						ResponseWriter.sendJson(response, datalist.search(listParam, input.toLowerCase()));
						return;
					}
					if(value != null) {
						ResponseWriter.sendJson(response, datalist.getByValue(value));
						return;
					}
					ResponseWriter.sendJson(response, new LinkedList());
					return;
				}
				ResponseWriter.sendJson(response, new LinkedList());
				return;
			}
			case 106:
			suggest(request, response);return;
			case 107:
			writeAutocomplete(request, response);return;
			case 116:
			reviveCase(request, response.getWriter(), false);return;
			case 137:
			reviveCase(request, response.getWriter(), true);return;
			case 138:
			startSurvey(request, response, response.getWriter());return;
			default:
			break;
		}
		boolean rightToAccess = true;
		if(adminSecureOnly) {rightToAccess = request.isSecure();}
		if(!rightToAccess) {ResponseWriter.sendError(response, Ressources.texts.get("ERR_SSL"));return;}
		String survey = request.getParameter("survey");
		switch(servletActionSwitchTable()[action.ordinal()]) {
			case 31:
			reportHandler.handleRequest(request, response, l);return;
			case 46: {
				String fn = request.getParameter("filename");
				if(EmptyChecks.isEmpty(new String[] {fn})) {sendDownloadError(response);return;}
				File downloadFolder = new File(documentRoot+"/tmp_download");
				File temp = new File(documentRoot+"/tmp_download"+"/"+fn);
				if(!temp.getCanonicalPath().startsWith(downloadFolder.getCanonicalPath()+File.separator)) {sendDownloadError(response);return;}
				if(!temp.exists()) {sendDownloadError(response);return;}
				try {
					sendFileAttachment(response, temp, fn);
				} catch(IOException ex) {
					ex.printStackTrace();
					return;
				} finally {
					temp.delete();
				}
				return;
			}
			case 81: {
				PrintWriter out = response.getWriter();
				DecimalFormat form = new DecimalFormat("0.00");
				String msg = "OK ";
				msg+=" release=2812";
				msg+=" | interviews_total="+caseRegistry.getTotalInterviews();
				msg+=" interviews_current="+caseRegistry.getCurrentInterviews();
				Runtime r = Runtime.getRuntime();
				double total = r.totalMemory()/(1024D*1024D);
				double unused = r.freeMemory()/(1024D*1024D);
				double used = total-unused;
				msg+=" mem_total="+form.format(total)+"M";
				msg+=" mem_free="+form.format(unused)+"M";
				msg+=" mem_used="+form.format(used)+"M";
				long t2 = System.currentTimeMillis();
				msg+=" response_millis="+(t2-ms);
				out.println(msg.replaceAll(",", "."));
				return;
			}
			case 91: {
				String comp = request.getParameter("company");
				String user = request.getParameter("name");
				String pass = request.getParameter("password");
				if(loginObserver.isBlocked(comp, user)) {
					resourceAccess.log(LOGLEVEL.INFO, String.format("%s/%s login blocked", comp, user));
					String backLink = "<a href=\""+actionUrl+"?survey="+URLEncoder.encode(String.valueOf(survey), "UTF-8")+"&action=login"+"\">"+Ressources.texts.get("BUTTON_BACK")+"</a>";
					writeMessagePage(Ressources.texts.get("LOGIN_MISTRIALS") + "<br><br>" + backLink, response.getWriter(), Ressources.PAGE.ADMINTEMPL, Ressources.MSG_TYPE.ERROR);
					return;
				}
				LoginID login = loginWithRequest(comp, user, pass, request, getPrimaryAccess());
				if(login==null) {
					loginObserver.addFailedLogin(comp, user);
					String backLink = "<a href=\""+actionUrl+"?survey="+URLEncoder.encode(String.valueOf(survey), "UTF-8")+"&action=login"+"\">"+Ressources.texts.get("BUTTON_BACK")+"</a>";
					writeMessagePage(Ressources.texts.get("MSG_INVALID_LOGIN") + "<br><br>" + backLink, response.getWriter(), Ressources.PAGE.ADMINTEMPL, Ressources.MSG_TYPE.ERROR);
					return;
				}
				writeAdminMenu(request, login, response.getWriter(), survey);
				return;
			}
			case 93:
			writeLoginForm(request, response.getWriter());return;
			case 126:
			actionHandler.sendServiceStatus(response);return;
			default:
			break;
		}
		if(l==null) {
			try {
				PayloadLogin loginData = EmptyChecks.fromJson(request.getReader(), PayloadLogin.class);
				l = login(loginData.getCompany(), loginData.getName(), loginData.getPassword(), getPrimaryAccess());
			} catch(Exception ex) {}
		}
		if(l==null) {
			writeMessagePage(Ressources.texts.get("ERR_SESSION_TIMEOUT"), response.getWriter(), Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);return;
		}
		switch(servletActionSwitchTable()[action.ordinal()]) {
			case 3:
			writeAdminMenu(request, l, response.getWriter(), survey);return;
			case 4:
			handleSurveyAction(request, l, response);return;
			case 94: {
				PrintWriter out = response.getWriter();
				request.getSession().removeAttribute("qlogin");
				writeLoginForm(request, out);return;
			}
			case 104:
			actionHandler.handleSessionRequest(request, response);return;
			default:
			break;
		}
		if(l.hasRight(USERRIGHT.usecapi)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 84:
				actionHandler.sendCapiSurvey(response, survey);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.viewreporting)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 55:
				actionHandler.editCase(request, response, l, survey);return;
				case 57:
				actionHandler.editDeletedNative(request, response, l, survey);return;
				case 59:
				actionHandler.editNative(request, response, l, survey);return;
				case 78: {
					PrintWriter output = response.getWriter();
					String survId = request.getParameter("survey");
					String formName = request.getParameter("document");
					String filterName = request.getParameter("datafile");
					String fileId = request.getParameter("cnd");
					String lang = request.getParameter("languagefile");
					String tablesearch = request.getParameter("additionalvars");
					if(survId!=null && formName!=null) {
						HtmlBuffer buffer = jsonCreator.createDocument(survId, formName, filterName, fileId, tablesearch, lang, l);
						if(buffer!=null) {
							buffer.writeTo(output);
							return;
						}
						output.println("invalid");
					}
					return;
				}
				case 87:
				actionHandler.showReport(request, response, l, survey, null);return;
				case 124:
				actionHandler.exportReport(request, response, survey, true);return;
				case 131: {
					List<String> result = new LinkedList<String>();
					String tabletype = request.getParameter("tabletype");
					GTC_RESULT resultType = null;
					try {
						resultType = GTC_RESULT.valueOf(tabletype);
					} catch(Exception ex) {
						result.add(Ressources.texts.get("ERR_UNKNOWN_GTC_TABLE_TYPE"));
					}
					File folder = getPrimaryAccess().getTableFolder(survey, l.getAccount());
					File download = null;
					if(resultType != null) {
						download = getPrimaryAccess().createGtcTable(survey, folder, resultType, result);
					}
					if(!result.isEmpty()) {
						HtmlBuffer buffer = new HtmlBuffer();
						buffer.append(groupDivOpen());
						buffer.appendAll(result);
						buffer.append(groupDivClose());
						Template viewTemplate = new Template(getPrimaryAccess().readTemplate(null, "gui/emptyqpage.html"));
						DataEntityCollection dataFile = new DataEntityCollection();
						dataFile.add(new DataEntity("@content", buffer.toString()));
						dataFile.add(new DataEntity("@dummy", ""));
						viewTemplate.fill(dataFile).writeTo(response.getWriter());
						return;
					}
					if(download != null && download.exists()) {
						switch(gtcResultOrdinalMap()[resultType.ordinal()]) {
							case 1: {
								HtmlBuffer buffer = new HtmlBuffer();
								buffer.load(download.getAbsolutePath(), "UTF-8");
								buffer.writeTo(response.getWriter());
								download.delete();
								return;
							}
							case 2:
							case 3:
							sendFileAttachment(response, download, download.getName());
							download.delete();
							return;
							case 4:
							sendPdfFile(response, download);
							download.delete();
							break;
							default:
							break;
						}
					}
					return;
				}
				case 133:
				actionHandler.exportReport(request, response, survey, false);return;
				case 142:
				renderSurveyOverview(request, l, response.getWriter(), survey);return;
				case 143: {
					PrintWriter out = response.getWriter();
					HtmlBuffer output = new HtmlBuffer();
					output.append(groupDivOpen());
					output.append("<h1>"+Ressources.texts.get("TITLE_STATISTICS")+" ("+escapeHtml(survey)+")</h1>");
					HtmlBuffer data = getPrimaryAccess().readStatistics(survey);
					if(data==null) {
						output.writeTo(out);
						return;
					}
					ReportingConfig config = getPrimaryAccess().getReportingConfig(survey);
					if(config==null) {
						output.append(String.format("%s [%s]", Ressources.texts.get("ERR_READ_FILE"), "reporting.json"));
						output.writeTo(out);
						return;
					}
					SurveyStats stats = new SurveyStats(config);
					stats.evaluate(data);
					int total = stats.getOverviewTotal();
					Iterator codes = stats.getOverview();
					buildStatisticsTable(Ressources.texts.get("STAT_OVERVIEW"), codes, total, output, false);
					total = stats.getCancelledTotal();
					codes = stats.getCancelled();
					buildStatisticsTable(Ressources.texts.get("STAT_CANCELLED_AFTER_Q"), codes, total, output, true);
					total = stats.getCompletedTotal();
					codes = stats.getCompleted();
					buildStatisticsTable(Ressources.texts.get("STAT_COMPLETED_AFTER_Q"), codes, total, output, true);
					output.append(groupDivClose());
					output.writeTo(out);
					return;
				}
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.editquota)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 26:
				updateQuotas(request, response.getWriter(), l, survey);return;
				case 61:
				handleVariableEdit(request, response, l, survey);return;
				case 114:
				resetQuotas(request, response.getWriter(), l, survey);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.createsurvey)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 34:
				actionHandler.createSurvey(request, response, l, true);return;
				case 89:
				actionHandler.importSurvey(request, response, l);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.editdatasets)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 35:
				actionHandler.deleteCase(request, response, l, survey);return;
				case 36:
				actionHandler.deleteCases(request, response, l, survey);return;
				case 112:
				actionHandler.updateCases(request, response, l, survey);return;
				case 123:
				actionHandler.saveVariable(request, response, l, survey);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.exportdata)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 45:
				case 69:
				actionHandler.exportData(request, response, l, survey, true, false);return;
				case 66:
				actionHandler.exportDataExtended(request, response, l, survey, true, false, true);return;
				case 67: {
					String surveyId = request.getParameter("survey");
					List<String> messages = new LinkedList<String>();
					CaseView frame = createFrame(request, surveyId, null, null, false);
					Navigator navigator = frame.getNavigator();
					File iaddr = getPrimaryAccess().createAddressFile(surveyId, navigator, messages);
					if(iaddr==null) {
						File zipError = new File(documentRoot+"/"+new Date().getTime()+".error");
						HtmlBuffer buffer = new HtmlBuffer(messages.toArray(new String[messages.size()]));
						try {
							buffer.save(zipError.getAbsolutePath());
						} catch (IOException ex) {
							getPrimaryAccess().log(LOGLEVEL.ERROR, "Couldn't write content to download error file "+zipError.getAbsolutePath());
						}
						if(zipError.exists()) {
							try {sendFileAttachment(response, zipError, zipError.getName());} catch (IOException ex) {getPrimaryAccess().log(LOGLEVEL.ERROR,"Couldn't stream download error file.");}
							if(zipError.exists() && !zipError.delete()) {getPrimaryAccess().log(LOGLEVEL.ERROR, "Couldn't delete error file "+zipError.getAbsolutePath()+".");}
						}
						return;
					}
					try {sendFileAttachment(response, iaddr, iaddr.getName());}
					catch(IOException ex) {getPrimaryAccess().log(LOGLEVEL.ERROR, "Couldn't stream iAddresses "+iaddr.getAbsolutePath());}
					finally {
						try {
							FileUtils.deleteTree(iaddr);
						} catch(FileNotFoundException ex) {
							getPrimaryAccess().log(LOGLEVEL.ERROR, "Couldn't delete iAddresses "+iaddr.getParentFile().getAbsolutePath());
						}
					}
					return;
				}
				case 75:
				actionHandler.getCaseId(request, response, l, survey);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.viewserverstatus)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 73:
				freezeInterviews(request, response.getWriter());return;
				case 80:
				writeCobrowseContent(request, response.getWriter(), survey);return;
				case 127:
				actionHandler.sendServerStatus(response, l);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.editusers)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 63:
				processUserAction(request, response, l);return;
				case 121:
				saveUser(request, response, l);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.translate)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 41:
				actionHandler.downloadTranslation(request, response, l, survey);return;
				case 120:
				actionHandler.uploadTranslation(request, response, l, survey);return;
				default:
				break;
			}
		}
		if(StyleConfig.isRefreshNeeded()) {StyleConfig.refresh();}
		if(l.hasRight(USERRIGHT.editsurvey)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 2:
				writeQuotaUploadForm(response.getWriter(), survey);return;
				case 5:
				handleAndroidImport(request, response.getWriter(), survey);return;
				case 6:
				handleAppReset(response.getWriter());return;
				case 7:
				handleDeleteSurvey(response.getWriter(), survey);return;
				case 8:
				handleLicenseKey(request, response.getWriter());return;
				case 9:
				sendArchivedNotice(response, l, survey);return;
				case 10:
				actionHandler.setAutostartAppBlock(request, response, survey, false);return;
				case 11:
				actionHandler.setAutostartAppBlock(request, response, survey, true);return;
				case 12:
				actionHandler.setAutostartNetBlock(request, response, survey, false);return;
				case 13:
				actionHandler.setAutostartNetBlock(request, response, survey, true);return;
				case 27:
				case 29:
				case 47:
				case 52:
				case 74:
				case 88:
				case 113:
				case 132:
				case 148:
				case 149:
				case 152:
				actionHandler.handleEditAction(action, request, response, survey, l);return;
				case 28:
				writeScriptCheck(request, response.getWriter(), survey);return;
				case 30:
				actionHandler.clearOwner(request, response, l, survey);return;
				case 32:
				getPrimaryAccess().countQuotas(l, survey);
				renderQuotas(response.getWriter(), l, survey);return;
				case 33:
				sendLanguageFile(request, response, l, survey);return;
				case 38:
				deleteSurvey(request, l, response.getWriter(), survey);return;
				case 42:
				sendArchive(response, survey);return;
				case 43:
				sendBackup(request, response, survey);return;
				case 44:
				actionHandler.sendSurveyFiles(response, survey, true);return;
				case 49:
				actionHandler.downloadQuota(response, l, survey);return;
				case 53:
				sendSurveyLog(response, survey);return;
				case 54:
				actionHandler.downloadVarinc(request, response, survey);return;
				case 56:
				actionHandler.sendSurveyFiles(response, survey, false);return;
				case 58:
				actionHandler.editFeedback(request, response, survey);return;
				case 62:
				actionHandler.editReporting(request, response, l, survey);return;
				case 64:
				actionHandler.editVarinc(request, response, survey);return;
				case 65:
				sendExpandedScript(response, l, survey);return;
				case 68:
				actionHandler.exportJson(request, response, l, survey);return;
				case 70:
				actionHandler.exportSurvey(request, response, l, survey);return;
				case 72:
				writeFileMenu(survey, response.getWriter(), "");return;
				case 76:
				sendImage(request, response, survey);return;
				case 77:
				sendAndDeleteFile(request, response, survey);return;
				case 79:
				sendCaseHistoryLog(response, l, survey);return;
				case 83:
				actionHandler.sendSurveyLog(response, survey);return;
				case 86:
				actionHandler.uploadGtcFile(request, response, survey);return;
				case 95:
				actionHandler.makeOwner(request, response, l, survey);return;
				case 97:
				openFileOnDesktop(request, response, survey);return;
				case 101:
				renderPrintFeedbackPage(response, survey);return;
				case 102:
				sendRobotCapture(request, response, survey);return;
				case 103:
				renderPrintPage(request, response, survey);return;
				case 108:
				actionHandler.rebuildColmap(request, response, survey);return;
				case 109:
				actionHandler.exportData(request, response, l, survey, false, true);return;
				case 111:
				actionHandler.rebuildVarinc(request, response, survey);return;
				case 117:
				handleFileEdit(request, response.getWriter(), survey);return;
				case 118:
				actionHandler.saveReporting(request, response, l, survey);return;
				case 119:
				actionHandler.saveReportingVisibility(request, response, l, survey);return;
				case 122:
				saveSettings(request, response, l, survey);return;
				case 125:
				writeServerUploadPage(request, l, response.getWriter(), survey);return;
				case 129:
				editSurveySettings(request, response, l, survey);return;
				case 134:
				renderQuotas(response.getWriter(), l, survey);return;
				case 135:
				actionHandler.setAppBlock(request, response, survey, true);return;
				case 136:
				actionHandler.setNetBlock(request, response, survey, true);return;
				case 140:
				actionHandler.setAppBlock(request, response, survey, false);return;
				case 141:
				actionHandler.setNetBlock(request, response, survey, false);return;
				case 147:
				actionHandler.uploadColmap(request, response, survey);return;
				case 150:
				importQuotas(request, response.getWriter(), l, survey);return;
				case 151:
				actionHandler.showUserAssign(request, response, l, survey);return;
				default:
				switch(servletActionSwitchTable()[action.ordinal()]) {
					case 1:
					actionHandler.addLanguage(request, response, survey, l);return;
					case 39:
					actionHandler.deleteTranslation(request, response, survey, l);return;
					case 48:
					actionHandler.downloadNativeLang(request, response, survey, l);return;
					case 60:
					actionHandler.editNativeLang(request, response, survey, l);return;
					case 90:
					actionHandler.importTranslation(request, response, survey, l);return;
					case 92:
					actionHandler.lang2Lrs(request, response, survey, l);return;
					case 110:
					actionHandler.rebuildNativeLang(request, response, survey, l);return;
					case 128:
					actionHandler.setLanguageSwitches(request, response, survey, l);return;
					case 130:
					actionHandler.setTranslators(request, response, survey, l);return;
					case 144:
					actionHandler.showTranslation(response, survey, l);return;
					case 145:
					actionHandler.translation2Lrs(request, response, survey, l);return;
					default:
					break;
				}
				break;
			}
		}
		if(l.hasRight(USERRIGHT.license)) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 40:
				actionHandler.handleLicense(request, response);return;
				default:
				break;
			}
		}
		if(l.isAdmin()) {
			switch(servletActionSwitchTable()[action.ordinal()]) {
				case 50:
				writeHandlerOutput(response);return;
				case 51:
				sendServerLog(response);return;
				case 82:
				actionHandler.sendAdminInfo(response);return;
				default:
				break;
			}
		}
		ResponseWriter.sendError(response, Ressources.texts.get("MSG_FUNCTION_DISABLED"));
	}
	
	private static int[] driverOrdinals;

	private CaseView openInterview(HttpServletRequest request, HttpServletResponse response) {
		String sessionId = request.getSession().getId();
		String survey = request.getParameter("survey");
		String respid = request.getParameter("respid");
		String lfd = request.getParameter("lfd");
		if (!EmptyChecks.isEmpty(survey) && !EmptyChecks.isEmpty(respid) && !EmptyChecks.isEmpty(lfd)) {
			CaseView view = null;
			RessourceAccess access = this.resourceAccess;

			try {
				this.acquireCaseLock(survey, lfd);
				RequestContext requestContext = new RequestContext(request);
				SortDefinition sortDefinition = new SortDefinition(requestContext);
				view = this.caseRegistry.getOpenCase(survey, lfd, sessionId);
				if (view != null) {
					;
				} else {
					CaseRecord record;
					if ((record = access.loadCase(survey, respid, lfd, false, true)) != null) {
						Token[] tokens;
						int numKeys = (tokens = Token.tokenize(record.getKeyDefinition())).length;
						String[] keys = new String[numKeys];

						for (int counter = 0; counter < numKeys; counter++) {
							Token token = tokens[counter];
							keys[counter] = token.getText();
						}

						view = this.renderPage(request, response, survey, respid, lfd, sessionId, keys,
								record.getValueString());
						if (view != null) {
							loadRegistered(view, record, sortDefinition, true);
							quabedex.base.Navigator navigator = view.getNavigator();
							navigator.initCase(requestContext, true, true);
							RessourceAccess targetAccess = this.getAccessForCase(navigator);
							targetAccess.registerOpenCase(survey, view.getCaseKey());
							Screen screen;
							if ((screen = navigator.getScreen(view.getScreenName())) != null) {
								screen.onEnter();
							}
						}

						return view;
					}
				}

				return view;
			} catch (Exception e1) {
				access.logSurvey(LOGLEVEL.ERROR, survey,
						"Unexpected exception occured during SurveyServer.openInterview(). See application server console logs for details.");
				System.out.println(Ressources.timestampFormat.format(new Date()));
				e1.printStackTrace();
				return view;
			} finally {
				this.releaseCaseLock(survey, lfd);
			}
		} else {
			return null;
		}
	}

	/**
	 * loads a stored case into its newly registered view (and with restore puts it on its position); a view whose
	 * loading fails leaves the registry again, so that it never stores a blank case over the stored one
	 */
	private void loadRegistered(CaseView view, StoredCase stored, SortDefinition sortDefinition, boolean restore) {
		try {
			view.load(stored, sortDefinition);
			if (restore) {
				view.restore();
			}
		} catch (RuntimeException e) {
			caseRegistry.unregister(view);
			throw e;
		}
	}

	private void handleNext(HttpServletRequest request, HttpServletResponse response, PrintWriter writer, boolean filePost) {
		RequestContext requestContext = new RequestContext(request);
		DatabaseAccess databaseAccess = new DatabaseAccess();
		SortDefinition sortDefinition = new SortDefinition(requestContext);
		String surveyName = request.getParameter("survey");
		String respid = request.getParameter("respid");
		String lfd = request.getParameter("lfd");
		String sessionId = request.getSession().getId();
		int direction = 1;
		if (!EmptyChecks.isEmpty(request.getParameter("qback"))) {
			direction = 2;
		} else if (!EmptyChecks.isEmpty(request.getParameter("qcancel"))) {
			direction = 3;
		}

		RessourceAccess targetAccess = this.getAccessForSurvey(surveyName);
		RessourceAccess serverAccess = this.resourceAccess;

		try {
			this.acquireCaseLock(surveyName, lfd);
			CaseView caseView;
			SurveySettings settings;

			if ((caseView = this.caseRegistry.getOpenCase(surveyName, lfd, sessionId)) != null) {
				;
			} else if ((settings = serverAccess.getSurveySettings(surveyName)) != null && settings.isActive()) {
				if (!this.isMixedModeAllowed(targetAccess, surveyName, respid)) {
					this.sendStartResult(request, respid, "0", surveyName, writer, sortDefinition, sessionId,
							databaseAccess, requestContext, SURVEYSTARTRESULT.badmixedmode);
					return;
				}

				SURVEYSTARTRESULT startResult;
				if ((startResult = this.checkStartPassword(request, targetAccess, surveyName, respid)) != null) {
					this.sendStartResult(request, respid, "0", surveyName, writer, sortDefinition, sessionId,
							databaseAccess, requestContext, startResult);
					return;
				}

				CaseRecord record;
				// only a case a start of the id would take up: a running one, a broken-off one with a licence
				if ((record = serverAccess.loadCase(surveyName, respid, lfd, false, true)) != null
						&& record.getState() != IDSTATE.active && (record.getState() != IDSTATE.cancelled || !this.licenseValid)) {
					this.sendStartResult(request, respid, "0", surveyName, writer, sortDefinition, sessionId, databaseAccess, requestContext,
							record.getState() == IDSTATE.cancelled ? SURVEYSTARTRESULT.demoversion : SURVEYSTARTRESULT.idclosed);
					return;
				}
				if (record != null) {
					Token[] tokens;
					int numKeys = (tokens = Token.tokenize(record.getKeyDefinition())).length;
					String[] keys = new String[numKeys];

					for (int counter = 0; counter < numKeys; counter++) {
						Token token = tokens[counter];
						keys[counter] = token.getText();
					}

					caseView = this.renderPage(request, response, surveyName, respid, lfd, sessionId, keys, record.getValueString());
					if (caseView == null) {
						return;
					}

					loadRegistered(caseView, record, sortDefinition, true);
					quabedex.base.Navigator navigator = caseView.getNavigator();
					navigator.initCase(requestContext, true, true);
					RessourceAccess navigatorAccess = this.getAccessForCase(navigator);
					navigatorAccess.registerOpenCase(surveyName, caseView.getCaseKey());
					Screen screen;
					if ((screen = navigator.getScreen(caseView.getScreenName())) != null) {
						screen.onEnter();
					}
				}
			}

			if (caseView != null) {
				String file;
				quabedex.base.Navigator navigator = caseView.getNavigator();
				((ActionElement) navigator.getVariable("_cancel")).setArgs(new ActionArgs());
				if (navigator.getCurrentScreenValue() != null) {
					caseView.writeCurrent(writer, databaseAccess, requestContext);
				} else if (filePost) {
					// changelang: the language (lang) of the survey's language file
					file = request.getParameter("lang");
					caseView.writeFile(file, writer);
				} else if (direction == 1) {
					caseView.next(writer, sortDefinition, databaseAccess, requestContext);
				} else if (direction == 2) {
					caseView.back(writer, sortDefinition, databaseAccess, requestContext);
				} else if (direction == 3) {
					file = null;
					int cancel = 1;
					if ((file = request.getParameter("cancelmenu")) != null) {
						cancel = BlockParser.toInt(file);
					}

					if (cancel == 99999) {
						String cancelActionId = null;
						Screen screen = navigator.getScreen(cancelActionId = navigator.getCurrentScreen());
						ChangeSet cancelChangeSet;
						(cancelChangeSet = new ChangeSet()).reload = false;
						cancelChangeSet.replace = false;
						QviewElement cancelElement;
						String elementId = (cancelElement = caseView.getCurrentElement()).getId();
						cancelChangeSet.changes.add(new ChangeEntry(elementId, (byte) 2, cancelActionId));
						screen.applyChanges(cancelChangeSet, writer);
					} else {
						((ActionElement) navigator.getVariable("_cancel")).setArgs(new ActionArgs(cancel));
						caseView.writePage(true, null, true, true, true, false, writer);
					}
				}
			} else {
				this.startSurvey(request, response, writer);
			}
		} catch (CatiRequestFailedException e1) {
			Navigator navigator = e1.getNavigator();
			this.baseContext.writeError(writer, navigator, e1.getDetails());
			navigator.logError(e1.getMessage());
			CatiErrors.report(e1);
		} catch (Exception e1) {
			serverAccess.logSurvey(LOGLEVEL.ERROR, surveyName,
					"Unexpected exception occured during SurveyServer.handleNext(). See application server console logs for details.");
			System.out.println(Ressources.timestampFormat.format(new Date()));
			e1.printStackTrace();
		} finally {
			this.releaseCaseLock(surveyName, lfd);
		}

	}

	public final void addUsage(String deviceId, String surveyName, String caseNumberStr, double duration, boolean canceled) {
		if (this.company != null) {
			long caseNumber = 0L;

			try {
				caseNumber = Long.parseLong(caseNumberStr);
			} catch (NumberFormatException e1) {
				RessourceAccess serverAccess = this.resourceAccess;
				String logMessage = "addUsage() invalid casenumber: %s in %s";
				serverAccess.log(LOGLEVEL.ERROR, String.format(logMessage, caseNumberStr, surveyName));
				return;
			}

			QCase caseRecord;
			(caseRecord = new QCase(caseNumber)).setCanceled(canceled);
			caseRecord.setDate(new Date());
			caseRecord.setDuration(Double.valueOf((duration / 1000.0D / 60.0D) + 1.0D).longValue());
			this.company.addCase(new QServer(deviceId),
						   		 new Survey(surveyName),
						   		 caseRecord);
		}
	}

	public final void addErrorLog(String currentSurvey, String surveyName, String caseNumber, int logCode, String logMessage) {
		LogEntry logEntry = new LogEntry(caseNumber, surveyName, (byte) 4, logCode, logMessage);
		this.resourceAccess.writeLog(currentSurvey, logEntry);
	}

	public final void addWarningLog(String currentSurvey, String surveyName, String caseNumber, int logCode, String logMessage) {
		LogEntry logEntry = new LogEntry(caseNumber, surveyName, (byte) 2, logCode, logMessage);
		this.resourceAccess.writeLog(currentSurvey, logEntry);
	}

	public final void addInfoLog(String currentSurvey, String surveyName, String caseNumber) {
		LogEntry logEntry = new LogEntry(caseNumber, surveyName, (byte) 3, 0, null);
		this.resourceAccess.writeLog(currentSurvey, logEntry);
	}

	public final void addDebugLog(String currentSurvey, String surveyName, String caseNumber) {
		LogEntry logEntry = new LogEntry(caseNumber, surveyName, (byte) 1, 0, null);
		this.resourceAccess.writeLog(currentSurvey, logEntry);
	}

	private static String groupDivOpen() {
		return "<div class=\"qGroup3\">";
	}

	private static String groupDivClose() {
		return "</div>";
	}

	public final String getPresetDataPath() {
		return this.presetDataPath;
	}

	public final Progress getProgress(String id) {
		synchronized (this.lock) {
			return this.progressById.get(id);
		}
	}

	public final void putProgress(Progress progress) {
		synchronized (this.lock) {
			this.progressById.put(progress.getId(), progress);
		}
	}

	/** Validates a key entered by a user with the licence right; a valid one makes this the full version. */
	public final synchronized boolean activateLicense(String key) {
		if (!validateLicense(key, false))
			return false;
		licenseValid = true;
		startUsageTracking();
		return true;
	}

	public final void removeProgress(Progress progress) {
		synchronized (this.lock) {
			this.progressById.remove(progress.getId());
		}
	}

	public final Proxy getProxy() {
		return EmptyChecks.isEmpty(this.proxyIp) ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.proxyIp, this.proxyPort));
	}
	
	public static JDBC_DRIVER getStorageDriver() {
		return storageDriver;
	}
	
	public final String buildDatabaseUrl(String key) {
		String url = JDBC_DRIVER.PostgreSQL.getBaseURL() + key;
		JDBC_DRIVER driver;
		if ((driver = storageDriver) != JDBC_DRIVER.PostgreSQL && EmptyChecks.isEmpty(this.storagePath)) {
			this.resourceAccess.log(LOGLEVEL.WARNING, "Missing storagePath. Using default PostgreSQL driver.");
			return url;
		} else {
			String storageDir = this.storagePath + driver.name().toLowerCase() + "/" + key;
			File targetDir = new File(storageDir);
			switch (jdbcDriverSwitchTable()[driver.ordinal()]) {
			case 1:
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}

				return driver.getBaseURL() + this.storagePath + driver.name().toLowerCase() + "/" + key + "/" + key
						+ ";sql.syntax_pgs=true;shutdown=true";
			default:
				return url;
			case 3:
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}

				return driver.getBaseURL() + storageDir + "/" + key;
			}
		}
	}

	public static JDBC_DRIVER getDefaultDriver() {
		return defaultDriver;
	}
	
	public static String getDbUser() {
		return dbUser;
	}
	
	public static String getDbPassword() {
		return dbPassword;
	}

	public final DatabaseAccess getDatabaseAccess() {
		return this.databaseAccess;
	}

	public final RessourceAccess getPrimaryAccess() {
		return this.resourceAccess;
	}

	public final RessourceAccess getAccessForSurvey(String survey) {
		SurveySettings surveySettings = this.resourceAccess.getSurveySettings(survey);
		return this.getAccessForSettings(surveySettings);
	}

	public final RessourceAccess getAccessForCase(quabedex.base.Navigator navigator) {
		SurveySettings settings = navigator.getSurveySettings();
		return this.getAccessForSettings(settings);
	}

	public final RessourceAccess getAccessForSettings(SurveySettings settings) {
		boolean useLog = settings != null && settings.getIdSource() == ID_SOURCE.database;
		return useLog ? this.altLogAccess : this.resourceAccess;
	}
	
	private void writeFileMenu(String survey, PrintWriter writer, String message) {
		HtmlBuffer buffer = new HtmlBuffer();
		buffer.append("<div class=\"qGroup3\">");
		buffer.append("<h1>" + Ressources.labels.getText("TITLE_FILEMENU") + " (" + survey + ")</h1>");
		if (message != null && message.length() > 0) {
			buffer.append("  " + Ressources.wrap(Ressources.DOM_ELEMENT.SPAN, message, Ressources.CSS_CLASS.TITLE_INFO));
		}

		HtmlBuffer fileList;
		if ((fileList = this.resourceAccess.listTextFiles(survey)) != null) {
			buffer.append("<form action=" + this.actionUrl + " method=\"POST" + "\" enctype=\"multipart/form-data" + "\">");
			buffer.append("  <input type=\"hidden\" name=\"action\" value=\"fileupload" + "\">");
			buffer.append("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.DATAFILE.getValue() + "\">");
			buffer.append("  <input type=\"hidden\" name=\"surveyname\" value=\"" + survey + "\">");
			buffer.append("  <input type=\"file\" name=\"file\" onchange=\"GUI.upload(this.form, '" + this.actionUrl + "?action=filemenu&survey=" + survey + "');\">");
			buffer.append("  <table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
			buffer.append("    <tr>");
			buffer.append("      <th colspan=\"6\">" + Ressources.labels.getText("FILEMENU_SURVEY_FILES") + "</th>");
			buffer.append("    </tr>");
			int count;
			if ((count = fileList.size()) > 0) {
				buffer.append("    <tr>");
				buffer.append("      <th>" + Ressources.labels.getText("TXT_FILE") + "</th>");
				buffer.append("      <th></th>");
				buffer.append("      <th></th>");
				buffer.append("      <th>" + Ressources.labels.getText("TXT_ENCODING") + "</th>");
				buffer.append("      <th>" + Ressources.labels.getText("TXT_AUTO") + "</th>");
				buffer.append("      <th>encoding.lst</th>");
				buffer.append("    </tr>");
				fileList.rewind();

				while (fileList.hasNext()) {
					String fileName = fileList.next();
					File file;
					String label = (file = new File(this.resourceAccess.getBasePath() + "/" + survey + "/text/" + fileName)).isDirectory() ? "./" + fileName + "/" : fileName;
					
					String downloadLink = "";
					if (file.isFile()) {
						downloadLink = "<a " +
								"class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DOWNLOADABLE) + "\" " +
								"href=\"" + this.actionUrl + "?survey=" + survey + "&action=getfile&filename=" + fileName + "\">" +
								"</a>";
					}
					
					String editLink = "";
					if (StyleConfig.isEditingEnabled() && file.isFile() && (file.getName().endsWith(".q") || file.getName().endsWith(".msg") || file.getName().endsWith(".txt"))) {
						editLink = "<a " +
								"class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.EDITABLE) + "\" " +
								"href=\"javascript:GUI.browse('" + this.actionUrl + "?survey=" + survey + "&location=text" +
								"&action=openfile&filename=" + fileName + "', 'POST');\">" +
								"</a>";
					}
					
					FileStatus fileStatus;
					String encoding = (fileStatus = this.resourceAccess.getEncodingStatus(survey, fileName)).encoding != null ? fileStatus.encoding : "&nbsp;";
					String auto = fileStatus.source == 2 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";
					String check = fileStatus.source == 1 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";
					buffer.append("    <tr>");
					buffer.append("      <td class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.FILENAME) + "\">" + label + "</td>");
					buffer.append("      <td>" + downloadLink + "</td>");
					buffer.append("      <td>" + editLink + "</td>");
					buffer.append("      <td>" + encoding + "</td>");
					buffer.append("      <td>" + auto + "</td>");
					buffer.append("      <td>" + check + "</td>");
					buffer.append("    </tr>");
				}

				buffer.append("  </table>");
				buffer.append("</form>");
			}
		} else {
			buffer.append(Ressources.wrap(Ressources.DOM_ELEMENT.DIV, Ressources.labels.getText("FILEMENU_NO_SURVEY_FILES"), Ressources.CSS_CLASS.ERROR_MSG));
		}

		HtmlBuffer locations;
		if ((locations = this.resourceAccess.listMediaFiles(survey)) != null) {
			buffer.append("<form action=" + this.actionUrl + " method=\"POST" + "\" enctype=\"multipart/form-data" + "\">");
			buffer.append("  <input type=\"hidden\" name=\"action\" value=\"fileupload" + "\">");
			buffer.append("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.MEDIAFILE.getValue() + "\">");
			buffer.append("  <input type=\"hidden\" name=\"surveyname\" value=\"" + survey + "\">");
			buffer.append("  <input type=\"file\" name=\"file\" onchange=\"GUI.upload(this.form, '" + this.actionUrl + "?action=filemenu&survey=" + survey + "');\">");
			buffer.append("  <table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
			buffer.append("    <tr>");
			buffer.append("      <th colspan=\"1\">" + Ressources.labels.getText("FILEMENU_MEDIA_FILES") + "</th>");
			buffer.append("    </tr>");
			locations.rewind();

			while (locations.hasNext()) {
				String locationName = locations.next();
				File location;
				String label = (location = new File(this.resourceAccess.getBasePath() + "/" + survey + "/text/" + locationName)).isDirectory() ? "./" + locationName + "/" : locationName;
				buffer.append("    <tr>");
				buffer.append("      <td class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.FILENAME) + "\">" + label + "</td>");
				buffer.append("    </tr>");
			}

			buffer.append("  </table>");
			buffer.append("</form>");
		} else {
			buffer.append(Ressources.wrap(Ressources.DOM_ELEMENT.DIV, Ressources.labels.getText("FILEMENU_NO_MEDIA_FILES"), Ressources.CSS_CLASS.ERROR_MSG));
		}

		buffer.append("</div>");
		buffer.writeTo(writer);
	}

	private void handleFileEdit(HttpServletRequest request, PrintWriter writer, String survey) {
		String fileName = request.getParameter("filename");
		String content;
		String buttonValue;
		if (!this.isInSurveyTextFolder(survey, fileName)) {
			;
		} else if ((buttonValue = request.getParameter("save")) != null) {
			content = request.getParameter("filecontent");
			HtmlBuffer fileBuffer;
			(fileBuffer = new HtmlBuffer()).append(content);
			this.resourceAccess.saveTextFile(survey, fileName, fileBuffer);
		} else if ((buttonValue = request.getParameter("delete")) != null && (buttonValue = request.getParameter("confirm")) != null) {
			this.resourceAccess.deleteTextFile(survey, fileName);
		}

		this.writeFileMenu(survey, writer, "");
	}

	private boolean isInSurveyTextFolder(String survey, String fileName) {
		if (survey == null || fileName == null) {
			return false;
		}
		try {
			File base = new File(this.resourceAccess.getBasePath() + "/").getCanonicalFile();
			File textDir = new File(this.resourceAccess.getBasePath() + "/" + survey + "/text").getCanonicalFile();
			File target = new File(textDir, fileName).getCanonicalFile();
			return textDir.toPath().startsWith(base.toPath()) && target.toPath().startsWith(textDir.toPath())
					&& !target.equals(textDir);
		} catch (IOException e) {
			return false;
		}
	}

	// Lazily built tables mapping enum ordinals to switch case indices
	private static int[] surveyStartResultMap;
	private static int[] locationMap;
	private static int[] gtcResultMap;
	private static int[] pageMap;
	private static int[] msgTypeMap;
	private static int[] suReturnCodeMap;
	private static int[] fileTransferTypeMap;
	private static int[] idModeMap;

	private static int[] surveyStartResultOrdinalMap() {
		if (surveyStartResultMap != null)
			return surveyStartResultMap;
		int ordinals[] = new int[SURVEYSTARTRESULT.values().length];
		try {
			ordinals[SURVEYSTARTRESULT.badinterviewer.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		try {
			// Case indices follow the switch in sendStartResult, not ordinal order: badmixedmode gets
			// 9 while badpassword gets 2.
			ordinals[SURVEYSTARTRESULT.badmixedmode.ordinal()] = 9;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.badpassword.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.brokenlink.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.catiheadermissing.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.demoversion.ordinal()] = 13;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.enterpassword.ordinal()] = 7;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.idclosed.ordinal()] = 6;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.idinvalid.ordinal()] = 8;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.idinvalidstate.ordinal()] = 10;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.inuse.ordinal()] = 11;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.success.ordinal()] = 12;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SURVEYSTARTRESULT.surveyclosed.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		surveyStartResultMap = ordinals;
		return surveyStartResultMap;
	}

	private static int[] locationOrdinalMap() {
		if (locationMap != null)
			return locationMap;
		int ordinals[] = new int[LOCATION.values().length];
		try {
			ordinals[LOCATION.doc.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[LOCATION.gtc.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[LOCATION.surveyroot.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[LOCATION.text.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		locationMap = ordinals;
		return locationMap;
	}

	private static int[] gtcResultOrdinalMap() {
		if (gtcResultMap != null)
			return gtcResultMap;
		int ordinals[] = new int[GTC_RESULT.values().length];
		try {
			ordinals[GTC_RESULT.exceloutashtml.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[GTC_RESULT.html.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[GTC_RESULT.officeexport.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[GTC_RESULT.printfilepdf.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		gtcResultMap = ordinals;
		return gtcResultMap;
	}

	private static int[] pageOrdinalMap() {
		if (pageMap != null)
			return pageMap;
		int ordinals[] = new int[PAGE.values().length];
		try {
			ordinals[PAGE.ADMINTEMPL.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[PAGE.CONTENTFRAME.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		pageMap = ordinals;
		return pageMap;
	}

	private static int[] msgTypeOrdinalMap() {
		if (msgTypeMap != null)
			return msgTypeMap;
		int ordinals[] = new int[MSG_TYPE.values().length];
		try {
			ordinals[MSG_TYPE.ERROR.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[MSG_TYPE.INFO.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[MSG_TYPE.WARNING.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		msgTypeMap = ordinals;
		return msgTypeMap;
	}

	private static int[] suReturnCodeOrdinalMap() {
		if (suReturnCodeMap != null)
			return suReturnCodeMap;
		int ordinals[] = new int[SU_RETURN_CODE.values().length];
		try {
			ordinals[SU_RETURN_CODE.ACK.ordinal()] = 7;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.NACK.ordinal()] = 8;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.NEXT_CASE.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.NO_ACCESS.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.SURVEY_ACTIVE.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.SURVEY_EXISTS.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.TRANSFER_ERROR.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[SU_RETURN_CODE.TRANSFER_FINISHED.ordinal()] = 6;
		} catch (final NoSuchFieldError e) {
		}
		suReturnCodeMap = ordinals;
		return suReturnCodeMap;
	}

	private static int[] idModeSwitchTable() {
		if (idModeMap != null)
			return idModeMap;
		int ordinals[] = new int[IDMODE.values().length];
		try {
			ordinals[IDMODE.m.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[IDMODE.s.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[IDMODE.t.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		idModeMap = ordinals;
		return idModeMap;
	}

	private static int[] fileTransferTypeOrdinalMap() {
		if (fileTransferTypeMap != null)
			return fileTransferTypeMap;
		int ordinals[] = new int[FileTransferType.values().length];
		try {
			ordinals[FileTransferType.CAPI_DATAFILE.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.COLMAP.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.DATAFILE.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.MEDIAFILE.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.SURVEYZIP.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {
		}
		try {
			ordinals[FileTransferType.UNKNOWN.ordinal()] = 6;
		} catch (final NoSuchFieldError e) {
		}
		fileTransferTypeMap = ordinals;
		return fileTransferTypeMap;
	}


	private static int[] servletActionTable;

	private static int[] jdbcDriverTable;

	/** Lazily builds the ordinal-to-case table used by switches over JDBC_DRIVER. */
	private static int[] jdbcDriverSwitchTable() {
		int[] cached = jdbcDriverTable;
		if (cached != null) {
			return cached;
		}
		int[] table = new int[JDBC_DRIVER.values().length];
		try {
			table[JDBC_DRIVER.HSQLDB.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[JDBC_DRIVER.PostgreSQL.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[JDBC_DRIVER.SQLite.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		jdbcDriverTable = table;
		return jdbcDriverTable;
	}

	/** Lazily builds the ordinal-to-case table used by switches over SERVLET_ACTION. */
	private static int[] servletActionSwitchTable() {
		int[] cached = servletActionTable;
		if (cached != null) {
			return cached;
		}
		int[] table = new int[SERVLET_ACTION.values().length];
		try {
			table[SERVLET_ACTION.addlanguage.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.addquota.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.admin.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.adminmenu.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.androidadbimport.ordinal()] = 5;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.androidappreset.ordinal()] = 6;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.androiddeletesurvey.ordinal()] = 7;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.androidlicensing.ordinal()] = 8;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.archivesurvey.ordinal()] = 9;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.autostartappblockoff.ordinal()] = 10;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.autostartappblockon.ordinal()] = 11;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.autostartnetblockoff.ordinal()] = 12;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.autostartnetblockon.ordinal()] = 13;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capidelete.ordinal()] = 14;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capidownloadsurvey.ordinal()] = 15;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capigetserversurveylist.ordinal()] = 16;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capiinterviewerlogin.ordinal()] = 17;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capilogin.ordinal()] = 18;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capisaveinterviewer.ordinal()] = 19;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capisaveserversettings.ordinal()] = 20;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capiserverlogin.ordinal()] = 21;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capisurveymainmenu.ordinal()] = 22;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capiuploaddata.ordinal()] = 23;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.capturemediaupload.ordinal()] = 24;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.changelang.ordinal()] = 25;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.changequota.ordinal()] = 26;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.changerespid.ordinal()] = 27;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.checkskript2.ordinal()] = 28;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.clearid.ordinal()] = 29;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.clearowner.ordinal()] = 30;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.clientrequest.ordinal()] = 31;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.countquota.ordinal()] = 32;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.createlrs.ordinal()] = 33;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.createsurvey.ordinal()] = 34;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletecase.ordinal()] = 35;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletecases.ordinal()] = 36;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletemediaupload.ordinal()] = 37;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletesurvey.ordinal()] = 38;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.deletetranslation.ordinal()] = 39;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.dolicense.ordinal()] = 40;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.dotranslation.ordinal()] = 41;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadarchive.ordinal()] = 42;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadbackup.ordinal()] = 43;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadcolmap.ordinal()] = 44;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloaddata.ordinal()] = 45;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadfile.ordinal()] = 46;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadmultis.ordinal()] = 47;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadnativelang.ordinal()] = 48;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadquota.ordinal()] = 49;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadrequestlog.ordinal()] = 50;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadserverlog.ordinal()] = 51;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadsingles.ordinal()] = 52;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadsurveylog.ordinal()] = 53;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.downloadvarinc.ordinal()] = 54;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editcase.ordinal()] = 55;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editcolmap.ordinal()] = 56;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editdeletednative.ordinal()] = 57;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editfeedback.ordinal()] = 58;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editnative.ordinal()] = 59;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editnativelang.ordinal()] = 60;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editquota.ordinal()] = 61;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editreporting.ordinal()] = 62;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.edituserconfig.ordinal()] = 63;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.editvarinc.ordinal()] = 64;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.expandskript.ordinal()] = 65;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportdbtable.ordinal()] = 66;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportiaddresses.ordinal()] = 67;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportjson.ordinal()] = 68;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportopenmedia.ordinal()] = 69;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.exportsurvey.ordinal()] = 70;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.feedback.ordinal()] = 71;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.filemenu.ordinal()] = 72;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.freezeinterviews.ordinal()] = 73;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.generateids.ordinal()] = 74;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getcaseid.ordinal()] = 75;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getfeedbackscreenshot.ordinal()] = 76;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getfile.ordinal()] = 77;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getjson.ordinal()] = 78;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getlogfile.ordinal()] = 79;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getobserverdata.ordinal()] = 80;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getserverlog.ordinal()] = 82;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getstatus.ordinal()] = 81;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getsurveylog.ordinal()] = 83;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getsurveyversion.ordinal()] = 84;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.getvotingclients.ordinal()] = 85;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.gtcfileupload.ordinal()] = 86;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.gtctables.ordinal()] = 87;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.idspagedatatable.ordinal()] = 88;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.importsurvey.ordinal()] = 89;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.importtranslation.ordinal()] = 90;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.initiallogin.ordinal()] = 91;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.lang2lrs.ordinal()] = 92;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.login.ordinal()] = 93;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.logout.ordinal()] = 94;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.makeowner.ordinal()] = 95;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.next.ordinal()] = 96;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.openfile.ordinal()] = 97;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.ping.ordinal()] = 98;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printcase.ordinal()] = 99;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printcasepdf.ordinal()] = 100;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printfeedback.ordinal()] = 101;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printinterview.ordinal()] = 102;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.printquestionnaire.ordinal()] = 103;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.progress.ordinal()] = 104;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.readfromdatalist.ordinal()] = 105;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.readfrommiddb.ordinal()] = 106;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.readfrommildb.ordinal()] = 107;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.rebuildcolmap.ordinal()] = 108;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.rebuilddata.ordinal()] = 109;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.rebuildnativelang.ordinal()] = 110;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.rebuildvarinc.ordinal()] = 111;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.recovercase.ordinal()] = 112;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.removerespid.ordinal()] = 113;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.resetquota.ordinal()] = 114;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.resetvoting.ordinal()] = 115;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.revive.ordinal()] = 116;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savefile.ordinal()] = 117;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savereporting.ordinal()] = 118;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savereportingvisibility.ordinal()] = 119;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savetranslation.ordinal()] = 120;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.saveuser.ordinal()] = 121;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.saveuserassign.ordinal()] = 122;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.savevariable.ordinal()] = 123;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.sendinfomail.ordinal()] = 124;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.sendsurvey.ordinal()] = 125;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.serverinfo.ordinal()] = 126;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.serverstatusdata.ordinal()] = 127;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.setlanguageswitches.ordinal()] = 128;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.setsurveysettings.ordinal()] = 129;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.settranslators.ordinal()] = 130;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.showgtctable.ordinal()] = 131;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.showid.ordinal()] = 132;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.showinfomail.ordinal()] = 133;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.showquota.ordinal()] = 134;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startappblock.ordinal()] = 135;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startnetblock.ordinal()] = 136;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startreadonly.ordinal()] = 137;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startsurvey.ordinal()] = 138;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.startvoting.ordinal()] = 139;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.stopappblock.ordinal()] = 140;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.stopnetblock.ordinal()] = 141;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.surveyoverview.ordinal()] = 142;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.surveystats.ordinal()] = 143;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.translation.ordinal()] = 144;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.translation2lrs.ordinal()] = 145;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.unknown.ordinal()] = 146;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.uploadcolmap.ordinal()] = 147;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.uploadids.ordinal()] = 148;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.uploadpreloads.ordinal()] = 149;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.uploadquota.ordinal()] = 150;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.userassign.ordinal()] = 151;
		}
		catch (NoSuchFieldError e) {}
		try {
			table[SERVLET_ACTION.validateids.ordinal()] = 152;
		}
		catch (NoSuchFieldError e) {}
		servletActionTable = table;
		return servletActionTable;
	}

	/** Rethrows any throwable without declaring it as checked. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T)throwable;
	}
}
