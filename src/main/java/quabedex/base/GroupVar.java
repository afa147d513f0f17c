package quabedex.base;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import quabedex.base.enums.VARSTATE;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenizerException;

/**
 * Group variable: the statements after "group name" that give a code and its condition, such as
 * "1: age lt 30;", define it; its value is the code of the first condition that holds.
 */
public class GroupVar extends Question {
	/** the conditions by code, in order */
	protected final Map<String, BoolExpr> codes = new LinkedHashMap<>();

	public GroupVar(String name, ScriptReader reader, Navigator nav) throws IOException, TokenizerException {
		super(name, nav);
		varType = VARTYPE.GROUP;
		while (reader.hasNext()) {
			Token[] tokens = reader.nextStatement().getTokens();
			if (tokens.length < 3 || !BlockParser.isNumber(tokens[0].getText()) || tokens[1].getType() != 8) {
				reader.rewind();
				break;
			}
			codes.put(tokens[0].getText(), new BoolExpr(Token.from(tokens, 1)));
		}
	}

	@Override
	public void initialize() {
		for (BoolExpr condition : codes.values()) {
			condition.link(nav);
		}
	}

	/** the code of the first condition that holds; missing when none does */
	@Override
	public Value getValue() {
		for (Map.Entry<String, BoolExpr> code : codes.entrySet()) {
			if (code.getValue().evaluate()) {
				return new Value(code.getKey());
			}
		}
		return new Value(new NumValue(0.0, VARSTATE.missing));
	}
}
