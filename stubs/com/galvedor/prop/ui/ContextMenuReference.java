// Stand-in for the runtime library type com.galvedor.prop.ui.ContextMenuReference (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;

/**
 * The reference from a component to a context menu defined elsewhere (by its reference name).
 */
public class ContextMenuReference extends AbstractReference<UIContextMenu> {

	public ContextMenuReference() {
	}

	public ContextMenuReference(Atom atom) {
		super(atom);
	}

	public ContextMenuReference(Atom atom, String reference) {
		super(atom, reference);
	}

}
