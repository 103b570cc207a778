/*
 * Shows a modal dialog in which the user names the VirtualSpace Fields to be created for one or
 * more VSConnection entries. Each name is written into its connection as it is typed. With exactly
 * one connection the dialog shows a single text field whose listener validates the name itself.
 * Any other count gives an editable two-column table whose edits go through validateNames. Both
 * paths check the name with Atom.validateName, reject names the virtual space already holds, color
 * the entry and call showError, which shows the message and disables OK. showDialog builds the
 * shell, runs the event loop until the shell is disposed, and reports whether OK closed it.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_CLabel;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Each showDialog call runs buildContents, which creates a new shell and reassigns every widget
 * field, so the widget fields describe only the most recent build.
 */
class CreateVSFieldDialog extends Dialog {

	private final ApplicationUI applicationUI = ApplicationUI.getInstance();

	private final IPreferenceStore preferenceStore;
	private final String dontShowAgainKey;
	private final VirtualSpace virtualSpace;
	private final VSConnection[] connections;

	// Multiple-dialog only:
	private final String columnTitle;
	private final Image columnImage;

	// Will be null if multiple-dialog:
	private IZ_Text nameText;

	private Shell shell;
	private IZ_CLabel errorLabel;
	private Button okButton;
	/**
	 * Created only in the table branch; validateNames reads it without a null check and is reached
	 * only from the table editor's listener.
	 */
	private Table table;
	/**
	 * Set only by the OK listener, so disposing the shell any other way makes showDialog return
	 * false.
	 */
	private boolean confirmed;

	CreateVSFieldDialog(Shell parent, IPreferenceStore preferenceStore, String dontShowAgainKey, VirtualSpace virtualSpace, VSConnection[] connections, String columnTitle, Image columnImage) {
		super(parent, SWT.NONE);
		// The title is plural only for more than one connection; an empty array gets the singular
		// title, yet buildContents still sends it down the table branch because that branch tests
		// for a count other than one.
		setText((connections.length > 1) ? "Create VS Fields" : "Create VS Field");
		this.preferenceStore = preferenceStore;
		this.dontShowAgainKey = dontShowAgainKey;
		this.virtualSpace = virtualSpace;
		this.connections = connections;
		this.columnTitle = columnTitle;
		this.columnImage = columnImage;
	}

	/**
	 * Blocks in a nested event loop on the parent's display until the shell is disposed by OK,
	 * Cancel or the window's close box; like all SWT widget work it must run on the UI thread.
	 */
	public boolean showDialog() {
		buildContents();

		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return confirmed;
	}

	private void buildContents() {
		//--- Pre-scan ---

		// Space between major (horiz.)sections.
		// (Also used for the buttons' left and right margins).
		final int horizMargin = applicationUI.s5();

		// Horizontal margin for cells and text.
		final int horizMarginFine = applicationUI.s10();

		// Vertical margin for text
		final int vertMarginCoarse = applicationUI.cx(15);

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(getText());
		shell.setImage(applicationUI.getImage((connections.length > 1) ? "new_vs_fields.gif" : "new_vs_field.gif"));

		//--- Main dialog ---

		GridLayout gridLayout = new GridLayout(1, true);
		// The chained assignment first zeroes every margin and spacing, and the next line then
		// resets horizontalSpacing, so that is the only non-zero value.
		gridLayout.marginBottom = gridLayout.marginHeight = gridLayout.marginWidth = gridLayout.verticalSpacing = gridLayout.horizontalSpacing = gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = horizMarginFine;
		shell.setLayout(gridLayout);

		Composite middleSection = new Composite(shell, SWT.NONE);
		gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = vertMarginCoarse;
		gridLayout.marginWidth = gridLayout.marginHeight = gridLayout.horizontalSpacing = horizMarginFine;
		middleSection.setLayout(gridLayout);
		GridData middleSectionData = new GridData(SWT.FILL, SWT.FILL, true, true);
		middleSection.setLayoutData(middleSectionData);

		// Any count other than one, including zero, builds the table; exactly one builds the
		// single text field.
		if (connections.length != 1) {

			Label label = new Label(middleSection, SWT.NONE);
			label.setText("Specify the names of the VirtualSpace Fields.");
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

			label = new Label(middleSection, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			label.setText("VirtualSpace connection:");
			label = new Label(middleSection, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			label.setText(virtualSpace.getReferencePropName());

			Composite tableParent = new Composite(middleSection, SWT.BORDER);
			tableParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			TableColumnLayout tableLayout = new TableColumnLayout();
			tableParent.setLayout(tableLayout);

			table = new Table(tableParent, SWT.NONE);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);

			TableColumn nameColumn = new TableColumn(table, SWT.NONE);
			tableLayout.setColumnData(nameColumn, new ColumnWeightData(50));
			nameColumn.setText(columnTitle);
			nameColumn.setImage(columnImage);
			nameColumn.setAlignment(SWT.LEFT);

			TableColumn commandColumn = new TableColumn(table, SWT.NONE);
			tableLayout.setColumnData(commandColumn, new ColumnWeightData(50));
			commandColumn.setText("VS Field name");
			commandColumn.setAlignment(SWT.LEFT);
			commandColumn.setImage(applicationUI.imageVSField);

			SWTHelper.addTableSorter(table);

			SWTHelper.addTableColumnResizer(table);
			// Only column 1, the VS Field name, is editable; each keystroke stores the text in the
			// connection at the edited row's index and then rechecks every name.
			SWTHelper.addEditableTableColumn(table, 1, applicationUI.cx(30), new ModifyListener() {
				@Override
				public void modifyText(final ModifyEvent event) {
					connections[SWTHelper.getEditedTableLine()].setName(((Text) event.widget).getText());
					validateNames();
				}
			});

			// Counts up and appends each new item at the end, so row N holds connections[N]; once
			// the sorter runs, rows and array entries may drift apart.
			for (int index = 0; index < connections.length; index++) {

				final VSConnection connection = connections[index];

				final TableItem item = new TableItem(table, SWT.NONE);
				item.setText(0, connection.property.getRelativePropName(connection.masterParent));
				item.setText(1, connection.getName());
			}


		} else {

			Label label = new Label(middleSection, SWT.NONE);
			label.setText("Enter the VirtualSpace Field.");
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

			label = new Label(middleSection, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			label.setText("VirtualSpace connection:");
			label = new Label(middleSection, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			label.setText(virtualSpace.getReferencePropName());

			label = new Label(middleSection, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			label.setText("Name of element to connect:");
			label = new Label(middleSection, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			label.setText(connections[0].property.getPropName());

			label = new Label(middleSection, SWT.NONE);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			label.setText("VS Field name:");
			GridData nameTextData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			// The width hint is the font's point height times 30, so a 9-point font gives 270
			// pixels; the field does not grab extra width.
			nameTextData.widthHint = label.getFont().getFontData()[0].getHeight() * 30;

			nameText = new IZ_Text(middleSection, SWT.BORDER | SWT.SINGLE);
			nameText.setText(connections[0].getName());
			nameText.setLayoutData(nameTextData);
			nameText.addModifyListener(new ModifyListener() {
				/**
				 * Sent when the text is modified.
				 */
				@Override
				public void modifyText(ModifyEvent args) {
					String newName = nameText.getText();
					// The name is stored before it is validated, so an invalid or clashing name
					// still reaches the connection; an error only disables OK.
					connections[0].setName(newName);

					String errorMsg = Atom.validateName(newName);
					if (errorMsg == null) {
						// It was at least a valid name - now check for clash
						if (virtualSpace.getProp(newName) != null) {
							errorMsg = "Name is in use";
						}
					}
					final Color foreground;
					final Color background;
					if (errorMsg != null) {
						ApplicationUI instance = ApplicationUI.getInstance();
						foreground = instance.errorForeground;
						background = instance.errorBackground;
					} else {
						foreground = applicationUI.entryFieldForeground;
						background = applicationUI.entryFieldBackground;
					}
					nameText.setForeground(foreground);
					nameText.setBackground(background);
					showError(errorMsg);
				}
			});
		}

		// Created after either branch and spanning both columns; it is hidden until showError is
		// given a message.
		errorLabel = new IZ_CLabel(middleSection, 0);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		errorLabel.setImage(ApplicationUI.getInstance().getWorkBenchImage("IMG_OBJS_ERROR_TSK"));

		//--- Horizontal line separating the buttons from the main section ---

		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		//--- Buttons ---

		Composite buttonRow = new Composite(shell, SWT.NONE);
		buttonRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		gridLayout = new GridLayout(3, false);
		gridLayout.marginBottom = gridLayout.marginTop = horizMarginFine;
		gridLayout.verticalSpacing = gridLayout.marginHeight = 0;
		gridLayout.marginRight = gridLayout.marginLeft = horizMargin;
		buttonRow.setLayout(gridLayout);

		// "Do not show again" checkbox
		Button noRepeatButton = new Button(buttonRow, SWT.CHECK);
		noRepeatButton.setText("Do not show this dialog again");
		noRepeatButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		// The preference is written on every toggle, whether the dialog later ends with OK or
		// Cancel.
		noRepeatButton.addListener(SWT.Selection, event -> preferenceStore.setValue(dontShowAgainKey, noRepeatButton.getSelection()));

		// OK starts enabled and is disabled only when a validation run reports an error; no run
		// happens before the first edit, so the initial names are never checked.
		okButton = new Button(buttonRow, SWT.PUSH);
		shell.setDefaultButton(okButton);
		GridData buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		final int minimumButtonSize = applicationUI.cx(80);
		buttonData.widthHint = minimumButtonSize;
		okButton.setLayoutData(buttonData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> {
			confirmed = true;
			shell.dispose();
		});

		buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		buttonData.widthHint = minimumButtonSize;
		Button cancelButton = new Button(buttonRow, SWT.PUSH);
		cancelButton.setLayoutData(buttonData);
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> shell.dispose());

		// Hiding the label does not set GridData.exclude, so GridLayout still reserves its row in
		// the packed size.
		errorLabel.setVisible(false);

		// The key is the class's string form plus a suffix chosen by connection count, giving the
		// two layouts separate stored bounds.
		WorkspaceProperties.registerDialogBounds(CreateVSFieldDialog.class + ((connections.length != 1) ? ".single" : ".multiple"), shell);
		shell.pack();

		// Sets a minimum width of 500 pixels after packing; the height stays at the packed value.
		final Point dialogSize = shell.getSize();
		if (dialogSize.x < 500) {
			shell.setSize(500, dialogSize.y);
		}
	}

	/**
	 * A null message hides the label and re-enables OK. For any other message the shell is
	 * measured at its current width and only ever grows taller: at height 300 with text needing
	 * 340 it becomes 340, and a later, shorter message leaves it at 340.
	 */
	private void showError(String errorMsg) {
		if (errorMsg == null) {
			errorLabel.setVisible(false);
			okButton.setEnabled(true);
		} else {
			errorLabel.setText(errorMsg);
			errorLabel.setVisible(true);
			okButton.setEnabled(false);

			Point size = shell.getSize();
			final int oldX = size.x;
			final int oldY = size.y;
			size = shell.computeSize(size.x, SWT.DEFAULT);
			if (size.y > oldY) {
				shell.setSize(oldX, size.y);
			}
		}
	}

	/**
	 * Rechecks every connection from the last index down to the first and colors column 1 of the
	 * table row with the same index. It also colors the open editor when that row is being edited,
	 * then passes the combined message to showError.
	 */
	private void validateNames() {

		String message = null;
		String line = null;
		int errorCount = 0;

		int index = connections.length;
		while (--index >= 0) {

			final String name = connections[index].getName();
			String ownMessage = Atom.validateName(name);
			if (ownMessage == null) {
				// It was at least a valid name - now check for clash
				if (virtualSpace.getProp(name) != null) {
					ownMessage = "Name is in use";
				}
			}

			final Color foreground;
			final Color background;
			if (ownMessage != null) {
				++errorCount;
				// A single error gives the bare message. From the second error on, the message is
				// rebuilt with a count and a dashed list in scan order: errors at indexes 0 and 2
				// give "2 name errors:", then the message for index 2, then the one for index 0.
				if (message == null) {
					message = ownMessage;
					line = " - " + ownMessage;
				} else {
					line += ("\n - " + ownMessage);
					message = errorCount + " name errors:\n" + line;
				}
				foreground = applicationUI.errorForeground;
				background = applicationUI.errorBackground;

			} else {
				foreground = applicationUI.entryFieldForeground;
				background = applicationUI.entryFieldBackground;
			}
			final TableItem item = table.getItem(index);
			item.setForeground(1, foreground);
			item.setBackground(1, background);

			// If the user is editing this entry, have this come out the same colour:
			if (SWTHelper.getEditedTableLine() == index) {
				Text text = SWTHelper.getEditedTableText();
				if (text != null) {
					text.setForeground(foreground);
					text.setBackground(background);
				}
			}
		}

		showError(message);
	}

}
