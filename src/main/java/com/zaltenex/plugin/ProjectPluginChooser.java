package com.zaltenex.plugin;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.java.classpath.IzClasspathContainerInitializer;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.refactor.RefactoringOperation;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * Plug-in chooser to add and remove plug-in's from the module project
 */
public class ProjectPluginChooser extends Composite {

    private final ApplicationUI appUI = ApplicationUI.getInstance();
    private final PluginDescriptor plugins[] = PluginManager.getPlugins();
    private final int pluginCount = plugins.length;
    private final boolean pluginSelected[] = new boolean[pluginCount]; // true if selected
    private final boolean pluginToggleable[] = new boolean[pluginCount]; // true if is not locked, hence clickable
    private final Button pluginButtons[] = new Button[pluginCount];
    private final ModuleModel module;
    private boolean hasChanges; // true if the selection has actually changed

    public ProjectPluginChooser(Composite parent, ModuleModel module) {
        super(parent, SWT.NONE);

        // Get the initial plug-in list. Those that occur in directory are module plug-in's (not UI component)
        this.module = module;
        boolean hasProjectPlugins = false;
        boolean hasUIPlugins = false;
        if (module != null) {
            ModuleFolderPropCnr ppr = module.getPanelModuleFolder().getContainer();
            // For a module plugin, toggleable ends up true when the plugin directory is missing
            // or empty. For a UI plugin, it is true when no property of its class exists in the
            // panel folder. Only plugins with a true state get an enabled checkbox.
            for (int i = pluginCount; --i >= 0;) {
                PluginDescriptor pd = plugins[i];
                pluginSelected[i] = module.isPluginActive(pd);
                boolean toggleable = true;
                if (pd.directory != null) {
                    hasProjectPlugins = true;
                    ModuleFolder mdf = module.getModuleFolder(pd.directory);
                    // A plugin whose folder still holds properties cannot be toggled, because
                    // removing it would orphan that content.
                    toggleable = mdf == null || mdf.getContainer().getPropCount() == 0;
                } else {
                    hasUIPlugins = true;
                    @SuppressWarnings("unchecked")
                    PropCnr list[] = ppr.getAllProps(pd.propertyClass, true);
                    toggleable = list.length == 0;
                }
                pluginToggleable[i] = toggleable;
            }
        }

        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        int spacing = appUI.s10();
        layout.verticalSpacing = spacing;
        layout.horizontalSpacing = spacing;
        int spacing2 = spacing * 2;
        setLayout(layout);

        GridData lgd = new GridData();
        int topSpacing = lgd.verticalIndent = appUI.s5();
        Label label = new Label(this, SWT.NONE);
        label.setText("Choose plug-in's for the Module project.");
        label.setFont(appUI.getBoldFont());
        label.setLayoutData(lgd);

        int labelIndent = topSpacing;
        // Without a module, every data connector plugin is listed and can be toggled, since there
        // is no module content to protect.
        if (hasProjectPlugins || module == null) {
            GridData gda = new GridData();
            gda.horizontalIndent = spacing;
            gda.verticalIndent = labelIndent;
            // Only the first section label gets the larger top indent. The UI section that follows
            // uses the normal spacing.
            labelIndent = spacing;
            Label ll = new Label(this, SWT.NONE);
            ll.setText("Data connector plug-in's:");
            ll.setLayoutData(gda);

            for (int i = 0; i < pluginCount; i++) {
                PluginDescriptor pd = plugins[i];

                if (pd.directory != null) {
                    GridData gdb = new GridData();
                    gdb.horizontalIndent = spacing2;

                    Button button = pluginButtons[i] = new Button(this, SWT.CHECK);
                    button.setText(pd.pluginTitle);
                    button.setToolTipText(pd.pluginDescription);
                    button.setSelection(pluginSelected[i]);
                    // Module plugins are enabled when there is no module or when toggleable is
                    // true; UI plugins below need a module.
                    button.setEnabled(module == null || pluginToggleable[i]);
                    button.addSelectionListener(selectionListener);
                    button.setLayoutData(gdb);
                }
            }
        }

        if (hasUIPlugins || module == null) {
            GridData gda = new GridData();
            gda.horizontalIndent = spacing;
            gda.verticalIndent = labelIndent;
            Label ll = new Label(this, SWT.NONE);
            ll.setText("UI plug-in's:");
            ll.setLayoutData(gda);

            for (int i = 0; i < pluginCount; i++) {
                PluginDescriptor pd = plugins[i];

                if (pd.directory == null) {
                    GridData gdb = new GridData();
                    gdb.horizontalIndent = spacing2;

                    Button button = pluginButtons[i] = new Button(this, SWT.CHECK);
                    button.setText(pd.pluginTitle);
                    button.setToolTipText(pd.pluginDescription);
                    button.setSelection(pluginSelected[i]);
                    button.setEnabled(module != null && pluginToggleable[i]);
                    button.addSelectionListener(selectionListener);
                    button.setLayoutData(gdb);
                }
            }
        }
    }

    @Override
    protected void checkSubclass() {
    }

    private Button applyButton;

    public void setApplyButton(Button button) {
        // save reference to applyButton and reset its enablement state
        applyButton = button;
        applyButton.setEnabled(false);
    }

    /**
     * Each selection is propped here and compared to the values upon entry. On the first difference, hasChanges is set to true. If the entire selection is equal
     * to the original, it is set to false.
     */
    private final SelectionAdapter selectionListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // set applyButton enabled state depending if there are changes, and flag it
            hasChanges = true;
            int i = 0;
            while (i < pluginCount) {
                // Every index must have a button here. That holds because each plugin has either a
                // directory or none, and the matching section creates its button.
                if (pluginSelected[i] == pluginButtons[i].getSelection()) {
                    i++;
                } else {
                    break;
                }
            }
            // the hasChanges flag is true when there are selection differences
            hasChanges = i < pluginCount;
            if (applyButton != null) {
                applyButton.setEnabled(hasChanges);
            }
        }
    };

    public PluginDescriptor[] getPlugins() {
        if (!hasChanges) {
            return new PluginDescriptor[0];
        }
        // Selections are copied into pluginSelected on the UI thread, so a later apply() sees no
        // differences and changes nothing.
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            for (int i = pluginCount; --i >= 0;) {
                pluginSelected[i] = pluginButtons[i].getSelection();
            }
        });

        ArrayList<PluginDescriptor> list = new ArrayList<>();
        for (int i = 0; i < pluginCount; i++) {
            if (pluginSelected[i]) {
                list.add(plugins[i]);
            }
        }
        return list.toArray(new PluginDescriptor[list.size()]);
    }

    /**
     * Apply the changed plug-in selection to the module.
     * <p>
     * <ul>
     * <li>Selected plug-ins are added to the module</li>
     * <li>Deselected plug-ins are removed; a module plug-in can only be removed if its plug-in directory is empty</li>
     * </ul>
     *
     * @return Returns true if this operation was a success.
     */
    public boolean apply() {
        if (hasChanges && module != null) {
            for (int i = 0; i < pluginCount; i++) {
                PluginDescriptor pd = plugins[i];
                boolean newSelection = pluginButtons[i].getSelection();
                // Only plugins whose checkbox differs from the last applied state are added or
                // removed.
                if (newSelection != pluginSelected[i]) {
                    if (!newSelection) {
                        // Remove plug-in
                        try {
                            String message;
                            // Results 0 and 1 mean the plugin was removed, 2 means its directory
                            // still holds files, and any other value is a read error.
                            switch (module.removePlugin(pd)) {
                                case 2:
                                    message = "Plug-in directory '" + pd.directory
                                            + "' is not empty. Remove all files prior to removing the plug-in from the project.";
                                    break;
                                case 0:
                                case 1:
                                    // sync plugin selection state
                                    pluginSelected[i] = false;
                                    continue;
                                default:
                                    message = "Error reading the plug-in directory '" + pd.directory + "', cannot remove plug-in.";
                                    break;
                            }
                            Activator.messageBox(getShell(), "Remove plug-in " + pd.pluginTitle, message, SWT.ICON_ERROR | SWT.OK);
                        } catch (CoreException e) {
                            ErrorDialog.openError(getShell(), "Remove plug-in " + pd.pluginTitle, "Failed removing plug-in: " + e.getLocalizedMessage() + '.', e.getStatus());
                        }
                        // reset boolean and fail
                        pluginButtons[i].setSelection(true);
                        return false;
                    }
                    // add the plug-in
                    try {
                        module.addPlugin(pd, true);
                        pluginSelected[i] = true;
                    } catch (CoreException e) {
                        ErrorDialog.openError(getShell(), "Add plug-in " + pd.pluginTitle, "Failed adding plug-in: " + e.getLocalizedMessage() + '.', e.getStatus());
                        // reset boolean and fail
                        pluginButtons[i].setSelection(false);
                        // A plugin that failed to add is also disabled, so it cannot be retried
                        // from this chooser.
                        pluginButtons[i].setEnabled(false);
                        return false;
                    }
                }
            }
            // update refactoring operations and synchronize the project (resource settings)
            if (pluginCount > 0) {
                ProjectManager.getInstance().onWorkspaceChange(RefactoringOperation.PROJECT_SETTINGS_CHANGE);
            }
        }
        // Without a module there is nothing to apply to; the rest needs the module.
        if (module == null) {
            return true;
        }
        // This runs even without changes, so applyButton must be set.
        applyButton.setEnabled(false);
        // initiate classpath update and rebuild
        IJavaProject javaProject = module.getJavaProject();
        // Only projects that already use the RUNTIME container get their containers rebuilt, so
        // that the new plugin classpaths are picked up before the clean rebuild.
        if (IzClasspathContainer.Type.fromProject(javaProject) == IzClasspathContainer.Type.RUNTIME) {
            try {
                IzClasspathContainerInitializer.removeContainers(javaProject, null);
                IzClasspathContainerInitializer.addContainer(IzClasspathContainer.Type.RUNTIME, javaProject, null);
                module.scheduleCleanAndRebuild();
            } catch (CoreException e) {
                Activator.openError(getShell(), "Failed updating classpath", e);
            }
        }
        return true;
    }

}
