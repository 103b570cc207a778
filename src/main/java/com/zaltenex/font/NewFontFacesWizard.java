/*
 * Wizard that creates a new font face family file in the module's styles folder. Its single page
 * takes the name and location, starting at the styles folder. performFinish passes an empty font
 * faces container to createNewFile and reports success when that call returns a non-null result.
 */
package com.zaltenex.font;

import com.zaltenex.font.prop.EditorFontFaces;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.prop.Atom;

public class NewFontFacesWizard extends NewWizard {
	
	public final static String WIZARD_ID = NewFontFacesWizard.class.getName();

	public NewFontFacesWizard() {
		super("New Font Face Family", "font_Face.png"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
    public void addPages() {
        // model is the module model held by NewWizard. Its styles folder supplies the default
        // location.
        ModuleFolder styleFolder = model.getStyleModuleFolder();
        
        addPage(new NewWizardPage(this, WIZARD_ID + ".page1", "New Font Face Family", "Enter font face family name and select location.", styleFolder, styleFolder.getContainer(), false)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        // A null result means the file was not created, so the wizard stays open.
        if (createNewFile(new EditorFontFaces(Atom.DATA_CONTAINER)) != null) {
        	return true;
        }
		return false;
    }
}
