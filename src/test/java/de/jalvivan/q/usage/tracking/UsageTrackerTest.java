package de.jalvivan.q.usage.tracking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import quabedex.html.server.WebAppTest;

/** Usage is tracked only with a valid licence, which the licence server stand-in never grants. */
class UsageTrackerTest extends WebAppTest {

	@Test
	void staysOffBehindTheLicenceCheck() throws Exception {
		loginAsAdmin();
		post("action", "dolicense", "key", "ABCD-1234-EFGH");
		get("action=startsurvey&survey=sample&idmode=t");
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(UsageTracker.class::isInstance));
	}
}
