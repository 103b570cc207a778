/*
 * Covers server configuration files: temporary ".iiziServer" files from
 * NewServerConfigWizard.createDefault are opened through the wizard or ServerConfigLauncher into
 * ServerConfigView. The view's composite, editor and actions are private and are reached through
 * ModuleProjectFixture.field. Both mail cases run serveOneMail on a loopback socket in a
 * background future and check its transcript once the client has sent. The identity cases build a
 * self-signed PKCS12 key store and check it through the certificate API or through keytool. Cases
 * that open views end with closeViews, which saves and hides them so no save prompt is left for
 * later cases.
 */
package com.zaltenex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import org.eclipse.core.runtime.Path;

import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.security.CertificateHelper;
import com.galvedor.prop.PropCnr;
import com.galvedor.security.GenerateKeystore;
import com.zaltenex.handler.UserAnswers;
import com.zaltenex.jface.PartAction;
import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.zaltenex.server.config.EditorMailProps;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.server.config.EditorWebServerPortConfig;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.StructureTrees;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;

/** Server configuration files, the view, the test mail and the self-signed identity. */
class ServerConfigInEclipse
{
	/** The wizard accepts an existing configuration file (the default one) and shows it in the view. */
	@Test
	void wizardOpensDefaultConfigurationInView() throws Exception
	{
		ModuleProjectFixture.started();
		// A temporary file keeps the configuration outside the workspace.
		File file = File.createTempFile("server", ".iiziServer");
		NewServerConfigWizard.createDefault(file);
		EditorServerSettings settings = ServerConfigFile.loadFile(file);
		EditorWebServerPortConfig[] ports = settings.getProps(EditorWebServerPortConfig.class);
		// The default file holds exactly one port: 8080 with protocol 0.
		assertEquals(1, ports.length);
		assertEquals(8080, ports[0].getPort());
		assertEquals(0, ports[0].getProtocol());

		// A one-element array carries performFinish's result out of the UI lambda.
		boolean[] finished = new boolean[1];
		Display.getDefault().syncExec(() -> {
			NewServerConfigWizard wizard = new NewServerConfigWizard();
			WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
			// create builds the pages without opening the dialog, so no modal loop blocks
			// syncExec.
			dialog.create();
			((ServerConfigPage) wizard.getPages()[0]).fileNameText.setText(file.getPath());
			// Finish is called directly, not pressed.
			finished[0] = wizard.performFinish();
			dialog.close();
		});
		assertTrue(finished[0]);
		// The view may come up after performFinish returns, so this polls for up to 20 seconds.
		assertTrue(ModuleProjectFixture.waitFor(() -> viewOpen(), 20_000), "ServerConfigView opened");
		closeViews();
	}

	/** Saves and closes the configuration views, as a user does (else the workbench asks at close). */
	private static void closeViews()
	{
		ModuleProjectFixture.run(() -> {
			// Saving with false does not ask, so hiding the views brings no dialog.
			PlatformUI.getWorkbench().saveAllEditors(false);
			var page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			for (IViewReference ref : page.getViewReferences()) {
				if (ServerConfigView.ID.equals(ref.getId())) {
					page.hideView(ref);
				}
			}
		});
	}

	private static boolean viewOpen()
	{
		boolean[] open = new boolean[1];
		Display.getDefault().syncExec(() -> {
			for (IViewReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences()) {
				// getView(false) does not restore a view, so only views already instantiated
				// count.
				if (ServerConfigView.ID.equals(ref.getId()) && ref.getView(false) instanceof ServerConfigView) {
					open[0] = true;
				}
			}
		});
		return open[0];
	}

	/** The test mail goes, as the configuration view sends it, to an SMTP server on this machine. */
	@Test
	void testMailReachesSmtpServer() throws Exception
	{
		// Port 0 lets the system choose a free port, bound to loopback only; try-with-resources
		// closes the listener even when an assertion fails.
		try (ServerSocket smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// serveOneMail blocks in accept on a pool thread until the sender connects.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> serveOneMail(smtp));
			EditorMailProps mailProps = new EditorMailProps(Atom.get("mail"));
			mailProps.setString("host", "127.0.0.1");
			mailProps.setInt("port", smtp.getLocalPort());
			mailProps.setString("defaultSender", "designer@localhost");
			File dir = Files.createTempDirectory("mail").toFile();
			MailSender mailSender = new MailSender(mailProps, null, dir);
			Mail mail = mailSender.createMail();
			Message msg = mail.getMessage();
			msg.setRecipients(Message.RecipientType.TO, new InternetAddress[] { new InternetAddress("tester@localhost") });
			mail.setSubject("Test mail");
			mail.setText("Hello from IIZI");
			mail.send(true);
			mailSender.dispose();
			// Waits up to 30 seconds for the transcript; a timeout throws and fails the case.
			String session = received.get(30, TimeUnit.SECONDS);
			// The envelope recipient, the subject header and the body text each show that the
			// whole message went through.
			assertTrue(session.contains("RCPT TO:<tester@localhost>"), session);
			assertTrue(session.contains("Subject: Test mail"), session);
			assertTrue(session.contains("Hello from IIZI"), session);
		}
	}

	/**
	 * The view's tree shows the configuration: a mail sender added and selected there fills the property
	 * sheet, is edited through it and saved, and its Send test mail reaches an SMTP server here.
	 */
	@Test
	void viewEditsSavesAndSendsTheTestMailOfTheSelectedSender() throws Exception
	{
		com.zaltenex.testsupport.EditorProjects.licensed();
		File file = File.createTempFile("mail", ".iiziServer");
		NewServerConfigWizard.createDefault(file);
		Display.getDefault().syncExec(() -> new ServerConfigLauncher().open(new Path(file.getPath())));
		// viewOf must run on the UI thread; the composite is then read from the view's private
		// field.
		ServerConfigComposite composite = ModuleProjectFixture.field(ModuleProjectFixture.ui(() -> viewOf(file)), "composite", ServerConfigComposite.class);
		org.eclipse.jface.viewers.StructuredViewer tree = StructureTrees.shown(composite, "viewer");
		// The add mail action runs as its menu entry would.
		ModuleProjectFixture.run(ModuleProjectFixture.field(composite, "addMailAction", PartAction.class)::run);
		EditorMailProps[] senders = composite.getSettings().getProps(EditorMailProps.class);
		// The new sender is taken as the last one, which holds as long as the action appends it.
		EditorMailProps mail = senders[senders.length - 1];
		// select returns what the tree selected; it must be that same sender object.
		assertSame(mail, StructureTrees.select(composite, tree, mail.getDesigner())[0]);
		try (ServerSocket smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> serveOneMail(smtp));
			// Values go through the composite's setPropertyValue, the path the property sheet's
			// edits take, and are then saved with doSave.
			ModuleProjectFixture.ui(() -> {
				composite.setPropertyValue(mail, new StringProp(Atom.get("host"), "127.0.0.1"), "127.0.0.1");
				composite.setPropertyValue(mail, new IntProp(Atom.get("port"), smtp.getLocalPort()), smtp.getLocalPort());
				composite.setPropertyValue(mail, new StringProp(Atom.get("defaultSender"), "designer@localhost"), "designer@localhost");
				composite.setPropertyValue(mail, new StringProp(Atom.get("directory"), "mail"), "mail");
				composite.doSave(null);
				return null;
			});
			// The address in the file on disk shows that doSave wrote the edit.
			assertTrue(Files.readString(file.toPath()).contains("designer@localhost"), "the edit was not saved");
			PartAction send = ModuleProjectFixture.field(composite, "sendTestMailAction", PartAction.class);
			assertTrue(ModuleProjectFixture.ui(send::isEnabled), "Send test mail disabled");
			// The map answers the dialog titled "Send test mail" by typing the address and
			// pressing OK; exactly one such dialog must come.
			List<String> titles = UserAnswers.run(Map.of("Send test mail", UserAnswers.type("tester@localhost", "OK")), () -> {
				send.run();
				return null;
			});
			assertEquals(List.of("Send test mail"), titles);
			String session = received.get(30, TimeUnit.SECONDS);
			assertTrue(session.contains("RCPT TO:<tester@localhost>") && session.contains("Subject: Test mail"), session);
		}
		closeViews();
	}

	/** A minimal SMTP server: accepts one mail and returns what the client sent. */
	private static String serveOneMail(ServerSocket server)
	{
		// Greets with 220 and replies to each command line. EHLO or HELO gets 250, DATA gets 354
		// and switches to data mode, and QUIT gets 221 and ends the loop. Every other command,
		// such as MAIL FROM or RCPT TO, gets 250. Every line read, data included, is kept in the
		// transcript.
		StringBuilder sb = new StringBuilder();
		try (Socket s = server.accept()) {
			// A stalled client ends the read with an exception after 30 seconds instead of hanging
			// the future.
			s.setSoTimeout(30_000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.print("220 localhost\r\n");
			out.flush();
			boolean data = false;
			// readLine returns null when the client closes the connection, which also ends the
			// session.
			for (String line; (line = in.readLine()) != null;) {
				sb.append(line).append('\n');
				if (data) {
					// A line holding only a dot ends the message and gets 250; until then no data
					// line is read as a command, even one that starts with QUIT.
					if (line.equals(".")) {
						data = false;
						out.print("250 OK\r\n");
						out.flush();
					}
					continue;
				}
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
					out.print("250 localhost\r\n");
				} else if (cmd.startsWith("DATA")) {
					data = true;
					out.print("354 go on\r\n");
				} else if (cmd.startsWith("QUIT")) {
					out.print("221 bye\r\n");
					out.flush();
					break;
				} else {
					out.print("250 OK\r\n");
				}
				out.flush();
			}
		} catch (Exception e) {
			// Errors go into the transcript instead of being thrown, so the future still completes
			// and the failing assertion shows them.
			sb.append("ERROR ").append(e);
		}
		return sb.toString();
	}

	/** The self-signed identity: a key store with a certificate for the principal, signed by its own key. */
	@Test
	void selfSignedIdentityIsUsable() throws Exception
	{
		X500Principal principal = CertificateHelper.createX500Principal("localhost", "Dev", "Org", "Town", "State", "SE");
		char[] password = "changeit".toCharArray();
		// The key and certificate go under the alias "iizi", which the later lookups use.
		KeyStore keyStore = GenerateKeystore.generateSelfSignedX509Certificate(principal, "iizi", password);
		PKCS12IdentityProp prop = new PKCS12IdentityProp(Atom.get("idPKCS12"));
		prop.setKeyStore(keyStore, password, "Self-signed server certificate");
		// The key store is read back from a clone, so it must survive being copied through the
		// property.
		KeyStore stored = prop.clone().getKeyStore(password);
		X509Certificate cert = assertInstanceOf(X509Certificate.class, stored.getCertificate("iizi"));
		assertEquals(principal, cert.getSubjectX500Principal());
		// The same principal as subject and issuer marks the certificate as self-issued.
		assertEquals(principal, cert.getIssuerX500Principal());
		// verify throws unless the signature was made with the certificate's own key, and
		// checkValidity throws outside its validity period.
		cert.verify(cert.getPublicKey());
		cert.checkValidity();
		// The private key must come back with the same password.
		assertNotNull((PrivateKey) stored.getKey("iizi", password));
	}

	/**
	 * The launcher (double-click of a ".iiziServer" file outside the workspace) shows the file in a
	 * configuration view of its own; opening it again shows the same view.
	 */
	@Test
	void launcherShowsTheFileInAView() throws Exception
	{
		ModuleProjectFixture.started();
		File file = File.createTempFile("launched", ".iiziServer");
		NewServerConfigWizard.createDefault(file);
		Display.getDefault().syncExec(() -> new ServerConfigLauncher().open(new Path(file.getPath())));
		ServerConfigView view = ModuleProjectFixture.ui(() -> viewOf(file));
		assertNotNull(view, "no configuration view shows " + file);
		// A second open of the same path must reuse the view, so viewsOf counts exactly one.
		Display.getDefault().syncExec(() -> new ServerConfigLauncher().open(new Path(file.getPath())));
		assertEquals(1, (int) ModuleProjectFixture.ui(() -> viewsOf(file)));
		closeViews();
	}

	/**
	 * Reads workbench state directly, so callers run it on the UI thread; it returns the first
	 * view showing the file.
	 */
	private static ServerConfigView viewOf(File file) throws Exception
	{
		for (IViewReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences()) {
			if (ServerConfigView.ID.equals(ref.getId()) && ref.getView(false) instanceof ServerConfigView view && shows(view, file)) {
				return view;
			}
		}
		return null;
	}

	private static int viewsOf(File file) throws Exception
	{
		int n = 0;
		for (IViewReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences()) {
			if (ServerConfigView.ID.equals(ref.getId()) && ref.getView(false) instanceof ServerConfigView view && shows(view, file)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Paths are compared in canonical form so different spellings of the same file still match; a
	 * view whose composite is not built yet never matches.
	 */
	private static boolean shows(ServerConfigView view, File file) throws Exception
	{
		ServerConfigComposite composite = ModuleProjectFixture.field(view, "composite", ServerConfigComposite.class);
		ServerConfigFile shown = composite != null ? composite.getServerConfigFile() : null;
		return shown != null && new File(shown.getPath()).getCanonicalFile().equals(file.getCanonicalFile());
	}

	/**
	 * A port set to HTTPS gets its identity row, whose "Generate self-signed server certificate" gives
	 * the port an identity key store that keytool lists with the port's identity password.
	 */
	@Test
	void httpsPortGeneratesSelfSignedIdentity() throws Exception
	{
		ModuleProjectFixture.started();
		File file = File.createTempFile("https", ".iiziServer");
		NewServerConfigWizard.createDefault(file);
		Display.getDefault().syncExec(() -> new ServerConfigLauncher().open(new Path(file.getPath())));
		ServerConfigView view = ModuleProjectFixture.ui(() -> viewOf(file));
		ServerConfigComposite composite = ModuleProjectFixture.field(view, "composite", ServerConfigComposite.class);
		PropertyEditor editor = ModuleProjectFixture.field(composite, "propertyEditor", PropertyEditor.class);
		// The first port is the only one in a default file, as the first case checks.
		EditorWebServerPortConfig port = ModuleProjectFixture.field(composite, "settings", EditorServerSettings.class).getProps(EditorWebServerPortConfig.class)[0];
		ModuleProjectFixture.run(() -> {
			editor.setEditedProperties(new PropCnr[] { port });
			// The protocol row is found by its property name, and its text is set to "1", as
			// typing into it would.
			StructureTrees.find(editor, e -> e.text != null && ModuleProjectFixture.field0(e, "info", PropertyEditorInfo.class).propertyName.equals("protocol")).text.setText("1");
		});
		// The model takes the protocol as soon as the text changes.
		assertEquals(1, port.getProtocol());
		// The identity row may appear after the change, so this polls for up to 20 seconds.
		assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.ui(() -> StructureTrees.find(editor, e -> e instanceof PKCS12IdentityPropEditor)) != null, 20_000),
				"no identity row on the HTTPS port");

		Object extender = ModuleProjectFixture.field(ModuleProjectFixture.ui(() -> StructureTrees.find(editor, e -> e instanceof PKCS12IdentityPropEditor)), "editorExtender", Object.class);
		// The generate action is a private method of the identity editor's extender, reached by
		// reflection.
		java.lang.reflect.Method generate = extender.getClass().getDeclaredMethod("generateSelfSignedCertificate");
		generate.setAccessible(true);
		// Queued with asyncExec because the call opens a dialog on the UI thread, which this
		// thread must then fill in.
		Display.getDefault().asyncExec(() -> {
			try {
				generate.invoke(extender);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		Shell dialog = shell("Self-signed server certificate");
		ModuleProjectFixture.run(() -> {
			// The dialog's text fields are filled in the order they appear, so there may be at
			// most six.
			String[] values = { "server.localhost", "Org", "Dev", "Town", "State", "SE" };
			int i = 0;
			for (Text text : EditorProjects.texts(dialog)) {
				text.setText(values[i++]);
			}
			assertTrue(press(dialog, "OK"));
		});
		// Closing the dialog that follows lets the generation finish.
		Shell done = shell("Self-signed server identity");
		ModuleProjectFixture.run(done::close);
		// The identity is stored on the port as the "idPKCS12" property.
		assertTrue(ModuleProjectFixture.waitFor(() -> port.getProp("idPKCS12") != null, 20_000), "no identity made");

		File keyStore = File.createTempFile("identity", ".p12");
		Files.write(keyStore.toPath(), ((PKCS12IdentityProp) port.getProp("idPKCS12")).getByteArray());
		// keytool from the running JDK lists the store with the port's key store password; merged
		// error output ends up in the assertion message.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-list", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", port.getKeyStorePassword()).redirectErrorStream(true).start();
		// The output is read before waitFor, so a full pipe cannot block the process.
		String listed = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, keytool.waitFor(), listed);
		// Alias "iizi" and a private key entry show that the key and certificate were both stored.
		assertTrue(listed.contains("iizi") && listed.contains("PrivateKeyEntry"), listed);
		closeViews();
	}

	/** Presses the button of that label under c; false if there is none. */
	private static boolean press(Control c, String label)
	{
		if (c instanceof Button b && label.equals(b.getText())) {
			b.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			return true;
		}
		// Searches depth first, and anyMatch stops after the first press, so at most one button
		// gets pressed.
		return c instanceof Composite cc && java.util.Arrays.stream(cc.getChildren()).anyMatch(child -> press(child, label));
	}

	/** Waits until a shell of that title shows. */
	private static Shell shell(String title)
	{
		Shell[] shell = new Shell[1];
		// Polls the shells on the UI thread for up to 20 seconds and takes the first one whose
		// title matches exactly.
		assertTrue(ModuleProjectFixture.waitFor(() -> (shell[0] = ModuleProjectFixture.ui(() -> java.util.Arrays.stream(Display.getDefault().getShells())
				.filter(s -> title.equals(s.getText())).findFirst().orElse(null))) != null, 20_000), "no shell " + title);
		return shell[0];
	}

	/** Edit properties made of others plus more setup find the added entries by their atom too. */
	@Test
	void editPropertiesWithMoreSetupFindTheAddedEntries()
	{
		// A second property set is built on top of the first and adds "$logLevel"; both entries
		// must be found through it by their atom.
		PropCnrEditorProperties base = new PropCnrEditorProperties(Activator.setupServerConfig, new Object[] { "$logFileName" });
		PropCnrEditorProperties more = new PropCnrEditorProperties(base, new Object[] { "$logLevel" });
		assertNotNull(more.getPropertyEditorInfo(Atom.get("$logFileName")));
		assertNotNull(more.getPropertyEditorInfo(Atom.get("$logLevel")), "the added entry");
	}
}
