/*
 * Sends plain-text mail through one SMTP account. The constructor only stores the settings. init
 * builds the mail session from the host, and send uses that session. So init must run before any
 * send. The navigator is used only to log failed sends under the mailbox's name.
 */
package quabedex.base;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail account the script sends mail through (mailbox): SMTP server host[:port], sender address, user and password.
 */
public class Mailbox {
	private final Navigator navigator;
	private final String name;
	private final String host;
	private final String sender;
	private final String user;
	private final String password;
	private Session session;

	public Mailbox(Navigator navigator, String name, String host, String sender, String user, String password) {
		this.navigator = navigator;
		this.name = name;
		this.host = host;
		this.sender = sender;
		this.user = user;
		this.password = password;
	}

	public void init() {
		Properties settings = new Properties();
		// The limit of 2 splits only at the first colon: "mail:587" gives host "mail" and port
		// "587", and a host without a colon sets no port.
		String[] hostAndPort = host.split(":", 2);
		settings.put("mail.smtp.host", hostAndPort[0]);
		if (hostAndPort.length > 1) {
			settings.put("mail.smtp.port", hostAndPort[1]);
		}
		session = Session.getInstance(settings);
	}

	/** sends a plain text mail; false (and logged) when it fails */
	public boolean send(String recipient, String subject, String body) {
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(sender));
			message.setRecipients(Message.RecipientType.TO, recipient);
			message.setSubject(subject, "UTF-8");
			message.setText(body == null ? "" : body, "UTF-8");
			// Logs in to the server with this account's user and password for this one send.
			Transport.send(message, user, password);
			return true;
		} catch (MessagingException e) {
			// Bad recipient addresses also land here, since AddressException is a
			// MessagingException.
			navigator.logError("Mailbox " + name + ": " + e.getMessage());
			return false;
		}
	}
}
