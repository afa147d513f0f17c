package quabedex.html.server;

import de.jalvivan.q.background.Worker;
import de.jalvivan.q.capi.CapiServer;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.webcati.WebCatiServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import quabedex.base.DataEntity;
import quabedex.base.DataEntityCollection;
import quabedex.base.HtmlBuffer;
import quabedex.base.LoginID;
import quabedex.base.MaintenanceState;
import quabedex.base.Navigator;
import quabedex.base.OpenQuestion;
import quabedex.base.QuestionElement;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.StyleConfig;
import quabedex.base.SurveyStats;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.FeedbackResponse;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.misc.CaseKeys;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.html.qview.ActionFilter;
import quabedex.html.qview.CaseView;
import quabedex.html.qview.Template;

public final class SurveyServer {
	private HashSet<String> surveyNames;
	private Object lock = new Object();
	private Object sessionLock = new Object();
	private Company company;
	private HashMap<String, Progress> progressByCase;
	private long startTime;
	private ResponseWriter actionHandler;
	private WebCatiServer catiClient;
	private MailDispatcher mailDispatcher;
	private CapiServer capiHandler;
	private String contextPath;
	private String basePath;
	private String documentRoot;
	private String actionUrl;
	private String archivePath;
	private String baseUrl;
	private JSONCreator jsonCreator;
	private LoginObserver loginObserver = new LoginObserver();
	private static String DEFAULT_USER = "root";
	private boolean adminSecureOnly;
	private Thread timerThread = null;
	private Worker backgroundWorker = null;
	private long lastAccessTime;
	private CaseRegistry caseRegistry;
	private RessourceAccess resourceAccess;
	private RessourceAccess altLogAccess;
	private ReportHandler sessionHandler;
	private MaintenanceState maintenanceStatus;
	private static HashMap<String, SERVLET_ACTION> actionsByName;
	private Datalists datalists;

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
			l = loginUser(lcompany, request.getParameter("lname"), request.getParameter("lpass"), access);
		}
		String clientCompany = null;
		if(l == null && (clientCompany = request.getParameter("company")) != null) {
			l = loginUser(clientCompany, request.getParameter("clientname"), request.getParameter("clientpass"), access);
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
		switch(getServletActionCodes()[action.ordinal()]) {
			case 24:
			handleInterview(request, response);return;
			case 25:
			handleInterviewPage(request, response, response.getWriter());return;
			case 37: {
				String survey = request.getParameter("survey");
				String lfd = request.getParameter("lfd");
				String openq = request.getParameter("openq");
				if(!EmptyChecks.isEmpty(new String[] {survey}) && !EmptyChecks.isEmpty(new String[] {lfd})
						&& !EmptyChecks.isEmpty(new String[] {openq})) {
					boolean updated = getPrimaryAccess().updateOpenQuestion(survey, lfd, openq);
					if(updated) {
						CaseView view = getCaseView(request, response);
						QuestionElement element = null;
						if(view != null) {
							element = view.getNavigator().getElement(openq);
						}
						if(element != null && element instanceof OpenQuestion) {
							element.reset();
						}
					}
					ResponseWriter.sendJson(response, Boolean.valueOf(updated));
					return;
				}
				ResponseWriter.sendJson(response, Boolean.valueOf(false));
				return;
			}
			case 71: {
				FeedbackResponse feedbackResponse = new FeedbackResponse();
				if(!isMultipart(request)) {
					feedbackResponse.setMessage(Ressources.texts.get("TXT_FEEDBACK_ERROR")+" (!multipart)");
					ResponseWriter.sendJson(response, feedbackResponse);
					return;
				}
				Part part = getUploadPart(request);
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
			handleInterviewStep(request, response, response.getWriter(), false);return;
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
				if((login = loginUser(request.getParameter("lcompany"), request.getParameter("lname"), request.getParameter("lpass"), getPrimaryAccess()))!=null) {
					if(!login.hasRight(USERRIGHT.exportdata)) {
						response.getWriter().write("Your login is missing permissions to do this.");
						return;
					}
					lfd = CaseKeys.resolve(lfd, survey);
				}
				String localUrl = String.format("%s?action=startreadonly&survey=%s&lfd=%s", request.getRequestURL().toString(), survey, lfd);
				String filename = normalizeCaseId(lfd);
				List<String> fails = new LinkedList<String>();
				if(prepareRobotRun(survey, filename, fails)==null) {for(String m:fails) {response.getWriter().write(m);}return;}
				File tmp = getPrimaryAccess().createTempFolder(String.format("_cap-%s-%s", survey, filename));
				File log = new File(basePath+"/robot.log");
				File page = null;
				if((page = getPrimaryAccess().captureScreenshot(localUrl, tmp, 100, 1280))!=null && page.exists()) {
					sendFile(response, page, page.getName());
					FileUtils.deleteTree(page);
					return;
				}
				if(log.exists()) {
					sendFile(response, log, log.getName());
					return;
				}
				sendNotFound(response);
				return;
			}
			case 100:
			handleRobotRequest(request, response);return;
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
			handleUpload(request, response);return;
			case 107:
			handleDownload(request, response);return;
			case 116:
			showSurveyList(request, response.getWriter(), false);return;
			case 137:
			showSurveyList(request, response.getWriter(), true);return;
			case 138:
			showPublicPage(request, response, response.getWriter());return;
			default:
			break;
		}
		boolean rightToAccess = true;
		if(adminSecureOnly) {rightToAccess = request.isSecure();}
		if(!rightToAccess) {ResponseWriter.sendError(response, Ressources.texts.get("ERR_SSL"));return;}
		String survey = request.getParameter("survey");
		switch(getServletActionCodes()[action.ordinal()]) {
			case 31:
			sessionHandler.handleRequest(request, response, l);return;
			case 46: {
				String fn = request.getParameter("filename");
				if(EmptyChecks.isEmpty(new String[] {fn})) {sendNotFound(response);return;}
				File downloadFolder = new File(documentRoot+"/tmp_download");
				File temp = new File(documentRoot+"/tmp_download"+"/"+fn);
				if(!temp.getCanonicalPath().startsWith(downloadFolder.getCanonicalPath()+File.separator)) {sendNotFound(response);return;}
				if(!temp.exists()) {sendNotFound(response);return;}
				try {
					sendFile(response, temp, fn);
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
				double total = (double)r.totalMemory()/(1024D*1024D);
				double unused = (double)r.freeMemory()/(1024D*1024D);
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
					String HBack = "<a href=\""+actionUrl+"?survey="+URLEncoder.encode(String.valueOf(survey), "UTF-8")+"&action=login"+"\">"+Ressources.texts.get("BUTTON_BACK")+"</a>";
					writeMessagePage(Ressources.texts.get("LOGIN_MISTRIALS") + "<br><br>" + HBack, response.getWriter(), Ressources.PAGE.ADMINTEMPL, Ressources.MSG_TYPE.ERROR);
					return;
				}
				LoginID login = loginWithRequest(comp, user, pass, request, getPrimaryAccess());
				if(login==null) {
					loginObserver.addFailedLogin(comp, user);
					String HBack = "<a href=\""+actionUrl+"?survey="+URLEncoder.encode(String.valueOf(survey), "UTF-8")+"&action=login"+"\">"+Ressources.texts.get("BUTTON_BACK")+"</a>";
					writeMessagePage(Ressources.texts.get("MSG_INVALID_LOGIN") + "<br><br>" + HBack, response.getWriter(), Ressources.PAGE.ADMINTEMPL, Ressources.MSG_TYPE.ERROR);
					return;
				}
				showStartPage(request, login, response.getWriter(), survey);
				return;
			}
			case 93:
			showLoginPage(request, response.getWriter());return;
			case 126:
			actionHandler.sendServiceStatus(response);return;
			default:
			break;
		}
		if(l==null) {
			try {
				PayloadLogin loginData = EmptyChecks.fromJson(request.getReader(), PayloadLogin.class);
				l = loginUser(loginData.getCompany(), loginData.getName(), loginData.getPassword(), getPrimaryAccess());
			} catch(Exception ex) {}
		}
		if(l==null) {
			writeMessagePage(Ressources.texts.get("ERR_SESSION_TIMEOUT"), response.getWriter(), Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);return;
		}
		switch(getServletActionCodes()[action.ordinal()]) {
			case 3:
			showStartPage(request, l, response.getWriter(), survey);return;
			case 4:
			showSurveyAsUser(request, l, response);return;
			case 94: {
				PrintWriter out = response.getWriter();
				request.getSession().removeAttribute("qlogin");
				showLoginPage(request, out);return;
			}
			case 104:
			actionHandler.handleSessionRequest(request, response);return;
			default:
			break;
		}
		if(l.hasRight(USERRIGHT.usecapi)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 84:
				actionHandler.sendCapiSurvey(response, survey);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.viewreporting)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 55:
				actionHandler.showReporting(request, response, l, survey);return;
				case 57:
				actionHandler.sendReportingData(response, survey);return;
				case 59:
				actionHandler.sendReportingSettings(response, survey);return;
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
						buffer.append(getDataPath());
						buffer.appendAll(result);
						buffer.append(getFinishPage());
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
							sendFile(response, download, download.getName());
							download.delete();
							return;
							case 4:
							sendFileInline(response, download);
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
				showReportingPage(request, l, response.getWriter(), survey);return;
				case 143: {
					PrintWriter out = response.getWriter();
					HtmlBuffer output = new HtmlBuffer();
					output.append(getDataPath());
					output.append("<h1>"+Ressources.texts.get("TITLE_STATISTICS")+" ("+escapeHtmlText(survey)+")</h1>");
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
					appendStatsTable(Ressources.texts.get("STAT_OVERVIEW"), codes, total, output, false);
					total = stats.getCancelledTotal();
					codes = stats.getCancelled();
					appendStatsTable(Ressources.texts.get("STAT_CANCELLED_AFTER_Q"), codes, total, output, true);
					total = stats.getCompletedTotal();
					codes = stats.getCompleted();
					appendStatsTable(Ressources.texts.get("STAT_COMPLETED_AFTER_Q"), codes, total, output, true);
					output.append(getFinishPage());
					output.writeTo(out);
					return;
				}
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.editquota)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 26:
				showQuotaEditor(request, response.getWriter(), l, survey);return;
				case 61:
				saveQuota(request, response, l, survey);return;
				case 114:
				showQuotaOverview(request, response.getWriter(), l, survey);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.createsurvey)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 34:
				actionHandler.createSurvey(request, response, l, true);return;
				case 89:
				actionHandler.importSurvey(request, response, l);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.editdatasets)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 35:
				actionHandler.editCases(request, response, l, survey);return;
				case 36:
				actionHandler.deleteCases(request, response, l, survey);return;
				case 112:
				actionHandler.updateCases(request, response, l, survey);return;
				case 123:
				actionHandler.importCases(request, response, l, survey);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.exportdata)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 45:
				case 69:
				actionHandler.exportData(request, response, l, survey, true, false);return;
				case 66:
				actionHandler.exportDataExtended(request, response, l, survey, true, false, true);return;
				case 67: {
					String surveyId = request.getParameter("survey");
					List<String> messages = new LinkedList<String>();
					CaseView frame = createFrame(request, surveyId, null, null, false);
					Navigator x = frame.getNavigator();
					File iaddr = getPrimaryAccess().createAddressFile(surveyId, x, messages);
					if(iaddr==null) {
						File zipError = new File(documentRoot+"/"+new Date().getTime()+".error");
						HtmlBuffer buffer = new HtmlBuffer(messages.toArray(new String[messages.size()]));
						try {
							buffer.save(zipError.getAbsolutePath());
						} catch (IOException ex) {
							getPrimaryAccess().log(LOGLEVEL.ERROR, "Couldn't write content to download error file "+zipError.getAbsolutePath());
						}
						if(zipError.exists()) {
							try {sendFile(response, zipError, zipError.getName());} catch (IOException ex) {getPrimaryAccess().log(LOGLEVEL.ERROR,"Couldn't stream download error file.");}
							if(zipError.exists() && !zipError.delete()) {getPrimaryAccess().log(LOGLEVEL.ERROR, "Couldn't delete error file "+zipError.getAbsolutePath()+".");}
						}
						return;
					}
					try {sendFile(response, iaddr, iaddr.getName());}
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
				actionHandler.exportSurveyFiles(request, response, survey);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.viewserverstatus)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 73:
				showServerLog(request, response.getWriter());return;
				case 80:
				showSurveyLog(request, response.getWriter(), survey);return;
				case 127:
				actionHandler.sendServerStatus(response, l);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.editusers)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 63:
				editUsers(request, response, l);return;
				case 121:
				saveUsers(request, response, l);return;
				default:
				break;
			}
		}
		if(l.hasRight(USERRIGHT.translate)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 41:
				actionHandler.downloadTranslation(request, response, survey);return;
				case 120:
				actionHandler.uploadTranslation(request, response, survey);return;
				default:
				break;
			}
		}
		if(StyleConfig.isRefreshNeeded()) {StyleConfig.refresh();}
		if(l.hasRight(USERRIGHT.editsurvey)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 2:
				showSurveyErrors(response.getWriter(), survey);return;
				case 5:
				showSurveyText(request, response.getWriter(), survey);return;
				case 6:
				showIndex(response.getWriter());return;
				case 7:
				showSurveyProperties(response.getWriter(), survey);return;
				case 8:
				showTextEditor(request, response.getWriter());return;
				case 9:
				sendSurveyConfig(response, l, survey);return;
				case 10:
				actionHandler.setTestMode(response, false);return;
				case 11:
				actionHandler.setTestMode(response, true);return;
				case 12:
				actionHandler.setTraceMode(response, false);return;
				case 13:
				actionHandler.setTraceMode(response, true);return;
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
				showSurveyEditor(request, response.getWriter(), survey);return;
				case 30:
				actionHandler.sendSurveyList(response);return;
				case 32:
				getPrimaryAccess().prepareSurvey(l, survey);
				showSurveyOverview(response.getWriter(), l, survey);return;
				case 33:
				saveSurveyConfig(request, response, l, survey);return;
				case 38:
				showDataPage(request, l, response.getWriter(), survey);return;
				case 42:
				downloadSurveyArchive(response, survey);return;
				case 43:
				uploadSurveyArchive(request, response, survey);return;
				case 44:
				actionHandler.sendSurveyFiles(response, survey, true);return;
				case 49:
				actionHandler.sendSurveyInfo(response, survey);return;
				case 53:
				sendSurveyStatus(response, survey);return;
				case 54:
				actionHandler.setSurveyActive(response, survey, true);return;
				case 56:
				actionHandler.sendSurveyFiles(response, survey, false);return;
				case 58:
				actionHandler.uploadSurveyFile(request, response, survey);return;
				case 62:
				actionHandler.downloadSurvey(response, survey);return;
				case 64:
				actionHandler.setSurveyActive(response, survey, false);return;
				case 65:
				sendSurveyPermissions(response, l, survey);return;
				case 68:
				actionHandler.saveSurveyFile(request, response, survey);return;
				case 70:
				actionHandler.sendSurveyRights(response, l, survey);return;
				case 72:
				showSurveyFrame(survey, response.getWriter(), "");return;
				case 76:
				startTestSession(request, response, survey);return;
				case 77:
				startReplay(request, response, survey);return;
				case 79:
				sendSurveyFolder(response, l, survey);return;
				case 83:
				actionHandler.sendSurveyLog(response, survey);return;
				case 86:
				actionHandler.renameSurvey(request, response, survey);return;
				case 95:
				actionHandler.sendTemplateList(response);return;
				case 97:
				runSurveyTest(request, response, survey);return;
				case 101:
				downloadSurveyData(response, survey);return;
				case 102:
				uploadSurveyData(request, response, survey);return;
				case 103:
				deleteSurveyData(request, response, survey);return;
				case 108:
				actionHandler.copySurvey(request, response, survey);return;
				case 109:
				actionHandler.exportData(request, response, l, survey, false, true);return;
				case 111:
				actionHandler.removeSurvey(request, response, survey);return;
				case 117:
				showSyntaxCheck(request, response.getWriter(), survey);return;
				case 118:
				actionHandler.uploadResource(request, response, survey);return;
				case 119:
				actionHandler.deleteResource(request, response, survey);return;
				case 122:
				publishSurvey(request, response, l, survey);return;
				case 125:
				showPublishPage(request, l, response.getWriter(), survey);return;
				case 129:
				deleteSurvey(request, response, l, survey);return;
				case 134:
				showSurveyOverview(response.getWriter(), l, survey);return;
				case 135:
				actionHandler.sendGlobalResources(response);return;
				case 136:
				actionHandler.sendLanguageList(response);return;
				case 140:
				actionHandler.sendStyleList(response);return;
				case 141:
				actionHandler.sendPluginList(response);return;
				case 147:
				actionHandler.saveSurveySettings(request, response, survey);return;
				case 150:
				showSurveyUsers(request, response.getWriter(), l, survey);return;
				case 151:
				actionHandler.sendSurveySettings(response, survey);return;
				default:
				switch(getServletActionCodes()[action.ordinal()]) {
					case 1:
					actionHandler.handleSurveyRequest(request, response, survey, l);return;
					case 39:
					actionHandler.saveSurvey(request, response, survey, l);return;
					case 48:
					actionHandler.lockSurvey(response, l, survey, true);return;
					case 60:
					actionHandler.lockSurvey(response, l, survey, false);return;
					case 90:
					actionHandler.updateSurvey(request, response, survey, l);return;
					case 92:
					actionHandler.checkSurvey(request, response, survey, l);return;
					case 110:
					actionHandler.editSurveyUsers(request, response, l, survey);return;
					case 128:
					actionHandler.saveSurveyUsers(request, response, survey, l);return;
					case 130:
					actionHandler.archiveSurvey(request, response, survey, l);return;
					case 144:
					actionHandler.sendSurveyHistory(response, survey, l);return;
					case 145:
					actionHandler.restoreSurvey(request, response, survey, l);return;
					default:
					break;
				}
				break;
			}
		}
		if(l.hasRight(USERRIGHT.license)) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 40:
				actionHandler.handleLicense(request, response);return;
				default:
				break;
			}
		}
		if(l.isAdmin()) {
			switch(getServletActionCodes()[action.ordinal()]) {
				case 50:
				sendServerConfig(response);return;
				case 51:
				reloadServerConfig(response);return;
				case 82:
				actionHandler.sendAdminInfo(response);return;
				default:
				break;
			}
		}
		ResponseWriter.sendError(response, Ressources.texts.get("MSG_FUNCTION_DISABLED"));
	}

	private static String escapeHtmlText(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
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
}
