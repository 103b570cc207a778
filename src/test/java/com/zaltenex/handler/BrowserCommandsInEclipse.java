/*
 * Checks, inside a running workbench, that three browser commands run through the handler service
 * each open an internal browser editor, and that the expected pages load in them. The test starts
 * the module project fixture and the plugin's web server first. It then counts browser editors
 * before and after running the commands. Finally it polls the SWT widget tree for Browser widgets
 * whose URL starts with the server's address or the JavaDoc file URL. All widget and workbench
 * access goes through ModuleProjectFixture.ui.
 */
package com.zaltenex.handler;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.javadoc.Finder;
import com.zaltenex.testsupport.ModuleProjectFixture;

/**
 * The Open in Browser and Open JavaDoc commands run through the command service; when the
 * JavaDoc folder is present (built from the runtime library) they open an internal browser, the
 * installation's default.
 */
public class BrowserCommandsInEclipse
{
	@Test
	void commandsRunThroughHandlerService() throws Exception
	{
		ModuleProjectFixture.started();
		// The server is started and awaited before any command runs, so the apps page the first
		// command opens can be served.
		com.zaltenex.Activator.getInstance().startWebServer();
		com.zaltenex.Activator.getInstance().waitForWebServer();
		// The assertion below rejects both a null path and a missing index.html, so a failure at
		// the last check means the page was not shown, not that it is absent.
		var javadoc = IzClasspathContainer.pathFromURL(Finder.getRootURL(), false);
		assertTrue(javadoc != null && javadoc.append("index.html").toFile().isFile(), "the runtime library's JavaDoc is in the bundle");
		// Counting relative to this snapshot ignores browser editors left open earlier; for
		// example, 2 before means at least 5 are needed.
		List<String> before = browserEditors();
		for (String command : new String[] { "com.zaltenex.handler.OpenBrowserIIZI", "com.zaltenex.handler.OpenJavaDoc", "com.zaltenex.handler.zalteNex.OpenBrowserIIZI" }) {
			// Each command is executed on the UI thread, and its handler's result is expected to
			// be null.
			assertNull(ModuleProjectFixture.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null)));
		}
		assertTrue(ModuleProjectFixture.waitFor(() -> browserEditors().size() >= before.size() + 3, 10_000), "three browsers opened");
		// A one-element array lets the lambda keep the last page text for the lazily built failure
		// message.
		String[] shown = new String[1];
		assertTrue(ModuleProjectFixture.waitFor(() -> (shown[0] = shownPage(com.zaltenex.Activator.getInternalWebServerUnsecurePort())).contains("<title>zalteNex"), 20_000),
				() -> "the internal web server's apps page is not shown: " + shown[0]);
		assertTrue(ModuleProjectFixture.waitFor(() -> shownPage("file://" + javadoc.append("index.html")).contains("<title>Overview"), 20_000),
				"the JavaDoc index is not shown");
	}

	/** The HTML that the internal browsers showing a page of that local port show, joined. */
	public static String shownPage(int port)
	{
		return shownPage("http://localhost:" + port + "/");
	}

	/** The HTML that the internal browsers showing a page under that URL show, joined. */
	private static String shownPage(String url)
	{
		return ModuleProjectFixture.ui(() -> {
			StringBuilder text = new StringBuilder();
			for (org.eclipse.swt.widgets.Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
				collect(shell, url, text);
			}
			return text.toString();
		});
	}

	/**
	 * A Browser is itself a Composite, so one whose URL does not match falls to the second branch
	 * and has its children scanned.
	 */
	private static void collect(org.eclipse.swt.widgets.Control control, String url, StringBuilder text)
	{
		if (control instanceof org.eclipse.swt.browser.Browser browser && browser.getUrl().startsWith(url)) {
			text.append(browser.getText());
		} else if (control instanceof org.eclipse.swt.widgets.Composite composite) {
			for (org.eclipse.swt.widgets.Control child : composite.getChildren()) {
				collect(child, url, text);
			}
		}
	}

	/**
	 * Only the active page's editors are read, and callers use only the size of the list.
	 */
	private static List<String> browserEditors()
	{
		return ModuleProjectFixture.ui(() -> {
			List<String> names = new ArrayList<>();
			for (IEditorReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
				if (ref.getId().startsWith("org.eclipse.ui.browser")) {
					names.add(ref.getTitle());
				}
			}
			return names;
		});
	}
}
