package quabedex.base;

/**
 * The result of sending a mail: no error, or the error message.
 */
public class MailResult {
	public final String error;

	public MailResult() {
		this(null);
	}

	public MailResult(String error) {
		this.error = error;
	}
}
