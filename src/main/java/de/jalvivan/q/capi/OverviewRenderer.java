package de.jalvivan.q.capi;

import java.util.Map;

import quabedex.base.HtmlBuffer;

/**
 * Writes the overview entry of an active survey in the admin menu.
 */
public final class OverviewRenderer {

	public static void render(HtmlBuffer out, Map<String, Integer> info, String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}
}
