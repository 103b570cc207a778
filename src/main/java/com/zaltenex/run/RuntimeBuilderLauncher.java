/*
 * Opens .iiziRun builder files. open handles a path from the workbench, and launchBuild checks a
 * workspace builder file and schedules the build. For a file inside a module project, open
 * forwards to launchBuild. Otherwise it loads the file as plain properties and only reports
 * whether the file is valid, since running needs a module project. launchBuild checks, in order,
 * the file name, module project, accessibility, property type, builder plugin, property tree and
 * builder settings; a failure either offers the property page or shows an error, and only when all
 * pass is an EditorRuntimeBuilderJob scheduled.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.galvedor.app.CancelException;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.run.BuilderError;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorLauncher;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * IIZI Runtime builder editor.
 */
public class RuntimeBuilderLauncher implements IEditorLauncher
{

	/** Default Constructor */
	public RuntimeBuilderLauncher()
	{
		// default
	}

	/*
	 * @see org.eclipse.ui.IEditorLauncher#open(org.eclipse.core.runtime.IPath)
	 */
	@Override
	public void open(IPath path)
	{
		IPath finalPath = path.makeAbsolute();
		Shell shell = Activator.getSomeShell();

		// Check if this is the ".iiziRun" file in a project or some other file
		try
		{
			// getFileForLocation gives null for a location outside the workspace. Any exception in
			// this block, including a CancelException thrown by launchBuild, drops through to the
			// plain-file handling below.
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(finalPath);
			ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(file);
			if (moduleModel != null)
			{
				launchBuild(shell, file);
				return;
			}
		}
		catch (Exception ok)
		{
			// ok, not found in workspace so get it as a plain file
		}

		// From here the file is read directly from disk, outside any project.
		File file = finalPath.toFile();
		try
		{
			PropCnr rootProp = Activator.loadPropertiesFile(file);
			if (!(rootProp instanceof EditorRuntimeBuilderProps))
			{
				throw new PropException((GProp) rootProp, "iiziRun Builder property not found in file " + file.getAbsolutePath());
			}
			EditorRuntimeBuilderProps props = (EditorRuntimeBuilderProps) rootProp;

			// ext is appended to both messages below, so a file named, say, "build.props" is also
			// reported as not being named ".iiziRun".
			String ext = "";
			if (!file.getName().equals(".iiziRun"))
			{
				ext = " and the file name is not \".iiziRun\"";
			}

			// A null list counts as no problems; a non-null list or any tree severity above 0
			// rejects the file. For problems "a" and "b" the dialog ends with "\n\nProblems:\n -
			// a\n - b".
			List<String> problems = props.verifyTree(Activator.getInstance().getKStringInfoProvider());
			if (props.getPropTreeErrorSeverity(true) > 0 || problems != null)
			{
				StringBuilder problemsBuilder = new StringBuilder();
				if (problems != null)
				{
					problemsBuilder.append("\n\nProblems:");
					for (String problem : problems)
					{
						problemsBuilder.append("\n - " + problem);
					}
				}
				MessageDialog.openError(
						shell,
						"iiziRun Builder",
						"The iiziRun Builder file contains errors and can therefore not be used. As the file is not inside an open IIZI Module project" + ext
								+ ", it cannot be opened for editing." + problemsBuilder);
				return;
			}

			// A valid file outside a module project is only reported; nothing is run.
			MessageDialog.openInformation(shell, "iiziRun Builder", "The iiziRun Builder file is not inside an open IIZI Module project" + ext
					+ ", it can therefore not run inside the workbench. It can however run using the iiziRun Builder Command Line utility. This is however not yet supported, but can be done manually with a normal Java JRE without Eclipse.");
		}
		catch (IOException | PropException e)
		{
			Activator.openError(shell, "Open iiziRun Builder", "Failed to load the iiziRun Builder file.", e);
		}
	}

	/**
	 * Run a iiziRun Builder by reading the workspace file
	 * @param shell
	 * @param runtimeBuilderFile
	 * @return true if ran, false if canceled or if there are runtime builder configuration errors and user wants to edit them before running the builder
	 * @throws CancelException
	 */
	public static boolean launchBuild(Shell shell, IFile runtimeBuilderFile) throws CancelException
	{
		// The checks stop at the first failure: a wrong file name or no module project throws
		// CancelException, while an inaccessible file offers the property page and returns false.
		if (!runtimeBuilderFile.getName().equals(".iiziRun"))
		{
			throw new CancelException("File name is not \".iiziRun\"");
		}
		ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(runtimeBuilderFile.getProject());
		if (moduleModel == null)
		{
			throw new CancelException("File is not inside an open Module project");
		}
		// isAccessible is false for a file that does not exist, which the message treats as the
		// project not being enabled for the builder.
		if (!runtimeBuilderFile.isAccessible())
		{
			if (MessageDialog.openQuestion(shell, "iiziRun Builder",
					"Project is not enabled for iiziRun Builder.\n\nDo you wish to open the configuration for editing?"))
			{
				PreferencesUtil.createPropertyDialogOn(shell, runtimeBuilderFile, EditorRuntimeBuilderPropertyPage.ID, null, null).open();
			}
			return false;
		}

		try
		{
			PropCnr rootProp = Activator.loadPropertiesFile(runtimeBuilderFile);
			if (!(rootProp instanceof EditorRuntimeBuilderProps))
			{
				throw new CoreException(Activator.createErrorStatus("iiziRun Builder property not found in Runtime Builder file " + runtimeBuilderFile.getFullPath()));
			}

			// Null when the builder plugin is absent, which is reported as an error below.
			IRuntimeBuilder runtimeBuilderCreation = Activator.getRuntimeCreation();
			if (runtimeBuilderCreation == null)
			{
				throw new CoreException(Activator.createErrorStatus("iiziRun Builder plugin is not loaded or installed"));
			}
			EditorRuntimeBuilderProps props = (EditorRuntimeBuilderProps) rootProp;

			// Initiate the configuration properties for the individual module
			props.setup(moduleModel, runtimeBuilderCreation);

			// The settings are built from props after setup has tied them to this module and
			// builder.
			RuntimeBuilderSettings builderSettings = new RuntimeBuilderSettings(props);

			// Make sure that there are no errors in the configuration
			StringBuilder problemsBuilder = null;
			// Checking has two stages: the property tree first, and only when it is clean are the
			// builder settings verified against the project folder and the text IDs the builder
			// requires.
			List<String> problems = props.verifyTree(Activator.getInstance().getKStringInfoProvider());
			if (props.getPropTreeErrorSeverity(true) > 0 || problems != null)
			{
				problemsBuilder = new StringBuilder();
				if (problems != null)
				{
					problemsBuilder.append("\n\nProblems:");
					for (String problem : problems)
					{
						problemsBuilder.append("\n - " + problem);
					}
				}
			}
			else
			{
				// Get the required text IDs used by the builder
				Set requiredTextIDs = runtimeBuilderCreation.getRequiredTextIDs(builderSettings);

				// Verify the settings, including the required text IDs
				ArrayList<BuilderError> errors = new ArrayList<>();
				builderSettings.verify(true, true, runtimeBuilderFile.getProject().getLocation().toFile(), requiredTextIDs, errors);
				// Every BuilderError counts, warnings included, so a single warning blocks the
				// run; each is listed as "Error: " or "Warning: " followed by its location and
				// message.
				if (!errors.isEmpty())
				{
					problemsBuilder = new StringBuilder();
					problemsBuilder.append("\n\nProblems:");
					for (BuilderError error : errors)
					{
						problemsBuilder.append("\n - ").append(error.isError ? "Error: " : "Warning: ").append(error.location).append(" - ").append(error.error);
					}
				}
			}

			if (problemsBuilder != null)
			{
				// Whatever the user answers, false is returned and no build is scheduled;
				// answering yes only opens the property page.
				if (MessageDialog.openQuestion(
						shell,
						"iiziRun Builder",
						"The iiziRun Builder file contains errors and can therefore not run.\n\n" + "Do you wish to open the configuration for editing?"
								+ problemsBuilder))
				{
					PreferencesUtil.createPropertyDialogOn(shell, runtimeBuilderFile, EditorRuntimeBuilderPropertyPage.ID, null, null).open();
				}

				return false;
			}

			// The build runs as an Eclipse Job for the project rather than in this call.
			new EditorRuntimeBuilderJob(runtimeBuilderFile.getProject(), builderSettings, runtimeBuilderCreation).schedule();

		}
		catch (CoreException e)
		{
			// Load failures, a wrong property type and a missing builder plugin all end here with
			// an error dialog and false.
			Activator.openError(shell, "Open iiziRun Builder", e);
			return false;
		}

		// true means the job was scheduled, not that the build has finished or succeeded.
		return true;
	}
}
