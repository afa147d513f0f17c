package quabedex.base;

import java.util.LinkedList;

import quabedex.base.tokenizer.Token;

/**
 * A setfilter section: optional name and text, and its condition.
 */
public class FilterDef implements NamedItem {
	private final String name;
	private final String text;
	private final Token[] condition;

	public FilterDef(String name, String text, Token[] condition) {
		this.name = name;
		this.text = text;
		this.condition = condition;
	}

	@Override
	public String getName() {
		return name;
	}

	/** the filter of a question inside the given setfilter sections, combined with its own one (may be null) */
	public static FilterBlock build(LinkedList<FilterDef> filters, FilterBlock own) {
		StringBuilder condition = new StringBuilder();
		for (FilterDef filter : filters) {
			condition.append(condition.length() == 0 ? "(" : " and (").append(Token.toScriptText(filter.condition)).append(')');
		}
		if (own != null) {
			condition.append(" and (").append(Token.toScriptText(own.tokens)).append(')');
		}
		return new FilterBlock(condition.toString());
	}
}
