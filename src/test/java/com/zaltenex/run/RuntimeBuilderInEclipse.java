/*
 * Tests the runtime builder wizards, property page and launcher, whose builder comes from
 * Activator.getRuntimeCreation. The first two tests depend on the registry: one requires that no
 * builder is registered; the other registers a proxy builder and unregisters it in finally, so
 * later tests again find none. The export tests use the SetupApps project. Wizard and page calls
 * run on the UI thread through ModuleProjectFixture. Dialogs raised there are answered either by
 * answerDialogs armed beforehand, or from the test thread after the call has returned.
 */
package com.zaltenex.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;

import com.zaltenex.Activator;
import com.zaltenex.setup.UserActions;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;

/**
 * The runtime builder pages find the builder, an outside plug-in, as an OSGi service through
 * Activator.getRuntimeCreation(); without it they say so.
 */
class RuntimeBuilderInEclipse
{
	/** Without the builder plug-in, the wizard refuses to finish and tells why; nothing is written. */
	@Test
	void wizardWithoutBuilderPluginRefuses() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		// This holds only while no IRuntimeBuilder service is registered;
		// pageUsesRegisteredBuilder restores that in its finally block.
		assertNull(Activator.getRuntimeCreation());
		List<String> seen = new ArrayList<>();
		// This is armed first because the error dialog opens during performFinish, inside the
		// blocking ui call.
		ModuleProjectFixture.answerDialogs("iiziRun Builder", "OK", seen, 20);
		boolean finished = ModuleProjectFixture.ui(() -> {
			NewRuntimeBuilderWizard wizard = new NewRuntimeBuilderWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
			// create builds the wizard's pages and controls, which performFinish needs.
			dialog.create();
			try {
				return wizard.performFinish();
			} finally {
				dialog.close();
			}
		});
		assertFalse(finished);
		// The poller fills seen on the UI thread, so the test polls for up to 10 seconds.
		assertTrue(ModuleProjectFixture.waitFor(() -> !seen.isEmpty(), 10_000), "error shown");
		assertFalse(project.getFile(IRuntimeBuilder.FILENAME).exists());
	}

	/** A builder registered as a service is the one found, and the property page then offers enabling it. */
	@Test
	void pageUsesRegisteredBuilder() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		EditorRuntimeBuilderPropertyPage without = new EditorRuntimeBuilderPropertyPage();
		PreferenceDialog dialog = ModuleProjectFixture.showPage(without, project);
		try {
			// Without a builder the page creates no enable button, so the reflected field is null.
			assertNull(ModuleProjectFixture.field(without, "enableButton", Button.class));
			assertTrue(ModuleProjectFixture.ui(() -> hasLabel((Composite) without.getControl(), "The iiziRun Builder plugin is not installed or initialized")));
			assertTrue(ModuleProjectFixture.ui(without::performOk), "OK closes the page without a builder");
		} finally {
			ModuleProjectFixture.run(dialog::close);
		}

		// Every interface method returns null, while equals, hashCode and toString are answered by
		// identity. Returning null for hashCode's int result would throw NullPointerException.
		IRuntimeBuilder builder = (IRuntimeBuilder) Proxy.newProxyInstance(IRuntimeBuilder.class.getClassLoader(),
				new Class<?>[] { IRuntimeBuilder.class }, (proxy, method, args) -> switch (method.getName()) {
					case "equals" -> proxy == args[0];
					case "hashCode" -> System.identityHashCode(proxy);
					case "toString" -> "test builder";
					default -> null;
				});
		// The service is registered in the plug-in's own bundle context, with no service
		// properties.
		ServiceRegistration<IRuntimeBuilder> registration = FrameworkUtil.getBundle(Activator.class).getBundleContext()
				.registerService(IRuntimeBuilder.class, builder, null);
		try {
			// assertSame shows that getRuntimeCreation hands back the registered object itself.
			assertSame(builder, Activator.getRuntimeCreation());
			EditorRuntimeBuilderPropertyPage with = new EditorRuntimeBuilderPropertyPage();
			dialog = ModuleProjectFixture.showPage(with, project);
			try {
				assertNotNull(ModuleProjectFixture.field(with, "enableButton", Button.class));
			} finally {
				ModuleProjectFixture.run(dialog::close);
			}
		} finally {
			// Unregistering in finally keeps later tests, and the assertion below, seeing no
			// builder.
			registration.unregister();
		}
		assertNull(Activator.getRuntimeCreation());
	}

	/**
	 * Searches depth first through nested composites; true on the first Label whose text equals
	 * text exactly.
	 */
	private static boolean hasLabel(Composite parent, String text)
	{
		for (Control c : parent.getChildren()) {
			// && binds tighter than ||, so each pattern variable is only used in the branch that
			// binds it.
			if (c instanceof Label l && text.equals(l.getText()) || c instanceof Composite comp && hasLabel(comp, text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * File > Export > Runtime with a module selected that has no builder configuration: Finish
	 * launches the build, which asks whether to open the project's configuration (answered No).
	 */
	@Test
	void exportWizardOffersTheConfigurationOfAnUnconfiguredModule() throws Exception
	{
		IProject project = ModuleProjectFixture.project("SetupApps");
		assertFalse(project.getFile(IRuntimeBuilder.FILENAME).exists());
		boolean finished = ModuleProjectFixture.ui(() -> {
			ExportRuntimeBuilderWizard wizard = new ExportRuntimeBuilderWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
			dialog.create();
			try {
				// canFinish has to be true already, meaning the preselected project fills in the
				// page.
				assertTrue(wizard.canFinish(), "the selected module does not complete the page");
				return wizard.performFinish();
			} finally {
				dialog.close();
			}
		});
		assertTrue(finished);
		// The question arrives after performFinish has returned, so it is answered No from the
		// test thread, waiting up to 20 seconds.
		String question = UserActions.answer("iiziRun Builder", "No", 20_000);
		assertTrue(question.contains("Project is not enabled for iiziRun Builder"), question);
	}

	/** A builder configuration that does not load keeps the export page from completing, with the reason. */
	@Test
	void exportPageRefusesAConfigurationThatDoesNotLoad() throws Exception
	{
		IProject project = ModuleProjectFixture.project("SetupApps");
		IFile file = project.getFile(IRuntimeBuilder.FILENAME);
		// Junk content makes the builder configuration fail to load.
		file.create(new ByteArrayInputStream("not a builder configuration".getBytes(StandardCharsets.UTF_8)), true, null);
		try {
			EditorProjects.withWizard(ExportRuntimeBuilderWizard::new, wizard -> {
				// The first text field of the first page is the module name the page checks.
				org.eclipse.swt.widgets.Text name = EditorProjects.texts((Composite) wizard.getPages()[0].getControl()).get(0);
				name.setText(project.getName());
				assertFalse(wizard.canFinish());
				String error = ((org.eclipse.jface.wizard.WizardPage) wizard.getPages()[0]).getErrorMessage();
				assertTrue(error != null && error.startsWith("Failed loading .iiziRun"), error);
				// An unknown module also blocks Finish, but with no error message, so the load
				// error above comes from the file, not from the name.
				name.setText("NoSuchModule");
				assertFalse(wizard.canFinish());
				assertEquals(null, ((org.eclipse.jface.wizard.WizardPage) wizard.getPages()[0]).getErrorMessage());
			});
		} finally {
			// This deletes the junk even on failure, since the unconfigured-module test asserts
			// that SetupApps has no configuration.
			file.delete(true, null);
		}
	}

	/** The launcher on a file outside the workspace that is no builder configuration fails to load it with an error. */
	@Test
	void launcherOutsideTheWorkspaceRefusesAnotherFile() throws Exception
	{
		// No project is requested here, so the plug-in and project manager are started explicitly.
		ModuleProjectFixture.started();
		File dir = Files.createTempDirectory("run").toFile();
		File other = new File(dir, ".iiziRun");
		Files.writeString(other.toPath(), "not a builder configuration");
		// asyncExec leaves the test thread free to answer the error dialog, which would block open
		// on the UI thread.
		Display.getDefault().asyncExec(() -> new RuntimeBuilderLauncher().open(new Path(other.getAbsolutePath())));
		String error = UserActions.answer("Open iiziRun Builder", "OK", 20_000);
		assertTrue(error.contains("Failed to load the iiziRun Builder file."), error);
	}
}
