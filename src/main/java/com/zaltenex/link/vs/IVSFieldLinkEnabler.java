package com.zaltenex.link.vs;

import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSField;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 	Enables VSField link operation
 */
public interface IVSFieldLinkEnabler extends ILinkCapable, IPropCnr, IVSFieldListener
{	// methods
	////////////////////////////////////////////////////////////////////
	// Interface ILinkCapable
	////////////////////////////////////////////////////////////////////
	
	/**
	 *  Returns true if the specified target link can be link as VSField.
	 */
	public default boolean isVSFieldLinkCapable(LinkData linkData)
	{
		// A null target property fails instanceof, so this returns false rather than throwing.
		return (linkData.getTargetProperty() instanceof VSField);
	}
	
	@Override
	public default IStatus isLinkCapable(LinkData linkData)
	{
		if (linkData.getTargetProperty() instanceof VSField)
			return Status.OK_STATUS;
		return STATUS_LINK_NOT_SUPPORTED;
	}
	
	/**
	 *  Returns the atom specifying the name used to store VSField references
	 */
	public default Atom getLinkVSFieldName(LinkData linkData)
	{
		// Override to store the reference under another name; LopVSField looks the existing
		// reference up by this same atom.
		return Atom.VSFIELD;
	}
	
	/**
	 *  Adds the VSField operations to the specified collection.
	 */
	public default void addVSFieldLinkOperations(LinkData linkData, Collection<ILinkOperation> linkOperations)
	{
		GProp targetProperty;
		// Adds nothing when the target is not a VSField, leaving the collection unchanged.
		if ((targetProperty = linkData.getTargetProperty()) instanceof VSField)
		{	// create a LinkOperation action which link this VSField 
			VSField field = (VSField)targetProperty;
			// Implementers must extend PropCnr, or this cast throws ClassCastException at run
			// time.
			linkOperations.add(new LopVSField(field, (PropCnr)this, getLinkVSFieldName(linkData)));
		}
	}
	
	@Override
	public default Collection<ILinkOperation> getLinkOperations(LinkData linkData)
	{
		Collection<ILinkOperation> linkOperations = new ArrayList<>();
		addVSFieldLinkOperations(linkData, linkOperations);
		return linkOperations;
	}
}
