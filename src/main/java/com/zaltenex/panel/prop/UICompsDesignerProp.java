package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.PasteFeedback;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbstractUICompRelativeReference;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Responsible for copy/paste and delete of more than one component.
 * 
 */
public class UICompsDesignerProp extends UIDesignerProp {
	
	/**
	 * Default constructor with designer implementation.
	 * 
	 * @param uiComps User interface components
	 */
	UICompsDesignerProp(EUIComps uiComps) {
		super(uiComps);
	}

	@Override
	public String canPerform(int operation) {
		// Move and delete are always refused for this components node; other operations go to
		// the superclass.
		if(operation == OP_MOVE) return "Cannot move the components";
		else if(operation == OP_DELETE) return "Cannot delete the components";
		else return super.canPerform(operation);
	}

	/**
	 * The category of this node.
	 */
	@Override
	public int getCNCategory() {
		// Fixed category 99 for the components node.
		return 99;
	}

	/**
	 * Get the image for the components node.
	 * 
	 * @param viewFlags as for other methods
	 * @return Image of this description
	 */
	@Override
	public Image getCNImage(int viewFlags) {
		return ApplicationUI.getInstance().imageUIComponents;
	}

	/**
	 * Get the description type.
	 * 
	 * @return Description of the type of this property
	 */
	@Override
	public String getCNDescriptionType() {
		return "Components";
	}

	/**
	 * Text of this node.
	 * 
	 * @param viewFlags as for other methods
	 * @return Text format
	 */
	@Override
	public String getCNText(int viewFlags) {
		return "Components";
	}

	/**
	 * Removes the component ID from this component and, recursively, from every nested component
	 * so pasted copies carry no IDs.
	 */
	private void clearComponentIds(UIComp comp) {
		comp.removeProp2(Atom.CID);
		if(comp instanceof UIContainer) {
			for(UIComp containerChild : ((UIContainer)comp).getComponents()) {
				clearComponentIds(containerChild);
			}
		}
	}
	
	/**
	 * Walks nested property containers and resets each relative component reference, since IDs of
	 * pasted copies are cleared.
	 */
	private void resetRelativeReferences(GProp<?> propToCheck) {
		if(propToCheck instanceof AbstractUICompRelativeReference) {
			((AbstractUICompRelativeReference)propToCheck).resetComponentID();
		} else if(propToCheck instanceof PropCnr){
			for(GProp<?> containerProp : ((PropCnr)propToCheck).getProps()) {
				resetRelativeReferences(containerProp);
			}
		}
	}
	
	/**
	 * Resets relative references and clears component IDs of the pasted components.
	 */
	private void resetPastedComps(GProp<?>[] pastedProps) {
		for(GProp<?> prop : pastedProps) {
			resetRelativeReferences(prop);
			if(prop instanceof UIComp) clearComponentIds((UIComp) prop);
		}
	}
	
	/**
	 * Implemented for paste a group of components into container.
	 */
	@Override
	public PasteFeedback paste(boolean execute, int transferIndex, GProp<?>[] props, int ops, String title, IPropUndoRedo undoRedo) {
		// A single pasted components container is unwrapped so its children are pasted
		// individually.
		if(props.length == 1 && props[0] instanceof EUIComps) {
			props = ((EUIComps)props[0]).getProps();
		}
		return super.paste(execute, transferIndex, props, ops, title, undoRedo);
	}
	
	/**
	 * Implements copy/paste of components into container.
	 */
	@Override
	public String pasteProperties(boolean execute, GProp<?>[] props, int operation, String title, IPropUndoRedo undoRedo, GProp<?> reference, boolean insertAfterReference) {
		// IDs and references are reset only when actually executing, on the pasted components,
		// inside the transaction.
		String errorMsg = "";
		// A transaction exists only when executing; a dry run makes no undo entry.
		UndoTransaction transaction = execute ? new UndoTransaction(title, (IUndoContext)undoRedo.getUndoContext()) : null;
		try {
			if(!execute) return super.pasteProperties(false, props, operation, title, undoRedo, reference, insertAfterReference);
			// A dry run first validates the paste; a non-null message aborts and, through the
			// finally block, rolls the transaction back.
			errorMsg = super.pasteProperties(false, props, operation, title, undoRedo, reference, insertAfterReference);
			if(errorMsg != null) return errorMsg;
			UIContainer destComp = (UIContainer) propertyContainer.getParent();
			LayoutMgr layoutMgr = destComp.getLayoutMgr();
			if(layoutMgr == null) {
				// Setting errorMsg before returning makes the finally block roll back instead of
				// committing.
				errorMsg = "Layout is missing in container";
				return errorMsg;
			}
			// For anything other than a move, pasted items are copies with new atoms, so they must
			// be located after pasting.
			if(operation != OP_MOVE) {
				// Remember the atoms the pasted copies get, to find the pasted components afterwards
				Atom[] atoms = new Atom[props.length];
				UIComps compsCnr = destComp.getCompsCnr();
				int index = props.length;
				while(--index >= 0) atoms[index] = compsCnr.createCopyOfAtom(props[index].getPropAtom());
				errorMsg = super.pasteProperties(true, props, operation, title, undoRedo, reference, insertAfterReference);
				GProp<?>[] pastedProps = new GProp<?>[props.length];
				index = props.length;
				while(--index >= 0) pastedProps[index] = destComp.getFirstUIComponentNull(atoms[index].getAtomName(), UIComp.class);
				if(operation == OP_COPY) resetPastedComps(pastedProps);
				replaceLayoutData(destComp, layoutMgr, pastedProps, undoRedo);
				return errorMsg;
			}
			// Hide the container while pasting
			boolean isVisible = destComp.isVisible();
			// Visibility is restored only on success; an exception from the paste leaves the
			// container hidden.
			if(isVisible) destComp.setVisible(false);
			errorMsg = super.pasteProperties(true, props, operation, title, undoRedo, reference, insertAfterReference);
			if(errorMsg == null) resetPastedComps(props);
			replaceLayoutData(destComp, layoutMgr, props, undoRedo);
			if(isVisible) destComp.setVisible(true);
		} finally {
			if(transaction != null) {
				// A null message commits; any message, including the initial empty string if an
				// exception escapes, rolls back.
				if(errorMsg == null) {
					transaction.commit();
				} else {
					transaction.rollback((Shell)undoRedo.getShell(), true);
				}
			}
		}
		return errorMsg;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void replaceLayoutData(UIContainer container, LayoutMgr<?> layoutMgr, GProp<?>[] copiedProps, IPropUndoRedo undoRedo) {
		IReplaceLayoutData replaceLayoutData = layoutMgr instanceof IReplaceLayoutData ? (IReplaceLayoutData) layoutMgr : null;
		// Assumes every layout manager here also implements IELayoutMgr.
		Class layoutDataClass = ((IELayoutMgr)layoutMgr).getLayoutDataClass();
		ComplexOperation complexOperation = new ComplexOperation("Replace component layout data", null, undoRedo);
		// All replacements are collected in one complex operation so they run and undo together.
		for(GProp<?> copiedProp : copiedProps) if(copiedProp instanceof UIComp) {
			UIComp comp = (UIComp)copiedProp;
			GProp<?> layoutData = comp.getProp(Atom.LAYOUT);
			if(layoutData == null) {
				// Create default layout data
				try {
					// The layout data class must have a public constructor taking an Atom; failure
					// is logged and that component is left without layout data.
					LayoutProp newLayoutData = (LayoutProp) layoutDataClass.getConstructor(Atom.class).newInstance(Atom.LAYOUT);
					complexOperation.addProp(comp, newLayoutData);
				} catch (Exception e) {
					ILog.SEVERE(getClass(), "Failed creating new Layout Data for component", comp, layoutDataClass, e);
				}
			} else if(!layoutData.getClass().equals(layoutDataClass)) {
				// Check replacement
				if(replaceLayoutData != null) {
					// A manager implementing IReplaceLayoutData decides itself what to do with
					// mismatched layout data.
					replaceLayoutData.checkReplaceLayoutData(complexOperation, comp);
				} else {
					// Without that callback, mismatched layout data is removed and a default is
					// added; if creating it fails, the component ends with none.
					complexOperation.removeProp(layoutData);
					try {
						LayoutProp newLayoutData = (LayoutProp) layoutDataClass.getConstructor(Atom.class).newInstance(Atom.LAYOUT);
						complexOperation.addProp(comp, newLayoutData);
					} catch (Exception e) {
						ILog.SEVERE(getClass(), "Failed creating new Layout Data for component", comp, e);
					}
				}
			}
		}
		// Executed only if something was queued, so no empty operation is recorded.
		if(complexOperation.hasPerformedAnOperation()) PropHelper.executeOperation((Shell)undoRedo.getShell(), complexOperation);
	}
}
