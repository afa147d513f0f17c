package quabedex.html.qview;

/**
 * An element of an interview page, known to the browser by its id.
 */
public interface QviewElement {

	String getId();
}
