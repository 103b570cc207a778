package com.zaltenex.java;

import com.zaltenex.Activator;
import com.zaltenex.Startup;
import com.zaltenex.java.classpath.IClasspathChangeListener;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.java.parser.ParsedJavaSourceContainer;
import com.zaltenex.java.parser.annotation.AnnotationsEngine;
import com.zaltenex.java.parser.type.TypeEngine;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.BuildResource;
import com.zaltenex.project.FileChangesCollection;
import com.zaltenex.project.IFolderFileChangeListener;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.refactor.RefactoringOperation;
import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.IUndoManager;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ui.PlatformUI;

/**
 * The overall manager of Java in this workspace. Handles actions such
 * as resource changes in the workspace and requests from components
 * further up the chain (zalteNex, Navigator...).
 * 
 * <p>Implemented as a singleton.</p> 
 */
public class JavaManager extends FileChangesCollection {
  
  //======= Configuration / Debugging =======
  
  /**
   * To enable Java tracing.
   */
  public static boolean DEBUG = false;

  //======= Class Fields =======
  private   static final JavaManager                              instance = new JavaManager();

  static {
    AnnotationsEngine.initialize();
    TypeEngine.initialize();
  }

  //======= Instance Fields =======
  private   final Set<IFolderFileChangeListener>                  listeners = ConcurrentHashMap.newKeySet();
  private   final HashMap<IProject, JavaProject>                  javaProjects = new HashMap<>();
  private   final HashMap<IPath, BinaryFileSource>                classFiles = new HashMap<>();
  private   final HashMap<String, UnresolvedClassSource>          unresolvedClasses = new HashMap<>();
  private   final ArrayList<IJavaSourceParser<?>>                 parsers = new ArrayList<>();
  private   final HashMap<IFile, ParsedJavaSource>                parsedSources = new HashMap<>();
  private         boolean                                         refactorPending;
  private         boolean                                         refactorScheduled;
  private         int                                             refactorHoldLevel;
  private   final Runnable                                        refactorRunnable = () -> { runRefactorings(); };
  private         LinkedHashSet<ParsedJavaSource>                 refactorRequests;

  //======= Constructors =======
  
  /**
   * Singleton accessor.
   * @return the manager
   */
  public static JavaManager getInstance() { return instance; }
  
  /**
   * Constructor.
   */
  private JavaManager() {
    super("Java projects", ProjectManager.getInstance());
  }
  
  /**
   * Called when an iizi project is closed.
   * @param project the project
   */
  public void onClose(final IProject project) {
    ArrayList<ParsedJavaSource> parsedSourcesClosed = new ArrayList<ParsedJavaSource>();
    JavaProject javaProjFinalToDispose;
    
    // 1) First dispose just the project structure
    synchronized (this) {
      // The project and its parsed sources are taken out of the tables under the lock, but the
      // heavier dispose() calls run after it is released, so other threads are not blocked while
      // source data is torn down.
      javaProjFinalToDispose = javaProjects.remove(project);
      Iterator<Entry<IFile,ParsedJavaSource>> iterator = parsedSources.entrySet().iterator();
      while (iterator.hasNext()) {
        Entry<IFile,ParsedJavaSource> entry = iterator.next(); // must be called before you can call i.remove()
        if (project.equals(entry.getKey().getProject())) {
          ParsedJavaSource disposeSource = entry.getValue();
          // Only the container link is dropped while the lock is held; the source data itself is
          // disposed in step 2 below.
          disposeSource.disposeContainer();
          parsedSourcesClosed.add(disposeSource);
          iterator.remove();
        }
      }
    }
    
    // 2) Then dispose the source data itself
    for (ParsedJavaSource disposeSource : parsedSourcesClosed) {
      disposeSource.dispose();
    }
    
    // Null when the project was never registered or was already removed by getJavaProject on a
    // closed project.
    if (javaProjFinalToDispose != null) {
      javaProjFinalToDispose.disposeRootContainer();
    }
  }
  
  /**
   * Called when the Java manager is shutting down.
   */
  public void dispose() {
    ArrayList<JavaProject> projects = new ArrayList<JavaProject>();
    // Projects and listeners are cleared under the lock; the root containers are disposed
    // afterwards, outside it.
    synchronized (this) {
      projects.addAll(javaProjects.values());
      javaProjects.clear();
      
      listeners.clear();
    }
    
    for (JavaProject proj : projects) {
      proj.disposeRootContainer();
    }
  }

  /**
   * Check if a project containing Java code needs to be rebuilt fully.
   * @param project the project
   * @return true=full rebuild needed, false=no
   */
  public boolean doesJavaProjectNeedRebuild(IProject project) {
    // No Java project, then rebuild
    JavaProject javaProj;
    synchronized (this) {
      javaProj = javaProjects.get(project);
    }
    
    // No entry means the project was never set up here (or was closed), so its Java state has to
    // be built from scratch.
    if (javaProj == null) {
      if (DEBUG) System.err.println("Project " + project + " will require full rebuild, no Java project found");
      return true;
    }
    return false;
  }
  
  /**
   * Called to register a new Java source parser.
   * @param parser the parser
   */
  public void addParser(final IJavaSourceParser<?> parser) {
    // Not synchronized: parsers are expected to be registered before files are processed, since
    // processJavaFile hands this same list to each new ParsedJavaSource.
    parsers.add(parser);
  }
  
  /**
   * Returns the registered parser plugin IDs.
   * @return the plugin IDs
   */
  public String[] getParserPluginIDs() {
    String[] ids = new String[parsers.size()];
    // Fills the array from the last index down; the IDs keep the registration order of the
    // parsers.
    int i = ids.length;
    while (--i >= 0) {
      ids[i] = parsers.get(i).getID();
    }
    return ids;
  }
  
  /**
   * Called to register a Java resource change listener.
   * @param listener the listener
   * @return returns is the listener was first added as such
   */
  public boolean addJavaResourceChangeListener(IFolderFileChangeListener listener) { return listeners.add(listener); }

  /**
   * Called to unregister a Java resource change listener.
   * @param listener the listener
   * @return returns if the listener was found and removed
   */
  public boolean removeJavaResourceChangeListener(IFolderFileChangeListener listener) { return listeners.remove(listener); }

  //=========================================================================
  // SECTION: Accessors
  //=========================================================================
  
  /**
   * Called to handle a classpath change.
   * @param javaProject the project
   */
  void handleClasspathChange(IProject javaProject) {
    try {
      // Returns null for closed or non-Java projects, in which case there is nothing to update.
      JavaProject project = getJavaProject(javaProject);
      if (project == null) {
        return;
      }
      
      // Re-resolve the source code folders
      IContainer[] newSrcFolders = JavaHelper.getSourceFolders(JavaHelper.getJavaProject(javaProject));
      
      // Let the Java project react to the classpath change
      project.onClasspathChanged();
      
      // Store the new source folders
      project.folders = newSrcFolders;
      // Keeps the folder filter of the inherited change collection in step with the project's new
      // source folders.
      setNewFolders(newSrcFolders);
      
      String msg = "";
      if (project.getModuleModel() != null) {
        msg = ", required projects [";
        for (IProject prj : project.getModuleModel().getBuildPathProjects()) {
          msg += " " + prj.getName();
        }
        msg += "]";
      }
      if (DEBUG) System.err.println("Java classpath changed: " + javaProject.getName() + ", source folders = " + Arrays.toString(newSrcFolders) + msg);

      for (IFolderFileChangeListener listener : listeners) {
        // Only listeners that also implement IClasspathChangeListener get this event; all others
        // are skipped.
        if (!(listener instanceof IClasspathChangeListener)) continue;
        ((IClasspathChangeListener)listener).onClasspathChanged(javaProject);
      }
      
      // Clean/rebuild an opened module project
      ModuleModel moduleModel = projectManager.getModuleModel(javaProject);
      // Only iizi module projects are cleaned and rebuilt; pure Java projects just get their
      // folders updated.
      if (moduleModel != null) {
        // The inhibit state is entered before the rebuild is scheduled.
        SyncState.enterInhibitState();
        moduleModel.scheduleCleanAndRebuild();
      }

      // Notify the project manager of the settings change
      projectManager.onWorkspaceChange(RefactoringOperation.PROJECT_SETTINGS_CHANGE);
    }
    catch (CoreException e) {
      ILog.SEVERE(getClass(), "onClasspathChanged failed", e);
    }
  }

  /**
   * Returns the JavaProject from the supplied project, and optionally create 
   * it if it doesn't exist.
   * 
   * @param project the project
   * @return the IIZI Java project
   */
  public JavaProject getJavaProject(IProject project) {
    JavaProject javaProject;
    JavaProject javaProjectToDispose = null;
    synchronized (this) {
      javaProject = javaProjects.get(project);
      // The project's open state decides the outcome: an open Java-nature project is created
      // lazily, while a closed one is dropped from the table and null is returned.
      if (project.isOpen()) {
        try {
          // A CoreException while reading the nature or source folders leaves the project
          // unregistered, and null is returned.
          if ( (javaProject == null) && (JavaHelper.hasJavaNature(project)) ) {
            javaProject = new JavaProject(project, JavaHelper.getSourceFolders(JavaHelper.getJavaProject(project)));
            javaProjects.put(project, javaProject);
          }
        } catch (CoreException ignored) {}
      } else if (javaProject != null) {
        javaProjects.remove(project);
        javaProjectToDispose = javaProject;
        javaProject = null;
      }
    }
    // Disposed after the lock is released, as in onClose.
    if (javaProjectToDispose != null) {
      javaProjectToDispose.disposeRootContainer();
    }
    return javaProject;
  }
  
  /**
   * Returns the 'pure' Java projects, i.e. Java projects which are not
   * iizi projects.
   * @return the projects
   */
  public JavaProject[] getPureJavaProjects() {
    JavaProject[] projects;
    synchronized (this) {
      // A snapshot copy, so callers can iterate it without holding the lock.
      projects = javaProjects.values().toArray(new JavaProject[javaProjects.size()]); 
    }
    ArrayList<JavaProject> pureProjects = new ArrayList<>();
    for (JavaProject javaProj : projects) {
      if (!ProjectManager.getInstance().isRegistered(javaProj.getProject())) {
        pureProjects.add(javaProj);
      }
    }
    return pureProjects.toArray(new JavaProject[pureProjects.size()]);
  }
  
  /**
   * Returns the Java source folders of a project.
   * @param project the project
   * @return the source folders, or null if not a Java project
   */
  public IContainer[] getJavaSourceFolders(IProject project) {
    JavaProject javaProj = getJavaProject(project);
    // Null when the project is closed or has no Java nature.
    return javaProj != null ? javaProj.folders : null;
  }
  
  //=========================================================================
  // SECTION: Delta tree processing
  //=========================================================================
  
  /**
   * Provide a workspace state change delta.
   * @param dt the delta
   * @return returns true if the visit processed the resource
   */
  public boolean visitResource(IResourceDelta dt) {
    IResource rc = dt.getResource();
    
    // Source folder?
    if (rc instanceof IFolder) {
      JavaProject project = getJavaProject(rc.getProject());
      if (project != null) {
        // Only a delta on one of the project's source folders is visited; any other folder returns
        // false.
        for (IContainer f : project.folders) {
          if (f.equals(rc)) {
            try {
              // The folder filter has to be set to this project's folders before accept() visits
              // the delta.
              setNewFolders(project.folders);
              dt.accept(this);
              return true;
            }
            catch (CoreException e) {
              ILog.SEVERE(JavaManager.class, "Failed visiting project '" + rc.getProject().getName() + "'", e);
            }
          }
        }
      }
      return false;
    }
    else if (rc instanceof IProject) {
      JavaProject javaProj = getJavaProject((IProject) rc);
      if (javaProj != null) {
        javaProj.visitDelta(dt);
        return true;
      }
      return false;
    }
    
    // Classpath change?
    if (!(rc instanceof IFile)) return false;
    // A changed .classpath file means the source folders and required projects may have changed.
    if (rc.getProjectRelativePath().toString().equals(".classpath")) {
      handleClasspathChange(rc.getProject());
      return true;
    }

    return false;
  }
  
  //=========================================================================
  // SECTION: FileChangeCollection overrides
  //=========================================================================

  /**
   * Returns true if the supplied file is processed.
   * @param file the file
   * @return true=processed, false=not
   */
  @Override
  protected boolean isFileProcessed(IFile file) {
    // Classpath change?
    String projPath = file.getProjectRelativePath().toString(); 
    // The .classpath file triggers the classpath handling but is not itself handed on as a
    // processed file.
    if (projPath.equals(".classpath")) {
      handleClasspathChange(file.getProject());
      return false;
    }
    
    // Only .java files are processed
    return projPath.endsWith(".java");
  }
  
  /**
   * Resource add event from workspace delta.
   * @param file the added file
   * @throws CoreException is thrown on error
   */
  @Override
  public void onFileAdded(IFile file) throws CoreException {
    if (DEBUG) System.err.println("WS file added: " + file.getFullPath());
    // Only files of iizi module projects put the sync state into inhibit mode.
    if (projectManager.getModuleModel(file.getProject()) != null) {
      SyncState.enterInhibitState();
    }
    for (IFolderFileChangeListener listener : listeners) {
      listener.onFileAdded(file);
    }
    // Listeners are notified first, then references are re-resolved.
    resolveFileClasses(file);
  }

  /**
   * Resource changed event.
   * @param file the changed file
   * @param flags the flags
   * @throws CoreException is thrown on error
   */
  @Override
  public void onFileChanged(IFile file, int flags) throws CoreException {
    if (DEBUG) System.err.println("WS file changed: " + file.getFullPath() + BuildResource.getFlagString(flags));
    
    // Not just a marker change?
    if ( ((flags & ~IResourceDelta.MARKERS) != 0) && 
        (projectManager.getModuleModel(file.getProject()) != null) ) {
      SyncState.enterInhibitState();
    }
    for (IFolderFileChangeListener listener : listeners) {
      listener.onFileChanged(file, flags);
    }

    // Get all the parsed files and resolve their references
    resolveFileClasses(file);
  }
  
  /**
   * Re-resolves references after a file was added or changed: first the file's own parsed source,
   * then any unresolved classes that may now be found in its package.
   */
  private void resolveFileClasses(IFile file) {
    // Force a re-resolve of this file, in case it was modified with new
    // references. Must be done before the unresolved references are resolved,
    // to catch any new references.
    ParsedJavaSource javaSource;
    synchronized (this) {
      javaSource = parsedSources.get(file);
    }
    // Must run before the unresolved classes below, so that new references made by this file are
    // picked up too.
    if (javaSource != null) {
      javaSource.resolveClassReferences();
    }
    
    // Any classes of the package of this file still unresolved?
    String packagePath = getFullyQualifiedName(file.getParent());
    // Null when the folder is in no source folder of a known Java project; nothing can be resolved
    // then.
    if (packagePath == null) return;
    ArrayList<UnresolvedClassSource> list = new ArrayList<>();
    synchronized (this) {
      if (!packagePath.isEmpty()) {
        if (DEBUG) System.err.println("Attempting to resolve classes in the '" + packagePath + "' package");
        // A trailing dot is appended so that package 'com.a' does not match class names starting
        // with 'com.ab'.
        packagePath = packagePath + ".";
        for (Map.Entry<String, UnresolvedClassSource> classSrc : unresolvedClasses.entrySet()) {
          if (classSrc.getValue().getClassName().startsWith(packagePath)) {
            list.add(classSrc.getValue());
          }
        }
      }
      else {
        // File in default package, so basically any source file
        if (DEBUG) System.err.println("Attempting to resolve classes in the '<default>' package (i.e. all of them)");
        list.addAll(unresolvedClasses.values());
      }
    }
    
    // Re-resolve the collected unresolved classes
    for (UnresolvedClassSource src : list) {
      src.resolveClassReferences();
      
      if (DEBUG) System.err.println(" - " + src.getClassName());
    }
  }
  
  /**
   * Resource move event from workspace delta.
   * @param newFile the new moved resource
   * @param oldFile the old resource
   * @throws CoreException is thrown on error
   */
  @Override
  public void onFileMoved(IFile newFile, IFile oldFile) throws CoreException {
    // A move onto the same file changes nothing.
    if (newFile.equals(oldFile)) {
      return; // Don't care
    }
    
    if (DEBUG) System.err.println("WS file moved: " + newFile.getFullPath() + " from " + oldFile.getFullPath());
    // Inhibit is entered if either the source or the target project is an iizi module.
    if ( (projectManager.getModuleModel(oldFile.getProject()) != null) ||
         (projectManager.getModuleModel(newFile.getProject()) != null) ) {
      SyncState.enterInhibitState();
    }
    for (IFolderFileChangeListener listener : listeners) {
      listener.onFileMoved(newFile, oldFile);
    }

    // If the new file is outside a classpath, then we can't care about it
    if (projectManager.isOnClassPath(newFile) == null) {
      if (DEBUG) System.err.println("WS file moved OUT OF CLASSPATH (thus removed): "  + 
                                     newFile.getFullPath() + " from " + oldFile.getFullPath());
      ParsedJavaSource overMovedSource = null;
      synchronized (this) {
        overMovedSource = parsedSources.remove(oldFile);
        if (overMovedSource != null) {
          overMovedSource.disposeContainer(); 
        }
      }
      if (overMovedSource != null) overMovedSource.dispose();
      return;
    }

    if (DEBUG) System.err.println("WS file moved, inside classpath: "  + 
                                   newFile.getFullPath() + " from " + oldFile.getFullPath());
    
    // Inside a classpath: move the parsed source to the new file
    ParsedJavaSource javaSource = null;
    ParsedJavaSource overMovedJavaSource;
    synchronized (this) {
      // The parsed state moves with the file. If the target already had a parsed source, that
      // older one is replaced and disposed after the lock is released.
      javaSource = parsedSources.remove(oldFile);
      overMovedJavaSource = null;
      if (javaSource != null) {
        overMovedJavaSource = parsedSources.put(newFile, javaSource);
        if (overMovedJavaSource != null) {
          overMovedJavaSource.disposeContainer();
        }
      }
    }
    if (overMovedJavaSource != null) {
      if (DEBUG) System.err.println("Previous parsed file " + newFile.getFullPath() + " over-moved!");
      overMovedJavaSource.dispose();
    }
    
    if (javaSource != null) {
      // Class name from the file name (currently unused)
      String classNamePkg = null;
      String newClassName = newFile.getName();
      int lastDot = newClassName.lastIndexOf('.');
      if (lastDot >= 0) {
        classNamePkg = newClassName.substring(0, lastDot);
      }
      
      // The Java file may reside in another package
      String oldPackage = getFullyQualifiedName(oldFile.getParent());
      String newPackage = getFullyQualifiedName(newFile.getParent());
      if (DEBUG) System.err.println("WS file moved, inside classpath: "  + 
                                     newFile.getFullPath() + " from " + oldFile.getFullPath() + " ----> oldPKG = " + oldPackage + ", newPKG = " + newPackage);
      
      // Re-resolve any unresolved references of this file to the new position
      javaSource.onJavaSourceMoved(newFile, oldPackage, newPackage);
    }
  }
  
  /**
   * Resource remove event from workspace delta.
   * @param file the removed file
   * @throws CoreException is thrown on error
   */
  @Override
  public void onFileRemoved(IFile file) throws CoreException {
    if (DEBUG) System.err.println("WS file removed: " + file.getFullPath());
    if (projectManager.getModuleModel(file.getProject()) != null) {
      SyncState.enterInhibitState();
    }
    for (IFolderFileChangeListener listener : listeners) {
      listener.onFileRemoved(file);
    }

    ParsedJavaSource disposeParseSrc = null;
    synchronized (this) {
      disposeParseSrc = parsedSources.remove(file);
      // Same two-phase dispose as onClose: the container is unlinked under the lock, the data
      // after it.
      if (disposeParseSrc != null) disposeParseSrc.disposeContainer(); 
    }
    if (disposeParseSrc != null) disposeParseSrc.dispose();
  }
  
  //=========================================================================
  // SECTION: Fully qualified class name utilities
  //=========================================================================
  
  /**
   * Returns the fully qualified folder name - which is also the package name in Java. E.g. (src/com/iizi) -> 'com.iizi'.
   * @param container the container
   * @return the package name
   */
  public String getFullyQualifiedName(IContainer container) {
    // Search for a matching source folder first
    IProject project = container.getProject();
    // javaProjects is read here without the lock, unlike the other accessors.
    JavaProject javaProj = javaProjects.get(project);
    if (javaProj != null) {
      // For example, container /proj/src/com/iizi with source folder /proj/src leaves com/iizi,
      // which gives "com.iizi".
      IPath containerPath = container.getFullPath(); // IDs --> /javaprojectname/src/com
      for (IContainer srcFolder : javaProj.folders) {
        // Found the matching source folder which is a prefix of the container?
        IPath srcFolderPath = srcFolder.getFullPath();
        if (srcFolderPath.isPrefixOf(containerPath)) {
          // A container that is the source folder itself gives "", which is the default package.
          return containerPath
                  .removeFirstSegments(srcFolderPath.segmentCount()) // Now, it's either an empty relative path, or a maybe longer relative path
                  .toString()
                  .replace('/', '.');
        }
      }
    }
    
    // Fall back to resolving by the full path
    return getFullyQualifiedName(container.getFullPath());
  }
  
  /**
   * Resolves a package name from a workspace path whose first segment is the project name. Returns
   * null if the project is not a known Java project or the path lies in none of its source
   * folders.
   */
  public String getFullyQualifiedName(IPath containerPath) {
    // Get the Java project
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(containerPath.segment(0));
    // getProject on the workspace root returns a handle even for a project that does not exist, so
    // the javaProjects lookup is the real check.
    if (project == null) return null;
    JavaProject javaProj = javaProjects.get(project);
    if (javaProj == null) return null;
    
    // Search for a matching source folder
    for (IContainer srcFolder : javaProj.folders) {
      // Found the matching source folder which is a prefix of the container?
      IPath srcFolderPath = srcFolder.getFullPath();
      if (srcFolderPath.isPrefixOf(containerPath)) {
        return containerPath
                .removeFirstSegments(srcFolderPath.segmentCount()) // Now, it's either an empty relative path, or a maybe longer relative path
                .toString()
                .replace('/', '.');
      }
    }
    
    return null;
  }
  
  //=========================================================================
  // SECTION: FolderChangeCollection overrides
  //=========================================================================
  
  /**
   * Folder add event from workspace delta.
   * @param folder the added folder
   * @throws CoreException is thrown on error
   */
  @Override
  public void onFolderAdded(IFolder folder) throws CoreException {
    if (DEBUG) System.err.println("WS folder added: " + folder.getFullPath());
    for (IFolderFileChangeListener listener : listeners) {
      listener.onFolderAdded(folder);
    }
  }
  
  /**
   * Folder move event from workspace delta.
   * @param newFolder the new folder
   * @param oldFolder the old folder
   * @throws CoreException is thrown on error
   */
  @Override
  public void onFolderMoved(IFolder newFolder, IFolder oldFolder) throws CoreException {
    if (DEBUG) System.err.println("WS folder moved: " + newFolder.getFullPath() + " from " + oldFolder.getFullPath());
    for (IFolderFileChangeListener listener : listeners) {
      listener.onFolderMoved(newFolder, oldFolder);
    }
  }
  
  /**
   * Folder remove event from workspace delta.
   * @param folder the removed folder
   * @throws CoreException is thrown on error
   */
  @Override
  public void onFolderRemoved(IFolder folder) throws CoreException {
    if (DEBUG) System.err.println("WS folder removed: " + folder.getFullPath());
    for (IFolderFileChangeListener listener : listeners) {
      listener.onFolderRemoved(folder);
    }
  }

  //=========================================================================
  // SECTION: Actions
  //=========================================================================
  
  /**
   * Called when a IIZI project is being opened. Now we can hopefully provide the
   * relevant build path project for further reference validation.   
   * @param module the IIZI module
   */
  public void onOpen(ModuleModel module) {
    JavaProject javaPrj;
    synchronized (this) {
      // The module is attached under the lock so that processJavaFile does not see the project
      // without it.
      javaPrj = this.getJavaProject(module.getProject());
      if (javaPrj == null) return;
      javaPrj.setModuleModel(module);
    }
    // scheduleFullBuild does nothing for registered iizi projects, so this only reaches pure Java
    // projects.
    scheduleFullBuild(javaPrj, module, monitor);
  }
  
  /**
   * Re-loads this Java project state.
   * @param module the IIZI module
   * @param pm the progress monitor
   */
  public void loadJavaState(ModuleModel module, IProgressMonitor pm) {
    JavaProject javaPrj = this.getJavaProject(module.getProject());
    if (javaPrj == null) {
      return;
    }
    
    // onOpen(ModuleModel) is expected to have attached this module already.
    assert javaPrj.getModuleModel() == module : "No Module model in project";
    scheduleFullBuild(javaPrj, module, pm);
  }
  
  /**
   * Called when a Java project is being opened.
   * @param project the project
   * @param pm the progress monitor
   */
  public void onOpen(IProject project, IProgressMonitor pm) {
    // Only for plain Java projects; iizi projects are opened through onOpen(ModuleModel).
    assert !ProjectManager.getInstance().isRegistered(project) : "Project has IIZI Nature";
    boolean hasJavaNature = false;
    try { hasJavaNature = JavaHelper.hasJavaNature(project); }
    catch (CoreException ignored) {}
    
    if (hasJavaNature) {
      JavaProject javaProj = this.getJavaProject(project);
      if (javaProj == null) return;
      scheduleFullBuild(javaProj, null, pm);
    }
  }
  
  /**
   * Called to schedule a full build job for a project that is not an iizi project.
   * @param javaProj Java project
   * @param module Module model (may be null for pure Java projects)
   * @param pm the progress monitor
   */
  private void scheduleFullBuild(JavaProject javaProj, ModuleModel module, IProgressMonitor pm) {
    final IProject project = javaProj.getProject();
    // Registered iizi projects are built elsewhere; only unregistered projects get a job here.
    if (!ProjectManager.getInstance().isRegistered(project)) {
      Job job = new Job("Rebuild project '" + project.getName() + "'") {
        // Listed in the manual build family, so that waiting on or cancelling that family includes
        // this job.
        @Override
        public boolean belongsTo(Object family) { return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family); }
        @Override
        protected IStatus run(IProgressMonitor pm) {
          if (DEBUG) System.err.println("JavaManager: full build starting, project '" + project.getName() + "'");
          pm.beginTask("Rebuilding project", 100);
          try {
            project.build(IncrementalProjectBuilder.FULL_BUILD, SubMonitor.convert(pm, 100));
            return Status.OK_STATUS;
          }
          catch (CoreException ce) {
            return new Status(IStatus.ERROR, "com.zaltenex", "Rebuild project '" + project.getName() + "' failed", ce);
          }
          finally {
            pm.done();
            if (DEBUG) System.err.println("JavaManager: full build completed, project '" + project.getName() + "'");
          }
        }
      };
      // The workspace build rule keeps this job from running at the same time as other builds.
      job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
      job.setPriority(Job.BUILD);
      // During startup the job is handed to Startup to schedule later; otherwise it is scheduled
      // at once.
      if (!Startup.isStartingUp(() -> job.schedule())) {
        job.schedule();
      }
    }
  }
  
  /**
   * Called for each processed Java file(s) in a project (indirectly via JavaProject).
   * @param file the Java file
   * @param module the module model, or null to use the one of the Java project
   * @param force if true the file will always be re-processed
   * @return the parsed source, or null if the file is not in a Java project
   */
  ParsedJavaSource processJavaFile(final IFile file, ModuleModel module, boolean force) {
    // The whole lookup-or-create step runs under the lock, so two threads cannot make two
    // ParsedJavaSource objects for the same file.
    synchronized (this) {
      JavaProject javaProj = this.getJavaProject(file.getProject());
      if (javaProj == null) return null;
      if (module == null) {
        module = javaProj.getModuleModel();
      }
      
      if (DEBUG) System.err.println("processJavaFile '" + file.getFullPath() + "', Module = " + (module != null));
      
      // Has there been a change in the source file?
      ParsedJavaSource parsedSource = parsedSources.get(file);
      // An existing parsed source is returned as it is; both branches below only log, and the
      // force flag is not read.
      if (parsedSource != null) {
        if (parsedSource.isValid()) {
          if (DEBUG) System.err.println("processJavaFile '" + file.getFullPath() + "', previously valid, now recompiled");
        }
        else {
          if (DEBUG) System.err.println("processJavaFile '" + file.getFullPath() + "', previously processed but not valid, now recompiled");
        }
      }
      else {
        if (DEBUG) System.err.println("processJavaFile '" + file.getFullPath() + "', adding NEW parsing");
        
        ParsedJavaSourceContainer srcFolder = javaProj.getJavaRootContainer().getParsedSourceContainer(file);
        parsedSource = new ParsedJavaSource(file, module, srcFolder, parsers);
        parsedSources.put(file, parsedSource);
        
        // If there is a Java project for this file, then these processors must exist as well
        if (parsedSource.getJavaSourceFileProcessors() == null) {
          ILog.WARNING(JavaManager.class, "Parser support for Java file '" + file.getFullPath() + "' not found");
        }
      }
      return parsedSource;
    }
  }
  
  /**
   * Called for each registered reconcile (JDT) of a Java source being edited.
   * @param context the reconcile context
   */
  void reconcile(final ReconcileContext context) {
    // Nothing to do without a delta
    if (context.getDelta() == null) {
      return;
    }

    try {
      IResource resource = context.getWorkingCopy().getUnderlyingResource();
      if (DEBUG) System.err.println("JavaManager: reconcile: '" + resource.getFullPath() + "', thread = " + Thread.currentThread());

      ParsedJavaSource parsed = null;
      synchronized (this) {
        parsed = parsedSources.get(resource);
      }
      if (parsed != null) {
        parsed.reconcile(context);
      }
      else {
        if (DEBUG) System.err.println("JavaManager.reconcile, file not found: " + context.getWorkingCopy().getResource());
      }
    }
    catch (JavaModelException e) {
      if (DEBUG) System.err.println("JavaManager.reconcile, error: " + e);
    }
  }

  JavaSource.Type getCurrentJavaSourceType(ModuleModel module, String className) {
    try {
      // Tells where the class currently comes from: an IFile resource means a workspace source, a
      // class file means binary, and anything else or not found means UNRESOLVED.
      IType symbol = module.getJavaProject().findType(className);
      if (symbol != null) {
        IResource resource = symbol.getUnderlyingResource();
        if (resource instanceof IFile) {
          return JavaSource.Type.PARSED;
        }
        if (JavaHelper.getClassFile(symbol) != null) {
          return JavaSource.Type.BINARY;
        }
        else {
          ILog.INFO(JavaManager.class, "getCurrentJavaSourceType: Class " + className + " not in either SOURCE or BINARY, but found as UNRESOLVED", symbol);
        }
      }
    }
    catch (JavaModelException ignored) {}
    return JavaSource.Type.UNRESOLVED;
  }
  
  /**
   * Resolves a class from this JDT Java project. If the symbol is not found
   * an 'optimistic resolve' of the class is done, which means it is assumed that the
   * class will be found in the future. Such unresolved classes are cached per project
   * and class name.
   *  
   * @param module the module model
   * @param className fully qualified class name
   * @param listener the class reference listener
   * @return the Java class
   */
  JavaClass findClass(ModuleModel module, String className, IClassReferenceListener listener) {
    try {
      // The lookup order is parsed workspace source, then cached or new binary class file, then an
      // unresolved proxy.
      final IType symbol = module.getJavaProject().findType(className);
      if (symbol != null) {
        
        // Source or binary file?
        final IResource resource = symbol.getUnderlyingResource();
        if (resource instanceof IFile) {
          ParsedJavaSource source;
          synchronized (this) {
            source = parsedSources.get(resource);
          }
          // A source file not yet parsed falls through to the class-file check.
          if (source != null) {
            if (DEBUG) System.err.println("==> findClass " + className + " found CACHED & PARSED for project " + module.getProject().getName() + " in Java source file " + resource.getFullPath());
            return source.getClass(className, symbol, listener);
          }
        }

        // Get the IClassFile
        IClassFile classFile = JavaHelper.getClassFile(symbol);
        if (classFile != null) {
          
          // Create source context
          IPath location = classFile.getPath();
          BinaryFileSource binary;
          synchronized (this) {
            // One BinaryFileSource is shared per class-file path and removed again by
            // unregisterSource.
            binary = classFiles.get(location);
            if (binary == null) {
              if (DEBUG) System.err.println("==> findClass " + className + " found for project " + module.getProject().getName() + " in classpath at " + location);
              
              binary = new BinaryFileSource(location);
              classFiles.put(location, binary);
            }
            else {
              if (DEBUG) System.err.println("==> findClass " + className + " found CACHED for project " + module.getProject().getName() + " in classpath at " + location);
            }
          }

          return binary.getClass(className, symbol, listener);
        }

        if (DEBUG) ILog.INFO(JavaManager.class, "Class " + className + " not in either SOURCE or BINARY, adding as UNRESOLVED", symbol);
      }
    }
    catch (JavaModelException ignored) {}
    
    // Can't find this class at this time, create a proxy instead
    UnresolvedClassSource sym;
    // The key is the project name plus "|" plus the class name, e.g. "app|com.x.Foo", so each
    // project gets its own proxy for the same class.
    String classPrjKey = module.getProject().getName() + "|" + className;
    synchronized (this) {
      sym = unresolvedClasses.get(classPrjKey);
      if (sym == null) {
        sym = new UnresolvedClassSource(module, className);
        unresolvedClasses.put(classPrjKey, sym);
      }
    }
    // The proxy has no IType yet, so null is passed.
    return sym.getClass(className, null, listener);
  }
  
  /**
   * Called internally when a source is being disposed in order to remove it from any data structure.
   * @param javaSource the source
   */
  void unregisterSource(JavaSource javaSource) {
    synchronized (this) {
      // Removes a disposed source from the table matching its type. For binary and unresolved
      // sources, a missing entry is logged as severe.
      switch (javaSource.getType()) {
      case PARSED:
        ((ParsedJavaSource)javaSource).disposeContainer();
        parsedSources.remove(javaSource.getSourceFile());
        break;
        
      case UNRESOLVED:
        // The key returned here is the one looked up in unresolvedClasses.
        String key = ((UnresolvedClassSource)javaSource).getKey();
        boolean removed = unresolvedClasses.remove(key) != null;
        if (!removed) {
          ILog.SEVERE(JavaManager.class, "Unresolved Java class " + key + " in project " + javaSource.getModuleModel().getProject().getName() + " not found in unresolvedClasses table");
        }
        break;
        
      case BINARY:
        IPath loc = ((BinaryFileSource)javaSource).getPath();
        if (classFiles.remove(loc) == null) {
          ILog.SEVERE(JavaManager.class, "Classpath item '" + loc + "' not found in classFiles table");
        }
        break;

      default:
        break;
      }
    }
  }
  
  /**
   * Returns all parsed sources with parsers for all projects in this workspace.
   * @return the non-null parsed sources
   */
  public ArrayList<ParsedJavaSource> getAllParsedSources() {
    ArrayList<ParsedJavaSource> results = new ArrayList<ParsedJavaSource>();
    ParsedJavaSource[] sources;
    synchronized (this) {
      // Sources are copied under the lock; the validity and processor checks run outside it.
      sources = parsedSources.values().toArray(new ParsedJavaSource[parsedSources.size()]);
    }
    for (ParsedJavaSource ps : sources) {
      if (ps.isValid() && (ps.getTypeFileProcessor() != null) ) {
        results.add(ps);
      }
    }
    return results;
  }
  
  //=========================================================================
  // SECTION: Refactoring support
  //=========================================================================
  
  /**
   * Refactoring has been performed in the provided compilation unit resource.
   * 
   * @param oldPath the path of the source before refactoring
   * @param newPath the path of the source after refactoring
   */
  public void onRefactoringChange(IPath oldPath, IPath newPath) {
    if (DEBUG) System.err.println("onRefactoringChange --- Performed refactor compilation unit: " + oldPath + " -> " + newPath);
  }
  
  /**
   * Refactoring has been performed in the provided compilation unit.
   * 
   * @param resource the file of the compilation unit
   * @param oldPath the class in which the refactoring was performed
   * @param oldClass old name
   * @param newClass new name
   */
  public void onRefactoringChange(IFile resource, String oldPath, String oldClass, String newClass) {
    if (DEBUG) System.err.println("onRefactoringChange --- Performed refactor: " + oldClass + " -> " + newClass + " in class " + oldPath);
    
    // Get the specific resource
    final ParsedJavaSource disposeParseSrc;
    synchronized (this) {
      disposeParseSrc = parsedSources.get(resource);
    }
    if (disposeParseSrc != null) {
      disposeParseSrc.onRefactoringChange(oldPath, oldClass, newClass);
    }
    else {
      if (DEBUG) System.err.println("JavaManager.onRefactoringChange: file not found!");
    }
  }

  /**
   * Cleans a Java project: <ol>
   * <li>Parsed state of the project (and of inaccessible files) is discarded.</li>
   * <li>Markers are cleaned.</li>
   * </ol>
   *  
   * @param javaProject Java project to clean. 
   */
  public void clean(IJavaProject javaProject) {
    IProject project = javaProject.getProject();
    if (DEBUG) System.err.println("BUILDER: CLEAN PROJECT '" + project.getName() + "'");
      
    ModuleModel module = projectManager.getModuleModel(project);
    if (module != null) {
      module.cleanRebuildPropertyMarkers();
    }
    
    ArrayList<ParsedJavaSource> closedParsedSources = new ArrayList<ParsedJavaSource>();
    synchronized (this) {
      Iterator<Entry<IFile,ParsedJavaSource>> iterator = parsedSources.entrySet().iterator();
      while (iterator.hasNext()) {
        Entry<IFile,ParsedJavaSource> entry = iterator.next(); // must be called before you can call i.remove()
        IFile file = entry.getKey();
        // Files of other projects are kept only while accessible; inaccessible files of any
        // project are discarded too.
        if ( (file.isAccessible()) && (!file.getProject().equals(project)) ) {
          continue; // Other project still open
        }
        
        // Disposing
        ParsedJavaSource src = entry.getValue();
        src.disposeContainer();
        closedParsedSources.add(src);
        iterator.remove();
      }
    }
    
    // Dispose only the source parse data
    for (ParsedJavaSource src : closedParsedSources) {
      src.dispose();
    }
    
    // Let each parser clean the project
    for (IJavaSourceParser<?> parser : parsers) {
      // Parsers clean after the parsed state is gone, and reference validation runs last.
      parser.cleanProject(project, javaProject);
    }
    
    // Finally for a clean build, run a complete reference validation
    ProjectManager.getInstance().triggerReferenceValidation(project, true, false);
  }
  
  //=========================================================================
  // SECTION: Refactoring support
  //=========================================================================

  public synchronized void enterRefactorHold() { refactorHoldLevel++; }
  /**
   * Hold levels nest. Only when the outermost hold is released are waiting refactorings scheduled.
   */
  public synchronized void exitRefactorHold() {
    assert refactorHoldLevel>0 : "refactoringHoldNestLevel==0";
    if (--this.refactorHoldLevel==0) {
      scheduleRefactoring();
    }
  }
  private void scheduleRefactoring() {
    // At most one asyncExec is pending at a time; nothing is scheduled while held or when no
    // request waits.
    if (!refactorPending || refactorScheduled || this.refactorHoldLevel>0) return;
    refactorScheduled = true;
    // Refactorings run on the UI thread.
    PlatformUI.getWorkbench().getDisplay().asyncExec(refactorRunnable);
  }
  
  /**
   * A LinkedHashSet keeps the first-request order and ignores a source flagged twice.
   */
  public void flagRefactoringRequired(ParsedJavaSource parsedSrc) {
    synchronized (this) {
      if (refactorRequests == null) {
        refactorRequests = new LinkedHashSet<>();
      }
      refactorRequests.add(parsedSrc);
      this.refactorPending = true;
      scheduleRefactoring();
    }
  }

  private void runRefactorings() {
    final LinkedHashSet<ParsedJavaSource> requests;
    synchronized (this) {
      // Cleared first, so that a later request can schedule a new run.
      this.refactorScheduled = false;
      
      // Entered again in hold state, complete further requests await
      if (refactorHoldLevel>0) {
        scheduleRefactoring();
        return;
      }

      boolean stillChanged = false;
      boolean changed = false;
      
      // Go through each file and verify change is required still
      for (Iterator<ParsedJavaSource> it = refactorRequests.iterator(); it.hasNext(); ) {
        ParsedJavaSource parsedSrc = it.next();

        // Is refactoring no longer required?
        if (!parsedSrc.isRefactoringRequired()) {
          ILog.WARNING(JavaManager.class, "Refactoring about to run, but refactoring request for file '" + parsedSrc.getSourceFile().getFullPath() + "' is no longer required, re-triggering refactor operation");
          // A dropped request sets changed, so the remaining ones are not run now but re-checked
          // in a new scheduled pass.
          it.remove(); // So that the remaining requests are re-triggered
          changed = true;
          continue;
        }

        // File may no longer be accessible
        if (!parsedSrc.getSourceFile().isAccessible()) {
          ILog.WARNING(JavaManager.class, "Refactoring about to run, but refactoring request for file '" + parsedSrc.getSourceFile().getFullPath() + "' is no longer possible, file is not accessible");
          it.remove();
          continue;
        }
        
        // File may have been marked read-only
        if (parsedSrc.getSourceFile().isReadOnly()) {
          ILog.WARNING(JavaManager.class, "Refactoring about to run, but refactoring request for file '" + parsedSrc.getSourceFile().getFullPath() + "' is no longer possible, file is read-only");
          it.remove();
          continue;
        }

        stillChanged = true;
      }
      
      // Re-schedule the remaining requests
      if (changed) {
        if (stillChanged) {
          scheduleRefactoring();
        }
        else {
          ILog.INFO(JavaManager.class, "Refactoring request will not be re-triggered because there are no more operations to perform");
          refactorPending = false;
          refactorRequests = null;
        }
        return;
      }
      else if (!stillChanged) {
        // No requests left
        refactorPending = false;
        // The set is empty here; requests is assigned only because it is final.
        requests = refactorRequests;
        refactorRequests = null;
        return;
      }
      
      refactorPending = false;
      requests = refactorRequests;
      refactorRequests = null;
    }
    
    // refactor() is called outside the lock; a null result means that source has no change to add.
    final ArrayList<Change> changes = new ArrayList<>();
    for (ParsedJavaSource parsedSrc : requests) {
      Change change = parsedSrc.refactor();
      if (change != null) {
        changes.add(change);
      }
    }
    
    // Anything changed?
    if (changes.isEmpty()) {
      if (DEBUG) System.err.println("runRefactoring: no changed from refactoring!");
      return;
    }
    
    final String refactorTitle = "IIZI refactoring";
    final CompositeChange change = new CompositeChange(refactorTitle);
    for (Change c : changes) {
      change.add(c);
    }

    // Perform the refactoring of all added changes as an UNDO-able change bundle
    try {
      // All changes run as one workspace operation and one undo entry.
      ResourcesPlugin.getWorkspace().run(monitor -> {
        IUndoManager manager = RefactoringCore.getUndoManager();
        Change undoChange = null;
        boolean changePerformed = false;
        try {
          change.initializeValidationData(monitor);
          RefactoringStatus status = change.isValid(monitor);
          // An invalid status performs nothing, and changePerformed(false) is still reported in
          // the finally block.
          if (status.isOK()) {
            manager.aboutToPerformChange(change);
            undoChange = change.perform(monitor);
            changePerformed = true;
          }
        }
        catch (CoreException ce) {
          ILog.SEVERE(JavaManager.class, "Failed performing refactoring change(s)", ce);
        }
        finally {
          // Always paired with aboutToPerformChange, even on failure.
          manager.changePerformed(change, changePerformed);
        }
        if (undoChange != null) {
          undoChange.initializeValidationData(monitor);
          manager.addUndo(undoChange.getName(), undoChange);
        }
      }, /*parent=*/null, IWorkspace.AVOID_UPDATE, /*monitor*/null);
    }
    catch (CoreException ce) {
      Activator.openError(Activator.getSomeShell(), refactorTitle, ce.getStatus());
    }
  }
  
  //=========================================================================
  // SECTION: Global Java meta data access
  //=========================================================================
  
  /**
   * Returns the parsed Java source for the given type, if existing.
   * @param javaClass the type
   * @return the parsed Java source, or null
   */
  public ParsedJavaSource getParsedJavaSource(IType javaClass) {
    synchronized (this) {
      return parsedSources.get(javaClass.getResource());
    }
  }
  
  public ParsedJavaSource getParsedJavaSource(IResource resource) {
    synchronized (this) {
      return parsedSources.get(resource);
    }
  }
  
  //=========================================================================
  // SECTION: Java meta data access
  //=========================================================================
  
  /**
   * Returns all public or static classes among all source files.
   * @return the classes
   */
  public List<JavaClass> getPublicOrStaticClasses() {
    synchronized (this) {
      ArrayList<JavaClass> clazzes = new ArrayList<JavaClass>();
      Collection<ParsedJavaSource> parsedValues = parsedSources.values();
      for (ParsedJavaSource javaSource : parsedValues) {
        // Each source appends its classes to the shared list while the lock is held.
        javaSource.getPublicOrStaticClasses(clazzes);
      }
      return clazzes;
    }
  }

  /**
   * Returns the available methods collected from all parsed sources for the supplied Java class.
   * @param ownerClass the owning Java class
   * @param classAnnotation optional annotation of the instance methods to list
   * @param methodPrefixAnnotation optional annotation of the static methods to list, prefixed with their class name
   * @return the available methods
   */
  public List<String> getAvailableMethods(IType ownerClass, String classAnnotation, String methodPrefixAnnotation) {
    synchronized (this) {
      ArrayList<String> methods = new ArrayList<String>();
      Collection<ParsedJavaSource> parsedValues = parsedSources.values();   
      for (ParsedJavaSource javaSource : parsedValues) {
        javaSource.getAvailableMethods(methods, ownerClass, classAnnotation, methodPrefixAnnotation);
      }
      return methods;
    }
  }

}
