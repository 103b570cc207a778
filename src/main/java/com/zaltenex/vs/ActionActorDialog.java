/*
 * Builds and runs a modal dialog that edits one action actor's settings in a property editor, with
 * a panel for property errors and a row of buttons. `openDialog` builds the shell, then runs a
 * nested event loop that blocks until the shell is disposed, and reports whether Cancel was not
 * pressed. While open, the dialog listens to the settings for property attribute events;
 * error-state changes queue one asynchronous rebuild of the error panel. As a `Runnable` it is
 * handed to `needsRefreshButton`, and `run` enables the Refresh button.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.actionactor.IEditorActionActorSettings;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.swt.WidgetSelected;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog used to create or edit an action actor.
 */
public class ActionActorDialog extends Dialog implements EventListener, Runnable {

	private final ApplicationUI					applicationUI	= ApplicationUI.getInstance();
	private final IPropertyEditorController		propertyEditorController;
	private final EditorVSAction				editorAction;
	private final IEditorActionActorSettings	actorSettings;
	private final boolean						isNew;

	private Shell								shell;
	private PropertyEditor						propertyEditor;
	/**
	 * Set only by the Cancel button, so closing through OK, Close or the window frame all count as
	 * not cancelled.
	 */
	private boolean								cancelled;
	private Button								refreshButton;
	/**
	 * The error list last shown; it is compared with each new list so the error rows are rebuilt
	 * only when the errors change. It starts null, so the first refresh always rebuilds.
	 */
	private ArrayList<PropErrorItemOrigin>		erroredItems;
	private Composite							errorComposite;
	/**
	 * Collapses a burst of error events into a single queued refresh; cleared at the start of
	 * `refreshErrorItems`.
	 */
	private boolean								refreshPending;



	ActionActorDialog(Shell parent, IPropertyEditorController propertyEditorController, EditorVSAction editorAction, IEditorActionActorSettings actorSettings,
			boolean isNew) {
		super(parent, SWT.NONE);
		this.propertyEditorController = propertyEditorController;
		this.editorAction = editorAction;
		this.actorSettings = actorSettings;
		this.isNew = isNew;
	}



	/**
	 * Blocks the caller by pumping display events until a button or the window frame disposes the
	 * shell.
	 */
	boolean openDialog() {
		buildShell();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return !cancelled;
	}



	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void buildShell() {
		shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		// For example, a new actor whose default description is "Log" gets the title "New Action
		// Actor - Log".
		shell.setText((isNew ? "New" : "Edit") + " Action Actor - " + actorSettings.getActionActor(editorAction).getDefaultDescription());
		Image actorImage = actorSettings.getActorImage();
		if (isNew)
			actorImage = applicationUI.getNewImage(actorImage);
		shell.setImage(actorImage);
		int margin5 = applicationUI.s5();
		int margin10 = applicationUI.s10();

		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.horizontalSpacing = 0;
		shellLayout.marginHeight = 0;
		shellLayout.marginWidth = 0;
		shellLayout.verticalSpacing = 0;
		shell.setLayout(shellLayout);

		GridLayout propertyEditorLayout;
		Composite propertyEditorComposite;
		{
			Composite propertyComposite = new Composite(shell, SWT.NONE);
			propertyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			propertyEditorLayout = new GridLayout(1, false);
			propertyEditorLayout.horizontalSpacing = 0;
			propertyEditorLayout.verticalSpacing = 0;
			propertyEditorLayout.marginHeight = margin10;
			propertyEditorLayout.marginWidth = margin10;
			propertyComposite.setLayout(propertyEditorLayout);

			propertyEditorComposite = new Composite(propertyComposite, SWT.BORDER);
			propertyEditorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			propertyEditorComposite.setLayout(new FillLayout());
		}

		PropertyEditorSetup propertyEditorSetup = actorSettings.getPropertyEditorSetup();
		// Settings without their own editor setup fall back to the shared `Activator.setupVS`.
		if (propertyEditorSetup == null)
			propertyEditorSetup = Activator.setupVS;
		try {
			propertyEditor = new PropertyEditor(propertyEditorController, propertyEditorComposite, propertyEditorSetup, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError("Cannot create properties", e);
		}

		ArrayList fixedSettings = actorSettings.getFixedSettings();
		final PropCnr propCnr = (PropCnr) actorSettings;
		// With a fixed settings list, only those properties are edited; otherwise the whole
		// settings container is shown in popup-window mode.
		if (fixedSettings != null) {
			propertyEditor.setEditedProperties(propCnr, fixedSettings);
		}
		else {
			propertyEditor.setEditedPropertiesForPopupWindows(new PropCnr[] { propCnr });
		}
		propertyEditor.setFocus();

		{
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = margin5;
			layout.marginHeight = 0;
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			errorComposite = new Composite(shell, SWT.NONE);
			errorComposite.setLayout(layout);
			errorComposite.setLayoutData(gd);
		}
		actorSettings.addPropListener(this);
		// Removing the listener on dispose stops events from reaching a dialog whose widgets are
		// gone.
		shell.addDisposeListener(e -> actorSettings.removePropListener(ActionActorDialog.this));

		new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite buttonComposite;
		GridLayout buttonCompositeLayout;
		{
			buttonComposite = new Composite(shell, SWT.NONE);
			buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			buttonCompositeLayout = new GridLayout(1, true);
			buttonCompositeLayout.marginBottom = margin10;
			buttonCompositeLayout.marginTop = margin10;
			buttonCompositeLayout.verticalSpacing = 0;
			buttonCompositeLayout.marginHeight = 0;
			buttonCompositeLayout.marginRight = margin5;
			buttonComposite.setLayout(buttonCompositeLayout);
		}

		int buttonWidth = applicationUI.cx(90);
		{
			// The button row starts with one column for OK; Refresh and Cancel each add a column,
			// so up to three buttons sit on one line.
			if (actorSettings.needsRefreshButton(buttonComposite, this)) {
				buttonCompositeLayout.numColumns++;
				GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
				gd.widthHint = buttonWidth;
				refreshButton = new Button(buttonComposite, SWT.PUSH);
				// Starts disabled; `run` enables it.
				refreshButton.setEnabled(false);
				refreshButton.setLayoutData(gd);
				refreshButton.setText("Refresh");
				refreshButton
				        .setToolTipText("Refreshes the properties displayed by reloading the Java code\nannotations @JavaActorParam that may be present in the class");
				// Reloads the fixed settings into the editor, then disables the button again until
				// the next `run`.
				refreshButton.addSelectionListener(new WidgetSelected(e -> {
					ArrayList fixedSettings1 = actorSettings.getFixedSettings();
					propertyEditor.setEditedProperties(propCnr, fixedSettings1);
					refreshButton.setEnabled(false);
				}));
			}
		}

		final Button okButton = new Button(buttonComposite, SWT.PUSH);
		shell.setDefaultButton(okButton);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = buttonWidth;
		okButton.setLayoutData(gd);
		// Neither label sets `cancelled`, so both make `openDialog` return true.
		okButton.setText(isNew ? "OK" : "Close");
		okButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});

		if (isNew) {
			buttonCompositeLayout.numColumns++;
			Button cancelButton = new Button(buttonComposite, SWT.PUSH);
			gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gd.widthHint = buttonWidth;
			cancelButton.setLayoutData(gd);
			cancelButton.setText("Cancel");
			cancelButton.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(Event event) {
					cancelled = true;
					shell.dispose();
				}
			});
		}

		// Starts at a scaled width of 700, with the height fitted to the content within the limits
		// applied in `resizeShell`.
		resizeShell(applicationUI.cx(700));
		Activator.centerDialog(shell);

		// First fill of the error panel; it rebuilds because `erroredItems` is still null, then
		// relays out and refits the height.
		refreshErrorItems(true);
	}



	@Override
	public void run() {
		if (!refreshButton.isDisposed()) {
			refreshButton.setEnabled(true);
		}
	}



	/**
	 * Resizes the shell to the given width (0 keeps the current width), with a height clamped between the scaled
	 * values of 600 and 800.
	 */
	private void resizeShell(int width) {
		if (width == 0)
			width = shell.getSize().x;
		// With a scale of 1, a preferred height of 950 gives min(800, max(600, 950)) = 800, and
		// 400 gives 600. Both limits use the horizontal scaling `cx`.
		int min = Math.min(applicationUI.cx(800), Math.max(applicationUI.cx(600), shell.computeSize(width, SWT.DEFAULT).y));
		shell.setSize(width, min);
	}



	@Override
	public void onEvent(GEvent ev1) {
		// Skips events while a refresh is already queued, so many events in a row cause only one
		// rebuild.
		if (refreshPending || !(ev1 instanceof PropAttrEvent))
			return;
		PropAttrEvent ev = (PropAttrEvent) ev1;
		// Attribute 6 signals a change in the error state of a property
		if (ev.getAttribute() == 6) {
			refreshPending = true;
			// `asyncExec` defers the rebuild until the current event has been handled, outside the
			// listener call.
			shell.getDisplay().asyncExec(() -> {
				refreshErrorItems(true);
			});
		}
	}



	private void refreshErrorItems(boolean async) {
		// The queued refresh can run after the dialog has closed, so it stops once the panel is
		// disposed.
		if (errorComposite.isDisposed())
			return;
		// Cleared first so events that arrive during or after this refresh can queue another one.
		refreshPending = false;
		ArrayList<PropErrorItemOrigin> erroredItems = new ArrayList<PropErrorItemOrigin>();
		// Disposed settings are treated as having no errors, which hides the panel.
		if (!actorSettings.isDisposed()) {
			actorSettings.getErroredPropItems(erroredItems, true);
		}
		boolean isEmpty = erroredItems.isEmpty();
		errorComposite.setVisible(!isEmpty);
		((GridData) errorComposite.getLayoutData()).exclude = isEmpty;

		if (!erroredItems.equals(this.erroredItems)) {
			this.erroredItems = erroredItems;
			Control[] children = errorComposite.getChildren();
			// Clears the old error rows before the designer adds new ones into the same composite.
			for (int i = children.length; --i >= 0;) {
				children[i].dispose();
			}
			actorSettings.getDesigner().appendTooltipPropErrors(errorComposite);
			if (async) {
				// Lays out nested children, then refits the height while keeping the current width
				// (`resizeShell(0)`).
				shell.layout(true, true);
				resizeShell(0);
			}
		}
	}
}
