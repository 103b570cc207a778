package com.zaltenex.link.ui;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkWizard;
import com.zaltenex.link.vs.LopAssignVirtualSpace;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The link operation that will be added by UIBuilderManager
 * if the source and target are compatible
 */
public class UIBuilderOperation implements ILinkOperation {
	final List<UIBuilderSubOperation> subOperations;
	private final IEUIContainer container;
	private final IAdaptable source;
	/** The selected sub operation */
	UIBuilderSubOperation selectedOperation;
	/** The installed wizard where to register operation dependent pages */
	LinkWizard linkWizard;
	/** List of dependent operations to return for that operation */
	private List<ILinkOperation> dependentOperations;

	/** Construct an instance for possible operations */
	UIBuilderOperation(IEUIContainer uiContainer, IAdaptable source, List<UIBuilderSubOperation> subOperations) {
		container = uiContainer;
		this.source = source;
		this.subOperations = subOperations;
		// With a single choice it is preselected and no choice page is shown; with several, none
		// is selected until the user picks.
		if (subOperations.size() == 1) {
			selectedOperation = subOperations.get(0);
		}
		// Each sub operation needs its owner to answer isSelected.
		for (UIBuilderSubOperation operation : subOperations) {
			operation.setLinkOperation(this);
		}
	}

	/** Tells if this operation require a modal dialog as specified */
	@Override
	public boolean isWizardDialogRequired() {
		return true;
	}

	/** Tells if that operation can be performed as specified. */
	@Override
	public IStatus isOperationEnabled() {
		return Status.OK_STATUS;
	}

	/** Creates the operation node to be displayed */
	@Override
	public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parent) {
		if (selectedOperation != null) {
			return selectedOperation.createOperationNode(parent);
		}
		// With no selection yet the node shows the common title and image of the first sub
		// operation; the list is never empty when built by UIBuilderManager.
		UIBuilderSubOperation subOperation = subOperations.get(0);
		return new ItemNavigatorPresentation(subOperation.getCommonTitle(), ApplicationUI.getInstance().getWizardImage(subOperation.getTreeImage()), parent);
	}

	/** Add a dialog page to this wizard */
	@Override
	public void addPages(LinkWizard linkWizard) {
		this.linkWizard = linkWizard;
		if (selectedOperation == null) {
			UIBuilderSubOperation subOperation = subOperations.get(0);
			UIBuilderPage page = new UIBuilderPage(this);
			page.setTitle(subOperation.getCommonTitle());
			page.setDescription(subOperation.getCommonDescription());
			page.setImageDescriptor(subOperation.getLargeImage());
			linkWizard.addLinkPage(page);
		}
		for (UIBuilderSubOperation subOperation : subOperations) {
			subOperation.addPages(linkWizard);
		}
	}

	/** @return true if the specified sub-operation is selected to be executed */
	public boolean isSelected(UIBuilderSubOperation operation) {
		// linkWizard is set only by addPages, so this must not run before the pages are added.
		return operation == selectedOperation && !linkWizard.getLinkWizardOperations().isSkipped(this);
	}

	/** If that operation depends on other operations, returns the dependent list, else empty list */
	@Override
	public List<ILinkOperation> getDependentOperations() {
		// The result is computed once and cached for later calls.
		if (dependentOperations == null) {
			UIPanelBase panel = container.getUIPanel();
			VirtualSpace vsPanel = panel.getVirtualSpace();
			for (UIBuilderSubOperation subOperation : subOperations) {
				EditorVirtualSpace vsAdded = subOperation.getRequiredVirtualSpace();
				// Add dependence if we must change VirtualSpace
				if (vsAdded != null && vsPanel != vsAdded) {
					dependentOperations = new ArrayList<>();
					dependentOperations.add(new LopAssignVirtualSpace(panel, vsAdded));
					return dependentOperations;
				}
			}
			dependentOperations = Collections.emptyList();
		}
		return dependentOperations;
	}

	/** Executes the operation and add created GProp to the specified complex operation if any */
	@Override
	public IStatus executeOperation(ComplexOperation complexOperation) throws CoreException {
		// Only the selected sub operation builds.
		for (UIBuilderSubOperation subOperation : subOperations) {
			if (subOperation.isSelected()) {
				subOperation.executeOperation(complexOperation);
			}
		}
		return Status.OK_STATUS;
	}

	/** Return true if the specified LinkOperation is equals to that one */
	@Override
	public boolean equalsOp(ILinkOperation op) {
		if (op instanceof UIBuilderOperation) {
			UIBuilderOperation uiOp = (UIBuilderOperation)op;
			// Equality is by identity of container and source, not by the sub operations held.
			return container == uiOp.container && source == uiOp.source;
		}
		return false;
	}
}
