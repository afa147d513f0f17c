package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A survey's reporting settings (reporting.json): the labels the statistics show for case states and questions (by
 * name; the name without one), and the recipients (mailTo, ',' between them) and subject of the report mail.
 */
@Getter
public class ReportingConfig {
	private Map<String, String> labels = new HashMap<>();
	private String mailTo, mailSubject;

	public String getLabel(String name) {
		return labels == null ? name : labels.getOrDefault(name, name);
	}
}
