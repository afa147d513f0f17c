package quabedex.html.server;
import de.jalvivan.q.maildispatcher.MailDispatcher;
import de.jalvivan.q.usage.model.Company;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.DataEntity;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.StyleConfig;
import quabedex.base.PathBuilder;
import quabedex.base.DataEntityCollection;
import quabedex.base.datatransfer.android.adb.AdbClient;
import quabedex.base.datatransfer.requests.upload.UploadCheckRequest;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.HtmlBuffer;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.upload.UploadOptions;
import quabedex.html.qview.Template;

final public class SurveyServer {

    private ReportHandler sessionHandler;
    private ResponseWriter actionHandler;
    private HashSet<String> surveyNames;
    private String baseUrl;
    private String actionUrl;
    private String appRoot;
    private LoginObserver loginObserver = new LoginObserver();
    private Object lock = new Object();

    private Company company;

    private CaseRegistry caseRegistry;
    private MailDispatcher mailDispatcher2;
    private long startTime;

    private Thread backgroundThread = null;

    private RessourceAccess resourceAccess;

    private File adbAppFile;

    private String contextPath;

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

    private void writeMainPage(LoginID login, HtmlBuffer menuPanel,
            HtmlBuffer contentPanel, HtmlBuffer headerPanel,
            PrintWriter writer, boolean isServer) {

        String tmplName =
                !StyleConfig.isCapi() || isServer ? "admintempl.html" : "capitempl.html";
        Template templ = new Template(resourceAccess.getTemplate((String) null, tmplName));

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
        dataSet.add(new DataEntity("@header", ""));
        dataSet.add(new DataEntity("@body", ""));

        templ.fill(dataSet).writeTo(writer);
    }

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

            if ((StyleConfig.isAndroidEnabled() && configFileExists())) {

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
            SU_RETURN_CODE responseCode = SU_RETURN_CODE.NACK;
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

                if (toAndroid)
                    html.appendLine("    <input type=\"hidden\" name=\"toAndroid\">");
                html.appendLine("    <input type=\"hidden\" name=\"target\" value=\""
                        + escapeHtml(target) + "\">");

                uploadButton =
                        "<input type=\"button\" value=\""
                                + Ressources.strings.get("BUTTON_UPLOAD_SURVEY")
                                + "\" onclick=\"GUI.uploadsurvey();\">";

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
            boolean l_backup =
                    request.getParameter("cb_backup") != null;

            // if zipping to android folder
            // patch options
            if (toAndroid) {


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

            if (!options.isEmpty() || mediafolder) {

                String bt_uploadlabel =
                        Ressources.strings.get("BUTTON_UPLOAD_SURVEY");
                String uuid = request.getParameter("uuid");
                Progress prog = new Progress(bt_uploadlabel);

                if (!EmptyChecks.isEmpty(new String[] { uuid })) {
                    prog.setUuid(uuid);
                    putProgress(prog);
                }

                prog.setStatusText(Ressources.strings
                        .get("TXT_PREPARING_DATA"));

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
                            responseCode =
                                    Ressources.SU_RETURN_CODE.TRANSFER_ERROR;
                        }

                    } else {
                        responseCode =
                                sessionHandler.uploadSurvey(prog, target, login,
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

    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
