/*
 * Supplies the VirtualSpace field creation and the name page for a component whose field value
 * type is given at construction. getCreations builds and keeps one VSFieldCreation, and onWizard
 * hands that same object to a ComponentNamePage, so the typed name becomes the requested field
 * name. getCreations has to run before onWizard; otherwise the page receives null and forwards
 * nothing.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.wizards.VSComponentCreation;
import com.zaltenex.vs.wizards.VSFieldCreation;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.List;

public class NameVSFieldCreator<UICOMP extends UIComp> implements IUICompCreator<UICOMP>
{
	private final String image;
    private final Value.Type valueType;
	/**
	 * Set by getCreations and read by onWizard; null before the first getCreations call.
	 */
	private VSFieldCreation vsField;
	
	
	public NameVSFieldCreator(String _image, Value.Type _valueType)
	{
		image = _image;
		valueType = _valueType;
	}

	@Override
    public boolean isVirtualSpaceRequired()
	{
	    return true;
	}

	@Override
    public List<VSComponentCreation<?>> getCreations(UICOMP comp, EditorVirtualSpace evs, IPropUndoRedo undoRedo)
	{
		List<VSComponentCreation<?>> creations = new ArrayList<>();
	    // Replaced on each call, so only the latest creation is linked to the name page.
	    vsField = new VSFieldCreation(comp, Atom.VSFIELD, evs, valueType, true, true, Boolean.TRUE, undoRedo);
		vsField.setTitle("Create or Select VS Field");
		vsField.setDescription("Select an existing VS Field, or the VS Field parent.");
		creations.add(vsField);
		return creations;
	}

	@Override
    public String getImage()
	{
		return image;
	}

	@Override
    public void onWizard(AddUICompWizard wizard, UIPanelBase panel, UICOMP comp)
	{
		// The page gets the wizard's component set, which its name validator checks against.
		wizard.addPage(new ComponentNamePage(wizard.getUIComps(), comp, vsField));
	}
}
