package quabedex.base;

import java.io.IOException;

/** A source of text lines; readLine gives null at the end. */
public interface LineSource {
	String readLine() throws IOException;
}
