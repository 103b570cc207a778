package com.zaltenex.testsupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;

/**
 * Runs inside the workbench that EclipseIT starts (contributed by the test fragment's fragment.xml):
 * runs the *InEclipse test classes listed in zaltenex-tests.txt, writes one line per test to the file
 * named by the system property zaltenex.tests.result, then closes the workbench (unsaved editors dropped).
 */
public class TestStartup implements IStartup
{
	/**
	 * The shells the workbench has activated (UI thread only). A test answers a dialog once it is
	 * active, as a user does: answered while its open() still waits for the window to show, the
	 * dialog is disposed under open() ('Widget is disposed'), and its result is lost.
	 */
	public static final Set<Shell> activated = Collections.newSetFromMap(new WeakHashMap<>());

	@Override
	public void earlyStartup()
	{
		String resultFile = System.getProperty("zaltenex.tests.result");
		// Without the property this startup does nothing, so the fragment does not act in a
		// workbench started otherwise.
		if (resultFile == null) {
			return;
		}
		List<String> lines = new ArrayList<>();
		ClassLoader loader = TestStartup.class.getClassLoader();
		// JUnit's launcher finds engines and test classes through the context loader, so it must
		// be the fragment's.
		Thread.currentThread().setContextClassLoader(loader);
		// If the list is missing, the reader throws, which is reported as FAIL harness.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(loader.getResourceAsStream("zaltenex-tests.txt"), StandardCharsets.UTF_8))) {
			LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
			for (String name; (name = in.readLine()) != null;) {
				if (!name.isBlank()) {
					// One class that does not load stops the whole run before any test, as a
					// harness failure.
					request.selectors(DiscoverySelectors.selectClass(loader.loadClass(name.trim())));
				}
			}
			LauncherDiscoveryRequest discovery = request.build();
			var display = PlatformUI.getWorkbench().getDisplay();
			// SWT filters must be added on the UI thread. The filter sees every shell's
			// activation.
			display.syncExec(() -> display.addFilter(SWT.Activate, e -> {
				if (e.widget instanceof Shell shell) {
					activated.add(shell);
				}
			}));
			Launcher launcher = LauncherFactory.create();
			launcher.execute(discovery, new TestExecutionListener() {
				@Override
				public void executionFinished(TestIdentifier id, TestExecutionResult result)
				{
					// Containers such as classes are reported only when they fail, so a failed
					// class setup still gives a line.
					if (id.isTest() || result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
						String what = id.getUniqueId();
						if (result.getStatus() == TestExecutionResult.Status.SUCCESSFUL) {
							lines.add("PASS " + what);
						} else {
							Throwable t = result.getThrowable().orElse(null);
							// A result without a throwable prints as "null".
							lines.add("FAIL " + what + ": " + t);
							if (t != null) {
								t.printStackTrace();
							}
						}
					}
				}
			});
		} catch (Throwable t) {
			lines.add("FAIL harness: " + t);
			t.printStackTrace();
		}
		try {
			// The file is written even after a harness failure, before the workbench closes.
			Files.write(Path.of(resultFile), lines);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// earlyStartup runs off the UI thread, so the close is posted to it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(TestStartup::closeWorkbench);
	}

	/**
	 * Closes the workbench, and every half second what dialogs the plug-in opens meanwhile (e.g. the
	 * first-start setup wizard, which may come up while the workbench saves the workspace).
	 */
	private static void closeWorkbench()
	{
		var workbench = PlatformUI.getWorkbench();
		var display = workbench.getDisplay();
		var main = workbench.getWorkbenchWindowCount() > 0 ? workbench.getWorkbenchWindows()[0].getShell() : null;
		Runnable closeDialogs = new Runnable() {
			@Override
			public void run()
			{
				// The next run is scheduled first, so the sweep goes on every 500 ms even if a
				// dispose throws. The main window and progress dialogs are left alone.
				display.timerExec(500, this);
				for (var shell : display.getShells()) {
					if (shell != main && !shell.isDisposed() && !(shell.getData() instanceof ProgressMonitorDialog)) {
						shell.dispose();
					}
				}
			}
		};
		// One sweep runs now, then every half second while the workbench closes.
		closeDialogs.run();
		// What the tests left unsaved is dropped, so that no save prompt holds up the close.
		for (var window : workbench.getWorkbenchWindows()) {
			for (var page : window.getPages()) {
				page.closeAllEditors(false);
			}
		}
		workbench.close();
	}
}
