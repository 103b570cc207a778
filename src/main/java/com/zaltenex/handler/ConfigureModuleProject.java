/*
 * Command handler that adds the module nature to the selected project, enabled only when the
 * selection enabler reports a non-module project. execute first requires the Java nature, then
 * tells the user whether the module nature is already present and enabled. If the nature is
 * absent, it opens AddModuleNatureWizard. A CoreException while reading natures is reported
 * through Activator.openError.
 */
package com.zaltenex.handler;

import com.zaltenex.Activator;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.project.AddModuleNatureWizard;
import com.zaltenex.project.ModuleNature;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ConfigureModuleProject extends AbstractHandler {
	private boolean settingEnabled;

	@Override
	public void setEnabled(Object evaluationContext) {
		// Prevents a nested call from re-entering while the base enabled state is set.
		if (settingEnabled) return;

		settingEnabled = true;
		setBaseEnabled(SelectionEnabler.get(evaluationContext).isNonModuleProject);
		settingEnabled = false;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// With no selected project, execute does nothing and returns null.
		final IProject project = Activator.getSelectedProject();

		if (project != null) {
			Shell shell = HandlerUtil.getActiveShell(event);
			boolean hasJavaNatures = false;

			try {
				hasJavaNatures = JavaHelper.hasJavaNature(project);
			} catch (CoreException ignore) {
			}

			if (!hasJavaNatures) MessageDialog.openError(shell, "IIZI Module project configuration", "The IIZI Module Nature cannot be added to the project \"" + project.getName() + "\" because the required Java Nature is not present.");
			else try {
				if (ModuleNature.hasModuleNature(project)) {
					if (project.isNatureEnabled("com.zaltenex.modulenature")) MessageDialog.openInformation(shell, "IIZI Module project configuration", "The project \"" + project.getName() + "\" already has the IIZI Module Nature, and the nature is enabled.");
					else MessageDialog.openWarning(shell, "IIZI Module project configuration", "The project \"" + project.getName() + "\" already has the IIZI Module Nature, but it is not enabled for the project.");
				} else AddModuleNatureWizard.open(shell, project);
			} catch (CoreException e) {
				Activator.openError(shell, "IIZI Module project configuration", "Failed getting the project nature for project \"" + project.getName() + "\".", e);
			}
		}

		return null;
	}
}
