package de.jalvivan.q.capi;

import java.util.Map;

import quabedex.base.HtmlBuffer;
import quabedex.base.Ressources;

/**
 * Draws the overview chart of a survey's cases.
 */
public final class CapiOverview {

	/**
	 * A bar per time step, the newest first: the finished cases of the steps, stepHours hours long each, back from now.
	 *
	 * @param data finished cases by the hour (hours since 1970, as text) they were stored in
	 */
	public static void render(HtmlBuffer out, Map<String, Integer> data, int stepHours, int steps, String survey) {
		long hour = System.currentTimeMillis() / 3600000L;
		int[] counts = new int[steps];
		int max = 1;
		for (Map.Entry<String, Integer> entry : data.entrySet()) {
			long step = (hour - Long.parseLong(entry.getKey())) / stepHours;
			if (step >= 0 && step < steps)
				max = Math.max(max, counts[(int) step] += entry.getValue());
		}
		out.addLine("<table class=\"default_table\">\n<tr><th>" + Ressources.texts.get("TXT_HOURS") + "</th><th>"
				+ Ressources.texts.get("TXT_COMPLETED") + "</th><th></th></tr>");
		for (int i = 0; i < steps; i++)
			out.addLine(String.format("<tr><td>%tF %<tH:00</td><td>%d</td><td class=\"quota_bar\"><div class=\"quota_bar_back\">"
					+ "<div class=\"quota_bar_front\" style=\"width:%d%%;\"></div></div></td></tr>",
					(hour - (i + 1L) * stepHours + 1) * 3600000L, counts[i], counts[i] * 100 / max));
		out.addLine("</table>");
	}
}
