/*
 * Adds nothing to Question except implementing EditableVariable.
 */
package quabedex.base;

/**
 * Numeric variable.
 */
public class NumVar extends Question implements EditableVariable {
	public NumVar(String name, Navigator nav) {
		super(name, nav);
	}
}
