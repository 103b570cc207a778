// Stand-in for the runtime library type com.galvedor.mail.Mail (no registry serves it).
package com.galvedor.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

/**
 * One mail made by a MailSender.
 */
public class Mail {
	private final MailSender sender;
	private final MimeMessage message;

	Mail(MailSender sender, MimeMessage message) {
		this.sender = sender;
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	public void setSubject(String subject) throws MessagingException {
		message.setSubject(subject, "UTF-8");
	}

	public void setText(String text) throws MessagingException {
		message.setText(text, "UTF-8");
	}

	/**
	 * @param wait true to return once the mail is sent (or throw why not), false to send it in the
	 *        background
	 */
	public void send(boolean wait) throws MessagingException, IOException {
		sender.send(message, wait);
	}
}
