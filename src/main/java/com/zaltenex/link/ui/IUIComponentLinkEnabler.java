package com.zaltenex.link.ui;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.java.IJavaClassLinkEnabler;
import com.zaltenex.link.java.IJavaMethodLinkEnabler;
import com.zaltenex.link.vs.IVSActionLinkEnabler;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Interface to accept created components */
public interface IUIComponentLinkEnabler extends IJavaMethodLinkEnabler {
	/** If that component can receive UI components, that is the UI panel, else null */
	UIPanelBase getUIPanel();

	/** Returns the UI panel as the Java class link enabler */
	default IJavaClassLinkEnabler getJavaClassLinkEnabler() {
		// The cast assumes the UI panel also implements IJavaClassLinkEnabler; a null panel yields
		// null here.
		return (IJavaClassLinkEnabler)getUIPanel();
	}

	/** Returns the method annotation reference to the container property */
	default String getRelativeMethodAnnotationReference() {
		return getRelativePropName(getUIPanel());
	}

	/** Tells if the component can be linked to a method, a VS field or a VS action */
	default IStatus isUIComponentLinkCapable(LinkData linkData) {
		// A method link is tried first; field and action links count only when this object also
		// implements those enabler interfaces.
		if (isMethodLinkCapable(linkData) ||
			(this instanceof IVSFieldLinkEnabler) && ((IVSFieldLinkEnabler)this).isVSFieldLinkCapable(linkData) ||
			(this instanceof IVSActionLinkEnabler) && ((IVSActionLinkEnabler)this).isVSActionLinkCapable(linkData))
		{
			return Status.OK_STATUS;
		}
		return STATUS_LINK_NOT_SUPPORTED;
	}

	/** Returns a list of possible link operations */
	default Collection<ILinkOperation> getUIComponentLinkOperations(LinkData linkData) {
		ArrayList<ILinkOperation> operations = new ArrayList<>();
		// Operations are added in a fixed order: method links, then VS field links, then VS action
		// links.
		addMethodLinkOperations(linkData, operations);
		if (this instanceof IVSFieldLinkEnabler) {
			((IVSFieldLinkEnabler)this).addVSFieldLinkOperations(linkData, operations);
		}
		if (this instanceof IVSActionLinkEnabler) {
			((IVSActionLinkEnabler)this).addVSActionLinkOperations(linkData, operations);
		}
		return operations;
	}
}
