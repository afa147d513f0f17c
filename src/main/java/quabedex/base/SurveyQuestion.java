package quabedex.base;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.tokenizer.Token;

/**
 * A question of the survey, built from its definition; its value is the answer. It is shown as its text followed by
 * its input, reads the posted answer and checks it.
 */
public abstract class SurveyQuestion extends Question implements QuestionElement, EditableVariable {
	@Setter
	private Integer sortId;
	@Getter
	@Setter
	private boolean visited;

	protected SurveyQuestion(QuestionDefinition spec) {
		super(spec.getDefinitionName(), spec.getContext());
		definition = spec;
		varType = VARTYPE.QUESTION;
		text = spec.getText();
		title = spec.getTitle();
		// answers are variables too: conditions, preloads and the case data find them by name
		nav.addVariable(this);
	}

	/** the state stored with the case (getData) applied again */
	public void restore(String state, ScriptLog log) {
		setValueText(state);
	}

	public boolean hasData() {
		return hasValue();
	}

	/** the answer as stored with the case */
	public String getData() {
		return getValueString();
	}

	/** the sort order the question's sortorder statement names, or null */
	public SortOrder getSortOrder(Token[] parts) {
		String order = definition.getSortOrder();
		return order == null || order.equals(parts[0].getText()) ? null : nav.getSortOrder(order);
	}

	public void writeJson(Collection<JsonDataEntity> data) {
		data.addAll(toJsonData());
	}

	/** whether the question is asked: its filter holds, or filters are ignored */
	public boolean isShown() {
		return definition.getFilter() == null || nav.isIgnoreFilter() || definition.getFilter().evaluate();
	}

	/** the question on a page: its text, then its input */
	public String render() {
		return "<div class=\"question\" id=\"q_" + name + "\"><div class=\"qtext\">" + TranslatableText.fill(text, nav)
				+ "</div>" + renderInput() + "</div>";
	}

	/** the input of the answer; a question without one shows its text only */
	protected String renderInput() {
		return "";
	}

	/** takes the answer posted in the request */
	public void read(RequestContext request) {
		read(request.getRequest().getParameterValues(name));
	}

	/** takes the posted values of the question's input, null when none were posted */
	protected void read(String[] input) {
	}

	/** null when the answer may be left, else the error shown with the page */
	public String check() {
		return null;
	}

	/** the missing label when the question must be answered and is not, else null */
	protected String checkMissing() {
		return definition.isNomissing() && !nav.isIgnoreNoMissing() && !hasValue() ? nav.getMissingLabel() : null;
	}

	/** the first posted value, trimmed, or "" */
	protected static String first(String[] input) {
		return input == null || input.length == 0 ? "" : input[0].trim();
	}

	protected static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
