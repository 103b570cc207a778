package com.zaltenex.app;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.galvedor.app.CancelException;
import com.zaltenex.Activator;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.OpenedDialogs;

/** Job 22: a new application distribution for the selected module, edited on its property page, and its launcher's rules. */
class ApplicationDistributionInEclipse
{
	@Test
	void wizardCreatesDistributionAndOpensItsPage() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IFile file = project.getFile(".iiziApp");
		boolean finished = ModuleProjectFixture.ui(() -> {
			NewApplicationDistributionWizard wizard = new NewApplicationDistributionWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
			dialog.create();
			try {
				return wizard.performFinish();
			} finally {
				dialog.close();
			}
		});
		assertTrue(finished);
		assertTrue(file.exists());
		assertInstanceOf(AppDistributionProps.class, Activator.loadPropertiesFile(file));
		assertInstanceOf(ApplicationDistributorPropertyPage.class,
				OpenedDialogs.closePropertyPage(ApplicationDistributorPropertyPage.class, 20_000));
	}

	/** The launcher runs only a ".iiziApp" file of a registered module project. */
	@Test
	void launcherRunsOnlyDistributionFileOfModule() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		CancelException wrongName = assertThrows(CancelException.class,
				() -> ApplicationDistributorLauncher.launchBuild(null, project.getFile("other.iiziApp")));
		assertTrue(wrongName.getMessage().contains("not \".iiziApp\""), wrongName.getMessage());
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("TestcPlain");
		if (!plain.exists()) {
			plain.create(null);
			plain.open(null);
		}
		CancelException notModule = assertThrows(CancelException.class,
				() -> ApplicationDistributorLauncher.launchBuild(null, plain.getFile(".iiziApp")));
		assertTrue(notModule.getMessage().contains("Module project"), notModule.getMessage());
	}
}
