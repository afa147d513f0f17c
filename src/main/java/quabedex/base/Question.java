package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;
import quabedex.base.enums.DATATYPE;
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

	/** a number in one column; null for a variable that takes no columns */
	public ExportFormat getDefaultFormat() {
		return new ExportFormat(1, 10, "#.##");
	}

	/** the format of the variable's columns in the data file: the one set, else the default */
	public ExportFormat getExportFormat() {
		return exportFormat != null ? exportFormat : getDefaultFormat();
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

	/** the element (from 1) of an array or grid; missing for other variables */
	public NumValue getElement(int index) {
		return new NumValue(0.0, VARSTATE.missing);
	}

	public void prepare() {
		initialize();
	}

	/** a stored value (as getValueString gives it) as the texts of the variable's columns, empty when missing */
	public String[] formatValue(String value) {
		ExportFormat format = getExportFormat();
		Value number = new Value(value == null ? "" : value);
		if ("text".equals(format.pattern)) {
			return new String[] { value == null ? "" : value };
		}
		return new String[] { number.isPresent()
				? new DecimalFormat(format.pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number.number) : "" };
	}

	public List<JsonDataEntity> toJsonData() {
		return List.of(new JsonDataEntity(DATATYPE.s, name, hasValue() ? getValueString() : null));
	}

	/**
	 * The var-inc entry of a variable in the colmap: "SingleQ name = row column;" (OpenQ for text, MultiQ for several
	 * columns; row is its number among the colmap's variables), then its text, title and labels.
	 */
	public ExportResult exportTo(Colmap map, HtmlBuffer out) {
		ColmapEntry entry = map.get(name);
		ExportFormat format = getExportFormat();
		if (entry == null || format == null) {
			return null;
		}
		ScriptBlock labels = this instanceof LabelQuestion ? ((LabelQuestion) this).getLabels() : null;
		String exportName = getExportName();
		out.append("");
		out.append(String.format("%s %s = %d %d;", "text".equals(format.pattern) ? "OpenQ" : format.columns > 1 ? "MultiQ" : "SingleQ",
				exportName, entry.getRow(), entry.getColumn()));
		if (text != null) {
			out.append(String.format("text=\"%s\";", BlockParser.escape(text)));
		}
		if (title != null) {
			out.append(String.format("title=\"%s\";", BlockParser.escape(title)));
		}
		if (labels != null) {
			out.append("labels=");
			labels.writeTo(out, "");
			out.append(";");
		}
		ExportResult result = new ExportResult();
		result.getMap().put(exportName, definition);
		(labels != null ? result.getLabelledList() : result.getOtherList()).add(exportName);
		if (labels != null) {
			result.getCategoricalList().add(exportName);
		}
		return result;
	}

	public ExportResult writeVarInc(Colmap colmap, LineBuffer lines) {
		return exportTo(colmap, lines);
	}

	/** the colmap line "name column width" of an exported variable or a question with a format; else null */
	public ColumnAssignment assignColumns(int column) {
		ExportFormat format = getExportFormat();
		if (!exported && varType != VARTYPE.QUESTION || format == null) {
			return null;
		}
		int width = format.columns * format.width;
		return new ColumnAssignment(name + " " + column + " " + width, column + width);
	}
}
