/*
 * Supplies the VirtualSpace field creation and the name page for comboboxes. getCreations builds
 * and keeps a VSFieldCreation of string type, and onWizard adds a ComboBoxNamePage linked to that
 * same creation so the typed name becomes the requested field name. The link holds only if
 * getCreations runs first; otherwise the page receives null and forwards nothing.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.prop.EUIComboBox;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.wizards.VSComponentCreation;
import com.zaltenex.vs.wizards.VSFieldCreation;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.List;

public class UIComboBoxCreator implements IUICompCreator<EUIComboBox>
{
    /**
     * Set by getCreations and read by onWizard; null before the first getCreations call.
     */
    private VSFieldCreation vsField;
    
	@Override
    public boolean isVirtualSpaceRequired()
	{
	    return true;
	}
	
	@Override
    public List<VSComponentCreation<?>> getCreations(EUIComboBox comp, EditorVirtualSpace evs, IPropUndoRedo undoRedo)
	{
		List<VSComponentCreation<?>> creations = new ArrayList<>();
		// The value type is fixed to String here, while NameVSFieldCreator takes it from its
		// constructor.
		vsField = new VSFieldCreation(comp, Atom.VSFIELD, evs, Value.Type.String, true, true, Boolean.TRUE, undoRedo);
		vsField.setTitle("Create or Select VS Field");
		vsField.setDescription("Select an existing VS Field, or the VS Field parent.");
		creations.add(vsField);
		return creations;
	}
		
	@Override
    public String getImage()
    {
		return "ui_combobox.png";
    }

	@Override
    public void onWizard(AddUICompWizard wizard, UIPanelBase parentPanel, EUIComboBox comp)
	{
		// The page gets the wizard's component set for its name validator.
		wizard.addPage(new ComboBoxNamePage(wizard.getUIComps(), comp, vsField));	    
	}	
	
}
