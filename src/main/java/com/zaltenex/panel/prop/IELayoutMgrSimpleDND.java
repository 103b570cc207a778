package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Layout manager that implements simple drag- and drop operation.
 *
 */
public interface IELayoutMgrSimpleDND<LAYOUT_PROP extends LayoutProp> extends IELayoutMgrDND<LAYOUT_PROP>, IReplaceLayoutData
{	
	
	/**
	 * Only the children's layout data is checked and replaced; the old layout is not consulted.
	 */
	@Override
	default public void convertLayout(ComplexOperation operation, UIContainer cc, LayoutMgr<?> oldLayout) {

		// Check and replace the layout data of all children
		for (UIComp comp : cc.getCompsCnr().getUIComps()) {
			checkReplaceLayoutData(operation, comp);
		}
	}
	
	@Override
	default public UIComp[] onDrop(DropInfo dropInfo) {
		// The target index is read from the drop transfer data; it must be read before anything
		// else consumes that data.
		return onDropStandard(dropInfo, dropInfo.trans.readUnsigned());
	}
		
	/**
	 * Copies or moves the dropped components into this layout
	 * @param dropInfo
	 * @param targetIndex index where the moved components are inserted
	 * @return the dropped components, or null on failure
	 */
	default public UIComp[] onDropStandard(DropInfo dropInfo, int targetIndex) {

		boolean isCopy = dropInfo.isCopy;
		UIComp[] comps = dropInfo.comps;
		// An empty drop array fails at comps[0] when wizard editing is requested.
		int length	   = comps.length;
		String compWord = length > 1 ? "components" : "component";		 
		// The operation gathers all steps so the drop runs and undoes as one action.
		ComplexOperation operation = new ComplexOperation(dropInfo.isCopy ? "Copy " + compWord : "Move " + compWord, dropInfo.panelEditor, dropInfo.panelEditor);
	
		UIComps targetComps = getCompsCnr();
		
		// Call wizard interface when required
		if (dropInfo.isWizardEditingRequested && !AddUICompWizard.doWizardBeforeDrop(comps[0], targetComps, operation)) {
			return null;
		}
				
		/* Start creating unique names for the new component */
		Atom[] uniqueComps = PropHelper.getUniqueNames(targetComps, dropInfo.comps, dropInfo.isCopy ? " Copy" : " Moved" , isCopy);

		/* Copies are cloned and renamed, otherwise the components are moved. */
		if (isCopy)
		{
			// idx keeps the clone, its slot in comps and its unique name in step.
			int idx = 0;
			for (UIComp comp : comps)
			{
				try {
					comp = comp.clone();
					// The clone replaces the original in dropInfo.comps, so the array returned and
					// the one passed to onDropCompleted hold the copies.
					comps[idx] = comp;
					comp.renameProp(uniqueComps[idx]);
					// No operation is passed because the clone is not yet in the editor; it is
					// added to the operation later.
					checkReplaceLayoutData(null, comp);
				}
				catch (PropException e) {
					ILog.SEVERE(getClass(), "Failed clone", "Component = " + comp, e);
					// A failed clone aborts the whole drop; earlier slots of comps may already
					// hold clones.
					return null;
				}
				++idx;
			}
		}
		else
		{
			// Let layouts that support it clear the area of the moved components
			for (UIComp comp : comps) {
				UIContainer parent = comp.getUIParent();
				Object layoutMgr = parent.getLayoutMgr();
				// Clears the old position before the move so layouts such as grid or absolute free
				// the area.
				if (layoutMgr instanceof IClearComponentArea clearComponentArea) {
					clearComponentArea.clearComponentArea(operation, comp);
				}
			}

			UIComp[] pristineComps = targetComps.getUIComps();			
			// Set.of throws on duplicate or null components in the drop.
			Set<UIComp> movedComps = new HashSet<UIComp>(Set.of(comps));						
			ArrayList<Atom> newProps = new ArrayList<Atom>();
			
			// Create list of new propNames excluding the moved components
			int i = 0;
			// i carries over to the second loop; targetIndex must not exceed the child count.
			// Example: children A,B,C, moving C to index 1 gives A,C,B.
			for (; i < targetIndex; i++)
			{
				UIComp comp= pristineComps[i];
				if (!movedComps.contains(comp)) {		
					newProps.add(comp.getPropAtom());
				}
			}
			
			// Insert new names
			newProps.addAll(List.of(uniqueComps));
			
			for (; i < pristineComps.length; ++i)
			{
				UIComp comp= pristineComps[i];
				if (!movedComps.contains(comp)) {		
					newProps.add(comp.getPropAtom());
				}
			}
						
			// Move components from other parents under their unique names
			int ci = 0;
			for (UIComp comp : comps) {						
				// Components already in this container are only reordered, not moved; index -1
				// appends them before the reorder.
				if (comp.getParent() != targetComps) {
					// Move to new parent	(add'l command in operation)
					operation.moveProp((GProp) comp, targetComps, uniqueComps[ci], -1);
				}
				++ci;
				
				checkReplaceLayoutData(operation, comp);
			}
						
			// Reorder within propCnr
			operation.reorderProps(targetComps, newProps.toArray(new Atom[newProps.size()]));
		}
	
		// Runs before copies are added to the operation, so hooks see copies not yet in the
		// editor.
		onDropCompleted(dropInfo, comps, operation);
		
		if (isCopy) {
			for(UIComp comp : comps) {
				operation.addProp(targetComps, (GProp) comp);	// Add new component to editor
			}
		}
		
		// Nothing changes in the editor until this call executes the collected operation.
		PropHelper.executeOperation(dropInfo.panelEditor.getShell(), operation);
		
		return comps;
	}
	

	/**
	 * Override this method to do additional comp-specific operations
	 * @param dropInfo
	 * @param comps
	 * @param operation
	 */
	default public void onDropCompleted(DropInfo dropInfo, UIComp[] comps, ComplexOperation operation) {
		
	}
	

}
