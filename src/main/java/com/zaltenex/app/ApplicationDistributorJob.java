/*
 * Builds an application distribution Jar for one project as a workspace job. It loads the
 * distribution definition into a fresh property environment with its own thread pool, checks
 * modules and references, and writes the Jar to a temporary file. It then test-loads that Jar
 * against a class loader built from core, plugin and designer classpath entries. Only if that load
 * reports no errors is the Jar copied over the project's destination Jar and the workspace
 * refreshed. run maps each checked failure to an IStatus, and the distributor is disposed exactly
 * once, on success or failure.
 */
package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.app.BuildException;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.IAppLoader;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.AppFactory;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The job to create the application distribution.
 *
 */
public class ApplicationDistributorJob
   extends Job
   {
   /**
    * The distribution file; its project supplies the job name, the build rule scope and the
    * directory from which the destination Jar path is derived.
    */
   private final IFile file;

   /**
    * The application distribution properties.
    */
   private final AppDistributionProps props;

   /**
    * Flag set if application verification warnings should be displayed.
    */
   private final boolean showWarnings;

   private final boolean enabled = false;

   /**
    * Create a new application distributor job.
    *
    * @param file the application distribution file
    * @param properties the applications distribution properties
    * @param showWarnings flag set if application verification warnings should be displayed
    */
   public ApplicationDistributorJob(IFile file, AppDistributionProps properties, boolean showWarnings)
      {
      super("Create application distribution for project '" + file.getProject().getName() + "'");
      this.file = file;
      this.props = properties;
      this.showWarnings = showWarnings;
      // Using the workspace build rule makes this job mutually exclusive with other jobs holding
      // that rule, such as workspace builds, so sources do not change while the distribution is
      // assembled.
      setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
      }

   /**
    * Every checked failure from createDistribution becomes a returned status rather than a thrown
    * exception; monitor.done() runs on every path through the finally block.
    */
   @Override
   protected IStatus run(IProgressMonitor monitor)
      {
      monitor.beginTask("Creating application distribution for project '" + file.getProject().getName() + "'", 100);
      try
         {
         createDistribution(monitor);
         }
      catch (CoreException e)
         {
         return e.getStatus();
         }
      catch (CancelException e)
         {
         return Status.CANCEL_STATUS;
         }
      catch (BuildException e)
         {
         // A BuildException message already lists every error and warning, so only the message is
         // reported and no cause is attached.
         return Activator.createErrorStatus(e.getMessage());
         }
      catch (IOException | PropException e)
         {
         return Activator.createErrorStatus(e.getMessage(), e);
         }
      finally
         {
         monitor.done();
         }
      // Reached only when no exception occurred; a cancellation the monitor recorded without
      // raising CancelException still yields CANCEL_STATUS.
      return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
      }

   /**
    * Joining the manual build family lets code that waits for or cancels manual builds also wait
    * for or cancel this job.
    */
   public boolean belongsTo(Object family)
      {
      return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
      }

   /**
    * Create the application distribution for running in a stand alone application loader.
    *
    * @param monitor a status and cancellation monitor
    * @throws IOException error accessing the file system
    * @throws PropException error with properties or the property bank
    * @throws CancelException the operation was cancelled
    * @throws CoreException error accessing a project
    * @throws InvalidPathException invalid distribution Java file location
    */
   private void createDistribution(IProgressMonitor monitor)
      throws IOException, PropException, CancelException, CoreException, InvalidPathException
      {
      long time = System.currentTimeMillis();
      PropFactory propFactory;
      PropMgr propMgr;

      // create the ZalteNex environment
      ClassLoader loader = Activator.class.getClassLoader();
      propFactory = new PropFactory(1, loader);
      propFactory.loadPropDefinitions();
      propMgr = propFactory.createPropertyManager(1, null);

      // create an executor service for running loading
      ThreadPoolExecutor executor = new ThreadPoolExecutor(24, 256, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

      // create the application distributor
      boolean abort = true;
      // The distributor submits loading work to the executor, so the executor must exist before
      // this point and be shut down before the results are read.
      EclipseApplicationDistributor creator = new EclipseApplicationDistributor(propFactory, propMgr, null, executor, showWarnings);
      try
         {
         creator.loadApplicationDefinition(file, props, monitor);
         monitor.worked(10);
         // The shutdown and wait let loading tasks queued by loadApplicationDefinition finish
         // before modules are verified. A timeout or interrupt is only logged, and the
         // verification still runs.
         executor.shutdown();
         try
            {
            if (!executor.awaitTermination(30, TimeUnit.SECONDS))
               {
               ILog.SEVERE(getClass(), "Executor service failed to shutdown within 30 seconds");
               }
            }
         catch (InterruptedException e)
            {
            ILog.SEVERE(getClass(), "Executor service shutdown was interrupted");
            }

         // verify all modules
         String missingError = creator.verifyModules();
         monitor.worked(1);
         if (missingError != null)
            {
            throw new IOException(missingError);
            }

         // scan for errors in all modules, and application references
         ArrayList<String> warnings = new ArrayList<String>();
         ArrayList<String> errors = new ArrayList<String>();
         creator.resolveReferences(warnings, errors);
         monitor.worked(3);
         // count is reused. With 2 errors and 1 warning the message starts "Application contains 2
         // errors and 1 warning:" and then lists each error, followed by each warning.
         int count = errors.size();
         if (count > 0)
            {
            StringBuilder builder = new StringBuilder("Application contains ").append(count).append(count > 1 ? " errors" : " error");
            count = warnings.size();
            if (count > 0)
               {
               builder.append(" and ").append(count).append(count > 1 ? " warnings" : " warning");
               }
            builder.append(':');
            for (String error : errors)
               {
               builder.append("\n - ").append("[ERROR]").append('\t').append(error);
               }
            for (String warning : warnings)
               {
               builder.append("\n - ").append("[WARNING]").append('\t').append(warning);
               }
            String message = builder.toString();
            ILog.SEVERE(getClass(), message);
            throw new BuildException(message);
            }
         else if (showWarnings && (count = warnings.size()) > 0)
            {
            StringBuilder builder = new StringBuilder("Application contains ").append(count).append(count > 1 ? " warnings:" : " warning:");
            for (String warning : warnings)
               {
               builder.append("\n - ").append("[WARNING]").append('\t').append(warning);
               }
            ILog.WARNING(getClass(), builder.toString());
            }

         // create the resource operations
         int numJobs = creator.createResourceOperations(monitor);
         monitor.worked(7);

         // create application Jar file
         File jarFile;
         IProgressMonitor jobMonitor = SubMonitor.convert(monitor, 60);
         jobMonitor.beginTask("Creating application Jar file", numJobs);
         try
            {
            jarFile = creator.createJar(jobMonitor);
            }
         finally
            {
            jobMonitor.done();
            }
         // The loaded-file list is cleared after building the Jar and again after the test load.
         XJarFile.clearLoadedFilesList();
         try
            {
            // no longer needs the creator
            creator.dispose();
            // Clearing abort after this dispose keeps the outer finally from disposing a second
            // time. Any failure before this point, such as in createJar, leaves abort true, so the
            // outer finally performs the dispose instead.
            abort = false;

            // verify application loading using current plugins
            jobMonitor = SubMonitor.convert(monitor, 15);
            jobMonitor.beginTask("Verifying application Jar file", 3);

            // gather all classpaths
            LinkedHashSet<URL> classpaths = new LinkedHashSet<URL>(Activator.getCoreClasspathEntries());
            classpaths.addAll(Activator.getPluginClasspathEntries());
            for (PluginDescriptor plugin : PluginManager.getPlugins())
               {
               classpaths.addAll(plugin.getDesignerClasspathEntries());
               }

            // find all files for the classpath
            LinkedHashSet<URL> files = new LinkedHashSet<URL>();
            String missingFiles = null;
            for (Iterator<URL> iter = classpaths.iterator(); iter.hasNext(); )
               {
               URL url = iter.next();
               URL file = url;
               try
                  {
                  // Only URLs for which pathFromURL yields a path are resolved to file URLs and
                  // kept; the rest are skipped silently.
                  if (IzClasspathContainer.pathFromURL(url, false) != null)
                     {
                     file = FileLocator.resolve(url);
                     file = FileLocator.toFileURL(file);
                     files.add(file);
                     }
                  }
               catch (FileNotFoundException e)
                  {
                  // A URL whose file does not exist is skipped without being logged.
                  continue;
                  }
               catch (IOException e)
                  {
                  String message = "Failed locating file from URL " + file + ": " + e.getMessage();
                  ILog.SEVERE(getClass(), message, e);
                  // Only the last failure message is kept. It becomes fatal only when no file at
                  // all could be located; otherwise the test load proceeds with the files found.
                  missingFiles = message;
                  }
               }
            if (files.isEmpty() && missingFiles != null)
               {
               throw new IOException(missingFiles);
               }

            // load application
            Path destinationFilePath;
            // try-with-resources closes the test class loader after verification, the copy and the
            // refresh; its parent is this bundle's class loader.
            try (URLClassLoader classLoader = new URLClassLoader(files.toArray(new URL[files.size()]), getClass().getClassLoader()))
               {
               // load property factories
               final PropFactory loaderFactory = new PropFactory(1, classLoader)
                  {
                  // Converts each located URL to a file URL. If conversion fails, the unconverted
                  // URL is returned and a warning logged; a null lookup result is returned as
                  // null.
                  @Override
                  protected URL getFile(String url)
                     {
                     URL result = super.getFile(url);
                     if (result == null)
                        {
                        ILog.WARNING(getClass(), "Failed locating file '" + url + "'");
                        }
                     else
                        {
                        URL resolved = result;
                        try
                           {
                           resolved = FileLocator.resolve(result);
                           result = FileLocator.toFileURL(resolved);
                           }
                        catch (IOException e)
                           {
                           ILog.WARNING(getClass(), "Failed locating file '" + url + "' from URL '" + result + "', resolved URL '" + resolved + "': " + e);
                           }
                        }
                     return result;
                     }
                  };
               ILog.INFO(getClass(), "Creating emulated iiziServer classpath environment to test app loading");
               loaderFactory.loadPropDefinitions();
               final PropMgr loaderPropMgr = propFactory.createPropertyManager(1, null);
               final PluginLoader pluginLoader = new PluginLoader(loaderFactory, classLoader);
               final ThreadPoolExecutor testExecutor = new ThreadPoolExecutor(24, 256, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
               // Feeds the test load from the loader-side factory, property manager, plugin loader
               // and test executor, which keeps it separate from the distributor's environment
               // above.
               IAppLoader appLoader = new IAppLoader()
                  {
                  public ExecutorService getExecutorService()
                     {
                     // Returns the executor created for the test application load.
                     return testExecutor;
                     }

                  public PropMgr getPropertyManager()
                     {
                     return loaderPropMgr;
                     }

                  public PropCnr loadFile(String name, InputStream in)
                     throws IOException, PropException
                     {
                     return loaderFactory.loadPropTree(loaderPropMgr, name, in, true);
                     }

                  public PropCnr loadFile(File file)
                     throws IOException, PropException
                     {
                     return loaderFactory.loadPropTree(loaderPropMgr, file, true);
                     }

                  public List<IPluginDescriptor<?>> loadPlugins(String application)
                     throws IOException
                     {
                     return pluginLoader.loadPlugins(application);
                     }
                  };
               AppFactory newApplication = null;
               try
                  {
                  // create the application loader
                  newApplication = new AppFactory("TEST", Collections.emptySet(), null, appLoader, jarFile, null);
                  newApplication.getAppRoot().initialize(newApplication, new EnvProps(Atom.ENV));
                  monitor.worked(2);

                  // check for errors
                  numJobs = newApplication.prepare(classLoader, new HashSet<>());
                  XJarFile.clearLoadedFilesList();
                  if (numJobs > 0)
                     {
                     throw new BuildException("The application distribution failed with " + numJobs + " error" + (numJobs > 1 ? "s" : ""));
                     }
                  }
               finally
                  {
                  // The test application is disposed and its executor shut down on failure as
                  // well, before the exception leaves this block.
                  if (newApplication != null)
                     {
                     newApplication.dispose();
                     }
                  testExecutor.shutdown();
                  jobMonitor.done();
                  }

               // overwrite destination jar file
               destinationFilePath = creator.getDestinationJar(file.getProject().getLocation().toFile()).getCanonicalFile().toPath();
               Files.copy(jarFile.toPath(), destinationFilePath, StandardCopyOption.REPLACE_EXISTING);
               ILog.INFO(getClass(), "Successfully created distribution in Jar file " + destinationFilePath + " @" + ((double)(System.currentTimeMillis() - time) / 1000) + "s");

               // ask for resource refresh
               ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, monitor);
               }
            }
         finally
            {
            // The temporary Jar is deleted whether verification and copying succeed or fail.
            jarFile.delete();
            }
         }
      finally
         {
         if (abort)
            {
            creator.dispose();
            }
         }
      }
   }
