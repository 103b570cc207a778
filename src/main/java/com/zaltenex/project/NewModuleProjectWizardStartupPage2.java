/*
 * Wizard page for the quickstart text tables. It wraps a NewTextTablesWithLanguageComposite and a
 * ValidatorManager that reports back through onValidate. createControl builds both and starts the
 * page as incomplete. onValidate then sets completeness, but forces it true whenever page1 does
 * not use text tables. The package-private methods pass straight to the composite and are called
 * by NewModuleProjectWizardStartup after the project exists. They need createControl to have run,
 * because before that the composite is null.
 */
package com.zaltenex.project;

import com.zaltenex.ImageRegistry;
import com.zaltenex.text.NewTextTablesWithLanguageComposite;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.Atom;
import com.galvedor.text.KString;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class NewModuleProjectWizardStartupPage2 extends WizardPage implements IValidationMessage {

	private final int width;
	private final String i18nKey;
	private final NewModuleProjectWizardStartupPage1 startupPage;

	/**
	 * Created in createControl with this page as the receiver of validation results.
	 */
	private ValidatorManager validatorManager;
	private NewTextTablesWithLanguageComposite tablesComposite;

	public NewModuleProjectWizardStartupPage2(NewModuleProjectWizardStartupPage1 startupPage, int width,
			String i18nKey) {
		super(NewModuleProjectWizardStartupPage2.class.getName(), "Text Tables for Languages", ImageRegistry
				.getInstance().get("large/languages.png"));
		this.startupPage = startupPage;
		this.width = width;
		this.i18nKey = i18nKey;
		setDescription("Create text tables with optional automatic translation.");
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The composite is null until createControl has run, so focus is set only after that.
		if (visible && tablesComposite != null) {
			tablesComposite.setInitialFocus();
		}
	}

	@Override
	public void createControl(Composite parent) {
		validatorManager = new ValidatorManager(this);
		tablesComposite = new NewTextTablesWithLanguageComposite(parent, null, 0, 0, 0, 0, validatorManager,
				width, i18nKey);
		setControl(tablesComposite);
		// The page stays incomplete until the first successful validation.
		setPageComplete(false);
	}

	@Override
	public void onValidate(boolean success) {
		// When page1 does not use text tables, a failed validation here never blocks Finish.
		if (!startupPage.useTextTables) {
			success = true;
		}
		setPageComplete(success);
	}

	void createTextFiles(final ModuleModel model, final Map<Atom, KString> resourcesMap) throws CoreException {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IWorkspaceRoot rule = workspace.getRoot();

		// Runs under the workspace root rule with AVOID_UPDATE, and monitor.done runs even on
		// failure. A CoreException goes up to createModuleProject and from there to performFinish.
		workspace.run(new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				try {
					tablesComposite.createTextFiles(model, resourcesMap, monitor);
				} finally {
					monitor.done();
				}
			}

		}, rule, IWorkspace.AVOID_UPDATE, new NullProgressMonitor());
	}

	String getBaseName() {
		return tablesComposite.getBaseName();
	}

	void openTablesInParallel(Display display, Shell shell) {
		tablesComposite.openInParallel(display, shell);
	}

	IFile[] getCreatedFiles() {
		return tablesComposite.getCreatedFiles();
	}
}
