package quabedex.base;

/**
 * The parameters a case was called with (ext1 to ext30, uniquekey, idmode, ...).
 */
public interface UrlParams {
	/** the value of the parameter, or null */
	String get(String name);
}
