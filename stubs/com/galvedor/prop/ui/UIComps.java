// Stand-in for the runtime library type com.galvedor.prop.ui.UIComps (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * The holder of a container's child components (under {@link Atom#COMPONENTS}): the components in
 * their order, which is the order the layout manager places them in.
 */
public class UIComps extends PropCnr {

	public UIComps() {
	}

	public UIComps(Atom atom) {
		super(atom);
	}

	/**
	 * @return the child components, in order.
	 */
	public UIComp[] getUIComps() {
		return getProps(UIComp.class);
	}

	/**
	 * @return the container holding these components, or null.
	 */
	public UIContainer getUIContainer() {
		return getParent() instanceof UIContainer c ? c : null;
	}

	/**
	 * @return the panel the components are in, or null.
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
	public UIComps clone() {
		try {
			return (UIComps) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException("Failed cloning " + getFullPropName(), e);
		}
	}

}
