/*
 * Holds where a child sits in a border layout (region, size, resize limits and alignment) and
 * turns that into summaries, defaults, verification reports and tooltips. getGroupText builds a
 * short comma-separated summary and an HTML detail table from the values found across the given
 * containers. describeRegion and the tooltip formatter both map numeric region codes to names.
 * getDefaultValue takes width and height from the parent component's bounds. verify checks the
 * props against the region and against the component's sizing needs.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.editor.IDefaultGUnitProvider;
import com.zaltenex.prop.group.LayoutDataFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.BorderData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

/**
 * Editor border layout data.
 * Region codes: 8 top, 2 bottom, 4 left, 6 right, 5 center, 44 leading, 66 trailing.
 */
public class EBorderData extends BorderData implements IELayoutProp, IDefaultGUnitProvider
{
	/**
	 * EBorderLayout also returns this array as its property-editor setup, so a change here affects
	 * both copy-paste and the property editor.
	 */
	static final String[] transferPropNames = new String[] { "region", "resize", "minSize", "maxSize", "cx", "cy", "assumeWidth", "assumeHeight", "alignX", "alignY" };

	public EBorderData()
	{
	}

	public EBorderData(Atom name)
	{
		super(name);
	}

	public EBorderData(UIComp comp)
	{
		super(Atom.LAYOUT);
	}

	public EBorderData(Atom name, GProp<?>[] props) throws PropException
	{
		super(name, props);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Border data";
	}

	@Override
	public String getGroupText(PropCnr[] groupPropContainers, StringBuilder detail, boolean[] html)
	{
		// text gathers the short summary and detail gathers the HTML rows, and only non-null
		// values produce a row. Example: region 2 with resize true gives the summary "bottom,
		// resize".
		String text = "";
		Object regionObj = PropHelper.getPropsValue(groupPropContainers, Atom.get("region"));
		Object resizableObj = PropHelper.getPropsValue(groupPropContainers, Atom.get("resize"));
		Object minSizeObj = PropHelper.getPropsValue(groupPropContainers, Atom.get("minSize"));
		Object maxmSizeObj = PropHelper.getPropsValue(groupPropContainers, Atom.get("maxSize"));
		Object cxObj = PropHelper.getPropsValue(groupPropContainers, Atom.get("cx"));
		Object cyObj = PropHelper.getPropsValue(groupPropContainers, Atom.get("cy"));
		Object alignXObj = PropHelper.getPropsValue(groupPropContainers, Atom.get("alignX"));
		Object alignYObj = PropHelper.getPropsValue(groupPropContainers, Atom.get("alignY"));

		// The detail text is always built as an HTML table, so it is flagged as HTML.
		html[0] = true;

		detail.append("<u><b>Border layout:</b></u><br>");
		detail.append("<table>");

		// If no region code is recognized, the summary reads "default top" and no region row is
		// written. This matches the default of 8 that verify uses.
		String rgn = describeRegion(regionObj);
		if (rgn != null)
		{
			text = rgn;
			detail.append("<tr><td>Region</td><td>").append(rgn).append("</td></tr>");
		}
		else
			text = "default top";

		if (cxObj != null)
			detail.append("<tr><td>Width</td><td>").append(LayoutDataFormatter.format(cxObj)).append("</td></tr>");
		if (cyObj != null)
			detail.append("<tr><td>Height</td><td>").append(LayoutDataFormatter.format(cyObj)).append("</td></tr>");

		if (minSizeObj != null)
			detail.append("<tr><td>Min-size</td><td>").append(LayoutDataFormatter.format(minSizeObj)).append("</td></tr>");
		if (maxmSizeObj != null)
			detail.append("<tr><td>Max-size</td><td>").append(LayoutDataFormatter.format(maxmSizeObj)).append("</td></tr>");

		// Alignment is added only when the value is an Integer and getAlignXString or
		// getAlignYString maps it to text. Otherwise it adds nothing.
		if (alignXObj instanceof Integer)
		{
			int alignX = (Integer) alignXObj;
			String text0 = getAlignXString(alignX);
			if (text0 != null)
			{
				if (!text.isEmpty())
					text += ", ";
				text += text0;

				detail.append("<tr><td>Align horizontal</td><td>" + text0 + "</td></tr>");
			}
		}

		if (alignYObj instanceof Integer)
		{
			int alignY = (Integer) alignYObj;
			String text0 = getAlignYString(alignY);
			if (text0 != null)
			{
				if (!text.isEmpty())
					text += ", ";
				text += text0;

				detail.append("<tr><td>Align vertical</td><td>" + text0 + "</td></tr>");
			}
		}

		// The table is closed before the resizable note, so "Resizable" appears as a plain line
		// after the table rather than as a row.
		detail.append("</table>");
		// Only a Boolean true counts here. A null or any other value leaves the resize part out.
		if (Boolean.TRUE.equals(resizableObj))
		{
			if (!text.isEmpty())
				text += ", ";
			text += "resize";
			detail.append("\nResizable");
		}

		return text;
	}

	private String describeRegion(Object regionObj)
	{
		// Returns null for input that is not an Integer or for a code with no case. Callers treat
		// null as having no region.
		if (regionObj instanceof Integer)
		{
			int region = ((Integer) regionObj).intValue();
			switch (region)
			{
				case 8:
					return "top";

				case 2:
					return "bottom";

				case 5:
					return "center";

				case 44:
					return "leading";

				case 66:
					return "trailing";

				case 4:
					return "left";

				case 6:
					return "right";
			}
		}
		return null;
	}

	@Override
	public GUnit getDefaultValue(Atom propName, GUnit gu)
	{
		// Only cx and cy get a computed default, and any other name returns gu unchanged. Example:
		// parent bounds 120 wide and 40 high give GUnit(120) for cx and GUnit(40) for cy. With no
		// bounds, or a parent that is not an IEUICompCommon, the passed gu is kept.
		String name = propName.getAtomName();
		switch (name)
		{
			case "cx":
			case "cy":
			{
				if (getParent() instanceof IEUICompCommon)
				{
					IEUICompCommon eComp = (IEUICompCommon) getParent();
					GRect bounds = eComp.getBounds();
					if (bounds != null)
					{
						int v = name.equals("cx") ? bounds.getCX() : bounds.getCY();
						gu = new GUnit(v);
					}
				}
			}
			break;
		}
		return gu;
	}

	/**
	 * Props of this container that should be copied while copy-pasting container. Null - no filter, all props are copied.
	 */
	@Override
	public Object[] getTransferProps()
	{
		return transferPropNames;
	}

	@Override
	public boolean verify(PropVerification report)
	{
		// A failing superclass check stops the remaining checks. Past that point the method always
		// returns true and reports problems only through report.
		if (!super.verify(report))
			return false;

		// The parent component supplies the sizing rules (mustHaveWidth, hasImplicitWidth) and the
		// pixel conversion used below.
		UIComp comp = (UIComp) getParent();
		verifyAlignX(comp, report);
		verifyAlignY(comp, report);

		// A missing region counts as top (8), the same default that getGroupText reports.
		int region = getInt("region", 8);

		/* Verify that width is not defined when not relevant */
		if (region == 2 || region == 5 || region == 8)
		{
			// An explicit cx for the top, bottom or center region is only a warning, and it offers
			// DeleteProperty. The height check below does the same for the left, right, leading,
			// trailing and center regions.
			UnitProp widthProp = getProp("cx", UnitProp.class);
			if (widthProp != null)
				report.add(new PropVerificationError("width", PropVerificationError.Severity.WARNING, "Width", widthProp, "Width should not be defined for " + describeRegion(region)
						+ " region", "DeleteProperty"));
		}

		/* Verify that height is not defined when not relevant */
		if (region == 4 || region == 44 || region == 5 || region == 6 || region == 66)
		{
			UnitProp heightProp = getProp("cy", UnitProp.class);
			if (heightProp != null)
				report.add(new PropVerificationError("height", PropVerificationError.Severity.WARNING, "Height", heightProp, "Height should not be defined for "
						+ describeRegion(region) + " region", "DeleteProperty"));
		}

		/* When a non center region, component should fill provided width and/or height */
		if (region != 5)
		{
			/* Verify that width is defined when needed and different from zero */
			if (comp.mustHaveWidth() && !comp.hasImplicitWidth())
			{
				// A missing cx is reported against this layout data, while a zero unit is reported
				// against the cx prop itself. Components with an implicit width skip the check.
				UnitProp widthProp = getProp("cx", UnitProp.class);
				if (widthProp == null)
					report.add(new PropVerificationError(this, "cx", PropVerificationError.Severity.WARNING, "Width", "Width must be defined for the component"));
				else if (widthProp.getUnit() != null && widthProp.getUnit().isZero())
					report.add(new PropVerificationError("width0", PropVerificationError.Severity.WARNING, "Width", widthProp, "Width cannot be zero for the component"));
			}

			/* Verify that height is defined when needed and different from zero */
			if (comp.mustHaveHeight() && !comp.hasImplicitHeight())
			{
				UnitProp heightProp = getProp("cy", UnitProp.class);
				if (heightProp == null)
					report.add(new PropVerificationError(this, "cy", PropVerificationError.Severity.WARNING, "Height", "Height must be defined for the component"));
				else if (heightProp.getUnit() != null && heightProp.getUnit().isZero())
					report.add(new PropVerificationError("height0", PropVerificationError.Severity.WARNING, "Height", heightProp, "Height cannot be zero for the component"));
			}
		}

		// A missing resize prop counts as not resizable, so any minimum or maximum size present is
		// flagged for deletion.
		BoolProp resizableProp = getProp("resize", BoolProp.class);
		UnitProp minResizeProp = getProp("minSize", UnitProp.class);
		UnitProp maxResizeProp = getProp("maxSize", UnitProp.class);

		/* Verify if resizable, with not conflicting min/max limit */
		if (resizableProp == null || !resizableProp.getBool(false))
		{
			if (minResizeProp != null)
				report.add(new PropVerificationError("minSize", PropVerificationError.Severity.WARNING, "Minimum size", minResizeProp, "Non-resizable element should not have minimum size",
						"DeleteProperty"));
			if (maxResizeProp != null)
				report.add(new PropVerificationError("maxSize", PropVerificationError.Severity.WARNING, "Maximum size", maxResizeProp, "Non-resizable element should not have maximum size",
						"DeleteProperty"));
		}
		else
		{
			// With resize on, the center region gets a warning. For other regions the limits are
			// compared only when both props and both units exist, and a missing limit produces no
			// report.
			if (region == 5)
				report.add(new PropVerificationError("no.resize", PropVerificationError.Severity.WARNING, "Resizable", resizableProp, "Center component cannot be resized", "DeleteProperty"));
			else if (minResizeProp == null || maxResizeProp == null)
				;
			else
			{
				GUnit minSize = minResizeProp.getUnit();
				GUnit maxSize = maxResizeProp.getUnit();
				if (minSize != null && maxSize != null)
				{
					// isVert is false only for top (8) and bottom (2). It is passed to
					// getPixelValue for both limits, so they convert the same way.
					boolean isVert = region != 8 && region != 2;
					double minSizeV = minSize.getPixelValue(comp, isVert);
					double maxSizeV = maxSize.getPixelValue(comp, isVert);
					// A NaN conversion on either side skips the comparison. Example: a minimum of
					// 200 px and a maximum of 150 px gives an ERROR.
					if (!Double.isNaN(minSizeV) && !Double.isNaN(maxSizeV))
					{
						if (minSizeV > maxSizeV)
							report.add(new PropVerificationError("minMax", PropVerificationError.Severity.ERROR, "Minimum size", minResizeProp, "Minimum size limit is larger that maximum size limit",
									"DeleteProperty"));
					}
				}
			}
		}
		return true;
	}

	/**
	 * This list is static and shared by all instances. The region formatter falls back to "UNKNOWN
	 * (n)" for unlisted codes, whereas describeRegion returns null for them.
	 */
	private static final List<TooltipItem> tooltipItems = List.of(TooltipItem.newNormal("Region", "region", (cnr, prop, val) -> {
		if (val instanceof Integer)
		{
			String regionText;
			switch ((Integer) val)
			{
				case 2:
					regionText = "bottom";
				break;

				case 5:
					regionText = "center";
				break;

				case 44:
					regionText = "leading";
				break;

				case 4:
					regionText = "left";
				break;

				case 6:
					regionText = "right";
				break;

				case 8:
					regionText = "top";
				break;

				case 66:
					regionText = "trailing";
				break;

				default:
					regionText = "UNKNOWN (" + val + ")";
				break;
			}
			return regionText;
		}
		return null;
	}), TooltipItem.newNormal("Resizable", "resize"), TooltipItem.SPACER_4PX, TooltipItem.newNormal("Width", "cx"), TooltipItem.newNormal("Height", "cy"),
			TooltipItem.newNormal("Minimum size", "minSize"), TooltipItem.newNormal("Maximum size", "maxSize"), TooltipItem.SPACER_4PX,
			TooltipItem.newIntIndex("Horizontal align", "alignX", ALIGN_X), TooltipItem.newIntIndex("Vertical align", "alignY", ALIGN_Y), TooltipItem.SPACER_4PX,
			TooltipItem.newNormal("Assumed width", "assumeWidth"), TooltipItem.newNormal("Assumed height", "assumeHeight"));

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipItems;
	}
}
