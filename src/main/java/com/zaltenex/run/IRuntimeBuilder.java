package com.zaltenex.run;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.galvedor.IPrintAdapter;
import com.galvedor.app.BuildException;
import com.galvedor.app.CancelException;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.run.RuntimeBuilderInitialSetup;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Service for runtime creation.
 */
public interface IRuntimeBuilder extends ITooltipPropList {
	/**
	 * The resource file with stored EditorRuntimeBuilderProps.
	 */
	public static final String FILENAME = ".iiziRun";
	
	/**
	 * Returns a new empty props by layer.
	 * The 'setup' typically copied some values into props.
	 * @param setup is required settings for a new Module project
	 * @return new empty props for actual layer
	 */
	public EditorRuntimeBuilderProps createNew(ModuleModel model, RuntimeBuilderInitialSetup setup);
	
	/**
	 * Initialize the attached and validated props.
	 * Create additional files before showing the iiziRun Builder property page.
	 * Modify the resource context in the plugin
	 * Must modify props interactively by showing user dialogs.
	 * @param shell needed for various dialogs 
	 * @param props to configure by user
	 * @param setup the total set-up information entered in the wizard
	 * @param page for verification and adding of Settings page when enabled
	 */
	public boolean initializeRuntimeBuilder(Shell shell, EditorRuntimeBuilderProps props, RuntimeBuilderInitialSetup setup, EditorRuntimeBuilderPropertyPage page);
	
	/**
	 * Verify project's configuration (nature, layer, etc.) for builder project.
	 * This function is called prior display of Property page and
	 * on validate of RuntimeBuilder settings page props.
	 * @param props to verify, typically already attached to moduleModel
	 * @param configFile The project resource file with stored properties.
	 * @param v appendError, addOrigin and getStatus
	 */
	public void verify(EditorRuntimeBuilderProps props, File configFile, PropVerification v);
	
	/**
	 * Create the page with props editor.
	 * @param mainComposite on which to display the UI.
	 * @param moduleModel is context of the Builder configuration
	 * @param configFile where the props is being saved when dirty
	 * @param props to configure by user
	 * @param page for verification and props saving.
	 */
	public void createPage(Composite mainComposite, ModuleModel moduleModel, IFile configFile, EditorRuntimeBuilderProps props, EditorRuntimeBuilderPropertyPage page);
	
	/**
	 * @return the properties set up for the EditorRuntimeBuilderProps.
	 */
	PropertyEditorSetup getPropertyEditorSetup();
	
	/**
	 * Return the Global Property's which provide the setting for this plugin.
	 * @param item is the selected property container
	 * @return BuilderProperties from where to get all the builder settings
	 */
	public PropCnrEditorProperties getEditProperties(PropCnr item);
	
	/**
	 * Show or remove the buildRuntime error(s)
	 * @param props
	 * @param zeroErrors
	 */
	public void onErrors(EditorRuntimeBuilderProps props, boolean zeroErrors);
	
	/**
	 * Start runtime build.
	 * @param monitor progress
	 * @param settings for building of the runtime
	 * @param printAdapter is output writer
	 * @param async
	 * @return status of the build
	 * @throws CoreException
	 * @throws CancelException
	 * @throws BuildException
	 * @throws IOException
	 * @throws PropException
	 */
	public IStatus buildRuntime(IProgressMonitor monitor, RuntimeBuilderSettings settings, IPrintAdapter printAdapter, boolean async)
		throws CoreException, CancelException, BuildException, IOException, PropException;
	
	/**
	 * The entry on remote event reception and notification.
	 * @param props
	 * @param propFile
	 * @param event
	 * @return success of processing
	 */
	public boolean processRemoteEvent(EditorRuntimeBuilderProps props, File propFile, RemoteEvent event);
	
	/**
	 * Retrieves the union of all the required text ids required for the runtime.
	 * @param settings holds the required text ids for runtime generation.
	 * @return set of strIDs as string.
	 */
	public Set<String> getRequiredTextIDs(RuntimeBuilderSettings settings);

}
