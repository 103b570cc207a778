/*
 * Lets the user edit one virtual-space field in a dialog that blocks the caller until it closes.
 * The constructor clones the field as a snapshot. openAndWait builds the shell, runs the event
 * loop until the shell is disposed, and returns whether OK was chosen. While the dialog is open,
 * property events from the field schedule a rebuild of the error area. On cancel, the snapshot
 * values are written back through one undoable operation.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.prop.EditorVSField;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.prop.PropErrorItemOrigin;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("javadoc")
class FieldValueDialog extends Dialog implements EventListener {
	private final VirtualSpaceEditor editor;
	private final EditorVSField field;
	/**
	 * Snapshot taken before any edit. It enables OK only once the field differs from it, and it
	 * supplies the values restored on cancel.
	 */
	private final EditorVSField originalField;
	private final boolean restoreOnCancel;
	private final Shell parentShell;

	/**
	 * Error list shown last; refreshErrors compares against it to skip rebuilding identical error
	 * controls. It is null before the first refresh.
	 */
	private ArrayList<PropErrorItemOrigin> erroredItems;
	private Composite errorComposite;

	// Dialog controls
	private Shell dialogShell;
	private Button okButton;

	/**
	 * Set only by onOkPressed; stays false when the dialog closes through Cancel or the shell's
	 * close box.
	 */
	private boolean confirmed;
	/**
	 * Collapses a burst of field events into a single async refresh until refreshErrors runs and
	 * clears it.
	 */
	private boolean refreshPending;

	/**
	 * Create dialog to edit field value
	 * @param parent Parent shell
	 * @param editor Editor were field is
	 * @param field Field to edit
	 * @param restoreOnCancel Restore the original field values on cancel
	 */
	FieldValueDialog(Shell parent, VirtualSpaceEditor editor, EditorVSField field, boolean restoreOnCancel) {
		super(parent, SWT.NONE);
		parentShell = parent;
		this.editor = editor;
		this.field = field;
		this.restoreOnCancel = restoreOnCancel;
		// Cloning here, before the dialog exists, makes later equals checks reflect every change
		// made while it is open.
		originalField = field.clone();
	}

	/**
	 * Open dialog for user
	 * @return (true) The OK selected
	 */
	boolean openAndWait() {
		createDialogShell();

		// Open dialog and dispatch until it is disposed
		dialogShell.open();
		dialogShell.layout();

		Display display = getParent().getDisplay();
		// The loop keeps dispatching UI events but does not return until the shell is disposed,
		// whether by OK, Cancel or the close box.
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Reverse field if canceled
		if (!confirmed && restoreOnCancel && !originalField.equals(field)) {
			ComplexOperation operation = new ComplexOperation("Cancel field value edit", null, editor);
			field.setNullAllowed(originalField.isNullAllowed(), operation);
			field.setRawValue(originalField.getRawValue(), operation);
			field.setPattern(originalField.getPatternPlainKString(), operation);

			// Execute the constructed undoable operation
			PropHelper.executeOperation(parentShell, operation);
		}

		return confirmed;
	}

	private void createDialogShell() {
		final ApplicationUI ui = ApplicationUI.getInstance();

		// Create the shell
		dialogShell = new Shell(getParent(), SWT.BORDER | SWT.RESIZE | SWT.PRIMARY_MODAL | SWT.TITLE | SWT.CLOSE);
		dialogShell.setText("Edit Field Value");
		dialogShell.setImage(ui.imageVSValue);

		int gap = ui.s5();
		int gap2 = ui.s10();

		GridLayout gl = new GridLayout(1, true);
		// The chained assignment zeroes all margins and spacings first; horizontalSpacing is then
		// set back to gap2.
		gl.marginHeight = gl.marginWidth = gl.verticalSpacing = gl.horizontalSpacing = gl.marginTop = 0;
		gl.horizontalSpacing = gap2;
		dialogShell.setLayout(gl);

		GridLayout gl2 = new GridLayout(1, true);
		gl2.horizontalSpacing = gap2;
		gl2.verticalSpacing = 0;

		Composite composite = new Composite(dialogShell, SWT.NONE);
		composite.setLayout(gl2);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Confirmation from inside the value editor goes through onOkPressed, so it is ignored
		// while OK is disabled.
		FieldValueEditor valueEditor = new FieldValueEditor(editor, field, ui, composite, true, () -> {
			onOkPressed();
		}
		) {
			@Override
			protected void onRefreshed() {
				// OK tracks whether the field now differs from the snapshot. Editing a value back
				// to its original state disables OK again.
				okButton.setEnabled(originalField == null || !originalField.equals(field));
			}
			@Override
			protected void onPreviewChanged() {
				// Passing 0 keeps the current width and recomputes only the height.
				resizeDialog(0);
			}
			@Override
			protected void onLayoutChanged() {
				dialogShell.layout(true, true);
				resizeDialog(0);
			}
		};

		valueEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		valueEditor.setField(field);
		valueEditor.setFocus();

		GridData gd;

		// Create a composite 
		gl2 = new GridLayout(2, false);
		gl2.marginWidth = gap;
		gl2.marginHeight = 0;

		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = gap2;

		// errorComposite sits inside composite, which sits in dialogShell, so
		// getParent().getParent() in refreshErrors reaches the shell.
		errorComposite = new Composite(composite, SWT.NONE);
		errorComposite.setLayout(gl2);
		errorComposite.setLayoutData(gd);

		field.addPropListener(this);
		// The listener is removed on dispose, so field events no longer reach a dialog whose
		// widgets are gone.
		dialogShell.addListener(SWT.Dispose, eve -> {
			field.removePropListener(this);
		});

		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = gap2;

		LineWidget lineWidget = new LineWidget(dialogShell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(gd);
		
		gl2 = new GridLayout(2, true);
		gl2.marginBottom = gl2.marginTop = gap2;					// Make centered around button row
		gl2.verticalSpacing = gl2.marginHeight = 0;
		gl2.marginRight = gap;

		Composite buttonComposite = new Composite(dialogShell, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonComposite.setLayout(gl2);

		gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = ui.cx(80);

		okButton = new Button(buttonComposite, SWT.PUSH);
		// OK starts disabled and is enabled only by onRefreshed after a change. Because it is the
		// default button, Enter also goes through onOkPressed.
		okButton.setEnabled(false);
		dialogShell.setDefaultButton(okButton);
		okButton.setLayoutData(gd);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> {
			onOkPressed();
		});

		Button b2 = new Button(buttonComposite, SWT.PUSH);
		b2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		b2.setText("Cancel");
		b2.addListener(SWT.Selection, event -> {
			onCancelPressed();
		});

		// Initial errors list and dialog size
		refreshErrors(false);

		// The first size fixes the width at ui.cx(850), and the height comes from computeSize.
		// Later resizes keep whatever width the user has set.
		resizeDialog(ui.cx(850));

		// Center as needed
		Activator.centerDialog(dialogShell);
	}

	private void onOkPressed() {
		// Acts as the guard for every OK path: the button, Enter and the editor callback.
		if (okButton.isEnabled()) {
			confirmed = true;
			dialogShell.dispose();
		}
	}

	private void onCancelPressed() {
		confirmed = false;
		dialogShell.dispose();
	}

	/**
	 * Compute size
	 * @param width Forced width, 0 keeps the current width
	 */
	private void resizeDialog(int width) {
		// For example, if the user widened the shell to 900, the call computes the preferred
		// height for 900 and keeps that width.
		if (width == 0) {
			width = dialogShell.getSize().x;
		}
		Point size = dialogShell.computeSize(width, SWT.DEFAULT);
		dialogShell.setSize(width, size.y);
	}

	@Override public void onEvent(GEvent event) {
		// Only attribute 6 events trigger a refresh. asyncExec runs the rebuild after the current
		// event finishes, and refreshPending keeps repeated events from queueing more than one
		// rebuild.
		if (!refreshPending && event instanceof PropAttrEvent &&
				((PropAttrEvent) event).getAttribute() == 6) {
			// Refresh needed
			refreshPending = true;
			dialogShell.getDisplay().asyncExec(() -> {
				refreshErrors(true);
			});
		}
	}

	private void refreshErrors(boolean refresh) {
		// The queued refresh can run after the shell has already been disposed.
		if (errorComposite.isDisposed()) {
			return;
		}
		// The flag is cleared before the errors are collected, so an event arriving after this
		// point schedules a fresh refresh.
		refreshPending = false;
		// Collect current errors
		ArrayList<PropErrorItemOrigin> erroredItems = new ArrayList<>();
		// A disposed field yields an empty list, which hides the error area.
		if (!field.isDisposed()) {
			field.getErroredPropItems(erroredItems, true);
		}

		boolean visible = !erroredItems.isEmpty();
		errorComposite.setVisible(visible);
		((GridData) errorComposite.getLayoutData()).exclude = !visible;

		// On the first call the stored list is null, so the controls are always built once, even
		// when the list is empty.
		if (erroredItems.equals(this.erroredItems)) {
			return;
		}
		this.erroredItems = erroredItems;

		// Dispose old errors
		for (Control control : errorComposite.getChildren()) {
			control.dispose();
		}
		// The old controls are disposed first, so the designer appends into an empty composite.
		field.getDesigner().appendTooltipPropErrors(errorComposite);
		if (refresh) {
			// A relayout followed by a height-only resize fits the new error rows. The initial
			// call skips this step.
			errorComposite.getParent().getParent().layout(true, true);
			resizeDialog(0);
		}
	}
}
