package quabedex.html.server;
import de.jalvivan.q.usage.model.Company;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.DataEntity;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.PathBuilder;
import quabedex.base.DataEntityCollection;
import quabedex.base.Navigator;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.HtmlBuffer;
import quabedex.base.misc.EmptyChecks;
import quabedex.html.qview.CaseView;
import quabedex.html.qview.Template;

public final class SurveyServer {
    private Object lock = new Object();
    private Object sessionLock = new Object();
    private Company company;
    private long startTime;
    private ResponseWriter actionHandler;
    private String basePath2;
    private String documentRoot;
    private String actionUrl;
    private String contextPath;
    private String licenseKey;
    private long expiryTime = 0l;
    private File adbAppFile;
    private CaseRegistry caseRegistry;
    private RessourceAccess resourceAccess;

    private void writeCobrowseContent(HttpServletRequest request, PrintWriter out, String screenName) {
        String caseId = request.getParameter("lfd");
        String respid = request.getParameter("respid");
        // When no case id ("lfd") is given, the respondent id is looked up instead. A miss leaves
        // caseId empty.
        if (EmptyChecks.isEmpty(caseId)) {
            if (!EmptyChecks.isEmpty(respid)) {
                final CaseView cv = this.caseRegistry.findByRespondentId(screenName, respid);
                if (cv != null) {
                    caseId = cv.getCaseId();
                }
            }
        }

        // In "pre" mode only the numeric case state is returned, with "0" for both "no id" and
        // "case not found".
        boolean pre = request.getParameter("pre") != null;
        if (pre) {
            if (EmptyChecks.isEmpty(caseId)) {
                out.write("0");
                return;
            }

            final CaseView cv = this.caseRegistry.findCase(screenName, caseId, null);
            if (cv == null) {
                out.write("0");
                return;
            }

            out.write(String.valueOf(cv.getState().getValue()));
            return;
        }

        // Callers see different error texts depending on whether a respondent id was tried. The
        // respondent-id path reports the case as missing rather than the id as absent.
        if (EmptyChecks.isEmpty(caseId)) {
            if (!EmptyChecks.isEmpty(respid)) {
                out.write("CASE DOESN'T EXIST");
            } else {
                out.write("ERROR NO CASEID");
            }
            return;
        }

        final CaseView cv = this.caseRegistry.findCase(screenName, caseId, null);
        if (cv == null) {
            out.write("CASE DOESN'T EXIST");
            return;
        }

        boolean last = request.getParameter("last") != null;
        Navigator navigator = cv.getNavigator();
        // "last" shows the screen before the current one instead of the current one. An empty name
        // produces an empty response.
        String screenValue = last ? navigator.getPreviousScreenName() : navigator.getCurrentScreenValue();
        if (EmptyChecks.isEmpty(screenValue)) {
            out.write("");
            return;
        }

        // Render failures are only printed. Output already written to the response stays, so the
        // client may get a partial screen.
        try {
            navigator.getScreen(screenValue).render(out, null, SCREENRENDERREASON.cobrowse, null);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    private void sendAndDeleteFile(HttpServletRequest request, HttpServletResponse response, String screenName) {
        String filename = request.getParameter("filename");
        LOCATION location = null;
        try {
            // valueOf throws on a missing or unknown parameter. The exception is swallowed so that
            // the fallback below applies.
            location = LOCATION.valueOf(request.getParameter("location"));
        } catch (Exception e) {
        }
        // Only gtc is kept as requested, and everything else is forced to text. Those two folders
        // are the only ones this download can reach.
        if (location != LOCATION.gtc) {
            location = LOCATION.text;
        }
        final RessourceAccess ra = this.resourceAccess;
        final File targetfile = PathBuilder.build(ra.getSurveyRoot(), screenName, location.name(), filename);
        // The containment check runs on the raw target before it is resolved, and the method
        // returns with no response body if it fails.
        if (!isInsideFolder(PathBuilder.build(ra.getSurveyRoot(), screenName, location.name()), targetfile)) {
            return;
        }
        final File readyFile = location == LOCATION.text ? ra.resolveTextFile(targetfile) : ra.resolveGtcFile(targetfile);
        if (!readyFile.exists()) {
            return;
        }
        try {
            sendFileAttachment(response, readyFile, readyFile.getName());
        } catch (IOException e3) {
            e3.printStackTrace();

        } finally {
            // Deletion runs even when sending fails, so each ready file can be downloaded at most
            // once. A failed delete is only logged.
            if (!readyFile.delete()) {
                ra.log(LOGLEVEL.ERROR, screenName, "Couldn't delete " + readyFile.getAbsolutePath());
            }
        }

    }

    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            final java.nio.file.Path base = baseDir.getCanonicalFile().toPath();
            final java.nio.file.Path target = file.getCanonicalFile().toPath();
            // Canonical paths resolve ".." and symbolic links before the prefix test, so a name
            // like "../gtc/a.txt" under "text" ends up outside the base and is rejected. The base
            // folder itself is refused as well. If either path cannot be resolved, the file counts
            // as outside.
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void openFileOnDesktop(final HttpServletRequest request, final HttpServletResponse response, final String screenName) throws IOException {
        String filename = request.getParameter("filename");
        LOCATION location = null;
        try {
            // Unlike the download path, an unknown or missing location here is an error page
            // rather than a fallback.
            location = LOCATION.valueOf(request.getParameter("location"));
        } catch ( 	Exception e) {
            writeMessagePage(Ressources.texts.get("ERR_UNKNOWN"), response.getWriter(), quabedex.base.Ressources.PAGE.CONTENTFRAME, quabedex.base.Ressources.MSG_TYPE.ERROR);
            return;
        }
        File fileOnServer = null;
        File baseDir = null;
        switch (location) {
            case exe:
                baseDir = new File(this.basePath2);
                fileOnServer = PathBuilder.build(this.basePath2, filename);
                break;
            case gtc:
                baseDir = PathBuilder.build(this.resourceAccess.getSurveyRoot(), screenName, LOCATION.gtc.name());
                fileOnServer = PathBuilder.build(this.resourceAccess.getSurveyRoot(), screenName, LOCATION.gtc.name(),
                        filename);
                break;
            case incoming:
                baseDir = PathBuilder.build(this.resourceAccess.getSurveyRoot(), screenName);
                fileOnServer = PathBuilder.build(this.resourceAccess.getSurveyRoot(), screenName, filename);
                break;
            case text:
                baseDir = PathBuilder.build(this.resourceAccess.getSurveyRoot(), screenName, LOCATION.text.name());
                fileOnServer = PathBuilder.build(this.resourceAccess.getSurveyRoot(), screenName, LOCATION.text.name(),
                        filename);
                break;
            default:
        }
        // Any rejected path returns without writing anything to the response.
        if (fileOnServer == null || !isInsideFolder(baseDir, fileOnServer) || !fileOnServer.exists()) {

            return;
        }
        String message = "";
        try {
            // The file opens on the machine running the server, not the browser's. On a headless
            // or unsupported desktop the exception turns into a user message instead of failing
            // the request.
            Desktop.getDesktop().open(fileOnServer);
        } catch (Exception e) {
            message = Ressources.texts.get("MSG_DEFAULT_APP_FOR_FILETYPE");
        }
        // The page written afterwards depends on the location. The incoming case writes nothing.
        switch (location) {
            case exe:
                this.actionHandler.writeOverview(response);
                break;
            case gtc:
                this.actionHandler.writeSurveyPage(response, screenName, message, false);
                break;
            case text:
                writeFileMenu(screenName, response.getWriter(), message);
                break;
            default:
        }
    }

    private void sendCaseHistoryLog(HttpServletResponse response, LoginID loginid, String screenName) {
        final RessourceAccess accessor = this.resourceAccess;
        final HtmlBuffer buffer = accessor.getCaseHistory(screenName);
        // Login name plus the current time in milliseconds keeps concurrent dumps from sharing a
        // file. The client always receives the fixed name "casehistory.log".
        File dumpfile = new File(this.documentRoot + "/" + loginid.getLoginName() + System.currentTimeMillis() + "_casehistory.log");
        try {
            buffer.writeToFile(dumpfile.getAbsolutePath(), "UTF-8");
            sendFileAttachment(response, dumpfile, "casehistory.log");
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // The temporary dump is removed whether or not the transfer succeeded.
            if (dumpfile.exists()) {
                dumpfile.delete();
            }
        }
    }

    public final void writeMessagePage(String message, PrintWriter out, PAGE pageType, MSG_TYPE messageType) {
        final String templateName;
        // CONTENTFRAME messages are written as a bare fragment, and every other page type is
        // wrapped in the admin template.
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

        // The follow-up redirect is chosen by comparing the message text with localized resources.
        // Changing those texts changes which messages redirect after 3000 ms.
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
        final Template renderer = new Template(accessor.loadTemplate((String) null, templateName));
        DataEntityCollection coll;
        (coll = new DataEntityCollection()).add(new DataEntity("@content", content));
        coll.add(new DataEntity("@dummy", ""));
        renderer.fill(coll).write(out);
    }

    private void writeLoginForm(HttpServletRequest request, PrintWriter out) {
        final HtmlBuffer b = new HtmlBuffer();
        b.addLine("<div class=\"qGroup3\">");
        b.addLine("<form action=\"" + this.actionUrl + "\" method=\"POST\" name=\"gess\">");
        b.addLine("  <input type=\"hidden\" name=\"action\" value=\"initiallogin\">");
        b.addLine("  <h1>" + Ressources.texts.get("TITLE_LOGIN") + "</h1>");
        b.addLine(LoginID.loginFieldsHtml());
        // The hidden submit button lets the Enter key submit the form, while the visible link
        // submits it through script.
        b.addLine("  <input type=\"submit\" style=\"visibility:hidden; height:0px;\" value=\"...\" name=\"login\">");
        b.addLine("  <a class=\"" + Ressources.cssClassName(CSS_CLASS.MENU_BUTTON) + "\" onclick=\"getForm('gess').submit()\">" + Ressources.wrapInElement(DOM_ELEMENT.SPAN, Ressources.texts.get("BUTTON_LOGIN"), CSS_CLASS.NONE)
                + "</a>");
        b.addLine("</form>");
        b.addLine("</div>");
        this.writeMainPage((LoginID) request.getSession().getAttribute("qlogin"), b, null, null, out, false);
    }
}
