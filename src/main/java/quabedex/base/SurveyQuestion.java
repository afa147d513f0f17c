package quabedex.base;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.tokenizer.Token;
import quabedex.html.server.SurveyServer;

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
	final TextElement textElement;

	protected SurveyQuestion(QuestionDefinition spec) {
		super(spec.getDefinitionName(), spec.getContext());
		definition = spec;
		varType = VARTYPE.QUESTION;
		text = spec.getText();
		title = spec.getTitle();
		// the question text is a text of the survey (<question>_text) that language files replace
		textElement = text == null ? null : nav.createTextVar(name + "_text", text);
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

	/** the var-inc entry with the question text of the language added (its text element <name>_text) */
	@Override
	public ExportResult exportTo(Colmap map, HtmlBuffer out) {
		if (textElement != null) {
			text = textElement.text;
		}
		return super.exportTo(map, out);
	}

	/** whether the question is asked: its filter holds, or filters are ignored */
	public boolean isShown() {
		return definition.getFilter() == null || nav.isIgnoreFilter() || definition.getFilter().evaluate();
	}

	/**
	 * the question on a page: its html pre text, its text between its help texts (if the script shows them), its
	 * input between the html pre and post labels, the sources (src1 to src4, each srcreplace word replaced by the
	 * text of the variable it names, or by the word itself), its html post text, css and javascript; a failed question
	 * is marked as an error
	 */
	public String render(boolean failed) {
		StringBuilder html = new StringBuilder(html(definition.getHtmlPreText()));
		html.append("<div class=\"question").append(failed ? " " + Ressources.cssClass(CSS_CLASS.ERROR_MSG) : "")
				.append("\" id=\"q_").append(name).append("\">");
		String[][] texts = { { "helptext", nav.isShowHelpText() ? definition.getPreHelpText() : null },
				{ "helptext", nav.isShowInterviewerHelpText() ? definition.getPreInterviewerHelpText() : null },
				{ "qtext", textElement == null ? null : textElement.text },
				{ "helptext", nav.isShowHelpText() ? definition.getPostHelpText() : null },
				{ "helptext", nav.isShowInterviewerHelpText() ? definition.getPostInterviewerHelpText() : null } };
		for (String[] text : texts) {
			if (text[1] != null) {
				html.append("<div class=\"").append(text[0]).append("\">").append(html(text[1])).append("</div>");
			}
		}
		html.append(html(definition.getHtmlPreLabels())).append(renderInput()).append(html(definition.getHtmlPostLabels()));
		for (HtmlBuffer source : new HtmlBuffer[] { definition.getSrc1(), definition.getSrc2(), definition.getSrc3(),
				definition.getSrc4() }) {
			String content = source == null ? "" : String.join("\n", source.getLines());
			for (Map.Entry<String, List<String>> rule : definition.getSortDefinition().getValues().entrySet()) {
				Question variable = nav.getVariable(rule.getValue().get(0));
				content = content.replace(rule.getKey(), variable == null ? rule.getValue().get(0) : variable.getText());
			}
			html.append(content);
		}
		return html.append("</div>").append(html(definition.getHtmlPostText())).append(Screen.snippets(definition)).toString();
	}

	/** a text of the script with the variables it names filled in; "" for none */
	protected String html(String text) {
		return text == null ? "" : TranslatableText.fill(text, nav);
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
		return SurveyServer.escapeHtml(text);
	}
}
