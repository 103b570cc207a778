/*
 * Keeps a name-keyed registry of the workspace's module projects, loads them and the open
 * Java-natured projects at startup in one background job, then reacts to workspace resource
 * changes by registering, loading, renaming or removing projects. Resource deltas go first to the
 * Java manager and then to the owning module model, while project-level deltas decide whether a
 * project is registered, removed or loaded. Two background jobs share state guarded by monitors.
 * Reference-validation requests are queued per project and drained only while no build or
 * workspace change is in progress, as tracked by depth counters. Refactoring operation bits are
 * accumulated and committed to every loaded model on the UI thread after a quiet period. The
 * resource listener is installed by startup, so no resource event reaches this manager before
 * startup has run.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.Startup;
import com.zaltenex.StartupJobRescheduler;
import com.zaltenex.adapter.AdapterManager;
import com.zaltenex.editor.FlagProperty;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.JavaProject;
import com.zaltenex.java.SyncState;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.project.refactor.RefactoringOperation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.PropProgressMonitorAdapter;
import com.galvedor.ILog;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.ui.PlatformUI;

public class ProjectManager implements IResourceChangeListener {

    /**
     * String identifying the {@link Job} {@link Job#belongsTo(Object)}
     * family for jobs related to the maintenance and activities related to
     * {@link ModuleModel}.
     */
    public static final String PROJECT_JOBS = "IIZI Project";

    /**
     * Registered module projects keyed by Eclipse project name. Single get and put calls rely on
     * the concurrent map, while some compound check-then-put steps and the array copies also lock
     * the map itself. Those steps need a consistent view of whether the map is empty, because
     * SyncState is started by the first registration into an empty map.
     */
    private final ConcurrentHashMap<String, LoadedProject> projects = new ConcurrentHashMap<>();

    /**
     * Created eagerly, so loading the class runs the private constructor and with it the adapter
     * manager initialization.
     */
    private final static ProjectManager instance = new ProjectManager();

    public static ProjectManager getInstance() {
        return instance;
    }

    private ProjectManager() {
        AdapterManager.getInstance().initialize();
    }

    /**
     * The listener is removed first so no delta handling overlaps teardown. The map is copied and
     * cleared under its lock, and the models are disposed outside it. After this, every lookup by
     * name returns null.
     */
    public void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        JavaManager.getInstance().dispose();

        LoadedProject[] copy;
        synchronized (projects) {
            copy = projects.values().toArray(new LoadedProject[projects.size()]);
            projects.clear();
        }
        for (LoadedProject project : copy)
            project.model.dispose2();
        SyncState.stop();
    }

    /**
     * Cleared both on the empty-workspace path of startup and in the startup job's finally block,
     * in each case just before onDone runs.
     */
    private boolean startingUp = true;

    public boolean isStartingUp() {
        return startingUp;
    }

    /**
     * Open projects with the module nature are registered through loadModuleProject and skipped
     * for the Java scan. The remaining open projects are collected when they have a Java nature.
     * When nothing is found, the listener is installed and onDone runs on the calling thread
     * before returning. Otherwise the work moves to a background job, and onDone runs on that
     * job's thread in its finally block.
     */
    public synchronized void startup(final Runnable onDone) {

        // Initialize Java saving and loading
        final JavaManager javaManager = JavaManager.getInstance();

        // Check current projects
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final ArrayList<JavaProject> javaProjects = new ArrayList<>();
        for (final IProject project : workspace.getRoot().getProjects()) {
            // A non-null result means the project was registered as a module project, so it is not
            // also collected as a plain Java project even if it has a Java nature.
            if (!project.isOpen() || loadModuleProject(project) != null)
                continue;
            try {
                if (JavaHelper.hasJavaNature(project)) {
                    JavaProject jPrj = javaManager.getJavaProject(project);
                    if (jPrj != null)
                        javaProjects.add(jPrj);
                }
            } catch (CoreException e) {
                /*
                 * Ignore since we don't know if there's a java nature
                 */
            }
        }

        // The snapshot also contains projects registered earlier through registerProject, not only
        // those registered by the loop above.
        final LoadedProject[] loadedProjects = projects.values().toArray(new LoadedProject[projects.size()]);
        final int loadedCount = loadedProjects.length;
        // The event mask here must match the one in the job's finally block. POST_CHANGE drives
        // delta handling, PRE_DELETE removes projects, and PRE_BUILD and POST_BUILD adjust
        // buildDepth. PRE_CLOSE is subscribed but has no case in resourceChanged.
        if (loadedCount == 0 && javaProjects.isEmpty()) {
            workspace.addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE
                    | IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
            startingUp = false;
            onDone.run();
            return;
        }
        String message = "Loading ";
        if (loadedCount > 0)
            message += (loadedCount == 1 ? "one IIZI project" : Integer.toString(loadedCount) + " IIZI projects");
        final int javaCount = javaProjects.size();
        if (javaCount > 0) {
            if (loadedCount > 0)
                message += " and";
            message += (javaCount == 1 ? " one Java project" : Integer.toString(javaCount) + " Java projects");
        }
        // The message is reassigned while it is built, so the anonymous job needs this effectively
        // final copy for its task name and failure text.
        final String finalMessage = message;
        // Because it belongs to the PROJECT_JOBS family, this job can be found, joined or
        // cancelled together with the other project jobs.
        final Job job = new Job(message) {

            @Override
            public boolean belongsTo(Object family) {
                return PROJECT_JOBS.equals(family);
            }

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Work units: 100 per module project (95 for load plus 5 for resolveAllReferences) and
                // 1 per Java project. Example: 2 module and 3 Java projects give 203.
                SubMonitor sub = SubMonitor.convert(monitor, finalMessage, loadedCount * 100 + javaCount);
                try {
                    // Raising buildDepth keeps any validation request queued during the load from
                    // starting. The onBuildEnd call in finally lowers it and schedules the queued
                    // work. With a null project, onBuildStart also queues every open Java project,
                    // unless Startup reports that it is still starting up.
                    onBuildStart(null);

                    /* Wait for the plugins to be loaded */
                    if (!PluginManager.waitPluginLoaded(sub))
                        return Status.CANCEL_STATUS;
                    // The status starts at INFO severity. Merging an error status raises its
                    // severity, so the job reports an error only when at least one project load
                    // failed.
                    MultiStatus mStatus = new MultiStatus("com.zaltenex", IStatus.INFO, finalMessage + " failed",
                            null);

                    /* First do the base loading of all module projects */
                    if (loadedProjects.length == 1) {
                        LoadedProject proj = loadedProjects[0];
                        try {
                            proj.load(sub.newChild(95), true);
                        } catch (Throwable e) {
                            mStatus.merge(Activator.createErrorStatus("Failed loading project '" + proj.project.getName()
                                    + "'", e));
                        }
                    } else
                        for (LoadedProject proj : loadedProjects) {
                            // Each module project gets 95 of its 100 units for the partial load. A
                            // failing load is recorded in the multi-status and does not stop the
                            // other loads or the later steps.
                            SubMonitor subSub = sub.newChild(95);
                            String projName = proj.project.getName();
                            try {
                                proj.load(subSub, true);
                            } catch (Throwable e) {
                                mStatus.merge(Activator.createErrorStatus("Failed loading project '" + projName + "'", e));
                            }
                        }

                    /* Resolve reference for Java code context */
                    for (JavaProject jProj : javaProjects) {
                        // Each Java project is opened and validated without forcing, and it
                        // accounts for one unit.
                        javaManager.onOpen(jProj.getProject(), sub);
                        jProj.doValidateReferences(false);
                        sub.worked(1);
                    }

                    /* Then fully validate all references for our model */
                    for (LoadedProject proj : loadedProjects) {
                        // This runs only after every model is loaded and every Java project is
                        // opened, so references that cross projects can resolve against complete
                        // models. The 5 units finish each project's 100.
                        proj.model.resolveAllReferences();
                        sub.worked(5);
                    }

                    sub.setTaskName("Please wait...");
                    // The PROJECT_OPEN commit is requested only when module projects exist.
                    // scheduleRefactoringCommit still drops it unless some model's commit flags
                    // include that bit.
                    if (loadedCount > 0)
                        onProjectOperation(RefactoringOperation.PROJECT_OPEN);
                    FlagProperty.refreshAllViewers();
                    return mStatus;
                } finally {
                    // The listener is installed in finally so changes are observed after a failed
                    // or cancelled load too. Changes that happened while this job ran were never
                    // delivered to this listener.
                    ResourcesPlugin.getWorkspace().addResourceChangeListener(ProjectManager.this,
                            IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE
                                    | IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
                    onBuildEnd(null);
                    // startingUp is cleared and onDone is called only after onBuildEnd, so
                    // validation queued during the load has already been handed to scheduling.
                    startingUp = false;
                    onDone.run();
                    monitor.done();
                }
            }
        };
        {
            // When a startup rescheduler is running, the job is passed to it through
            // addExceptionJob before being scheduled.
            StartupJobRescheduler srd = StartupJobRescheduler.getRunnningInstance();
            if (srd != null)
                srd.addExceptionJob(job);
        }
        // Running under the workspace build rule keeps the load from overlapping a workspace
        // build.
        job.setRule(workspace.getRuleFactory().buildRule());
        job.setUser(true);
        job.setPriority(Job.SHORT);
        job.schedule();
    }

    public void onPluginRegistered(String pluginId) {
    }

    /**
     * Returns the shared live map itself, not a copy, typed as Object.
     */
    Object getProjectMap() {
        return projects;
    }

    /**
     * If a LoadedProject already exists under this name, it is kept and the given model is
     * ignored. The first registration into an empty map starts SyncState.
     */
    void registerProject(IProject project, ModuleModel model) {
        String name = project.getName();
        LoadedProject existent = projects.get(name);
        if (existent == null) {
            if (projects.isEmpty())
                SyncState.start();
            LoadedProject load = new LoadedProject(project, model);
            projects.put(name, load);
        }
    }

    /**
     * Load and register Eclipse project on anticipation that it is a
     * Module Designer project.
     * @param project
     * @return <code>null</code> is not a Module Designer project
     */
    private LoadedProject loadModuleProject(IProject project) {
        // A failed nature check ends up in the catch below and is treated as not being a module
        // project.
        try {
            if (!ModuleNature.hasModuleNature(project))
                return null;
            String name = project.getName();
            // Returns the existing entry for an already registered project, so repeated calls
            // never create a second LoadedProject.
            LoadedProject loaded = projects.get(name);
            if (loaded == null) {
                boolean startJavaSync = false;
                // When ModuleModel.from returns null, nothing is registered and null is returned.
                ModuleModel model = ModuleModel.from(project);
                if (model != null)
                    synchronized (projects) {
                        // Re-checked under the map lock so that two concurrent callers register
                        // one entry. Emptiness is tested under the same lock, so only the call
                        // that fills an empty map starts SyncState, and it does so after releasing
                        // the lock.
                        loaded = projects.get(name);
                        if (loaded == null) {
                            startJavaSync = projects.isEmpty();
                            loaded = new LoadedProject(project, model);
                            projects.put(name, loaded);
                        }
                    }
                if (startJavaSync)
                    SyncState.start();
            }
            return loaded;
        } catch (Throwable t) {
            ILog.FINEST(ProjectManager.class, "Project " + project.getName() + " couldn't be checked for nature", t);
        }
        return null;
    }

    public ModuleModel getFirstModuleModelProject() {
        // "First" follows the map's iteration order, which is not registration order.
        return projects.isEmpty() ? null : projects.values().iterator().next().model;
    }

    public String[] getLoadedModuleProjects() {
        return projects.keySet().toArray(new String[projects.size()]);
    }

    /**
     * The copy is taken under the map lock. The models are then copied out from the last index
     * down to zero, in the same order as the snapshot.
     */
    public ModuleModel[] getLoadedModuleModels() {
        LoadedProject[] copy;
        synchronized (projects) {
            copy = projects.values().toArray(new LoadedProject[projects.size()]);
        }
        int i = copy.length;
        ModuleModel[] res = new ModuleModel[i];
        while (--i >= 0)
            res[i] = copy[i].model;
        return res;
    }

    /**
     * Returns the first model, in map iteration order, whose class path contains the resource, or
     * null if none does. The map lock is held while the models are asked.
     */
    public ModuleModel isOnClassPath(IResource resource) {
        synchronized (projects) {
            for (LoadedProject project : projects.values()) {
                if (project.model.isOnClassPath(resource))
                    return project.model;
            }
            return null;
        }
    }

    public ModuleModel[] getOnClassPathModules(IResource resource) {
        ArrayList<ModuleModel> result = new ArrayList<>();
        synchronized (projects) {
            for (LoadedProject project : projects.values()) {
                if (project.model.isOnClassPath(resource))
                    result.add(project.model);
            }
        }
        // Returns null rather than an empty array when no model matches.
        return result.isEmpty() ? null : result.toArray(new ModuleModel[result.size()]);
    }

    public IProject getProject(String name) {
        // The workspace root returns a handle even for a project that does not exist. Only an open
        // project is returned, so a missing or closed project gives null.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project != null && project.isOpen())
            return project;
        return null;
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        // The depth counter stays raised for the whole event. While it is above zero, no
        // validation job is created, and one about to run goes to sleep. The finally call lowers
        // the counter, wakes a sleeping job and schedules any pending validation.
        onWorkspaceModification(true);
        try {
            switch (event.getType()) {
                case IResourceChangeEvent.POST_CHANGE:
                    // While a renamed project is being reopened, POST_CHANGE deltas are skipped
                    // entirely until LoadedProject.load clears the flag. The delta is visited
                    // against a copy of the map, so a project registered during the visit is not
                    // looked up for file deltas in that same visit.
                    if (!renameReopening) {
                        Map<String, LoadedProject> projects = new HashMap<>(ProjectManager.this.projects);
                        visitDelta(event.getDelta(), projects);
                    }
                    break;
                case IResourceChangeEvent.PRE_DELETE: {
                    // PRE_DELETE carries the project about to be deleted as its resource. Its
                    // model is disposed before the Java manager is told the project closed.
                    IProject project = (IProject) event.getResource();
                    removeProject(project);
                    JavaManager.getInstance().onClose(project);
                    break;
                }

                case IResourceChangeEvent.PRE_BUILD:
                    // PRE_BUILD and POST_BUILD bracket a workspace build. The counter lives under
                    // the pendingValidations lock, like the other scheduling state.
                    synchronized (pendingValidations) {
                        buildDepth++;
                    }
                    SyncState.buildStarted();
                    break;

                case IResourceChangeEvent.POST_BUILD:
                    synchronized (pendingValidations) {
                        buildDepth--;
                    }
                    // Runs the validation requests that were queued while the build held the depth
                    // counter above zero.
                    scheduleReferenceValidation();
                    break;
            }
        } catch (Throwable t) {
            // Failures are logged and not rethrown, so one failing handler does not abort listener
            // notification.
            ILog.SEVERE(ProjectManager.this.getClass(), "Failed processing resourceChanged", t);
        } finally {
            onWorkspaceModification(false);
        }
    }

    /**
     * Returns false, and does nothing else, when the project was not registered. The model
     * disposal and the editor closing are guarded separately so that one failing does not skip the
     * other. The entry is removed before the PROJECT_CLOSE commit is requested, so its model's
     * commit flags no longer count toward interest.
     */
    private boolean removeProject(IProject project) {
        LoadedProject removed = projects.remove(project.getName());
        if (removed == null)
            return false;
        // SyncState runs only while at least one module project is registered.
        if (projects.isEmpty())
            SyncState.stop();
        ILog.INFO(ProjectManager.this.getClass(), "Closing IIZI Module project \"" + project.getName() + "\"");
        ModuleModel model = removed.model;
        try {
            if (model != null)
                model.dispose2();
        } catch (Throwable t) {
            ILog.SEVERE(ProjectManager.class, "Failed removeProject.model.dispose: " + project.getName(), t);
        }
        try {
            PropEditorPart.onCloseProject(project);
        } catch (Throwable t) {
            ILog.SEVERE(ProjectManager.class, "Failed removeProject.PropEditorPart.onCloseProject: " + project.getName(), t);
        }
        triggerReferenceValidationAllProjects();
        onProjectOperation(RefactoringOperation.PROJECT_CLOSE);
        return true;
    }

    public boolean isRegistered(IProject project) {
        // True only for a non-null project whose name is currently registered.
        if ((project != null) && (projects.get(project.getName()) != null))
            return true;
        return false;
    }

    public boolean isRegistered(String projectName) {
        if ((projectName != null) && (projects.get(projectName) != null))
            return true;
        return false;
    }

    public ModuleModel getModuleModel(String projectName) {
        LoadedProject load = projects.get(projectName);
        return load != null ? load.model : null;
    }

    public void onWorkspaceChange(RefactoringOperation operation) {
        // The bits gathered here are committed once after the delta visit. visitDelta clears this
        // field when it starts, so bits set before a visit begins are dropped at that point.
        pendingOperations |= operation.bitValue;
    }

    private int pendingOperations;

    private void visitDelta(final IResourceDelta delta, final Map<String, LoadedProject> projects) {
        // Models that received file deltas are collected so each is flushed once after the visit,
        // however many of its resources changed.
        pendingOperations = 0;
        final JavaManager javaManager = JavaManager.getInstance();
        final HashSet<ModuleModel> models = new HashSet<>();
        final HashSet<IResource> changedResources = new HashSet<>();
        try {
            // The Java manager sees every visited delta first. A project delta goes to
            // handleProjectDelta, whose result decides whether its children are visited, and it is
            // also passed to PluginManager. A file or folder not claimed by the Java manager is
            // routed to the model of its registered, fully loaded project. A CoreException from
            // accept is ignored, and the models collected up to then are still flushed.
            delta.accept(new IResourceDeltaVisitor() {

                @Override
                public boolean visit(IResourceDelta delta) {
                    boolean handledByJavaMgr = javaManager.visitResource(delta);

                    IResource resource = delta.getResource();
                    if (resource instanceof IProject) {
                        IProject project = (IProject) resource;
                        boolean handleChildren = ProjectManager.this.handleProjectDelta(project, delta);
                        PluginManager.onProjectChanged(delta);
                        return handleChildren;
                    }

                    /* Resources handled by the Java manager are not visited further */
                    if (handledByJavaMgr)
                        return false;

                    // Resources that are neither files nor folders, such as the workspace root,
                    // only pass through so the visit can reach the projects below them.
                    if (!(resource instanceof IFile) && !(resource instanceof IFolder))
                        return true;

                    int kind = delta.getKind();
                    // Other delta kinds are not routed to a model, but their children are still
                    // visited.
                    if (kind != IResourceDelta.ADDED && kind != IResourceDelta.REMOVED
                            && kind != IResourceDelta.CHANGED)
                        return true;

                    IProject project = resource.getProject();
                    if (project != null) {
                        LoadedProject loaded = projects.get(project.getName());
                        if (loaded != null) {
                            ModuleModel model = loaded.model;
                            // A model that is still loading receives no deltas. Its resources are
                            // pruned here, and the model is not flushed.
                            if (model.hasCompletedLoading()) {
                                models.add(model);
                                return model.processResourceDelta(delta, changedResources);
                            }
                        }
                    }
                    return false;
                }
            });
        } catch (CoreException e) {
            /* Ignored */
        }

        /* Flush any resolution of un-committed changes */
        for (ModuleModel model : models) {
            // A model can already be disposed at this point, for example when its project was
            // closed within the same delta.
            if (model.isDisposed())
                continue;
            model.flushReferenceValidation();
        }

        /* Schedule a refactoring commit for the operations collected while visiting */
        if (pendingOperations != 0)
            scheduleRefactoringCommit(pendingOperations);

        // Both checks run only when assertions are enabled. A false result throws an
        // AssertionError, which is printed here instead of interrupting event handling.
        try {
            assert validateProjects(projects) : "validateProjects failed";
            assert validateWorkspaceFiles() : "validateWorkspaceFiles failed";
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    /**
     * A project passes when it has no model or its model validates. The first failing project is
     * printed, and the check stops there.
     */
    private boolean validateProjects(Map<String, LoadedProject> projects) {
        for (LoadedProject proj : projects.values()) {
            if (proj.model == null || proj.model.validatePropertiesAgainstResources())
                continue;
            System.err.println(" - Project: " + proj.project.getName() + " failed validation");
            return false;
        }
        return true;
    }

    /**
     * Returning false from visit only prunes descent into a resource, so a resource that fails
     * DesignerProp validation does not make this method return false. Only a CoreException from
     * the walk does.
     */
    public boolean validateWorkspaceFiles() {
        try {
            ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor() {

                @Override
                public boolean visit(IResource resource) throws CoreException {
                    if (!resource.exists())
                        return false;
                    IProject project = resource.getProject();
                    if (project == null || !project.isOpen())
                        return false;
                    // Resources still under the name a project was renamed from are skipped until
                    // the reopened project is loaded.
                    if (project.getName().equals(renamedFromName))
                        return false;
                    DesignerProp prop = DesignerProp.getInstance(resource);
                    if (prop != null && !prop.validateResouce(resource))
                        return false;
                    return true;
                }
            });
        } catch (CoreException e) {
            System.err.println("validateWorkspaceFiles error: " + Utilities.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * The cases are checked in this order. A closed project is removed. A newly added, open module
     * project only records rename information. An open module project is registered and loaded. A
     * project that is neither but was just added or opened gets a deferred Java load if it has a
     * Java nature. Children are visited only for a registered project whose model has finished
     * loading.
     */
    private boolean handleProjectDelta(IProject project, final IResourceDelta delta) {

        final String name = project.getName();
        final int kind = delta.getKind();
        final int flags = delta.getFlags();

        if (!project.isOpen()) {
            removeProject(project);
            JavaManager.getInstance().onClose(project);
            return false;
        }

        // "loaded" becomes true for registered projects and for projects with the module nature. A
        // failed nature check leaves it false.
        boolean loaded = projects.get(name) != null;
        if (!loaded)
            try {
                loaded = ModuleNature.hasModuleNature(project);
            } catch (Throwable t) {
                /* No problem, any exception indicates that the project is not loaded (can't verify nature) */
            }

        /* Project added */
        if (kind == IResourceDelta.ADDED && (flags & IResourceDelta.OPEN) != 0 && loaded) {
            // Content is not processed for an added, opened module project. When it was moved from
            // another name, both names are kept. For example, renaming "alpha" to "beta" gives an
            // ADDED delta with a moved-from path ending in "alpha", so the from-name is "alpha"
            // and the to-name is "beta".
            IPath oldPath = delta.getMovedFromPath();
            if (oldPath != null) {
                String oldName = oldPath.lastSegment();
                if (!oldName.equals(name)) {
                    /*
                     * Renamed, detect duplicated delta until IIZI project is
                     * open
                     */
                    renamedToName = name;
                    renamedFromName = oldName;
                }
            }
            /* No need to process content */
            return false;
        }

        // A module-natured project without the module folder is neither registered nor descended
        // into.
        if (loaded && project.isOpen()) {
            if (!project.getFolder("iiziModule").exists())
                return false;
            synchronized (projects) {
                /* Must recheck when synchronized */
                LoadedProject load = projects.get(name);
                // An already registered project has its children visited only once its model has
                // finished loading.
                if (load != null)
                    return load.model != null ? load.model.hasCompletedLoading() : false;

                if (projects.isEmpty())
                    SyncState.start();

                /* IIZI Module project opened or reopened */
                ModuleModel imp = null;
                // A nature that is missing or of another type leaves imp null through the caught
                // exception, and nothing is registered. SyncState may already have been started
                // above even so.
                try {
                    imp = ((ModuleNature) project.getNature("com.zaltenex.modulenature")).getModel();
                } catch (Exception e) {
                    /* No problem as long as it's handled with nature it won't be registered */
                }

                if (imp != null) {
                    /* Create LoadedProject to keep additional properties on it */
                    load = new LoadedProject(project, imp);
                    // The rename check compares against the to-name recorded by the earlier ADDED
                    // delta for the same project.
                    projects.put(project.getName(), load);

                    /* A re-opening of a renamed project? */
                    if (renamedFromName != null && name.equals(renamedToName)) {
                        // The load is moved to a job because it cleans and rebuilds the project.
                        // Until that job finishes, renameReopening keeps POST_CHANGE deltas from
                        // being processed. The pending rename on the LoadedProject makes that load
                        // a full one that also refactors references to the old name.
                        ILog.INFO(ProjectManager.this.getClass(), "Reopening project \"" + name
                                + "\", renamed from \"" + renamedFromName + "\"");
                        load.pendingRename = renamedFromName;
                        renameReopening = true;
                        renamedToName = renamedFromName = null;

                        scheduleModuleRenameLoad(load);
                        return false;
                    }

                    ILog.INFO(ProjectManager.this.getClass(), "Opening IIZI Module Project \"" + name + "\"");
                    try {
                        // This is a full, non-partial load done synchronously while the map lock
                        // is held. A failure is logged, and the project stays registered.
                        load.load(new NullProgressMonitor(), false);
                    } catch (CoreException e) {
                        ILog.SEVERE(ProjectManager.this.getClass(), "Failed loading project \"" + name + "\"", e);
                    }
                }
            }
            return false;
        }

        // Reached for projects not recognized as module projects. A Java project's load is
        // deferred to a job because the project may still be opening while this delta is
        // delivered.
        if (kind == IResourceDelta.ADDED || (flags & IResourceDelta.OPEN) != 0) {
            /* Project being opened. If it has Java Nature, handle subsequently to let project opening complete */
            boolean hasJavaNature = false;
            try {
                hasJavaNature = JavaHelper.hasJavaNature(project);
            } catch (CoreException e) {
                /*
                 * Ignore since we don't know if there's a java nature
                 */
            }
            if (hasJavaNature)
                scheduleJavaProjectLoad(project);
        }
        return false;
    }

    public ModuleModel getModuleModel(IResource resource) {
        // A project resolves to its own model, and any other resource resolves to the model of its
        // project. A null resource gives null.
        return resource != null
                ? getModuleModel(resource instanceof IProject ? (IProject) resource : resource.getProject())
                : null;
    }

    /**
     * Walks up the parent chain until a file, folder or module root container yields a non-null
     * model. Null is returned when the chain ends without one.
     */
    public ModuleModel getModuleModel(GProp<?> prop) {
        ModuleModel res = null;
        while ((prop != null) && (res == null)) {
            if (prop instanceof FilePropCnr)
                res = ((FilePropCnr) prop).getDesigner().getModel();
            else if (prop instanceof FolderPropCnr)
                res = ((FolderPropCnr) prop).getDesigner().getModel();
            else if (prop instanceof ModuleRootPropCnr)
                res = ((ModuleRootPropCnr) prop).getModel();
            prop = (GProp<?>) prop.getParent();
        }
        return res;
    }

    public ModuleModel getModuleModel(IProject project) {
        if (project != null) {
            LoadedProject load = projects.get(project.getName());
            if (load != null)
                return load.model;
        }
        return null;
    }

    /**
     * Calls must be paired with onBuildEnd. Because the depth is raised before the validation
     * request for the project is queued (null meaning every open Java project), that request waits
     * until the matching onBuildEnd.
     */
    public void onBuildStart(IProject project) {
        synchronized (pendingValidations) {
            ++buildDepth;
        }
        triggerReferenceValidation(project, false, false);
    }

    /**
     * The decrement stops at zero, so an unpaired call cannot make the depth negative. Once the
     * depth is zero again, the queued validation can be scheduled.
     */
    public void onBuildEnd(IProject project) {
        synchronized (pendingValidations) {
            if (buildDepth > 0)
                --buildDepth;
        }
        scheduleReferenceValidation();
    }

    /**
     * A begin call only increments the counter. An end call decrements it without going below
     * zero, reads the current validation job under the lock, and then, outside the lock, wakes it
     * if it is sleeping and schedules a new job if none exists.
     */
    private void onWorkspaceModification(boolean begin) {
        Job job;
        synchronized (pendingValidations) {
            if (begin) {
                ++workspaceChangeDepth;
                return;
            }
            if (workspaceChangeDepth > 0)
                --workspaceChangeDepth;
            job = validationJob;
        }
        // A woken job passes through aboutToRun again, so it sleeps again if another workspace
        // modification is in progress.
        if (job != null && job.getState() == Job.SLEEPING)
            job.wakeUp(); // Retrigger asserting JobChangeListener.aboutToRun
        scheduleReferenceValidation();
    }

    public boolean isProcessingWorkspaceModifications() {
        synchronized (pendingValidations) {
            return workspaceChangeDepth > 0;
        }
    }

    // ---------------------------------------

    private int buildDepth, workspaceChangeDepth;
    /**
     * Also serves as the lock for the two depth counters and validationJob. Keyed by project name,
     * so each project has at most one queued request. Insertion order makes requests run
     * first-queued first.
     */
    private final LinkedHashMap<String, ValidationRequest> pendingValidations = new LinkedHashMap<>();
    /**
     * Holds at most one validation job at a time. It is cleared by the listener when the job is
     * done, or stays unset when scheduling is blocked.
     */
    private Job validationJob;
    private final JobChangeAdapter validationJobListener = new JobChangeAdapter() {

        @Override
        public void aboutToRun(IJobChangeEvent event) {
            // Only workspace modifications put the job to sleep here. A build that starts after
            // the job was scheduled does not.
            if (isProcessingWorkspaceModifications())
                event.getJob().sleep();
        }

        @Override
        public void done(IJobChangeEvent event) {
            Job job = event.getJob();
            synchronized (pendingValidations) {
                // The identity check keeps a finishing older job from clearing the reference to a
                // newer one.
                if (job == validationJob)
                    validationJob = null;
            }
        }
    };

    /**
     * force is set once any trigger for the project asks for it. It is then passed to
     * resolveRootReferences or doValidateReferences.
     */
    private static class ValidationRequest {

        private IProject project;
        private boolean force;
    }

    public void triggerReferenceValidationAllProjects() {
        triggerReferenceValidation(null, false, false);
    }

    /**
     * Restricts the request to open Java projects that are not registered as module projects.
     */
    public void triggerReferenceValidationAllJavaProjects() {
        triggerReferenceValidation(null, true, false);
    }

    /**
     * Ignored while Startup reports startup in progress. A null project expands to each open
     * Java-natured project, and projects without a Java nature, or whose nature cannot be read,
     * are ignored. A job is scheduled only when the queue was empty. A non-empty queue is left to
     * a job already scheduled, or to a later schedule call such as the one at the end of a build
     * or workspace change.
     */
    public void triggerReferenceValidation(IProject project, final boolean onlyUnregistered, boolean forceInit) {
        if (Startup.isStartingUp())
            return;
        if (project == null) {
            for (final IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                if (!prj.isOpen())
                    continue;
                boolean isJava = false;
                try {
                    isJava = JavaHelper.hasJavaNature(prj);
                } catch (CoreException e) {
                    /* Just ignore, we don't know if it is a Java or IIZI project */
                }
                if (isJava)
                    triggerReferenceValidation(prj, onlyUnregistered, forceInit);
            }
            return;
        }
        try {
            if (!JavaHelper.hasJavaNature(project))
                return;
        } catch (CoreException e) {
            /* Error checking the nature -- ignore the request */
            return;
        }
        if (onlyUnregistered && isRegistered(project))
            return;
        boolean scheduleNow = false;
        final String projectName = project.getName();
        synchronized (pendingValidations) {
            ValidationRequest req = pendingValidations.get(projectName);
            // A duplicate request only ever upgrades force from false to true. Without forceInit,
            // the existing request is left unchanged by the empty else.
            if (req != null)
                if (forceInit)
                    req.force = true;
                else; /* Existing request and no force init */
            else {
                scheduleNow = pendingValidations.isEmpty();
                req = new ValidationRequest();
                req.project = project;
                req.force = forceInit;
                pendingValidations.put(projectName, req);
            }
        }
        if (scheduleNow)
            scheduleReferenceValidation();
    }

    /**
     * A job is created only when none exists, no build or workspace change is in progress, and
     * requests are waiting. It is started outside the lock after 100 ms, at decorate priority,
     * with no scheduling rule, so it does not wait for workspace locks.
     */
    private void scheduleReferenceValidation() {
        Job job;
        synchronized (pendingValidations) {
            if (validationJob != null || buildDepth > 0 || workspaceChangeDepth > 0 || pendingValidations.isEmpty())
                return;
            validationJob = job = new ReferenceValidationJob();
        }
        job.setRule(null);
        job.setPriority(Job.DECORATE);
        job.addJobChangeListener(validationJobListener);
        job.schedule(100);
    }

    /**
     * Inner class extending Job to perform Java reference validations
     */
    private class ReferenceValidationJob extends Job {

        /**
         * Set both by Job.cancel through canceling and by the progress adapter's cancel, and
         * reported by the adapter's isCanceled.
         */
        private boolean canceled;

        private ReferenceValidationJob() {
            super("IIZI Module projects reference validation");
        }

        @Override
        protected void canceling() {
            canceled = true;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            PropProgressMonitorAdapter moni = new PropProgressMonitorAdapter(monitor, "Validate references", 1000) {

                @Override
                public boolean isCanceled() {
                    return canceled;
                }

                @Override
                public void cancel() {
                    canceled = true;
                    ReferenceValidationJob.this.cancel();
                }
            };
            // OK when the queue was drained, and CANCEL when cancellation stopped the loop first.
            if (runReferenceValidation(monitor, moni))
                return Status.OK_STATUS;
            return Status.CANCEL_STATUS;
        }

        @Override
        public boolean belongsTo(Object family) {
            // The job also matches a family named by its own title string, so callers can find it
            // with that string.
            return "IIZI Module projects reference validation".equals(family) ? true : super.belongsTo(family);
        }
    }

    /**
     * Requests are removed one at a time from the head under the lock and processed outside it, so
     * new requests can be queued meanwhile and are handled by this same run. A module project
     * resolves its root references, and any other open project is validated as a Java project.
     * Closed projects are dropped. On cancellation the remaining requests stay queued, and the
     * finally block always clears the Java helper's thread cache.
     */
    private boolean runReferenceValidation(IProgressMonitor monitor, IPropProgressMonitor moni) {
        monitor.beginTask("Validating references", pendingValidations.size());
        boolean res = false;
        try {
            while (!monitor.isCanceled()) {
                ValidationRequest req;
                synchronized (pendingValidations) {
                    if (pendingValidations.isEmpty())
                        return (res = true);
                    Iterator<ValidationRequest> it = pendingValidations.values().iterator();
                    req = it.next();
                    it.remove();
                }
                if (req.project.isOpen()) {
                    ModuleModel model = getModuleModel(req.project.getName());
                    if (model != null && !model.isDisposed()) {
                        model.resolveRootReferences(req.force);
                    } else {
                        JavaProject javaPrj = JavaManager.getInstance().getJavaProject(req.project);
                        if (javaPrj != null)
                            javaPrj.doValidateReferences(req.force);
                    }
                }
                monitor.worked(1);
            }
        } finally {
            JavaHelper.clearThreadCache();
            monitor.done();
        }
        return res;
    }

    // ---------------------------------------

    private void scheduleJavaProjectLoad(final IProject project) {
        /* Schedule Java project reference resolution */
        Job job = new Job("Load Java project '" + project.getName() + "' state") {

            @Override
            public boolean belongsTo(Object family) {
                return PROJECT_JOBS.equals(family);
            }

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // The open is bracketed by onBuildStart and onBuildEnd for this project, so the
                // validation request queued by onBuildStart waits until the open completes and is
                // then scheduled. A failure is returned as an error status, not thrown.
                monitor.beginTask("Loading Java project state", 1);
                onBuildStart(project);
                try {
                    JavaManager.getInstance().onOpen(project, monitor);
                    return Status.OK_STATUS;
                } catch (Throwable t) {
                    return new Status(Status.ERROR, "com.zaltenex", "Load Java project '" + project.getName()
                            + "' state failed", t);
                } finally {
                    onBuildEnd(project);
                    monitor.done();
                }
            }
        };
        {
            StartupJobRescheduler srd = StartupJobRescheduler.getRunnningInstance();
            if (srd != null)
                srd.addExceptionJob(job);
        }
        // Runs under the build rule, so the load does not overlap a workspace build.
        job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
        job.setPriority(Job.SHORT);
        job.setUser(true);
        job.schedule();
    }

    // ---------------------------------------

    private boolean renameReopening;
    /**
     * Set from the ADDED delta of a moved project and cleared when the reopened project is
     * registered.
     */
    private String renamedFromName, renamedToName;

    /**
     * Every loaded model is told that projName became newName. One log line is written, and only
     * when at least one model exists. A PROJECT_RENAME commit is then requested.
     */
    private void refactorProjectRename(String newName, String projName) {
        boolean log = true;
        for (String otherProjName : getLoadedModuleProjects()) {
            ModuleModel model = getModuleModel(otherProjName);
            if (model != null) {
                if (log) {
                    log = false;
                    ILog.INFO(ProjectManager.this.getClass(), "Refactoring project '" + newName
                            + "' rename from '" + projName + "'");
                }
                model.onProjectNameChanged(newName, projName);
            }
        }
        onProjectOperation(RefactoringOperation.PROJECT_RENAME);
    }

    // ---------------------------------------

    private void scheduleModuleRenameLoad(final LoadedProject project) {
        Job job = new Job("Load IIZI Module project '" + project.project.getName() + "' for rename operations") {

            @Override
            public boolean belongsTo(Object family) {
                return PROJECT_JOBS.equals(family);
            }

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // The LoadedProject carries a pending rename, so this load ends up full. It cleans
                // and rebuilds the project, refactors the old name and resolves all references.
                monitor.beginTask("Loading IIZI Module project for rename operations", 1);
                onBuildStart(project.project);
                try {
                    project.load(monitor, false);
                    return Status.OK_STATUS;
                } catch (Throwable t) {
                    return new Status(Status.ERROR, "com.zaltenex",
                            "Load IIZI Module project '" + project.project.getName()
                                    + "' for rename operations failed", t);
                } finally {
                    onBuildEnd(project.project);
                    monitor.done();
                }
            }
        };
        {
            StartupJobRescheduler srd = StartupJobRescheduler.getRunnningInstance();
            if (srd != null)
                srd.addExceptionJob(job);
        }
        job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
        job.setPriority(Job.SHORT);
        job.setUser(true);
        job.schedule();
    }

    // ----------------------------------------------------------------------------------

    void onProjectOperation(RefactoringOperation op) {
        // Converts the operation to its bit and hands it to the debounced commit.
        scheduleRefactoringCommit(op.bitValue);
    }

    /**
     * pendingRefactorOps and refactorCommitJob are guarded by this manager's own monitor.
     */
    private int pendingRefactorOps;
    private RefactorCommitJob refactorCommitJob;
    /**
     * Runs on the UI thread. Any failure is logged so it does not propagate into the display's
     * event loop.
     */
    private final Runnable commitRefactoringTask = new Runnable() {

        @Override
        public void run() {
            try {
                commitRefactoring();
            } catch (Throwable t) {
                ILog.SEVERE(ProjectManager.class, "Failed commitRefactoring", t);
            }
        }
    };

    /**
     * Delays the commit until the operations stop changing. If the pending bits differ from what
     * the job last saw, it records them, sleeps, and is woken after another second. For example, a
     * job created with bits 0b01 that sees 0b11 just before running waits one more second, and
     * then runs if nothing new arrived.
     */
    private final JobChangeAdapter refactorCommitListener = new JobChangeAdapter() {

        @Override
        public void aboutToRun(IJobChangeEvent event) {
            synchronized (ProjectManager.this) {
                if (event.getJob() == refactorCommitJob) {
                    if (refactorCommitJob.lastSeenOps != pendingRefactorOps) {
                        refactorCommitJob.lastSeenOps = pendingRefactorOps;
                        refactorCommitJob.sleep();
                        refactorCommitJob.wakeUp(1000L);
                    }
                }
            }
        }

        // Clears the reference only when it still points to the finishing job.
        public void done(IJobChangeEvent event) {
            synchronized (ProjectManager.this) {
                if (event.getJob() == refactorCommitJob)
                    refactorCommitJob = null;
            }
        }
    };

    /**
     * Schedules itself one second after creation. It is constructed only under this manager's
     * monitor, so the initial snapshot of the pending bits is consistent.
     */
    private class RefactorCommitJob extends Job {

        private int lastSeenOps;

        private RefactorCommitJob() {
            super("Refactoring commit");
            lastSeenOps = pendingRefactorOps;
            setPriority(Job.SHORT);
            addJobChangeListener(refactorCommitListener);
            schedule(1000L);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // The job only posts the commit to the UI thread and finishes at once. Operations
            // arriving before the commit runs are taken by that commit.
            PlatformUI.getWorkbench().getDisplay().asyncExec(commitRefactoringTask);
            return Status.OK_STATUS;
        }
    }

    /**
     * Operations no loaded model declares interest in are dropped. Of the rest, bits that are
     * already pending change nothing. For example, with 0b0101 pending, a request for 0b0100
     * returns early, while a request for 0b0010 makes the pending bits 0b0111 and creates a job if
     * none exists.
     */
    void scheduleRefactoringCommit(int ops) {
        int interest = 0;

        /* Check if the current refactoring operation is of interest to some of the loaded projects */
        synchronized (projects) {
            for (LoadedProject lp : projects.values())
                interest |= lp.model.getCommitRefactoringFlags();
        }
        if ((ops & interest) == 0)
            return;

        synchronized (this) {
            /* Compute whether there's any new interest in new operations, if not, nothing to do */
            if ((ops | pendingRefactorOps) == pendingRefactorOps)
                return;
            // Accumulating bits in one mask lets a single commit cover every operation requested
            // during the quiet period.
            pendingRefactorOps |= ops;
            if (refactorCommitJob != null)
                return;

            refactorCommitJob = new RefactorCommitJob();
        }
    }

    /**
     * The bits are taken and reset under the monitor, so operations arriving afterward start a new
     * cycle. Every loaded model receives the whole accumulated mask, including bits it declared no
     * interest in.
     */
    private void commitRefactoring() {
        int ops;
        synchronized (this) {
            ops = pendingRefactorOps;
            pendingRefactorOps = 0;
            refactorCommitJob = null;
        }
        /* Fire the commit to all loaded projects */
        for (String projectName : getLoadedModuleProjects()) {
            ModuleModel model = getModuleModel(projectName);
            if (model != null)
                model.fireCommitRefactoring(ops);
        }
    }

    /**
     * Pairs a project handle with its model and carries the name a renamed project had before it
     * was reopened.
     */
    private class LoadedProject {

        private final IProject project;
        private final ModuleModel model;

        private String pendingRename;

        private LoadedProject(IProject project, ModuleModel model) {
            this.project = project;
            this.model = model;
        }

        /**
         * Throws an INFO-severity CoreException when there is no model or the project's basic
         * resources are missing. The load is bracketed by onBuildStart and onBuildEnd, and the
         * flag ensures onBuildEnd runs exactly once: on the normal path before validation is
         * triggered, or in finally when an exception comes first. A partial load, as used at
         * startup, triggers neither validation nor the PROJECT_OPEN commit, since startup does
         * both afterward.
         */
        private void load(IProgressMonitor monitor, boolean partial) throws CoreException {
            String projectName = project.getName();
            if (model == null)
                throw new CoreException(new Status(Status.INFO, "com.zaltenex",
                        "Project '" + projectName + "' is not of IIZI Module Nature"));
            else if (!model.validateProjectResourcePresence())
                throw new CoreException(new Status(Status.INFO, "com.zaltenex",
                        "Project '" + projectName + "' is not validating basic presence of its resources"));

            final String fromProjectName = pendingRename;
            // A pending rename always forces a full load.
            if (fromProjectName != null)
                partial = false;

            ProjectManager.this.onBuildStart(project);
            boolean finallyEndCalled = true;
            try {
                model.load(monitor, partial);
                // Clean and full builds run before the name refactoring. pendingRename is cleared
                // first, so even a failing refactor leaves no rename pending.
                if (fromProjectName != null) {

                    /* First do a project clean */
                    project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
                    project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);

                    /* Clear buffered rename info from project renaming */
                    pendingRename = null;
                    refactorProjectRename(projectName, fromProjectName);

                    /* Fully initialize references since we skipped it while loading */
                    model.resolveRootReferences(true);
                    // Clearing this flag resumes POST_CHANGE delta processing in resourceChanged.
                    // If the load throws before this point, the finally block clears the flag.
                    renameReopening = false;
                }
                finallyEndCalled = false;
                ProjectManager.this.onBuildEnd(project);

                if (!partial) {
                    // Other projects may reference this one, so every Java project is queued for
                    // validation, not just this one.
                    triggerReferenceValidationAllProjects();
                    onProjectOperation(RefactoringOperation.PROJECT_OPEN);
                }
            } finally {
                if (finallyEndCalled)
                    ProjectManager.this.onBuildEnd(project);
                // Clears the flag on every path, including exceptions, so POST_CHANGE delta
                // processing resumes even after a failed rename load.
                if (fromProjectName != null)
                    renameReopening = false;
            }
        }
    }

}
