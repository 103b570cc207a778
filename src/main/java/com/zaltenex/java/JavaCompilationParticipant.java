/*
 * Hooks Eclipse JDT builds, cleans and reconciles into the JavaManager. Each of these callbacks
 * first calls holdOperation, which waits up to one minute while startup project loading runs.
 * aboutToBuild and buildFinished bracket ProjectManager build start and end per project, with the
 * building set pairing the two. buildStarting collects the parsed source for each compiled file,
 * then feeds it an AST with resolved bindings. isActive confines participation to known projects
 * whose parse is pending.
 */
package com.zaltenex.java;

import com.zaltenex.Startup;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.BuildContext;
import org.eclipse.jdt.core.compiler.CompilationParticipant;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class JavaCompilationParticipant extends CompilationParticipant {
    /**
     * Projects between aboutToBuild and buildFinished, held in a concurrent key set.
     */
    private final Set<IProject> building = ConcurrentHashMap.newKeySet();

    /**
     * isStartingUp registers a callback that wakes the lock when startup ends. Only if startup is
     * still running does the caller block, for at most 60,000 ms; an interruption simply ends the
     * wait early.
     */
    public static void holdOperation(String reason) {
        final Object lock = new Object();
        if (Startup.isStartingUp(() -> {
            synchronized (lock) {
                lock.notifyAll();
            }
        })) {
            ILog.INFO(JavaCompilationParticipant.class, "Pausing " + reason + " during startup project loading");

            synchronized (lock) {

                //wait at most one minute for the startup to finish
                try {
                    lock.wait(60 * 1000);
                } catch (Exception ignored) {
                }
            }


            ILog.INFO(JavaCompilationParticipant.class, "Resuming " + reason + " after startup project load");
        }
    }


    @Override
    public boolean isAnnotationProcessor() {
        return false;
    }

    @Override
    public boolean isActive(IJavaProject project) {
        // No participation at all while startup is in progress.
        if (Startup.isStartingUp()) {
            return false;
        }

        JavaProject jproject = JavaManager.getInstance().getJavaProject(project.getProject());
        // check if we know the project
        if (jproject != null) {
            // yes, we know the project. check if we are pending for parse of the project
            if (jproject.isParsingRequired()) {
                // project is pending for parse. we are active for this project build
                return true;
            }
        }
        // not pending for parse, we won't do anything
        return false;
    }

    @Override
    public void cleanStarting(IJavaProject project) {
        IProject iProject = project.getProject();
        holdOperation("clean project \"" + iProject.getName() + "\"");

        JavaManager.getInstance().clean(project);
        IzClasspathContainer.onProjectClean(iProject);
    }

    @Override
    public int aboutToBuild(IJavaProject project) {
        holdOperation("about to build project \"" + project.getProject().getName() + "\"");

        JavaProject p = JavaManager.getInstance().getJavaProject(project.getProject());
        if (p == null) {
            // Unknown projects build normally, and no build start is recorded for them.
            return READY_FOR_BUILD;
        }

        SyncState.buildStarted();
        ProjectManager.getInstance().onBuildStart(project.getProject());
        // JDT's clean calls aboutToBuild but never buildFinished: the build after it ends the clean's
        // start too, so the reference validation that joins the rebuilt sources runs at its end.
        if (!building.add(project.getProject())) {
            ProjectManager.getInstance().onBuildEnd(project.getProject());
        }

        boolean neededParsing = p.markParsedOnce();

        // A true result from markParsedOnce asks JDT for a full build; otherwise the incremental
        // build proceeds.
        int result = neededParsing ? NEEDS_FULL_BUILD : READY_FOR_BUILD;

        if (JavaManager.DEBUG) {
            System.err.println("JavaCompilationParticipant: aboutToBuild, project " + project.getProject().getName() + ", " + (neededParsing ? "NEEDS_FULL_BUILD" : "READY_FOR_BUILD"));
        }
        return result;
    }

    @Override
    public void buildStarting(BuildContext[] files, boolean isBatch) {
        holdOperation("building");

        SyncState.buildStarted();

        JavaManager manager = JavaManager.getInstance();
        int builds = files.length;

        // Two passes over the same indices: the first fills parsedJavaSources[i] for files[i], and
        // the second parses into that entry.
        ParsedJavaSource[] parsedJavaSources = new ParsedJavaSource[builds];

        //collect the parsed source for each compiled file
        for (int i = 0; i < builds; i++) {
            parsedJavaSources[i] = manager.processJavaFile(files[i].getFile(), null, false);
        }

        //parse each compiled file with resolved bindings
        NullProgressMonitor monitor = new NullProgressMonitor();
        for (int i = 0; i < builds; i++) {
            BuildContext buildContext = files[i];

            ICompilationUnit compilationUnit = JavaCore.createCompilationUnitFrom(buildContext.getFile());
            if (compilationUnit != null) {
                // Bindings are resolved, and binding and statement recovery keep the AST usable
                // for files that contain errors.
                ASTParser parser = JavaHelper.getASTParser(compilationUnit.getJavaProject(), -1);
                parser.setKind(ASTParser.K_COMPILATION_UNIT);
                parser.setSource(compilationUnit);
                parser.setResolveBindings(true);

                parser.setBindingsRecovery(true);
                parser.setStatementsRecovery(true);


                CompilationUnit unit = (CompilationUnit) parser.createAST(monitor);

                parsedJavaSources[i].parse(buildContext, unit);
            } else {
                // Without a compilation unit, the file's parsed source is not given an AST in this
                // build.
                ILog.SEVERE(getClass(), "Failed getting compilation unit for file '" + buildContext.getFile().getFullPath() + "'");
            }

        }
    }

    @Override
    public void buildFinished(IJavaProject project) {
        if (JavaManager.DEBUG) {
            System.err.println("JavaCompilationParticipant: buildFinished, project " + project.getProject().getName());
        }

        // Removing the project lets its next aboutToBuild be treated as a fresh start rather than
        // a repeat.
        building.remove(project.getProject());
        ProjectManager.getInstance().onBuildEnd(project.getProject());
    }

    @Override
    public void reconcile(ReconcileContext context) {
        holdOperation("reconcile");

        int flags = context.getReconcileFlags();
        if (JavaManager.DEBUG) {
            System.err.println("Reconcile " + context.getWorkingCopy().getResource().getFullPath() + ", flags = " + flags);
        }

        JavaManager manager = JavaManager.getInstance();
        // All reconcile work is delegated to the manager after startup has been waited out.
        manager.reconcile(context);
    }
}
