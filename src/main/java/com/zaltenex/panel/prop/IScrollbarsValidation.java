/*
 * Warns when the horizontal and vertical scrollbar settings of a container conflict, adding each
 * problem to the given verification. The implementing object must be a PropCnr, as the method
 * casts this to reach the scrollbar properties.
 */
package com.zaltenex.panel.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

/**
 * Scrollbars validation feature for editor containers.
 * 
 */
public interface IScrollbarsValidation {

	/**
	 * Verify the scrollbar settings of this container.
	 * 
	 * @param verification The verification, to which problems found are added.
	 */
	public default void verifyScrollbars(PropVerification verification) {
		// Throws ClassCastException if the implementing class is not a PropCnr.
		PropCnr container = (PropCnr) this;
		IntProp horizontalScrollbar = container.getProp(Atom.HSCROLL, IntProp.class);
		IntProp verticalScrollbar = container.getProp(Atom.VSCROLL, IntProp.class);
		
		// A horizontal value of 1 is checked first, so when both values are 1 only this branch
		// runs and neither warning is added.
		if(horizontalScrollbar != null && horizontalScrollbar.getInt() == 1) {
			if(verticalScrollbar == null) {
				// With no vertical property to attach to, the warning is keyed by the container
				// and the VSCROLL atom.
				verification.add(new PropVerificationError(container, Atom.VSCROLL, PropVerificationError.Severity.WARNING, "Vertical scrollbar", "Vertical scrollbar setting must be 'hidden', 'auto' or 'scroll' due to Horizontal scrollbar 'auto' setting"));
			} else if(verticalScrollbar.getInt() == 3) {
				verification.add(new PropVerificationError("inv.vs", PropVerificationError.Severity.WARNING, "Vertical scrollbar", verticalScrollbar, "Vertical scrollbar setting must be 'hidden', 'auto' or 'scroll' due to Horizontal scrollbar 'auto' setting"));
			}
		} else if(verticalScrollbar != null && verticalScrollbar.getInt() == 1) {
			// Mirrors the horizontal case: a missing horizontal property or a value of 3 alongside
			// vertical value 1 gives a warning.
			if(horizontalScrollbar == null) {
				verification.add(new PropVerificationError(container, Atom.HSCROLL, PropVerificationError.Severity.WARNING, "Horizontal scrollbar", "Horizontal scrollbar setting must be 'hidden', 'auto' or 'scroll' due to Vertical scrollbar 'auto' setting"));
			} else if(horizontalScrollbar.getInt() == 3) {
				verification.add(new PropVerificationError("inv.hs", PropVerificationError.Severity.WARNING, "Horizontal scrollbar", horizontalScrollbar, "Horizontal scrollbar setting must be 'hidden', 'auto' or 'scroll' due to Vertical scrollbar 'auto' setting"));
			}
		}
	}
}
