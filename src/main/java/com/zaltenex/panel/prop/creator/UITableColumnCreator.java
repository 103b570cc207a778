/*
 * Supplies the VirtualSpace column creation and the page for a new table column. getCreations
 * builds and keeps a VSColumnCreation for choosing an existing VS column or a table to hold a new
 * one, and onWizard adds a NewTableColumnPage linked to that same object. If onWizard runs before
 * getCreations, the page is handed null.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.prop.table.EUITableColumn;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.wizards.VSColumnCreation;
import com.zaltenex.vs.wizards.VSComponentCreation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.List;

public class UITableColumnCreator implements IUICompCreator<EUITableColumn>
{
    private VSColumnCreation vsColumn;
    
	@Override
    public boolean isVirtualSpaceRequired()
	{
	    // Returns false, while the field-based creators in this package return true.
	    return false;
	}
	
	@Override
    public List<VSComponentCreation<?>> getCreations(EUITableColumn comp, EditorVirtualSpace evs, IPropUndoRedo undoRedo)
	{
		List<VSComponentCreation<?>> creations = new ArrayList<>();
	    // Replaced on each call; onWizard uses the latest one.
	    vsColumn = new VSColumnCreation(comp, Atom.VSCOLUMN, evs, undoRedo);
	    vsColumn.setTitle("Create or Select VS Table");
	    vsColumn.setDescription("Select an existing VS Column, or a table for a column.");
		creations.add(vsColumn);
	    return creations;
	}
	
	@Override
    public String getImage()
	{
		return "ui_table.png";
	}

	@Override
	public void onWizard(AddUICompWizard wizard, UIPanelBase parentPanel, EUITableColumn comp)
	{
		wizard.addPage(new NewTableColumnPage(wizard.getUIComps(), comp, vsColumn));
	}
	
}
