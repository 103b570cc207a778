/*
 * Layout manager installed on a calendar list, tying its children to ECalendarData. It names
 * ECalendarData as its data class, hands out that class's empty editor setup and creates that data
 * as the default. When asked to check a parent, it swaps any other layout data for a fresh
 * ECalendarData. Like the other calendar types, it holds a per-instance designer that clone()
 * rebuilds.
 */
package com.zaltenex.panel.prop.calendar;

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
import com.galvedor.prop.ui.calendar.CalendarLayout;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Calendar list layout manager.
 */
public class ECalendarLayout extends CalendarLayout implements IELayoutMgrSimpleDND<ECalendarData> {

	private UILayoutDesignerProp designer = new UILayoutDesignerProp(this);

	public ECalendarLayout() {
	}

	public ECalendarLayout(Atom name) {
		super(name);
	}

	@Override
	public Class<ECalendarData> getLayoutDataClass() {
		return ECalendarData.class;
	}

	@Override
	public UIDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup() {
		return ECalendarData.propertyEditorSetup;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUICalendarList;
	}

	@Override
	public String getCNDescriptionType() {
		return "Calendar list layout";
	}

	@Override
	public void checkReplaceLayoutData(ComplexOperation complexOperation, UIComp parent) {
		LayoutProp layout = parent.getLayout();
		// An existing ECalendarData is kept as is; anything else is replaced, including null,
		// which also fails the instanceof check. Removal comes before the add, so the parent does
		// not end up holding both layouts.
		if (!(layout instanceof ECalendarData)) {
			ECalendarData newLayout = new ECalendarData(Atom.LAYOUT);
			parent.removeProp2((IGProp) layout );
			parent.addProp2(newLayout);
		}
	}

	@Override
	public ECalendarLayout clone() {
		// The copied designer field still points at the original layout until it is replaced
		// below.
		ECalendarLayout myClone = (ECalendarLayout) super.clone();

		// the clone gets its own designer
		myClone.designer = new UILayoutDesignerProp(myClone);

		return myClone;
	}

	@Override
	public ECalendarData createDefaultLayoutProp(UIComp uiComp) {
		return new ECalendarData(uiComp);
	}

	/**
	 * Only the header line; the layout shows no property values in its tooltip.
	 */
	private static final List<TooltipItem> tooltipItems = List.of(
		  TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME
	);

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipItems;
	}

    @Override
    public Object[] getTransferProps() {
        return null;
    }

}
