package quabedex.base;

/**
 * An action block attached to a question or to the survey.
 */
public interface ActionDef {
	void link(Navigator navigator);

	void execute();
}
