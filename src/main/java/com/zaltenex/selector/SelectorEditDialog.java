/*
 * A modal dialog that lets the user pick or type an environment variable name for an
 * EditorSelector, and returns that name from openDialog. buildShell lays out a name field and a
 * filter box. Below them it shows either a table of the selector's client environment variables
 * or, when that environment is empty, a notice on how to fill it. Selecting a row copies its name
 * into the text field, and each text change runs validateName through modifyText, which shows or
 * hides the error label and enables OK. onOk stores the text as the result and disposes the shell,
 * which ends the event loop in openDialog.
 */
package com.zaltenex.selector;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.EndNodeTextFilter;
import com.zaltenex.navigator.StringMapPropContentProvider;
import com.zaltenex.navigator.StringMapPropLabelProvider;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringMapProp;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.WidgetSelected;
import com.galvedor.swt.widget.IZ_CLabel;

import java.net.InetAddress;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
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

class SelectorEditDialog extends Dialog implements ModifyListener {

	/**
	 * Name returned by openDialog. Only onOk sets it to a value; Cancel resets it to null, and
	 * closing from the title bar leaves it null.
	 */
	private String result;
	private Shell shell;
	private Button okButton;
	private Text nameText;
	protected CLabel errorLabel;
	/**
	 * Stays null when the client environment is empty, because no table is built then, so any code
	 * that uses it must check for null first.
	 */
	private TableViewer variableViewer;
	private Composite contentComposite;
	private final Image icon;
	/**
	 * Name shown when the dialog opens; it may be null. OK stays disabled while the text equals
	 * it, so an unchanged name cannot be confirmed.
	 */
	private final String initialName;
	protected final EditorSelector selector;

	SelectorEditDialog(Shell parent, String title, Image icon, EditorSelector selector, String initialName) {
		super(parent, SWT.NONE);
		this.icon = icon;
		this.selector = selector;
		this.initialName = initialName;
		setText(title);
	}

	/**
	 * Builds the shell, then runs a nested event loop that returns only after the shell is
	 * disposed. The call therefore blocks until OK, Cancel or a window close, and yields the name
	 * from onOk or null.
	 */
	String openDialog() {

		buildShell();

		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	/**
	 * Hook that buildShell calls after the table or notice and before the error label, so widgets
	 * added here appear between them in the three-column content grid.
	 */
	protected void createCustomContent(Composite parent) {
		// to be overridden
	}

	/**
	 * Builds every widget of the dialog. The order at the end matters: the initial selection and
	 * text are set before the modify listener is attached, so they do not trigger validation and
	 * OK starts out disabled.
	 */
	private void buildShell() {

		ApplicationUI application = ApplicationUI.getInstance();
		String title = getText();

		// Create the shell and set the image
		shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(title);
		shell.setImage(icon);

		// center the shell in the application
		application.center(shell, 600, 800);

		// Build the shell layout
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		shell.setLayout(gridLayout);

		// Init additional local layouts and data
		GridData gridData;
		GridLayout layout;
		Label label;
		Composite comp;

		// 10 Content Area
		contentComposite = new Composite(shell, SWT.NONE);
		// Three columns: each label takes one and its field spans the other two, while the table,
		// the notice and the error label span all three.
		layout = new GridLayout(3, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		contentComposite.setLayout(layout);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 12 Variable Name label and text field
		label = new Label(contentComposite, SWT.NONE);
		label.setText("&Variable:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridData.heightHint = application.cyProperty();
		comp = new Composite(contentComposite, SWT.BORDER);
		comp.setLayoutData(gridData);
		comp.setLayout(new FillLayout());
		nameText = new Text(comp, SWT.NONE);
		nameText.setMessage("type environment variable name");

		// 14 Filter label and filter text box
		label = new Label(contentComposite, SWT.NONE);
		label.setText("&Filter");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		// Filter box that EndNodeTextFilter reads below to narrow the table rows.
		IzFilter filter = new IzFilter(contentComposite, null);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// 16 Table to view the environment variables
		StringMapProp envProp = selector.getEnvironment().getClientEnv();
		if (envProp.getHashMap().isEmpty()) {
			// if the environment is empty, show information
			// on how to set the environment variables instead
			GridData data;
			data = new GridData(SWT.CENTER, SWT.CENTER, true, true, 3, 1);
			data.verticalIndent = 10;
			IZ_CLabel warningLabel = new IZ_CLabel(contentComposite, SWT.BORDER | SWT.WRAP);
			warningLabel.setMargins(20, 20, 20, 20);
			warningLabel.setLayoutData(data);
			warningLabel.setForeground(application.warningForeground);
			warningLabel.setBackground(application.warningBackground);
			warningLabel.setFont(application.getBoldFont());

			String host;
			try {
				// Host name for the address shown in the notice. If the lookup throws, the text
				// falls back to localhost.
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception ignore) {
				host = "localhost";
			}
			warningLabel.setText("The environment variables are always taken from the\n" //
					+ "last connection to the built-in web server from either the\n" //
					+ "Panel Designer or a Panel using e.g. the Design Viewer.\n" //
					+ "\n" //
					+ "Other devices may access the web server at the address\n" //
					+ "http://" + host + ":" + InternalWebServer.getInstance().getWebServerPort() + "/iizi" //
					+ "\n" //
					+ "in order to use a different set of environment variables.");
			// With no table to focus, focus goes straight to the name field.
			nameText.setFocus();
		} else {
			GridData data;
			data = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
			data.verticalIndent = 10;
			comp = new Composite(contentComposite, SWT.NONE);
			comp.setLayoutData(data);
			// SINGLE selection, so the selection listener below has at most one row to copy.
			variableViewer = new TableViewer(comp, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
			final Table variableTable = variableViewer.getTable();
			TableColumnLayout lay = new TableColumnLayout();
			comp.setLayout(lay);
			TableColumn column;
			column = new TableColumn(variableTable, SWT.NONE);
			column.setAlignment(SWT.LEFT);
			column.setText("Name");
			// Both columns get equal weight, so each takes half the width as the table resizes.
			lay.setColumnData(column, new ColumnWeightData(50));
			column = new TableColumn(variableTable, SWT.LEFT);
			column.setAlignment(SWT.LEFT);
			column.setText("Value");
			lay.setColumnData(column, new ColumnWeightData(50));
			variableTable.setHeaderVisible(true);
			variableTable.setLinesVisible(true);
			SWTHelper.addTableSorter(variableTable);
			// Marks the Name column as sorted in ascending order in the header.
			variableTable.setSortColumn(variableTable.getColumn(0));
			variableTable.setSortDirection(SWT.UP);

			// when the table is double-clicked; OK the dialog
			variableViewer.addDoubleClickListener(event -> onOk());

			ITableLabelProvider labelProvider = new StringMapPropLabelProvider(envProp);
			IStructuredContentProvider contentProvider = new StringMapPropContentProvider();
			ViewerFilter filterProvider = new EndNodeTextFilter(variableViewer, filter);

			variableViewer.setContentProvider(contentProvider);
			variableViewer.setLabelProvider(labelProvider);
			variableViewer.setFilters(new ViewerFilter[] { filterProvider });
			// The client environment map is the input that the content, label and filter providers
			// above work on.
			variableViewer.setInput(envProp);

			variableViewer.addSelectionChangedListener(event -> {
				// Reads the first column of the selected row as the table shows it. Once the
				// modify listener is attached, setting nameText fires modifyText, which
				// revalidates the name and updates OK.
				int index = variableTable.getSelectionIndex();
				if (index >= 0) {
					// the table has a selection
					TableItem item = variableTable.getItem(index);
					nameText.setText(item.getText(0));
				}
			});

			variableTable.setFocus();
		}
		createCustomContent(contentComposite);

		// 18 Error Label Section
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		gridData.verticalIndent = 10;
		// Excluded from the layout while hidden so it takes no space; modifyText toggles this flag
		// and the visibility together.
		gridData.exclude = true;
		errorLabel = new CLabel(contentComposite, SWT.WRAP);
		errorLabel.setLayoutData(gridData);
		errorLabel.setImage(application.imageError);
		errorLabel.setVisible(false);

		// 90 Divider line separating upper dialog and button bar
		new LineWidget(shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// 90 OK and Cancel button
		comp = new Composite(shell, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		layout = new GridLayout(2, true);
		layout.marginTop = 10;
		layout.marginBottom = 10;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.marginRight = 5;
		comp.setLayout(layout);
		okButton = new Button(comp, SWT.PUSH);
		// Disabled until a valid, changed name is typed. As the default button it answers Enter,
		// but only while enabled.
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gridData.widthHint = 80;
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addSelectionListener(new WidgetSelected(event -> onOk()));
		Button canceButton = new Button(comp, SWT.PUSH);
		canceButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		canceButton.setText("Cancel");
		// Clears any result before disposing, so openDialog returns null.
		canceButton.addSelectionListener(new WidgetSelected(event -> {
			result = null;
			shell.dispose();
		}));

		// Tries to select and reveal initialName in the table. If it matches a row, the selection
		// listener copies that name into the text field as well.
		if (initialName != null && variableViewer != null) {
			IStructuredSelection selection = new StructuredSelection(initialName);
			variableViewer.setSelection(selection, true);
		}
		// Set separately so the name shows even when there is no table or no matching row.
		if (initialName != null) {
			nameText.setText(initialName);
		}
		// Attached last so the text set above does not run validation.
		nameText.addModifyListener(this);
	}

	/**
	 * Dialog is okayed
	 */
	protected void onOk() {
		// This guard is needed because the double-click path calls onOk whatever the button state
		// is.
		if (okButton.isEnabled()) {
			result = nameText.getText();
			shell.dispose();
		}
	}

	/**
	 * Text modification
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		// The error text and exclude flag are set before the relayout, so the label appears or
		// collapses in the same pass. Example: clearing the field shows "Specify a Variable name"
		// and disables OK, while typing initialName back hides the error but leaves OK disabled.
		String error = validateName();
		errorLabel.setVisible(error != null);
		okButton.setEnabled(error == null && !nameText.getText().equals(initialName));
		errorLabel.setText(error);
		GridData g = (GridData) errorLabel.getLayoutData();
		g.exclude = error == null;
		contentComposite.layout(true, true);
	}

	protected String validateName() {
		// Resets the error label to the default font on every validation, before any message is
		// chosen.
		errorLabel.setFont(null);
		// Checks run in order and the first failure wins: empty text, then the rule from
		// Atom.validateName, then a leading "$".
		String text = nameText.getText();
		if (text.isEmpty()) {
			return "Specify a Variable name";
		}
		String err = Atom.validateName(text);
		if (err != null) {
			return "Variable name " + err;
		}
		if (text.charAt(0) == '$') {
			return "Variable name cannot start with \"$\"";
		}
		return null;
	}
}
