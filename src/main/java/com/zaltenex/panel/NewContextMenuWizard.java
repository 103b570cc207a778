/*
 * Provides a single-page wizard that asks for a context menu name and a location under the panel
 * module folder. On finish it creates a new file holding a new EUIContextMenu keyed by the data
 * container atom.
 */
package com.zaltenex.panel;

import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.prop.Atom;

/**
 * Context-menu new file wizard.
 */
public class NewContextMenuWizard extends NewWizard {
	
	public static final String WIZARD_ID = NewContextMenuWizard.class.getName();
	
	/**
	 * NewContextMenuWizard constructor. Sets window title and image.
	 */
	public NewContextMenuWizard() {
		super("New Context Menu", "new_ui_contextMenu.png");
	}

	@Override
	public void addPages() {
		addPage(new NewWizardPage(this, WIZARD_ID+".page1", "New Context Menu", "Enter context menu name and select location.", model.getPanelModuleFolder(), model.getPanelModuleFolder().getContainer(), true));
	}
	
	@Override
	public boolean performFinish() {
		
		EUIContextMenu entry = new EUIContextMenu(Atom.DATA_CONTAINER);
		// A null result means no file was created; returning false keeps the wizard open.
		if(createNewFile(entry) != null)
			return true;
		
		return false;
	}
}
