/*
 * handleRequest compares three request parameters with the server's CATI account and only then
 * calls answer, which chooses a result by action and returns maps and lists for ResponseWriter to
 * send as JSON. Every failure inside answer is thrown as a CatiRequestFailedException without a
 * navigator. handleRequest catches it, reports it and answers 400 with the reason. entry builds
 * the ordered JSON objects.
 */
package de.jalvivan.q.webcati;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.jalvivan.q.exceptions.CatiRequestFailedException;
import quabedex.base.CaseRecord;
import quabedex.base.DataEntity;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.SurveySettings;
import quabedex.html.server.ResponseWriter;
import quabedex.html.server.SurveyServer;

/**
 * Answers the requests of the WebCATI clients (client=webcati), which sign in with the CATI account of qonline.cfg
 * (parameters catiCust, catiUser, catiPass). action=surveys lists the surveys; action=ids&survey= a survey's
 * respondent ids with their state, interviewer and case numbers; action=case&survey=&lfd= a stored case with its
 * variables. Answers are JSON; a wrong account or a failed request gives {"error": ...}.
 */
public final class WebCatiServer {

	private final SurveyServer server;

	public WebCatiServer(SurveyServer server) {
		this.server = server;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response, LoginID login)
			throws IOException {
		RessourceAccess access = server.getPrimaryAccess();
		// A missing parameter is null, never equals the configured value, and is rejected.
		if (!SurveyServer.getCatiCustomer().equals(request.getParameter("catiCust"))
				|| !SurveyServer.getCatiUser().equals(request.getParameter("catiUser"))
				|| !SurveyServer.getCatiPassword().equals(request.getParameter("catiPass"))) {
			access.log(LOGLEVEL.WARNING, "WebCATI request with a wrong account from " + request.getRemoteAddr());
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			ResponseWriter.sendJson(response, Map.of("error", "wrong CATI account"));
			return;
		}
		try {
			// Only CatiRequestFailedException is caught here; other exceptions leave this method.
			ResponseWriter.sendJson(response, answer(access, request.getParameter("action"),
					request.getParameter("survey"), request.getParameter("lfd")));
		} catch (CatiRequestFailedException e) {
			// The navigator is null, so the report goes to the console.
			CatiErrors.report(e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// This is the reason given to failure, e.g. "unknown survey x".
			ResponseWriter.sendJson(response, Map.of("error", e.getUserMessage()));
		}
	}

	private static Object answer(RessourceAccess access, String action, String survey, String lfd) {
		if ("surveys".equals(action)) {
			List<Map<String, Object>> surveys = new LinkedList<>();
			// list() gives null when the root can't be read, which yields an empty list. The
			// TreeSet sorts the names, and names without settings are skipped.
			String[] names = new File(access.getSurveyRoot()).list();
			for (String name : new TreeSet<>(Arrays.asList(names == null ? new String[0] : names))) {
				SurveySettings settings = access.getSurveySettings(name);
				if (settings != null) {
					surveys.add(entry("survey", name, "title", settings.getTitle(), "active", settings.isActive(),
							"version", settings.getVersion()));
				}
			}
			return surveys;
		}
		// Every action except surveys needs a known survey of word characters, dots and hyphens. A
		// bad survey is reported even when the action is unknown.
		if (survey == null || !survey.matches("[\\w.-]+") || access.getSurveySettings(survey) == null) {
			throw failure(action, "unknown survey " + survey);
		}
		if ("ids".equals(action)) {
			List<Map<String, Object>> ids = new LinkedList<>();
			// A respid with no stored state is reported as fresh.
			Map<String, IDSTATE> states = access.getIdStates(survey);
			for (IDEntry id : access.getIdEntries(survey, true)) {
				ids.add(entry("respid", id.respid, "interviewer", id.interviewer, "state", states.getOrDefault(id.respid, IDSTATE.fresh),
						"cases", access.getCaseNumbers(survey, id.respid)));
			}
			return ids;
		}
		if ("case".equals(action)) {
			// Only digits are looked up; anything else, or a case not found, ends as "unknown
			// case".
			CaseRecord record = lfd == null || !lfd.matches("\\d+") ? null : access.loadCase(survey, null, lfd, false, true);
			if (record == null) {
				throw failure(action, "unknown case " + lfd + " in " + survey);
			}
			Map<String, Object> variables = new LinkedHashMap<>();
			// A record without data gives empty variables; a repeated name keeps its first
			// position but the last value.
			for (DataEntity variable : record.getData() == null ? List.<DataEntity>of() : record.getData().getVariables()) {
				variables.put(variable.getName(), variable.getValue());
			}
			return entry("lfd", lfd, "respid", record.getRespid(), "state", record.getState(), "variables", variables);
		}
		// A null action also ends here, after the survey check.
		throw failure(action, "unknown action " + action);
	}

	private static CatiRequestFailedException failure(String action, String reason) {
		return new CatiRequestFailedException(null, "WebCATI " + action, reason);
	}

	/** a JSON object of name, value pairs in their order */
	private static Map<String, Object> entry(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		// The pairs need an even count: each even index holds a name cast to String, and the next
		// index holds its value.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
