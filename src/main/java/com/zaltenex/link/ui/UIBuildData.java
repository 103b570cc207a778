package com.zaltenex.link.ui;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.LinkWizardOperations;
import com.zaltenex.link.ui.builder.LayoutNewComponentsOperation;
import com.zaltenex.panel.prop.IEUIContainer;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;

import java.util.ArrayList;

/** To retain arguments for UI builders. Common for all builders to support multiple selected items */
public class UIBuildData {
	/** The link wizard operations */
	public final LinkWizardOperations linkOperations;
	/** The list of components created by the wizard. The first is the one with position 0 */
	private final ArrayList<UIComp> components = new ArrayList<>();
	/** To hold the target container where to add new components */
	private final IEUIContainer container;

	/** Constructs an instance for managing UI builders */
	public UIBuildData(LinkWizardOperations linkOperations) {
		this.linkOperations = linkOperations;
		// The container is resolved once from the link data, so all components built in one wizard
		// share it.
		container = UIBuilderManager.getInstance().getTargetContainer(linkOperations.getLinkData());
		assert container != null : "No target container";
	}
	/** Adds a new component to the list */
	public void addComponent(UIComp comp, ComplexOperation op) throws PropException {
		// The layout operation is queued only for the first component; it holds the same list, so
		// later additions are seen by it.
		if (components.isEmpty()) {
			linkOperations.addRunOperation(new LayoutNewComponentsOperation(container, components));
		}
		components.add(comp);
		// An index of -1 is passed to the layout manager for every new component.
		container.getLayoutMgr().add(comp, -1, op);
	}
}
