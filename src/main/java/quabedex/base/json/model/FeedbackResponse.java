package quabedex.base.json.model;

import lombok.Data;

/** Answer to a feedback upload. */
@Data
public class FeedbackResponse {
	private boolean success;
	private String message;
}
