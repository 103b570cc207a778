package com.zaltenex.server.launch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

import com.zaltenex.Activator;
import com.zaltenex.server.NewServerConfigWizard;
import com.zaltenex.server.ServerConfigFile;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.server.config.EditorWebServerPortConfig;
import com.zaltenex.testsupport.ModuleProjectFixture;

/** The launch shortcut starts the development server of a module project, which serves on its port. */
class DevelServerLaunchInEclipse
{
	private static final String WAIT_FOR_BUILD = "org.eclipse.debug.ui.wait_for_build";

	@Test
	void shortcutLaunchesServerThatServesOnItsPort() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File configFile = new File(Files.createTempDirectory("develserver").toFile(), "config.iiziServer");
		NewServerConfigWizard.createDefault(configFile);
		EditorServerSettings settings = ServerConfigFile.loadFile(configFile);
		settings.getProps(EditorWebServerPortConfig.class)[0].setInt("port", port);
		Files.write(configFile.toPath(), Activator.createInputData(settings));

		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType("com.zaltenex.develserver");
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, "TestcDevelServer");
		ModuleProjectFixture.run(() -> new DevelServerLaunchConfigurationTab().setDefaults(wc));
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
		wc.setAttribute("com.zaltenex.moduleProject", project.getName());
		wc.setAttribute("com.zaltenex.develserver.serverConfigFile", configFile.getPath());
		wc.setAttribute("com.zaltenex.develserver.serverEnv", "nosuchenvironment");
		assertFalse(DevelServerLaunchConfigurationTab.isConfigurationValid(wc), "unknown environment");
		wc.setAttribute("com.zaltenex.develserver.serverEnv", "default");
		assertTrue(DevelServerLaunchConfigurationTab.isConfigurationValid(wc));
		ILaunchConfiguration config = wc.doSave();
		try {
			DevelServerLaunchShortcut shortcut = new DevelServerLaunchShortcut();
			StructuredSelection selection = new StructuredSelection(project);
			assertArrayEquals(new ILaunchConfiguration[] { config }, shortcut.getLaunchConfigurations(selection));
			// Startup, which releases the builds it holds back while the workbench starts, runs after
			// the tests in the harness: the launch must not wait for those builds.
			DebugUITools.getPreferenceStore().setValue(WAIT_FOR_BUILD, "never");
			ModuleProjectFixture.run(() -> shortcut.launch(selection, ILaunchManager.RUN_MODE));
			assertTrue(ModuleProjectFixture.waitFor(() -> serves(port), 90_000), () -> "development server serves on " + port + ": " + launches(manager, config));
			assertEquals(port, DevelServerLaunchConfigurationDelegate.getLastLaunchedServerConfigUnsecuredPort());
			// Open in Browser shows the launched project's files
			ModuleProjectFixture.ui(() -> org.eclipse.ui.PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class)
					.executeCommand("com.zaltenex.handler.OpenBrowserIIZI", null));
			assertTrue(ModuleProjectFixture.waitFor(() -> com.zaltenex.handler.BrowserCommandsInEclipse.shownPage(port).contains("iiziModule"), 20_000),
					() -> "the project's page: " + com.zaltenex.handler.BrowserCommandsInEclipse.shownPage(port));
		} finally {
			DebugUITools.getPreferenceStore().setToDefault(WAIT_FOR_BUILD);
			for (ILaunch launch : manager.getLaunches()) {
				if (config.equals(launch.getLaunchConfiguration())) {
					launch.terminate();
				}
			}
			config.delete();
		}
	}

	/** The defaults for a selected module project whose classpath already holds the server container make a valid configuration. */
	@Test
	void defaultsForAProjectWithTheServerContainerAreValid() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcServerModule");
		com.zaltenex.java.classpath.IzClasspathContainerInitializer.addContainer(com.zaltenex.java.classpath.IzClasspathContainer.Type.SERVER,
				org.eclipse.jdt.core.JavaCore.create(project), null);
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.zaltenex.develserver")
				.newInstance(null, "TestcServerDefaults");
		com.zaltenex.project.ModuleProjects.select(project);
		try {
			ModuleProjectFixture.run(() -> new DevelServerLaunchConfigurationTab().setDefaults(wc));
		} finally {
			com.zaltenex.project.ModuleProjects.select();
		}
		assertEquals(project.getName(), wc.getAttribute("com.zaltenex.moduleProject", ""), "the selected module project");
		assertTrue(DevelServerLaunchConfigurationTab.isConfigurationValid(wc), "attributes: " + wc.getAttributes());
	}

	/** Reopening a configuration keeps its stored environment, not the file's default one, and applies it back. */
	@Test
	void reopenedConfigurationKeepsItsEnvironment() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		File configFile = new File(Files.createTempDirectory("develserver").toFile(), "config.iiziServer");
		NewServerConfigWizard.createDefault(configFile);
		EditorServerSettings settings = ServerConfigFile.loadFile(configFile);
		settings.addProp2(new com.zaltenex.server.config.EditorServerConfigEnvProps(com.galvedor.prop.Atom.get("staging")));
		Files.write(configFile.toPath(), Activator.createInputData(settings));

		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.zaltenex.develserver")
				.newInstance(null, "TestcDevelServerEnv");
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
		wc.setAttribute("com.zaltenex.moduleProject", project.getName());
		wc.setAttribute("com.zaltenex.develserver.serverConfigFile", configFile.getCanonicalPath());
		wc.setAttribute("com.zaltenex.develserver.serverEnv", "staging");
		String applied = ModuleProjectFixture.ui(() -> {
			org.eclipse.swt.widgets.Shell shell = new org.eclipse.swt.widgets.Shell(org.eclipse.swt.widgets.Display.getDefault());
			try {
				DevelServerLaunchConfigurationTab tab = new DevelServerLaunchConfigurationTab();
				tab.createControl(shell);
				tab.initializeFrom(wc);
				tab.performApply(wc);
				tab.dispose();
				return wc.getAttribute("com.zaltenex.develserver.serverEnv", "");
			} finally {
				shell.dispose();
			}
		});
		assertEquals("staging", applied);
	}

	/** What became of the launches of the configuration, for the failure message. */
	private static String launches(ILaunchManager manager, ILaunchConfiguration config)
	{
		StringBuilder sb = new StringBuilder();
		for (ILaunch launch : manager.getLaunches()) {
			if (config.equals(launch.getLaunchConfiguration())) {
				for (IProcess process : launch.getProcesses()) {
					sb.append(process.getLabel()).append(" terminated=").append(process.isTerminated());
					try {
						sb.append(" exit=").append(process.isTerminated() ? process.getExitValue() : 0);
					} catch (Exception e) {
						sb.append(e);
					}
					sb.append(" cmd=").append(process.getAttribute(IProcess.ATTR_CMDLINE));
					if (process.getStreamsProxy() != null) {
						sb.append("\nout: ").append(process.getStreamsProxy().getOutputStreamMonitor().getContents());
						sb.append("\nerr: ").append(process.getStreamsProxy().getErrorStreamMonitor().getContents());
					}
				}
				sb.append(" launch processes=").append(launch.getProcesses().length);
			}
		}
		for (org.eclipse.core.runtime.jobs.Job job : org.eclipse.core.runtime.jobs.Job.getJobManager().find(null)) {
			sb.append("\njob ").append(job.getName()).append(" state=").append(job.getState());
		}
		return sb.length() == 0 ? "no launch" : sb.toString();
	}

	private static boolean serves(int port)
	{
		try {
			HttpURLConnection c = (HttpURLConnection) new URI("http://localhost:" + port + "/").toURL().openConnection();
			c.setConnectTimeout(1000);
			c.setReadTimeout(5000);
			return c.getResponseCode() > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
