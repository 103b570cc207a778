package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.galvedor.api.ui.UI;
import com.galvedor.prop.PropCnr;
import com.zaltenex.Activator;
import com.zaltenex.handler.ConfigureModuleProject;
import com.zaltenex.plugin.IPluginInitialize;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.plugin.ProjectPluginChooser;
import com.zaltenex.setup.UserActions;
import com.zaltenex.testsupport.EditorProjects;

/** Jobs 5 and 6: the advanced new module project wizard, and the command that adds the module nature. */
class NewModuleProjectWizardInEclipse
{
	/** The Java project wizard with the module page creates a loaded module project. */
	@Test
	void theAdvancedWizardCreatesAModuleProject() throws Exception
	{
		String name = "QuickStartAdvanced";
		EditorProjects.licensed();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		NewModuleProjectWizardStartupInEclipse.finished(NewModuleProjectWizards.finish(() -> {
			NewModuleProjectWizard wizard = new NewModuleProjectWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			return wizard;
		}, wizard -> {
			Composite page = (Composite)wizard.getPages()[0].getControl();
			EditorProjects.texts(page).get(0).setText(name);
			// JDT's module choice is on by default with a Java 9+ JRE; this workbench knows no JRE, so it is turned on here
			Button moduleInfo = UserActions.button(page, "Create module-info.java file");
			moduleInfo.setEnabled(true);
			moduleInfo.setSelection(true);
			moduleInfo.notifyListeners(SWT.Selection, new Event());
		}, false));
		assertModuleProject(project);
		// no module descriptor: a @UI class compiles against the runtime library
		assertFalse(project.getFile("src/module-info.java").exists());
		IFile ui = project.getFile("src/AdvancedUi.java");
		ui.create(new ByteArrayInputStream("import com.galvedor.api.ui.UI;\n\n@UI(ref = \"QuickStartAdvanced:/AdvancedUi\")\npublic class AdvancedUi\n{\n}\n".getBytes(StandardCharsets.UTF_8)), true, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		for (IMarker problem : ui.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, false, IResource.DEPTH_ZERO)) {
			assertTrue(problem.getAttribute(IMarker.SEVERITY, 0) < IMarker.SEVERITY_ERROR, problem.getAttribute(IMarker.MESSAGE, "?"));
		}
		// and runs with it: the class loads beside the runtime library and carries its panel reference
		try (URLClassLoader loader = new URLClassLoader(new URL[] { ResourcesPlugin.getWorkspace().getRoot().getFolder(JavaCore.create(project).getOutputLocation()).getLocation().toFile().toURI().toURL() }, UI.class.getClassLoader())) {
			assertEquals("QuickStartAdvanced:/AdvancedUi", loader.loadClass("AdvancedUi").getAnnotation(UI.class).ref());
		}
	}

	/**
	 * The command on a selected Java project opens the wizard, whose Finish adds the module
	 * nature; on a project without the Java nature it tells so and adds nothing.
	 */
	@Test
	void theCommandAddsTheModuleNatureToAJavaProject() throws Exception
	{
		EditorProjects.licensed();
		EditorProjects.ui(() -> EditorProjects.page().setPerspective(
				PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(ModulePerspective.PERSPECTIVE_ID)));
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("QuickStartNoJava");
		if (!plain.exists()) {
			plain.create(null);
		}
		plain.open(null);
		waitUntilEnabled(plain);
		assertNull(runCommandAndFinish("IIZI Module project configuration", IDialogConstants.OK_LABEL));
		assertFalse(plain.hasNature(ModuleNature.NATURE_ID));

		IProject project = ModuleProjects.createJavaProject("QuickStartNature");
		waitUntilEnabled(project);
		assertNull(runCommandAndFinish("Add IIZI Module Nature to project", IDialogConstants.FINISH_LABEL));
		assertModuleProject(project);
	}

	/**
	 * The plug-in page's chooser, which has no module yet, takes a click on a data connector where a
	 * UI plug-in is installed too: the click is a change, the chosen plug-in comes back, and apply
	 * has nothing to do.
	 */
	@Test
	void thePluginChooserWithoutAModuleTakesAChoiceBesideAUIPlugin() throws Exception
	{
		IPluginInitialize none = (IPluginInitialize)java.lang.reflect.Proxy.newProxyInstance(IPluginInitialize.class.getClassLoader(),
				new Class<?>[] { IPluginInitialize.class }, (proxy, method, args) -> null);
		PluginDescriptor ui = new PluginDescriptor(Activator.getInstance(), none, "A UI plug-in", "", null, null, PropCnr.class);
		PluginDescriptor data = new PluginDescriptor(Activator.getInstance(), none, "B data plug-in", "", null, null, PropCnr.class,
				null, null, null, "bdata", null, null, null);
		java.lang.reflect.Field field = PluginManager.class.getDeclaredField("pluginsById");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Long, PluginDescriptor> installed = (Map<Long, PluginDescriptor>)field.get(null);
		synchronized (installed) {
			installed.put(-1L, ui);
			installed.put(-2L, data);
		}
		try {
			EditorProjects.ui(() -> {
				Shell shell = new Shell();
				try {
					ProjectPluginChooser chooser = new ProjectPluginChooser(shell, null);
					Button apply = new Button(shell, SWT.PUSH);
					chooser.setApplyButton(apply);
					Button button = UserActions.button(chooser, "B data plug-in");
					button.setSelection(true);
					button.notifyListeners(SWT.Selection, new Event());
					assertTrue(apply.getEnabled(), "the click is no change");
					assertEquals(List.of("B data plug-in"), Arrays.stream(chooser.getPlugins()).map(p -> p.pluginTitle).toList());
					assertTrue(chooser.apply());
				} finally {
					shell.dispose();
				}
			});
		} finally {
			synchronized (installed) {
				installed.remove(-1L);
				installed.remove(-2L);
			}
		}
	}

	/**
	 * Selects the project in the explorer of the active workbench window, as a user clicks it there,
	 * until the workbench has taken the selection and enabled the command.
	 */
	private static void waitUntilEnabled(IProject project)
	{
		ModuleProjects.waitFor(() -> {
			ModuleProjects.onUI(() -> {
				EditorProjects.page().getWorkbenchWindow().getShell().forceActive();
				return null;
			});
			ModuleProjects.select(project);
			return ModuleProjects.onUI(() -> PlatformUI.getWorkbench().getService(org.eclipse.ui.commands.ICommandService.class)
					.getCommand("com.zaltenex.handler.ConfigureModuleProject").isEnabled());
		}, "the command to be enabled by the selection");
	}

	private static void assertModuleProject(IProject project) throws Exception
	{
		ModuleProjects.waitFor(() -> {
			ModuleModel model = ProjectManager.getInstance().getModuleModel(project);
			return model != null && model.hasCompletedLoading();
		}, "the module model of " + project.getName());
		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		assertTrue(project.hasNature(ModuleNature.NATURE_ID));
		assertTrue(project.getFile(ModuleModel.MODULE_SETTINGS_FILE_NAME).exists());
		for (Folder folder : Folder.values()) {
			assertTrue(project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME + "/" + folder.folderName).exists(), folder.folderName);
		}
	}

	/**
	 * Runs the command as the menu does (it opens its dialog and waits), waits for the dialog of that
	 * title and presses its button; returns what the command threw.
	 */
	private static Throwable runCommandAndFinish(String title, String button)
	{
		Display display = Display.getDefault();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		java.util.concurrent.atomic.AtomicBoolean ended = new java.util.concurrent.atomic.AtomicBoolean();
		display.asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class)
						.executeCommand(ConfigureModuleProject.class.getName(), null);
			} catch (Exception e) {
				failure.set(e);
			}
			ended.set(true);
		});
		AtomicReference<Shell> dialog = new AtomicReference<>();
		ModuleProjects.waitFor(() -> {
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getData() instanceof Window && title.equals(shell.getText())) {
						dialog.set(shell);
					}
				}
			});
			return dialog.get() != null || ended.get();
		}, "the dialog " + title);
		if (dialog.get() == null) {
			return failure.get() != null ? failure.get() : new AssertionError("no dialog " + title);
		}
		EditorProjects.ui(() -> assertTrue(NewModuleProjectWizards.press(dialog.get(), button), "no enabled " + button + " button"));
		ModuleProjects.waitFor(ended::get, "the command to end");
		return failure.get();
	}

}
