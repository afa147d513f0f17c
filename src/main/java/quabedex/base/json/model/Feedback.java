package quabedex.base.json.model;

import lombok.Data;

/** A respondent's feedback on a screen of a case, sent with a screenshot. */
@Data
public class Feedback {
	private String survey, lfd, screen, resolution, message, client;
}
