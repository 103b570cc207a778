package com.zaltenex.panel.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

/**
 * 	interface that must be implemented by the
 * 	layout container manager on UIPanelBase objects.
 * 	(absolute, border, flexbox or grid layout)
 */
public interface IELayoutMgrDND <LAYOUT_PROP extends LayoutProp> extends IELayoutMgr<LAYOUT_PROP>, ITooltipPropList
{
	/**
	 * Text naming the layouts that accept drag and drop, for use in messages.
	 */
	final public static String DESCR = "one of the layouts: absolute, border, flexbox or grid layouts";
	
	/**
	 * Convert the layout-properties in all children from old to this layout
	 * @param operation
	 * @param cc  the container of this layout
	 * @param oldLayout the old layout
	 */
	public void convertLayout(ComplexOperation operation, UIContainer cc, LayoutMgr<?> oldLayout);
	
	/**
	 * Called when a drop event occurs in panel
	 * @param dropInfo
	 * @return
	 */
	public UIComp[] onDrop(DropInfo dropInfo);
}
