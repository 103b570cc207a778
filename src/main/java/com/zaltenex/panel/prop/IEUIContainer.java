package com.zaltenex.panel.prop;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.ui.IUIBuilderFromVSLinkEnabler;
import com.zaltenex.link.ui.IUIComponentLinkEnabler;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GRect;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.IUIContainer;
import com.galvedor.prop.ui.UIComp;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Interface for all editor containers.
 * 
 */
public interface IEUIContainer extends IUIBuilderFromVSLinkEnabler, IUIComponentLinkEnabler, IEUICompCommon, IUIContainer {

	public Styles createStyles();
	public void addPredefinedPropsImpl() throws PropException;
	public void getPredefinedProps();
	public EUIComps createCompsCnr();
	
	@Override
	public UIContainerDesignerProp getDesigner();
	
	/**
	 * Get the layout managers accepted by this container.
	 * 
	 * @return An array of the accepted layout managers.
	 */
	public Class<?>[] getAcceptedLayoutMgrs();
	
	/**
	 * Get the possible components that can be dropped on this container.
	 * 
	 * @return An array of possible components that can be dropped on this container, or <code>null</code> if none can be dropped.
	 */
	public Class<?>[] getPossibleCompChildren();
	
	/**
	 * The client bounds, stored as the "client" value of the designer property.
	 * 
	 * @return Client bounds, or <code>null</code> if there is no designer property.
	 */
	public default GRect getClientBounds() {
		// A designer property of another class is treated as absent, so the result is null rather
		// than a cast failure.
		EditorPropCnr designerProp = getProp(Atom.DESIGNER, EditorPropCnr.class);
		return designerProp != null ? designerProp.getPropValue("client", GRect.class) : null;
	}
	
	/**
	 * Check if this container can contain a given component.
	 * 
	 * @param component The component to check (not <code>null</code>).
	 * @return If the component can be contained here (<code>true</code>).
	 */
	public default boolean canContainComponent(Class<? extends UIComp> component) {
		// A null array means nothing may be dropped here, so every component class is refused.
		Class<?>[] possibleCompChildren = getPossibleCompChildren();
		if(possibleCompChildren != null) {
			for(Class<?> compClass : possibleCompChildren) {
				// Accepts subclasses: a listed class admits any component class that extends or
				// implements it.
				if(compClass.isAssignableFrom(component)) return true;
			}
			return false;
		} else {
			return false;
		}
	}
	
	@Override
	public default IStatus isLinkCapable(LinkData data) {
		// A method link wins outright; only otherwise is the UI builder check's status returned,
		// which may itself be an error.
		return isMethodLinkCapable(data) ? Status.OK_STATUS : isUIBuilderFromVSLinkCapable(data);
	}
	
	@Override
	public default Collection<ILinkOperation> getLinkOperations(LinkData data) {
		// Method operations are added before UI builder operations, so callers see them first.
		Collection<ILinkOperation> result = new ArrayList<>();
		addMethodLinkOperations(data, result);
		addUIBuilderFromVSLinkOperations(data, result);
		return result;
	}
}
