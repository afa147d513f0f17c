package quabedex.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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

	public void evaluate(HtmlBuffer data) {
		throw new UnsupportedOperationException("gap: [E2]");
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
