package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EUIPanelPart;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.DeviceProp;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolItem;

@SuppressWarnings("synthetic-access")
public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {

	private static final boolean debugEnabled, debugEnabled2;
	private static AddComponentAction sharedHelper = null;

	UIPanelBase panel;
	Browser browser;
	PropCnr panelProps;
	private String pendingName;
	private IzMenuItem inputOutputItem;
	boolean inputOutputMode;
	private PartAction gridEnableAction;
	private PartAction deleteAction;
	private PartAction copyAction;
	private PartAction alignLeftAction3;
	private PartAction alignCenterAction2;
	private PartAction alignMiddleAction3;
	private PartAction distributeHAction;
	private PartAction layoutAction;
	private PartAction gridPreviewAction;
	private ToolItem gridToolItem;
	private ToolItem gridDropItem;
	private int dropMode = 2;
	private IzMenuItem[] gridInsertItems = new IzMenuItem[5];
	private DropdownSelectionListener gridInsertDropdown;
	int zoomLevel = 100;
	private ToolItem deviceItem;
	private ToolItem orientationItem;
	private static GSimpleDevice clientDevice;
	private GSimpleDevice currentDevice;
	private ToolItem castItem;
	private IzMenuItem castAllItem;
	private boolean mobileMode;
	private String desktopTheme = defaultDesktopTheme;
	private String mobileTheme = defaultMobileTheme;
	private ToolItem themeItem;
	private IzMenuItem chromeItem;
	private IzMenuItem chromeCanaryItem;
	private IzMenuItem edgeItem;
	private IzMenuItem firefoxItem;
	private IzMenuItem operaItem;
	private IzMenuItem safariItem;
	private static boolean browsersDetected;
	private static String chromePath;
	private static String chromeCanaryPath;
	private static String edgePath;
	private static String firefoxPath;
	private static String operaPath;
	private static String safariPath;
	private ToolItem languageToolItem;
	private GThemes themes;

	/*
	 * Absolute move/size action
	 */
	private class AbsoluteMoveSizeAction extends PartAction {

		private final boolean horizontal;
		private final boolean firstMode;

		private AbsoluteMoveSizeAction(String caption, String imgID, boolean firstMode, boolean horizontal) {
			super(PanelEditor.this, caption, ir.get(imgID), 2);
			this.firstMode = firstMode;
			this.horizontal = horizontal;
		}

		@Override
		public void run() {
			// Components whose layout is not AbsoluteData are skipped. The operation is executed
			// only if at least one component changed, so nothing empty is run.
			List<UIComp> selectedComponents = getSelectedComponents(gridMode, true);
			// firstMode selects mode 1, otherwise mode 2, which is passed to setMoveSize.
			int mode = firstMode ? 1 : 2;

			ComplexOperation op = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);

			for (UIComp c : selectedComponents) {
				Object layout = c.getLayout();

				if (layout instanceof AbsoluteData) {
					AbsoluteData ad = (AbsoluteData) layout;
					ad.setMoveSize(horizontal, mode, op);
				}
			}
			if (op.hasPerformedAnOperation())
				PropHelper.executeOperation(getShell(), op);
		}
	}

	/*
	 * ** Align components ***
	 */
	private class AlignAction extends PartAction {
		private final int alignMode;

		private AlignAction(String caption, String img, int alignMode, int accelerator) {
			super(PanelEditor.this, caption, ir.get(img), 2);
			this.alignMode = alignMode;
			setAccelerator(accelerator);
		}

		/**
		 * Run the action
		 */
		@Override
		public void run() {
			alignComponents(true, alignMode, getSelectedComponents(gridMode, true));
		}

	}

	/*
	 * *** Arrange components
	 */
	private class ArrangeComponentsAction extends PartAction {

		private final int alignment;

		private ArrangeComponentsAction(String caption, String img, int alignment, int accelerator) {
			super(PanelEditor.this, caption, ir.get(img));
			setAccelerator(accelerator);

			this.alignment = alignment;
		}

		/**
		 * Align the bounds
		 */
		@Override
		public void run() {
			alignBounds(true, alignment);
		}
	}
	
	/*
	 * ** Apply specified device info to this editor and client
	 */
	private void applyDevice(GSimpleDevice d, boolean update) {

		// A null device is ignored. Otherwise the device is saved to preferences, becomes the
		// global client device used by panels without their own device, and is written to the
		// panel.
		if (d != null) {
			IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();

			// Remember device
			prefs.setValue("client.device", d.dataToString());

			// Set current device
			currentDevice = d;

			// Set client device to global
			clientDevice = d;

			// With update set, the change goes through setPropertyValue; without it, setProp2
			// replaces the property directly.
			if (update) {
				// Get or create a device property
				DeviceProp dev = (DeviceProp) panel.getProp(Atom.DEVICE, DeviceProp.class);

				if (dev == null)
					dev = new DeviceProp(Atom.DEVICE, d);

				// Set device to panel
				setPropertyValue(panel, dev, d);

			} else {
				// Create a device property
				DeviceProp dev = new DeviceProp(Atom.DEVICE, d);

				// No update, try replace
				panel.setProp2(dev);
			}

			// Update orientation button
			updateOrientationButton();
		}
	}

	private void toggleOrientation(GSimpleDevice d) {
		if (d != null) {
			GSimpleDevice n = d.changeOrientation();

			// Uses a reference comparison: the device is reapplied only when changeOrientation
			// returns a different instance.
			if (n != currentDevice)
				applyDevice(n, true);
		}
	}

	private void updateOrientationButton() {
		GSimpleDevice d = currentDevice;
		// With no current device the button is disabled and shows the landscape image.
		boolean canChange = d != null ? d.canChangeOrientation() : false;
		boolean portrait = d != null ? d.isPortrait() : false;

		orientationItem.setEnabled(canChange);
		orientationItem.setImage(appUI.getImage(portrait ? "device_portrait.gif" : "device_landscape.gif"));
		orientationItem
				.setToolTipText(!canChange ? "Selects device orientation\n(Cannot change orientation)" : portrait ? "Portrait orientation\nClick for Landscape" : "Landscape orientation\nClick for Portrait");
	}

	void setZoomLevel(int zoomLevel) {
		// getEditorPropCnr(true) is called before the field changes; the level is kept both in the
		// field and in the panel's editor properties under "zoomLevel".
		EditorPropCnr editorProps = ((IEUICompCommon) panel).getEditorPropCnr(true);

		this.zoomLevel = zoomLevel;
		editorProps.setInt("zoomLevel", zoomLevel);
	}

	private void createToolbar2() {

		// Get editor properties
		EditorPropCnr editorProps = ((IEUICompCommon) panel).getEditorPropCnr(true);
		
		// Themes saved in the editor properties override the defaults; a missing key keeps the
		// default.
		String dt = editorProps.getString("desktopTheme");

		if (dt != null)
			desktopTheme = dt;

		dt = editorProps.getString("mobileTheme");

		if (dt != null)
			mobileTheme = dt;

		// Ensure mobile theme is defined
		if (panel.isMobileType() && mobileTheme.isEmpty()) {
			// We have a mobile panel and no mobile theme set, set it to default
			mobileTheme = UIThemes.DEFAULT_MOBILE_NAME.name;
			editorProps.setString("mobileTheme", mobileTheme);
		}

		addToolbar2Separator();

		// Reload
		ToolItem reload = new ToolItem(toolBar2, SWT.DROP_DOWN);

		reload.setToolTipText("Reload or Clear cache");
		Image ri = appUI.getImage("refresh.gif");
		reload.setImage(ri);

		DropdownSelectionListener dlsReload = new DropdownSelectionListener(reload, false);

		// Reload item
		dlsReload.add("&Reload JavaScript Panel Designer", ri, (v) -> {
			refresh();
		});

		// Separator
		dlsReload.addSeparator();

		// Clean local browser cache item
		IzMenuItem miBrowserCache = dlsReload.add(SystemConfig.isWindows ? (SWTHelper.isUsingMSIE() ? "&Delete cached files for Internet Explorer Browser" : "&Delete cached files for Microsoft Edge Browser") : "&Delete cached browser files", appUI.getImage(ImageRegistry.getInstance().idRemoveAll), (v) -> {
			if (browser == null) {
				MessageDialog.openError(getShell(), "Browser Error", "Browser failed to create for Panel Editor: cannot clear cache");
			} else {
				String deletedFiles = clearInternalBrowserCache(Activator.getInstance().getPreferenceStore(), true, browser);

				// A null result means nothing was deleted, so no reload is offered.
				if (deletedFiles != null) {
					if (MessageDialog.openQuestion(getShell(), "Browser Cache", "Just cleaned up temporary browser files.\n\nWould you like to Reload the JavaScript Panel Designer?"))
						refresh();
				}
			}
		});

		// Cache clearing is enabled only on Windows.
		if (!SystemConfig.isWindows)
			miBrowserCache.setEnabled(false);

		addToolbar2Separator();

		// Device
		deviceItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
		deviceItem.setToolTipText("Device");
		deviceItem.setImage(appUI.getImage("devices.gif"));

		DropdownSelectionListener dlsDevice = new DropdownSelectionListener(deviceItem, false);

		// Initializer
		dlsDevice.addInitializer((s) -> {
			// For panel parts the menu shows only the fixed current device, checked and disabled.
			if (panel instanceof EUIPanelPart) {
				s.add(currentDevice.getName(), null).setSelection(true).setEnabled(false);
			} else {
				// add browser item
					IzMenuItem last = addDeviceItem(s, GSimpleDevice.BROWSER, null);

					// Separator
					s.addSeparator();

					// Get device list
					List<GSimpleDevice> devices = UIDevices.getSortedSelectedDevices(mobileMode);
					// Landscape devices are listed first, then portrait ones, each group closed by
					// a separator only if it added an item.
					boolean sep = false;

					// Landscape
					for (GSimpleDevice d : devices) {

						if (!d.isPortrait()) {
							last = addDeviceItem(s, d, last);
							sep = true;
						}
					}

					// Separator
					if (sep)
						s.addSeparator();

					// Portrait
					sep = false;

					for (GSimpleDevice d : devices) {

						if (d.isPortrait()) {
							last = addDeviceItem(s, d, last);
							sep = true;
						}
					}
					
					// Clear image from last item (will be set thru radio)
					if (last != null) {
						last.setImage(null);
						last.setSelection(true);
					}
					
					// Separator?
					if (sep)
						s.addSeparator();

					// Device dialog
					s.add("Edit device list...", (v) -> {
						new DeviceDialog(getShell()).open();
					});
			}
		}, 0);

		// Orientation
		orientationItem = addToolbar2PushButton("Orientation", appUI.getImage("device_portrait.gif"), (v) -> {
			toggleOrientation(currentDevice);
		});

		// Cast
		castItem = new ToolItem(toolBar2, SWT.DROP_DOWN);

		castItem.setToolTipText("Cast to Device");
		castItem.setImage(appUI.deviceCast);
		castItem.setDisabledImage(appUI.deviceCastDisabled);

		DropdownSelectionListener dlsCast = new DropdownSelectionListener(castItem, true);

		// Cast All menu item
		castAllItem = dlsCast.add("Cast to All Devices", appUI.deviceCast, castAllListener);
		dlsCast.setDefaultSelected(castAllItem, true);

		// Separator
		dlsCast.addSeparator();

		// Initializer
		dlsCast.addInitializer((s) -> {
			// Fill the cast menu
			fillCastMenu(s);
		}, 2);

		// Device
		finishEditorSetup();
		GSimpleDevice newDevice = null;
		
		if (panel instanceof EUIPanelPart) {
			currentDevice = (GSimpleDevice) panel.getPropValue(Atom.DEVICE, GSimpleDevice.class);

			// Panel parts are always pinned to the PANEL_PART device, and the stored property is
			// rewritten if it differs; the device dropdown is disabled for them.
			if (!GSimpleDevice.PANEL_PART.equals(currentDevice))
				panel.setProp2(new DeviceProp(Atom.DEVICE, currentDevice = GSimpleDevice.PANEL_PART));

			newDevice = currentDevice;

			deviceItem.setEnabled(false);

		} else {
			// Current device, client dependant
			newDevice = currentDevice = (GSimpleDevice) panel.getPropValue(Atom.DEVICE, GSimpleDevice.class);

			// Handle global device
			if (currentDevice == null)
				currentDevice = clientDevice;

			// A browser device is swapped for iPad landscape when the editor is in mobile mode.
			if (currentDevice.isBrowser() && mobileMode)
				currentDevice = GSimpleDevice.IPAD_LANDSCAPE;
		}

		// Update orientation button
		updateOrientationButton();

		// Separator
		addToolbar2Separator();

		// Set device
		if (currentDevice != newDevice) {
			setDevice(currentDevice);
		}

		// Themes
		themes = panel.getThemes();
		
		// Themes
		themeItem = new ToolItem(toolBar2, SWT.DROP_DOWN);

		themeItem.setToolTipText("Theme and Client");
		themeItem.setImage(appUI.imageThemes);

		DropdownSelectionListener dlsDesktop = new DropdownSelectionListener(themeItem, false);

		// Desktop themes
		for (UIThemes.Name n : UIThemes.getAllDesktopThemes())
			addDesktopThemeItem(dlsDesktop, n);

		// Separator
		dlsDesktop.addSeparator();

		// Mobile themes
		addMobileThemeItem(dlsDesktop, null);

		for (UIThemes.Name n : UIThemes.getAllMobileThemes())
			addMobileThemeItem(dlsDesktop, n);

		// Separator
		dlsDesktop.addSeparator();

		// Update themes
		updateThemes();
		
		// i/o mode item
		IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();
		
		// The input/output view mode is a global preference rather than a per-panel setting, and
		// it is restored when the menu is built.
		inputOutputMode = prefs.getBoolean("client.view.inputOutput");
		
		inputOutputItem = dlsDesktop.add("Enable input/output View mode", 32, (v) -> {
			onInputOutputToggled();
		});
		
		inputOutputItem.setSelection(inputOutputMode);
		
		// Separator
		dlsDesktop.addSeparator();

		// Default browser display item
		dlsDesktop.add("Launch Design Viewer in default browser", (v) -> {
			try {
				Desktop.getDesktop().browse(new URI(getDesignViewerUrl()));

			} catch (Exception ee) {
				Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", ee);
			}
		});

		// Detect browsers
		detectBrowsers();

		// Update menu items
		updateBrowserItems();

		// Safari item
		if (safariPath != null)
			safariItem = dlsDesktop.add("Launch Design Viewer in Safari", (v) -> {
				launchBrowser(safariPath, getDesignViewerUrl());
			});

		// Chrome item
		if (chromePath != null)
			chromeItem = dlsDesktop.add("Launch Design Viewer in Chrome", (v) -> {
				launchBrowser(chromePath, getDesignViewerUrl());
			});

		// Chrome Canary item
		if (chromeCanaryPath != null)
			chromeCanaryItem = dlsDesktop.add("Launch Design Viewer in Chrome Canary", (v) -> {
				launchBrowser(chromeCanaryPath, getDesignViewerUrl());
			});

		// Edge item
		if (edgePath != null)
			edgeItem = dlsDesktop.add("Launch Design Viewer in Edge", (v) -> {
				launchEdge(getDesignViewerUrl());
			});

		// Firefox item
		if (firefoxPath != null)
			firefoxItem = dlsDesktop.add("Launch Design Viewer in Firefox", (v) -> {
				launchBrowser(firefoxPath, getDesignViewerUrl());
			});

		// Opera item
		if (operaPath != null)
			operaItem = dlsDesktop.add("Launch Design Viewer in Opera", (v) -> {
				launchBrowser(operaPath, getDesignViewerUrl());
			});

		// Detect browsers on menu open
		dlsDesktop.getMenu().addMenuListener(() -> detectBrowsers());

		// Separator
		dlsDesktop.addSeparator();

		// Copy URL
		dlsDesktop.add("Copy Design Viewer URL to clipboard", (v) -> {
			Utilities.setClipboard(getDesignViewerUrl());
		});

		// Language item
		addToolbar2Separator();

		languageToolItem = new ToolItem(toolBar2, SWT.DROP_DOWN);

		languageToolItem.setToolTipText("Select language for panel editing");
		languageToolItem.setImage(appUI.imageTranslate);
		languageToolItem.setDisabledImage(appUI.getImage("translate_disabled.gif"));

		DropdownSelectionListener delLocales = new DropdownSelectionListener(languageToolItem, false);

		delLocales.addInitializer((s) -> {
			fillEditMenu(s.getMenu());
		}, 0);

		addToolbar2Separator();

		ToolItem zoom = new ToolItem(toolBar2, SWT.DROP_DOWN);

		zoom.setToolTipText("Zoom");
		zoom.setImage(appUI.getImage("zoom.png"));

		DropdownSelectionListener dlsZoom = new DropdownSelectionListener(zoom, false);

		// Reset/fit
		addZoomItem(dlsZoom, "Fit now", "zoom-reset.png", 2);
		
		dlsZoom.addSeparator();
		
		// Zoom-in
		addZoomItem(dlsZoom, "Zoom &in\tCtrl +", "zoom-in.png", 1);
		
		// Zoom-out
		addZoomItem(dlsZoom, "Zoom &out\tCtrl -", "zoom-out.png", 0);

		// Separator
		dlsZoom.addSeparator();

		addZoomItem(dlsZoom, "50%", null, 50);
		addZoomItem(dlsZoom, "75%", null, 75);
		addZoomItem(dlsZoom, "100%", null, 100);
		addZoomItem(dlsZoom, "125%", null, 125);
		addZoomItem(dlsZoom, "150%", null, 150);
		addZoomItem(dlsZoom, "200%", null, 200);
		addZoomItem(dlsZoom, "300%", null, 300);
		addZoomItem(dlsZoom, "400%", null, 400);
		addZoomItem(dlsZoom, "600%", null, 600);
	}

	private static void detectBrowsers() {
		// Detect only once
		if (browsersDetected)
			return;

		browsersDetected = true;

		// Windows detection
		if (SystemConfig.isWindows) {
			// Chrome
			try {
				// Each probe sits in its own try so that a missing environment variable or a path
				// error only clears that one browser's path.
				File f = new File(System.getenv("ProgramFiles") + "\\Google\\Chrome\\Application\\chrome.exe");
				chromePath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				chromePath = null;
			}

			// Chrome Canary
			try {
				File f = new File(System.getProperty("user.home") + "\\AppData\\Local\\Google\\Chrome SxS\\Application\\chrome.exe");
				chromeCanaryPath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				chromeCanaryPath = null;
			}

			// Edge
			String pf = System.getenv("ProgramW6432");

			try {
				// The Edge entry is keyed on the Windows command interpreter, not on an Edge
				// executable; the Edge menu item calls launchEdge rather than launchBrowser with
				// this path.
				File f = new File(System.getenv("windir") + "\\system32\\cmd.exe");
				edgePath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				edgePath = null;
			}

			// Firefox
			try {
				// pf comes from ProgramW6432; if that variable is unset the path starts with
				// "null" and the probe fails, leaving firefoxPath null.
				File f = new File(pf + "\\Mozilla Firefox\\firefox.exe");
				firefoxPath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				firefoxPath = null;
			}

			// Opera
			try {
				File f = new File(System.getProperty("user.home") + "\\AppData\\Local\\Programs\\Opera\\launcher.exe");
				operaPath = f.canExecute() ? f.getCanonicalPath() : null;

			} catch (Exception ee) {
				operaPath = null;
			}

		} else if (SystemConfig.isMac) {
			// Detect edge
			edgePath = new File("/Applications/Microsoft Edge.app").isDirectory() ? "Microsoft Edge" : null;

			// If safari is installed...
			safariPath = new File("/Applications/Safari.app").isDirectory() ? "Safari" : null;

			// If Chrome is installed...
			chromePath = new File("/Applications/Google Chrome.app").isDirectory() ? "Google Chrome" : null;

			// If Chrome Canary is installed...
			chromeCanaryPath = new File("/Applications/Google Chrome Canary.app").isDirectory() ? "Google Chrome Canary" : null;

			// If Firefox is installed...
			firefoxPath = new File("/Applications/Firefox.app").isDirectory() ? "Firefox" : null;

			// If Opera is installed...
			operaPath = new File("/Applications/Opera.app").isDirectory() ? "Opera" : null;
		}
	}

	/**
	 * Update browser item states
	 */
	private void updateBrowserItems() {
		// Edge
		if (edgeItem != null)
			edgeItem.setEnabled(edgePath != null);

		// Safari
		if (safariItem != null)
			safariItem.setEnabled(chromeCanaryPath != null);

		// Chrome Item
		if (chromeItem != null)
			chromeItem.setEnabled(chromePath != null);

		// Chrome Canary Item
		if (chromeCanaryItem != null)
			chromeCanaryItem.setEnabled(chromeCanaryPath != null);

		// Firefox
		if (firefoxItem != null)
			firefoxItem.setEnabled(firefoxPath != null);

		// Opera
		if (operaItem != null)
			operaItem.setEnabled(operaPath != null);
	}

	private String getDesignViewerUrl() {
		// The panel reference name is URI-encoded so it can be passed as the panel query parameter
		// on the local web server port.
		return "http://localhost:" + InternalWebServer.getInstance().getWebServerPort() + "/zalteNexDesignViewer.html?panel=" + Utilities.encodeURIComponent(panel.getReferencePropName());
	}

	private void onInputOutputToggled() {
		inputOutputMode = inputOutputItem.getSelection();
		
		IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();
		// The toggle is written back to the same preference key, so it carries over to other panel
		// editors.
		prefs.setValue("client.view.inputOutput", inputOutputMode);
	}
	private void addZoomItem(DropdownSelectionListener dlsZoom, String caption, String imgID, int level) {
		dlsZoom.add(caption, imgID != null ? appUI.getImage(imgID) : null, (v) -> {
			// Levels 0, 1 and 2 are commands (zoom out, zoom in, fit) sent only to the client;
			// only values above 2 are stored as the zoom percentage, e.g. picking "150%" saves 150
			// and also sends 150.
			if (level > 2)
				setZoomLevel(level);

			ClientSideEditor e = getClientSideEditor();

			if (e != null)
				e.sendZoom(level);
		});
	}

	public void waitForClientSideEditor() {
		// When the second debug flag is set this returns at once without waiting for the client.
		if (debugEnabled2)
			return;

		// Wait time
		int wait = 40;

		// Wait for client to be available
		while (--wait >= 0) {
			ClientSideEditor e = getClientSideEditor();

			if (e != null && e.isRootAlive())
				return;

			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
		}
	}

	public void setFitNow() {
		ClientSideEditor e = getClientSideEditor();
		
		// Sends the same command 2 that the "Fit now" zoom item sends; nothing is stored in the
		// editor properties.
		if (e != null)
			e.sendZoom(2);
	}

	private void addGridStyleItem(String caption, String img, int mode) {
		// The item is stored at index mode, so mode must lie in 0..4 or this throws;
		// updateDropTooltip reads the same array and skips out-of-range modes.
		IzMenuItem mi = gridInsertItems[mode] = gridInsertDropdown.add(caption, appUI.getImage(img), SWT.RADIO, (v) -> {
			setGridStyle(mode);
		});

		if (mode == dropMode)
			gridInsertDropdown.setDefaultSelected(mi);
	}

	private void setGridStyle(int dropMode) {
		// Only the panel property and the tooltip change; the dropMode field, returned by
		// getDropMode, is not updated here.
		panelProps.setInt("gridInsertControlsStyle", dropMode);
		updateDropTooltip(dropMode);
	}

	private void updateDropTooltip(int dropMode) {
		String tt = "Distribute dropped controls";

		// An item not yet created leaves a null slot, so the text lookup only works once
		// addGridStyleItem has run for that mode.
		if (dropMode >= 0 && dropMode < gridInsertItems.length)
			tt += " - " + gridInsertItems[dropMode].getText();

		gridDropItem.setToolTipText(tt);
	}

	public int getDropMode() {
		return dropMode;
	}

}
