/*
 * Builds survey h_cati from the sample script with respondents a1 and a2, then starts an interview
 * for a1 so that a case exists. The webcati client is then queried with the account in ACCOUNT.
 * The replies are JSON: the survey list, the ids with their state and case numbers, and a single
 * case. An unknown case number answers 400 and a wrong CATI password 403, each with an error
 * object.
 */
package de.jalvivan.q.webcati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import quabedex.html.server.WebAppTest;

/** The CATI client signs in with the CATI account of qonline.cfg and asks for surveys, ids and cases. */
class WebCatiTest extends WebAppTest {
	private static final String ACCOUNT = "client=webcati&catiCust=DEMO&catiUser=root&catiPass=root";

	/**
	 * Returns the whole response rather than the body, so the tests can check the status codes of
	 * the failing calls.
	 */
	private HttpResponse<String> cati(String query) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(URL + "?" + query)).build());
	}

	@Test
	void answersFromTheStoredSurveysAndCases() throws Exception {
		// The script goes into text/ and the JSON files go one level up through resolveSibling,
		// next to that directory.
		Path survey = Files.createDirectories(APP.resolve("surveys/h_cati/text"));
		Files.copy(APP.resolve("surveys/sample/text/skript.q"), survey.resolve("skript.q"));
		Files.writeString(survey.resolveSibling("config.json"), "{\"title\": \"CATI\", \"active\": true}");
		Files.writeString(survey.resolveSibling("ids.json"), "[{\"respid\": \"a1\"}, {\"respid\": \"a2\"}]");
		get("action=startsurvey&survey=h_cati&idmode=s&respid=a1");

		assertTrue(cati(ACCOUNT + "&action=surveys").body().contains("{\"survey\":\"h_cati\",\"title\":\"CATI\",\"active\":true}"));
		// a1 is active with case 1 from the interview started above; a2 was never started, so it
		// is fresh and has no cases.
		assertEquals("[{\"respid\":\"a1\",\"state\":\"active\",\"cases\":[\"1\"]},{\"respid\":\"a2\",\"state\":\"fresh\",\"cases\":[]}]",
				cati(ACCOUNT + "&action=ids&survey=h_cati").body());
		assertEquals("{\"lfd\":\"1\",\"respid\":\"a1\",\"state\":\"active\",\"variables\":{}}",
				cati(ACCOUNT + "&action=case&survey=h_cati&lfd=1").body());

		HttpResponse<String> unknown = cati(ACCOUNT + "&action=case&survey=h_cati&lfd=7");
		assertEquals(400, unknown.statusCode());
		assertEquals("{\"error\":\"unknown case 7 in h_cati\"}", unknown.body());
		// Only catiPass differs from ACCOUNT, so the 403 comes from the password alone.
		HttpResponse<String> wrong = cati("client=webcati&catiCust=DEMO&catiUser=root&catiPass=guess&action=surveys");
		assertEquals(403, wrong.statusCode());
		assertEquals("{\"error\":\"wrong CATI account\"}", wrong.body());
	}
}
