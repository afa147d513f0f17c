package quabedex.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Question answered by choosing among labels.
 */
public abstract class LabelQuestion extends SurveyQuestion {
	/** the maxnumanswers and minnumanswers in force where the question is defined */
	private final int maxAnswers = nav.getMaxAnswers(), minAnswers = nav.getMinNumAnswers();

	protected LabelQuestion(QuestionDefinition spec) {
		super(spec);
	}

	/** whether a number of codes chosen (none is a missing answer) is more or fewer than allowed */
	protected boolean outOfRange(int chosen) {
		return chosen > 0 && (chosen > maxAnswers || chosen < minAnswers);
	}

	public ScriptBlock getLabels() {
		return definition.getLabels();
	}

	/**
	 * the labels of the question, all of them or the active ones only: its labels with each insertlabels block
	 * inserted after the first n labels, ordered by its sortorder or, with random, shuffled (the same way throughout
	 * the case), then its addlabels; the active ones are those for which the restrict condition holds with the
	 * label's code as the question's value
	 */
	protected List<Label> labels(boolean activeOnly) {
		List<Label> labels = labels(getLabels(), activeOnly);
		if (definition.getInsertLabels() != null) {
			int inserted = 0;
			for (Map.Entry<Integer, ScriptBlock> insert : definition.getInsertLabels().entrySet()) {
				List<Label> more = labels(insert.getValue(), activeOnly);
				labels.addAll(Math.max(0, Math.min(labels.size(), insert.getKey() + inserted)), more);
				inserted += more.size();
			}
		}
		if (definition.getSortOrder() != null) {
			SortOrder order = nav.getSortOrder(definition.getSortOrder());
			labels = order == null ? labels : order.apply(labels);
		} else if (definition.isRandom()) {
			Collections.shuffle(labels, new Random((nav.getRandomId() + name).hashCode()));
		}
		labels.addAll(labels(definition.getAddLabels(), activeOnly));
		if (activeOnly && definition.getRestrict() != null) {
			String answer = getValueString();
			labels.removeIf(label -> {
				setValueText(label.getCode());
				return !definition.getRestrict().evaluate();
			});
			setValueText(answer);
		}
		return labels;
	}

	private static List<Label> labels(ScriptBlock block, boolean activeOnly) {
		List<Label> labels = new ArrayList<>();
		for (ScriptItem item : block == null ? List.<ScriptItem>of() : block.getList()) {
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
