// Stand-in for the runtime library type com.galvedor.prop.ui.IUIComp (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnr;

/**
 * A UI component of a panel (see {@link UIComp}).
 */
public interface IUIComp extends IPropCnr {

	<T> T getProp(Atom atom, Class<T> cls);

	String getFullPropName();

	/**
	 * @return the reference by which code names the component: the reference name of the component
	 *         in its panel.
	 * @throws IllegalStateException when the component is not in a panel.
	 */
	String getUIRef();

	LayoutProp getLayout();

	UIContainer getUIParent();

	UIPanelBase getUIPanel();

	boolean isVisible();

}
