package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.ui.IUIBuilderFromVSLinkEnabler;
import com.zaltenex.prop.ITransferContainerProps;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Editor side of a layout manager; LAYOUT_PROP is the layout prop type each child component
 * carries.
 */
public interface IELayoutMgr<LAYOUT_PROP extends LayoutProp> extends IUIBuilderFromVSLinkEnabler, IEUICompBase, ITransferContainerProps
{
	/**
	 * Returns UIComps container of this layout
	 * @return null is returned, when the layout is not a UIPrg object
	 */
	public UIComps getCompsCnr();

	/**
	 * Returns all UIcomps in this layout
	 * @return
	 */
	public UIComp[] getUIComps();

	/**
	 * Returns class for the layout-properties for a component-child in this container
	 * @return
	 */
	public Class<LAYOUT_PROP> getLayoutDataClass();
	
	/**
	 * Returns default visible property, used when layout manager is a child in the panel tree
	 * @return
	 */
	default public boolean isCNVisible() {
		// Layout managers are hidden in the panel tree unless an implementation overrides this.
		return false;
	}
	
	/**
	 * Returns default replaceable property, used when layout manager is a child in the panel tree
	 * @return
	 */
	default public boolean isReplaceable() {
		// Layout managers cannot be replaced from the panel tree unless an implementation
		// overrides this.
		return false;
	}

	/**
	 * Returns the setup of layout data for the property editor
	 * @return
	 */
	public Object[] getPropertyEditorLayoutDataSetup();
	
	/**
	 * Create default layout properties that may be required in the layout
	 * @param comp
	 * @return
	 */
	public LAYOUT_PROP createDefaultLayoutProp(UIComp comp);

	/**
	 * Layout new components when accepted by the layout
	 * @param newComponents
	 * @param operation
	 * @return an info status by default
	 */
	default IStatus layoutNewComponents(List<UIComp> newComponents, ComplexOperation operation) {				
		// Layouts that place nothing on insertion return an info status instead of an error, so
		// callers can treat it as success.
		return Activator.createInfoStatus("No layout of components required");
	}
}
