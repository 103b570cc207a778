// Stand-in for the runtime library type com.galvedor.prop.ui.IUIContainer (no registry serves it).
package com.galvedor.prop.ui;

/**
 * A UI component that holds other components (see {@link UIContainer}).
 */
public interface IUIContainer extends IUIComp {

	UIComps getCompsCnr();

	LayoutMgr<?> getLayoutMgr();

	UIComp[] getComponents();

}
