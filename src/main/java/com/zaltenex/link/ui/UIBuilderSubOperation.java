package com.zaltenex.link.ui;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.ILinkWizardPage;
import com.zaltenex.link.LinkWizard;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVirtualSpace;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * An abstract class representing a page and an operation in the same treatment. Overridden classes implements {@link WizardPage}
 * and {@link ILinkOperation}. They must be registered in {@link UIBuilderManager} to be retained in the possible operations.
 */
public abstract class UIBuilderSubOperation extends WizardPage implements ILinkOperation, ILinkWizardPage {
	/** The instance of ApplicationUI */
	protected final ApplicationUI appUI = ApplicationUI.getInstance();
	/** The target container */
	protected final IEUIContainer container;
	/** The source of UI creation */
	protected final IAdaptable source;
	/** The link operation that owns that page */
	private UIBuilderOperation linkOperation;
	/** To retain the last set control */
	protected Control lastFocused;

	/** Constructs a sub operation page with the specified page name */
	public UIBuilderSubOperation(String name, IEUIContainer uiContainer, IAdaptable source) {
		super(name);
		this.container = uiContainer;
		this.source = source;
	}

	/** @return the UI build data of the wizard operations */
	public UIBuildData getUIBuildData() {
		// The wizard of the owning operation: a builder without a page is never added to it.
		return linkOperation.linkWizard.getLinkWizardOperations().getUIBuildData();
	}
	/** Returns the link operation that contains that page */
	public final ILinkOperation getLinkOperation() {
		return linkOperation;
	}
	/** Set the link operation after its construction */
	final void setLinkOperation(UIBuilderOperation operation) {
		linkOperation = operation;
	}
	/** @return an optional VirtualSpace to be attached to a new panel, null if no attach is required */
	public EditorVirtualSpace getRequiredVirtualSpace() {
		return null;
	}
	/** If the operation has finished or is disabled, returns false */
	@Override
	public final boolean isSelected() {
		// linkOperation is set by the owning UIBuilderOperation constructor; calling this earlier
		// would fail on null.
		return linkOperation.isSelected(this);
	}
	/** Tells if the operation must be executed before other ones */
	@Override
	public final boolean isPrecondition() {
		return false;
	}
	/** Tells if the operation is enabled, means enabled to be available for selection */
	@Override
	public final IStatus isOperationEnabled() {
		return Status.OK_STATUS;
	}
	/** Returns true if the specified operation is strictly equivalent to that one */
	@Override
	public final boolean equalsOp(ILinkOperation op) {
		return op == this;
	}

	/** Message that explains the link operation commons to the sub-operation */
	public abstract String getCommonTitle();
	/** Message that explains the link operation commons to the sub-operation */
	public abstract String getCommonDescription();
	/** Returns the image to be shown in the tree */
	public abstract Image getTreeImage();
	/** Returns the image to be displayed in the wizard page */
	public abstract ImageDescriptor getLargeImage();
	/** Returns the text that explains the specificity of that sub-operation */
	public abstract String getBuilderComponent();
	/** Returns the image of the builder */
	public abstract Image getBuilderImage();
	/** Add a dialog page to this wizard */
	@Override
	public void addPages(LinkWizard linkWizard) {
		linkWizard.addLinkPage(this);
	}
	/** Sets and gives focus to the last focused control */
	@Override
	public void setVisible(boolean visible) {
		// Focus is restored after the page is shown, since a hidden control cannot take it.
		super.setVisible(visible);
		if (visible && lastFocused != null) {
			lastFocused.setFocus();
		}
	}
	/** Register the last focused control */
	@Override
	protected void setControl(Control control) {
		// Only the first control set is kept; later calls do not replace it.
		if (lastFocused == null) {
			lastFocused = control;
		}
		super.setControl(control);
	}
	/** Tests if the current page is complete */
	@Override
	public boolean isPageComplete() {
		// An incomplete page blocks the wizard only when this sub operation is the selected one;
		// unselected pages always count as complete.
		if (!super.isPageComplete() && isSelected()) {
			return false;
		}
		return true;
	}
}
