package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.project.ProjectManager;
import com.galvedor.app.CancelException;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorLauncher;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * The Application distribution editor launcher.
 *
 */
public class ApplicationDistributorLauncher
   implements IEditorLauncher
   {
   public ApplicationDistributorLauncher()
      {
      }

   public void open(IPath file)
      {
      file = file.makeAbsolute();
      Shell shell = Activator.getSomeShell();
      try
         {
         IFile result = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(file);
         // A file in a registered module project is built in the workbench; every other case falls
         // through to loading the raw file.
         if (ProjectManager.getInstance().getModuleModel(result) != null)
            {
            // the file is inside a module project, run it
            launchBuild(shell, result);
            return;
            }
         }
      catch (Exception e)
         {
         // this happens if the file is in an non-accessible or non-module project
         }
      File rawFile = file.toFile();
      try
         {
         PropCnr result = Activator.loadPropertiesFile(rawFile);
         if (!(result instanceof AppDistributionProps))
            {
            // The cast to GProp is used only to attach the prop to the exception; a null result
            // also fails instanceof and is passed here as null.
            throw new PropException((GProp)result, "Application distribution property not found in distribution file " + rawFile.getAbsolutePath());
            }
         String filename = rawFile.getName();
         // Empty when the name is ".iiziApp"; otherwise a clause appended to both dialog texts.
         String warning = filename.equals(".iiziApp") ? "" : " and the file name is not \".iiziApp\"";
         AppDistributionProps props = (AppDistributionProps)result;
         props.setLoadedFile(rawFile);

         // verify all prop bank files are found
         List<String> missingFiles = props.verifyTree(Activator.getInstance().getKStringInfoProvider());

         // verify the module selection
         if (props.getPropTreeErrorSeverity(true) > 0 || missingFiles != null)
            {
            StringBuilder builder = new StringBuilder();
            if (missingFiles != null)
               {
               builder.append("\n\nProblems:");
               for (Iterator<String> iter = missingFiles.iterator(); iter.hasNext(); )
                  {
                  builder.append("\n - " + iter.next());
                  }
               }

            // show an error warning instead
            MessageDialog.openError(shell, "Application Distribution",
                                    "The Application Distribution file contains errors and can therefore not be used. As the file is not inside an open IIZI Module project" + warning + ", it cannot be opened for editing." + builder);
            return;
            }

         // show an information warning for now
         MessageDialog.openInformation(shell, "Application Distribution",
                                    "The Application Distribution file is not inside an open IIZI Module project" + warning + ", it can therefore not run inside the workbench. It can however run using the IIZI Application Distributor Command Line utility. This is however not yet supported, but can be done manually with a normal Java JRE without Eclipse.");
         }
      catch (IOException | PropException e)
         {
         Activator.openError(shell, "Open Application distribution", "Failed to load the Application distribution file.", e);
         }
      }

   /**
    * @param shell the dialog parent
    * @param file the Application distribution file to run
    * @return true the file was successfully run; false otherwise
    * @throws CancelException error identifying the file as a module distribution file
    */
   public static boolean launchBuild(Shell shell, IFile file)
      throws CancelException
      {
      // ensure the file name is ".iiziApp"
      if (!file.getName().equals(".iiziApp"))
         {
         throw new CancelException("File name is not \".iiziApp\"");
         }
      // ensure the file is inside an open Module project
      else if (!ProjectManager.getInstance().isRegistered(file.getProject()))
         {
         throw new CancelException("File is not inside an open Module project");
         }
      else if (!file.isAccessible())
         {
         // verify that the file's associated project is still open
         IProject project = file.getProject();
         // The configuration dialog is offered only when the project is still open and the user
         // agrees.
         if (project.isAccessible() && MessageDialog.openQuestion(shell, "Application Distribution",
                                                                "Project is not enabled for Application Distribution.\n\nDo you wish to open the configuration for editing?"))
            {
            // open the preference page for the project instead
            PreferencesUtil.createPropertyDialogOn(shell,
                                                   project,
                                                   ApplicationDistributorPropertyPage.ID,
                                                   null,
                                                   null).open();
            }
         return false;
         }
      try
         {
         // parse the Application distribution file
         PropCnr result = Activator.loadPropertiesFile(file);
         if (!(result instanceof AppDistributionProps))
            {
            throw new CoreException(Activator.createErrorStatus("Application distribution property not found in distribution file " + file.getFullPath()));
            }
         AppDistributionProps props = (AppDistributionProps)result;
         props.setLoadedFile(file);

         // verify all prop bank files are found
         List<String> missingFiles = props.verifyTree(Activator.getInstance().getKStringInfoProvider());

         // verify the module selection
         if (props.getPropTreeErrorSeverity(true) > 0 || missingFiles != null)
            {
            StringBuilder builder = new StringBuilder();
            if (missingFiles != null)
               {
               builder.append("\n\nProblems:");
               for (Iterator<String> iter = missingFiles.iterator(); iter.hasNext(); )
                  {
                  builder.append("\n - " + iter.next());
                  }
               }

            // ask to open the properties page
            if (MessageDialog.openQuestion(shell, "Application Distribution",
                                           "The Application Distribution file contains errors and can therefore not run.\n\nDo you wish to open the configuration for editing?" +
                                           builder))

               {
               PreferencesUtil.createPropertyDialogOn(shell,
                                                      file,
                                                      ApplicationDistributorPropertyPage.ID,
                                                      null,
                                                      null).open();
               }
            return false;
            }

         // showWarnings is false, so a workbench launch logs errors but not warnings-only results.
         ApplicationDistributorJob runnable = new ApplicationDistributorJob(file, props, false);
         runnable.setUser(true);
         // BUILD priority and the user flag show the job in progress UI and run it behind
         // interactive jobs.
         runnable.setPriority(Job.BUILD);
         runnable.schedule();
         return true;
         }
      catch (CoreException e)
         {
         // could not load the Application distribution file, or the file was incorrect
         Activator.openError(shell, "Open Application distribution", e);
         return false;
         }
      }
   }
