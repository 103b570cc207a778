package com.zaltenex;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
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
import org.osgi.util.tracker.ServiceTracker;

/**
 * The zalteNex plug-in: the bundle activator (symbolic name and plug-in id "com.zaltenex") and
 * the plug-in wide helpers of the editors.
 */
public class Activator extends AbstractUIPlugin {

	/** The plug-in id, also the id of the Status objects. */
	private static final String PLUGIN_ID = "com.zaltenex";

	private static Activator instance;

	/** Counted down once start has ended, whether it succeeded or not. */
	private static final CountDownLatch started = new CountDownLatch(1);

	/** The functions are enabled once the licence is checked (see Startup). */
	private static volatile boolean enabled;

	private static volatile boolean stopped;

	private static Clipboard clipboard;

	private ServiceTracker<IProxyService,IProxyService> proxyTracker;

	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		try {
			super.start(context);
			instance = this;
			proxyTracker = new ServiceTracker<>(context, IProxyService.class, null);
			proxyTracker.open();
		} finally {
			started.countDown();
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		stopped = true;
		try {
			if (proxyTracker != null) {
				proxyTracker.close();
				proxyTracker = null;
			}
		} finally {
			instance = null;
			super.stop(context);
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
	 * While the plug-in starts up, or when its functions are enabled, returns true. Otherwise tells
	 * the user the functions are disabled and closes the wizard's dialog.
	 */
	public static boolean checkEnabledOrStarting(Shell shell, IWizard wizard) {
		if (enabled) {
			return true;
		}
		String title = wizard != null && wizard.getWindowTitle() != null ? wizard.getWindowTitle() : "zalteNex";
		messageBox(shell, title, "The IIZI functionality is disabled in Eclipse.", SWT.ICON_WARNING | SWT.OK);
		if (shell != null && !shell.isDisposed()) {
			shell.getDisplay().asyncExec(() -> {
				if (!shell.isDisposed()) {
					shell.close();
				}
			});
		}
		return false;
	}

	/** A file in the plug-in's state location of the workspace; null while the plug-in is not started. */
	public static File getStateLocationFile(String name) {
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
		Activator activator = instance;
		if (activator != null) {
			activator.getLog().log(status);
		}
	}

	//-------------------------------------------------------------------
	// Shells and message boxes
	//-------------------------------------------------------------------

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	/** Runs on the UI thread: at once when called there, otherwise waiting for it. */
	private static void runOnUI(Runnable runnable) {
		Display display = getDisplay();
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
			area = shell.getParent().getShell().getBounds();
		} else {
			area = shell.getMonitor().getClientArea();
		}
		int x = area.x + (area.width - bounds.width) / 2;
		int y = area.y + (area.height - bounds.height) / 2;
		Monitor monitor = shell.getParent() != null ? shell.getParent().getMonitor() : shell.getMonitor();
		Rectangle client = monitor.getClientArea();
		x = Math.max(client.x, Math.min(x, client.x + client.width - bounds.width));
		y = Math.max(client.y, Math.min(y, client.y + client.height - bounds.height));
		shell.setLocation(x, y);
	}

	/** Opens a message box and returns the button pressed (SWT.OK, SWT.YES, ...). */
	public static int messageBox(Shell shell, String title, String message, int style) {
		int[] result = { SWT.CANCEL };
		runOnUI(() -> {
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

	public static void openError(String title, String message, Throwable exception) {
		openError((Shell) null, title, message, exception);
	}

	public static void openError(Shell shell, String title, IStatus status) {
		log(status);
		runOnUI(() -> ErrorDialog.openError(shell != null ? shell : getSomeShell(), title, null, status));
	}

	public static void openError(Shell shell, String title, String message) {
		runOnUI(() -> MessageDialog.openError(shell != null ? shell : getSomeShell(), title, message));
	}

	public static void openError(Shell shell, String title, Throwable exception) {
		String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
		openError(shell, title, message, exception);
	}

	/** Logs the exception and shows the message with the exception's status as details. */
	public static void openError(Shell shell, String title, String message, Throwable exception) {
		if (exception == null) {
			openError(shell, title, message);
			return;
		}
		IStatus status;
		if (exception instanceof CoreException ce) {
			status = ce.getStatus();
		} else {
			String text = exception.getMessage() != null ? exception.getMessage() : exception.toString();
			status = createErrorStatus(text, exception);
		}
		log(createErrorStatus(message, exception));
		runOnUI(() -> ErrorDialog.openError(shell != null ? shell : getSomeShell(), title, message, status));
	}

	//-------------------------------------------------------------------
	// Clipboard, browser, texts
	//-------------------------------------------------------------------

	/** The clipboard, created on first use; disposeClipboard releases it after each use. */
	public static Clipboard getClipboard() {
		if (clipboard == null || clipboard.isDisposed()) {
			clipboard = new Clipboard(Display.getDefault());
		}
		return clipboard;
	}

	public static void disposeClipboard() {
		if (clipboard != null) {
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
		if (data == null || data.getHost() == null) {
			return Proxy.NO_PROXY;
		}
		Proxy.Type type = IProxyData.SOCKS_PROXY_TYPE.equals(data.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
		return new Proxy(type, new InetSocketAddress(data.getHost(), data.getPort()));
	}

	/** Adds the proxy credentials of the Eclipse network settings to the connection. */
	public void configureProxy(HttpURLConnection connection) {
		IProxyData data = getProxyData(connection.getURL());
		if (data != null && data.isRequiresAuthentication() && data.getUserId() != null) {
			String password = data.getPassword() != null ? data.getPassword() : "";
			String credentials = data.getUserId() + ":" + password;
			connection.setRequestProperty("Proxy-Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
	}

	private IProxyData getProxyData(URL url) {
		IProxyService service = proxyTracker != null ? proxyTracker.getService() : null;
		if (service == null || !service.isProxiesEnabled()) {
			return null;
		}
		try {
			IProxyData[] data = service.select(url.toURI());
			return data.length > 0 ? data[0] : null;
		} catch (Exception e) {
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
}
