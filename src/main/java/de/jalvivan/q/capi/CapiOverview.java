package de.jalvivan.q.capi;

import java.util.Map;

import quabedex.base.HtmlBuffer;

/**
 * Draws the overview chart of a survey's cases.
 */
public final class CapiOverview {

	public static void render(HtmlBuffer out, Map<String, Integer> data, int width, int height, String survey) {
		throw new UnsupportedOperationException("gap: [E2]");
	}
}
