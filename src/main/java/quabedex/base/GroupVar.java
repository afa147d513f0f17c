package quabedex.base;

/**
 * Group variable; its members are read from the statements after the group command.
 */
public class GroupVar extends Question {
	public GroupVar(String name, ScriptReader reader, Navigator nav) {
		super(name, nav);
		varType = VARTYPE.GROUP;
		throw new UnsupportedOperationException("gap: [B]");
	}
}
