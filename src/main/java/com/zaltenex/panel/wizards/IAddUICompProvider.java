package com.zaltenex.panel.wizards;

import com.zaltenex.panel.PanelEditor;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.ui.UIComp;

/**
 * This interface is needed for the ability of running the AddUICompWizard
 * when the item is dropped into the PanelEditor
 */
public interface IAddUICompProvider<UICOMP extends UIComp> extends IPropCnr {
	/**
	 * A single slot shared by every implementation, since interfaces cannot hold instance state:
	 * only one pending drop prompt exists at a time, and the most recent setWizardPrompting wins.
	 */
	PanelEditor[] __panelEditor__ = new PanelEditor[1];

	IUICompCreator<UICOMP> getCreator();

	default void setWizardPrompting(final PanelEditor panelEditor) {
		__panelEditor__[0] = panelEditor;
	}

	/**
	 * Returns the editor set by the latest setWizardPrompting, or null when it was never set or
	 * has been cleared.
	 */
	default PanelEditor isPromptWizardRequested() {
		return __panelEditor__[0];
	}

	default void removeWizardPrompting() {
		__panelEditor__[0] = null;
	}
}
