package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.zaltenex.testsupport.ModuleProjectFixture;

/** Job 28: the internal database page starts and stops a Derby network server on the chosen port. */
class InternalDatabasePreferencePageInEclipse
{
	@Test
	void startsAndStopsDerbyNetworkServer() throws Exception
	{
		ModuleProjectFixture.started();
		int port;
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
			String state = ModuleProjectFixture.ui(() -> {
				ModuleProjectFixture.field0(page, "directoryText", Text.class).setText(dir);
				spinner.setSelection(port);
				return action.getText() + " enabled=" + action.isEnabled() + " port=" + spinner.getSelection() + " state="
						+ ModuleProjectFixture.field0(page, "stateLabel", Label.class).getText() + " error=" + page.getErrorMessage();
			});
			ModuleProjectFixture.run(() -> action.notifyListeners(SWT.Selection, null));
			assertTrue(ModuleProjectFixture.waitFor(() -> connectable(port), 30_000), "Derby serves on " + port + ": " + state);
			assertTrue(ModuleProjectFixture.waitFor(() -> "Stop".equals(ModuleProjectFixture.ui(action::getText)), 10_000));
			ModuleProjectFixture.run(() -> action.notifyListeners(SWT.Selection, null));
			assertTrue(ModuleProjectFixture.waitFor(() -> !connectable(port), 30_000), "Derby stopped on " + port);
		} finally {
			ModuleProjectFixture.run(dialog::close);
		}
	}

	private static boolean connectable(int port)
	{
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("localhost", port), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
