/*
 * Shows a modal dialog for choosing the method name of a field actor on a VSComponent, and returns
 * the chosen name or null. The table lists the method names that JavaHelper finds on the Java type
 * behind the component's virtual space for the OnVSField and OnVSFieldStatic annotations. Picking
 * a row copies its text into the name field. The dialog is that field's own listener, so each
 * change builds an EditorFieldActor and looks the name up against the component. OK is enabled
 * only when the lookup yields an IMethod, while a message line and a tooltip show the lookup's
 * message or the method's description.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.Utilities;
import com.galvedor.api.vs.OnVSField;
import com.galvedor.api.vs.OnVSFieldStatic;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSComponent;

import java.util.List;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
 * Registered as its own text field's ModifyListener, so modifyText runs on every change, including
 * the setText calls made by row selection and by the initial name.
 */
class FieldActorMethodDialog extends Dialog implements ModifyListener {

	private final ApplicationUI applicationUI = ApplicationUI.getInstance();

	private final VSComponent component;
	private final String initialName;

	private IzToolTip tooltip;

	private Shell shell;
	private Button okButton;
	private Text methodText;
	/**
	 * Stays null unless confirmSelection runs, so Cancel or the close box makes
	 * showAndGetMethodName return null.
	 */
	private String result;

	private CLabel messageLabel;

	FieldActorMethodDialog(Shell parent, VSComponent component, String initialName) {
		super(parent, SWT.NONE);
		this.component = component;
		// A null name is turned into an empty string so that later isEmpty checks can choose
		// between New and Edit mode without null tests.
		this.initialName = (initialName != null) ? initialName : "";
	}


	String showAndGetMethodName() {
		buildContents();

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

	private void buildContents() {

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		applicationUI.center(shell, 600, 700);

		if (initialName.isEmpty()) {
			shell.setText("New Field Actor");
			shell.setImage(applicationUI.imageNewFieldActor);
		} else {
			shell.setText("Edit Field Actor");
			shell.setImage(applicationUI.imageEditPen);
		}

		// Vertical margin for text
		final int vertMarginCoarse = applicationUI.s5();
		// Horizontal margin for cells and text
		final int horizMarginFine = applicationUI.s10();

		//--- Contents ---

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginBottom = gridLayout.marginHeight = gridLayout.marginWidth = gridLayout.verticalSpacing = gridLayout.horizontalSpacing = gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = horizMarginFine;
		shell.setLayout(gridLayout);

		Composite middleSection = new Composite(shell, SWT.NONE);
		gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = vertMarginCoarse;
		gridLayout.marginWidth = gridLayout.marginHeight = gridLayout.horizontalSpacing = horizMarginFine;
		gridLayout.marginBottom = 0;
		middleSection.setLayout(gridLayout);
		GridData middleSectionData = new GridData(SWT.FILL, SWT.FILL, true, true);
		middleSection.setLayoutData(middleSectionData);


		GridData middleSectionData1 = new GridData(SWT.LEFT, SWT.CENTER, false, false);

		Label label = new Label(middleSection, SWT.NONE);
		label.setLayoutData(middleSectionData1);
		label.setText("Method name:");

		middleSectionData1 = new GridData(SWT.FILL, SWT.CENTER, true, false);

		methodText = new Text(middleSection, SWT.BORDER);

		methodText.setLayoutData(middleSectionData1);
		methodText.addModifyListener(this);


		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tableData.verticalIndent = vertMarginCoarse;
		Composite tableParent = new Composite(middleSection, SWT.NONE);
		tableParent.setLayoutData(tableData);

		Table table = new Table(tableParent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);

		TableColumnLayout tableLayout = new TableColumnLayout();
		tableParent.setLayout(tableLayout);

		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setAlignment(SWT.LEFT);
		nameColumn.setText("Available methods");
		tableLayout.setColumnData(nameColumn, new ColumnWeightData(100));

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		IType componentType = null;
		// The cast requires the component's virtual space to be an EditorVirtualSpace, or a
		// ClassCastException is thrown here; componentType stays null when there is no class
		// reference or it resolves to no class.
		final EditorClassReference classRef = ((EditorVirtualSpace) component.getVirtualSpace()).getClassReference();
		if (classRef != null) {
			JavaClass javaRef = classRef.getReference();
			if (javaRef != null) {
				componentType = javaRef.getType();
			}
		}

		// Methods carrying the OnVSField or OnVSFieldStatic annotation.
		List<String> methods = JavaHelper.getAvailableMethods(componentType, OnVSField.class.getName(), OnVSFieldStatic.class.getName());
		// Sorts in place, so the list returned must be modifiable; an unmodifiable list would
		// throw UnsupportedOperationException.
		methods.sort(Utilities.COLLATOR);

		TableItem item;
		for (String method : methods) {
			item = new TableItem(table, SWT.NONE);
			item.setText(method);
		}

		// With no methods, a disabled placeholder row is shown and no selection listener is
		// attached, so the placeholder text can never reach the name field.
		if (table.getItemCount() == 0) {
			item = new TableItem(table, SWT.NONE);
			item.setText("(No valid methods found)");
			table.setEnabled(false);

		} else {
			table.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					final int index = table.getSelectionIndex();
					if (index >= 0) {
						// setText fires modifyText, which runs the lookup and sets OK's state for
						// the selected name.
						methodText.setText(table.getItem(index).getText());
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent event) {
					// A double-click or Enter on a row confirms only when the latest lookup found
					// a method.
					if (okButton.isEnabled()) {
						confirmSelection();
					}
				}
			});
		}

		// Packing measures the table's natural height, and the height hint is then clamped between
		// cx(100) and cx(500); a natural height in between leaves the hint unset.
		table.pack();
		Point tableSize = table.getSize();
		final int minTableHeight = applicationUI.cx(100);
		final int maxTableHeight = applicationUI.cx(500);
		if (tableSize.y < minTableHeight) {
			tableData.heightHint = minTableHeight;
		} else if (tableSize.y > maxTableHeight) {
			tableData.heightHint = maxTableHeight;
		}

		GridData GridDataError = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		GridDataError.verticalIndent = vertMarginCoarse;

		messageLabel = new CLabel(middleSection, SWT.NONE);
		messageLabel.setLayoutData(GridDataError);
		messageLabel.setVisible(false);

		tooltip = new IzToolTip(messageLabel);

		//--- Horizontal line ---

		GridData lineData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		lineData.verticalIndent = 10;
		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(lineData);

		//--- Buttons ---

		GridLayout buttonLayout = new GridLayout(2, true);
		buttonLayout.marginBottom = buttonLayout.marginTop = horizMarginFine;
		buttonLayout.verticalSpacing = buttonLayout.marginHeight = 0;
		buttonLayout.marginRight = vertMarginCoarse;

		Composite buttonRow = new Composite(shell, SWT.NONE);
		buttonRow.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonRow.setLayout(buttonLayout);
		GridData buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttonData.widthHint = applicationUI.cx(80);

		okButton = new Button(buttonRow, SWT.PUSH);
		// Stays disabled until modifyText finds a method for the current text.
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		okButton.setLayoutData(buttonData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> confirmSelection());

		Button cancelButton = new Button(buttonRow, SWT.PUSH);

		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> shell.dispose());

		// This comes last because modifyText uses okButton, messageLabel and tooltip, which must
		// already exist; an empty initial name fires no lookup, so OK stays disabled.
		if (!initialName.isEmpty()) {
			methodText.setText(initialName);
		}
	}

	private void confirmSelection() {
		// Takes the text as it stands, without another lookup; the only callers are OK and the
		// default-selection handler, and both require OK to be enabled.
		result = methodText.getText();
		shell.dispose();
	}

	/**
	 * Runs a full lookup of the current text on every change, and rebuilds OK's state, the message
	 * line and the tooltip from the result.
	 */
	@Override
	public void modifyText(final ModifyEvent event) {
		final String methodName = methodText.getText();

		EditorFieldActor actor = new EditorFieldActor(Atom.SYSTEM, methodName);
		final MethodLookup methodRef = actor.lookup((GProp) component);

		// OK is enabled only when the element found is an IMethod; any other element, or null,
		// disables it.
		boolean isMethod = ((methodRef.element instanceof IMethod));
		okButton.setEnabled(isMethod);

		final ApplicationUI applicationUI = ApplicationUI.getInstance();
		String message = methodRef.msg;
		boolean showMessage = true;

		// The lookup's message takes priority and is shown with a warning image when a method was
		// still found, or an error image otherwise. Without a message the Java description is
		// shown with an information image, and with neither the label is hidden.
		if (message == null) {
			message = methodRef.description;
			if (message != null) {
				message = "Description from Java code: " + message;
				messageLabel.setImage(applicationUI.imageInformationCircle);

			} else {
				showMessage = false;
			}
		} else {
			messageLabel.setImage(isMethod ? applicationUI.imageWarning : applicationUI.imageError);
		}

		messageLabel.setVisible(showMessage);
		messageLabel.setText(message);

		// Java members get the member-based tooltip; anything else falls back to the message text,
		// which may be null at this point.
		if (methodRef.element instanceof IMember)
			tooltip.setJavaMember((IMember) methodRef.element);
		else
			tooltip.setText(message, 0);

	}

}
