package quabedex.html.server;

import de.jalvivan.q.capi.CapiHandler;
import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.iabsync.IabSyncThread;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import de.jalvivan.q.webcati.CatiErrors;
import de.jalvivan.q.webcati.WebCatiServer;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.ActionArgs;
import quabedex.base.ActionElement;
import quabedex.base.BlockParser;
import quabedex.base.ChangeEntry;
import quabedex.base.ChangeSet;
import quabedex.base.CaseRecord;
import quabedex.base.FileStatus;
import quabedex.base.HtmlBuffer;
import quabedex.base.LogEntry;
import quabedex.base.MessageSink;
import quabedex.base.Navigator;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Screen;
import quabedex.base.SortDefinition;
import quabedex.base.StyleConfig;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.CaseView;
import quabedex.html.qview.QviewElement;

public final class SurveyServer {
	
	private static int[] driverOrdinals;
	
	private java.util.HashSet<String> surveyNames;

	private Object lock = new Object();
	private Object sessionLock = new Object();

	private Company company;
	private HashMap<String, Progress> progressByCase;
	private long startTime;
	private ResponseWriter actionHandler;
	private WebCatiServer catiClient;
	private CapiHandler capiHandler;
	private MessageSink baseContext;
	private String basePath;
	private String documentRoot;
	private String actionUrl;
	private String backupPath;
	private String appRoot;
	private String contextPath;
	private String defaultLanguage;
	private List<CaseCookie> caseCookies;
	private int sessionTimeout = 10 * 60;
	private int maxAttempts = 3;
	private LoginObserver loginObserver = new LoginObserver();

	private String pendingKey = null;
	private int proxyPort = 8080;
	private static String catiCustomer = "ACME";

	private static String ROOT_KEY = "root";
	private static String DEFAULT_USER = "root";

	private boolean adminSecureOnly;
	private Thread timerThread = null;
	private IabSyncThread mailDispatcher = null;
	private boolean ready;

	private CaseRegistry caseRegistry;
	private RessourceAccess resourceAccess;
	private RessourceAccess altLogAccess;
	private DatabaseAccess databaseAccess;
	private static JDBC_DRIVER storageDriver;
	private String storagePath;
	private static JDBC_DRIVER defaultDriver;
	private static String dbUser;
	private static String dbPassword;

	private CaseView openInterview(HttpServletRequest request, HttpServletResponse response) {
		String sessionId = request.getSession().getId();
		String survey = request.getParameter("survey");
		String respid = request.getParameter("respid");
		String lfd = request.getParameter("lfd");
		if (!EmptyChecks.isEmpty(survey) && !EmptyChecks.isEmpty(respid) && !EmptyChecks.isEmpty(lfd)) {
			CaseView view = null;
			SurveyServer surveyServer = this;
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
							view.restore(record, sortDefinition);
							quabedex.base.Navigator navigator = view.getNavigator();
							navigator.applyRequest(requestContext, true, true);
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
		SurveyServer surveyServer = this;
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
				if ((record = serverAccess.loadCase(surveyName, respid, lfd, false, true)) != null) {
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

					caseView.restore(record, sortDefinition);
					quabedex.base.Navigator navigator = caseView.getNavigator();
					navigator.applyRequest(requestContext, true, true);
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
				navigator.getVariable("_cancel").setArgs(new ActionArgs());
				if (navigator.getCurrentScreenValue() != null) {
					caseView.writeCurrent(writer, databaseAccess, requestContext);
				} else if (filePost) {
					file = request.getParameter("file");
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
						Screen screen = navigator.getScreen(cancelActionId = navigator.getActiveScreenName());
						ChangeSet cancelChangeSet;
						(cancelChangeSet = new ChangeSet()).reload = false;
						cancelChangeSet.replace = false;
						QviewElement cancelElement;
						String elementId = (cancelElement = (QviewElement) caseView.getCurrentElement()).getId();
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
			CatiRequestFailedException failure = e1;
			Navigator navigator = e1.getNavigator();
			this.baseContext.writeError(writer, navigator, failure.getDetails());
			navigator.logError(failure.getMessage());
			CatiErrors.report(failure);
		} catch (Exception e1) {
			serverAccess.logSurvey(LOGLEVEL.ERROR, surveyName,
					"Unexpected exception occured during SurveyServer.handleNext(). See application server console logs for details.");
			System.out.println(Ressources.timestampFormat.format(new Date()));
			e1.printStackTrace();
		} finally {
			this.releaseCaseLock(surveyName, lfd);
		}

	}

	public final void addUsage2(String deviceId, String surveyName, String caseNumberStr, double duration, boolean canceled) {
		if (this.company != null) {
			long caseNumber = 0L;

			try {
				caseNumber = Long.parseLong(caseNumberStr);
			} catch (NumberFormatException e1) {
				SurveyServer serverInstance = this;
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
		SurveyServer surveyServer = this;
		this.resourceAccess.writeLog(currentSurvey, logEntry);
	}

	public final void addWarningLog(String currentSurvey, String surveyName, String caseNumber, int logCode, String logMessage) {
		LogEntry logEntry = new LogEntry(caseNumber, surveyName, (byte) 2, logCode, logMessage);
		SurveyServer surveyServer = this;
		this.resourceAccess.writeLog(currentSurvey, logEntry);
	}

	public final void addInfoLog(String currentSurvey, String surveyName, String caseNumber) {
		LogEntry logEntry = new LogEntry(caseNumber, surveyName, (byte) 3, 0, (String) null);
		SurveyServer surveyServer = this;
		this.resourceAccess.writeLog(currentSurvey, logEntry);
	}

	public final void addDebugLog(String currentSurvey, String surveyName, String caseNumber) {
		LogEntry logEntry = new LogEntry(caseNumber, surveyName, (byte) 1, 0, (String) null);
		SurveyServer surveyServer = this;
		this.resourceAccess.writeLog(currentSurvey, logEntry);
	}

	private static String groupDivOpen() {
		return "<div class=\"qGroup3\">";
	}

	private static String groupDivClose() {
		return "</div>";
	}

	public final String getServletPath() {
		return this.contextPath;
	}

	public final Progress getProgress(String survey) {
		synchronized (this.lock) {
			return this.progressByCase.get(survey);
		}
	}

	public final void putProgress(Progress progress) {
		synchronized (this.lock) {
			this.progressByCase.put(progress.getId(), progress);
		}
	}

	public final void removeProgress(Progress progress) {
		synchronized (this.lock) {
			this.progressByCase.remove(progress.getId());
		}
	}

	public final Proxy getProxy() {
		return EmptyChecks.isEmpty(this.pendingKey) ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.pendingKey, this.proxyPort));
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
			switch (getJdbcDriverCodes()[driver.ordinal()]) {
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
		SurveyServer surveyServer = this;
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

		SurveyServer surveyServer = this;
		HtmlBuffer fileList;
		if ((fileList = this.resourceAccess.listTextFiles(survey)) != null) {
			buffer.append("<form action=" + this.actionUrl + " method=\"POST" + "\" enctype=\"multipart/form-data" + "\">");
			buffer.append("  <input type=\"hidden\" name=\"action\" value=\"fileupload" + "\">");
			buffer.append("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.DATAFILE.getValue() + "\">");
			buffer.append("  <input type=\"hidden\" name=\"surveyname\" value=\"" + survey + "\">");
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
					SurveyServer surveyInstance = this;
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
					
					SurveyServer anotherInstance = this;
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

		SurveyServer surveyServer2 = this;
		HtmlBuffer locations;
		if ((locations = this.resourceAccess.listMediaFiles(survey)) != null) {
			buffer.append("<form action=" + this.actionUrl + " method=\"POST" + "\" enctype=\"multipart/form-data" + "\">");
			buffer.append("  <input type=\"hidden\" name=\"action\" value=\"fileupload" + "\">");
			buffer.append("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.MEDIAFILE.getValue() + "\">");
			buffer.append("  <input type=\"hidden\" name=\"surveyname\" value=\"" + survey + "\">");
			buffer.append("  <table class=\"" + Ressources.cssClass(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
			buffer.append("    <tr>");
			buffer.append("      <th colspan=\"1\">" + Ressources.labels.getText("FILEMENU_MEDIA_FILES") + "</th>");
			buffer.append("    </tr>");
			locations.rewind();

			while (locations.hasNext()) {
				String locationName = locations.next();
				SurveyServer surveyInstance2 = this;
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
			SurveyServer surveyServer = this;
			this.resourceAccess.saveTextFile(survey, fileName, fileBuffer);
		} else if ((buttonValue = request.getParameter("delete")) != null && (buttonValue = request.getParameter("confirm")) != null) {
			SurveyServer surveyServer3 = this;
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
}
