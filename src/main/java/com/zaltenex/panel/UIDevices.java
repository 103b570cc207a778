/*
 * Lets the user choose which device viewport sizes are selected, in an SWT panel with two tables.
 * A static catalog of devices is read once from a CSV file when the class loads, and static caches
 * hold the selection read from the workspace property container. Each panel instance builds the
 * "Selected devices" table from that selection and the "Available devices" table from the catalog.
 * Adding, removing and turning devices only changes the in-memory tree under selectedRoot.
 * saveSelection writes that tree back to the container and clears the static caches, so the next
 * static getter rereads it.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.editor.EndNodeTextFilter;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.IzFilter;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.device.DeviceProp;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.swt.TableSorter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;

public class UIDevices extends Composite {

	/**
	 * Catalog shared by every instance, sorted by name and then by area; the static initializer
	 * fills it and downloadDeviceFile replaces its contents in place.
	 */
	private static final ArrayList<GSimpleDevice> devices = new ArrayList<>();
	public static final String DEVICE_URL = "http://viewportsizes.com/devices.csv";

	/**
	 * Compared by exact string equality with catalog names to build the default selection.
	 */
	private static final Set<String> defaultAppleDeviceNames = Set.of("iPhone 4", "iPhone 5", "iPhone 6", "iPhone 6 Plus", "iPad", "iPad Pro 10.5", "iPad Pro 12.9");
	/**
	 * Built lazily by getDefaultDevices; because emptiness is the trigger, an empty catalog makes
	 * every call try again.
	 */
	private static ArrayList<GSimpleDevice> defaultDevices = new ArrayList<>();
	/**
	 * Cache of the saved selection; null means the next getSelectedDevices call rereads the
	 * container. createDefaultAppleDevices can point it at the defaultDevices list itself.
	 */
	private static Collection<GSimpleDevice> selectedDevices;
	/**
	 * Separate sorted cache; getSortedSelectedDevices rebuilds it when it is null or empty, so an
	 * empty result is never reused.
	 */
	private static List<GSimpleDevice> sortedSelectedDevices;

	static {
		// A viewports.csv in the plugin state location takes precedence; if there is none, or its
		// URL can't be formed, url stays null and the bundled resource is used.
		URL url = null;
		File file = Activator.getStateLocationFile("viewports.csv");
		if (file != null && file.isFile()) {
			try {
				url = file.toURI().toURL();
			} catch (MalformedURLException e) {		}
		}

		if (url == null) {
			url = UIDevices.class.getClassLoader().getResource("com/zaltenex/panel/viewports.csv");
		}
		// Any exception is logged here and does not escape the class initializer, including the
		// NullPointerException from a missing resource; the catalog then stays empty.
		try {
			devices.addAll(loadDevices(url, null));
		} catch (Exception e) {
			ILog.SEVERE(UIDevices.class, "Failed loading 'viewport.csv' file", e);
		}
	}

	/**
	 * Reads a comma-separated file: the first line is a header, column 1 is the name, columns 2
	 * and 3 are ignored, and columns 4 and 5 are width and height. StringTokenizer skips empty
	 * fields, so a blank column shifts the later ones left. A line with fewer than five tokens
	 * throws NoSuchElementException, which aborts the whole load.
	 */
	private static ArrayList<GSimpleDevice> loadDevices(URL url, Proxy proxy) throws UnsupportedEncodingException, IOException {
		// Without a proxy, or with Proxy.NO_PROXY, the connection is opened directly.
		URLConnection connection = proxy == null || proxy.equals(Proxy.NO_PROXY) ? url.openConnection() : url.openConnection(proxy);
		// A hash set drops duplicate rows as judged by GSimpleDevice equality.
		final HashSet<GSimpleDevice> list = new HashSet<>();
		boolean isFirst = true;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if (isFirst) {
					isFirst = false;
					continue;
				}

				StringTokenizer tokens = new StringTokenizer(inputLine, ",");
				String name = tokens.nextToken();
				tokens.nextToken();
				tokens.nextToken();
				String widthString = tokens.nextToken();
				String heightString = tokens.nextToken();
				// Rows with both sizes given as "-" are dropped without logging.
				if (widthString.equals("-") && heightString.equals("-")) {
					continue;
				}

				// -1 marks a value that didn't parse as an integer.
				int width = -1;
				int height = -1;
				try {
					width = Integer.parseInt(widthString);
				} catch (NumberFormatException nfe) {
				}
				try {
					height = Integer.parseInt(heightString);
				} catch (NumberFormatException nfe) {
				}

				// Dropped only when neither size is positive. A zero next to a positive value
				// passes this check and reaches the else branch, so the device keeps the zero.
				if (width <= 0 && height <= 0) {
					ILog.INFO(UIDevices.class, "Skipped device " + name + ": line = " + inputLine);
					continue;
				}
				boolean isPortrait = false;
				// A missing size is derived at a 9:6 ratio with integer division: height 600 gives
				// width 900, and width 1000 gives height 666. Such devices get isPortrait false;
				// only rows with both sizes parsed are flagged portrait, whichever size is larger.
				if (width < 0) {
					width = height * 9 / 6;
				} else if (height < 0) {
					height = width * 6 / 9;
				} else {
					isPortrait = true;
				}

				list.add(new GSimpleDevice(name, width, height, isPortrait));
			}
		}

		// The hash set has no order, so the list is sorted before it is returned.
		final ArrayList<GSimpleDevice> list2 = new ArrayList<>(list);
		sortDevices(list2);
		return list2;
	}

	/**
	 * Adds each catalog device whose name is in the default set, together with its
	 * changeOrientation copy, then sorts. The returned collection is the cached list itself, so
	 * callers share it.
	 */
	public static Collection<GSimpleDevice> getDefaultDevices() {
		if (defaultDevices.isEmpty()) {
			for (GSimpleDevice appleDevice : devices) {
				final String name = appleDevice.getName();
				if (defaultAppleDeviceNames.contains(name)) {
					defaultDevices.add(appleDevice);
					defaultDevices.add(appleDevice.changeOrientation());
				}
			}
			sortDevices(defaultDevices);
		}
		return defaultDevices;
	}

	/**
	 * Reads the value of each DeviceProp in this class's property container. The LinkedHashSet
	 * keeps container order and drops repeats, and the sorted cache is cleared so it is rebuilt
	 * from the new set.
	 */
	public static Collection<GSimpleDevice> getSelectedDevices() {
		if (selectedDevices == null) {
			final LinkedHashSet<GSimpleDevice> temp = new LinkedHashSet<>();
			for (GProp<?> prop : WorkspaceProperties.getPropertyContainer(UIDevices.class).getProps()) {
				if (prop instanceof DeviceProp deviceProp) {
					temp.add(deviceProp.getPropValue());
				}
			}
			selectedDevices = temp;
			sortedSelectedDevices = null;
		}
		return selectedDevices;
	}

	/**
	 * Returns true only when the current selection is empty. It then installs the defaults as the
	 * selection in memory only; nothing is written to the container here.
	 */
	public static boolean createDefaultAppleDevices() {
		if (!getSelectedDevices().isEmpty()) {
			return false;
		}

		sortedSelectedDevices = null;
		selectedDevices = getDefaultDevices();
		return true;
	}

	/**
	 * The information dialog opens only when the defaults were actually installed.
	 */
	public static boolean checkCreateDefaultMobileDevices(Shell shell) {
		final boolean hadNone = createDefaultAppleDevices();
		if (hadNone) {
			MessageDialog.openInformation(shell, "Mobile devices", "There are currently no selected mobile devices to display for the Panel Designer.\n\n"
					+ "A default selection of the Apple mobile devices has been created.");
		}
		return hadNone;
	}

	/**
	 * Names are compared with the shared collator; equal names compare by width times height,
	 * clamped to -1 or 1. A 320x480 device and its 480x320 copy have equal area and compare as 0,
	 * so the stable Collections.sort keeps their input order.
	 */
	private static void sortDevices(List<GSimpleDevice> selectedDevices) {
		final Collator c = Utilities.COLLATOR;
		Collections.sort(selectedDevices, (GSimpleDevice obj1, GSimpleDevice obj2) -> {
			int diff = c.compare(obj1.getName(), obj2.getName());
			if (diff == 0) {
				// same name - then sort by size - smaller first
				diff = (obj1.getHeight() * obj1.getWidth()) - (obj2.getHeight() * obj2.getWidth());
				if (diff < 0) {
					diff = -1;
				} else if (diff > 0) {
					diff = 1;
				}
			}
			return diff;
		});
	}

	/**
	 * Reads the container directly instead of the selectedDevices cache. When the container holds
	 * no devices and defaults get installed, the container is cleared and one DeviceProp per
	 * default is written to it. If the cached selection is non-empty while the container is empty,
	 * nothing is installed and an empty list results, which the null-or-empty check rebuilds on
	 * the next call.
	 */
	public static List<GSimpleDevice> getSortedSelectedDevices(boolean createDefault) {
		if (sortedSelectedDevices == null || sortedSelectedDevices.isEmpty()) {
			HashSet<GSimpleDevice> temp = new HashSet<>();
			final PropCnr container = WorkspaceProperties.getPropertyContainer(UIDevices.class);
			for (GProp<?> prop : container.getProps()) {
				if (prop instanceof DeviceProp deviceProp) {
					temp.add(deviceProp.getPropValue());
				}
			}
			if (temp.isEmpty()) {
				if (createDefaultAppleDevices()) {
					temp = new HashSet<>(getDefaultDevices());
					try {
						// A PropException from clearing is rethrown as InternalError, so callers
						// see no checked exception.
						container.removeAllProps();
					} catch (PropException e) {
						throw new InternalError("Shouldn't be", e);
					}
					for (GSimpleDevice device : temp) {
						container.addProp2((IGProp) new DeviceProp(container.createUniqueAtom(""), device));
					}
				}
			}

			final ArrayList<GSimpleDevice> selectedDevices = new ArrayList<>(temp);
			sortDevices(selectedDevices);
			sortedSelectedDevices = selectedDevices;
		}
		return sortedSelectedDevices;
	}

	/**
	 * Supplies the portrait and landscape row icons used by addDeviceNode.
	 */
	private final ApplicationUI applicationUI = ApplicationUI.getInstance();
	private final TableViewer selectedViewer;
	private final TableViewer availableViewer;
	/**
	 * Root of the edited selection; its children's attachments are what saveSelection persists.
	 */
	private final TreeItemNavigatorPresentation selectedRoot;
	/**
	 * May be null; it runs after adding or removing devices, but not after an orientation change.
	 */
	private final Runnable onChange;

	/**
	 * Uses a two-column grid in which the widgets fill cells in creation order: help text,
	 * selected header, selected table, separator, available header, then the filter label and
	 * filter text sharing one row, then the available table. The selection is read before the
	 * available table is filled, so that table can leave selected devices out.
	 */
	public UIDevices(Composite parent, int marginLeft, int marginRight, int marginTop, int marginBottom, Runnable onChange) {
		super(parent, SWT.NONE);
		this.onChange = onChange;

		final GridLayout layoutComposite = new GridLayout(2, false);
		layoutComposite.marginHeight = 0;
		layoutComposite.marginWidth = 0;
		layoutComposite.marginLeft = marginLeft;
		layoutComposite.marginRight = marginRight;
		layoutComposite.marginTop = marginTop;
		layoutComposite.marginBottom = marginBottom;
		layoutComposite.horizontalSpacing = 10;
		setLayout(layoutComposite);

		// title
		{
			final Label help = new Label(this, SWT.NONE);
			help.setText("Right-click for menu in the tables below.");
			GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			help.setLayoutData(gridData);
		}

		final ApplicationUI imageDb = ApplicationUI.getInstance();
		Collection<GSimpleDevice> selectedDevices;

		// selected devices (top part)
		{
			{
				GridData gridData3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				gridData3.verticalIndent = 5;
				Label lblNewLabel = new Label(this, SWT.NONE);
				lblNewLabel.setText("Selected devices:");
				lblNewLabel.setFont(imageDb.getBoldFont());
				lblNewLabel.setLayoutData(gridData3);
			}

			// table
			selectedViewer = createDeviceViewer(240);

			// double click on device to toggle its orientation
			selectedViewer.addDoubleClickListener((DoubleClickEvent event) -> {
				toggleSelectedOrientation();
			});

			selectedDevices = getSelectedDevices();
			selectedRoot = populateTree(selectedViewer, selectedDevices, null);

			// add menu with remove
			final Table selectedTable = selectedViewer.getTable();
			Menu menu = new Menu(selectedTable);
			selectedTable.setMenu(menu);

			final MenuItem changeOrientation = new MenuItem(menu, SWT.PUSH);
			changeOrientation.addListener(SWT.Selection, (Event d) -> {
				toggleSelectedOrientation();
			});

			// Text, image and enabled state are worked out each time the menu opens, from the
			// first selected row. A device that can change orientation but is square keeps the
			// item disabled with the plain title and no image.
			menu.addMenuListener(new MenuAdapter() {
				@Override
				public void menuShown(MenuEvent e) {
					boolean enabled = false;
					String title = "Change orientation";
					Image image = null;

					IStructuredSelection selection = (IStructuredSelection) selectedViewer.getSelection();
					TreeItemNavigatorPresentation item = (TreeItemNavigatorPresentation) selection.getFirstElement();
					if (item != null) {
						final GSimpleDevice device = (GSimpleDevice) item.attachment;
						if (!device.canChangeOrientation()) {
							enabled = false;
							title = "(Cannot change device orientation)";
							image = device.isLandscape() ? imageDb.imageDeviceLandscape : imageDb.imageDevicePortrait;
						} else if (device.getHeight() != device.getWidth()) {
							// if just has a square orientation then ignore
							// otherwise allow
							enabled = true;
							title = "Change orientation to " + (device.isPortrait() ? "Landscape" : "Portrait");
							image = device.isPortrait() ? imageDb.imageDeviceLandscape : imageDb.imageDevicePortrait;
						}
					}
					changeOrientation.setEnabled(enabled);
					changeOrientation.setText(title);
					changeOrientation.setImage(image);
				}
			});

			new MenuItem(menu, SWT.SEPARATOR);

			final MenuItem deleteDevice = new MenuItem(menu, SWT.PUSH);
			deleteDevice.setImage(ApplicationUI.getInstance().getWorkBenchImage(ISharedImages.IMG_TOOL_DELETE));
			deleteDevice.setText("Remove selection");
			deleteDevice.addListener(SWT.Selection, (Event d) -> {
				removeSelection();
			});

			// Until the first selection event, the remove item keeps the enabled state it was
			// created with.
			selectedViewer.addSelectionChangedListener((SelectionChangedEvent event) -> {
				int numSelected = selectedTable.getSelectionCount();
				deleteDevice.setEnabled(numSelected > 0);
				deleteDevice.setText(numSelected > 1 ? "Remove selected devices" : "Remove selected device");
			});

		}

		// add separation
		{
			final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			gridData.verticalIndent = 10;
			final Label line = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
			line.setLayoutData(gridData);
		}

		// available devices (bottom part)
		{
			// lable above filter row
			{
				GridData gridData3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				Label lblNewLabel = new Label(this, SWT.NONE);
				lblNewLabel.setText("Available devices:");
				lblNewLabel.setFont(imageDb.getBoldFont());
				lblNewLabel.setLayoutData(gridData3);
			}

			IzFilter txt;

			// create filter row
			{
				GridData gridData2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
				final Label filterLabel = new Label(this, SWT.NONE);
				filterLabel.setText("Filter:");
				filterLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

				txt = new IzFilter(this);
				txt.setLayoutData(gridData2);
			}

			// table
			availableViewer = createDeviceViewer(0);

			// double click to add
			availableViewer.addDoubleClickListener((DoubleClickEvent event) -> {
				addSelectedDevices();
			});

			// add menu with add
			final Table addableTable = availableViewer.getTable();
			Menu menu = new Menu(addableTable);
			addableTable.setMenu(menu);

			final MenuItem addDevices = new MenuItem(menu, SWT.PUSH);
			addDevices.setImage(imageDb.imageAdd);
			addDevices.setText("Add selected device");
			addDevices.addListener(SWT.Selection, (Event d) -> {
				addSelectedDevices();
			});

			availableViewer.addSelectionChangedListener((SelectionChangedEvent event) -> {
				int numSelected = addableTable.getSelectionCount();
				addDevices.setEnabled(numSelected > 0);
				addDevices.setText(numSelected > 1 ? "Add selected devices" : "Add selected device");
			});

			new MenuItem(menu, SWT.SEPARATOR);

			MenuItem addDefaultAppleDevices = new MenuItem(menu, SWT.PUSH);
			addDefaultAppleDevices.setText("Add all Apple devices");
			addDefaultAppleDevices.setImage(ApplicationUI.getInstance().getNewImage(ApplicationUI.getInstance().getImage("apple.png")));
			addDefaultAppleDevices.addListener(SWT.Selection, (Event d) -> {
				addAllAppleDevices();
			});

			// load devices
			populateTree(availableViewer, devices, selectedDevices);

			// add filter
			final EndNodeTextFilter filter = new EndNodeTextFilter(availableViewer, txt);
			filter.setFilterColumn(0);
			availableViewer.setFilters(new ViewerFilter[] { filter });
		}
	}

	/**
	 * For each catalog device in the default name set, the loop runs with i = 1 (portrait flag
	 * true, device as is) and then i = 0 (its changeOrientation copy). A pass is skipped when a
	 * selected device has the same name and the same portrait flag. addDeviceNode then skips exact
	 * duplicates.
	 */
	private void addAllAppleDevices() {
		for (GSimpleDevice device : devices) {
			final String name = device.getName();
			if (!defaultAppleDeviceNames.contains(name)) {
				continue;
			}

			for (int i = 2; --i >= 0;) {
				final boolean isPortrait = i == 1;
				final Object[] children = selectedRoot.getCNChildren(0);
				// The name-and-orientation check runs only when the children array has this
				// runtime type.
				if (children instanceof TreeItemNavigatorPresentation[]) {
					boolean bailOut = false;
					for (TreeItemNavigatorPresentation s : (TreeItemNavigatorPresentation[]) children) {
						final GSimpleDevice selDevice = (GSimpleDevice) s.attachment;
						if (isPortrait == selDevice.isPortrait() && selDevice.getName().equals(name)) {
							bailOut = true;
							break;
						}
					}
					if (bailOut) {
						continue;
					}
				}

				GSimpleDevice copyDevice = i == 0 ? device.changeOrientation() : device;
				addDeviceNode(selectedRoot, copyDevice);
			}
		}

		// force table viewer to show them
		selectedViewer.refresh();
		if (onChange != null) {
			onChange.run();
		}
	}

	/**
	 * heightHint 0 means the table fills the remaining height; a positive value is a fixed
	 * height hint. Columns 1 and 2 hold width and height and sort as numbers.
	 */
	private TableViewer createDeviceViewer(int heightHint) {
		// Vertical grab is on only for a height hint of 0; a positive hint becomes a fixed height.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, heightHint == 0, 2, 1);
		if (heightHint > 0) {
			gridData.heightHint = heightHint;
		}
		Composite tableComposite = new Composite(this, SWT.BORDER);
		tableComposite.setLayoutData(gridData);

		// the table viewer
		final TableViewer viewer = new TableViewer(tableComposite, SWT.FULL_SELECTION | SWT.MULTI);
		final Table table = viewer.getTable();
		{
			// the viewer
			TableColumnLayout layout = new TableColumnLayout();
			tableComposite.setLayout(layout);

			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setAlignment(SWT.LEFT);
			column.setText("Name");

			// Name gets weight 70 with a minimum of 20 pixels; Width and Height get weight 15 each
			// with a minimum of 60.
			layout.setColumnData(column, new ColumnWeightData(70, 20));
			// Name is marked as the sort column with no direction, so no sort arrow is drawn at
			// first.
			table.setSortColumn(column);
			table.setSortDirection(SWT.NONE);

			column = new TableColumn(table, SWT.RIGHT);
			column.setAlignment(SWT.RIGHT);
			column.setText("Width");

			layout.setColumnData(column, new ColumnWeightData(15, 60));

			column = new TableColumn(table, SWT.RIGHT);
			column.setAlignment(SWT.RIGHT);
			column.setText("Height");

			layout.setColumnData(column, new ColumnWeightData(15, 60));

			table.setHeaderVisible(true);
			table.setLinesVisible(false);
		}

		// sort the width and height columns as numbers
		final TableSorter sorter = new TableSorter(table);
		sorter.setComparator(1, TableSorter.NUMBER_COMPARATOR);
		sorter.setComparator(2, TableSorter.NUMBER_COMPARATOR);

		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new LabelProvider());
		return viewer;
	}

	/**
	 * Removes each selected row from selectedRoot and refreshes only if something was removed;
	 * onChange runs even when nothing changed.
	 */
	private void removeSelection() {
		IStructuredSelection selection = (IStructuredSelection) selectedViewer.getSelection();
		boolean modified = false;
		for (Object object : selection) {
			TreeItemNavigatorPresentation selectedItem = (TreeItemNavigatorPresentation) object;
			modified |= selectedRoot.removeChild(selectedItem);
		}
		if (modified) {
			selectedViewer.refresh();
		}
		if (onChange != null) {
			onChange.run();
		}
	}

	/**
	 * Each selected available row is skipped if an equal device is already selected; otherwise it
	 * is cloned and reparented to selectedRoot, so the two tables never share a node.
	 */
	private void addSelectedDevices() {
		boolean modified = false;

		IStructuredSelection selection = (IStructuredSelection) availableViewer.getSelection();
		nextSelected: for (Object object : selection) {
			final TreeItemNavigatorPresentation availableItem = (TreeItemNavigatorPresentation) object;
			final GSimpleDevice availableDevice = (GSimpleDevice) availableItem.attachment;

			// first make sure it doesn't already exists
			for (Object object2 : selectedRoot.getCNChildren(0)) {
				TreeItemNavigatorPresentation otherItem = (TreeItemNavigatorPresentation) object2;
				GSimpleDevice otherDevice = (GSimpleDevice) otherItem.attachment;
				if (otherDevice.equals(availableDevice)) {
					// it exists
					continue nextSelected;
				}
			}
			TreeItemNavigatorPresentation selectedItem = availableItem.clone();
			selectedItem.setParent(selectedRoot);
			selectedRoot.addChild(selectedItem);
			modified = true;
		}
		if (modified) {
			selectedViewer.refresh();
		}
		if (onChange != null) {
			onChange.run();
		}
	}

	/**
	 * Acts on the first selected row only. changeOrientation returning the same instance means the
	 * device can't turn, and nothing changes; onChange is not run.
	 */
	private void toggleSelectedOrientation() {
		IStructuredSelection selection = (IStructuredSelection) selectedViewer.getSelection();
		TreeItemNavigatorPresentation item = (TreeItemNavigatorPresentation) selection.getFirstElement();
		if (item == null) {
			return;
		}
		GSimpleDevice oldDevice = (GSimpleDevice) item.attachment;
		GSimpleDevice newDevice = oldDevice.changeOrientation();
		if (oldDevice == newDevice) {
			return;
		}
		// Replacing the attachment is enough for the icon and the width and height text, which
		// read the attachment.
		item.attachment = newDevice;
		selectedViewer.refresh(item);
	}

	/**
	 * Builds a new root, adds every device not in excludeDevices, makes it the viewer input and
	 * returns it so the caller can edit the same tree.
	 */
	private TreeItemNavigatorPresentation populateTree(TableViewer viewer, Collection<GSimpleDevice> devices, Collection<GSimpleDevice> excludeDevices) {
		TreeItemNavigatorPresentation dummyRoot = new TreeItemNavigatorPresentation("root");
		for (GSimpleDevice device : devices) {
			if (excludeDevices != null && excludeDevices.contains(device)) {
				continue;
			}
			addDeviceNode(dummyRoot, device);
		}

		viewer.setInput(dummyRoot);
		return dummyRoot;
	}

	/**
	 * Returns null and adds nothing when an equal device is already a child. The anonymous
	 * subclass reads the attachment each time it is drawn, which is why swapping the attachment
	 * updates the row. Column 1 gives the width and every other index the height.
	 */
	private TreeItemNavigatorPresentation addDeviceNode(TreeItemNavigatorPresentation root, final GSimpleDevice device) {
		TreeItemNavigatorPresentation item;
		// see if we have it already
		for (Object object2 : root.getCNChildren(0)) {
			item = (TreeItemNavigatorPresentation) object2;
			if (device.equals(item.attachment)) {
				return null;
			}
		}
		item = new TreeItemNavigatorPresentation(device.getName(), root) {
			@Override
			public String getCNText(int columnIndex, int textFlags) {
				final GSimpleDevice current = (GSimpleDevice) attachment;
				return Integer.toString(columnIndex == 1 ? current.getWidth() : current.getHeight());
			}

			@Override
			public Image getCNImage(int columnIndex) {
				return ((GSimpleDevice) attachment).isPortrait() ? applicationUI.imageDevicePortrait : applicationUI.imageDeviceLandscape;
			}
		};
		item.attachment = device;
		root.addChild(item);
		return item;
	}

	/**
	 * Always reports no error.
	 */
	public String validate() {
		// no validation

		return null;
	}

	/**
	 * Clears the container and writes one DeviceProp per row of the selected table, in table
	 * order. The static caches are then cleared so the next getter rereads the container. On a
	 * PropException an error dialog is shown and false is returned; the container may already have
	 * been cleared.
	 */
	public boolean saveSelection() {
		final PropCnr container = WorkspaceProperties.getPropertyContainer(getClass());
		try {
			container.removeAllProps();

			for (Object object2 : selectedRoot.getCNChildren(0)) {
				final TreeItemNavigatorPresentation item = (TreeItemNavigatorPresentation) object2;
				final GSimpleDevice device = (GSimpleDevice) item.attachment;
				container.addProp((IGProp) new DeviceProp(container.createUniqueAtom(""), device));
			}
			selectedDevices = null;
			sortedSelectedDevices = null;
			return true;
		} catch (PropException e) {
			Activator.openError(getShell(), "Save devices", "Failure saving devices.", e);
			return false;
		}
	}

	/**
	 * A null Activator instance is reported as the application closing. The proxy is looked up for
	 * this URL.
	 */
	public void downloadDeviceFile() throws IOException, URISyntaxException {
		final Activator instance = Activator.getInstance();
		if (instance == null) {
			throw new IOException("zalteNex is closing");
		}
		final URL url = new URI(DEVICE_URL).toURL();
		Proxy proxy = instance.getProxy(url);
		// download all devices to combine with devices which may have local definitions
		HashSet<GSimpleDevice> set = new HashSet<>(loadDevices(url, proxy));
		set.addAll(devices);

		ArrayList<GSimpleDevice> list = new ArrayList<>(set);
		sortDevices(list);
		// The list is cleared and refilled in place because the static field is final and shared.
		devices.clear();
		devices.addAll(list);

		// The caches are reset so the selection is reread against the new catalog; the download is
		// not written to viewports.csv here.
		selectedDevices = null;
		sortedSelectedDevices = null;
	}
}
