package quabedex.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Question answered by choosing among labels.
 */
public abstract class LabelQuestion extends SurveyQuestion {
	protected LabelQuestion(QuestionDefinition spec) {
		super(spec);
	}

	public ScriptBlock getLabels() {
		return definition.getLabels();
	}

	/** the labels of the question, all of them or the active ones only */
	protected List<Label> labels(boolean activeOnly) {
		List<Label> labels = new ArrayList<>();
		for (ScriptItem item : getLabels() == null ? List.<ScriptItem>of() : getLabels().getList()) {
			if (item instanceof Label && (!activeOnly || ((Label) item).isActive())) {
				labels.add((Label) item);
			}
		}
		return labels;
	}

	/** the active labels as inputs of the type (radio, checkbox) named after the question, the chosen codes checked */
	protected String renderLabels(String type, Collection<String> chosen) {
		StringBuilder html = new StringBuilder();
		for (Label label : labels(true)) {
			html.append("<label><input type=\"").append(type).append("\" name=\"").append(name).append("\" value=\"")
					.append(escape(label.getCode())).append('"').append(chosen.contains(label.getCode()) ? " checked" : "")
					.append("> ").append(label.getText()).append("</label><br>");
		}
		return html.toString();
	}

	/** the label codes among the values, in label order */
	protected List<String> codes(Collection<String> values, boolean activeOnly) {
		List<String> codes = new ArrayList<>();
		for (Label label : labels(activeOnly)) {
			if (values.contains(label.getCode())) {
				codes.add(label.getCode());
			}
		}
		return codes;
	}
}
