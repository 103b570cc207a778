package com.zaltenex.testsupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PropertyPage;

import com.zaltenex.Activator;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.ProjectManager;

/**
 * A Java project with the module nature, made the way the quick-start wizard's first page makes
 * it (src and bin folders, the Java nature, then ModuleNature.associateNature), shared by the
 * tests of the apps, servers and Java jobs.
 */
public final class ModuleProjectFixture
{
	private ModuleProjectFixture()
	{
	}

	/**
	 * Waits for the plug-in to start, enables its functions and starts the project manager, as
	 * Startup does once the licence system loads (the stand-in licence is refused).
	 */
	public static void started()
	{
		// The plug-in must be started and enabled before the manager is used, or the manager stays
		// in its starting-up state.
		Activator.waitForStart();
		Activator.setEnabled(true);
		ProjectManager manager = ProjectManager.getInstance();
		// The check and the startup run under the manager's monitor, so two callers that both see
		// it starting up do not both start it. The startup callback is empty on purpose.
		synchronized (manager) {
			if (manager.isStartingUp()) {
				manager.startup(() -> {
				});
			}
		}
		// Waits at most two minutes and goes on whether or not startup finished.
		waitFor(() -> !manager.isStartingUp(), 120_000);
	}

	/** The module project of that name, created once per workbench run. */
	public static synchronized IProject project(String name) throws Exception
	{
		// The manager must be running before the nature is associated and the model is looked up.
		started();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(name);
		// An existing project is reused as it is, so tests that ask for the same name share one
		// project and its state.
		if (!project.exists()) {
			NullProgressMonitor monitor = new NullProgressMonitor();
			project.create(monitor);
			project.open(monitor);
			IFolder src = project.getFolder("src");
			src.create(false, true, monitor);
			IFolder bin = project.getFolder("bin");
			bin.create(false, true, monitor);
			IProjectDescription description = project.getDescription();
			// This replaces all natures with the Java nature alone. The module nature is added
			// last, after output folder and classpath, in the wizard's order.
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, monitor);
			IJavaProject javaProject = JavaCore.create(project);
			javaProject.setOutputLocation(bin.getFullPath(), monitor);
			List<IClasspathEntry> entries = new ArrayList<>();
			entries.add(JavaRuntime.getDefaultJREContainerEntry());
			entries.add(JavaCore.newSourceEntry(src.getFullPath()));
			javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), monitor);
			// An empty descriptor array associates the nature with no plug-ins.
			ModuleNature.associateNature(project, new PluginDescriptor[0], monitor);
		}
		// The model appears and loads after the nature is set, so this waits up to 60 s, also for
		// an existing project. The project is returned even if the wait runs out.
		waitFor(() -> model(project) != null && model(project).hasCompletedLoading(), 60_000);
		return project;
	}

	/** The project's module model, null while it has none. */
	public static ModuleModel model(IProject project)
	{
		return ProjectManager.getInstance().getModuleModel(project);
	}

	/** Polls the condition until it holds or the time is up; returns whether it holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis)
	{
		// The condition is tested at least once, even for zero millis. With 100 ms polls the wait
		// can overrun the time by one sleep plus one test.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller still sees it, and an interrupted
				// wait counts as not holding.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a dialog of its own that shows the page (a property page gets the element first) on
	 * the UI thread; the caller closes it with ui(dialog::close).
	 */
	public static PreferenceDialog showPage(IPreferencePage page, IAdaptable element)
	{
		return ui(() -> {
			if (page instanceof PropertyPage) {
				((PropertyPage) page).setElement(element);
			}
			PreferenceManager manager = new PreferenceManager();
			manager.addToRoot(new PreferenceNode("page", page));
			// The active shell is null when none is active, and the dialog then has no parent.
			PreferenceDialog dialog = new PreferenceDialog(Display.getDefault().getActiveShell(), manager);
			// create() builds the shell without opening it, so this does not block the UI thread.
			dialog.create();
			return dialog;
		});
	}

	/** Runs the code on the UI thread and returns its result; what it throws is thrown here. */
	public static <T> T ui(Callable<T> code)
	{
		// One-element arrays carry result and failure out of the lambda.
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		// Errors, assertion failures included, pass unchanged. Any other throwable is wrapped in
		// an AssertionError, so a test fails with it as cause.
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Runs the code on the UI thread; what it throws is thrown here. */
	public static void run(Runnable code)
	{
		ui(() -> {
			code.run();
			return null;
		});
	}

	/** The value of the object's private field of that name. */
	public static <T> T field(Object object, String name, Class<T> type) throws ReflectiveOperationException
	{
		// Walks up to Object, so private fields of superclasses are found. The nearest class
		// declaring the name wins.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// A value of another type throws ClassCastException, while a null value is
				// returned as null.
				return type.cast(f.get(object));
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** As field, for use in lambdas: failures are unchecked. */
	public static <T> T field0(Object object, String name, Class<T> type)
	{
		try {
			return field(object, name, type);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * For the next seconds, presses the button of that label in every dialog of that title the
	 * code under test opens (records the titles in the list), so that dialogs never block a test.
	 */
	public static void answerDialogs(String title, String button, List<String> seen, int seconds)
	{
		Display display = Display.getDefault();
		// The product is long, so large second counts cannot overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The array lets the poll reschedule itself.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (org.eclipse.swt.widgets.Shell shell : display.getShells()) {
				// A dialog whose button is not found stays open and is recorded again at each 200
				// ms poll.
				if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
					seen.add(title);
					press(shell, button);
				}
			}
			if (System.currentTimeMillis() < end) {
				// The polls run on the UI thread until the deadline, so this method returns at
				// once and may be called from any thread.
				display.timerExec(200, poll[0]);
			}
		};
		display.asyncExec(poll[0]);
	}

	private static boolean press(org.eclipse.swt.widgets.Composite parent, String label)
	{
		for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			// Mnemonic ampersands are dropped, so "&OK" matches "OK". Only the first match,
			// depth-first, gets a Selection event. No real click is made.
			if (c instanceof org.eclipse.swt.widgets.Button b && label.equals(b.getText().replace("&", ""))) {
				b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				return true;
			}
			if (c instanceof org.eclipse.swt.widgets.Composite comp && press(comp, label)) {
				return true;
			}
		}
		return false;
	}
}
