package com.zaltenex.link.vs;

import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.VSAction;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 	Enables VSAction as target for link operations
 */
public interface IVSActionLinkEnabler extends ILinkCapable, IPropCnr, IVSActionListener
{	// methods
	////////////////////////////////////////////////////////////////////
	// Interface ILinkCapable
	////////////////////////////////////////////////////////////////////

	/**
	 *  Returns true if the specified target link can be link as VSAction.
	 */
	public default boolean isVSActionLinkCapable(LinkData linkData)
	{
		return (linkData.getTargetProperty() instanceof VSAction);
	}

	@Override
	public default IStatus isLinkCapable(LinkData linkData)
	{
		// Same test as isVSActionLinkCapable; a null target property fails instanceof and yields
		// not supported.
		if (linkData.getTargetProperty() instanceof VSAction)
			return Status.OK_STATUS;
		return STATUS_LINK_NOT_SUPPORTED;
	}

	/**
	 *  Returns the atom specifying the name used to store VSAction references
	 */
	public default Atom getLinkVSActionName(LinkData linkData)
	{
		// Override to store the reference under another name; LopVSAction uses this atom both to
		// find and to create the reference.
		return Atom.ACTION;
	}

	/**
	 *  Adds the VSAction operations to the specified collection.
	 */
	public default void addVSActionLinkOperations(LinkData linkData, Collection<ILinkOperation> linkOperations)
	{
		GProp targetProperty;
		// Adds nothing when the target is not a VSAction, so the returned collection may be empty.
		if ((targetProperty = linkData.getTargetProperty()) instanceof VSAction)
		{	// create a LinkOperation action which link this VSAction as a trigger
			VSAction action = (VSAction)targetProperty;
			// Implementers must extend PropCnr, or this cast throws ClassCastException at run
			// time.
			linkOperations.add(new LopVSAction(action, (PropCnr)this, getLinkVSActionName(linkData)));
		}
	}

	@Override
	public default Collection<ILinkOperation> getLinkOperations(LinkData linkData)
	{
		// Overriding implementations that combine several enablers can call
		// addVSActionLinkOperations on a shared list instead.
		Collection<ILinkOperation> linkOperations = new ArrayList<>();
		addVSActionLinkOperations(linkData, linkOperations);
		return linkOperations;
	}
}
