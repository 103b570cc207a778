package com.zaltenex.panel.prop;

import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.prop.IPropRenameable;
import com.zaltenex.prop.ITransferContainerProps;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.style.prop.IStylesFilter;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GRect;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.IUIComp;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * Properties that are available on all UIComponents
 */
public interface IEUICompCommon extends IShowJavaSource, IEImagePreview, IEUICompBase, IPropRenameable, ITransferContainerProps, IExtendsSelection, IStylesFilter, IUIComp {

	/**
	 * When create is false this may return null; with create true a missing designer container is
	 * added and returned.
	 */
	public default EditorPropCnr getEditorPropCnr(boolean create) {
		EditorPropCnr cnr = getProp(Atom.DESIGNER, EditorPropCnr.class);
		if (cnr == null && create) {
			cnr = new EditorPropCnr(Atom.DESIGNER);
			addProp2((IGProp) cnr);
		}
		return cnr;
	}

	/**
	 * Get component bounds as stored in the designer properties.
	 * @return null when no designer properties exist
	 */
	public default GRect getBounds() {
		EditorPropCnr cnr = getProp(Atom.DESIGNER, EditorPropCnr.class);
		// Null both when there are no designer props and when no bounds value is stored.
		return cnr == null ? null : cnr.getPropValue("bounds", GRect.class);
	}
	
	default public boolean canMark() {
		// Panels and invisible components cannot be marked.
		if (this instanceof UIPanelBase || !isVisible()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the client area bounds of the parent if parent is an IEUIContainer and otherwise
	 * returns null
	 * @return
	 */
	default public GRect getParentClientBounds() {
		// Null when the parent is null or not an IEUIContainer.
		return getUIParent() instanceof IEUIContainer iCont ? iCont.getClientBounds() : null;
	}	

	/**
	 * Returns true if the propID shall be used to Create default label on component.
	 * When false, the label is defined based on other properties.
	 * @return
	 */
	public default boolean useCNPropID() {
		return true;
	}

}
