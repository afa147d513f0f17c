package quabedex.base.json.model;

/** Which reporting pages a user may see for a survey. */
public class ReportingUserFilter {
	private boolean showOverview, showQuota, showStatistics, showTables;

	public boolean showOverview() {
		return showOverview;
	}

	public boolean showQuota() {
		return showQuota;
	}

	public boolean showStatistics() {
		return showStatistics;
	}

	public boolean showTables() {
		return showTables;
	}
}
