/*
 * Drives the internal database preference page inside the workbench through its private widgets,
 * fetched by field name, with each widget call made on the UI thread. The first test enters a
 * directory and a free port, presses the action button, and checks by TCP connect that a Derby
 * server starts and then stops. The second opens the page twice to check that its settings are
 * kept, that an out-of-range port disables the action, and that the plug-in's autostart and
 * autostop use the saved port. Its finally block puts the four store keys back to their defaults.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.zaltenex.testsupport.ModuleProjectFixture;

/** The internal database page starts and stops a Derby network server on the chosen port and keeps its settings. */
class InternalDatabasePreferencePageInEclipse
{
	@Test
	void startsAndStopsDerbyNetworkServer() throws Exception
	{
		ModuleProjectFixture.started();
		int port;
		// Finds a free port by binding port 0 and closing the socket; the page's server then binds
		// that port, so a port taken in between fails the test.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String dir = Files.createTempDirectory("derby").toString();
		InternalDatabasePreferencePage page = new InternalDatabasePreferencePage();
		page.init(PlatformUI.getWorkbench());
		PreferenceDialog dialog = ModuleProjectFixture.showPage(page, null);
		try {
			Button action = ModuleProjectFixture.field(page, "actionButton", Button.class);
			Spinner spinner = ModuleProjectFixture.field(page, "portSpinner", Spinner.class);
			assertEquals(1527, (int) ModuleProjectFixture.ui(spinner::getSelection), "Derby's default port");
			// The state string only feeds the failure message below, showing what the page
			// displayed when Derby did not answer.
			String state = ModuleProjectFixture.ui(() -> {
				ModuleProjectFixture.field0(page, "directoryText", Text.class).setText(dir);
				spinner.setSelection(port);
				return action.getText() + " enabled=" + action.isEnabled() + " port=" + spinner.getSelection() + " state="
						+ ModuleProjectFixture.field0(page, "stateLabel", Label.class).getText() + " error=" + page.getErrorMessage();
			});
			// A Selection event stands in for a click, running the button's listeners as a user
			// press would.
			ModuleProjectFixture.run(() -> action.notifyListeners(SWT.Selection, null));
			assertTrue(ModuleProjectFixture.waitFor(() -> connectable(port), 30_000), "Derby serves on " + port + ": " + state);
			// Waits for the label to turn to "Stop" so that the second click stops the server
			// rather than starting it again.
			assertTrue(ModuleProjectFixture.waitFor(() -> "Stop".equals(ModuleProjectFixture.ui(action::getText)), 10_000));
			ModuleProjectFixture.run(() -> action.notifyListeners(SWT.Selection, null));
			assertTrue(ModuleProjectFixture.waitFor(() -> !connectable(port), 30_000), "Derby stopped on " + port);
		} finally {
			ModuleProjectFixture.run(dialog::close);
		}
	}

	@Test
	void keepsItsSettingsAndStartsAndStopsWithThePlugin() throws Exception
	{
		ModuleProjectFixture.started();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		try {
			// The first pass must see the defaults (1527, both boxes unchecked) and saves new
			// values with performOk; the second pass, on a fresh page, must see the values
			// reloaded from the store.
			for (int open = 0; open < 2; open++) {
				InternalDatabasePreferencePage page = new InternalDatabasePreferencePage();
				page.init(PlatformUI.getWorkbench());
				PreferenceDialog dialog = ModuleProjectFixture.showPage(page, null);
				Spinner spinner = ModuleProjectFixture.field(page, "portSpinner", Spinner.class);
				Button action = ModuleProjectFixture.field(page, "actionButton", Button.class);
				Button start = ModuleProjectFixture.field(page, "startOnLaunchButton", Button.class);
				Button stop = ModuleProjectFixture.field(page, "stopOnExitButton", Button.class);
				String shown = ModuleProjectFixture.ui(() -> {
					String before = spinner.getSelection() + " " + start.getSelection() + " " + stop.getSelection();
					// the spinner is a GTK entry: 70000 typed into it
					Class.forName("org.eclipse.swt.internal.gtk3.GTK3").getMethod("gtk_entry_set_text", long.class, byte[].class)
							.invoke(null, spinner.handle, "70000\0".getBytes());
					// Records the raw text and the action button's state, expected to be disabled
					// while the entry holds a port out of range.
					String invalid = spinner.getText() + " start=" + action.isEnabled();
					spinner.setSelection(port);
					start.setSelection(true);
					stop.setSelection(true);
					return before + " / " + invalid + " / start=" + action.isEnabled() + " ok=" + page.performOk();
				});
				ModuleProjectFixture.run(dialog::close);
				// For example, with a free port 40123 the second pass expects "40123 true true /
				// 70000 start=false / start=true ok=true".
				assertEquals((open == 0 ? "1527 false false" : port + " true true") + " / 70000 start=false / start=true ok=true", shown);
			}
			// the plug-in's start, once the licence is checked, and its stop
			ModuleProjectFixture.run(Activator.getInstance()::autoStartDatabase);
			// Derby's memory: subprotocol keeps the test database off disk; a valid connection
			// proves that autostart used the saved port.
			try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/memory:zaltenex;create=true")) {
				assertTrue(c.isValid(10), "JDBC on " + port);
			}
			Activator.getInstance().autoStopDatabase();
			assertTrue(ModuleProjectFixture.waitFor(() -> !connectable(port), 30_000), "Derby stopped on " + port);
		} finally {
			// Resets only the keys the page wrote, so later tests and runs start from Derby's
			// defaults again.
			for (String key : new String[] { "db_address", "db_port", "db_autostart", "db_autostop" }) {
				store.setToDefault(key);
			}
		}
	}

	private static boolean connectable(int port)
	{
		// Uses a 1 s connect timeout; any failure counts as nothing listening, which the waits
		// above poll for.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("localhost", port), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
