package quabedex.base;

/**
 * A mail account the script sends mail through (mailbox).
 */
public class Mailbox {
	private final Navigator navigator;
	private final String name;
	private final String host;
	private final String sender;
	private final String user;
	private final String password;

	public Mailbox(Navigator navigator, String name, String host, String sender, String user, String password) {
		this.navigator = navigator;
		this.name = name;
		this.host = host;
		this.sender = sender;
		this.user = user;
		this.password = password;
	}

	public void init() {
		throw new UnsupportedOperationException("gap: [C3]");
	}

	public boolean send(String recipient, String subject, String body) {
		throw new UnsupportedOperationException("gap: [C3]");
	}
}
