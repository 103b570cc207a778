package com.zaltenex.link.ui;

import com.zaltenex.Activator;
import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IUICreationFromVS;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Interface to accept UIBuilderFromVS objects */
public interface IUIBuilderFromVSLinkEnabler extends ILinkCapable, IPropDesigner {
	/** If that component can receive UI components, that is the UI panel, else null */
	UIPanelBase getUIPanel();

	/** The CN text of the designer */
	default String getDragDropText() {
		return getDesigner().getCNText(0);
	}

	/** Tells if the UIPanel can receive UI components and there is some components to be transferred to it */
	default IStatus isUIBuilderFromVSLinkCapable(LinkData linkData) {
		UIPanelBase uiPanel = getUIPanel();
		if (uiPanel == null) {
			return STATUS_LINK_NOT_SUPPORTED;
		}
		// A panel with no VirtualSpace yet takes the scope of the first VS source met in the loop.
		EditorVirtualSpace vs = (EditorVirtualSpace)uiPanel.getVirtualSpace();
		boolean canCreate = false;
		for (ILinkCapable linkCapable : linkData.getLinkSources()) {
			if (linkCapable instanceof IUICreationFromVS) {
				IUICreationFromVS vsSource = (IUICreationFromVS)linkCapable;
				EditorVirtualSpace vsCapable = vsSource.getVirtualSpace();
				if (vs == null) {
					vs = vsCapable;
				} else if (vs != vsCapable) {
					return Activator.createErrorStatus("Different VirtualSpace scopes");
				}
				// Once one source can create UI the rest are not asked, but the scope check above
				// still runs for every source.
				if (!canCreate) {
					canCreate = vsSource.canCreateUI(linkData);
				}
			}
		}
		// Without any IUICreationFromVS source canCreate stays false, so the link is not
		// supported.
		return canCreate ? Status.OK_STATUS : STATUS_LINK_NOT_SUPPORTED;
	}

	/** Tells if that enabler is link capable */
	default IStatus isLinkCapable(LinkData linkData) {
		return isUIBuilderFromVSLinkCapable(linkData);
	}

	/** Adds the UI creation link operations of the sources */
	default void addUIBuilderFromVSLinkOperations(LinkData linkData, Collection<ILinkOperation> operations) {
		for (ILinkCapable linkCapable : linkData.getLinkSources()) {
			if (linkCapable instanceof IUICreationFromVS) {
				IUICreationFromVS vsSource = (IUICreationFromVS)linkCapable;
				vsSource.addCreateUILinkOperations(linkData, operations);
			}
		}
	}

	/** Returns a list of possible link operations */
	default Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		ArrayList<ILinkOperation> operations = new ArrayList<>();
		addUIBuilderFromVSLinkOperations(linkData, operations);
		return operations;
	}
}
