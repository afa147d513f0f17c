/*
 * handleRequest first checks the login's rights on the survey and only then the required
 * parameters, so a caller without rights gets 403 even when fields are missing. It indexes the
 * survey's id entries by respid and builds the start link once. Each recipient line then either
 * sends one mail or adds one error, and a bad line never stops the rest. The counts are logged and
 * answered together at the end.
 */
package de.jalvivan.q.maildispatcher;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.LoginID;
import quabedex.base.Ressources;
import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.CryptoUtil;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.misc.Mailer;
import quabedex.html.server.ResponseWriter;
import quabedex.html.server.SurveyServer;

/**
 * Answers the requests of the e-mail dispatcher (client=emaildispatcher): for a login with the editsurvey right on
 * the survey, it mails each listed respondent its respondent id, its password and the link that starts the survey for
 * it (URLName). Parameters: survey, subject, text ($respid, $password and $link are filled in) and recipients, a line
 * "e-mail;respid;password" per respondent (the password checked against the stored one). Answer: JSON
 * {"sent": n, "errors": ["line n: ..."]}.
 */
public final class MailDispatcher {

	private final SurveyServer server;

	public MailDispatcher(SurveyServer server) {
		this.server = server;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response, LoginID login)
			throws IOException {
		RessourceAccess access = server.getPrimaryAccess();
		String survey = request.getParameter("survey"), subject = request.getParameter("subject"),
				text = request.getParameter("text"), recipients = request.getParameter("recipients");
		// Settings are looked up only for a given survey; an unknown survey leaves them null,
		// which the check below treats as forbidden.
		SurveySettings settings = survey == null ? null : access.getSurveySettings(survey);
		if (login == null || !login.hasRight(USERRIGHT.editsurvey) || settings == null
				|| !Arrays.asList(access.getAccess(login).getSurveys()).contains(survey)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			ResponseWriter.sendJson(response, Map.of("error", Ressources.texts.get("ERR_NO_PERMISSION")));
			return;
		}
		// Reached only after the rights check.
		if (EmptyChecks.anyEmpty(subject, text, recipients)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			ResponseWriter.sendJson(response, Map.of("error", "subject, text and recipients are needed"));
			return;
		}
		// With duplicate respids the later entry wins, since put overwrites.
		Map<String, IDEntry> ids = new HashMap<>();
		access.getIdEntries(survey, true).forEach(id -> ids.put(id.respid, id));
		// The survey is taken into the link as given; only the respid appended per mail is
		// URL-encoded.
		String link = URI.create(request.getRequestURL().toString()).resolve(server.getActionUrl())
				+ "?action=startsurvey&survey=" + survey + "&idmode=s&" + settings.getIdParameter() + "=";
		int sent = 0;
		List<String> errors = new LinkedList<>();
		// \R splits on \n, \r\n or \r. Blank lines are skipped but still counted, so error numbers
		// match the input's lines.
		String[] lines = recipients.split("\\R");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].isBlank()) {
				continue;
			}
			String[] fields = EmptyChecks.splitLine(lines[i]);
			// The second field is the respid; a line with fewer than two fields gets no entry and
			// is reported as a bad line below.
			IDEntry id = fields.length < 2 ? null : ids.get(fields[1]);
			// A line without a third field uses an empty password, which passes only when no
			// password is stored.
			String password = fields.length > 2 ? fields[2] : "", error = null;
			if (fields.length < 2 || !fields[0].contains("@")) {
				error = "bad line";
			} else if (id == null) {
				error = "unknown respid " + fields[1];
			} else if (!EmptyChecks.isEmpty(id.password) && !id.password.equals(CryptoUtil.hash(password))) {
				error = "wrong password for " + id.respid;
			} else {
				try {
					Mailer.sendMail(subject, text.replace("$respid", id.respid).replace("$password", password)
							.replace("$link", link + URLEncoder.encode(id.respid, StandardCharsets.UTF_8)), fields[0]);
					sent++;
				} catch (MessagingException e) {
					error = e.toString();
				}
			}
			if (error != null) {
				errors.add("line " + (i + 1) + ": " + error);
			}
		}
		access.log(LOGLEVEL.INFO, survey, String.format("%s dispatched %d mails, %d errors", login.getUid(), sent,
				errors.size()));
		// The TreeMap orders the keys, so "errors" comes before "sent".
		ResponseWriter.sendJson(response, new TreeMap<>(Map.of("sent", sent, "errors", errors)));
	}
}
