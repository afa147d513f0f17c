package quabedex.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.VARSTATE;

/**
 * Grid of single-choice items (singlegridq): each item (griditems) is answered with one of the grid labels (the
 * labels of all gridlabels statements). Stored as the answers of the items in item order, separated by blanks, "m"
 * for an item without one (a multigridq joins the codes of an item by commas); its value is the number of items
 * answered, missing for none.
 */
public class SingleGridQuestion extends LabelQuestion {
	/** the chosen label codes by item code */
	protected final Map<String, List<String>> answers = new LinkedHashMap<>();

	public SingleGridQuestion(QuestionDefinition spec) {
		super(spec);
	}

	protected boolean isMultiple() {
		return false;
	}

	/** the grid labels, the columns of the grid */
	protected List<Label> columns() {
		List<Label> columns = new ArrayList<>();
		for (ScriptBlock block : definition.getGridLabels()) {
			for (ScriptItem item : block.getList()) {
				if (item instanceof Label && ((Label) item).isActive()) {
					columns.add((Label) item);
				}
			}
		}
		return columns;
	}

	/**
	 * a table: a row per item, a column per grid label (transposed: a row per grid label, a column per item), its head
	 * row repeated every labelRepeat rows, between the rows of gridLabelHeader and gridLabelFooter; each item's inputs
	 * named question_item
	 */
	@Override
	protected String renderInput() {
		boolean transpose = definition.isTranspose();
		List<Label> items = labels(true), columns = columns();
		List<Label> rows = transpose ? columns : items, heads = transpose ? items : columns;
		StringBuilder head = new StringBuilder("<tr><th></th>");
		for (Label cell : heads) {
			head.append("<th>").append(cell.getText()).append("</th>");
		}
		head.append("</tr>");
		StringBuilder html = new StringBuilder("<table class=\"grid\">");
		html.append(row(definition.getGridLabelHeader())).append(head);
		for (int i = 0; i < rows.size(); i++) {
			html.append(i > 0 && definition.getLabelRepeat() > 0 && i % definition.getLabelRepeat() == 0 ? head : "");
			html.append("<tr><td>").append(rows.get(i).getText()).append("</td>");
			for (Label cell : heads) {
				Label item = transpose ? cell : rows.get(i), label = transpose ? rows.get(i) : cell;
				html.append("<td><input type=\"").append(isMultiple() ? "checkbox" : "radio").append("\" name=\"")
						.append(name).append('_').append(escape(item.getCode())).append("\" value=\"")
						.append(escape(label.getCode())).append('"')
						.append(answers.getOrDefault(item.getCode(), List.of()).contains(label.getCode()) ? " checked" : "")
						.append("></td>");
			}
			html.append("</tr>");
		}
		return html.append(row(definition.getGridLabelFooter())).append("</table>").toString();
	}

	/** a gridLabelHeader or gridLabelFooter as a row of the grid, #{context.anzlabels} the number of grid labels */
	private String row(HtmlBuffer cells) {
		return cells == null ? "" : "<tr>" + html(String.join("", cells.getLines())
				.replace("#{context.anzlabels}", String.valueOf(columns().size()))) + "</tr>";
	}

	/** the grid label codes posted for each item shown; codes that are no grid label are left out */
	@Override
	public void read(RequestContext request) {
		answers.clear();
		List<String> codes = new ArrayList<>();
		for (Label column : columns()) {
			codes.add(column.getCode());
		}
		for (Label item : labels(true)) {
			String[] posted = request.getRequest().getParameterValues(name + "_" + item.getCode());
			List<String> chosen = new ArrayList<>(Arrays.asList(posted == null ? new String[0] : posted));
			chosen.retainAll(codes);
			if (!chosen.isEmpty()) {
				answers.put(item.getCode(), isMultiple() ? chosen : chosen.subList(0, 1));
			}
		}
		update();
	}

	/** with nomissing every item shown must be answered (itemmissingtext); a multigridq item takes an allowed number */
	@Override
	public String check() {
		for (Label item : labels(true)) {
			if (definition.isNomissing() && !nav.isIgnoreNoMissing() && !answers.containsKey(item.getCode())) {
				return nav.getItemMissingLabel();
			}
			if (isMultiple() && outOfRange(answers.getOrDefault(item.getCode(), List.of()).size())) {
				return nav.getMissingLabel();
			}
		}
		return null;
	}

	@Override
	public String getValueString() {
		List<String> parts = new ArrayList<>();
		for (Label item : labels(false)) {
			parts.add(answers.containsKey(item.getCode()) ? String.join(",", answers.get(item.getCode())) : "m");
		}
		return answers.isEmpty() ? "m" : String.join(" ", parts);
	}

	/** the answers of the items as getValueString writes them */
	@Override
	public void setValueText(String text) {
		answers.clear();
		String[] parts = text == null || text.isBlank() ? new String[0] : text.trim().split("\\s+");
		List<Label> items = labels(false);
		for (int i = 0; i < parts.length && i < items.size(); i++) {
			if (!parts[i].equals("m")) {
				answers.put(items.get(i).getCode(), new ArrayList<>(Arrays.asList(parts[i].split(","))));
			}
		}
		update();
	}

	/** the code chosen for the item (from 1), for a multigridq the number of codes chosen; missing when none */
	@Override
	public NumValue getElement(int index) {
		List<Label> items = labels(false);
		List<String> chosen = index < 1 || index > items.size() ? null : answers.get(items.get(index - 1).getCode());
		return chosen == null ? new NumValue(0.0, VARSTATE.missing)
				: isMultiple() ? new NumValue(chosen.size()) : new NumValue(chosen.get(0));
	}

	/** a column per item with its code; for a multigridq a column per item and grid label, 1 chosen, 0 not */
	@Override
	public ExportFormat getDefaultFormat() {
		int width = 1, items = Math.max(1, labels(false).size());
		for (Label column : columns()) {
			width = Math.max(width, column.getCode().length());
		}
		return isMultiple() ? new ExportFormat(items * Math.max(1, columns().size()), 1, "0") : new ExportFormat(items, width, "0");
	}

	/** the stored answers ("1 m 3", a multigridq "1,2 m 2") as the columns of the default format; empty when missing */
	@Override
	public String[] formatValue(String value) {
		String[] parts = value == null ? new String[0] : value.trim().split("\\s+");
		List<Label> items = labels(false), columns = columns();
		List<String> values = new ArrayList<>();
		for (int i = 0; i < Math.max(1, items.size()); i++) {
			String part = i < parts.length ? parts[i] : "m";
			List<String> chosen = Arrays.asList(part.split(","));
			for (int j = 0; isMultiple() && j < Math.max(1, columns.size()); j++) {
				values.add(part.equals("m") || part.isEmpty() || j >= columns.size() ? "" : chosen.contains(columns.get(j).getCode()) ? "1" : "0");
			}
			if (!isMultiple()) {
				values.add(part.equals("m") ? "" : part);
			}
		}
		return values.toArray(new String[0]);
	}

	private void update() {
		setValue(new NumValue(answers.size(), answers.isEmpty() ? VARSTATE.missing : VARSTATE.present));
	}

	@Override
	public void reset() {
		setValueText("");
	}
}
