package quabedex.base.misc;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/** Sends plain text mails through the SMTP server of the system properties mail.smtp.host and mail.from. */
public final class Mailer {
	public static void sendMail(String subject, String body, String to) throws MessagingException {
		MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, to);
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		Transport.send(message);
	}
}
