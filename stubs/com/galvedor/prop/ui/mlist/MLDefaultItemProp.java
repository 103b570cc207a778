// Stand-in for the runtime library type com.galvedor.prop.ui.mlist.MLDefaultItemProp (no registry serves it).
package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.IUIContextMenuOwner;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * The props the items of a mobile list group take by default.
 */
public class MLDefaultItemProp extends PropCnr implements IUIContextMenuOwner {

	public MLDefaultItemProp() {
		super();
	}

	public MLDefaultItemProp(Atom name) {
		super(name);
	}

	/**
	 * @return the panel the props are in, or null.
	 */
	public UIPanelBase getUIPanel() {
		for (GProp<?> p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof UIPanelBase panel) {
				return panel;
			}
		}
		return null;
	}

	/**
	 * @return a deep copy.
	 */
	@Override
	public MLDefaultItemProp clone() {
		try {
			return (MLDefaultItemProp) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException("Failed cloning " + getFullPropName(), e);
		}
	}

}
