package quabedex.html.server;
import de.jalvivan.q.capi.CapiHandler;
import de.jalvivan.iabsync.IabSyncThread;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.tracking.UsageTracker;
import de.jalvivan.q.webcati.AddressLabellists;
import de.jalvivan.q.webcati.WebCatiServer;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.ConfigReader;
import quabedex.base.ConsoleOutput;
import quabedex.base.HtmlBuffer;
import quabedex.base.MessageSink;
import quabedex.base.PathBuilder;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceMap;
import quabedex.base.Ressources;
import quabedex.base.StateFlag;
import quabedex.base.StyleConfig;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.html.qview.CaseView;

/**
 * Holds server-wide settings read from qonline.cfg under appRoot, plus the shared helpers and
 * worker threads that the constructor starts.
 */
public final class SurveyServer {

	/*
	 * "global" server and system data
	 */

	private StateFlag serverActive;
	private final Lock caseLock;
	private java.util.HashSet<String> surveyNames;
	private Object lock = new Object();
	private Object caseLock2 = new Object();
	private Object sessionLock = new Object();

	private Company company;
	private HashMap<String, Progress> progressByCase;
	private long startTime;
	private ResponseWriter actionHandler;
	private WebCatiServer catiClient;

	private MailDispatcher mailDispatcher2;

	private CapiHandler capiHandler;
	private MessageSink baseContext;

	private String archivePath;
	private String basePath;
	private String basePath2;
	private String imagePath;
	private String documentRoot;
	private String actionUrl;
	private String mediaRoot;
	private String backupPath;
	private String appRoot;
	private String contextPath;

	private String defaultLanguage;

	private JSONCreator jsonCreator;
	private List<CaseCookie> caseCookies;

	/*
	 * user variable definitions
	 */
	private int sessionTimeout;
	private int cleanupInterval;
	private int maxMemoryLoad;
	private int maxAttempts;

	private LoginObserver loginObserver;

	private String pendingKey;
	private int proxyPort;

	/**
	 * These static values start with defaults and are overwritten by each constructed instance
	 * whose configuration sets the key, so the last instance built wins.
	 */
	private static String catiCustomer = "DEMO";
	private static String ROOT_KEY = "root";
	private static String DEFAULT_USER = "root";
	private boolean adminSecureOnly;

	private Thread companyThread = null;
	private Thread backgroundThread = null;
	private Thread timerThread = null;
	private IabSyncThread mailDispatcher = null;

	/*
	 * license data
	 */

	private boolean licenseValid;
	private String companyName;
	private String licenseKey;
	private long lastAccessTime;
	private long expiryTime = 0;

	private File adbAppFile;

	private CaseRegistry caseRegistry;

	private RessourceAccess resourceAccess;
	private RessourceAccess altLogAccess;
	private DatabaseAccess databaseAccess;

	private ReportHandler sessionHandler;

	private StateFlag maintenanceStatus;
	private String guiLanguage;
	public static Set<String> blacklist = new HashSet<String>();
	private static HashMap<String, SERVLET_ACTION> actionsByName = null;

	private Datalists datalists;
	private AddressLabellists addressLabellists;

	private quabedex.html.server.helper.ServletHelper handler;

	private static JDBC_DRIVER storageDriver;
	private String storagePath;
	private static JDBC_DRIVER defaultDriver;
	private static String dbUser;
	private static String dbPassword;

	static {
		// lookup of servlet actions by their enum name
		if (actionsByName == null) {
			actionsByName = new HashMap<String, SERVLET_ACTION>();
			for (SERVLET_ACTION action : SERVLET_ACTION.values()) {
				actionsByName.put(action.name(), action);
			}
		}
		// Driver and account defaults apply until the constructor reads jdbcDriver, storageDb,
		// jdbcUser or jdbcPassword from the configuration.
		storageDriver = JDBC_DRIVER.PostgreSQL;
		defaultDriver = JDBC_DRIVER.PostgreSQL;
		dbUser = "postgres";
		dbPassword = "postgres";
	}

	@SuppressWarnings("deprecation")
	public SurveyServer(String appRoot) {
		caseCookies = new LinkedList<CaseCookie>();
		this.appRoot = appRoot;

		serverActive = new StateFlag(true);
		caseLock = new ReentrantLock();

		baseContext = (StyleConfig.isStandalone()) ? new quabedex.standalone.output.StandaloneMessageSink(
				new ConsoleOutput(System.out)) : new quabedex.html.qview.HtmlMessageSink(
				new ConsoleOutput(System.out));
		//
		sessionTimeout = 600;
		cleanupInterval = 60;
		maxMemoryLoad = 80;
		maxAttempts = 3;
		loginObserver = new LoginObserver();
		pendingKey = null;
		proxyPort = 8080;
		//
		surveyNames = new HashSet<String>();
		progressByCase = new HashMap<String, Progress>();
		caseRegistry = new CaseRegistry();

		//

		this.defaultLanguage = "surveys";
		this.mediaRoot = "media";
		this.basePath = "bin";
		this.basePath2 = "doc";
		this.documentRoot = "root";
		this.imagePath = this.appRoot + "/models";
		this.actionUrl = "SurveyServlet";
		this.guiLanguage = "default.lang";

		SurveyServer context = this;
		MessageSink ctx = this.baseContext;
		File gtcFile = null;

		String fileName = appRoot + "/qonline.cfg";

		System.out.println("searching for configuration file at: " + fileName);
		File f = new File(fileName);
		// A missing file is only reported, and ConfigReader is still asked to read it.
		if (!f.exists()) {
			System.out.println("configuration file not found!");

		} else {
			System.out.println("- found!");
		}

		try {
			ConfigReader config = new ConfigReader(fileName);

			if (config.hasKey("maxIdleSeconds")) {
				this.sessionTimeout = quabedex.base.BlockParser.parseInt(config.getValue("maxIdleSeconds"));
			}
			if (config.hasKey("timeOutCheckInterval")) {
				this.cleanupInterval = quabedex.base.BlockParser.parseInt(config.getValue("timeOutCheckInterval"));
			}

			if (config.hasKey("URLName")) {
				this.actionUrl = config.getValue("URLName");
			}
			if (config.hasKey("surveyPath")) {
				this.defaultLanguage = config.getValue("surveyPath");
			}
			if (config.hasKey("archivePath")) {
				this.archivePath = config.getValue("archivePath");
			}
			if (config.hasKey("guiLanguage")) {
				this.guiLanguage = config.getValue("guiLanguage");
			}
			if (config.hasKey("binPath")) {
				this.basePath = config.getValue("binPath");
			}
			if (config.hasKey("docPath")) {
				this.basePath2 = config.getValue("docPath");
			}
			if (config.hasKey("modelPath")) {
				this.imagePath = config.getValue("modelPath");
			}
			if (config.hasKey("documentRoot")) {
				this.documentRoot = config.getValue("documentRoot");
			}
			if (config.hasKey("mediaRoot")) {
				this.mediaRoot = config.getValue("mediaRoot");
			}
			if (config.hasKey("adminSecureOnly")) {
				this.adminSecureOnly = quabedex.base.BlockParser.parseBoolean(
						config.getValue("adminSecureOnly"), ctx);
			}
			if (config.hasKey("gtcApp")) {
				gtcFile = new File(config.getValue("gtcApp"));
			}
			if (config.hasKey("adbApp")) {
				this.adbAppFile = new File(config.getValue("adbApp"));
			}
			if (config.hasKey("serverName")) {
				config.getValue("serverName");
			}
			if (config.hasKey("backupPath")) {
				this.backupPath = config.getValue("backupPath");
			}
			if (config.hasKey("presetDataPath")) {
				this.contextPath = config.getValue("presetDataPath");
			}
			if (config.hasKey("proxyIp")) {
				pendingKey = config.getValue("proxyIp");
			}
			if (config.hasKey("proxyPort")) {
				proxyPort = quabedex.base.BlockParser.parseInt(config.getValue("proxyPort"));
			}
			if (config.hasKey("catiCust")) {
				catiCustomer = config.getValue("catiCust");
			}
			if (config.hasKey("catiPass")) {
				ROOT_KEY = config.getValue("catiPass");
			}
			if (config.hasKey("catiUser")) {
				DEFAULT_USER = config.getValue("catiUser");
			}
			if (config.hasKey("maxMemoryLoad")) {
				this.maxMemoryLoad = quabedex.base.BlockParser.parseInt(config.getValue("maxMemoryLoad"));
				// Values outside 5..95 fall back to 80; for example, a configured 100 becomes 80.
				if (maxMemoryLoad < 5 || maxMemoryLoad > 95) {
					maxMemoryLoad = 80;
				}
			}
			if (config.hasKey("maxNumBackups")) {
				// The maxNumBackups key is stored here and returned by getMaxNumBackups.
				this.maxAttempts = quabedex.base.BlockParser.parseInt(config.getValue("maxNumBackups"));
				// zero or less means no limit
				if (maxAttempts <= 0) {
					maxAttempts = Integer.MAX_VALUE;
				}
			}
			if (config.hasKey("storagePath")) {
				storagePath = config.getValue("storagePath");
				// A trailing slash is guaranteed so file names can be appended directly, so "data"
				// becomes "data/".
				if (!storagePath.endsWith("/"))
					storagePath += "/";
			}
			if (config.hasKey("storageDb")) {
				try {
					// valueOf needs the exact enum constant name. An invalid name keeps the
					// previous driver.
					storageDriver = JDBC_DRIVER.valueOf(config
							.getValue("storageDb"));
				} catch (Exception ignore) {
					System.out.println("Config: Invalid value for storageDb");
				}
			}
			if (config.hasKey("jdbcDriver")) {
				try {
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

			// These are created only after all keys are read, because they take the configured
			// paths.
			this.databaseAccess = new DatabaseAccess(this);
			this.resourceAccess = new PathBuilder(context,
					this.defaultLanguage, this.mediaRoot, appRoot,
					this.documentRoot, ctx, gtcFile, this.basePath);
			this.altLogAccess = new quabedex.base.archive.ArchiveRessourceAccess(context, this.defaultLanguage,
					this.mediaRoot, appRoot, archivePath, this.documentRoot, ctx,
					gtcFile, this.basePath);
			// This must be set before loadResources, which reads through the resource access.
			Ressources.current = new RessourceMap(resourceAccess);
			// the default language is always loaded, a configured one on top
			loadResources("default.lang");
			// This skips a second load when the configured language is the default.
			if (!this.guiLanguage.equals("default.lang"))
				loadResources(this.guiLanguage);
			if (defaultLanguage == null)
				System.out.println("No survey root directory specified!");
		} catch (Exception e) {
			e.printStackTrace();
		}

		loadBlacklist();
		maintenanceStatus = new StateFlag(true);
		/*
		 * JSONCreator
		 */
		this.jsonCreator = new JSONCreator(this);

		this.actionHandler = new ResponseWriter(context);
		this.catiClient = new WebCatiServer(context);
		this.mailDispatcher2 = new MailDispatcher(context);
		this.capiHandler = new CapiHandler(context);
		this.datalists = new Datalists(context);

		this.handler = new quabedex.html.server.helper.ServletHelper(context);

		StyleConfig.init();

		// setup cleanup scheduler
		timerThread = new TimeoutChecker(context, cleanupInterval);
		timerThread.start();

		// session handler
		sessionHandler = new ReportHandler(context);

		this.lastAccessTime = 0;
		this.startTime = 0;
		/*
		 * do we have a valid license?
		 */
		this.licenseValid = validateLicense(null, false);

		backgroundThread = new Thread(new BackgroundWorker(this));
		backgroundThread.start();

		this.startUsageTracking();

		StyleConfig.flush();
	}

	public final AddressLabellists getAddressLabellists() {
		return this.addressLabellists;
	}

	public final quabedex.html.server.helper.ServletHelper getSchedulerTask() {
		return this.handler;
	}

	public final void closeAllInterviews() {
		// caseLock2 guards serverActive; isServerActive reads it under the same lock.
		synchronized (this.caseLock2) {

			// The flag is cleared first, so isServerActive returns false while cases are still
			// being closed.
			this.serverActive.set(false);
			RessourceAccess ressources = this.resourceAccess;
			LinkedList<CaseView> list = this.caseRegistry.getActiveCases();
			ressources.a(LOGLEVEL.INFO, String.format("Closing %d active interviews.",
					list.size()));

			for (CaseView activeCase : list) {
				try {
					// A failure on one case is logged, and the remaining cases are still closed.
					activeCase.close();
				} catch (Exception e) {
					ressources.a(LOGLEVEL.ERROR, String.format(
							"Failed to close case %d in %s.",
							activeCase.getCaseNumber(), activeCase.getSurveyName()));
					e.printStackTrace();
				}
			}

			// first, stop the threads
			this.datalists.getThread().interrupt();
			this.handler.getThread().interrupt();
			this.backgroundThread.interrupt();
			// companyThread stays null unless usage tracking was started.
			if (this.companyThread != null)
				this.companyThread.interrupt();
			this.timerThread.interrupt();
			
			// This field may be null, so its thread is interrupted only when it exists.
			if(this.addressLabellists != null)
				this.addressLabellists.getThread().interrupt();

			StyleConfig.flush();
		}
	}

	public final boolean isServerActive() {
		boolean active = false;
		synchronized (this.caseLock2) {
			active = this.serverActive.get();
		}

		return active;
	}

	/**
	 * This fills the static blacklist, which all instances share. A missing file leaves it
	 * unchanged.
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
						// Entries are stored trimmed and lowercased, so "  Age " becomes "age".
						// Blank lines are skipped.
						blacklist.add(ss.toLowerCase().trim().toLowerCase());
						read++;
					}
				}
			} catch (IOException e) {
				message += "error! 0 entries read.";
			}
			message += (read + " entries read.");
			System.out.println(message);

		}
	}

	public final void startUsageTracking() {
		// Offline mode never starts usage tracking.
		if(StyleConfig.isOffline())
			return;
		
		synchronized (this.sessionLock) {
			// The company is created only once, so later calls do nothing. A valid license and a
			// company name are both required.
			if (this.company == null && this.licenseValid
					&& this.companyName != null) {
				this.company = new Company(this.companyName);
				if (this.companyThread != null)
					return;
				else {
					// getProxy is called before the tracker is created.
					this.getProxy();
					this.companyThread = new UsageTracker(
							this, this.company, this.resourceAccess);
					this.companyThread.start();
				}
			}
		}
	}

	public static String getCatiUser() {
		return DEFAULT_USER;
	}

	public static String getCatiPassword() {
		return ROOT_KEY;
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
		return this.maxAttempts;
	}

	/**
	 * This answers a suggestion request and always writes a JSON list. When type or term is empty,
	 * the query fails, gkz is not a number, or nothing matches, the list holds only the single
	 * "empty" entry.
	 */
	private void suggest(HttpServletRequest request, HttpServletResponse response) {

		List<Map<String, String>> suggestions = new LinkedList<Map<String, String>>();
		Map<String, String> noneMap = new HashMap<String, String>();
		noneMap.put("value", "empty");
		noneMap.put("label", "Keine Suchergebnisse.");
		suggestions.add(noneMap);

		String param = request.getParameter("type");
		String value = request.getParameter("term");
		if (!quabedex.base.misc.EmptyChecks.isEmpty(value) && !quabedex.base.misc.EmptyChecks.isEmpty(param)) {
			// The term is lowercased to match the lower(...) comparisons in the SQL.
			value = value.toLowerCase();
			List<Map<String, String>> content = new LinkedList<Map<String, String>>();

			try {
				Class.forName(JDBC_DRIVER.PostgreSQL.getDriver());
				Connection conn = DriverManager.getConnection(
						"jdbc:postgresql://localhost:5432/MiDPOI", dbUser,
						dbPassword);
				PreparedStatement ps = null;
				if (param.equals("gemeinden")) {
					// The term is split on single whitespace characters, and every keyword must
					// match. For example, "bad ost" gives two LIKE clauses with "%bad%" and
					// "%ost%". Two spaces in a row give an empty keyword, whose "%%" matches every
					// row.
					String[] keywords = value.split("\\s");
					int i = 1;
					StringBuilder sql = new StringBuilder(
							"select * from gemeinden g where");
					for (int j = 0; j < keywords.length; j++) {
						if (j > 0)
							sql.append(" and");
						sql.append(" (lower(g.gemeinde) like ?) ");
					}
					sql.append(" order by g.gemeinde;");

					ps = conn.prepareStatement(sql.toString());
					for (String s : keywords) {
						// Parameters are bound from index 1 in the same order as the placeholders
						// were appended.
						ps.setString(i++, "%" + s + "%");
					}
					ResultSet rs = ps.executeQuery();
					if (rs != null) {
						while (rs.next()) {
							Map<String, String> resultMap = new HashMap<String, String>();
							resultMap.put("value", rs.getString(1));
							resultMap.put("label", rs.getString(2).trim());
							content.add(resultMap);
						}
					}
				} else if (param.equals("strassen")) {

					int gkz;
					try {
						// A missing or non-numeric gkz throws here, and the request gets the
						// fallback list.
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

							// Each part gets a ", " prefix only when it is non-empty. For example,
							// the values "Main St", "X" and "" give the label "Main St, X".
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
					String[] keywords = value.split("\\s");
					int i = 1;
					StringBuilder sql = new StringBuilder(
							"select id, trim(name), trim(ot), trim(str_hnr) from pois p where p.idgkz = ?");
					for (int j = 0; j < keywords.length; j++) {
						// Each keyword is matched against name, ot and str_hnr joined without
						// separators, so one keyword can span two fields.
						sql.append(" and (lower(concat(trim(name), trim(ot), trim(str_hnr))) like ?)");
					}
					sql.append(" order by p.name;");

					ps = conn.prepareStatement(sql.toString());
					// gkz takes placeholder 1, and the keywords follow from 2 on.
					ps.setInt(i++, gkz);
					for (String s : keywords) {
						ps.setString(i++, "%" + s.trim() + "%");
					}
					ResultSet rs = ps.executeQuery();
					if (rs != null) {
						while (rs.next()) {
							// name [, str_hnr] [, ot]
							String label = rs.getString(2);
							String strhnr = rs.getString(4);
							if (!quabedex.base.misc.EmptyChecks.isEmpty(strhnr))
								label += ", " + strhnr;
							String ort = rs.getString(3);
							if (!quabedex.base.misc.EmptyChecks.isEmpty(ort)) {
								// This avoids a doubled comma when ort already begins with one.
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
				if (ps != null)
					ps.close();
				if (conn != null)
					conn.close();

			} catch (Exception ex) {
				// Any failure in loading the driver, connecting or querying is printed, and the
				// fallback list is returned.
				System.out.println(ex.getMessage());
				ResponseWriter.writeJson(response, suggestions);
				return;
			}

			// An empty result returns the fallback entry rather than an empty array.
			if (content.isEmpty()) {
				ResponseWriter.writeJson(response, suggestions);
			} else {
				ResponseWriter.writeJson(response, content);
			}

		} else {
			ResponseWriter.writeJson(response, suggestions);
		}
	}

}
