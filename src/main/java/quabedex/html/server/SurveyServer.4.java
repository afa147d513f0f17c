package quabedex.html.server;

import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.webcati.CatiErrorReporter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.CaseLookup;
import quabedex.base.HtmlBuffer;
import quabedex.base.LoginID;
import quabedex.base.MessageSink;
import quabedex.base.Navigator;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.SortDefinition;
import quabedex.base.StyleConfig;
import quabedex.base.datatransfer.android.adb.AdbConnector;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.PasswordForm;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.CryptoUtil;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.Tokenizer;
import quabedex.html.qview.CaseView;

public final class SurveyServer
{
	private Object lock = new Object();
	private Object caseLock = new Object();
	private Object sessionLock = new Object();
	private boolean fullVersion;
	private RessourceAccess resourceAccess;
	private String companyName;
	private Company company;
	private CaseRegistry caseRegistry;
	private MessageSink baseContext;
	private long startTime;
	private HashSet<String> surveyNames;
	private ResponseWriter actionHandler;
	private MailDispatcher mailDispatcher;
	private String archivePath;
	private long caseNumberBase;
	private String documentRoot;
	private String basePath;
	private String baseUrl;
	private String actionUrl;
	private String appRoot;
	private String contextPath;
	private File adbAppFile;
	private List<CaseCookie> caseCookies;
	private HashMap<String, Progress> progressByCase;
	private String pendingKey = null;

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

			String respId = request.getParameter(settings.getIdParameter());
			DatabaseAccess da = new DatabaseAccess();
			RequestContext requestContext = new RequestContext(request);

			StyleConfig.refresh();
			SortDefinition sortDef = new SortDefinition(requestContext);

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
				// A missing or unknown idmode leaves idMode null, which ends below as a broken
				// link.
				idMode = IDMODE.valueOf(request.getParameter("idmode"));
			}
			catch (Exception e)
			{
				idMode = null;
			}

			try
			{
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

			if (!this.fullVersion)
				sortDef.add("define", "demoversion");

			boolean closed = !settings.isOpen().booleanValue();

			// A closed survey is reported before the respondent ID is checked, using "test" when
			// no ID was given.
			if (idMode == null || closed)
			{
				SURVEYSTARTRESULT result = closed ? SURVEYSTARTRESULT.surveyclosed : SURVEYSTARTRESULT.brokenlink;

				if (EmptyChecks.isEmpty(new String[] { respId }))
					respId = "test";
				sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, result);
				return;
			}

			// keep the survey's case counter inside the range starting at caseNumberBase
			if (StyleConfig.isStandalone() && StyleConfig.usesCaseNumberRange() && this.fullVersion)
			{
				long counter = access.getCaseCounter(survey);

				// With a base of 5000000, counters 5000000 to 5999998 are kept; anything outside
				// that range is reset to the base.
				if (counter < this.caseNumberBase || counter >= this.caseNumberBase + 999999L)
					access.setCaseCounter(survey, this.caseNumberBase);
			}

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

			if (!Ressources.respIdPattern.matcher(respId).matches())
			{
				sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.idinvalid);
				return;
			}

			CaseLookup lookup = new CaseLookup();

			lookup.respId = respId;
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

			RessourceAccess caseAccess = getResourceAccess(settings);

			// Interviewer, mixed-mode and password checks run only for access mode 1, and always
			// before the case lookup.
			if (lookup.accessMode == 1)
			{
				if (StyleConfig.isCapi() && settings.getCapiInterviewMode() == CAPI_INTERVIEW_MODE.sample)
				{
					String interviewer = caseAccess.getAssignedInterviewer(survey, respId);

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

			caseAccess.lookupCase(survey, lookup);
			if (!lookup.valid)
			{
				// An undefined ID is reported invalid; any other failed lookup is reported closed.
				sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext,
								lookup.state == IDSTATE.undef ? SURVEYSTARTRESULT.idinvalid : SURVEYSTARTRESULT.idclosed);
				return;
			}

			if (lookup.state == IDSTATE.fresh)
			{
				// A cookie is issued for a fresh case only in s mode with cookie checks on.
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

			// Test and m modes only start fresh cases; any other state of the ID is rejected as
			// invalid.
			if (idMode == IDMODE.t || idMode == IDMODE.m)
			{
				sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.idinvalid);
				return;
			}

			if (lookup.state == IDSTATE.active)
			{
				LinkedList activeCases = this.caseRegistry.findActiveCases(survey, respId, sessionId);

				if (!activeCases.isEmpty())
				{
					CaseView first = (CaseView)activeCases.getFirst();
					CaseCookie cookie;

					// With cookie checks on, a running case can only be re-entered by a request
					// carrying a cookie this server issued for it; otherwise entry is refused as
					// in use.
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
				// The demo version never resumes an interrupted case.
				if (!this.fullVersion)
				{
					access.log(LOGLEVEL.INFO, survey, String.format("Resuming case [%s-%s] rejected due to demoversion", respId,
																	String.valueOf(lookup.caseNumber)));
					sendStartResult(request, respId, "0", survey, writer, sortDef, sessionId, da, requestContext, SURVEYSTARTRESULT.demoversion);
					return;
				}

				LinkedList caseNumbers = access.getCaseNumbers(survey, respId);

				if (!caseNumbers.isEmpty())
				{
					// The first case number returned for this ID is the one resumed.
					String lfd = (String)caseNumbers.getFirst();

					if (useCookies)
					{
						CaseCookie cookie = new CaseCookie(survey, respId, Long.parseLong(lfd));

						this.caseCookies.add(cookie);
						response.addCookie(cookie.toCookie());
					}
					// The case is reopened before its page is built.
					caseAccess.reopenCase(survey, respId);
					try
					{
						// Keep this order: case data and the data file go in first, then
						// definitions, then the navigator is initialized, and the view is restored
						// before it is rendered.
						CaseView view = renderPage(request, response, survey, respId, lfd, sessionId, getDefineValues(sortDef), sortDef.get("whitelist"));

						// A null view means nothing more is written here.
						if (view == null)
							return;
						view.loadData(this.resourceAccess.loadCase(survey, respId, lfd, false, true), sortDef);
						applyDataFile(sortDef, view);
						view.getNavigator().applyDefinitions(sortDef);
						view.getNavigator().initialize(requestContext, true, true);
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

			// Reached by any state not handled above, or by a cancelled case that has no case
			// numbers.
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
			this.baseContext.logError(e.toString());
			e.printStackTrace();
		}
	}

	private static boolean isMixedModeAllowed(RessourceAccess resourceAccess, String survey, String respId)
	{
		MIXEDMODE casemixedMode = resourceAccess.getMixedMode(survey, respId);

		// A case with no mixed mode or an undefined one may start in any mode; otherwise its mode
		// must equal the configured one.
		return (casemixedMode == null) || (casemixedMode == MIXEDMODE.undef) || (StyleConfig.getMixedMode() == casemixedMode);
	}

	/**
	 * Returns null when the start may go on. Only CAWI checks passwords, and only for IDs with a
	 * stored password; the stored value is compared with the hash of the entered one.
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
					// A request with no password parameter asks for one; a submitted but wrong
					// password is reported as such.
					if (pwdSubmitted)
						return SURVEYSTARTRESULT.badpassword;

					return SURVEYSTARTRESULT.enterpassword;
				}
			}
		}

		return null;
	}

	private static String[] getDefineValues(SortDefinition sd)
	{
		HtmlBuffer defines = sd.getAll("define");

		return defines.toArray();
	}

	/**
	 * Each line of the data file is split at its first space, so "city New York" gives key "city"
	 * and value "New York". Lines with no space, or starting with one, are skipped, and a later
	 * line with the same key replaces an earlier one. A missing file sets no fields.
	 */
	private void applyDataFile(SortDefinition sd, CaseView view)
	{
		String dataFileName = sd.get("datafile");

		if (dataFileName != null)
		{
			String dataFilePath = new StringBuilder(String.valueOf(this.contextPath)).append("/").append(dataFileName).toString();
			File dataFile = new File(dataFilePath);

			if (dataFile.exists())
			{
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

				view.getNavigator().setDataFields(fields);
			}
		}
	}

	private void sendStartResult(HttpServletRequest request, String respId, String lfd, String survey, PrintWriter writer, SortDefinition sortDef,
								 String sid, DatabaseAccess da, RequestContext requestContext, SURVEYSTARTRESULT startResult)
	{
		SURVEYSTARTRESULT adjustedResult = startResult;

		if (startResult == SURVEYSTARTRESULT.success)
		{
			StyleConfig.refresh();
			// A success without a survey name is shown as a broken link.
			if (survey == null)
				adjustedResult = SURVEYSTARTRESULT.brokenlink;
		}

		CaseView view = renderPageWithMemoryCheck(request, writer, survey, respId, lfd, sid, getDefineValues(sortDef), sortDef.get("whitelist"));
		Navigator n;

		if (view == null)
			return;
		applyDataFile(sortDef, view);
		if (adjustedResult != SURVEYSTARTRESULT.success)
		{
			view.start(writer, sortDef, da, requestContext, true);

			String html;

			// Results with no case below keep the generic start error text.
			html = (n = view.getNavigator()).getStartErrorText().toString();
			switch (startResultSwitchTable()[adjustedResult.ordinal()])
			{
			case 1:
				html = n.getSurveyClosedText().toString();
				break;
			case 2:
			// Both of these results show the password form built from the result itself.
			case 7:
				html = new StringBuilder("<div id='password-input'></div><script type='text/javascript'>QDot.createPasswordForm(")
						.append(EmptyChecks.toJson(new PasswordForm(n, adjustedResult, sortDef)))
						.append(", $('#password-input'));</script>").toString();
				break;
			case 3:
				html = n.getBrokenLinkText().toString();
				break;
			case 5:
				html = "Couldn't start cati interview due to missing header information.";
				break;
			case 6:
				html = n.getIdClosedText().toString();
				break;
			case 8:
				html = n.getIdInvalidText().toString();
				break;
			case 10:
				n.logError(String.format("RespId in invalid state [%s]", new Object[]
																			 { view.getRespId() }));
				html = n.getInvalidStateText().toString();
				break;
			case 11:
				html = n.getInUseText().toString();
				break;
			case 13:
				html = n.getDemoVersionText().toString();
				break;
			default:
				break;
			}

			this.baseContext.writeMessage(writer, n, html);

			// On every failed start the case cookie is removed again.
			removeCaseCookie(view);
		}
		else
		{
			addDebugLog(survey, lfd, respId);
			view.start(writer, sortDef, da, requestContext, false);
		}
	}

	private static int parseIntOrDefault(String valueStr, int defaultValue)
	{
		// A null or non-numeric value yields the default.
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

	private void sendDownloadError(HttpServletResponse response)
	{
		File f = new File(new StringBuilder(String.valueOf(this.documentRoot)).append("/download.error").toString());

		// With no download.error file, nothing is sent.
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

	private void writeQuotaUploadForm(PrintWriter writer, String survey)
	{
		HtmlBuffer b = new HtmlBuffer();

		b.addLine("<div class=\"qGroup3\">");
		// The survey name is HTML-escaped both in the heading and in the hidden field.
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

	private void handleAndroidImport(HttpServletRequest request, PrintWriter writer, String surveyName)
	{
		if (!this.resourceAccess.surveyExists(surveyName))
		{
			showAndroidDevice(writer, Ressources.texts.get("ADB_NO_TARGET_PROJECT"));
			return;
		}

		String type = request.getParameter("type");

		// The type is compared with the localized button labels, so it has to match those texts
		// exactly.
		if ((type != null) && (
				(type.equals(Ressources.texts.get("TXT_CANCELLED"))) || (type.equals(Ressources.texts.get("TXT_COMPLETED")))))
		{
			boolean onlyCompleted = type.equals(Ressources.texts.get("TXT_COMPLETED"));
			// If the import throws, both counts stay 0 and the message reads "0/0".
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

			// With counts 7 and 2 this reads "7/9" followed by the type and the imported text.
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
			// Any exception here is reported as a failed reset.
			e.printStackTrace();
		}
		showAndroidDevice(writer, success ? Ressources.texts.get("ADB_APP_RESET_SUCCEED") : Ressources.texts.get("ADB_APP_RESET_FAILED"));
	}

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
			// Any exception here is reported as a failed deletion.
			e.printStackTrace();
		}
		showAndroidDevice(writer, success ? Ressources.texts.get("ADB_DELETE_SURVEY_SUCCEED") : Ressources.texts.get("ADB_DELETE_SURVEY_FAILED"));
	}

	/**
	 * Delegates with a fixed case number.
	 */
	public final CaseView createFrame(HttpServletRequest request, String survey, String[] defines, String sessionID, boolean initNavigator)
	{
		return createFrame(request, survey, "99990001", defines, sessionID, initNavigator);
	}

	public final CaseView createFrame(HttpServletRequest request, String survey, String lfd, String[] defines, String sessionID, boolean initNavigator)
	{
		RequestContext c = new RequestContext(request);
		CaseView view = new CaseView(c, this, c.getClientInfo(), survey, "9999", lfd, "not_used", defines, sessionID, false);

		if (initNavigator)
			view.getNavigator().initialize(c, false, false);
		return view;
	}

	private void handleLicenseKey(HttpServletRequest request, PrintWriter writer)
	{
		String message;

		// A missing or empty key is rejected without contacting the device.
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
		HtmlBuffer b = this.resourceAccess.loadFile((String)null, "gui/adbmanager.html");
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
		// The device goes in as JSON; the message is escaped because it sits inside a
		// double-quoted script string.
		b.addLine(new StringBuilder("    GUI.showAndroidDevice(").append(EmptyChecks.toJson(device)).append(", \"").append(escapeJsString(message)).append("\");").toString());
		b.addLine("  </script>");
		b.write(writer);
	}

	private static String escapeHtml(String s)
	{
		// Null is returned unchanged.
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
			// Both quote characters are encoded, so the result may go inside single- or
			// double-quoted attributes.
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
			// Angle brackets and ampersands are written as Unicode escapes so that text such as
			// "</script>" cannot end the enclosing script block.
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			// These two characters end a line inside older JavaScript string literals.
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	private void sendArchivedNotice(HttpServletResponse response, LoginID login, String survey) throws IOException
	{
		List<String> admins = new LinkedList();

		// archiveSurvey fills admins; the first entry, or an empty string, is passed on when
		// archiving is refused.
		if (!this.resourceAccess.archiveSurvey(survey, admins))
		{
			this.actionHandler.showArchiveRefusal(response, login, survey, admins.isEmpty() ? "" : (String)admins.get(0));
			return;
		}

		writeMessagePage(Ressources.texts.get("MSG_SURVEY_ARCHIVED"), response.getWriter(), Ressources.PAGE.CONTENTFRAME, Ressources.MSG_TYPE.INFO);
	}
}
