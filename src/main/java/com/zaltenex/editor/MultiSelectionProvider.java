package com.zaltenex.editor;

import com.galvedor.swt.widget.IZ_CCombo;

import java.util.HashMap;
import java.util.LinkedHashSet;

import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * A selection provider that handles keeping track of multi selections from the
 * SWT controls that has text selections, falling back to the selection of a
 * default selection provider (Viewer) for normal IDE handling of selections.
 */
public class MultiSelectionProvider implements ISelectionChangedListener, ISelectionProvider,
		CaretListener, DisposeListener, FocusListener, KeyListener, ModifyListener, MouseListener,
		SelectionListener {

	/**
	 * Key for Text Viewer instances
	 */
	private static final String VIEWER_DATA_KEY = "com.zaltenex";

	/**
	 * Registers the Text Viewer on its text widget for custom selections.
	 *
	 * @param viewer Text viewer retained.
	 */
	public static void registerViewer(TextViewer viewer) {
		// Stored on the widget so a StyledText can later be mapped back to its viewer without a
		// separate registry.
		viewer.getTextWidget().setData(VIEWER_DATA_KEY, viewer);
	}

	/**
	 * To get the Text Viewer from a Styled Text.
	 */
	public static TextViewer getTextViewer(StyledText text) {
		return (TextViewer) text.getData(VIEWER_DATA_KEY);
	}

	/**
	 * Default selection provider (fall back for normal selections).
	 */
	private ISelectionProvider defaultProvider;

	/**
	 * Registered Controls and possible selection providers (Viewers).
	 */
	private final HashMap<Control, ISelectionProvider> controlProviders = new HashMap<>();

	/**
	 * Current control/selection provider.
	 */
	private Control currentControl;

	/**
	 * The user provided listeners.
	 */
	private final LinkedHashSet<ISelectionChangedListener> selectionListeners = new LinkedHashSet<>();

	/**
	 * Views Dragging state (to delay selection change during dragging).
	 */
	private IDraggingFix draggingFix;

	/**
	 * Whether initialized fully by Viewer.
	 */
	private boolean initialized;

	/**
	 * Whether disposed by Viewer.
	 */
	private boolean disposed;

	/**
	 * Whether the part is active.
	 */
	private boolean partActive;

	/**
	 * Last selection (to avoid too many selection events).
	 */
	private ISelection lastSelection;

	/**
	 * Selection events pending to be fired.
	 */
	private PendingSelectionEvent pendingEvent;

	/**
	 * Whether an asynchronous selection update is already queued.
	 */
	private boolean selectionPending;

	/**
	 * Creates a new multi selection provider with no default provider.
	 */
	public MultiSelectionProvider() {
		this(null);
	}

	/**
	 * Creates a new multi selection provider with a default provider.
	 * 
	 * @param defaultProvider
	 *            A default selection provider, or <code>null</code>.
	 */
	public MultiSelectionProvider(ISelectionProvider defaultProvider) {
		super();
		this.defaultProvider = defaultProvider;
	}

	/**
	 * Set a new default provider.
	 *
	 * @param defaultProvider
	 *            A default selection provider, or <code>null</code>.
	 */
	public void setDefaultProvider(ISelectionProvider defaultProvider) {
		this.defaultProvider = defaultProvider;
	}

	/**
	 * Method to be called by Viewer on dispose().
	 */
	public void dispose() {
		this.disposed = true;
	}

	/**
	 * Provides a class to delay selection changes during dragging.
	 *
	 * @param draggingFix Dragging state and callback (to avoid selection events during dragging)
	 */
	public void setDraggingFix(IDraggingFix draggingFix) {
		this.draggingFix = draggingFix;
	}

	/**
	 * Should be called by Viewer when dragging ends.
	 */
	public void onDragEnd() {
		// Only the last selection held back during a drag is kept; each new one replaces the one
		// before.
		if (pendingEvent != null) {
			// Post the selection event held back during dragging on the GUI thread.
			Display.getDefault().asyncExec(pendingEvent);
			// Cleared at once so a second drag end does not post the same event again.
			pendingEvent = null;
		}
	}

	/**
	 * Indicates that the initialize has taken place. Enables firing activation events.
	 */
	public void setInitialized() {
		this.initialized = true;
	}

	/**
	 * Should be called by view when active state changes or after initialize().
	 *
	 * @param active The Parts active state
	 */
	public void onPartActivated(boolean active) {
		this.partActive = active;
		// Any deactivation, or activation before setInitialized, drops the focus control, so
		// getSelection falls back to the default provider.
		if (active && initialized) {
			fireCurrentSelection();
		} else {
			currentControl = null;
		}
	}

	/**
	 * Adds a composite and all its items to the selection provider registration.
	 *
	 * @param composite
	 *            A composite container.
	 * @param selectionProvider
	 *            A selection provider for registered Viewer controls.
	 */
	public void addComposite(Composite composite, ISelectionProvider selectionProvider) {
		// Add listeners to all controls in the parent.
		for (Control control : composite.getChildren()) {
			// Only these text-like types are registered; other leaf controls are skipped. The
			// selectionProvider argument is only passed down the recursion and is never used for
			// registration.
			if (control instanceof Text || control instanceof StyledText
					|| control instanceof Combo
					|| control instanceof IZ_CCombo || control instanceof Spinner) {
				// Receive selection from these controls
				addControl(control);
			} else if (control instanceof Composite) {
				addComposite((Composite) control, selectionProvider);
			}
		}
	}

	/**
	 * Adds a control to the collection of text controls to get selection
	 * events from.
	 *
	 * @param control
	 *            A text control (Styled Text, Text, Combo etc).
	 */
	public void addControl(Control control) {
		addControl(control, null);
	}

	/**
	 * Adds a control to the collection of text controls to get selection
	 * events from.
	 *
	 * @param control
	 *            A text control (Styled Text, Text, Combo etc).
	 * @param selectionProvider
	 *            A selection provider
	 */
	public void addControl(Control control, ISelectionProvider selectionProvider) {
		// A known text control always gets a synthetic provider, which replaces any provider
		// passed in. Only other controls keep the one given, which may be null.
		ISelectionProvider syntSelectionProvider = null;

		// Create a text selection provider for the known text controls.
		if (control instanceof Text) {
			syntSelectionProvider = new SyntSelectionProvider.Text((Text) control);
		} else if (control instanceof StyledText) {
			syntSelectionProvider = new SyntSelectionProvider.StyledText((StyledText) control, selectionProvider);
		} else if (control instanceof Combo) {
			syntSelectionProvider = new SyntSelectionProvider.Combo((Combo) control);
		} else if (control instanceof CCombo) {
			syntSelectionProvider = new SyntSelectionProvider.CCombo((CCombo) control);
		} else if (control instanceof IZ_CCombo) {
			syntSelectionProvider = new SyntSelectionProvider.IZ_CCombo((IZ_CCombo) control);
		} else if (control instanceof Spinner) {
			syntSelectionProvider = new SyntSelectionProvider.Spinner((Spinner) control);
		}

		if (syntSelectionProvider != null) {
			selectionProvider = syntSelectionProvider;

			// Key and mouse events are listened to only on text-like controls, so caret and
			// selection moves made without a text change are still reported.
			control.addKeyListener(this);
			control.addMouseListener(this);
		}

		// A second call for the same control replaces the map entry, but the listeners are added
		// again, so events may arrive twice.
		controlProviders.put(control, selectionProvider);

		if (selectionProvider instanceof StructuredViewer) {
			((StructuredViewer) selectionProvider).addPostSelectionChangedListener(this);
		}

		// Track disposal, focus and change events
		control.addDisposeListener(this);
		control.addFocusListener(this);
		if (control instanceof Text) {
			((Text) control).addModifyListener(this);
		} else if (control instanceof StyledText) {
			((StyledText) control).addModifyListener(this);
			((StyledText) control).addCaretListener(this);
		} else if (control instanceof Combo) {
			((Combo) control).addModifyListener(this);
			((Combo) control).addSelectionListener(this);
		} else if (control instanceof CCombo) {
			((CCombo) control).addModifyListener(this);
			((CCombo) control).addSelectionListener(this);
		} else if (control instanceof IZ_CCombo) {
			((IZ_CCombo) control).addModifyListener(this);
			((IZ_CCombo) control).addSelectionListener(this);
		} else if (control instanceof Spinner) {
			((Spinner) control).addModifyListener(this);
			((Spinner) control).addSelectionListener(this);
		}
	}

	/**
	 * SWT disposed listener implementation. Do not call this directly.
	 */
	@Override
	public void widgetDisposed(DisposeEvent e) {
		// No selection is fired during disposal, since the widget tree may be going down.
		removeControl((Control) e.widget, false);
	}

	/**
	 * Removes the listeners from the specified text control.
	 *
	 * @param control
	 *            A text control (Styled Text, Text, Combo etc).
	 * @param fireChange
	 *            Whether a selection change if the control is the currently
	 *            selected one
	 */
	public void removeControl(Control control, boolean fireChange) {
		// If the control has the focus, remove it as the selection provider
		boolean currentFocus = (control == currentControl);
		if (currentFocus) {
			currentControl = null;
		}

		// Remove the registration
		ISelectionProvider selectionProvider = controlProviders.remove(control);
		// Key and mouse listeners were added only for synthetic providers, so they are removed
		// only for them.
		if (selectionProvider instanceof SyntSelectionProvider) {
			control.removeKeyListener(this);
			control.removeMouseListener(this);
		}

		// Remove receiving selection from these controls
		control.removeFocusListener(this);
		control.removeDisposeListener(this);
		if (control instanceof Text) {
			((Text) control).removeModifyListener(this);
		} else if (control instanceof StyledText) {
			((StyledText) control).removeModifyListener(this);
			((StyledText) control).removeCaretListener(this);
		} else if (control instanceof Combo) {
			((Combo) control).removeModifyListener(this);
			((Combo) control).removeSelectionListener(this);
		} else if (control instanceof CCombo) {
			((CCombo) control).removeModifyListener(this);
			((CCombo) control).removeSelectionListener(this);
		} else if (control instanceof IZ_CCombo) {
			((IZ_CCombo) control).removeModifyListener(this);
			((IZ_CCombo) control).removeSelectionListener(this);
		} else if (control instanceof Spinner) {
			((Spinner) control).removeModifyListener(this);
			((Spinner) control).removeSelectionListener(this);
		}

		// Fires only if the removed control had focus; getSelection then falls back to the default
		// provider.
		if (currentFocus && fireChange && !disposed) {
			// Must fire a selection change if the current selection is not valid
			fireCurrentSelection();
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	/**
	 * For {@link ISelectionChangedListener}. Do not call this directly.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		dispatchSelection(event);
	}

	/**
	 * Messages all registered listeners with the current selection object. Note
	 * that the selection may be empty if there is no valid selection.
	 */
	public void fireCurrentSelection() {
		// Make sure we have at least one listener before firing
		if (initialized && !disposed && !selectionListeners.isEmpty()) {
			// The selection is sent even when it equals lastSelection; only fireSelectionAsync
			// skips unchanged selections.
			fireSelection(getSelection());
		}
	}

	/**
	 * Completely refire the specified selection, even if it is
	 * <code>null</code>.
	 *
	 * @param selection Selection to fire.
	 */
	public void fireSelection(ISelection selection) {
		// Make sure we have at least one listener before firing
		if (initialized && !disposed && !selectionListeners.isEmpty()) {
			// Recorded before dispatch, so a dispatch held back by dragging still counts as the
			// last selection.
			this.lastSelection = selection;
			dispatchSelection(new SelectionChangedEvent(this, selection));
		}
	}

	/**
	 * A selection event held back while dragging, dispatched when the drag has ended.
	 */
	private class PendingSelectionEvent implements Runnable {
		private SelectionChangedEvent event;

		private PendingSelectionEvent(SelectionChangedEvent event) {
			this.event = event;
		}

		@Override
		public void run() {
			// Checks disposal again because the event runs later on the UI thread.
			if (!disposed) {
				dispatchSelection(event);
			}
		}
	}

	/**
	 * Send SelectionChangedEvent to listeners if possible. If dragging is in
	 * progress the event is set aside until the drag has finished (see
	 * PendingSelectionEvent).
	 * 
	 * @param event
	 *            The SelectionChangedEvent.
	 */
	private void dispatchSelection(SelectionChangedEvent event) {
		// Make sure we have at least one listener before firing
		if (!initialized || disposed || selectionListeners.isEmpty()) {
			return;
		}

		// While dragging, the event is set aside instead of sent, and only the latest one is kept
		// for onDragEnd.
		if (draggingFix != null && draggingFix.isDragging()) {
			pendingEvent = new PendingSelectionEvent(event);
		} else {
			notifyListeners(event);
		}
	}

	private void notifyListeners(SelectionChangedEvent event) {
		// Make sure we have at least one listener before firing
		if (!initialized || disposed || selectionListeners.isEmpty()) {
			return;
		}
		// Pass on to listeners
		for (ISelectionChangedListener listener: selectionListeners) {
			listener.selectionChanged(event);
		}
	}

	/**
	 * For {@link ISelectionProvider}. Use
	 * {@link #fireCurrentSelection()} for internal
	 * selection updating.
	 * <p>
	 * Returns the current selection from the selection provided for the current
	 * focus control. This selection is either text selection within the
	 * currently active control, or the normal selection of the provided
	 * selection provider (or IDE).
	 *
	 * @return The current selection.
	 * 
	 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
	 */
	@Override
	public ISelection getSelection() {
		ISelection selection;

		// Without a focus control, the default provider's selection is used, or an empty one if
		// there is no default provider.
		if (currentControl == null) {
			// If the current focus control is not set, return the default
			// selection (if any)
			selection = (defaultProvider != null) ? defaultProvider.getSelection() : StructuredSelection.EMPTY;
		} else {
			// Get the selection provider for the control. If it is registered
			// pass its selection to listeners, otherwise the selection is empty.
			ISelectionProvider selectionProvider = controlProviders.get(currentControl);
			selection = (selectionProvider != null) ? selectionProvider.getSelection() : StructuredSelection.EMPTY;
		}

		// Handle any null selection by returning empty.
		if (selection == null) {
			// Never returns null, so callers such as fireSelectionAsync can call equals without a
			// null check.
			selection = StructuredSelection.EMPTY;
		}

		return selection;
	}

	/**
	 * For {@link ISelectionProvider}.
	 * <p>
	 * Sets the selection for the current focus control, if it is registered.
	 *
	 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void setSelection(ISelection selection) {
		// Does nothing before initialization or when no registered control has focus.
		if (initialized && currentControl != null) {
			// Set the selection for the currently focused control, if
			// available. If not, nothing is done.
			ISelectionProvider selectionProvider = controlProviders.get(currentControl);
			if (selectionProvider != null) {
				if (selectionProvider instanceof Viewer) {
					// Viewers also reveal the selection
					((Viewer) selectionProvider).setSelection(selection, true);
				} else {
					selectionProvider.setSelection(selection);
				}
			}
		}
	}

	/**
	 * For {@link FocusListener}. Do not call directly.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		// Only registered controls take focus tracking; focus moving to any other widget leaves
		// currentControl as it was.
		if (currentControl != e.widget && controlProviders.containsKey(e.widget)) {
			currentControl = (Control) e.widget;
			// Clear the last selection when the focus is gained so that the
			// next selection is always fired.
			lastSelection = null;
			fireSelectionAsync();
		}
	}

	/**
	 * The focus control is kept after focus is lost, so the last text selection stays in force
	 * until another registered control gains focus or the part goes inactive.
	 */
	@Override
	public void focusLost(FocusEvent e) {
		// Keep the last selection.
	}

	/**
	 * If the currently focused control has a clipboard selection. Else,
	 * <code>null</code> is returned.
	 *
	 * @return Return a ClipboardSelectionProvider if available, or
	 *         <code>null</code>.
	 */
	public IClipboardSelection getClipboardSelectionProvider() {
		IClipboardSelection cbProvider = null;
		if (currentControl != null) {
			ISelectionProvider selectionProvider = controlProviders.get(currentControl);
			if (selectionProvider instanceof IClipboardSelection) {
				cbProvider = (IClipboardSelection) selectionProvider;
			}
		}

		return cbProvider;
	}

	/**
	 * If the currently focused control is registered. Else, <code>null</code>
	 * is returned.
	 *
	 * @return The control.
	 */
	public Control getCurrentControl() {
		return currentControl;
	}

	/**
	 * For {@link ModifyListener}. Do not call directly.
	 */
	@Override
	public void modifyText(ModifyEvent event) {
		fireSelectionAsync();
	}

	/**
	 * For {@link SelectionListener}. Do not call directly.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		fireSelectionAsync();
	}

	/**
	 * For {@link SelectionListener}. Do not call directly.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		fireSelectionAsync();
	}

	/**
	 * For {@link CaretListener}. Do not call directly.
	 */
	@Override
	public void caretMoved(CaretEvent event) {
		fireSelectionAsync();
	}

	/**
	 * Fires a selection update after all pending updates.
	 */
	public void fireSelectionAsync() {
		// The flag merges a burst of events into one async update. It is set only while the part
		// is active and initialized.
		if (!selectionPending && !disposed && partActive && initialized) {
			selectionPending = true;
			// Delay the firing of the selection until all events that are
			// pending have been processed.
			Display.getDefault().asyncExec(() -> {
				// Cleared first, so events raised while the selection is fired can queue another
				// update.
				selectionPending = false;
				if (!disposed && partActive) {
					// Only send this event if the selection has changed
					ISelection selection = getSelection();
					if (!selection.equals(lastSelection)) {
						fireSelection(selection);
					}
				}
			});
		}
	}

	/**
	 * For {@link MouseListener}. Do not call directly.
	 */
	@Override
	public void mouseDoubleClick(MouseEvent e) {
		fireSelectionAsync();
	}

	/**
	 * For {@link MouseListener}. Do not call directly.
	 */
	@Override
	public void mouseDown(MouseEvent e) {
		fireSelectionAsync();
	}

	/**
	 * For {@link MouseListener}. Do not call directly.
	 */
	@Override
	public void mouseUp(MouseEvent e) {
		fireSelectionAsync();
	}

	/**
	 * For {@link KeyListener}. Do not call directly.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		fireSelectionAsync();
	}

	/**
	 * For {@link KeyListener}. Do not call directly.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		fireSelectionAsync();
	}

}
