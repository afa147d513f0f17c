package quabedex.html.server;
import de.jalvivan.q.capi.CapiOverview;
import de.jalvivan.q.usage.model.Company;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.BlockParser;
import quabedex.base.HtmlBuffer;
import quabedex.base.LoginID;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.ServerContext;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.CaseView;

public final class SurveyServer
{

    private ResponseWriter actionHandler;
    private String basePath;
    private HashSet<String> surveyNames;
    private Object syncLock = new Object();
    private Object stateLock = new Object();
    private Company company;
    private HashMap<String, Progress> progressByCase;
    private long startTime;
    private ServerContext context;
    private String actionUrl;
    private static String ROOT_KEY = "root";
    private CaseRegistry caseRegistry;
    private RessourceAccess resourceAccess;

    private void editSurveySettings(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String surveyName)
    {
        SurveySettings si;

        if((si = this.resourceAccess.getSurveySettings(surveyName)) != null)
        {
            String fv, msg;

            if((fv = request.getParameter("setsettings")) != null)
            {
                si.setActive(BlockParser.parseInt(request.getParameter("status")) == 1);

                long size;
                if((size = BlockParser.parseInt(request.getParameter("version"))) != 0L)
                {
                    si.setVersion(size);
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
								msg += String.format("<br>%s [%s]", Ressources.messages.getText("ERR_STOP_INTERVIEW"), cv.getCaseId());
								ex.printStackTrace();
							}
                        }
                        
                        if(!loginID.isAdministrator() || backupwanted)
                        {
                            try
							{
								this.resourceAccess.backupSurvey(surveyName);
							}
							catch(Exception e1)
							{
								e1.printStackTrace();
							} 
                        }
                        
                        this.getAccessForSurvey(surveyName).resetSurvey(loginID, surveyName);

                        si.setActive(active);
                        this.resourceAccess.saveSurveySettings(surveyName, si);
                        msg = Ressources.messages.getText("EDIT_SURVEY_RESET") + msg;
                    }

                    this.actionHandler.writeSurveyPage(response, loginID, surveyName, msg);
                }
            }
        }
        else
        {
            this.actionHandler.writeSurveyPage(response, loginID, surveyName, String.format("%s [%s]", Ressources.messages.getText("ERR_READ_FILE"), "config.json"));
        }

    }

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

    private static String escapeHtml(String value)
    {
        String s = String.valueOf(value);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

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

    private static String jsQueryValue(String value)
    {
        return encodeQueryValue(value).replace("%", "\\x25");
    }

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

    @SuppressWarnings("unused")
	private void renderSurveyOverview(HttpServletRequest request, LoginID loginID, PrintWriter writer, String name)
    {
        if(loginID != null && name != null)
        {

            int width, height;
            width = parseIntParameter(request.getParameter("stepsize"), 6);
            height = parseIntParameter(request.getParameter("steps"), 12);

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
            content.addLine("    $(\"select[name='stepsize']\").val(" + width + ")");
            content.addLine("    $(\"select[name='steps']\").val(" + height + ")");
            content.addLine("  </script>");
            content.addLine("</div>");
            content.writeTo(writer);

        }

    }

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
            if((int)t.getType() == '\n')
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
        LinkedList<LoginID> r;

        r = this.resourceAccess.getUsers();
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
        
        for(LoginID r1:r)
        {
        	LoginID r1I;
            r1I = r1;
            runningPassword = r1I.getPassword();

            if(runningPassword.startsWith("sha:"))
            {
                runningPassword = "*****";
            }

            buf.addLine("    <tr>");
            buf.addLine("      <td><input type=\"radio\" name=\"selectuser\" id=\"" + r1I.getId() + "\" value=\"" + r1I.getId() + "\"></td>");                
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, r1I.getCompany(), Ressources.CSS_CLASS.NONE, r1I.getId()) + "</td>");
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, r1I.getName(), Ressources.CSS_CLASS.NONE, r1I.getId()) + "</td>");
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, runningPassword, Ressources.CSS_CLASS.NONE, r1I.getId()) + "</td>");
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, r1I.getId(), Ressources.CSS_CLASS.NONE, r1I.getId()) + "</td>");
            
            String roledesc;
            roledesc = r1I.getRole() == null ? "unknown" : r1I.getRole().getDescription();
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, roledesc, Ressources.CSS_CLASS.NONE, r1I.getId()) + "</td>");                
            buf.addLine("      <td>" + Ressources.elementFor(Ressources.DOM_ELEMENT.LABEL, r1I.getApiKey() == null ? "" : r1I.getApiKey(), Ressources.CSS_CLASS.NONE, r1I.getId()) + "</td>");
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
}
