/*
 * Counts failed logins per "company/user" key and reports a key as blocked while at least five
 * failures lie within the last ten minutes. Both methods are synchronized; isBlocked also drops
 * failures older than ten minutes and removes keys left without any, so only keys with recent
 * failures stay in the map.
 */
package quabedex.html.server;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Blocks a company/user login for a while after too many failed attempts.
 */
public final class LoginObserver {

	private static final int MAX_FAILURES = 5;
	private static final long BLOCK_MILLIS = 10 * 60 * 1000L;

	private final Map<String, LinkedList<Long>> failures = new HashMap<>();

	public synchronized boolean isBlocked(String company, String user) {
		LinkedList<Long> times = failures.get(company + "/" + user);
		if (times == null)
			return false;
		long now = System.currentTimeMillis();
		times.removeIf(t -> now - t > BLOCK_MILLIS);
		if (times.isEmpty())
			failures.remove(company + "/" + user);
		return times.size() >= MAX_FAILURES;
	}

	public synchronized void addFailedLogin(String company, String user) {
		failures.computeIfAbsent(company + "/" + user, k -> new LinkedList<>()).add(System.currentTimeMillis());
	}
}
