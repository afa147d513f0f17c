package quabedex.base;

/**
 * Element that takes the arguments of a navigation action.
 */
public interface ActionElement {
	void setArgs(ActionArgs args);
}
