/*
 * Defines the wizard that creates a new selector file: its one page asks for a name and location
 * under the model's selector module folder, and Finish hands a new EditorSelector to
 * createNewFile.
 */
package com.zaltenex.selector;

import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.selector.prop.EditorSelector;
import com.galvedor.prop.Atom;

public class NewSelectorWizard extends NewWizard {
    /**
     * The class name serves as wizard id; the page id below is built by appending ".page1" to it.
     */
    public static final String WIZARD_ID = NewSelectorWizard.class.getName();

    /**
     * Constructor for NewSelectorWizard.
     */
    public NewSelectorWizard() {
        super("New Selector", "new_selector.png");
    }

    /**
     * Adding the page to the wizard.
     */
    @Override
    public void addPages() {
        // @formatter:off
        addPage(new NewWizardPage( this,
                                   WIZARD_ID + ".page1",
                                   "New Selector",
                                   "Enter selector name and select location.",
                                   model.getSelectorModuleFolder(),
                                   model.getSelectorModuleFolder().getContainer(),
                                   false ));
        // @formatter:on
    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard.
     */
    @Override
    public boolean performFinish() {
        // The selector is created as a data-container property and written through the inherited
        // createNewFile.
        EditorSelector file = new EditorSelector(Atom.DATA_CONTAINER);

        if (createNewFile(file) != null) {
            return true;
        }

        // Returning false when createNewFile yields null keeps the wizard open, as JFace wizards
        // do when performFinish returns false.
        return false;
    }
}
