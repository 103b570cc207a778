/*
 * Map layout manager for the editor. It declares EMapData as its layout-data type and makes sure
 * components placed under it carry EMapData. checkReplaceLayoutData swaps a component's foreign
 * layout prop for a fresh EMapData, and createDefaultLayoutProp builds one for a container. Each
 * instance owns a designer bound to itself, and that designer is rebuilt on clone.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.prop.IELayoutMgrSimpleDND;
import com.zaltenex.panel.prop.UIDesignerProp;
import com.zaltenex.panel.prop.UILayoutDesignerProp;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.map.MapLayout;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EMapLayout extends MapLayout implements IELayoutMgrSimpleDND<EMapData> {
	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);
	
	/**
	 * Dummy constructor
	 */
	public EMapLayout() {
	}

	public EMapLayout(Atom name) {
		super(name);
	}

	@Override
	public Class<EMapData> getLayoutDataClass() {
		return EMapData.class;
	}

	@Override
	public UIDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup() {
		return EMapData.noSetup;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIMap;
	}

	@Override
	public String getCNDescriptionType() {
		return "Map layout";
	}
	
	@Override
	public void checkReplaceLayoutData(ComplexOperation operation, UIComp comp) {
		LayoutProp oldLayoutProp = comp.getLayout();
		// Only a layout prop that is not already EMapData is replaced, so an existing EMapData
		// keeps its current values.
		if(!(oldLayoutProp instanceof EMapData)) {
			EMapData mapData = new EMapData(Atom.LAYOUT);
			comp.removeProp2((IGProp)oldLayoutProp);
			comp.addProp2(mapData);
		}
	}

	@Override
	public EMapLayout clone() {
		EMapLayout mapLayout = (EMapLayout)super.clone();
		// The copy gets its own designer bound to it rather than the one built around the original
		// layout.
		mapLayout.designer = new UILayoutDesignerProp(mapLayout);

		return mapLayout;
	}

	@Override
	public EMapData createDefaultLayoutProp(UIComp container) {
		// The container is handed on, but the EMapData constructor names the result Atom.LAYOUT
		// either way.
		return new EMapData(container);
	}

	@Override
	public Object[] getTransferProps() {
		return null;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return null;
	}
}
