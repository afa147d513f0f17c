package quabedex.base;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import quabedex.base.enums.VARSTATE;
import quabedex.base.json.data.JsonDataEntity;

/**
 * Named script variable with its export settings; the base of every variable class and of the
 * survey questions.
 */
public abstract class Question extends Variable implements ActionElement {
	public final String name;
	protected final String variableName;
	protected final Navigator nav;
	protected MessageSink sink;
	protected VARTYPE varType = VARTYPE.SYSTEM;
	protected Object data;
	protected QuestionDefinition definition;
	/** description, exported as the text of the variable */
	protected String text;
	protected String title;
	@Getter
	@Setter
	private String exportText, exportTitle, json;
	@Setter
	private ExportFormat exportFormat;
	@Setter
	private boolean exported, stored, translatable = true, active = true;

	public Question(String name, Navigator nav) {
		this.name = name;
		variableName = name;
		this.nav = nav;
		sink = nav.getLogger();
	}

	public String getName() {
		return name;
	}

	public String getQuestionName() {
		return name;
	}

	public VARTYPE getVarType() {
		return varType;
	}

	public boolean isArray() {
		return false;
	}

	public boolean isCatiAddress() {
		return name.startsWith("cati.address.");
	}

	public boolean isExport() {
		return exported;
	}

	public void setDescription(String description) {
		text = description;
	}

	public String getExportName() {
		return MessageSink.toExportName(name);
	}

	public ExportFormat getDefaultFormat() {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	/**
	 * The value as text; empty when missing.
	 */
	public String getText() {
		return hasValue() ? formatter.format(getValue().value) : "";
	}

	public void setStringValue(String text) {
		setValueText(text);
	}

	public void setValue(NumValue value) {
		setValue(new Value(value));
	}

	@Override
	public void setArgs(ActionArgs args) {
		setValue(args.value);
	}

	public void reset() {
		setValue(new Value(new NumValue(0.0, VARSTATE.missing)));
	}

	public void prepare() {
		initialize();
	}

	public String[] formatValue(String value) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public List<JsonDataEntity> toJsonData() {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public ExportResult exportTo(Colmap map, HtmlBuffer out) {
		throw new UnsupportedOperationException("gap: [E1]");
	}

	public ExportResult writeVarInc(Colmap colmap, LineBuffer lines) {
		return exportTo(colmap, lines);
	}

	public ColumnAssignment assignColumns(int column) {
		throw new UnsupportedOperationException("gap: [E1]");
	}
}
