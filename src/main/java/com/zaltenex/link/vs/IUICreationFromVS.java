package com.zaltenex.link.vs;

import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.ui.UIBuilderManager;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.prop.IEVSComponent;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 *	Interface to note that this vs component can create an UI
 */
public interface IUICreationFromVS extends ILinkCapable
{	// methods
	/**
	 * Implementations are expected to be an EditorVirtualSpace or an IEVSComponent;
	 * getDragDropText falls back to the class name otherwise.
	 */
	public EditorVirtualSpace getVirtualSpace();

	/**
	 *  Returns true if this source node can be used as data source of an UI shape creation
	 */
	public default boolean canCreateUI(LinkData linkData)
	{
		return UIBuilderManager.getInstance().canBuild(linkData, this);
	}

	/**
	 *  Adds the source link operations used to build an UI from that source data.
	 */
	public default void addCreateUILinkOperations(LinkData linkData, Collection<ILinkOperation> linkOperations)
	{
		UIBuilderManager.getInstance().addBuilderOperations(linkData, this, linkOperations);
	}

	////////////////////////////////////////////////////////////////////
	// Interface ILinkCapable
	////////////////////////////////////////////////////////////////////

	@Override
	public default IStatus isLinkCapable(LinkData linkData)
	{
		// Link capability is decided entirely by the UI builder manager, so a source no builder
		// accepts is reported as not supported.
		return canCreateUI(linkData) ? Status.OK_STATUS : STATUS_LINK_NOT_SUPPORTED;
	}

	@Override
	public default Collection<ILinkOperation> getLinkOperations(LinkData linkData)
	{
		// A fresh list per call lets callers modify the result without affecting other requests;
		// it stays empty when no builder applies.
		Collection<ILinkOperation> linkOperations = new ArrayList<>();
		addCreateUILinkOperations(linkData, linkOperations);
		return linkOperations;
	}

	@Override
	public default String getDragDropText()
	{
		// EditorVirtualSpace is tested first, so a class that is both types gets the VirtualSpace
		// text.
		if (this instanceof EditorVirtualSpace)
		{
			EditorVirtualSpace vs = (EditorVirtualSpace)this;
			return "VirtualSpace " + vs.getReferencePropName();
		}
		if (this instanceof IEVSComponent)
		{
			IEVSComponent ec = (IEVSComponent)this;
			// Assumes getDesigner() is non-null for any IEVSComponent reaching this point.
			return ec.getDesigner().getCNDescriptionType() + " " + ec.getReferencePropName();
		}
		return "Unknown VS component: " + this.getClass().getName();
	}
}
