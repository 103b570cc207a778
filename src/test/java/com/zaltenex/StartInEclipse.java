package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.zaltenex.project.ModuleProjects;

/** The bundle starts inside the workbench through its Activator, and the start hooks run. */
class StartInEclipse
{
	@Test
	void bundleIsActiveThroughItsActivator()
	{
		Bundle bundle = Platform.getBundle("com.zaltenex");
		assertNotNull(bundle);
		// Waits for the start first, so the state is not read while the bundle is still starting.
		assertNotNull(Activator.waitForStart());
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}

	/** The Activator's start installs the console and the UI; the web server Startup starts answers on its port. */
	@Test
	void startHooksRunAndTheWebServerAnswers() throws Exception
	{
		assertNotNull(Activator.waitForStart());
		ModuleProjects.waitFor(ApplicationUI::isInstanceCreated, "the application UI");
		ModuleProjects.waitFor(() -> consoleText().contains("IIZI started"), "the start logged to the IIZI Console");
		int port = startWebServer();
		// The logged port must be the one now listening, which ties the message to this start.
		ModuleProjects.waitFor(() -> consoleText().contains("Internal web server started on port " + port), "the web server's start in the log");
		// Any 200 from /apps shows that the server answers.
		HttpURLConnection c = (HttpURLConnection)URI.create("http://localhost:" + port + "/apps").toURL().openConnection();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/**
	 * The port of the internal web server. Startup starts it, but the early-startup job may run the
	 * tests first, so the test takes Startup's step itself (it does nothing when already done).
	 */
	static int startWebServer()
	{
		Activator activator = Activator.waitForStart();
		assertNotNull(activator);
		// A port of 0 or less means no server runs; only then is the port set to 0, any free one.
		// A running server keeps its port.
		if (Activator.getInternalWebServerUnsecurePort() <= 0) {
			// Any free port: other workbenches on this machine may hold the default one.
			com.zaltenex.webserver.Preference.getInstance().port = 0;
		}
		activator.startWebServer();
		activator.waitForWebServer();
		int port = Activator.getInternalWebServerUnsecurePort();
		assertTrue(port > 0, "the internal web server is not listening");
		return port;
	}

	private static String consoleText()
	{
		AtomicReference<String> text = new AtomicReference<>("");
		// The console document is read on the UI thread; the text stays empty when no "IIZI
		// Console" exists yet.
		Display.getDefault().syncExec(() -> Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.filter(c -> c.getName().equals("IIZI Console") && c instanceof TextConsole)
				.findFirst().map(IConsole.class::cast)
				.ifPresent(c -> text.set(((TextConsole)c).getDocument().get())));
		return text.get();
	}
}
