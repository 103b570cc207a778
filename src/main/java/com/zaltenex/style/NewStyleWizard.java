package com.zaltenex.style;

import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;

/**
 * Wizard used to create style files from new style wizard page
 */
@SuppressWarnings("nls")
public class NewStyleWizard extends NewWizard {

	/** Wizard (page) id */
	public static final String WIZARD_ID = NewStyleWizard.class.getName();

	/**
	 * Create new wizard for the creation of style files
	 */
	public NewStyleWizard() {
		super("New Style", "new_style.png");
	}

	@Override
	public void addPages() {
		addPage(new NewWizardPage(this, WIZARD_ID + ".page1", // $NON-NLS-1$
				"New Style",
				"Enter style name and select location.", model.getStyleModuleFolder(), model.getStyleModuleFolder()
						.getContainer(), true));
	}

	@Override
	public boolean performFinish() {
		// A null result from createNewFile counts as failure and keeps the wizard open.
		if (createNewFile(new EditorStyles(Atom.DATA_CONTAINER)) != null)
			return true;
		return false;
	}

}
