package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.swt.SWTHelper;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.Workbench;

import swing2swt.layout.FlowLayout;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	private static final boolean debugEnabled,	debugEnabled2;
	/**
	 * A checkbox action that aligns the currently selected components using its fixed align mode.
	 */
	private class AlignAction extends PartAction {
		private final int alignMode;
		private AlignAction(String name, String alignKey, int alignMode0, int accel) {
			super(PanelEditor.this, name, PanelEditor.this.ir.get(alignKey), IAction.AS_CHECK_BOX);
			this.alignMode = alignMode0;
			setAccelerator(accel);
		}
		@Override
		public void run() {
			PanelEditor.this.alignComponents(true, this.alignMode, PanelEditor.this.getSelectedComponents(PanelEditor.this.gridMode, true));
		}
	}
	/**
	 * An action that arranges component bounds using its fixed alignment.
	 */
	private class ArrangeComponentsAction extends PartAction {
		private final int alignment;
		private ArrangeComponentsAction(String name, String key, int alignment, int accel) {
			super(PanelEditor.this, name, PanelEditor.this.ir.get(key));
			setAccelerator(accel);
			this.alignment = alignment;
		}
		@Override
		public void run() {
			PanelEditor.this.alignBounds(true, this.alignment);
		}
	}
	private static PanelComponentInfo cursorHost;
	private static String browserUserAgent;
	Browser browser;
	private String pendingName;
	private Label stateLabel;
	private Button disconnectButton;
	private Button pauseButton;
	private ClientSideEditor activeEditor,			pendingClientEditor;
	private PartAction alignLeftAction3, alignBottomAction2, deleteAction,				alignCenterAction2, autoHideScrollbarsAction,	pauseAction, layoutAction;
	private static String chromePath, chromeCanaryPath, edgePath, firefoxPath, safariPath;
	private Composite createWebPanel(Composite parent) {
		detectBrowsers();
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 20;
		gridLayout.marginWidth = 20;
		Composite panel = new Composite(parent, SWT.NONE);
		{	GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true);
			panel.setLayoutData( gridData);
		}
		panel.setLayout( gridLayout);
		// A null page name means the web server did not start. Only the failure message is shown,
		// with no links or buttons.
		if (pendingName == null) {
			final Label failureMessage = new Label( panel, SWT.WRAP);
			GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true);
			failureMessage.setLayoutData( gridData);
			failureMessage.setText("The internal web server has failed to start.\nSee the Console output for more information.");
			failureMessage.setFont( appUI.getBoldFont() );
			return panel;
		}
		final int webServerPort = InternalWebServer.getInstance().getWebServerPort();
		{	GridData gridData = new GridData( SWT.LEFT, SWT.CENTER, false, false);
			Label xx = new Label( panel, SWT.NONE);
			xx.setLayoutData( gridData);
			xx.setText("&Normal:");
		}
		final Text text = new Text( panel, SWT.READ_ONLY | SWT.BORDER);
		{	GridData gridData = new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1);
			text.setLayoutData( gridData);
			text.setText( "http://localhost:" + webServerPort + "/zalteNexDesigner.html?" + pendingName);
		}
		// The empty label fills the first column of the two-column grid, so the button row lines
		// up under the link text.
		new Label( panel, SWT.NONE);
		{
			Composite panel2 = new Composite( panel, SWT.NONE);
			panel2.setLayout( new FlowLayout( 2));
			{
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Launch Default  ");
				b.addListener( SWT.Selection, event -> {
						try {
							Desktop.getDesktop().browse( new URI( text.getText()));
						} catch ( Exception e) {
							Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", e);
						}
				});
			}
			if (chromePath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  C&hrome  ");
				b.addListener( SWT.Selection, event -> launchBrowser( chromePath, text.getText()));
			}
			if (chromeCanaryPath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  Chrome C&anary  ");
				b.addListener( SWT.Selection, event -> launchBrowser( chromeCanaryPath, text.getText()));
			}
			if (edgePath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Edge  ");
				b.addListener( SWT.Selection, event -> launchEdge( text.getText()));
			}
			if (firefoxPath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Firefox  ");
				b.addListener( SWT.Selection, event -> launchBrowser( firefoxPath, text.getText()));
			}
			if (safariPath != null) {
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Safari  ");
				b.addListener( SWT.Selection, event -> launchBrowser( safariPath, text.getText()));
			}
			{
				final Button b = new Button( panel2, SWT.NONE);
				b.setText("  &Copy link  ");
				b.addListener( SWT.Selection, event -> Utilities.setClipboard( text.getText()));
			}
		}
		final int secureWebServerPort = InternalWebServer.getInstance().getSecureWebServerPort();
		// A secure port of zero or less means no HTTPS link row is added.
		if (secureWebServerPort > 0) {
			{	GridData gridData = new GridData( SWT.LEFT, SWT.CENTER, false, false);
				gridData.verticalIndent = 20;
				Label xx = new Label( panel, SWT.NONE);
				xx.setLayoutData( gridData);
				xx.setText("&Secure:");
			}
			{	GridData gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
				gridData.verticalIndent = 20;
				final Text text2 = new Text( panel, SWT.READ_ONLY | SWT.BORDER);
				text2.setLayoutData( gridData);
				text2.setText( "https://localhost:" + secureWebServerPort + "/zalteNexDesigner.html?" + pendingName);
				new Label( panel, SWT.NONE);
				Composite panel2 = new Composite( panel, SWT.NONE);
				panel2.setLayout( new FlowLayout( 2));
				{
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  &Launch Default  ");
					b.addListener( SWT.Selection, event -> {
							try {
								Desktop.getDesktop().browse( new URI( text2.getText()));
							} catch ( Exception e) {
								Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", e);
							}
					});
				}
				if (chromePath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  C&hrome  ");
					b.addListener(SWT.Selection, event -> launchBrowser( chromePath, text2.getText()));
				}
				if (chromeCanaryPath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  Chrome C&anary  ");
					b.addListener( SWT.Selection, event -> launchBrowser( chromeCanaryPath, text2.getText()));
				}
				if (edgePath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  &Edge  ");
					b.addListener( SWT.Selection, event -> launchEdge( text2.getText()));
				}
				if (firefoxPath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  &Firefox  ");
					b.addListener( SWT.Selection, event -> launchBrowser( firefoxPath, text2.getText()));
				}
				if (safariPath != null) {
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  &Safari  ");
					b.addListener( SWT.Selection, event -> launchBrowser( safariPath, text2.getText()));
				}
				{
					final Button b = new Button( panel2, SWT.NONE);
					b.setText("  C&opy link  ");
					b.addListener( SWT.Selection, event -> Utilities.setClipboard( text2.getText()));
				}
			}
		}
		{	GridData data = new GridData( SWT.LEFT, SWT.CENTER, false, false);
			data.verticalIndent = 20;
			Label xx = new Label( panel, SWT.NONE);
			xx.setLayoutData( data);
			xx.setText("State:");
		}
		stateLabel = new Label( panel, SWT.NONE);
		{	GridData data = new GridData( SWT.FILL, SWT.CENTER, true, false);
			data.verticalIndent = 20;
			stateLabel.setLayoutData( data);
		}
		new Label( panel, SWT.NONE);
		final int buttonWidth;
		{	GridData data = new GridData( SWT.LEFT, SWT.CENTER, false, false);
			// The width is kept so the Pause button below can use the same width.
			buttonWidth = data.widthHint = appUI.cx( 100);
			disconnectButton = new Button( panel, SWT.NONE);
			disconnectButton.setLayoutData( data);
			disconnectButton.setText("&Disconnect");
			disconnectButton.addListener( SWT.Selection, event -> {
					PanelEditor.this.runInit();
					PanelEditor.this.updateState();
			});
		}
		new Label( panel, SWT.NONE);
		{	GridData data = new GridData( SWT.LEFT, SWT.CENTER, false, false);
			data.widthHint = buttonWidth;
			pauseButton = new Button( panel, SWT.NONE);
			pauseButton.setLayoutData( data);
			pauseButton.setText("&Pause");
			pauseButton.addListener( SWT.Selection, event -> {
					PanelEditor.this.unregisterEditor();
					PanelEditor.this.updateState();
			});
		}
		updateState();
		return panel;
	}

	private void launchBrowser( String browserPath, String uri) {
		try {
			// On Windows the browser executable is run with the URL as its argument. On macOS it
			// goes through "open -a". Other systems get an error dialog.
			if (SystemConfig.isWindows) {
				new ProcessBuilder( browserPath, uri).start();
			} else if (SystemConfig.isMac) {
				new ProcessBuilder( "open", "-a", browserPath, uri).start();
			} else {
				throw new IOException( "Cannot launch browser under Linux yet");
			}
		} catch (IOException e) {
			Activator.openError(getShell(), "Error launching browser", "Failed to launch browser.", e);
		}
	}
	private void launchEdge( String uri) {
		if (SystemConfig.isWindows) {
			try {
				// The URL goes through a command shell via "start", so &, | and * are escaped with
				// ^ to keep them from being read as shell syntax.
				new ProcessBuilder( edgePath, "/c", "start", "microsoft-edge:" + uri.replace( "&", "^&").replace( "|", "^|").replace( "*", "^*")).start();
			} catch (IOException e) {
				Activator.openError(getShell(), "Error launching browser", "Failed to launch browser.", e);
			}
		} else {
			launchBrowser( edgePath, uri);
		}
	}

	private void updateState() {
		Display display = Display.getDefault();
		// SWT widgets may only be touched on the display thread, so calls from other threads are
		// posted back asynchronously.
		if (display.getThread() != Thread.currentThread()) {
			display.asyncExec(() -> PanelEditor.this.updateState());
		} else {
			if (disconnectButton != null && !disconnectButton.isDisposed()) {
				ClientSideEditor editor = getClientSideEditor();
				// Connected means a client-side editor exists. Pause is disabled while it is
				// already paused, and the label shows Paused, Connected or Not connected.
				boolean isConnected = editor != null,
						flag = isConnected && editor.isPaused();
				disconnectButton.setEnabled(isConnected);
				pauseButton.setEnabled(isConnected && !flag);
				stateLabel.setText(flag ? "Paused" : (isConnected ? "Connected" : "Not connected"));
			}
		}
	}

	private Composite createBrowserPanel(Composite composite) {
		Composite browserOrFailure = SWTHelper.createBrowserOrCompositeForFailure(composite, appUI.widgetBackground);
		{	GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true);
			browserOrFailure.setLayoutData( gridData);
		}
		if (browserOrFailure instanceof Browser) {
			Display display = browserOrFailure.getDisplay();
			browser = (Browser) browserOrFailure;
			new BrowserFunction( browser, "EclipseLog") {
				public Object function( Object[] arguments) {
					Object arg0, arg1;
					// JavaScript numbers arrive as Double, so the level is checked as Double and
					// then truncated to int.
					if (arguments.length == 2 && (arg0 = arguments[0]) instanceof Double && (arg1 = arguments[1]) instanceof String)
						ClientSideEditor.logJsMessage( ((Double) arg0).intValue(), (String) arg1);
					else
						ILog.WARNING( PanelEditor.class, "Invalid parameters to EclipseLog function");
					return null;
				}
			};
			new BrowserFunction( browser, "EclipseSend") {
				public Object function( Object[] arguments) {
					Object arg0;
					if (arguments.length == 1 && (arg0 = arguments[0]) instanceof String) {
						String str = (String) arg0;
						if (!Workbench.getInstance().isClosing()) {
							// Every inbound message promotes the pending editor to active, so data
							// always goes to the editor made by the latest startup.
							activeEditor = pendingClientEditor;
							try {
								int len = str.length();
								// An empty string is logged and dropped. It is never passed on as
								// an empty byte array.
								if (len == 0) {
									ILog.SEVERE( getClass(), "Received a zero-length transaction from JavaScript in 'EclipseSend'");
								} else {
									// Each char of the string is narrowed to its low 8 bits, one
									// byte per char. Chars above 0xFF lose their high bits.
									byte[] data = new byte[len];
									while (len-- > 0)
										data[len] = (byte) str.charAt( len);
									ClientSideEditor editor = PanelEditor.this.getClientSideEditor();
									if (editor != null)
										editor.processInbound( data);
								}
							} catch (Throwable e) {
								ILog.SEVERE( PanelEditor.class, "Failed EclipseSend", e);
							}
						}
					} else {
						ILog.WARNING( PanelEditor.class, "Invalid parameters to EclipseSend function");
					}
					return null;
				}
			};
			new BrowserFunction( browser, "EclipseOffsetCursor") {
				public Object function( Object[] arguments) {
					Object arg0, arg1;
					if (arguments.length != 2 || !((arg0 = arguments[0]) instanceof Double) || !((arg1 = arguments[1]) instanceof Double)) {
						ILog.WARNING( PanelEditor.class, "Invalid parameters to EclipseOffsetCursor function");
						return null;
					}
					// Offsets are truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
					int dx = ((Double) arg0).intValue(),
						dy = ((Double) arg1).intValue();
					try {
						// The cursor is moved only while the display is alive and the workbench is
						// not closing.
						if (!display.isDisposed() && !Workbench.getInstance().isClosing()) {
							Point pt = display.getCursorLocation();
							display.setCursorLocation( pt.x + dx, pt.y + dy);
						}
					} catch (Throwable e) {
						ILog.SEVERE( PanelEditor.class, "Failed EclipseOffsetCursor", e);
					}
					return null;
				}
			};
			new BrowserFunction( browser, "EclipseStarted") {
				public Object function( Object[] arguments) {
					if (!Workbench.getInstance().isClosing()) {
						try {
							Object arg0;
							if (arguments.length > 0 && (arg0 = arguments[0]) instanceof String) {
								String str = (String) arg0;
								String userAgent = "<unknown>";
								Object arg1;
								if (arguments.length > 1 && (arg1 = arguments[1]) instanceof String)
									userAgent = (String) arg1;
								if (!SWTHelper.isUsingMSIE()) {
									final String browserTypeStr;
									switch (SWTHelper.getBrowserType()) {
									case 3	: browserTypeStr = "WebKit"; break;
									case 1	: browserTypeStr = "Default"; break;
									case 2	: browserTypeStr = "Microsoft Edge"; break;
									case 0	: browserTypeStr = "not tested yet"; break;
									default	: browserTypeStr = "UNKNOWN"; break;
									}
									userAgent = "[type=" + browserTypeStr + "] : " + userAgent;
								} else {
									try {
										// Under MSIE the first argument is the document mode,
										// possibly wrapped in double quotes, e.g. "\"11\"" gives
										// 11. A value that does not parse is ignored without
										// logging.
										int len = str.length() - 1;
										if (len > 1 && str.charAt(0) == '"' && str.charAt( len) == '"')
											str = str.substring( 1, len);
										int mode = Integer.parseInt( str);
										if (mode >= 11)
											userAgent += ", MSIE document mode = " + mode;
										else
											ILog.SEVERE( PanelEditor.class, "MSIE document mode = " + mode + ", less than Microsoft Internet Explorer 11!"); 
									} catch (Throwable ignore) {}
								}
								// The user agent is logged only when it differs from the last one
								// seen. The field is static, so it is shared by all editors.
								if (!userAgent.equals( browserUserAgent)) {
									browserUserAgent = userAgent;
									ILog.INFO( PanelEditor.class, "Browser user agent = " + userAgent);
								}
							}
							// This flag stops pending retries in loadUrl. It is set even when no
							// valid first argument was passed.
							PanelEditor.this.browserStarted = true;
							activeEditor = pendingClientEditor;
							ILog.WARNING( PanelEditor.class, "EclipseStarted invoked successfully from JS: browserLoadAttempt = " + browserLoadAttempt);
						} catch (Throwable e) {
							ILog.SEVERE( PanelEditor.class, "Failed EclipseStarted", e);
						}
					}
					return null;
				}
			};
			startBrowser();
		}
		return browserOrFailure;
	}

	private ProgressListener loadProgressListener;
	private void startBrowser() {
		if (browser == null)
			return;
		if (activeEditor != null)
			activeEditor.dispose();
		// Any previous client-side editor is disposed before a new one is made, so at most one is
		// live; the new one stays pending until the page reports back.
		final ClientSideEditor editor = pendingClientEditor = new ClientSideEditor( this, null, false);
		if (pendingName == null) {
			// Without a page name the browser shows an error text, and the new editor becomes
			// active right away, since no page will ever connect.
			browser.setText("<html><body><p style='font:bold 30px sans-serif'>Failed WebSocket communication, cannot start Panel Designer.");
			activeEditor = pendingClientEditor = editor;
		} else {
			loadProgressListener = new ProgressAdapter() {
				@Override
				public void completed( ProgressEvent arg0) {
					// The listener removes itself on the first completed load. It takes over as
					// active editor only when none is active or the active one has not been
					// initialized.
					browser.removeProgressListener( this);
					if (activeEditor == null || !activeEditor.isInitialized()) {
						activeEditor = editor;
						editor.setInitialized();
						ILog.WARNING( PanelEditor.class, "Browser client has connected: browserStarted = " + browserStarted + ", browserLoadAttempt = " + browserLoadAttempt);
					}
				}
			};
			// "lastY" is a generation number of the browser startups, so that retry timers started
			// by an earlier startup do not affect the current one.
			String url = "http://localhost:" + InternalWebServer.getInstance().getWebServerPort() + "/zalteNexDesigner.html";
			if (debugEnabled)
				url += "?Dev";
			// The flag and counter are reset before the generation is bumped, so the first loadUrl
			// call counts as attempt 1.
			browserStarted = false;
			browserLoadAttempt = 0;
			loadUrl( url, ++lastY);
		}
	}

	private boolean browserStarted;
	private int browserLoadAttempt,	lastY;

	private void loadUrl( final String url, final int desiredY) {
		// A call from an older generation (desiredY != lastY) or one made after the page has
		// started does nothing, so stale timers never reload the page.
		if (browser == null || browser.isDisposed() || desiredY != lastY || browserStarted)
			return;
		// The listener is removed before it is added, so repeated attempts never register it twice
		// and completed() fires once per load.
		if (loadProgressListener != null)
			browser.removeProgressListener( loadProgressListener);
		browser.addProgressListener( loadProgressListener);
		browserLoadAttempt++;
		browser.setUrl( url);
		ILog.WARNING( PanelEditor.class, "Browser load URL (" + url + "): browserLoadAttempt = " + browserLoadAttempt);
		// Retries stop after the tenth setUrl. The last load still runs, but nothing is scheduled
		// after it.
		if (browserLoadAttempt >= 10) {
			ILog.WARNING( PanelEditor.class, "Browser did not signal EclipseStarted after 10 setUrl attempt(s): " + url);
			return;
		}
		// Each attempt schedules its own retry after 6000 ms. The retry is dropped if a newer
		// startup has bumped lastY, if EclipseStarted has arrived, or if the browser is gone. For
		// example, after attempt 3 the next load is attempt 4, six seconds later.
		browser.getDisplay().timerExec( 6000, () -> {
				if (browser == null || browser.isDisposed() || desiredY != lastY || browserStarted)
					return;
				// The page has not signalled EclipseStarted in time: load it again within the same generation.
				ILog.WARNING( PanelEditor.class, "Browser EclipseStarted not seen in 6000ms - retrying setUrl (attempt " + (browserLoadAttempt + 1) + ")");
				loadUrl( url, desiredY);
		});
	}
	private void refresh() {
		// With debugEnabled2 set, a connected editor is only asked to refresh. Otherwise the whole
		// browser page is restarted.
		if (debugEnabled2) {
			ClientSideEditor editor = getClientSideEditor();
			if (editor != null)
				editor.sendRefresh();
		} else {
			startBrowser();
		}
	}
}
