/*
 * Launches the development server from a selected project or from an open editor. Both entry
 * points resolve a project, gather the launch configurations of type "com.zaltenex.develserver"
 * whose module-project attribute names that project, and hand them to one shared routine. A null
 * list means there is no usable project and shows an error. An empty list offers to open the
 * launch dialog. Otherwise one configuration is picked, silently or through a dialog. It is
 * validated before launching, and the dialog is offered again for repair if validation fails.
 */
package com.zaltenex.server.launch;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.ILaunchGroup;
import org.eclipse.debug.ui.ILaunchShortcut2;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class DevelServerLaunchShortcut implements ILaunchShortcut2
{
    @Override
    public void launch(ISelection selection, String mode)
    {
        launchWithConfigurations(getLaunchConfigurations(selection), mode);
    }

    @Override
    public void launch(IEditorPart editor, String mode)
    {
        launchWithConfigurations(getLaunchConfigurations(editor), mode);
    }

    private void launchWithConfigurations(ILaunchConfiguration[] configs, String mode)
    {
        // Null comes from a missing project or resource, or from an unregistered configuration
        // type; an empty array is handled separately below.
        if (configs == null)
            Activator.openError("IIZI Development Server Launch", "This operation is only valid on IIZI Module projects.");
        else {
            Shell shell = Activator.getSomeShell();
            // An empty array means an unregistered project, no configurations naming this project,
            // or a read failure in getProjectConfigurations.
            if (configs.length == 0) {
			    if (MessageDialog.openQuestion(shell, "IIZI Development Server Launch", "No configured IIZI Development Server configuration is found.\n\nDo you wish to configure one now?"))
                    for (ILaunchGroup launchGroup: DebugUITools.getLaunchGroups())
                        if (launchGroup.getMode().equals(mode) && launchGroup.getCategory() == null) {
                            // The loop stops at the first launch group with this mode and no
                            // category. The dialog opens on that group with the server type
                            // preselected, or with no selection when the type is not registered.
                            ILaunchConfigurationType lct = getLaunchConfigurationType2();
                            DebugUITools.openLaunchConfigurationDialogOnGroup(shell, lct != null ? new StructuredSelection(lct) : null, launchGroup.getIdentifier());
                            break;
                        }
                return;
            }

            // Passing true lets a multi-configuration list resolve to the one last launched in
            // this mode, so no chooser dialog appears.
            ILaunchConfiguration config = chooseConfiguration(shell, configs, mode, true);
            // A null result means the user cancelled the chooser, so nothing is launched.
            if (config != null)
                if (DevelServerLaunchConfigurationTab.isConfigurationValid(config))
                    DebugUITools.launch(config, mode);
                else {
                    // An invalid configuration is never launched. If the user agrees, the dialog
                    // opens with that configuration selected, so it can be edited.
                    if (MessageDialog.openQuestion(shell, "IIZI Development Server Launch", "Problems were detected in the configuration.\n\nDo you wish to configure it now?")) {
                        for (ILaunchGroup launchGroup: DebugUITools.getLaunchGroups()) {
                            if (launchGroup.getMode().equals(mode) && launchGroup.getCategory() == null) {
                                DebugUITools.openLaunchConfigurationDialogOnGroup(shell, new StructuredSelection(config), launchGroup.getIdentifier());
                                break;
                            }
                        }
                    }
                }
        }
    }

    public IResource getLaunchableResource(ISelection selection)
    {
        return Activator.getSelectedProject(selection);
    }

    public IResource getLaunchableResource(IEditorPart editorpart)
    {
        // The project of a module editor's model comes first; other editors, or a module editor
        // with no model or project, fall back to adapting the editor input.
        if (editorpart instanceof PropEditorPart) {
            ModuleModel moduleModel = ((PropEditorPart)editorpart).getModuleModel();
            if (moduleModel != null) {
                IProject project = moduleModel.getProject();
                if (project != null)
                    return project;
            }
        }
        // The adapter may yield null, which getLaunchConfigurations(IEditorPart) turns into the
        // "not a module project" error.
        return editorpart.getEditorInput().getAdapter(IResource.class);
    }

    public ILaunchConfiguration[] getLaunchConfigurations(ISelection selection)
    {
        return getProjectConfigurations(Activator.getSelectedProject(selection));
    }

    public ILaunchConfiguration[] getLaunchConfigurations(IEditorPart editor)
    {
        IResource resource = getLaunchableResource(editor);
        // Any resource, a file included, is widened to its project before configurations are
        // looked up.
        return resource != null ? getProjectConfigurations(resource.getProject()) : null;
    }

    private static ILaunchConfiguration[] getProjectConfigurations(IProject project)
    {
        // The result has three cases: null for "not applicable", an empty array for "nothing
        // configured", and otherwise the matching configurations.
        ILaunchConfiguration[] results = null;
        if (project == null)
            results = null;
        else {
            if (!ProjectManager.getInstance().isRegistered(project))
                // A project not registered with the project manager has no development server configurations.
                results = new ILaunchConfiguration[0];
            else {
	            ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
	            // If the server launch type is not registered, null is returned, so the caller
	            // reports the operation as invalid instead of offering to configure.
	            ILaunchConfigurationType launchConfigurationType = launchManager.getLaunchConfigurationType("com.zaltenex.develserver");
	            if (launchConfigurationType == null)
	                results = null;
	            else
	                try {
	                    String projectNAme = project.getName();
	                    ArrayList<ILaunchConfiguration> list = new ArrayList<ILaunchConfiguration>();
	                    // A configuration matches only when its module-project attribute equals
	                    // the project name exactly, including case.
	                    for (ILaunchConfiguration launchConfiguration: launchManager.getLaunchConfigurations(launchConfigurationType))
	                        if (projectNAme.equals(launchConfiguration.getAttribute("com.zaltenex.moduleProject", "")))
	                            list.add(launchConfiguration);
	                    results = list.toArray(new ILaunchConfiguration[list.size()]);
	                } catch (CoreException e) {
	                    // After the error is shown, the empty result makes the caller offer to
	                    // create a configuration as well.
	                    Activator.openError("Failed Launch Configuration", e);
	                    results = new ILaunchConfiguration[0];
	                }
            }
        }
        return results;
    }

    private static ILaunchConfigurationType getLaunchConfigurationType2()
    {
        ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
        return launchManager.getLaunchConfigurationType("com.zaltenex.develserver");
    }

    /**
     * A single configuration is returned with no dialog. With several, the last launch in this
     * mode is matched by name, so if A and B exist and B was launched last, B is returned. Only
     * when that fails does the user pick from a list. An empty or null array yields null.
     */
    private static ILaunchConfiguration chooseConfiguration(Shell shell, ILaunchConfiguration[] configs, String mode, boolean tryLast)
    {
        ILaunchConfiguration config = null;
        if (configs != null && configs.length != 0) {
            if (configs.length == 1)
                config = configs[0];
            else {
                if (tryLast) {
                    ILaunchConfiguration lastLaunch = DebugUITools.getLastLaunch(mode);
                    if (lastLaunch != null) {
                        String name = lastLaunch.getName();
                        for (ILaunchConfiguration lc: configs)
                            if (name.equals(lc.getName()))
                                return lc;
                    }
                }
                // A null shell is replaced, so the chooser dialog always has a parent.
                if (shell == null)
                    shell = Activator.getSomeShell();
                // The label provider is created here and released in the finally block, so it is
                // disposed even if opening the dialog throws.
                IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
                try {
	                ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, labelProvider);
                    ApplicationUI applicationUI = ApplicationUI.getInstance();
                    dialog.setImage(applicationUI.imageIizi);
                    dialog.setTitle("Select Configuration");
                    dialog.setMessage("&Select IIZI Development Server configuration to launch:");
                    dialog.setMultipleSelection(false);
                    dialog.setElements(configs);
                    // Multiple selection is off, so the first result is the only choice; Cancel
                    // yields null.
                    config = dialog.open() == Window.OK ? (ILaunchConfiguration)dialog.getFirstResult() : null;
                } finally {
                    labelProvider.dispose();
                }
            }
        }
        return config;
    }
}
