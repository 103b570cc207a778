/*
 * Shows a modal SWT dialog where the user picks a date/time component type, a datatype and whether
 * datatype conversions are allowed, and returns all three packed into one int. open builds the
 * shell with buildShell and runs the event loop until OK or Cancel disposes the shell. buildShell
 * decodes initialSelection into the fields and radio buttons. setComponentType hides the datatype
 * buttons the component type rejects, and selectFirstVisibleDataType moves the choice to a visible
 * one. OK stays enabled only while the chosen datatype's button is visible.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.ui.datetime.UIDateTimeDataType;
import com.galvedor.prop.ui.datetime.UIDateTimeType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class UIDateTimeTypeDialog extends Dialog {

	//---------------------------------------------------------------------
	// Instance data
	//---------------------------------------------------------------------

	private Shell dialogShell;
	
	/**
	 * Enabled or disabled by setComponentType, setDataType and updateOkButton, depending on
	 * whether the current datatype's radio button is visible.
	 */
	private Button okButton;

	/**
	 * Same encoding as the result: bit 0 set means conversions are not allowed, bits 1-2 hold the
	 * component type ordinal and bits 3-5 the datatype ordinal. buildShell treats a negative value
	 * as 0.
	 */
	private int initialSelection;

	/** Encoded selection after OK, -1 if the dialog was cancelled */
	private int result = -1;

	/**
	 * Null until buildShell calls setComponentType, so that first call never hits the equality
	 * early return.
	 */
	private UIDateTimeType componentType;
	private UIDateTimeDataType dataType;

	/**
	 * Indexed by datatype ordinal: slot i holds the radio button for
	 * UIDateTimeDataType.values()[i].
	 */
	private Button[] dataTypeButtons = new Button[7];
	private Button allowConversionButton;


	//---------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------

	/*
	 * Constructs a new dialog.
	 *
	 * @param parentShell				Parent shell
	 * @param InitialSelection
	 * 			The initial encoded value
	 */
	public UIDateTimeTypeDialog(Shell parentShell, int InitialSelection) {
		super(parentShell, SWT.NONE);
		this.initialSelection = InitialSelection;
		// buildShell copies this title to the dialog shell.
		setText("Date/time component type chooser");
	}

	
	//---------------------------------------------------------------------
	// Dialog creation and handling
	//---------------------------------------------------------------------

	/**
	 * Opens the dialog as a modal dialog and returns a value according to the pressed button.
	 *
	 * @return	int
	 * 				OK: bit 0 set if conversions are not allowed, component type ordinal in bits 1-2,
	 * 				datatype ordinal from bit 3; Cancel: -1
	 */
	public int open() {

		// Build and fill shell with controls
		buildShell();

		// Open dialog
		dialogShell.open();
		dialogShell.layout();
		
		// Wait for the user response
		Display display = getParent().getDisplay();
		// Standard SWT modal loop; it exits only after the OK or Cancel listener, or closing the
		// window, disposes the shell.
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Still -1 unless the OK listener ran before the shell was disposed.
		return result;
	}

	//---------------------------------------------------------------------
	// Helper methods
	//---------------------------------------------------------------------

	/**
	 * Creates the dialog's content.
	 */
	private void buildShell() {
		ApplicationUI PUI = ApplicationUI.getInstance();

		// Create the window
		dialogShell = new Shell(this.getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		dialogShell.setText(this.getText());
		dialogShell.setImage(PUI.getImage("vs_type.gif"));

		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		dialogShell.setLayout(layout);

		// Declared outside the block because the initial-selection code after it picks one of
		// these buttons by component type.
		Button timeButton, dateButton, dateTimeButton, zoneButton;
		{
			Composite parent = new Composite(dialogShell, SWT.NONE);
			parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.verticalSpacing = 10;
			gridLayout.marginWidth = 10;
			gridLayout.marginHeight = 10;
			gridLayout.horizontalSpacing = 10;
			parent.setLayout(gridLayout);

			// Component
			GridLayout groupLayout = new GridLayout();
			groupLayout.verticalSpacing = 5;
			groupLayout.marginWidth = 10;
			groupLayout.marginHeight = 10;
			Group group = new Group(parent, SWT.NONE);
			group.setLayout(groupLayout);
			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			group.setText("Component type");
			timeButton = new Button(group, SWT.RADIO);
			timeButton.setText("&Time");
			// SWT fires Selection on a radio button both when it is checked and when it is
			// unchecked, so each listener reacts only to the newly checked one.
			timeButton.addListener(SWT.Selection, e -> {
				if(timeButton.getSelection())
					setComponentType(UIDateTimeType.Time);
			});
			dateButton = new Button(group, SWT.RADIO);
			dateButton.setText("&Date");
			dateButton.addListener(SWT.Selection, e -> {
				if(dateButton.getSelection())
					setComponentType(UIDateTimeType.Date);
			});
			dateTimeButton = new Button(group, SWT.RADIO);
			dateTimeButton.setText("Date a&nd Time");
			dateTimeButton.addListener(SWT.Selection, e -> {
				if(dateTimeButton.getSelection())
					setComponentType(UIDateTimeType.DateTime);
			});
			zoneButton = new Button(group, SWT.RADIO);
			zoneButton.setText("&Zone");
			zoneButton.addListener(SWT.Selection, e -> {
				if(zoneButton.getSelection())
					setComponentType(UIDateTimeType.ZoneId);
			});

			// Datatype
			groupLayout = new GridLayout();
			groupLayout.verticalSpacing = 5;
			groupLayout.marginWidth = 10;
			groupLayout.marginHeight = 10;
			group = new Group(parent, SWT.NONE);
			group.setLayout(groupLayout);
			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			group.setText("Datatype");
			UIDateTimeDataType[] values = UIDateTimeDataType.values();
			// Buttons are created in ordinal order so the array index equals the ordinal; each
			// lambda captures its own dataType and button.
			for (int i = 0; i < 7; i++) {
				UIDateTimeDataType dataType = values[i];
				
				Button button = new Button(group, SWT.RADIO);
				button.setText(dataType.name());
				button.addListener(SWT.Selection, e -> {
					if(button.getSelection())
						setDataType(dataType);
				});
				// Each button gets its own GridData because setComponentType casts getLayoutData()
				// and sets its exclude flag.
				button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				dataTypeButtons[i] = button;
			}

			// allowConversion
			allowConversionButton = new Button(parent, SWT.CHECK);
			allowConversionButton.setText("&Allow datatype conversions to configured type");
			allowConversionButton.setToolTipText("This option could cause loss of time offset or zone offset");
			// Toggling the checkbox changes no field; only the OK state is recomputed.
			allowConversionButton.addListener(SWT.Selection, e -> {
				updateOkButton();
			});
			
		}

		// A separator
		new LineWidget(dialogShell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// All the buttons
		GridLayout layout4 = new GridLayout(2, true);
		layout4.marginTop = 10;
		layout4.marginBottom = 10;
		layout4.marginHeight = 0;
		layout4.verticalSpacing = 0;
		layout4.marginRight = 5;
		Composite buttonBar = new Composite(dialogShell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonBar.setLayout(layout4);
		GridData data2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		data2.widthHint = 80;
		okButton = new Button(buttonBar, SWT.PUSH);
		okButton.setLayoutData(data2);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, e -> {
			// ZoneId always clears bit 0, whatever the checkbox shows. Example: component ordinal
			// 2, datatype ordinal 3, box unchecked gives 1 | (2<<1) | (3<<3) = 1 + 4 + 24 = 29.
			result = (allowConversionButton.getSelection() || componentType == UIDateTimeType.ZoneId) ? 0 : 1;
			result |= (componentType.ordinal() << 1) | (dataType.ordinal() << 3);
			dialogShell.dispose();
		});
		// Pressing Enter in the dialog triggers the OK listener.
		dialogShell.setDefaultButton(okButton);
		Button cancelButton = new Button(buttonBar, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		// Cancel only disposes the shell, so open returns the initial -1.
		cancelButton.addListener(SWT.Selection, e -> dialogShell.dispose());

		// Deactivate the elements that do not fit the preselected value.
		if (initialSelection < 0)
			initialSelection = 0;
		// dataType must be set before setComponentType, which reads it to pick a fallback and set
		// OK. Example: 29 decodes to datatype (29>>>3)&7 = 3, component (29>>>1)&3 = 2, and bit
		// 29&1 = 1 leaves the checkbox unchecked.
		dataType = UIDateTimeDataType.values()[(initialSelection >>> 3) & 7];
		setComponentType(UIDateTimeType.values()[(initialSelection >>> 1) & 3]);
		// Any component type not listed, such as DateTime, maps to the date-and-time button.
		Button component = switch (componentType) {
			case Time -> timeButton;
			case Date -> dateButton;
			case ZoneId -> zoneButton;
			default -> dateTimeButton;
		};
		component.setSelection(true);
		// Uses dataType after setComponentType, which may have replaced the decoded datatype with
		// the first visible one.
		dataTypeButtons[dataType.ordinal()].setSelection(true);
		// Bit 0 clear means conversions are allowed, so the box starts checked.
		allowConversionButton.setSelection((initialSelection & 1) == 0);
		updateOkButton();

		// Pack and center the dialog
		dialogShell.pack();
		// Centering runs after pack so it uses the final shell size.
		Activator.centerDialog(dialogShell);
	}
	

	// setComponentType
	private void setComponentType(UIDateTimeType componentType) {
		// Returning on the same type skips the relayout and pack; the first call from buildShell
		// always proceeds because the field is still null.
		if (componentType==this.componentType)
			return;
		this.componentType = componentType;
		UIDateTimeDataType[] values = UIDateTimeDataType.values();
		for (int i =7; --i>=0;) {
			UIDateTimeDataType dataType = values[i];
			boolean disabled = !componentType.isValid(dataType);
			Button button = dataTypeButtons[i];
			// Setting exclude as well as hiding the button makes GridLayout give it no space,
			// instead of leaving an empty row.
			button.setVisible(!disabled);
			((GridData)button.getLayoutData()).exclude = disabled;
		}
		
		// Layout and pack
		dialogShell.layout(true, true);
		// Packing shrinks or grows the shell to fit the new number of visible datatype buttons.
		dialogShell.pack();

		// Select first visible dataType if necessary
		selectFirstVisibleDataType();
		
		// Update the Ok button
		okButton.setEnabled(dataTypeButtons[dataType.ordinal()].isVisible());
		
		// Enable 'allow conversion' element for all types except 'ZoneId'
		allowConversionButton.setEnabled(componentType!=UIDateTimeType.ZoneId);
	}

	// selectFirstVisibleDataType
	private void selectFirstVisibleDataType() {
		// Keeps the current datatype while its button is visible; otherwise deselects it and selects
		// the lowest-ordinal visible one. Nothing changes when no button is visible.
		if (dataTypeButtons[dataType.ordinal()].isVisible())
			return;
		for (int i = 0; i < 7; i++) {
			Button button = dataTypeButtons[i];
			if (!button.isVisible())
				continue;
			if(button.getSelection())
				return;
			// Hidden radio buttons keep their selection, so the old one is unchecked before the
			// first visible button is checked.
			dataTypeButtons[dataType.ordinal()].setSelection(false);
			dataType = UIDateTimeDataType.values()[i];
			dataTypeButtons[i].setSelection(true);
			return;
		}
	}

	// setDataType
	private void setDataType(UIDateTimeDataType dataType) {
		this.dataType = dataType;
		// Only a visible button can be clicked, so the chosen datatype is always valid for the
		// current component type here.
		okButton.setEnabled(true);
	}

	// updateOkButton
	private void updateOkButton() {
		// Called from the checkbox listener and once at the end of buildShell.
		okButton.setEnabled(dataTypeButtons[dataType.ordinal()].isVisible());
	}
}
