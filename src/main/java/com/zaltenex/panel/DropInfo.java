/*
 * Decodes one drop request, read from a ReadTransaction, into the dropped components, their
 * rectangles, the mouse and client coordinates and the drag-and-drop layout manager of the target
 * container. performDrop then passes this whole object to that layout manager's onDrop, which
 * returns the added components. The constructor reads values in a fixed order, and that order must
 * match how the transaction was written: a mode byte, a component count, eight coordinates, the
 * layout path, and then one path and two rectangles per component.
 */
package com.zaltenex.panel;

import com.zaltenex.panel.prop.DragDropPropCnr;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.galvedor.ReadTransaction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.swt.graphics.Rectangle;

public class DropInfo {
	public final PanelEditor panelEditor;
	public final boolean isCopy;
	public final boolean isLink;
	public final UIComp[] comps;
	/** Rectangles of the dropped components */
	public final Rectangle[] rects;
	/** Rectangles of the parents of the dropped components */
	public final Rectangle[] parentRects;
	
	/** Layout manager of the drop target container */
	private final IELayoutMgrDND<?> layoutMgrDnd;
	
	public final ReadTransaction trans;
	
	public final int mouseX;
	public final int mouseY;
	public final int orgMouseX;
	public final int orgMouseY;
	public final int clientX;
	public final int clientY;
	public final int clientCX;
	public final int clientCY;
	
	/**
	 * @param trans drop transaction data
	 */
	DropInfo(ReadTransaction trans, PanelEditor panelEditor, UIContainer parentPanel) throws Exception {
		this.panelEditor = panelEditor;
		// extract data
		int typeMode = trans.readByte();
		// A mode of 1 means copy and 2 means link; any other value is neither. The copy flag can
		// still be forced on after the components are resolved.
		boolean ci = typeMode == 1; // copy mode
		this.isLink = typeMode == 2; // link mode
		
		// The count sizes all three arrays. With zero the loops do nothing, and isCopy simply
		// follows the mode byte.
		int compSize = trans.readUnsigned();
		
		orgMouseX = trans.readSigned();
		orgMouseY = trans.readSigned();
		mouseX = trans.readSigned();
		mouseY = trans.readSigned();
		clientX = trans.readSigned();
		clientY = trans.readSigned();
		clientCX = trans.readUnsigned();
		clientCY = trans.readUnsigned();
		
		GProp target;
		String layoutPropPath = trans.readString();
		// The path is cut at the first occurrence of the components atom name so it can be
		// resolved relative to parentPanel. A path without that name makes parentPanel itself the
		// drop target.
		int layoutIndex = layoutPropPath.indexOf(Atom.COMPONENTS.getAtomName());
		if(layoutIndex < 0) {
			target = (GProp)parentPanel;
		} else {
			layoutPropPath = layoutPropPath.substring(layoutIndex);
			target = parentPanel.getPropFromPath(layoutPropPath);
			if(!(target instanceof UIContainer))
				throw new Exception("Drop layout manager '"+layoutPropPath+"' is not UIContainer: "+target);
		}
		LayoutMgr layoutMgr = ((UIContainer)target).getLayoutMgr();
		if(!(layoutMgr instanceof IELayoutMgrDND<?>))
			throw new Exception("Drop layout manager for container '"+layoutPropPath+"' is not IELayoutMgrDND: "+layoutMgr);
		layoutMgrDnd = (IELayoutMgrDND<?>)layoutMgr;
		
		comps = new UIComp[compSize];
		rects = new Rectangle[compSize];
		parentRects = new Rectangle[compSize];
		DragDropPropCnr dragDropCnr = panelEditor.getClientSideEditor().getDragDropPropCnr();
		int dragDropCount = 0;
		// A one-element array serves as a mutable flag that is set inside the loop and copied into
		// the final field afterwards.
		final boolean[] promptWizardRef = new boolean[1];
		
		for(int index=0;index<compSize;index++) {
			GProp cmp_prop2;
			String cmp_propPath = trans.readString();
			// Paths under this prefix name components held by the client-side drag-drop container.
			// dragDropCount passes each such component its own running index (0, 1, 2...), and
			// other paths are not counted.
			if(cmp_propPath.startsWith("$client/drag-drop/")) {
				cmp_prop2 = dragDropCnr.getDNDComp(cmp_propPath, dragDropCount++);
				// Only components whose parent is still the drag-drop container can request the
				// prompt wizard.
				if(cmp_prop2.getParent() == dragDropCnr) {
					promptWizardRef[0] |= cmp_prop2 instanceof IAddUICompProvider && 
							((IAddUICompProvider)cmp_prop2).isPromptWizardRequested() != null;
				}
			} else {
				int cmp_propIndex = cmp_propPath.indexOf(Atom.COMPONENTS.getAtomName());
				if(cmp_propIndex < 0)
					throw new Exception("Drop component path '"+cmp_propPath+"' is invalid, doesn't contain "+Atom.COMPONENTS.getAtomName());
				// The path is cut at the components atom, as for the layout path, so it resolves
				// under parentPanel.
				cmp_propPath = cmp_propPath.substring(cmp_propIndex);
				
				cmp_prop2 = parentPanel.getPropFromPath(cmp_propPath);
				if(!(cmp_prop2 instanceof UIComp))
					throw new Exception("Drop component '"+cmp_propPath+"' is not UIComp: "+cmp_prop2);
			}
			this.comps[index] = (UIComp)cmp_prop2;
			
			//component rect
			rects[index] = new Rectangle(trans.readSigned(), trans.readSigned(), trans.readUnsigned(), trans.readUnsigned());
			
			//parent rect
			parentRects[index] = new Rectangle(trans.readSigned(), trans.readSigned(), trans.readUnsigned(), trans.readUnsigned());
		}
		
		// Copy mode is forced if any dropped component is not held in a UIComps list whose owner
		// is a UIContainer.
		for(UIComp c : comps) {
			PropCnr pc = c.getParent();
			if(pc == null || !(pc instanceof UIComps) || !(pc.getParent() instanceof UIContainer)) {
				ci = true;
				break;
			}
		}
		
		this.isWizardEditingRequested = promptWizardRef[0];
		this.trans = trans;
		
		this.isCopy = ci;
	}
	
	/**
	 * The target container is the parent of the layout manager that was resolved in the
	 * constructor.
	 */
	public UIContainer getTargetContainer() {
		return (UIContainer)layoutMgrDnd.getParent();
	}
	
	/** Return added components */
	UIComp[] performDrop() {
		return layoutMgrDnd.onDrop(this);
	}
	
	/**
	 * True when a dropped drag-drop provider requested a prompt wizard.
	 */
	public final boolean isWizardEditingRequested;
}
