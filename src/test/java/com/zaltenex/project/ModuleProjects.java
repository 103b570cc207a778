package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

import com.zaltenex.Activator;

/**
 * Shared set-up of the project, explorer and edit-command tests: the started project manager
 * (what Startup does once the licence is valid) and module projects made through the module
 * nature page of the wizards.
 */
public final class ModuleProjects
{
	/**
	 * Guarded by the class lock, so startup is called at most once per JVM.
	 */
	private static boolean startupCalled;

	private ModuleProjects()
	{
	}

	/** Enables the functions and starts the project manager, as Startup does after a valid licence. */
	public static void start()
	{
		assertNotNull(Activator.waitForStart());
		Activator.setEnabled(true);
		ProjectManager manager = ProjectManager.getInstance();
		// The check and the set happen under one lock, so two concurrent starts cannot both call
		// startup.
		synchronized (ModuleProjects.class) {
			if (manager.isStartingUp() && !startupCalled) {
				startupCalled = true;
				manager.startup(() -> {
				});
			}
		}
		// Waited outside the lock so other callers can also wait.
		waitFor(() -> !manager.isStartingUp(), "the project manager to start");
	}

	/**
	 * Replaced when another test has closed it.
	 */
	private static IProject shared;

	/** One module project shared by the tests that only read it or add their own files to it. */
	public static synchronized IProject shared() throws Exception
	{
		if (shared == null || !shared.isOpen()) {
			shared = create("SharedModule");
		}
		// Waited even when the project is reused, since its model may still be reloading.
		waitFor(() -> {
			ModuleModel model = ProjectManager.getInstance().getModuleModel(shared);
			return model != null && model.hasCompletedLoading();
		}, "the shared module project to load");
		return shared;
	}

	/** A Java project (src, JRE) in the workspace, replacing one of that name. */
	public static IProject createJavaProject(String name) throws Exception
	{
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// Only the Java nature; callers add the module nature.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		// Sources in src, the default JRE, and output in bin.
		JavaCore.create(project).setRawClasspath(
				new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()), JavaRuntime.getDefaultJREContainerEntry() },
				project.getFullPath().append("bin"), null);
		return project;
	}

	/** A module project: a Java project given the module nature by the nature page's own createProject. */
	public static IProject create(String name) throws Exception
	{
		start();
		IProject project = createJavaProject(name);
		onUI(() -> {
			Shell shell = new Shell();
			try {
				// The page builds its controls in a throwaway shell before createProject, as the
				// wizard would show them first.
				ProjectPluginWizardPage page = new ProjectPluginWizardPage(project, null);
				page.createControl(shell);
				page.createProject(new NullProgressMonitor());
				return null;
			} finally {
				shell.dispose();
			}
		});
		waitFor(() -> {
			ModuleModel model = ProjectManager.getInstance().getModuleModel(project);
			return model != null && model.hasCompletedLoading();
		}, "the module model of " + name);
		return project;
	}

	/** Shows the zalteNex Explorer and selects the elements (resources or their designers) in it; returns the view. */
	public static CommonNavigator select(Object... resources)
	{
		return onUI(() -> {
			var page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			CommonNavigator navigator = (CommonNavigator)page.showView("com.zaltenex.navigator");
			if (navigator.getCommonViewer().getInput() != page.getInput()) {
				// The explorer shows a placeholder until Startup's queued callback sets the page input,
				// which happens once the licence is valid: the test sets it the same way.
				navigator.getCommonViewer().setInput(page.getInput());
			}
			for (Object element : resources) {
				org.eclipse.core.resources.IResource resource = org.eclipse.core.runtime.Adapters.adapt(element,
						org.eclipse.core.resources.IResource.class);
				if (resource != null) {
					// The project is expanded fully so the element's tree items exist before they
					// are selected and revealed.
					navigator.getCommonViewer().expandToLevel(resource.getProject(), org.eclipse.jface.viewers.AbstractTreeViewer.ALL_LEVELS);
				}
			}
			navigator.getCommonViewer().setSelection(new StructuredSelection(resources), true);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(navigator);
			return navigator;
		});
	}

	/** Something run on the UI thread that may throw. */
	public interface UIWork<T>
	{
		T run() throws Exception;
	}

	/**
	 * Runs the work on the UI thread and returns its result. Waits up to 30 s; then closes the
	 * dialogs it opened meanwhile and fails naming them.
	 */
	public static <T> T onUI(UIWork<T> work)
	{
		Display display = Display.getDefault();
		// Shells present when the work starts; only the ones opened later count as left open.
		java.util.Set<Shell> before = java.util.concurrent.ConcurrentHashMap.newKeySet();
		java.util.concurrent.CompletableFuture<T> result = new java.util.concurrent.CompletableFuture<>();
		// asyncExec rather than syncExec, so this thread can time out while the work blocks in a
		// modal dialog.
		display.asyncExec(() -> {
			before.addAll(java.util.List.of(display.getShells()));
			try {
				result.complete(work.run());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		try {
			return result.get(30, java.util.concurrent.TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			// Disposing the new shells ends their modal loops, so the blocked work returns and
			// frees the UI thread.
			display.asyncExec(() -> {
				for (Shell shell : display.getShells()) {
					if (!before.contains(shell) && !shell.isDisposed()) {
						System.err.println("closing the dialog a test left open: " + shell.getText());
						shell.dispose();
					}
				}
			});
			throw new AssertionError("the UI work did not end in 30 s");
		} catch (java.util.concurrent.ExecutionException e) {
			// Errors such as failed assertions are rethrown unwrapped so the report shows the
			// original failure.
			if (e.getCause() instanceof Error error) {
				throw error;
			}
			throw new AssertionError(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AssertionError(e);
		}
	}

	/** Waits up to 30 s for the condition. */
	public static void waitFor(BooleanSupplier condition, String what)
	{
		// Polls every 100 ms; a condition that is already true returns before any sleep.
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}
}
