package quabedex.html.server;

import de.jalvivan.q.capi.CapiHandler;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.webcati.WebCatiServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.HtmlBuffer;
import quabedex.base.MessageSink;
import quabedex.base.PathBuilder;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.StyleConfig;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.LicenseInformation;
import quabedex.html.qview.CaseView;

public final class SurveyServer {
	/**
	 * 60 * 3 * 1000 = 180,000 ms, so a forced garbage collection in the memory check runs at most
	 * once every three minutes.
	 */
	private static final long TIME_LIMIT_MILLIS = 60 * 3 * 1000;

	private Object lock = new Object();

	private HashSet<String> surveyNames;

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
	private String backupPath;
	private String appRoot;
	private String contextPath;
	private String defaultLanguage;

	private String baseUrl;

	private JSONCreator jsonCreator;
	private List<CaseCookie> caseCookies;

	private int sessionTimeout = 10 * 60;

	/**
	 * Percentage of the maximum heap at or above which new interview pages are refused.
	 */
	private int maxMemoryLoad = 80;

	private LoginObserver loginObserver = new LoginObserver();

	private Thread backgroundThread = null;


	/**
	 * Answers autocomplete lookups as a JSON list of value/label maps. When input is missing, the
	 * query fails or no row matches, it writes one placeholder entry whose value is "empty".
	 */
	private void writeAutocomplete(final HttpServletRequest req, final HttpServletResponse res){
		List<HashMap<String, String>> resultMaps = new LinkedList<HashMap<String, String>>();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("value", "empty");
		map.put("label", "Keine Suchergebnisse.");

		resultMaps.add(map);

		String typ = req.getParameter("type");
		String term = req.getParameter("term");

		if (EmptyChecks.anyEmpty(term) || EmptyChecks.anyEmpty(typ)) {
			ResponseWriter.writeJson(res, resultMaps);
			return;
		}

		// Lower-cased because every query compares against lower(column).
		term = term.toLowerCase();

		List<HashMap<String, String>> results = new LinkedList<HashMap<String, String>>();


		try {

			Class.forName(JDBC_DRIVER.PostgreSQL.getDriver());

			Connection dbcon = DriverManager.getConnection("jdbc:postgresql://localhost:5432/MiLPOI", dbUser, dbPassword);
			PreparedStatement pstmt = null;

			if (typ.equals("gemeinden")) {
				// Splitting on single whitespace gives one LIKE clause per token, joined with AND.
				// For example "ober bach" binds %ober% and %bach%. Two spaces in a row give an
				// empty token, which binds "%%" and matches every non-null name.
				String[] tstr = term.split("\\s");
				StringBuilder sql = new StringBuilder("select * from gemeinden g where");

				for (int i = 0; i < tstr.length; i++) {
					if (i > 0) sql.append(" and");
					sql.append(" (lower(g.gemeinde) like ?) ");
				}

				sql.append(" order by g.gemeinde;");

				pstmt = dbcon.prepareStatement(sql.toString());

				// JDBC parameters start at 1, in the same order the placeholders were appended.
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

				// A missing or non-numeric gkz returns the placeholder list before any query runs.
				int gkz = 0;
				try {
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
					Set<String> dups = new HashSet<String>();

					while(result.next()){
						name = result.getString(2).trim();
						suffix = "";

						// The first row with a name gets the bare name. Later rows with the same
						// name get " (ort ot)" appended, but only when both columns are non-empty,
						// so repeated street names can be told apart.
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
				StringBuilder sql = new StringBuilder("select id, trim(name), trim(plz), trim(ort), trim(str_hnr) from pois p where");

				for (int i = 0; i < tstr.length; i++) {
					if (i > 0) sql.append("and ");
					// Matches on name and ot concatenated, while the label below is built from plz
					// and ort.
					sql.append("(lower(concat(trim(name), trim(ot))) like ?)");
				}

				sql.append(" order by p.name;");

				pstmt = dbcon.prepareStatement(sql.toString());

				for (int i = 0; i < tstr.length; i++) {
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

						// Example: name "Museum", str_hnr "Weg 1", plz "12345", ort "Stadt" gives
						// "Museum, Weg 1 (12345 Stadt)". With neither plz nor ort the label is
						// just the name.
						if (!EmptyChecks.anyEmpty(hausnr)) {
							name = name.concat(new StringBuilder(", ").append(hausnr).toString());
						}

						label = "";
						if (!EmptyChecks.anyEmpty(plz)) {
							label = plz;
						}

						if (!EmptyChecks.anyEmpty(ort)) {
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

				// A missing or non-numeric land throws here. The outer catch then returns the
				// placeholder list.
				int land = Integer.parseInt(req.getParameter("land"));

				String[] tstr = term.split("\\s");
				StringBuilder sql = new StringBuilder("select * from gemeinden_de_fr_be g where land = ? and");

				for (int i = 0; i < tstr.length; i++) {
					if (i > 0) sql.append(" and");
					sql.append(" (lower(g.gemeinde) like ?) ");
				}

				sql.append(" order by g.gemeinde;");

				pstmt = dbcon.prepareStatement(sql.toString());

				pstmt.setInt(1, land);

				// Token parameters start at 2 because land takes placeholder 1.
				int index = 2;
				for (String ts : tstr) {
					pstmt.setString(index++, "%" + ts + "%");
				}

				ResultSet result = null;
				if ((result = pstmt.executeQuery()) != null) {
					while(result.next()){
						map = new HashMap<String, String>();
						map.put("value", result.getString(1));
						// This table's label comes from column 3, unlike the other lookups, which
						// use column 2.
						map.put("label", result.getString(3).trim());
						results.add(map);
					}
				}

			}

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

	public final String getServerName() {
		return archivePath;
	}

	public final String getMailHost() {
		return backupPath;
	}

	public final String getTempDir() {
		return storagePath;
	}

	public final String getContextPath() { return basePath2; }

	public final String getBasePath(){ return appRoot; }

	public final String getLogPath(){ return defaultLanguage; }

	public final String getTheme() { return baseUrl; }

	public final String getImagePath(){ return imagePath; }

	public final String getDocumentRoot(){ return documentRoot; }

	public final ResponseWriter getDispatcher() { return actionHandler; }

	/**
	 * Loads key=value lines from appRoot/res into Ressources.texts. A missing file is logged and
	 * nothing is loaded.
	 */
	private void loadResources(String resFilename){
		BufferedReader br = null;
		File res = PathBuilder.getFile(new String[]{appRoot, "res", resFilename});

		if (!res.exists()) {
			resourceAccess.log(LOGLEVEL.ERROR, "Ressource not found: " + res.getAbsolutePath());
			return;
		}

		try {
			br = FileUtils.openReader(res);
			String line = null, splits[];
			while ((line = br.readLine()) != null) {
				boolean use = false;

				// Limit 2 keeps any further '=' in the value, so "A = b=c" stores key "A" with
				// value "b=c". Blank lines, lines without '=' and lines whose trimmed key or value
				// is empty are logged as invalid.
				if ((splits = line.split("=", 2)).length == 2) {
					splits[0] = splits[0].trim();
					splits[1] = splits[1].trim();

					if (!EmptyChecks.anyEmpty(splits)) {
						use = true;
						Ressources.texts.put(splits[0], splits[1]);
					}
				}

				if (!use) {
					resourceAccess.log(LOGLEVEL.ERROR, String.format("Invalid entry in file %s: %s", res.getName(), line));
				}
			}

		} catch (Exception ex) {
			resourceAccess.log(LOGLEVEL.ERROR, "Couldn't read ressource: " + res.getAbsolutePath());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) { }
			}
		}
	}

	public static Part getFirstUploadedPart(HttpServletRequest request) {
		List<Part> fileParts = getUploadedParts(request);
		// Returns null when the request has no part named file-0.
		return fileParts.isEmpty() ? null : fileParts.get(0);
	}

	/**
	 * Collects parts named file-0, file-1, … and stops at the first gap, so file-0 and file-2
	 * yield only file-0. On an I/O or servlet error the parts gathered so far are returned.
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

	public static boolean isMultipartRequest(HttpServletRequest request) {
		if (request == null) {
			return false;
		}

		String contentType = request.getContentType();
		// A case-insensitive substring test, so content types carrying a boundary parameter still
		// match.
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
		ready = true;
	}

	private boolean configFileExists() {
		if (adbAppFile == null) {
			return false;
		}

		return adbAppFile.exists();
	}

	public final File getConfigFile() {
		return adbAppFile;
	}

	private String companyName;
	private String licenseKey;

	private long lastAccessTime;

	public final String getLicensee() {
		return companyName;
	}

	public final long getLfdRange() {
		return lastAccessTime;
	}

	private long expiryTime = 0;

	public final String getExpirationText() {
		return formatRemainingTime(expiryTime);
	}

	/**
	 * expTime is a duration in milliseconds added to the current time. For example, 86,400,000
	 * gives tomorrow's date as dd.MM.yyyy. Long.MAX_VALUE is shown as the unlimited text instead.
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


	private File adbAppFile;
	private CaseRegistry caseRegistry;
	private RessourceAccess resourceAccess;
	private String storagePath;

	/**
	 * Remaining-time convention from the license query: negative means connection error, 0 means
	 * unknown or expired, positive is the remaining milliseconds. Returns true only for the full
	 * version.
	 */
	public final synchronized boolean validateLicense(String key, boolean quiet) {
		long expire = 0;
		String company = null;
		boolean valid = false,
				useNewKey = false;

		long lfd = 0;

		// With no license required, validation always succeeds with unlimited time and nothing is
		// queried.
		if (!StyleConfig.isLicenseRequired()) {
			companyName = "Example Corp";
			expiryTime = Long.MAX_VALUE;
			return true;
		}

		SurveyServer server = SurveyServer.this;
		RessourceAccess ra = this.resourceAccess;
		LicenseInformation li = null;

		if (key == null) {
			ra.log(LOGLEVEL.INFO, "| searching for license file... ");
			if (ra.hasLicenseFile()) {
				ra.log(LOGLEVEL.INFO, "found!");
				key = ra.readLicenseKey();
			} else {
				ra.log(LOGLEVEL.INFO, "not found!");
				// Without a license file there is nothing to report, so further output is
				// suppressed.
				quiet = true;
			}
		} else {
			useNewKey = true;
			// Only the last four characters of a key are ever logged.
			ra.log(LOGLEVEL.INFO, "| using license key... " + (key.length() > 4 ? "****" + key.substring(key.length() - 4) : "****"));
		}

		if (key != null) {
			if (!quiet) {
				ra.log(LOGLEVEL.INFO, "| trying to register at license server... ");
			}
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
				ra.markLicenseValid();
			}

			if (!quiet) {
				ra.log(LOGLEVEL.INFO, s);
			}
		}

		// if not valid try to read registry settings if key isn't set from ext.
		boolean loaded = false;
		if (!valid) {
			// A key passed in from outside never falls back to stored or offline data.
			if (useNewKey) {
				return false;
			}

			ra.log(LOGLEVEL.INFO, "retrieving license information...");

			// Stored information is accepted when the stored license number equals its key, or
			// when it equals the offline setup.
			li = ra.loadLicenseInformation();
			if (li != null) {
				String rknr = ra.readLicenseNumber();
				if (!EmptyChecks.anyEmpty(rknr) && rknr.equals(li.key)) {
					loaded = true;
					ra.log(LOGLEVEL.INFO, "|nr.lic");
				}
			}

			LicenseInformation offlineInstall = loaded ? null : LicenseInformation.readOfflineSetup();

			if (loaded || (offlineInstall != null && li != null && offlineInstall.equals(li))) {
				company = li.company;
				lfd = li.lfd;

				key = li.key;

				ra.log(LOGLEVEL.INFO, "| valid offline setup.");
				ra.log(LOGLEVEL.INFO, "| checking remaining license time.");
				// Re-queries quietly for a current remaining time. Company and lfd are only
				// replaced when that time is positive.
				LicenseInformation current = LicenseInformation.query(getProxy(), key, true);

				expire = current.timeRemaining;

				if (current.timeRemaining > 0) {
					company = current.company;
					lfd = current.lfd;
				}

				if (expire < 0) {
					ra.log(LOGLEVEL.INFO,  "|");
					// compares the stored expiration date against the stored remaining time
					boolean fatal = ((expire = (li.expirationDate.getTime() - new Date().getTime())) > li.timeRemaining);
					if (fatal) {
						ra.log(LOGLEVEL.INFO,  "| ERROR clock violation detected. (--function disabled--)");
						fatal = false;
					}

					if (fatal || expire < 0) {
						if (fatal) {
							ra.log(LOGLEVEL.INFO,  "| ERROR clock violation detected.");
							ra.log(LOGLEVEL.INFO,  "| ERROR license deactivated.");
						}
						// A negative remaining time is clamped to 0, which leads to demo mode
						// below.
						expire = 0;
					}
				}
			} else {
				ra.log(LOGLEVEL.INFO,  "| invalid offline setup.");
			}
		}

		// Stored before the checks below, so getRemainingLicenseTime also reports failed outcomes.
		// A negative value stays when the connection failed and no offline setup matched; that
		// case still returns false because valid stays false.
		expiryTime = expire;

		if (expire == 0) {
			ra.log(LOGLEVEL.INFO,  "| license unknown or expired.");
			ra.log(LOGLEVEL.INFO,  "> starting demo mode.");
			return false;
		}

		valid = false;

		if (expire > 0) {
			ra.log(LOGLEVEL.INFO,  "| remaining license time: " + expire + "ms");

			if (!quiet) {
				ra.log(LOGLEVEL.INFO,  "| activating installation... ");
			}

			valid = true;

			// A zero lfd is filled from stored information, or else from the offline setup. If
			// neither exists, activation fails.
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

			li = new LicenseInformation(key, expire);
			li.company = company;
			li.lfd = lfd;

			// The registry is only written when the information was not loaded from it. The local
			// save is always attempted, and either failure means demo mode.
			if (!loaded && !li.writeToRegistry()) {
				valid = false;
				ra.log(LOGLEVEL.INFO,  "| writing license information to registry failed... ");
			}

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

		if (company != null) {
			if (!quiet) {
				ra.log(LOGLEVEL.INFO,  "| licensed for " + company);
			}
			companyName = company;
		}


		// lastAccessTime carries lfd only when the style configuration has an lfd range.
		if (StyleConfig.hasLfdRange()) {
			ra.log(LOGLEVEL.INFO,  "| lfd range at " + lfd);
			lastAccessTime = lfd;
		}

		if (!quiet) {
			ra.log(LOGLEVEL.INFO,  "> starting full version.");
		}
		// The key is only kept after a successful validation.
		licenseKey = key;
		return true;
	}

	public final synchronized String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Renders a page inside a Q interview.
	 */
	private synchronized CaseView renderPage(final HttpServletRequest request, final HttpServletResponse response, final String server, final String survey, final String caseId, final String sessionId, final String[] pages, final String activePage) throws IOException {
		PrintWriter w = response.getWriter();
		return renderPageWithMemoryCheck(request, w, server, survey, caseId, sessionId, pages, activePage);
	}

	private synchronized CaseView renderPageWithMemoryCheck(final HttpServletRequest request, final PrintWriter w, final String server, final String survey, final String caseId, final String sessionId, final String[] pages, final String activePage) {
		boolean memOverload = false;
		int mem = maxMemoryLoad;
		
		SurveyServer sv = SurveyServer.this;

		//checks memory consumation of app
		//if it reaches memory limit, the interview must be denied
		//a messag is shown (memoverload.html)
		Runtime rt = Runtime.getRuntime();
		long all = rt.maxMemory();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		long usedKb = total - free;
		// Despite its name, usedKb holds bytes. For example, total 800 MB with 200 MB free against
		// a 1000 MB maximum gives 60 percent.
		int usedMemper = (int) (usedKb * 100L / all);

		if (usedMemper >= mem) {
			memOverload = true;
			long t0 = new Date().getTime();

			// The first overload, or one more than three minutes after the last collection, forces
			// a collection and measures again. Otherwise the refusal rests on the current reading.
			if (sv.startTime == 0 || t0 - sv.startTime > TIME_LIMIT_MILLIS) {
				long fMB = usedKb;

				sv.startTime = t0;
				rt.gc();
				all = rt.maxMemory();

				total = rt.totalMemory();
				free = rt.freeMemory();
				usedKb = total - free;

				usedMemper = (int) (usedKb * 100L / all);

				// Bytes freed, divided twice by 1024 to get MB. This is negative if usage grew
				// during the collection.
				fMB = ((fMB - usedKb) / 1024) / 1024;

				SurveyServer ssv = SurveyServer.this;

				sv.resourceAccess.log(LOGLEVEL.INFO, "GC freed " + fMB + "MB.");

			}

			memOverload = (usedMemper >= mem);
		}

		if (memOverload) {
			SurveyServer ssv = SurveyServer.this;
			ssv.resourceAccess.log(LOGLEVEL.ERROR, "Interview refused due to memory consumption. [" + getRequestUrl(request) + "]");

			ssv = SurveyServer.this;
			ssv.resourceAccess.log(LOGLEVEL.ERROR, server, "Interview refused due to memory consumption. [" + getRequestUrl(request) + "]");

			HtmlBuffer buf = null;

			SurveyServer svs = SurveyServer.this;
			// Lookup order is the server's own memoverload.html, then the shared one, then a
			// generated message page.
			if ((buf = svs.resourceAccess.getHtml(server, "memoverload.html")) != null) {
				buf.writeTo(w);
			} else {
				svs = SurveyServer.this;
				if ((buf = svs.resourceAccess.getHtml(null, "memoverload.html")) != null) {
					buf.writeTo(w);
				} else {
					svs = SurveyServer.this;
					svs.writeMessagePage(
							Ressources.createElement(DOM_ELEMENT.DIV, Ressources.texts.getText("MSG_MEMOVERLOAD"), CSS_CLASS.ERROR_MSG), w, PAGE.ADMINTEMPL, MSG_TYPE.INFO);
				}
			}
			// null means the interview was refused and the page has already been written.
			return null;
		}


		CaseView cv = this.createInterview(request, server, survey, caseId, sessionId, pages, activePage, false, true);

		return cv;
	}

	/**
	 * Builds a CaseView for the request. Only with refresh is the password parameter applied and
	 * the view registered under the session id.
	 */
	public final CaseView createInterview(final HttpServletRequest request, final String server, final String survey, final String caseId, final String sessionId, final String[] pages, final String activePage, final boolean newcase, final boolean refresh){
		CaseView cv = null;
		String serverName = request.getServerName();
		cv = new CaseView(new RequestContext(request), SurveyServer.this, serverName, server, survey, caseId, sessionId, pages, activePage, true);
		cv.setNewCase(newcase);
		if (refresh) {
			String pw = request.getParameter("password");
			cv.getLogin().setPassword(pw);
			caseRegistry.register(cv, sessionId);
		}

		return cv;
	}

	private static String dbUser, dbPassword;
}
