package quabedex.base;

/**
 * Marks a variable whose value may be set from answers, preloads and actions.
 */
public interface EditableVariable {
}
