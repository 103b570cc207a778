// Stand-in for the runtime library type com.galvedor.prop.ui.mlist.MLItemProp (no registry serves it).
package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;

/**
 * An item of a mobile list.
 */
public class MLItemProp extends UIComp {

	public MLItemProp() {
		super();
	}

	public MLItemProp(Atom name) {
		super(name);
	}

	/**
	 * @return the kind of item ({@link Atom#TYPE}).
	 */
	public MLItemType getType() {
		return MLItemType.fromType(getInt(Atom.TYPE.getAtomName(), 0));
	}
}
