package quabedex.html.server;

import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.DataEntityCollection;
import quabedex.base.Diagnostics;
import quabedex.base.FileUploadQuestion;
import quabedex.base.HtmlBuffer;
import quabedex.base.MessageSink;
import quabedex.base.Navigator;
import quabedex.base.Question;
import quabedex.base.RequestContext;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.ScreenBlock;
import quabedex.base.SortDefinition;
import quabedex.base.StoredCase;
import quabedex.base.TemplateVariable;
import quabedex.base.TextValue;
import quabedex.base.VarIncSettings;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.CaseView;
import quabedex.html.server.support.ServletHelper;

public final class SurveyServer {
    private HashSet<String> surveyNames;
    private Object lock = new Object();
    private Object sessionLock = new Object();
    private final Lock caseLock = new ReentrantLock();
    private Company company;
    private HashMap<String, Progress> progressByCase;
    private long startTime;
    private ResponseWriter actionHandler;
    private CaseRegistry caseRegistry;
    private RessourceAccess resourceAccess;
    private ServletHelper handler;
    private MessageSink baseContext;
    private String basePath;
    private String backupPath;
    private String appRoot;
    private List<CaseCookie> caseCookies;
    private int sessionTimeout = 600;
    private int cleanupInterval = 60;
    private int maxMemoryLoad = 80;
    private static String rootUser = "root";
    private boolean flag;
    private long expiryTime = 0L;
    private de.jalvivan.q.capi.CapiService capiHandler;

    private static CaseCookie findCaseCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();

        if (cookies == null) {
            return null;
        } else {
            for (int index = 0; index < cookies.length; ++index) {
                Cookie c = cookies[index];

                if (c.getName().equals("GESSQ_CASE_COOKIE")) {
                    return CaseCookie.fromCookie(c);
                }
            }

            return null;
        }
    }

    public final CaseRegistry getRegistry() {
        return this.caseRegistry;
    }

    public final boolean saveCaseHtml(HttpServletRequest request, String caseKey, VarIncSettings settings) {
        this.resourceAccess.prepareExport(caseKey, settings);
        CaseView caseView = this.createFrame(request, caseKey, null, null, true);
        HtmlBuffer buffer = caseView.renderHtml(settings);
        if (buffer.lineCount() == 0) {
            return false;
        } else {
            HtmlBuffer toSave;
            if (settings.isDeleteHTML()) {
                String[] lines = buffer.getLines();
                toSave = new HtmlBuffer();

                for (String s : lines) {
                    toSave.addLine(quabedex.base.BlockParser.stripHtml(s));
                }
            } else {
                toSave = buffer;
            }

            Navigator navigator = caseView.getNavigator();
            return this.resourceAccess.saveHtml(toSave, caseKey, navigator.getExportMapping());
        }
    }

    private void writeHandlerOutput(HttpServletResponse response) {
        this.handler.handle(response);
    }

    private void sendServerLog(HttpServletResponse response) {
        File inputFile = this.resourceAccess.getServerLog();
        if (inputFile != null && inputFile.exists()) {
            try {
                // sendFileAttachment rethrows its IOException unchecked; this makes the catch below legal
                if (false) {
                    throw (IOException) null;
                }
                sendFileAttachment(response, inputFile, "server.log");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputFile.exists()) {
                    inputFile.delete();
                }

            }

        } else {
            ResponseWriter.writeError(response, Ressources.texts.get("ERR_UNKNOWN"));
        }
    }

    private void sendSurveyLog(HttpServletResponse response, String caseKey) {
        File inputFile = this.resourceAccess.getSurveyLog(caseKey);
        if (inputFile != null && inputFile.exists()) {
            try {
                // sendFileAttachment rethrows its IOException unchecked; this makes the catch below legal
                if (false) {
                    throw (IOException) null;
                }
                sendFileAttachment(response, inputFile, "survey.log");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputFile.exists()) {
                    inputFile.delete();
                }

            }

        } else {
            ResponseWriter.writeError(response, Ressources.texts.get("ERR_UNKNOWN"));
        }
    }

    public static void sendFileAttachment(HttpServletResponse response, File inputFile, String filename) {
        try {
            byte[] buffer = new byte[4096];
            StringBuilder fname = new StringBuilder("attachment; filename=");
            fname.append(filename);

            response.setHeader("Content-Length", String.valueOf(inputFile.length()));
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", fname.toString());

            OutputStream outputStream = response.getOutputStream();
            FileInputStream fileInputStream = new FileInputStream(inputFile);

            int bytes;
            while ((bytes = fileInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytes);
            }

            outputStream.flush();
            fileInputStream.close();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static void sendPdfFile(HttpServletResponse response, File inputFile) {
        try {
            byte[] buffer = new byte[4096];

            int filesize = (int) inputFile.length();
            response.setContentLength(filesize);
            response.setContentType("application/pdf");
            OutputStream res = response.getOutputStream();
            InputStream out = new FileInputStream(inputFile);

            int bytes;
            while ((bytes = out.read(buffer)) > 0) {
                res.write(buffer, 0, bytes);
            }

            res.flush();
            out.close();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private void uploadMedia(HttpServletRequest request, HttpServletResponse response) {
        if (!isMultipartRequest(request)) {
            ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
        } else {
            Part part = getFirstUploadedPart(request);
            if (part == null) {
                ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
            } else {
                String survey = request.getParameter("survey");
                String lfd = request.getParameter("lfd");
                String respid = request.getParameter("respid");
                String openqId = request.getParameter("openq");
                String stdFileName = request.getParameter("filename");
                if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{lfd}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{respid}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{openqId}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{stdFileName})) {
                    String fname = quabedex.base.misc.FileUtils.normalizeFileName(stdFileName);
                    CaseView view = this.openInterview(request, response);
                    Question question = null;
                    if (view != null) {
                        question = view.getNavigator().getQuestion(openqId);
                    }

                    if (question != null && question instanceof FileUploadQuestion) {
                        FileUploadQuestion mlt = (FileUploadQuestion) question;
                        List fileNames = mlt.getFileNames();
                        // an upload is accepted if no file names are registered yet or the name is registered
                        boolean exists = fileNames.isEmpty();
                        Iterator iterator = fileNames.iterator();

                        while (iterator.hasNext()) {
                            String item = (String) iterator.next();
                            if (item.equals(fname)) {
                                exists = true;
                            }
                        }

                        if (!exists) {
                            ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
                        } else {
                            String path = quabedex.base.misc.FileUtils.getMediaPath(MEDIA_TYPE.misc, respid, lfd, openqId) + fname;
                            InputStream istr = null;

                            try {
                                istr = part.getInputStream();
                            } catch (IOException e) {
                                ;
                            }

                            boolean success = this.resourceAccess.saveUpload(istr, survey, lfd, openqId, path, mlt.getUploadSettings());
                            if (success) {
                                mlt.addFileName(stdFileName);
                            }

                            ResponseWriter.writeBoolean(response, Boolean.valueOf(success));
                        }
                    } else {
                        ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
                    }

                } else {
                    ResponseWriter.writeBoolean(response, Boolean.valueOf(false));
                }
            }
        }
    }

    public final void storeCaseCookie(CaseView view) {
        this.caseRegistry.unregister(view);
        String caseKey = view.getSurvey();
        SurveySettings settings = this.resourceAccess.getSurveySettings(caseKey);
        if (settings != null && settings.usesCaseCookies()) {
            String lfd = view.getLfd();
            String respid = view.getRespid();
            long id = Long.parseLong(respid);
            CaseCookie toUpdate = new CaseCookie(caseKey, lfd, id);

            for (int i = this.caseCookies.size() - 1; i >= 0; --i) {
                CaseCookie cookie = (CaseCookie) this.caseCookies.get(i);
                toUpdate.timestamp = cookie.timestamp;
                if (cookie.equals(toUpdate)) {
                    this.caseCookies.remove(i);
                }
            }
        }
    }

    public final void stopTimedOutCases() {
        RessourceAccess resourceAccess = this.resourceAccess;
        LinkedList timedOut = this.caseRegistry.collectTimedOut(this.sessionTimeout);
        if (!timedOut.isEmpty()) {
            resourceAccess.log(LOGLEVEL.INFO, String.format("Timeout stopping %d cases", timedOut.size()));
            Iterator iterator = timedOut.iterator();

            while (iterator.hasNext()) {
                CaseView entry = (CaseView) iterator.next();

                try {
                    entry.stop();
                } catch (Exception e) {
                    resourceAccess.log(LOGLEVEL.ERROR, entry.getSurvey(), String.format("Timeout failed [%s]", entry.getRespid()));
                    resourceAccess.log(LOGLEVEL.ERROR, String.format("Timeout failed [%s|%s]", entry.getSurvey(), entry.getRespid()));
                    e.printStackTrace();
                }
            }

        }
    }

    private void reopenCase(HttpServletRequest request, HttpServletResponse response, PrintWriter writer) {
        this.handleNext(request, response, writer, true);
    }

    public final void acquireCaseLock(String survey, String respid) {
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey, respid})) {
            String identifier = String.format("%s+%s", survey, respid);
            boolean ready = false;

            do {
                this.caseLock.lock();
                if (this.surveyNames.contains(identifier)) {
                    ready = false;
                } else {
                    this.surveyNames.add(identifier);
                    ready = true;
                }

                this.caseLock.unlock();
                if (!ready) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (!ready);

        }
    }

    public final void releaseCaseLock(String survey, String respid) {
        String identifier = String.format("%s+%s", survey, respid);
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey, respid})) {
            this.caseLock.lock();
            this.surveyNames.remove(identifier);
            this.caseLock.unlock();
        }
    }

    private String resolveReadOnlyLfd(String survey, String lfd, List<String> dontBottle) {
        int negLfd = -1;

        try {
            negLfd = Integer.parseInt(lfd);
        } catch (Exception e) {
            ;
        }

        if (negLfd < 0) {
            dontBottle.add("Invalid request: invalid lfd.");
            return null;
        } else {
            String negLfdStr = (new StringBuilder()).append(-negLfd).toString();
            CaseView existing = this.caseRegistry.find(survey, negLfdStr, "");
            if (existing != null) {
                dontBottle.add("Read-Only instance of this case already running!");
                return null;
            }
            return negLfdStr;
        }
    }

    private void reviveCase(HttpServletRequest request, PrintWriter writer, boolean readOnly) {
        String survey = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        String atScreen = request.getParameter("atscreen");
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{lfd})) {
            String company = request.getParameter("lcompany");
            String user = request.getParameter("lname");
            String pass = request.getParameter("lpass");
            if (login(company, user, pass, this.resourceAccess) == null) {
                lfd = stripLfdSuffix(lfd);
            }

            RessourceAccess ra = this.resourceAccess;
            String sessionID = request.getSession().getId();

            try {
                this.acquireCaseLock(survey, lfd);
                List<String> dontBottle = new LinkedList<>();
                String caseLfd = !readOnly ? lfd : this.resolveReadOnlyLfd(survey, lfd, dontBottle);

                if (caseLfd == null) {
                    for (String message : dontBottle) {
                        writer.write(message);
                    }

                    return;
                }

                DatabaseAccess databaseAccess = new DatabaseAccess();
                RequestContext definition = new RequestContext(request);
                SortDefinition caseData = new SortDefinition(definition);
                CaseView view = null;
                StoredCase storedCase = ra.loadCase(survey, lfd);
                if (storedCase != null) {
                    String[] arguments = storedCase.getArguments().split(" ");
                    String dataString = storedCase.getDataString();
                    view = this.createInterview(request, survey, storedCase.getRespid(), caseLfd, sessionID, arguments, dataString, readOnly, true);
                    view.load(storedCase, caseData);
                    this.applyDataFile(caseData, view);
                    view.setLfd(caseLfd);
                } else {
                    Diagnostics.reportMissingCase();
                }

                if (view == null) {
                    writer.write("Couldn't enter case: No data found.");
                    Thread.sleep(1000L);
                    return;
                }

                Navigator navigator = view.getNavigator();
                navigator.setCompleted(false);
                ScreenBlock mainBlock = navigator.mainBlock;
                if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{atScreen})) {
                    try {
                        navigator.gotoScreen(atScreen);
                        view.jumpToScreen(atScreen);
                        navigator.setStartScreen(atScreen);
                        ScreenBlock block = mainBlock.findBlock(atScreen);
                        if (block != null) {
                            mainBlock = block;
                        }
                    } catch (Exception e) {
                        ;
                    }
                }

                if (!readOnly) {
                    mainBlock.reset();
                    navigator.reopen();
                    navigator.log(LOGLEVEL.INFO, "Case revived");
                    ra.removeEntries(survey, (String[]) navigator.getRemovedEntries().toArray(new String[0]));
                    navigator.getRemovedEntries().clear();
                    ra.setIdState(survey, navigator.respondent.getId(), IDSTATE.active);
                    navigator.getChangeTracker().reset();
                } else {
                    navigator.setViewOnly();
                }

                navigator.start(definition, true, !readOnly);
                mainBlock.render(writer, null, true, this.baseContext, databaseAccess, definition);
            } catch (CatiRequestFailedException e) {
                Navigator navigator = e.getNavigator();
                this.baseContext.writeError(writer, navigator, e.getDetails());
                navigator.setErrorMessage(e.getMessage());
                de.jalvivan.q.webcati.CatiErrors.report(e);
            } catch (Exception e) {
                ra.log(LOGLEVEL.ERROR, survey, "Unexpected exception occured during SurveyServer.reOpenCase(). See application server console logs for details.");
                System.out.println(Ressources.timestampFormat.format(new Date()));
                e.printStackTrace();
            } finally {
                this.releaseCaseLock(survey, lfd);
            }

        } else {
            writer.write("Invalid request: Bad parameter survey or lfd.");
        }
    }

    private static String stripLfdSuffix(String lfd) {
        lfd = quabedex.base.misc.CaseIdCodec.decode(lfd, true);
        String stripped = lfd.split("-", 2)[0];
        return stripped;
    }

    public static String buildCaseKey(String survey, String respid) {
        return quabedex.base.misc.CaseIdCodec.encode(survey, respid);
    }

    private void generatePdfDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String survey = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{survey}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{lfd})) {
            lfd = stripLfdSuffix(lfd);
            String sessionID = request.getSession().getId();
            RequestContext definition = new RequestContext(request);
            SortDefinition caseData = new SortDefinition(definition);
            CaseView view = this.caseRegistry.find(survey, lfd, null);
            Navigator navigator;
            if (view == null) {
                StoredCase out = this.resourceAccess.loadCase(survey, lfd);
                if (out == null) {
                    response.getWriter().write("Case not existing or in use.");
                    return;
                }

                Token[] tokens = Token.tokenize(out.getArguments());
                String[] arguments = new String[tokens.length];

                for (int i = 0; i < tokens.length; ++i) {
                    arguments[i] = tokens[i].getText();
                }

                view = this.createInterview(request, survey, out.getRespid(), lfd, sessionID, arguments, out.getDataString(), false, false);

                try {
                    view.load(out, caseData, true);
                    view.getNavigator().start(definition, true, true);
                } catch (Exception e) {
                    navigator = view.getNavigator();
                    this.resourceAccess.log(LOGLEVEL.ERROR, navigator, "Couldn't create PDF");
                    this.baseContext.writeError(response.getWriter(), navigator, navigator.getErrors().toString());
                    return;
                }
            }

            navigator = view.getNavigator();
            File pdfFile = navigator.getPdfFile();
            if (pdfFile != null && pdfFile.exists()) {
                sendFileAttachment(response, pdfFile, pdfFile.getName());
                pdfFile.delete();
            } else {
                this.resourceAccess.log(LOGLEVEL.ERROR, navigator, "Couldn't create PDF");
                this.baseContext.writeError(response.getWriter(), navigator, navigator.getErrors().toString());
            }

        } else {
            response.getWriter().write("Invalid request: Bad parameter survey or lfd.");
        }
    }

    private void sendRobotCapture(HttpServletRequest request, HttpServletResponse response, String sessionId) throws IOException {
        int delay = 100;
        int width = 1024;
        String imageUrl = request.getParameter("url");
        if (!quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{imageUrl}) && !quabedex.base.misc.EmptyChecks.anyEmpty(new String[]{sessionId})) {
            String delayString = request.getParameter("delay");
            String widthString = request.getParameter("width");

            try {
                delay = Integer.parseInt(delayString);
                width = Integer.parseInt(widthString);
            } catch (Exception e) {
                ;
            }

            File outFile = this.resourceAccess.getTempFile(String.format("_cap-%s", sessionId));
            File logFile = new File(this.basePath + "/robot.log");
            File result = this.resourceAccess.captureScreenshot(imageUrl, outFile, delay, width);
            if (result != null && result.exists()) {
                sendFileAttachment(response, result, result.getName());
                quabedex.base.misc.FileUtils.deleteFile(result);
            } else if (logFile.exists()) {
                sendFileAttachment(response, logFile, logFile.getName());
            } else {
                sendDownloadError(response);
            }

        } else {
            response.getWriter().write("Invalid request: Missing url or survey parameter.");
        }
    }

    private void renderPrintPage(HttpServletRequest request, HttpServletResponse response, String surveyName) throws IOException {
        String append = request.getParameter("append");
        if (append == null) {
            append = "";
        }

        if (!append.startsWith("&")) {
            append = "&" + append;
        }

        HtmlBuffer buffer = this.resourceAccess.loadTemplate((String) null, "gui/print.html");
        TemplateVariable snamePara = new TemplateVariable("$surveyname", new TextValue(null, surveyName));
        TemplateVariable apparam = new TemplateVariable("$params", new TextValue(null, append));
        DataEntityCollection context = new DataEntityCollection();
        context.add(snamePara);
        context.add(apparam);
        buffer = buffer.replaceVariables(context);
        buffer.writeTo(response.getWriter());
    }

    private void renderPrintFeedbackPage(HttpServletResponse response, String surveyName) throws IOException {
        HtmlBuffer buffer = this.resourceAccess.loadTemplate((String) null, "gui/printFeedback.html");
        TemplateVariable para = new TemplateVariable("$surveyname", new TextValue(null, surveyName));
        DataEntityCollection context = new DataEntityCollection();
        context.add(para);
        buffer = buffer.replaceVariables(context);
        buffer.writeTo(response.getWriter());
    }
}
