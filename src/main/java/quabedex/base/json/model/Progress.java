package quabedex.base.json.model;

import lombok.Data;

/** Progress of a long-running job, polled by the browser under its uuid. */
@Data
public class Progress {
	private final String title;
	private String uuid, statusText;

	public String getId() {
		return uuid;
	}
}
