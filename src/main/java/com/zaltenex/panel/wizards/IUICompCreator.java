package com.zaltenex.panel.wizards;

import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.wizards.VSComponentCreation;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.List;

public interface IUICompCreator<UICOMP extends UIComp> {
	String getImage();

	void onWizard(AddUICompWizard addUICompWizard, UIPanelBase uiPanel, UICOMP addedUIComp);

	/**
	 * Called in silent mode in place of the wizard; false cancels the add.
	 */
	default boolean performSilent() {
		return true;
	}

	/**
	 * Called after every IPagePerformFinish page has succeeded; false keeps the wizard open.
	 */
	default boolean performFinish() {
		return true;
	}

	/**
	 * Override it if your UI Component needs an Element in Virtual Space
	 */
	default boolean isVirtualSpaceRequired() {
		return false;
	}

	/**
	 * Override this method if isVirtualSpaceRequired is true
	 *
	 * @return list of VSComponentCreation or null if no virtual space components are needed to be created.
	 */
	default List<VSComponentCreation<?>> getCreations(final UICOMP addedUIComp,
													  final EditorVirtualSpace editorVirtualSpace,
													  final IPropUndoRedo undoRedo) {
		return null;
	}
}
