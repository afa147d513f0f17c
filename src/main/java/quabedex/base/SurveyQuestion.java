package quabedex.base;

import java.util.Collection;

import lombok.Setter;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.tokenizer.Token;

/**
 * A question of the survey, built from its definition; its value is the answer.
 */
public abstract class SurveyQuestion extends Question implements QuestionElement, EditableVariable {
	@Setter
	private Integer sortId;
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

	public void restore(String state, ScriptLog log) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public boolean hasData() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public String getData() {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public SortOrder getSortOrder(Token[] parts) {
		throw new UnsupportedOperationException("gap: [C1]");
	}

	public void writeJson(Collection<JsonDataEntity> data) {
		data.addAll(toJsonData());
	}
}
