package quabedex.html.server;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders survey names by a user's saved order (survey name to position); surveys without a
 * position follow in alphabetical order.
 */
public final class SurveyActions implements Comparator<String> {

	private final Map<String, Integer> order;

	public SurveyActions(SurveyServer server, Map<String, Integer> order) {
		this.order = order;
	}

	@Override
	public int compare(String a, String b) {
		Integer posA = order == null ? null : order.get(a);
		Integer posB = order == null ? null : order.get(b);
		if (posA == null || posB == null)
			return posA != null ? -1 : posB != null ? 1 : a.compareToIgnoreCase(b);
		int result = posA.compareTo(posB);
		return result != 0 ? result : a.compareToIgnoreCase(b);
	}
}
