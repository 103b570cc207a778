package com.zaltenex.vs.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSOnUIEvent;

/**
 * Editor-side UI event handler that reports when focus cannot be set to its
 * target component.
 */
public class EditorVSOnUIEvent extends VSOnUIEvent {

	/**
	 * Default constructor.
	 */
	public EditorVSOnUIEvent() {
		super();
	}

	/**
	 * Constructor used to create a new object.
	 */
	public EditorVSOnUIEvent(Atom name) {
		super(name);
	}

	/**
	 * Override: clone
	 */
	public EditorVSOnUIEvent clone() {
		EditorVSOnUIEvent clon = (EditorVSOnUIEvent) super.clone();
		// The lambda in onResolved captures the instance that created it, so a shared listener
		// would route events to the original.
		clon.focusListener = null; // no need to re-create the listener in next
									// init -- just clear the field
		clon.focusMessage = null;
		return clon;
	}

	/**
	 * The target component has been resolved
	 */
	protected void onResolved(VSComponent vsComponent) {
		// Receive focus notice if focus predicate changes
		if (focusListener == null) {
			// Created once and reused, so onRemoved can detach the same listener instance.
			focusListener = event -> onVerifyFocus(event);
		}
		vsComponent.addPropListener(focusListener);

		// Verify focus for current target
		focusMessage = vsComponent.couldRequestFocusIfVirtualized(true);
		if (focusMessage == null)
			removePropError("focus");
		else
			addPropError(new PropErrorItem("focus",
					"Focus cannot be set to component: " + focusMessage, 1));
	}

	/**
	 * The target component has been removed
	 */
	protected void onRemoved(VSComponent vsComponent) {
		removePropError("focus");
		vsComponent.removePropListener(focusListener);
	}

	private EventListener focusListener;
	private String focusMessage;

	/**
	 * The focus-allowed predicate is being verified
	 */
	private void onVerifyFocus(GEvent event) {
		// Synchronize prop errors
		if (event.isVerifyEvent()) {
			PropCnr target = currentTarget;
			if (target != null) {
				String newFocusMessage = target
						.couldRequestFocusIfVirtualized(true);
				// Null-safe comparison: errors are touched only when the message actually changed,
				// including to or from null.
				if (newFocusMessage != null
						? !newFocusMessage.equals(focusMessage)
						: focusMessage != null) {
					focusMessage = newFocusMessage;
					if (newFocusMessage == null)
						removePropError("focus");
					else
						addPropError(new PropErrorItem("focus",
								"Focus cannot be set to component: "
										+ focusMessage,
								1));
				}
			}
		}
	}
}
