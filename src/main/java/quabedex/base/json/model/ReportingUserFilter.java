package quabedex.base.json.model;

/** Which reporting pages a user may see for a survey; all unless stored otherwise. */
public class ReportingUserFilter {
	private boolean showOverview = true, showQuota = true, showStatistics = true, showTables = true;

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
