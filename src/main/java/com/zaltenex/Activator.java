package com.zaltenex;

import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.panel.FontInfo;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.run.IRuntimeBuilder;
import com.zaltenex.setup.SetupWizard;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.zaltenex.translate.EditorTranslationEngine;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.Worker;
import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.RefusingLicenseSystem;
import com.galvedor.license.ValidateReply;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.text.IKStringInfoProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.xml.transform.TransformerException;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The zalteNex plug-in: the bundle activator (symbolic name and plug-in id "com.zaltenex") and
 * the plug-in wide helpers of the editors.
 */
public class Activator extends AbstractUIPlugin {

	/** The plug-in id, also the id of the Status objects. */
	private static final String PLUGIN_ID = "com.zaltenex";

	/**
	 * Set only once super.start has succeeded, and cleared at the end of stop.
	 */
	private static Activator instance;

	/** Counted down once start has ended, whether it succeeded or not. */
	private static final CountDownLatch started = new CountDownLatch(1);

	/** The functions are enabled once the licence is checked (see Startup); null until then. */
	private static volatile Boolean enabled;

	/**
	 * Set at the very beginning of stop and never cleared.
	 */
	private static volatile boolean stopped;

	private static Clipboard clipboard;

	/** How many uses of the clipboard have not released it yet. */
	private static int clipboardUsers;

	/**
	 * Opened in start, closed and nulled in stop. getProxyData treats a null tracker as no proxy
	 * service.
	 */
	private ServiceTracker<IProxyService,IProxyService> proxyTracker;

	private ServiceTracker<IRuntimeBuilder,IRuntimeBuilder> runtimeBuilderTracker;

	/** The licence system once initLicenseSystem has checked it; null while not valid. */
	private IDesignerLicenseSystem licenseSystem;
	/** Set when initLicenseSystem begins its only check. */
	private boolean licenseChecked;

	/** Started by startWebServer, on which waitForWebServer waits. */
	private Thread webServerStarter;

	/**
	 * The cached provider, with the port and root it was made for. getKStringInfoProvider makes a
	 * new one when either of them changes.
	 */
	private IKStringInfoProvider kstringInfoProvider;
	private int kstringInfoProviderPort;
	private File kstringInfoProviderRoot;

	//-------------------------------------------------------------------
	// The property model of the designer
	//-------------------------------------------------------------------

	/** The property factory of the designer: the property definitions of the plug-in's class loader. */
	public static final PropFactory designerFactory = createDesignerFactory();

	/** The property manager of the designer's property trees. */
	public static final PropMgr designerPropertyManager = designerFactory.createPropertyManager(1, null);

	/**
	 * Runs during class initialization. Static fields initialize in text order, so designerFactory
	 * must stay above designerPropertyManager, which uses it.
	 */
	private static PropFactory createDesignerFactory() {
		PropFactory factory = new PropFactory(1, Activator.class.getClassLoader());
		factory.loadPropDefinitions();
		return factory;
	}

	//-------------------------------------------------------------------
	// Property editor setups: one resource bundle per area, read by PropertyEditorSetup
	//-------------------------------------------------------------------

	public static final PropertyEditorSetup setupAppDist = createSetup("appDist");
	public static final PropertyEditorSetup setupFont = createSetup("font");
	public static final PropertyEditorSetup setupImage = createSetup("image");
	public static final PropertyEditorSetup setupModuleApp = createSetup("moduleApp");
	public static final PropertyEditorSetup setupPWA = createSetup("pwa");
	public static final PropertyEditorSetup setupPanel = createSetup("panel");
	public static final PropertyEditorSetup setupPush = createSetup("push");
	public static final PropertyEditorSetup setupResource = createSetup("resource");
	public static final PropertyEditorSetup setupRuntimeBuilder = createSetup("runtimeBuilder");
	public static final PropertyEditorSetup setupSelector = createSetup("selector");
	public static final PropertyEditorSetup setupServerConfig = createSetup("serverConfig");
	public static final PropertyEditorSetup setupServerMonitor = createSetup("serverMonitor");
	public static final PropertyEditorSetup setupStyle = createSetup("style");
	public static final PropertyEditorSetup setupTextTable = createSetup("textTable");
	public static final PropertyEditorSetup setupVS = createSetup("vs");

	/**
	 * Every setup field must be listed here, or start never gives it the bundle context.
	 */
	private static PropertyEditorSetup[] getSetups() {
		return new PropertyEditorSetup[] { setupAppDist, setupFont, setupImage, setupModuleApp, setupPWA, setupPanel,
			setupPush, setupResource, setupRuntimeBuilder, setupSelector, setupServerConfig, setupServerMonitor,
			setupStyle, setupTextTable, setupVS };
	}

	/**
	 * The setup of an area, reading the class-path resource com/zaltenex/prop/setup/NAME.properties.
	 * A missing resource is logged and gives an empty bundle, whose entries then read "?key?".
	 */
	private static PropertyEditorSetup createSetup(String name) {
		ClassLoader classLoader = Activator.class.getClassLoader();
		String resource = "com/zaltenex/prop/setup/" + name + ".properties";
		ResourceBundle bundle = null;
		// A missing resource gives a null stream, not an exception. The stream is closed also when
		// reading fails.
		try (InputStream in = classLoader.getResourceAsStream(resource)) {
			if (in != null) {
				// The reader fixes UTF-8 as the charset of the properties file.
				bundle = new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
			} else {
				ILog.SEVERE(Activator.class, "Missing property editor setup " + resource);
			}
		} catch (IOException e) {
			ILog.SEVERE(Activator.class, "Failed loading property editor setup " + resource, e);
		}
		if (bundle == null) {
			// A missing or unreadable file never leaves PropertyEditorSetup with a null bundle.
			bundle = new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[0][];
				}
			};
		}
		return new PropertyEditorSetup(bundle, classLoader);
	}

	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// The countDown is in the finally, so waitForStart returns even when a step below throws.
		try {
			super.start(context);
			// A failure before this line leaves instance null, which waitForStart then returns.
			instance = this;
			// The log goes to the console from now on
			Console.install();
			proxyTracker = new ServiceTracker<>(context, IProxyService.class, null);
			proxyTracker.open();
			runtimeBuilderTracker = new ServiceTracker<>(context, IRuntimeBuilder.class, null);
			runtimeBuilderTracker.open();
			// The setups were made at class initialization, before any bundle context existed.
			for (PropertyEditorSetup setup : getSetups()) {
				setup.assignBundleContext(context);
			}
			WorkspaceProperties.load();
			// The internal database server (InternalDatabasePreferencePage) defaults to Derby's
			// port on this machine.
			getPreferenceStore().setDefault("db_port", 1527);
			getPreferenceStore().setDefault("db_address", "localhost");
			// It starts with the plug-in's functions: Startup runs the callback once the licence is checked.
			Startup.callOnStart(this::autoStartDatabase);
			// The UI and what needs the display are set up on the UI thread, the console
			// colours follow the theme.
			ApplicationUI.initialize(getPreferenceStore(), ui -> {
				Console.applyTheme(ui);
				Folder.initialize();
				FontInfo.initialize();
			});
			EditorTranslationEngine.initialize();
			ILog.INFO(Activator.class, "IIZI started");
		} finally {
			started.countDown();
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Set first, so code checking isStopped during the steps below already sees the plug-in
		// stopping.
		stopped = true;
		// Each step runs even when an earlier one failed, so the settings are always written.
		try {
			ProjectManager.getInstance().dispose();
		} catch (Throwable t) {
			ILog.SEVERE(Activator.class, "Failed stopping the projects", t);
		}
		try {
			// Only when startWebServer ran. Otherwise WebSocketServer.getInstance() would create
			// the server just to dispose it.
			if (webServerStarter != null) {
				// Disposing must wait for a start still running on its own thread.
				waitForWebServer();
				WebSocketServer.getInstance().dispose();
			}
		} catch (Throwable t) {
			ILog.SEVERE(Activator.class, "Failed stopping the internal web server", t);
		}
		try {
			autoStopDatabase();
		} catch (Throwable t) {
			ILog.SEVERE(Activator.class, "Failed stopping the internal database server", t);
		}
		try {
			FontInfo.shutdown();
		} catch (Throwable t) {
			ILog.SEVERE(Activator.class, "Failed saving the font information", t);
		}
		try {
			WorkspaceProperties.flushNow();
		} catch (Throwable t) {
			ILog.SEVERE(Activator.class, "Failed saving the workspace properties", t);
		}
		if (runtimeBuilderTracker != null) {
			runtimeBuilderTracker.close();
			// Nulled so getRuntimeCreation returns null from now on.
			runtimeBuilderTracker = null;
		}
		if (proxyTracker != null) {
			proxyTracker.close();
			// Nulled so getProxy gives Proxy.NO_PROXY from now on.
			proxyTracker = null;
		}
		try {
			// The finally stops the console, clears instance and runs super.stop even when
			// disposing the UI throws. That exception still propagates.
			ApplicationUI.disposeAll();
		} finally {
			Console.stop();
			instance = null;
			super.stop(context);
		}
	}

	/** Starts the internal database server on the stored port when its page's "Start server when zalteNex starts" is ticked. */
	void autoStartDatabase() {
		if (getPreferenceStore().getBoolean("db_autostart")) {
			try {
				DerbyImpl.startServer(getJDBCDriversDir(), getDatabaseDirectoryCandidate(), getPreferenceStore().getInt("db_port"));
			} catch (Throwable t) {
				ILog.SEVERE(Activator.class, "Failed starting the internal database server", t);
			}
		}
	}

	/** Stops the running internal database server when its page's "Stop server when zalteNex stops" is ticked. */
	void autoStopDatabase() throws Exception {
		DBServerState state = DerbyImpl.getServerState();
		// Only a server in state STARTED or CONNECTABLE is stopped. In any other state nothing is
		// done.
		if (getPreferenceStore().getBoolean("db_autostop") && (state == DBServerState.STARTED || state == DBServerState.CONNECTABLE)) {
			DerbyImpl.stopServer(getJDBCDriversDir());
		}
	}

	//-------------------------------------------------------------------
	// Plug-in state
	//-------------------------------------------------------------------

	/** The started plug-in, or null before start and after stop. */
	public static Activator getInstance() {
		return instance;
	}

	/** Waits until the bundle start has ended; null when it failed or the plug-in is stopped. */
	public static Activator waitForStart() {
		try {
			started.await();
		} catch (InterruptedException e) {
			// The interrupt flag is kept. An interrupted caller may get null even though start
			// succeeds later.
			Thread.currentThread().interrupt();
		}
		return instance;
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static boolean isStopped() {
		return stopped;
	}

	/**
	 * While the plug-in starts up and its functions are neither enabled nor disabled yet, or when they
	 * are enabled, returns true. Otherwise tells
	 * the user the functions are disabled and closes the wizard's dialog.
	 */
	public static boolean checkEnabledOrStarting(Shell shell, IWizard wizard) {
		// While enabled is null, Startup.isStartingUp decides. Once setEnabled has been called,
		// only its value counts.
		if (enabled != null ? enabled : Startup.isStartingUp()) {
			return true;
		}
		String title = wizard != null && wizard.getWindowTitle() != null ? wizard.getWindowTitle() : "zalteNex";
		messageBox(shell, title, "The IIZI functionality is disabled in Eclipse.", SWT.ICON_WARNING | SWT.OK);
		// A wizard that checks while it is made has no dialog yet: its dialog is closed once it has one.
		Display.getDefault().asyncExec(() -> {
			// The shell is looked up when the runnable runs, so a wizard whose container was made
			// in the meantime is closed too.
			Shell open = shell != null ? shell : wizard != null && wizard.getContainer() != null ? wizard.getContainer().getShell() : null;
			if (open != null && !open.isDisposed()) {
				open.close();
			}
		});
		return false;
	}

	/** A file in the plug-in's state location of the workspace; null while the plug-in is not started. */
	public static File getStateLocationFile(String name) {
		// instance is read once, so the null check and the use see the same value while stop runs.
		Activator activator = instance;
		if (activator == null) {
			return null;
		}
		return new File(activator.getStateLocation().toFile(), name);
	}

	//-------------------------------------------------------------------
	// Status
	//-------------------------------------------------------------------

	public static IStatus createErrorStatus(String message) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message);
	}

	public static IStatus createErrorStatus(String message, Throwable exception) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, exception);
	}

	public static IStatus createWarningStatus(String message) {
		return new Status(IStatus.WARNING, PLUGIN_ID, message);
	}

	public static IStatus createInfoStatus(String message) {
		return new Status(IStatus.INFO, PLUGIN_ID, message);
	}

	public static void mergeStatus(MultiStatus status, IStatus add) {
		status.merge(add);
	}

	private static void log(IStatus status) {
		// Before start and after stop, a status is dropped, not logged.
		Activator activator = instance;
		if (activator != null) {
			activator.getLog().log(status);
		}
	}

	//-------------------------------------------------------------------
	// Shells and message boxes
	//-------------------------------------------------------------------

	private static Display getDisplay() {
		// Display.getCurrent is not null only on a thread that owns a display.
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	/** Runs on the UI thread: at once when called there, otherwise waiting for it. */
	private static void runOnUI(Runnable runnable) {
		Display display = getDisplay();
		// On the UI thread the runnable runs directly. With a disposed display it never runs, so
		// callers keep their default result: SWT.CANCEL from messageBox, null from getSomeShell.
		if (display.getThread() == Thread.currentThread()) {
			runnable.run();
		} else if (!display.isDisposed()) {
			display.syncExec(runnable);
		}
	}

	/** The active workbench window's shell, else the active shell, else any open shell. */
	public static Shell getSomeShell() {
		Shell[] result = new Shell[1];
		runOnUI(() -> {
			if (PlatformUI.isWorkbenchRunning()) {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				// When no window is active, the first workbench window is used.
				if (window == null && workbench.getWorkbenchWindowCount() > 0) {
					window = workbench.getWorkbenchWindows()[0];
				}
				if (window != null) {
					result[0] = window.getShell();
				}
			}
			Display display = getDisplay();
			if (result[0] == null) {
				result[0] = display.getActiveShell();
			}
			if (result[0] == null) {
				// Disposed shells are skipped.
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed()) {
						result[0] = shell;
						break;
					}
				}
			}
		});
		return result[0];
	}

	/** Centers the shell on its parent, or on the monitor, keeping it inside the monitor's area. */
	public static void centerDialog(Shell shell) {
		Rectangle bounds = shell.getBounds();
		Rectangle area;
		if (shell.getParent() != null && !shell.getParent().isDisposed()) {
			// The bounds of the parent's shell, so a parent that is any composite still centers on
			// its window.
			area = shell.getParent().getShell().getBounds();
		} else {
			area = shell.getMonitor().getClientArea();
		}
		// Example: an area at x 0 that is 1000 wide and a shell 400 wide give x 300.
		int x = area.x + (area.width - bounds.width) / 2;
		int y = area.y + (area.height - bounds.height) / 2;
		// The monitor is the parent's when there is a parent, even if the shell lies on another
		// monitor.
		Monitor monitor = shell.getParent() != null ? shell.getParent().getMonitor() : shell.getMonitor();
		Rectangle client = monitor.getClientArea();
		// The shell is kept inside the client area. Example: with a client area from 0 to 1920, a
		// shell 400 wide at x 1700 moves to x 1520. A shell wider than the client area goes to its
		// left edge.
		x = Math.max(client.x, Math.min(x, client.x + client.width - bounds.width));
		y = Math.max(client.y, Math.min(y, client.y + client.height - bounds.height));
		shell.setLocation(x, y);
	}

	/** Opens a message box and returns the button pressed (SWT.OK, SWT.YES, ...). */
	public static int messageBox(Shell shell, String title, String message, int style) {
		// SWT.CANCEL stays the result when the box cannot be opened because the display is
		// disposed.
		int[] result = { SWT.CANCEL };
		runOnUI(() -> {
			// A null or disposed shell is replaced by getSomeShell.
			Shell parent = shell != null && !shell.isDisposed() ? shell : getSomeShell();
			MessageBox box = new MessageBox(parent, style);
			box.setText(title);
			box.setMessage(message);
			result[0] = box.open();
		});
		return result[0];
	}

	public static int messageBox(String title, String message, int style) {
		return messageBox(null, title, message, style);
	}

	/** Shows the message box later on the UI thread; returns at once. */
	public static void messageBoxAsync(String title, String message, int style) {
		Display display = Display.getDefault();
		// On a disposed display nothing is shown.
		if (!display.isDisposed()) {
			display.asyncExec(() -> messageBox(null, title, message, style));
		}
	}

	/** A message box from any thread: waits for the UI thread and returns the button pressed. */
	public static int threadMessageBox(Shell shell, String title, String message, int style) {
		return messageBox(shell, title, message, style);
	}

	public static void statusMessageBox(Shell shell, String title, String message, IStatus status) {
		runOnUI(() -> ErrorDialog.openError(shell != null ? shell : getSomeShell(), title, message, status));
	}

	public static void errorMessageBox(Shell shell, String title, String message, Throwable exception) {
		openError(shell, title, message, exception);
	}

	//-------------------------------------------------------------------
	// Error dialogs
	//-------------------------------------------------------------------

	public static void openError(String title, Throwable exception) {
		openError((Shell) null, title, exception);
	}

	public static void openError(String title, String message) {
		openError((Shell) null, title, message);
	}

	public static void openError(String title, String message, Throwable exception) {
		openError((Shell) null, title, message, exception);
	}

	public static void openError(Shell shell, String title, IStatus status) {
		// Logged before the dialog opens, so the status is logged even when the display is gone.
		log(status);
		runOnUI(() -> ErrorDialog.openError(shell != null ? shell : getSomeShell(), title, null, status));
	}

	public static void openError(Shell shell, String title, String message) {
		runOnUI(() -> MessageDialog.openError(shell != null ? shell : getSomeShell(), title, message));
	}

	public static void openError(Shell shell, String title, Throwable exception) {
		// An exception without a message shows its toString, which starts with the class name.
		String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
		openError(shell, title, message, exception);
	}

	/** Logs the exception and shows the message with the exception's status as details. */
	public static void openError(Shell shell, String title, String message, Throwable exception) {
		// A null exception gives a plain message dialog and nothing is logged.
		if (exception == null) {
			openError(shell, title, message);
			return;
		}
		IStatus status;
		if (exception instanceof CoreException ce) {
			// A CoreException's own status is shown, keeping its severity and children.
			status = ce.getStatus();
		} else {
			String text = exception.getMessage() != null ? exception.getMessage() : exception.toString();
			status = createErrorStatus(text, exception);
		}
		// The log gets the caller's message with the exception. The dialog's details show the
		// exception's status.
		log(createErrorStatus(message, exception));
		runOnUI(() -> ErrorDialog.openError(shell != null ? shell : getSomeShell(), title, message, status));
	}

	//-------------------------------------------------------------------
	// Clipboard, browser, texts
	//-------------------------------------------------------------------

	/**
	 * The clipboard, created on first use; disposeClipboard releases it after each use. Uses can
	 * nest (reading the clipboard runs events, which may check a paste), so it is disposed only when
	 * the last user releases it.
	 */
	public static Clipboard getClipboard() {
		if (clipboard == null || clipboard.isDisposed()) {
			clipboard = new Clipboard(Display.getDefault());
			// A new clipboard starts the count again, as no use of the old one can release it.
			clipboardUsers = 0;
		}
		clipboardUsers++;
		return clipboard;
	}

	public static void disposeClipboard() {
		// Example: get, get, then dispose keeps the clipboard, as one user is left; the next
		// dispose frees it. A dispose with no clipboard does nothing.
		if (clipboard != null && --clipboardUsers <= 0) {
			if (!clipboard.isDisposed()) {
				clipboard.dispose();
			}
			clipboard = null;
		}
	}

	/** Opens the address in the external web browser. */
	public static void openURL(Shell shell, String url) {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URI(url).toURL());
		} catch (Exception e) {
			openError(shell, "Open Web Browser", "Failed to open " + url + ".", e);
		}
	}

	/** A byte count as text: bytes, KB or MB. */
	public static String getByteSize(int size) {
		// Examples: 1023 gives "1023 bytes", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
		// Negative sizes give bytes. String.format uses the default locale, so the decimal
		// separator may be a comma.
		if (size < 1024) {
			return size + " bytes";
		}
		if (size < 1024 * 1024) {
			return String.format("%.1f KB", size / 1024.0);
		}
		return String.format("%.1f MB", size / (1024.0 * 1024.0));
	}

	//-------------------------------------------------------------------
	// Selection
	//-------------------------------------------------------------------

	/** The resources of the selection (elements that are or adapt to resources). */
	public static IResource[] getSelectedResources(ISelection selection) {
		// The set keeps each resource once, in selection order, though several elements may adapt
		// to the same resource.
		LinkedHashSet<IResource> resources = new LinkedHashSet<>();
		if (selection instanceof IStructuredSelection structured) {
			for (Object element : structured.toList()) {
				IResource resource = Adapters.adapt(element, IResource.class);
				if (resource != null) {
					resources.add(resource);
				}
			}
		}
		return resources.toArray(new IResource[resources.size()]);
	}

	/** The resources of the active window's selection. */
	public static IResource[] getSelectedResources() {
		return getSelectedResources(getWorkbenchSelection());
	}

	/** The project of the selection's first element that belongs to one; null if none. */
	public static IProject getSelectedProject(ISelection selection) {
		if (selection instanceof IStructuredSelection structured) {
			for (Object element : structured.toList()) {
				IResource resource = Adapters.adapt(element, IResource.class);
				// The workspace root has no project and is passed over.
				if (resource != null && resource.getProject() != null) {
					return resource.getProject();
				}
			}
		}
		return null;
	}

	/**
	 * The project of the active window's selection, else the project of the active editor's
	 * file; null if none.
	 */
	public static IProject getSelectedProject() {
		IProject project = getSelectedProject(getWorkbenchSelection());
		if (project == null) {
			IProject[] result = new IProject[1];
			// The editor is read on the UI thread.
			runOnUI(() -> {
				IWorkbenchPage page = getActivePage();
				IEditorPart editor = page != null ? page.getActiveEditor() : null;
				if (editor != null) {
					IEditorInput input = editor.getEditorInput();
					IResource resource = input != null ? Adapters.adapt(input, IResource.class) : null;
					if (resource != null) {
						result[0] = resource.getProject();
					}
				}
			});
			project = result[0];
		}
		return project;
	}

	private static IWorkbenchPage getActivePage() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window != null ? window.getActivePage() : null;
	}

	private static ISelection getWorkbenchSelection() {
		ISelection[] result = new ISelection[1];
		runOnUI(() -> {
			IWorkbenchPage page = getActivePage();
			if (page != null) {
				result[0] = page.getSelection();
			}
		});
		return result[0];
	}

	//-------------------------------------------------------------------
	// Network
	//-------------------------------------------------------------------

	/** The proxy the Eclipse network settings give for the address; Proxy.NO_PROXY if none. */
	public Proxy getProxy(URL url) {
		IProxyData data = getProxyData(url);
		// No proxy data, or data without a host, means a direct connection.
		if (data == null || data.getHost() == null) {
			return Proxy.NO_PROXY;
		}
		// Every proxy type other than SOCKS, HTTPS included, is used as an HTTP proxy.
		Proxy.Type type = IProxyData.SOCKS_PROXY_TYPE.equals(data.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
		return new Proxy(type, new InetSocketAddress(data.getHost(), data.getPort()));
	}

	/** Adds the proxy credentials of the Eclipse network settings to the connection. */
	public void configureProxy(HttpURLConnection connection) {
		IProxyData data = getProxyData(connection.getURL());
		if (data != null && data.isRequiresAuthentication() && data.getUserId() != null) {
			// A null password is sent as empty. Example: user "a" with no password sends "Basic
			// YTo=", the Base64 of "a:".
			String password = data.getPassword() != null ? data.getPassword() : "";
			String credentials = data.getUserId() + ":" + password;
			connection.setRequestProperty("Proxy-Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
	}

	private IProxyData getProxyData(URL url) {
		IProxyService service = proxyTracker != null ? proxyTracker.getService() : null;
		// Proxies turned off in the settings count as no proxy.
		if (service == null || !service.isProxiesEnabled()) {
			return null;
		}
		try {
			IProxyData[] data = service.select(url.toURI());
			// The service may select several proxies; only the first is used.
			return data.length > 0 ? data[0] : null;
		} catch (Exception e) {
			// A URL that is not a valid URI ends here as well, and is treated as no proxy.
			log(createErrorStatus("Failed getting the proxy for " + url, e));
			return null;
		}
	}

	//-------------------------------------------------------------------
	// Directories
	//-------------------------------------------------------------------

	/** The plug-in's private directory for the user: the state location of the workspace. */
	public static File getUserPrivateDirectory() {
		Activator activator = instance;
		return activator != null ? activator.getStateLocation().toFile() : null;
	}

	//-------------------------------------------------------------------
	// Web server and licence (called by Startup)
	//-------------------------------------------------------------------

	/** Starts the internal web and websocket server in the background; see waitForWebServer. */
	public synchronized void startWebServer() {
		// The method is synchronized and the field guards it, so only one starter thread is ever
		// made.
		if (webServerStarter == null) {
			webServerStarter = new Thread(() -> {
				try {
					WebSocketServer.getInstance();
				} catch (Throwable t) {
					ILog.SEVERE(Activator.class, "Failed starting the internal web server", t);
				}
			}, "IIZI web server start");
			// A daemon thread never keeps the JVM from exiting.
			webServerStarter.setDaemon(true);
			webServerStarter.start();
		}
	}

	/** Waits until the start of the web server begun by startWebServer has ended. */
	public void waitForWebServer() {
		Thread starter;
		synchronized (this) {
			// The field is read under the lock, but the join runs outside it. startWebServer and
			// initLicenseSystem are not blocked while waiting.
			starter = webServerStarter;
		}
		if (starter != null) {
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The plain HTTP port of the internal web server; 0 or less while it is not listening. */
	public static int getInternalWebServerUnsecurePort() {
		return InternalWebServer.getInstance().getWebServerPort();
	}

	/** The shared worker of the websocket server. */
	public static Worker getWorker() throws IOException {
		return WebSocketServer.getWorker(null);
	}

	/**
	 * Loads the licence system and checks the licence, opening the Getting Started wizard when
	 * the licence needs it. Done once; returns the licence system only while its licence is
	 * valid, otherwise null (also to a caller asking while the check runs).
	 */
	public IDesignerLicenseSystem initLicenseSystem() {
		synchronized (this) {
			// Every later call returns licenseSystem, and so does a call made during the check. It
			// stays null until the check has ended.
			if (licenseChecked) {
				return licenseSystem;
			}
			// Set before the check, so the check runs once. If it throws, every later call returns
			// null.
			licenseChecked = true;
		}
		// The wizard runs on the UI thread, so no lock is held meanwhile.
		IDesignerLicenseSystem system = new RefusingLicenseSystem();
		String message = SetupWizard.show(system);
		ValidateReply reply = system.validate();
		// Valid only when the wizard gave no message and the reply is VALID or VALID_TRIAL; a null
		// reply is not valid. SetupWizard.show must not return null here.
		boolean valid = message.isEmpty() && (reply == ValidateReply.VALID || reply == ValidateReply.VALID_TRIAL);
		if (!valid) {
			ILog.WARNING(Activator.class, "IIZI license not valid: " + (!message.isEmpty() ? message : reply != null ? reply.description : "no reply"));
		}
		synchronized (this) {
			licenseSystem = valid ? system : null;
			return licenseSystem;
		}
	}

	/** The outside plug-in that builds iiziRun runtimes (an OSGi service); null when not installed. */
	public static IRuntimeBuilder getRuntimeCreation() {
		Activator activator = instance;
		// Null before start and after stop, so getRuntimeCreation returns null then.
		ServiceTracker<IRuntimeBuilder,IRuntimeBuilder> tracker = activator != null ? activator.runtimeBuilderTracker : null;
		return tracker != null ? tracker.getService() : null;
	}

	//-------------------------------------------------------------------
	// Class paths
	//-------------------------------------------------------------------

	/** The class path of the runtime library the module projects compile and run against: this bundle's. */
	public static List<URL> getCoreClasspathEntries() {
		List<URL> entries = PluginManager.getBundleClasspath(FrameworkUtil.getBundle(Activator.class));
		// Never null: a new empty list when getBundleClasspath gives null.
		return entries != null ? entries : new ArrayList<>();
	}

	/** The class path of the plug-in API, part of the runtime library held by this bundle. */
	public static List<URL> getPluginClasspathEntries() {
		return getCoreClasspathEntries();
	}

	//-------------------------------------------------------------------
	// Database
	//-------------------------------------------------------------------

	/** The directory of the JDBC drivers: "jdbc" in the plug-in's state location, created on demand. */
	public static File getJDBCDriversDir() {
		File dir = getStateLocationFile("jdbc");
		// Null while the plug-in is not started.
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** The proposed root directory of the internal database's databases: "databases" in the state location. */
	public File getDatabaseDirectoryCandidate() {
		return new File(getStateLocation().toFile(), "databases");
	}

	//-------------------------------------------------------------------
	// Property managers and files
	//-------------------------------------------------------------------

	/**
	 * A new property manager of the server side.
	 *
	 * @param designer true when the server side serves the designer (the same manager either way)
	 */
	public static PropMgr createServerPropMgr(boolean designer) {
		return designerFactory.createPropertyManager(2, null);
	}

	/** A new property manager of the designer. */
	public static PropMgr createDesignerPropMgr() {
		return designerFactory.createPropertyManager(1, null);
	}

	/**
	 * The root container of that name other than the module projects' (which the callers look up
	 * first): the designer knows no other roots, so null.
	 */
	public static PropCnr getRootProperty(String rootName) {
		return null;
	}

	/** Reads the property tree of an XML properties file. */
	public static PropCnr loadPropertiesFile(File file) throws IOException, PropException {
		return designerFactory.loadPropTree(designerPropertyManager, file, false);
	}

	/** Reads the property tree of an XML properties resource. */
	public static PropCnr loadPropertiesFile(URL url) throws IOException, PropException {
		try (InputStream in = url.openStream()) {
			return designerFactory.loadPropTree(designerPropertyManager, url.toExternalForm(), in, false);
		}
	}

	/** Reads the property tree of an XML properties file of the workspace. */
	public static PropCnr loadPropertiesFile(IFile file) throws CoreException {
		try (InputStream in = file.getContents(true)) {
			return designerFactory.loadPropTree(designerPropertyManager, file.getFullPath().toString(), in, false);
		} catch (IOException | PropException e) {
			throw new CoreException(createErrorStatus("Failed loading properties file " + file.getFullPath(), e));
		}
	}

	/** Writes the property tree as the XML properties file, creating the file if needed. */
	public static void savePropertiesFile(PropCnr properties, IFile file, IProgressMonitor monitor) throws CoreException {
		InputStream in;
		// The XML is built in memory before the file is touched, so a failure here leaves the file
		// as it was.
		try {
			in = createInputStream(properties);
		} catch (IOException | TransformerException e) {
			throw new CoreException(createErrorStatus("Failed creating the XML of " + file.getFullPath(), e));
		}
		if (file.exists()) {
			// FORCE writes even when the file is out of sync with the file system. KEEP_HISTORY
			// keeps the old contents in local history.
			file.setContents(in, IResource.FORCE | IResource.KEEP_HISTORY, monitor);
		} else {
			file.create(in, IResource.FORCE, monitor);
		}
	}

	/** The XML of the property tree. */
	public static byte[] createInputData(PropCnr properties) throws IOException, TransformerException {
		return designerFactory.createData(properties);
	}

	/** The XML of the property tree as a stream, e.g. for the contents of a workspace file. */
	public static InputStream createInputStream(PropCnr properties) throws IOException, TransformerException {
		return new ByteArrayInputStream(createInputData(properties));
	}

	/** Creates the folder and its missing parents; an empty folder gets the ".empty" marker file. */
	public static void prepareFolder(IFolder folder, IProgressMonitor monitor) throws CoreException {
		if (!folder.exists()) {
			IContainer parent = folder.getParent();
			// Missing parent folders are made first, recursively, as a folder can only be created
			// in an existing container.
			if (parent instanceof IFolder parentFolder && !parentFolder.exists()) {
				prepareFolder(parentFolder, monitor);
			}
			folder.create(IResource.FORCE, true, monitor);
		}
		// This also applies to a folder that already existed. A folder with any member, even just
		// ".empty", gets no new marker.
		if (folder.members().length == 0) {
			folder.getFile(".empty").create(new ByteArrayInputStream(new byte[0]), IResource.FORCE, monitor);
		}
	}

	//-------------------------------------------------------------------
	// Texts
	//-------------------------------------------------------------------

	/** The text information of the internal web server, resolving no references. */
	public synchronized IKStringInfoProvider getKStringInfoProvider() {
		InternalWebServer server = InternalWebServer.getInstance();
		int port = server.getWebServerPort();
		File root = server.getRootDirectory();
		// Made anew when the web server's port or root has changed. A port of 0 or less gives no
		// server address.
		if (kstringInfoProvider == null || port != kstringInfoProviderPort || !Objects.equals(root, kstringInfoProviderRoot)) {
			kstringInfoProvider = new KStringInfoProviderAdapter(root, port > 0 ? "http://localhost:" + port : null, null, false);
			kstringInfoProviderPort = port;
			kstringInfoProviderRoot = root;
		}
		return kstringInfoProvider;
	}

	/** The text information for the container: that of its module project, else one resolving in its root. */
	public IKStringInfoProvider getKStringInfoProvider(PropCnr container) {
		ModuleModel model = ProjectManager.getInstance().getModuleModel(container);
		if (model != null) {
			return model.getKStringInfoProvider();
		}
		// Without a module model, references resolve in the topmost container, or in the container
		// itself when it has no root.
		PropCnr root = container.getRootParent();
		return createKStringInfoProvider(root != null ? root : container, true);
	}

	/** A text information of the internal web server resolving references from the property. */
	public KStringInfoProviderAdapter createKStringInfoProvider(GProp<?> property, boolean resolve) {
		InternalWebServer server = InternalWebServer.getInstance();
		int port = server.getWebServerPort();
		return new KStringInfoProviderAdapter(server.getRootDirectory(), port > 0 ? "http://localhost:" + port : null, property, resolve);
	}

	//-------------------------------------------------------------------
	// File and data containers: a file container holds its data container (DATA_CONTAINER)
	//-------------------------------------------------------------------

	/** The data container of a file container; any other property as is. */
	public static GProp<?> fileToData(GProp<?> prop) {
		if (prop instanceof FilePropCnr file) {
			PropCnr data = file.getDataContainer();
			// A file container without a data container is returned as it is.
			if (data != null) {
				return data;
			}
		}
		return prop;
	}

	public static GProp<?>[] fileToData(GProp<?>[] props) {
		GProp<?>[] result = new GProp<?>[props.length];
		for (int i = 0; i < props.length; i++) {
			result[i] = fileToData(props[i]);
		}
		return result;
	}

	/** The designer of the data container of a file's designer; any other designer as is. */
	public static DesignerProp fileToData(DesignerProp designer) {
		if (designer != null && designer.getPropCnr() instanceof FilePropCnr file
			&& file.getDataContainer() instanceof IPropDesigner data) {
			return data.getDesigner();
		}
		return designer;
	}

	/** The file container of a data container; any other property as is. */
	public static GProp<?> dataToFile(GProp<?> prop) {
		// Only the file's own data container maps to the file; its other children stay as they
		// are.
		if (prop != null && prop.getParent() instanceof FilePropCnr file && file.getDataContainer() == prop) {
			return file;
		}
		return prop;
	}

	public static GProp<?>[] dataToFile(GProp<?>[] props) {
		GProp<?>[] result = new GProp<?>[props.length];
		for (int i = 0; i < props.length; i++) {
			result[i] = dataToFile(props[i]);
		}
		return result;
	}

	/** The designer of the file of a data container's designer; any other designer as is. */
	public static DesignerProp dataToFile(DesignerProp designer) {
		if (designer != null) {
			PropCnr cnr = designer.getPropCnr();
			if (cnr != null && cnr.getParent() instanceof FilePropCnr file && file.getDataContainer() == cnr) {
				return file.getDesigner();
			}
		}
		return designer;
	}

	/** True when every property is a file or folder of the workspace. */
	public static boolean areAllResourceBased(GProp<?>[] props) {
		for (GProp<?> prop : props) {
			// An empty array gives true.
			if (!(prop instanceof FilePropCnr) && !(prop instanceof FolderPropCnr)) {
				return false;
			}
		}
		return true;
	}

	//-------------------------------------------------------------------
	// Selected properties: the elements are designers, property containers with a designer, or
	// other properties
	//-------------------------------------------------------------------

	private static DesignerProp toDesigner(Object element) {
		if (element instanceof DesignerProp designer) {
			return designer;
		}
		if (element instanceof IPropDesigner propDesigner) {
			return propDesigner.getDesigner();
		}
		return null;
	}

	private static GProp<?> toGProp(Object element) {
		if (element instanceof GProp<?> prop) {
			return prop;
		}
		if (element instanceof DesignerProp designer) {
			return designer.getPropCnr();
		}
		return null;
	}

	private static List<?> toList(ISelection selection) {
		return selection instanceof IStructuredSelection structured ? structured.toList() : List.of();
	}

	/** The designers of the selected elements, in selection order. */
	public static ArrayList<DesignerProp> getSelectedProps(ISelection selection) {
		ArrayList<DesignerProp> result = new ArrayList<>();
		for (Object element : toList(selection)) {
			DesignerProp designer = toDesigner(element);
			// Each designer is added once, at its first position; contains compares with equals.
			if (designer != null && !result.contains(designer)) {
				result.add(designer);
			}
		}
		return result;
	}

	/** The designer of the first selected element that has one; null if none. */
	public static DesignerProp getFirstSelectedProperty(ISelection selection) {
		for (Object element : toList(selection)) {
			DesignerProp designer = toDesigner(element);
			if (designer != null) {
				return designer;
			}
		}
		return null;
	}

	/** The properties of the selected elements, each once, in selection order. */
	public static GProp<?>[] getSelectedGProps(ISelection selection) {
		LinkedHashSet<GProp<?>> result = new LinkedHashSet<>();
		for (Object element : toList(selection)) {
			GProp<?> prop = toGProp(element);
			if (prop != null) {
				result.add(prop);
			}
		}
		return result.toArray(new GProp<?>[result.size()]);
	}

	/** The selected elements that are properties themselves, as they are selected. */
	public static ArrayList<GProp<?>> getSelectedRawGProps(ISelection selection) {
		ArrayList<GProp<?>> result = new ArrayList<>();
		for (Object element : toList(selection)) {
			// Unlike getSelectedGProps, designers are not turned into their containers, and
			// duplicates stay.
			if (element instanceof GProp<?> prop) {
				result.add(prop);
			}
		}
		return result;
	}

	/** The properties of the designers. */
	public static GProp<?>[] getGProps(ArrayList<DesignerProp> designers) {
		GProp<?>[] result = new GProp<?>[designers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = designers.get(i).getPropCnr();
		}
		return result;
	}

	/** The property containers of the designers. */
	public static PropCnr[] getPropCnrs(ArrayList<DesignerProp> designers) {
		PropCnr[] result = new PropCnr[designers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = designers.get(i).getPropCnr();
		}
		return result;
	}

	/** The properties that are containers. */
	public static PropCnr[] getPropCnrs(GProp<?>[] props) {
		ArrayList<PropCnr> result = new ArrayList<>();
		for (GProp<?> prop : props) {
			// Properties that are not containers are dropped, so the result may be shorter than
			// props.
			if (prop instanceof PropCnr cnr) {
				result.add(cnr);
			}
		}
		return result.toArray(new PropCnr[result.size()]);
	}
}
