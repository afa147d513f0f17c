package quabedex.html.qview;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import quabedex.base.HtmlBuffer;

/**
 * A stream that adds each line written to it to an HtmlBuffer.
 */
public final class WriterAdapter extends OutputStream {

	private final HtmlBuffer buffer;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public WriterAdapter(HtmlBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) {
		if (b == '\n') {
			buffer.add(line.toString(Charset.defaultCharset()));
			line.reset();
		} else if (b != '\r') {
			line.write(b);
		}
	}
}
