/*
 * Groups the end-point session nodes under one read-only tree node in the server monitor. The
 * label and the tooltip both show how many EditorEndPointPropCnr children it currently holds,
 * counted fresh on each call. Icon, text and category are otherwise fixed.
 */
package com.zaltenex.server.monitor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.tooltip.ITooltipStringFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.PropCnr;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class EditorEndPointsPropCnr extends EditorInfoPropCnr
{
	public static class Setup implements IPropCnrEditorProperties
	{
        private static final Object[] emptyArgs = new Object[0];
        private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupServerMonitor, emptyArgs);

		@Override
		public PropCnrEditorProperties getEditProperties(PropCnr propCnr)
		{
			return editProperties;
		}
	}

    /**
     * The tooltip's count is computed from the container's current children each time it is shown,
     * not from a stored property.
     */
    private static final List<TooltipItem> tooltipItems = List.of(
        TooltipItem.HEADER_IMAGE_DESCR_TYPE,
        TooltipItem.SEPARATOR,
        TooltipItem.newNormal("Session count", (ITooltipStringFormatter) (cnr, prop, icnr) -> Integer.toString(cnr.getProps(EditorEndPointPropCnr.class).length))
    );

    @Override
    public List<TooltipItem> getTooltipPropertyList()
    {
        return tooltipItems;
    }

	@Override
	public int getCNCategory()
	{
		// Category 2 matches the device session node, so these sibling nodes share one sort group.
		return 2;
	}

	@Override
	public Image getCNImage()
	{
		return ApplicationUI.getInstance().getImage("end_points.gif");
	}

	@Override
	public String getCNText()
	{
		return "End-point sessions";
	}

    @Override
    public StyledString getCNStyledText()
    {
    	StyledString cnStyledText = new StyledString("End-point sessions");
		// The counter is always shown, even as "(0)" when there are no end-point children.
		EditorEndPointPropCnr[] endPoints = getProps(EditorEndPointPropCnr.class);
		cnStyledText.append("   (" + endPoints.length + ")", StyledString.COUNTER_STYLER);
    	return cnStyledText;
    }

	@Override
	public String getCNDescriptionType()
	{
		return "End-point sessions";
	}

	@Override
	public boolean canEditProperties()
	{
		// The node and its counts are read-only monitor data.
		return false;
	}
}
