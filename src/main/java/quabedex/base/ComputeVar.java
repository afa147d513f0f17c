/*
 * Provides a computed survey variable whose value, validity and text are taken from a wrapped
 * Variable. One constructor keeps the formula tokens and reads the following script commands
 * (exporttext, exporttitle, json, labels), stopping at the first other command. The other
 * constructor wraps an existing Variable. initialize runs once to build the Variable from the
 * tokens and decide whether writes are ignored. exportTo then writes the variable's colmap
 * position, texts and labels, and reports its export name in the export result lists.
 */
package quabedex.base;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.misc.EmptyChecks;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenizerException;

public final class ComputeVar extends Question {
	private Token[] tokens;
	/**
	 * Set on the first initialize call, so the tokens are parsed and the variable initialized only
	 * once.
	 */
	private boolean resolved;
	/**
	 * True when the initialized variable is not an EditableVariable; reset, setValue and
	 * setValueText then return without changing anything.
	 */
	private boolean readOnly;
	private Variable variable;
	private ScriptBlock labels;
	
	public ComputeVar(String name, ScriptReader script, Token[] tks
			, Navigator nav, Variable.VARTYPE type) throws IOException, TokenizerException {
		super(name, nav);
		tokens = tks;
		data = null;
		varType = type;

		MessageSink sink = MessageSink.create();

		while (script != null && script.hasNext()) {
			Token[] toks;

			if ((toks = script.current().getTokens()) != null) {
				boolean match = false;

				if (toks.length > 0) {
					String cmdText = toks[0].getText()
						.toLowerCase();
					SCRIPT_COMMAND cmd = Navigator.getCommand(cmdText);

					switch (cmd) {
					// Each recognised command passes the value it replaces to warnOverride before
					// setting the new one.
					case exporttext:
						QuestionDefinition.warnOverride(sink, "exporttext"
							, getExportText());
						setExportText(BlockParser.parseText(toks, sink));
						match = true;
						break;
					case exporttitle:
						QuestionDefinition.warnOverride(sink, "exporttitle"
							, getExportTitle());
						setExportTitle(BlockParser.parseText(toks, sink));
						match = true;
						break;
					case json:
						QuestionDefinition.warnOverride(sink, "json", getJson());
						String json = BlockParser.parseText(toks, sink);
						setJson(json);
						// Invalid JSON only adds a warning; the text has already been stored by
						// setJson.
						try {
							// check valid json
							EmptyChecks.checkJson(json, Map.class);
						} catch (Exception e) {
							sink.warn("Invalid Json content: " + json);
						}
						match = true;
						break;
					case labels:
						QuestionDefinition.warnOverride(sink, cmdText, labels);
						labels = BlockParser.parseLabels(toks, variableName, this.sink);

						// On a CATI address variable the parsed labels are discarded and an error
						// is reported.
						if (isCatiAddress()) {
							labels = null;

							sink.error(String.format(
								"labels not allowed at CATI address variable"
									+ " [%s]"
								, variableName));
						}
						match = true;
						break;
					default:
						break;
					}

					// A first token that is none of the four commands rewinds the reader and ends
					// the constructor, leaving that item for the caller.
					if (!match) {
						// hand the item back to the caller
						script.rewind();
						return;
					}
				}
			}
		}
	}

	/**
	 * No tokens are kept here, so initialize only initializes the given variable and sets
	 * readOnly.
	 */
	public ComputeVar(String name, Variable var, Navigator nav) {
		super(name, nav);
		variable = var;
		data = null;
		resolved = false;
	}

	@Override
	public final void reset() {
		// do not reset if read only
		if (readOnly) {
			return;
		}

		super.reset();
	}

	@Override
	public final Value getValue() {
		return new Value(variable.getValue());
	}

	@Override
	public final String getText() {
		Value value = getValue();
		LabelText text = null;

		// The labels are evaluated against the current value; when there are no labels or none
		// matches, the question's own text is used.
		if (labels != null) {
			text = labels.evaluate(value);
		}

		if (text == null) {
			return super.getText();
		} else {
			return text.getText();
		}
	}

	@Override
	public final void setValue(Value value) {
		if (readOnly) {
			return;
		}

		variable.setValue(value);
	}

	@Override
	public final void setActive(boolean active) {
		super.setActive(active);

		if (labels == null) {
			return;
		}

		for (ScriptItem item : labels.getItems()) {
			item.setActive(active);
		}
	}

	@Override
	public final String[] formatValue(String value) {
		// Always a one-element array: the number formatted with Variable.formatter, or an empty
		// string when the value is not present.
		String[] ret = { "" };
		Value number;

		if ((number = new Value(value)).isPresent()) {
			ret[0] = Variable.formatter.format(number.number);
		}

		return ret;
	}

	@Override
	public final List<JsonDataEntity> toJsonData() {
		List<JsonDataEntity> ret = new LinkedList<JsonDataEntity>();
		Value value = getValue();
		String name = getQuestionName();
		// A missing value is exported as a null text.
		String text = value.isPresent()
			? Variable.formatter.format(value.number)
			: null;

		ret.add(new JsonDataEntity(DATATYPE.s, name, text));
		return ret;
	}

	public final String getScriptText() {
		return Token.toScriptText(tokens);
	}

	public final ScriptBlock getLabels() {
		return labels;
	}

	@Override
	public final boolean isValid(Value input) {
		return variable.isValid(input);
	}

	@Override
	public final boolean hasValue() {
		return variable.hasValue();
	}

	@Override
	public final String getValueString() {
		return variable.getValue().toString();
	}

	@Override
	public final void setValueText(String value) {
		// do not set if read only
		if (readOnly) {
			return;
		}
		variable.setValueText(value);
	}

	@Override
	public final void initialize() {
		if (resolved) {
			return;
		}

		resolved = true;

		if (tokens != null) {
			variable = BlockParser.parseVariable(tokens, nav);
		}

		if (variable != null) {
			variable.initialize();
			// For example, a variable that is not an EditableVariable makes the question
			// read-only.
			readOnly = !(variable instanceof EditableVariable);
		}
	}

	@Override
	public final ExportResult exportTo(Colmap map, HtmlBuffer out) {
		ColmapEntry entry;

		// A variable that is not in the colmap is not exported, and the caller gets null.
		if ((entry = map.get(variableName)) == null) {
			return null;
		}

		int row = entry.getRow();
		int col = entry.getColumn();

		// ensure line break
		out.append("");

		String exportName = MessageSink.toExportName(variableName);

		// For example, a variable that is the third colmap entry, starting at column 12, gives
		// "SingleQ <export name> = 3 12;".
		out.append(
			String.format("SingleQ %s = %d %d;", exportName, row, col));

		if (text != null) {
			out.append(String.format("text=\"%s\";"
				, BlockParser.escape(text)));
		}

		if (title != null) {
			out.append(String.format("title=\"%s\";"
				, BlockParser.escape(title)));
		}

		if (labels != null) {
			out.append("labels=");
			labels.writeTo(out, "");
			out.append(";");
		}

		ExportResult result = new ExportResult();

		// The export name is mapped to this question's definition for the later var-inc metadata.
		result.getMap()
			.put(exportName, this.definition);

		// Labelled questions go to the labelled and categorical lists, all others to the other list.
		if (labels != null) {
			result.getLabelledList()
				.add(exportName);
			result.getCategoricalList()
				.add(exportName);
		} else {
			result.getOtherList()
				.add(exportName);
		}

		return result;
	}
}
