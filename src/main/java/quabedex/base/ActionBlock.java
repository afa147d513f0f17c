package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A list of actions that runs at a hook of the interview (start, continue, back, ...).
 */
public class ActionBlock implements ActionDef, NamedItem {
	private final String name;
	private final Token[] tokens;
	private final Navigator navigator;

	public ActionBlock(String name, Token[] tokens, Navigator navigator) {
		this.name = name;
		this.tokens = tokens;
		this.navigator = navigator;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void link(Navigator navigator) {
		throw new UnsupportedOperationException("gap: [B]");
	}

	@Override
	public void execute() {
		throw new UnsupportedOperationException("gap: [C2]");
	}
}
