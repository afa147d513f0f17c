package quabedex.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Reads the lines of a stream in the given encoding, UTF-8 when it is null. */
public class LineReader implements LineSource {
	private final BufferedReader reader;

	public LineReader(InputStream in, String encoding) {
		reader = new BufferedReader(new InputStreamReader(in, encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
	}

	@Override
	public String readLine() throws IOException {
		return reader.readLine();
	}
}
