package quabedex.html.server;

import de.jalvivan.q.webcati.WebCatiServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.BlockParser;
import quabedex.base.HtmlBuffer;
import quabedex.base.LineReader;
import quabedex.base.LineSource;
import quabedex.base.LoginID;
import quabedex.base.MessageSink;
import quabedex.base.Navigator;
import quabedex.base.PathBuilder;
import quabedex.base.QuotaEntity;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.JSONCreator;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.FileUtils;
import quabedex.html.qview.CaseView;
import quabedex.html.qview.OutputAdapter;
import quabedex.html.qview.WriterAdapter;

public final class SurveyServer
{
	private HashSet<String> surveyNames;
	private Object lock = new Object();
	private long startTime;
	private ResponseWriter actionHandler;
	private WebCatiServer catiClient;
	private MessageSink baseContext;
	private String documentRoot;
	private JSONCreator jsonCreator;
	private LoginObserver loginObserver = new LoginObserver();
	private CaseRegistry caseRegistry;
	private RessourceAccess resourceAccess;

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
				entity.current += t;
				updateEntities.put(entity.name, entity);
			}
		}
		if(!updateEntities.isEmpty())
		{
			resourceAccess.updateQuotas(id, surveyName, updateEntities);
		}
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

	public static LoginID login(String surveyName, String hash, String login, RessourceAccess resourceAccess)
	{
		return loginWithRequest(surveyName, hash, login, null, resourceAccess);
	}
	
	private static LoginID loginWithRequest(String surveyName, String hash, String login, HttpServletRequest request, RessourceAccess resourceAccess)
	{
		LoginID id;
		if(EmptyChecks.anyEmpty(surveyName, hash, login))
		{
			resourceAccess.log(LOGLEVEL.INFO, String.format("%s/%s login failed due to missing information", surveyName, hash));
			return null;
		}
		if((id = resourceAccess.login(surveyName, hash, login)) != null)
		{
			if(request != null)
			{
				request.getSession().setAttribute("qlogin", id);
			}
			resourceAccess.log(LOGLEVEL.INFO, String.format("%s/%s logged in", surveyName, hash));
		}
		else
		{
			resourceAccess.log(LOGLEVEL.INFO, String.format("%s/%s login failed", surveyName, hash));
		}
		return id;
	}

	private void writeScriptCheck(HttpServletRequest request, PrintWriter writer, String surveyName)
	{
		String whitelist = request.getParameter("whitelist");
		String[] defines = null;
		String definesParam = request.getParameter("defines");
		String definesValue;
		if(!EmptyChecks.anyEmpty(definesParam))
		{
			defines = definesParam.split("\\s");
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
		CaseView caseView = new CaseView(new RequestContext(request), this, new OutputAdapter(new WriterAdapter(report)),
				request.getServerName(), surveyName, "9999", "99990001", "not_used", defines, whitelist, false);
		Navigator navigator = caseView.getNavigator();
		navigator.start(new RequestContext(request), false, false);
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
			screens = navigator.survey.getScreenCount();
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
		CaseView caseView = createCase(request, surveyName, null, null, true);
		return caseView.getLanguageDefinitions(csv);
	}

	private void sendLanguageFile(HttpServletRequest request, HttpServletResponse response, LoginID id, String surveyName)
	{
		boolean csv = request.getParameter("csv") != null;
		HtmlBuffer definitions = getLanguageDefinitions(request, surveyName, csv);
		String fileName = csv ? "def_lang.csv" : "def_lang.lrs";
		File file = PathBuilder.combine(new String[]{documentRoot, id.getUserKey() + System.currentTimeMillis() + "_" + fileName});
		try
		{
			definitions.save(file.getAbsolutePath(), "UTF-8");
			streamFile(response, file, fileName);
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

	private void sendArchive(HttpServletResponse response, String surveyName)
	{
		File file = resourceAccess.getArchive(surveyName);
		if(file != null && file.exists())
		{
			try
			{
				streamFile(response, file, file.getName());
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
		writeFileMissing(response);
	}

	private void sendBackup(HttpServletRequest request, HttpServletResponse response, String surveyName)
	{
		String fileName = request.getParameter("filename");
		File file = resourceAccess.getBackup(surveyName, fileName);
		if(file != null && file.exists())
		{
			try
			{
				streamFile(response, file, file.getName().replaceAll("zip$", "qp"));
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
		writeFileMissing(response);
	}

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
		}
		File file = new File(documentRoot + "/" + id.getUserKey() + System.currentTimeMillis() + "_skript_expanded.q");
		try
		{
			lines.save(file.getAbsolutePath(), "UTF-8");
			streamFile(response, file, "skript_expanded.q");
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
	
	private void freezeInterviews(HttpServletRequest request, PrintWriter writer)
	{
		String[] keys = request.getParameterValues("cb_interviews");
		int frozen = 0;
		HtmlBuffer failed = new HtmlBuffer();
		if(keys != null)
		{
			frozen = keys.length;
			for(String key : keys)
			{
				// each key holds the study alias and the case id, separated by a blank
				String[] keyPair;
				if((keyPair = key.split(" ")).length == 2)
				{
					String studyAlias = keyPair[0];
					String caseid = keyPair[1];
					CaseView cv;
					if((cv = caseRegistry.get(studyAlias, caseid, "")) != null)
					{
						try
						{
							cv.freeze();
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
}
