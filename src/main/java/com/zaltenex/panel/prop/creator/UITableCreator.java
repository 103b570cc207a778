/*
 * Supplies the VirtualSpace table creation and the page for a new table. getCreations builds and
 * keeps a VSTableCreation for choosing an existing VS table or its parent, and onWizard adds a
 * NewTablePage linked to that same object. If onWizard runs before getCreations, the page is
 * handed null.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.prop.table.EUITable;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.wizards.VSComponentCreation;
import com.zaltenex.vs.wizards.VSTableCreation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.List;

public class UITableCreator implements IUICompCreator<EUITable>
{
    private VSTableCreation vsTable;
    
	@Override
    public boolean isVirtualSpaceRequired()
	{
	    // Returns false, like the table column creator.
	    return false;
	}
	
	@Override
    public List<VSComponentCreation<?>> getCreations(EUITable comp, EditorVirtualSpace evs, IPropUndoRedo undoRedo)
	{
		List<VSComponentCreation<?>> creations = new ArrayList<>();
	    // Replaced on each call; onWizard uses the latest one.
	    vsTable = new VSTableCreation(comp, Atom.VSTABLE, evs, undoRedo);
	    vsTable.setTitle("Create or Select VS Table");
	    vsTable.setDescription("Select an existing VS Table, or the VS Table parent.");
		creations.add(vsTable);
	    return creations;
	}
	
	@Override
    public String getImage()
	{
		return "ui_table.png";
	}

	@Override
	public void onWizard(AddUICompWizard wizard, UIPanelBase base, EUITable comp)
	{
		wizard.addPage(new NewTablePage(wizard.getUIComps(), comp, vsTable));
	}
	
}
