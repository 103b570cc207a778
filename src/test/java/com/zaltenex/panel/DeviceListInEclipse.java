/*
 * Compares the device chooser dialog with the bundled viewports.csv and with the default device
 * list. The CSV is read from the class path. The dialog is opened asynchronously on the display
 * thread and found by its shell title. Every table under it is read on the UI thread before the
 * shell is disposed. Device names must match exactly, and each CSV size must appear in one
 * orientation or the other.
 */
package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.ui.device.GSimpleDevice;
import com.zaltenex.Activator;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.testsupport.EditorProjects;

/** The device chooser offers the devices of the bundled viewports.csv. */
class DeviceListInEclipse
{
	/**
	 * The chooser the panel editor opens lists every device of the CSV (name, width, height) in its
	 * selected or available table; the default Apple devices are the CSV's, in both orientations.
	 */
	@Test
	void theChooserOffersTheDevicesOfTheCSV() throws Exception
	{
		assertNotNull(Activator.waitForStart());
		// The comparison holds only against the bundled file, so the test fails early if a copy
		// exists in the state location.
		assertFalse(Activator.getStateLocationFile("viewports.csv").isFile(), "a downloaded list replaces the bundled one");
		Set<String> csv = new TreeSet<>();
		Set<String> csvNames = new TreeSet<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				UIDevices.class.getClassLoader().getResourceAsStream("com/zaltenex/panel/viewports.csv"), StandardCharsets.UTF_8))) {
			// The first line is a header and is skipped.
			in.readLine();
			for (String line; (line = in.readLine()) != null;) {
				String[] columns = line.split(",");
				// Columns 0, 3 and 4 serve as name, width and height; a line "X,a,b,375,667" gives
				// "X 375x667".
				csv.add(columns[0] + " " + columns[3] + "x" + columns[4]);
				csvNames.add(columns[0]);
			}
		}

		Display display = Display.getDefault();
		// asyncExec keeps the dialog's open() from blocking this thread; the shell is then polled
		// for by its title.
		display.asyncExec(() -> new DeviceDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()).open());
		AtomicReference<Shell> dialog = new AtomicReference<>();
		ModuleProjects.waitFor(() -> {
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					if ("Device chooser".equals(shell.getText()) && !shell.isDisposed()) {
						dialog.set(shell);
					}
				}
			});
			return dialog.get() != null;
		}, "the device chooser");
		Set<String> offered = new TreeSet<>();
		Set<String> offeredNames = new TreeSet<>();
		EditorProjects.ui(() -> {
			try {
				for (Table table : tables(dialog.get())) {
					for (TableItem item : table.getItems()) {
						offeredNames.add(item.getText(0));
						offered.add(item.getText(0) + " " + item.getText(1) + "x" + item.getText(2));
						// Each row adds both orientations, so a CSV size matches whichever way
						// round the table shows it.
						offered.add(item.getText(0) + " " + item.getText(2) + "x" + item.getText(1));
					}
				}
			} finally {
				// The dialog is disposed in finally, so a failed read does not leave it open for
				// later tests.
				dialog.get().dispose();
			}
		});
		assertEquals(csvNames, offeredNames);
		Set<String> missing = new TreeSet<>(csv);
		missing.removeAll(offered);
		assertEquals(Set.of(), missing, "devices of the CSV not offered with their size");

		Set<String> defaults = new TreeSet<>();
		// Each default is keyed by name and orientation, so the fourteen expected keys need all
		// seven Apple devices in both orientations and nothing else.
		for (GSimpleDevice device : UIDevices.getDefaultDevices()) {
			defaults.add(device.getName() + (device.isPortrait() ? " portrait" : " landscape"));
		}
		Set<String> expected = new TreeSet<>();
		for (String apple : List.of("iPhone 4", "iPhone 5", "iPhone 6", "iPhone 6 Plus", "iPad", "iPad Pro 10.5", "iPad Pro 12.9")) {
			expected.add(apple + " portrait");
			expected.add(apple + " landscape");
		}
		assertEquals(expected, defaults);
	}

	private static List<Table> tables(Control control)
	{
		// Collects tables depth-first; a Table is returned on its own, without searching its
		// children.
		if (control instanceof Table table) {
			return List.of(table);
		}
		List<Table> tables = new java.util.ArrayList<>();
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				tables.addAll(tables(child));
			}
		}
		return tables;
	}
}
