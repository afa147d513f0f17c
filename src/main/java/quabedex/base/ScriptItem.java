package quabedex.base;

/**
 * An item of a script block, such as a label.
 */
public interface ScriptItem {
	void setActive(boolean active);
}
