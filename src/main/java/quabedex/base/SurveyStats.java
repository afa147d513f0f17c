package quabedex.base;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.json.model.ReportingConfig;

/** Field statistics of a survey: final states overall, and the questions cancelled and completed cases ended at. */
public class SurveyStats {
	private final ReportingConfig config;
	private final List<AnswerCount> overview = new LinkedList<>(), cancelled = new LinkedList<>(),
			completed = new LinkedList<>();
	private int overviewTotal, cancelledTotal, completedTotal;

	public SurveyStats(ReportingConfig config) {
		this.config = config;
	}

	/**
	 * Counts the cases of RessourceAccess.readStatistics (lines "state question"): by state, and the cancelled and
	 * finished ones by the question they ended after, the most frequent first.
	 */
	public void evaluate(HtmlBuffer data) {
		Map<String, Integer> states = new LinkedHashMap<>(), cancelledAfter = new HashMap<>(), completedAfter = new HashMap<>();
		for (String line : data.getLines()) {
			String[] parts = line.split(" ", 2);
			states.merge(parts[0], 1, Integer::sum);
			Map<String, Integer> after = parts[0].equals("cancelled") ? cancelledAfter : parts[0].equals("finished") ? completedAfter : null;
			if (after != null) {
				after.merge(parts[1], 1, Integer::sum);
			}
		}
		overviewTotal = data.size();
		cancelledTotal = states.getOrDefault("cancelled", 0);
		completedTotal = states.getOrDefault("finished", 0);
		count(overview, states);
		count(cancelled, cancelledAfter);
		count(completed, completedAfter);
	}

	private void count(List<AnswerCount> counts, Map<String, Integer> map) {
		map.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
				.forEach(entry -> counts.add(new AnswerCount(config.getLabel(entry.getKey()), entry.getValue())));
	}

	public Iterator<AnswerCount> getOverview() {
		return overview.iterator();
	}

	public int getOverviewTotal() {
		return overviewTotal;
	}

	public Iterator<AnswerCount> getCancelled() {
		return cancelled.iterator();
	}

	public int getCancelledTotal() {
		return cancelledTotal;
	}

	public Iterator<AnswerCount> getCompleted() {
		return completed.iterator();
	}

	public int getCompletedTotal() {
		return completedTotal;
	}
}
