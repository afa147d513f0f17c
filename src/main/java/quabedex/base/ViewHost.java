package quabedex.base;

/**
 * The host that shows the interview.
 */
public interface ViewHost extends SectionInfo {
	void setNavigator(Navigator navigator);

	/** adds a raw html snippet of the script (html { ... }) */
	void addHtml(String content, String type, ScriptLog log, Navigator navigator);
}
