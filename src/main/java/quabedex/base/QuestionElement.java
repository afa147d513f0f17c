package quabedex.base;

/**
 * Element of a screen that can be reset.
 */
public interface QuestionElement {
	void reset();
}
