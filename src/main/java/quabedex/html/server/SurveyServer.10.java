package quabedex.html.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import lombok.SneakyThrows;
import quabedex.base.AnswerCount;
import quabedex.base.HtmlBuffer;
import quabedex.base.LoginID;
import quabedex.base.PathBuilder;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.webcati.WebCatiServer;

public final class SurveyServer
{

	private HashSet<String> surveyNames;

	/** An object to use for synchronization. */
	private Object lock = new Object();

	private Company company;

	private long startTime;

	private WebCatiServer catiClient;

	/**
	 * The script that handles user requests.
	 */
	private String actionUrl;

	/**
	 * The root directory used for uploaded files.
	 */
	private String defaultLanguage;

	private String baseUrl;

	/**
	 * The JSONCreator that is used on this server instance.
	 */
	private JSONCreator jsonCreator;

	private int maxAttempts = 3;

	private LoginObserver loginObserver = new LoginObserver();

	private static String ROOT_KEY = "root";

	private RessourceAccess resourceAccess;


	private HtmlBuffer buildQuotaTable(LoginID id, boolean multiSurvey, boolean
		showUserLastAccess,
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
				if (showUserLastAccess) {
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
			if ((canUseAllQuotas) && showUserLastAccess) {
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
					String lastAccess = entity.getUsersWithAccess();
					if (lastAccess.length() == 0) {
						lastAccess = "&nbsp;";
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
					if ((canUseAllQuotas) && showUserLastAccess) {
						result.add("    <td>" + lastAccess + "</td>");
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
				current = (AnswerCount)questions.next();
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
			LoginID now = new LoginID();
			ResponseWriter.writeUserForm(response, now, null);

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
					RessourceAccess access2 = resourceAccess;
					access2.removeLogin(user.getUserName());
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
		    if ((part = (Part)parts.get(key)) != null) {
		      InputStream inputStream;
		      byte[] bytes = new byte[(inputStream = part.getInputStream()).available()];
		      inputStream.read(bytes);
		      text = new String(bytes);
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
		      String survey = readPartText(partMap, "surveyname");
		      FileTransferType uploadType = FileTransferType.fromName(operation);
		      String fileName = readPartText(partMap, "filename");
		      switch (fileTransferTypeOrdinalMap()[uploadType.ordinal()]) {
		      case 1:
		    	InputStream inputStream;
		        byte[] zipBytes = new byte[(inputStream = filePart.getInputStream()).available()];
		        inputStream.read(zipBytes);

		    	File zipFile;
		        String fileLfd = readPartText(partMap, "lfd");
		        String respondentId = readPartText(partMap, "respid");

		        zipFile = PathBuilder.build(new String[] { defaultLanguage, survey, String.format("%s_%s_upload.zip", new Object[] { survey, fileLfd }) });
		        if (!isInsideDirectory(PathBuilder.build(new String[] { defaultLanguage }), zipFile)) {
		          return false;
		        }
		        if (zipFile.exists()) {
		        	zipFile.delete();
		        }

		        PrintWriter writer = response.getWriter();

		        try
		        {
		          FileOutputStream stream;

		          (stream = new FileOutputStream(zipFile)).write(zipBytes);
		          stream.close();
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
			    byte[] resourceBytes = new byte[(inputStream = filePart.getInputStream()).available()];
			    inputStream.read(resourceBytes);
		        fileName = getFileName(filePart);
		        access.uploadResource(survey, fileName, resourceBytes);
		        break;
		      case 4:
			    byte[] rfileBytes = new byte[(inputStream = filePart.getInputStream()).available()];
			    inputStream.read(rfileBytes);
		        fileName = getFileName(filePart);
		        access.uploadDataFile(survey, fileName, rfileBytes);
		        break;
		      case 5:
		        String strSaveSettings = readPartText(partMap, "backup");
		        boolean boolSaveSettings = (strSaveSettings != null) && (strSaveSettings.equals("backup"));

		        // Store the file.
		        InputStream is = filePart.getInputStream();
		        File mlangFile = PathBuilder.build(new String[] { this.defaultLanguage, fileName });

		        // Prefix the file name with underscores until it is unused.
		        while (mlangFile.exists()) {
		          fileName = "_" + fileName;
		          mlangFile = PathBuilder.build(new String[] { this.defaultLanguage, fileName });
		        }
		        if (!isInsideDirectory(PathBuilder.build(new String[] { this.defaultLanguage }), mlangFile)) {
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

		        LoginID now = access.login(request.getParameter("company"),
		          request.getParameter("clientname"), request.getParameter("clientpass"));

		        SurveySettings envelopeSettings;
		        List clients;
		        if ((!now.isAdmin()) && (
		          (envelopeSettings = access.getSurveySettings(survey)) != null) &&
		          (!(clients = envelopeSettings.getUsers()).contains(now.getUserName()))) {
		          clients.add(now.getUserName());
		          access.saveSurveySettings(survey, envelopeSettings);
		        }

		        PrintWriter writer2 = response.getWriter();
		        writer2.write(copyOk ? "valid" : "invalid");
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



}
