package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.app.CancelException;
import com.galvedor.app.builder.ApplicationDistributor;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * EclipseApplicationDistributor is the Eclipse implementation of ApplicationDistributor.
 */
public class EclipseApplicationDistributor extends ApplicationDistributor {
   private static final long serialVersionUID = 4383988508945564679L;
   
   /**
    * This is the Eclipse binding for the distributor. Monitors are IProgressMonitor instances and
    * files are wrapped workspace resources.
    */
   public EclipseApplicationDistributor(PropFactory propFactory, PropMgr propMgr, PluginLoader pluginLoader, ExecutorService executorService, boolean verbosePropOps) {
      super(propFactory, propMgr, pluginLoader, executorService, verbosePropOps);
   }
   
   /** Falls back to the designer's loaded plugins and registers them with the property factory. */
   @Override
   public List<IPluginDescriptor<?>> loadPlugins(String pluginPath) throws IOException {
      List<IPluginDescriptor<?>> pluginList = super.loadPlugins(pluginPath);
      if (pluginList == null) {
         pluginList = Activator.designerFactory.getLoadedPlugins(pluginPath);
         for (IPluginDescriptor<?> plugin : pluginList) {
            propFactory.registerPlugIn(plugin.getID(), plugin.getPropertiesURL(), plugin.getClassLoader(), plugin);
         }
      }
      return pluginList;
   }
   
   /**
    * Load the Application Definition and the Module projects it requires. 
    * 
    * @param eFile - Definition file
    * @param rDist - already loaded Application Distribution definitions, or null to load them from the file
    * @param monitor progress monitor
    * @throws IOException when the Destination folder/file is not properly defined
    * @throws PropException when failed loading the definition file
    * @throws CancelException if the processing was canceled by the user
    */
   public void loadApplicationDefinition(IFile eFile, final AppDistributionProps rDist, IProgressMonitor monitor) throws IOException, PropException, CancelException {
      long t0 = System.nanoTime();
      monitor.beginTask("Loading applications", 20);
      try {
         // Load the Application Definition file, unless it's already loaded
         AppDistributionProps lDist = rDist;
         if (lDist == null) {
            EclipseIFile file = new EclipseIFile(eFile);
            ILog.INFO(getClass(), "Loading Application definition file '"+file+"'");
            lDist = (AppDistributionProps) loadFile(file, AppDistributionProps.class, monitor);
         }
         // dist is set before getDestinationJar is called.
         dist = lDist;
         
         // Get the Destination jar file name 
         final File destFile = getDestinationJar(eFile.getProject().getLocation().toFile().getCanonicalFile());
         if (destFile == null) {
            throw new IOException("Destination Jar is undefined");
         }
         // Verify the Destination folder
         final File destDir = destFile.getParentFile();
         if (destDir == null || !destDir.isDirectory()) {
            throw new IOException("Destination directory for Jar file name '"+destFile.getPath()+"' does not exist");
         }
         
         // Load the Module projects
         if (monitor.isCanceled()) {
            throw new CancelException();
         }
         // The base module is always the project owning the definition file. getOtherModules lists
         // only extra projects, which are looked up by name in the workspace.
         final String[] moduleNames = lDist.getOtherModules();
         SubMonitor submon = SubMonitor.convert(monitor, 19);
         submon.beginTask("Loading Modules projects", 1 + moduleNames.length);
         try {
            if (monitor.isCanceled()) {
               throw new CancelException();
            }
            // Load the Main/Base Module project
            loadModule(new EclipseIProject(eFile.getProject()));
            submon.worked(1);
            
            // Load the Additional Modules
            for (String module : moduleNames) {
               ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(module);
               if (moduleModel == null) {
                  // A named module missing from the workspace aborts the whole load, so an
                  // application is never built from a partial module set.
                  throw new FileNotFoundException("Module project '"+module+"' is not found");
               }
               loadModule(new EclipseIProject(moduleModel.getProject()));
               submon.worked(1);
            }
            
         } finally {
            submon.done();
         }
         if (monitor.isCanceled()) {
            throw new CancelException();
         }
         // The loaded modules are read back from appCnr after all loadModule calls.
         this.modules = appCnr.getModuleProjects();
         String s = "";
         for (ModuleProjectPropCnr prop : modules) {
            if (!s.isEmpty()) {
               s += ", ";
            }
            s += prop.getPropName();
         }
         // The elapsed nanoseconds are shown in seconds; for example 1500000000 ns logs as 1.5s.
         ILog.INFO(getClass(), "Completed loading required Module project"+ (modules.length > 1? "s" :"") +" "+s+": @"+(System.nanoTime() - t0)/1000000000f+"s");
         
      } finally {
         monitor.done();
      }
   }
   
   
   @Override
   protected void checkCanceled(Object monitor) throws CancelException {
      // A null monitor means the call cannot be cancelled.
      if (monitor != null && ((IProgressMonitor)monitor).isCanceled()) {
         throw new CancelException();
      }
   }
   
   @Override
   protected void worked(Object monitor, int work) {
      if (monitor != null) {
         ((IProgressMonitor)monitor).worked(work);
      }
   }
}
