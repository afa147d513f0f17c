package de.jalvivan.q.capi;

import java.util.Map;

import quabedex.base.HtmlBuffer;
import quabedex.base.Ressources;

/**
 * Writes the overview entry of an active survey in the admin menu.
 */
public final class OverviewRenderer {

	/** @param info counts by text key (RessourceAccess.getSurveyInfo) */
	public static void render(HtmlBuffer out, Map<String, Integer> info, String survey) {
		out.addLine("<table class=\"default_table\">\n<tr><th colspan=\"2\">" + survey + "</th></tr>");
		info.forEach((key, count) -> out.addLine("<tr><td>" + Ressources.texts.get(key) + "</td><td>" + count + "</td></tr>"));
		out.addLine("</table>");
	}
}
