// Stand-in for the runtime library type com.galvedor.prop.vs.VSTableColumnReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Reference to a column of the VS table referenced by the holding container (an
 * {@link IVSTableColumnReferenceOwner}), by the column name.
 */
public class VSTableColumnReference extends VSRelativeReference<VSColumnHeader> {
	
	public VSTableColumnReference() {
	}
	
	public VSTableColumnReference(Atom name) {
		super(name);
	}
	
	public VSTableColumnReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	Class<VSColumnHeader> getTargetClass() {
		return VSColumnHeader.class;
	}
	
	@Override
	VSColumnHeader resolveTarget() {
		String ref = getReference();
		PropCnr parent = getParent();
		if (ref.isEmpty() || !(parent instanceof IVSTableColumnReferenceOwner)) {
			return null;
		}
		VSTable table = ((IVSTableColumnReferenceOwner) parent).getVSTable(null);
		if ((table == null) || table.isDisposed()) {
			return null;
		}
		return table.getHeader().getProp(ref, VSColumnHeader.class);
	}
	
}
