// Stand-in for the runtime library type com.galvedor.prop.ui.LayoutMgr (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * The layout manager of a container (under {@link Atom#LAYOUT_MANAGER} in the container): it places
 * the container's components, each by the layout data of class LAYOUT_PROP the component holds
 * under {@link Atom#LAYOUT}.
 */
public class LayoutMgr<LAYOUT_PROP extends LayoutProp> extends PropCnr {

	public LayoutMgr() {
	}

	public LayoutMgr(Atom atom) {
		super(atom);
	}

	/**
	 * @return the container the layout manager is in, or null.
	 */
	public UIContainer getUIContainer() {
		return getParent() instanceof UIContainer c ? c : null;
	}

	/**
	 * @return the panel the layout manager is in, or null.
	 */
	public UIPanelBase getUIPanel() {
		UIContainer c = getUIContainer();
		return c != null ? c.getUIPanel() : null;
	}

	/**
	 * @return the components holder of the container, or null.
	 */
	public UIComps getCompsCnr() {
		UIContainer c = getUIContainer();
		return c != null ? c.getCompsCnr() : null;
	}

	/**
	 * @return the components placed by the layout manager, in order.
	 */
	public UIComp[] getUIComps() {
		UIComps comps = getCompsCnr();
		return comps != null ? comps.getUIComps() : new UIComp[0];
	}

	/**
	 * @return the layout data a component gets in this layout, or null when the layout needs none.
	 */
	public LAYOUT_PROP createDefaultLayoutProp(UIComp comp) {
		return null;
	}

	/**
	 * Called by {@link #add} before the component is added, with its layout data.
	 */
	public void onBeforeAdd(UIComp comp, LayoutProp layoutProp, int index, IComplexOperation op) throws PropException {
	}

	/**
	 * Adds a component to the container at an index (-1: at the end), in the operation (directly when
	 * op is null). The component gets the layout data of this layout when it has other.
	 */
	public void add(UIComp comp, int index, IComplexOperation op) throws PropException {
		UIComps comps = getCompsCnr();
		if (comps == null) {
			throw new PropException(this, "Layout manager " + getFullPropName() + " is not in a container");
		}
		LayoutProp layoutProp = comp.getLayout();
		LAYOUT_PROP newLayoutProp = createDefaultLayoutProp(comp);
		if (newLayoutProp != null && (layoutProp == null || layoutProp.getClass() != newLayoutProp.getClass())) {
			if (layoutProp != null) {
				comp.removeProp2(layoutProp);
			}
			comp.addProp(newLayoutProp);
			layoutProp = newLayoutProp;
		}
		onBeforeAdd(comp, layoutProp, index, op);
		if (op == null) {
			comps.insertProp(comp, index);
		}
		else if (index < 0) {
			op.addProp(comps, comp);
		}
		else {
			op.insertProp(comps, comp, index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public LayoutMgr<LAYOUT_PROP> clone() {
		try {
			return (LayoutMgr<LAYOUT_PROP>) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException("Failed cloning " + getFullPropName(), e);
		}
	}

}
