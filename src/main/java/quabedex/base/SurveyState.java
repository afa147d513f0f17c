package quabedex.base;

/** Run state of a survey. */
public class SurveyState {
	public final boolean active;

	public SurveyState(boolean active) {
		this.active = active;
	}
}
