package com.zaltenex.link;

import com.zaltenex.Activator;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;

/**
 * This interface allows business objects to participate in generic link operations as such instance is a target (drop
 * on) or as such instance is a source (drag from or copy/paste). Alternatively a business object target can be
 * disabled by the lack of the interface when it is associated the a danamic adaptable that does not support
 * ILinkCapable. When a business object is dragged from or copied/pasted to/from a type that does not implement/support
 * ILinkCapable then the business object must prevent related operations (org.eclipse.swt.dnd.DND.DROP_NONE). Its
 * associated a dynamic adaptable must provide ILinkCapable when the business object can be dropped, pasted is linked on
 * or in combination with another non linked business object.
 * 
 */
public interface ILinkCapable extends IAdaptable {

	/**
	 * Shared error status returned by isLinkCapable when an object cannot take part in a link
	 * operation.
	 */
	public static final IStatus STATUS_LINK_NOT_SUPPORTED = Activator.createErrorStatus("Link not supported");

	/**
	 * Returns an OK status when self can be used a source for link operations otherwise {@link #STATUS_LINK_NOT_SUPPORTED}. When the target object is
	 * the same as the source (pasted on) then implementors should return <code>STATUS_LINK_NOT_SUPPORTED</code> when
	 * consider the root/highlevel business object as it can only be pasted on its own parent.
	 * 
	 * @param data
	 *            context information.
	 * @return always an {@link IStatus}, the severity indicates if the operation is supported or not.
	 */
	public IStatus isLinkCapable(LinkData data);

	/**
	 * This method should return a collection (Empty if linking is not possible or not supported) of {@link ILinkOperation}s
	 * that are used to perform the link operation and/or provide feedback information to the user why the operation is not possible.
	 * 
	 * @param data
	 *            context information.
	 */
	public Collection<ILinkOperation> getLinkOperations(LinkData data);

	/**
	 * @return Default text drag drop text for this business object.
	 */
	public String getDragDropText();

	/**
	 * @return HTML that describes the DND/Paste-Command data for this business object or NULL is not supported
	 */
	public default String getDragDropHTML() {
		// Null means no HTML description is available.
		return null;
	}

}
