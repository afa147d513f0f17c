package quabedex.base.json.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.ID_SOURCE;

/** A survey's settings (config.json in its folder). The title is also its description. */
@Getter
@Setter
public class SurveySettings {
	private boolean active, idTestMode, idUnknown, useCookies;
	private Long version;
	private String title, idUrlName = "respid", capiSyncMode, capiSyncApiKey, server, tags;
	private CAPI_INTERVIEW_MODE capiMode;
	private ID_SOURCE idSource;
	private List<String> users = new LinkedList<>(), interviewers = new LinkedList<>();
	/** the languages (text/<language>.lrs) the interview offers to switch to */
	private List<String> languages = new LinkedList<>();
	/** uid of the user who holds the survey (makeowner), or null; a survey with an owner is not archived */
	private String owner;
	/** the screen of the script shown after the interview is finished, or null */
	private String finishedScreen;

	/** whether interviews may start: the survey is active (status in the settings page) */
	public Boolean isOpen() {
		return active;
	}

	public String getDescription() {
		return title;
	}

	public String getIdParameter() {
		return idUrlName;
	}

	public boolean isCookieCheck() {
		return useCookies;
	}

	public boolean usesCaseCookies() {
		return useCookies;
	}

	public CAPI_INTERVIEW_MODE getCapiInterviewMode() {
		return capiMode;
	}

	public CAPI_INTERVIEW_MODE getInterviewMode() {
		return capiMode;
	}

	public void setCapiMode(String mode) {
		capiMode = mode == null || mode.isEmpty() ? null : CAPI_INTERVIEW_MODE.valueOf(mode);
	}

	/** The users that may work on the survey. */
	public void setAccess(String[] users) {
		this.users = new LinkedList<>(Arrays.asList(users == null ? new String[0] : users));
	}
}
