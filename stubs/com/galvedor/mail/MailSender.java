// Stand-in for the runtime library type com.galvedor.mail.MailSender (no registry serves it).
package com.galvedor.mail;

import com.galvedor.prop.MailProps;

import jakarta.mail.Authenticator;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * Sends mail with jakarta.mail (Angus) through the SMTP server the mail settings name ("host",
 * "port", "smtps", "ssl", "STARTTLS", "serverIDCheck", "timeout", "bindAddress", "userName",
 * "password", "debug"). The host defaults to this machine. Each mail is first written to the mail
 * directory as an .eml file ("compress": .eml.gz) and the file is deleted once the mail is sent,
 * so mails that failed stay there.
 */
public class MailSender {
	private static final AtomicLong counter = new AtomicLong();

	private final Session session;
	private final String protocol;
	private final File directory;
	private final Executor executor;
	private final boolean compress;
	private final String defaultSender, defaultReplyTo, defaultCCs, defaultBCCs;
	private volatile boolean disposed;

	/**
	 * @param props the mail settings
	 * @param executor runs the sends that are not waited for; null runs each in a new thread
	 * @param directory the mail directory, created if missing
	 */
	public MailSender(MailProps props, Executor executor, File directory) throws IOException {
		this.executor = executor;
		this.directory = directory;
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Cannot create mail directory " + directory);
		compress = props.getBool("compress", false);
		defaultSender = props.getString("defaultSender", "");
		defaultReplyTo = props.getString("defaultReplyTo", "");
		defaultCCs = props.getString("defaultCCs", "");
		defaultBCCs = props.getString("defaultBCCs", "");

		boolean smtps = props.getBool("smtps", false);
		protocol = smtps ? "smtps" : "smtp";
		String p = "mail." + protocol + ".";
		Properties sp = new Properties();
		String host = props.getString("host", "");
		sp.put(p + "host", host.isEmpty() ? "localhost" : host);
		int port = props.getInt("port", 0);
		sp.put(p + "port", Integer.toString(port > 0 ? port : smtps ? 465 : 25));
		if (props.getBool("ssl", false))
			sp.put(p + "ssl.enable", "true");
		if (props.getBool("STARTTLS", false))
			sp.put(p + "starttls.enable", "true");
		sp.put(p + "ssl.checkserveridentity", Boolean.toString(props.getBool("serverIDCheck", true)));
		int timeout = props.getInt("timeout", 0);
		if (timeout > 0) {
			sp.put(p + "connectiontimeout", Integer.toString(timeout));
			sp.put(p + "timeout", Integer.toString(timeout));
			sp.put(p + "writetimeout", Integer.toString(timeout));
		}
		String bind = props.getString("bindAddress", "");
		if (!bind.isEmpty())
			sp.put(p + "localaddress", bind);
		sp.put("mail.transport.protocol", protocol);
		final String user = props.getString("userName", "");
		final String password = props.getString("password", "");
		Authenticator auth = null;
		if (!user.isEmpty()) {
			sp.put(p + "auth", "true");
			auth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		// Under OSGi the context class loader may not see jakarta.mail's providers (Angus): they
		// are looked up with this class's loader.
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(MailSender.class.getClassLoader());
		try {
			session = Session.getInstance(sp, auth);
		} finally {
			t.setContextClassLoader(old);
		}
		session.setDebug(props.getBool("debug", false));
	}

	/**
	 * A new mail with the default sender, reply-to, CC and BCC addresses of the settings.
	 */
	public Mail createMail() throws MessagingException {
		if (disposed)
			throw new IllegalStateException("The mail sender is disposed");
		MimeMessage msg = new MimeMessage(session);
		if (!defaultSender.isEmpty())
			msg.setFrom(new InternetAddress(defaultSender));
		if (!defaultReplyTo.isEmpty())
			msg.setReplyTo(InternetAddress.parse(defaultReplyTo));
		if (!defaultCCs.isEmpty())
			msg.setRecipients(MimeMessage.RecipientType.CC, InternetAddress.parse(defaultCCs));
		if (!defaultBCCs.isEmpty())
			msg.setRecipients(MimeMessage.RecipientType.BCC, InternetAddress.parse(defaultBCCs));
		return new Mail(this, msg);
	}

	void send(MimeMessage msg, boolean wait) throws MessagingException, IOException {
		if (disposed)
			throw new IllegalStateException("The mail sender is disposed");
		File file = new File(directory, System.currentTimeMillis() + "-" + counter.incrementAndGet() + (compress ? ".eml.gz" : ".eml"));
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(MailSender.class.getClassLoader());
		try (OutputStream out = compress ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
			msg.saveChanges();
			msg.writeTo(out);
		} finally {
			t.setContextClassLoader(old);
		}
		if (wait) {
			transmit(msg, file);
		} else {
			Runnable r = () -> {
				try {
					transmit(msg, file);
				} catch (MessagingException e) {
					System.err.println("Failed sending mail " + file + ": " + e.getMessage());
				}
			};
			if (executor != null)
				executor.execute(r);
			else
				Thread.ofVirtual().name("MailSender").start(r);
		}
	}

	private void transmit(MimeMessage msg, File file) throws MessagingException {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(MailSender.class.getClassLoader());
		try (Transport transport = session.getTransport(protocol)) {
			transport.connect();
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			t.setContextClassLoader(old);
		}
		file.delete();
	}

	/** No mail can be created or sent after this. */
	public void dispose() {
		disposed = true;
	}
}
