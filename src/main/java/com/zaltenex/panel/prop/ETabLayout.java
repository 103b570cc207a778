/*
 * Tab layout manager for the editor: it declares ETabData as its per-child layout data and
 * supplies a designer bound to itself. When a child lacks tab data, it swaps in a new ETabData
 * carrying a default "Title" string, either directly on the component or through a
 * ComplexOperation.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.TabLayout;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Prop editor tab lay manager.
 */
public class ETabLayout extends TabLayout implements IELayoutMgrSimpleDND<ETabData> {

	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);

	public ETabLayout() {
	}
	
	public ETabLayout(Atom id) {
		super(id);
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	
	@Override
	public Class<ETabData> getLayoutDataClass() {
		return ETabData.class;
	}
	
	@Override
	public UILayoutDesignerProp getDesigner() {
		return designer;
	}
	
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public Object[] getTransferProps() {
		return null;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}

	
	/**
	 * Hands the editor ETabData's transferProps array itself, so a change to that array also
	 * changes what ETabData.getTransferProps returns.
	 */
	@Override
	public Object[] getPropertyEditorLayoutDataSetup() {
		return ETabData.transferProps;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUITabLayout;
	}

	@Override
	public String getCNDescriptionType() {
		return "Tab layout";
	}

	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public ETabLayout clone() {
		ETabLayout clone = (ETabLayout) super.clone();
		// The copy gets a designer bound to itself instead of the one held by the instance it was
		// cloned from.
		clone.designer = new UILayoutDesignerProp(clone);
		return clone;
	}

	@Override
	public ETabData createDefaultLayoutProp(UIComp owner) {
		return new ETabData(owner);
	}

	@Override
	public void checkReplaceLayoutData(ComplexOperation op, UIComp comp) {
		LayoutProp layoutProp = comp.getLayout();
		// instanceof is false for null too, so a component with no layout data also gets a fresh
		// ETabData; a component that already has ETabData is left unchanged.
		if (!(layoutProp instanceof ETabData)) {
			// replace or create the layout data
			ETabData newLayoutProp = new ETabData(Atom.LAYOUT);
			newLayoutProp.addProp2(new KStringProp(Atom.get("title"), "Title"));

			// With no operation the component is edited at once; otherwise the removal and the
			// addition are recorded through op, in that order.
			if (op == null) {
				comp.removeProp2(layoutProp);
				comp.addProp2(newLayoutProp);
			} else {
				op.removeProp(layoutProp);
				op.addProp(comp, newLayoutProp);
			}
		}
	}
}
