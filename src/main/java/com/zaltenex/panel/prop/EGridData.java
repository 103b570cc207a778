/*
 * Editor-side grid layout data for one component: it lists the properties to transfer, checks the
 * component's grid settings, and builds the tree label and HTML table. It also supplies tooltip
 * rows, and default width and height taken from the component's bounds. verify first runs the base
 * class checks and alignment checks. If the component's container uses EGridLayout, it then adds
 * warnings about grab with same width or height, an error when the horizontal span overflows the
 * grid, and warnings about ignored content alignment. Size and min/max checks always run last.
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
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.GridData;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import java.util.List;

public class EGridData extends GridData implements IELayoutProp, IDefaultGUnitProvider
{
	public EGridData()
	{
		super();
	}

	public EGridData(Atom group)
	{
		super(group);
	}

	/**
	 * The parent argument is not used; the data is always created in the Atom.LAYOUT group.
	 */
	public EGridData(UIComp parent)
	{
		super(Atom.LAYOUT);
	}

	public EGridData(Atom group, GProp<?>[] properties) throws PropException
	{
		super(group, properties);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Grid data";
	}

	/**
	 * Plain entries are property names; some entries pair two names with '='. getTransferProps
	 * returns this same array to every caller, so changing it changes the result for all
	 * instances.
	 */
	static final String[] transferProps = new String[]{
		"spanX",
		"spanY",
		"alignX",
		"alignY",
		"cax=contX",
		"cay=contY",
		"grabX",
		"grabY",
		"grabOK",
		"cx=cxGrid",
		"cy=cyGrid",
		"cxMin",
		"cyMin",
		"cxMax",
		"cyMax",
		"assumeWidth",
		"assumeHeight"
	};
	@Override
	public Object[] getTransferProps()
	{
		return transferProps;
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		// If the base verification fails, nothing else is checked and false is returned; otherwise
		// the method returns true and reports problems only through the verification object.
		if (super.verify(verification) == false)
			return false;

		// The parent is assumed to be a UIComp; any other parent type throws ClassCastException
		// here.
		UIComp parent = (UIComp) getParent();

		verifyAlignX(parent, verification);
		verifyAlignY(parent, verification);

		UIContainer parentContainer = parent.getUIParent();
		// The grid checks below need both a container and an EGridLayout manager; without them the
		// method goes straight to the size checks.
		if (parentContainer != null)
		{
			LayoutMgr layoutMgr = parentContainer.getLayoutMgr();

		if (layoutMgr instanceof EGridLayout)
		{
		EGridLayout gridLayout = (EGridLayout) layoutMgr;

		BoolProp grabXProp = getProp("grabX", BoolProp.class);
		// sameWidth counts as false when it is not set, so the warning needs an explicit sameWidth
		// together with grabX set to true.
		if (layoutMgr.getBool("sameWidth", false) && grabXProp != null && grabXProp.getBool())
			verification.add(new PropVerificationError("gd.grabX", PropVerificationError.Severity.WARNING,
				"Grid data", grabXProp, "Grab remaining horizontal space used together with same column width", new String[0]));

		BoolProp grabYProp = getProp("grabY", BoolProp.class);
		if (layoutMgr.getBool("sameHeight", false) && grabYProp != null && grabYProp.getBool())
			verification.add(new PropVerificationError("gd.grabY", PropVerificationError.Severity.WARNING,
				"Grid data", grabYProp, "Grab remaining vertical space used together with same column height", new String[0]));

		// The grid stores each component's property index plus one; a component at index 2 appears
		// as the value 3.
		check_span:
		{
			int index = parent.getPropIndex() + 1;
			EGridLayout.Grid grid = gridLayout.getGrid();
			int x = 0;

			// The scan goes row by row, left to right, and break row leaves both loops at the
			// first cell holding the value, so the span is measured from that cell's column.
			row:
			for (int[] row : grid.grid)
			{
				// x counts columns from 0 within the current row, so it is reset for each row.
				x = 0;
				for (int value : row)
				{
					if (value == index)
					{
						// Found us

						IntProp spanXProp = getProp("spanX", IntProp.class);
						if (spanXProp != null)
						{
							int spanX = spanXProp.getInt();
							// For example, at column x = 3 with spanX = 2 in a 4-column grid, 3 +
							// 2 = 5 > 4 and an error is added; spanX = 1 gives 4, which fits.
							if (x + spanX > grid.columnCount)
								verification.add(new PropVerificationError("gd.spanX", PropVerificationError.Severity.ERROR, "Grid data", spanXProp,
									"Horizontal span value (" + spanX + ") is too large for grid", new String[0]));
						}

						break row;
					}
					x++;
				}
			}
		}

		// Horizontal align content
		check_ax:
		{
			// The warning needs three things together: an explicit content alignment, no cx
			// property, and alignX equal to ALIGN_LEFT_ABSORB, which the message treats as filled.
			IntProp axProp = getProp("cax", IntProp.class);
			if (axProp != null)
			{
				int ax = axProp.getInt();
				if (ax != ALIGN_INHERIT)
				{
					// Any explicit alignment

					UnitProp cxProp = getProp("cx", UnitProp.class);
					// Check width
					if (cxProp == null)
					{
						// No width horizontally

						IntProp alignXProp = getAlignPropX();
						if (alignXProp != null)
						{
							if (alignXProp.getInt() == ALIGN_LEFT_ABSORB)
							{
								// Filled horizontally

								verification.add(new PropVerificationError("gd.contX", PropVerificationError.Severity.WARNING, "Grid data", axProp,
									"Content alignment is ignored when width is not set and horizontally filled. Width is implicit 100%.", new String[0]));
							}
						}
					}
				}
			}
		}

		// Vertical align content
		check_ay:
		{
			// Vertical counterpart of the check above: an explicit cay, no cy property, and alignY
			// equal to ALIGN_LEFT_ABSORB.
			IntProp ayProp = getProp("cay", IntProp.class);
			if (ayProp != null)
			{
				int ay = ayProp.getInt();
				if (ay != ALIGN_INHERIT)
				{
					// Any explicit alignment

					UnitProp cyProp = getProp("cy", UnitProp.class);
					// Check height
					if (cyProp == null)
					{
						// No height vertically

						IntProp alignYProp = getAlignPropY();
						if (alignYProp != null)
						{
							if (alignYProp.getInt() == ALIGN_LEFT_ABSORB)
							{
								// Filled vertically

							verification.add(new PropVerificationError("gd.contY", PropVerificationError.Severity.WARNING, "Grid data", ayProp,
								"Content alignment is ignored when height is not set and horizontally filled. Height is implicit 100%.", new String[0]));
							}
						}
					}
				}
			}
		}

		} // End instanceof
		} // End has parent container

		// Runs for every component that reaches this point, whatever layout its container uses.
		verifySizeAndMinMax(verification);

		return true;
	}

	@Override
	public String getGroupText(PropCnr[] cnrs, StringBuilder treeHtml, boolean[] html)
	{
		Object widthValue = PropHelper.getPropsValue(cnrs, Atom.get("cx"));
		Object heightValue = PropHelper.getPropsValue(cnrs, Atom.get("cy"));

		Object alignXValue = PropHelper.getPropsValue(cnrs, Atom.get("alignX"));
		Object alignYValue = PropHelper.getPropsValue(cnrs, Atom.get("alignY"));
		Object spanXValue = PropHelper.getPropsValue(cnrs, Atom.get("spanX"));
		Object spanYValue = PropHelper.getPropsValue(cnrs, Atom.get("spanY"));

		// Sets the html flag every time, whatever the values are.
		html[0] = true;
		treeHtml.append("<u><b>Grid layout:</b></u><br><table>");

		// Width and height always lead the label, even when they are null; span and alignment
		// parts are appended only when present. An example label is "<width>, <height>, H=2,
		// <align>".
		String toReturn = LayoutDataFormatter.format(widthValue) + ", " + LayoutDataFormatter.format(heightValue);

		if (widthValue != null)
			treeHtml.append("<tr><td>Width</td><td>").append(LayoutDataFormatter.format(widthValue)).append("</td></tr>");
		if (heightValue != null)
			treeHtml.append("<tr><td>Height</td><td>").append(LayoutDataFormatter.format(heightValue)).append("</td></tr>");

		if (spanXValue != null)
		{
			toReturn += ", H=" + LayoutDataFormatter.format(spanXValue);
			treeHtml.append("<tr><td>Horizontal span</td><td>").append(LayoutDataFormatter.format(spanXValue)).append("</td></tr>");
		}
		if (spanYValue != null)
		{
			toReturn += ", V=" + LayoutDataFormatter.format(spanYValue);
			treeHtml.append("<tr><td>Vertical span</td><td>").append(LayoutDataFormatter.format(spanYValue)).append("</td></tr>");
		}

		// Alignment is shown only for Integer values that getAlignXString maps to a non-null text.
		if (alignXValue instanceof Integer)
		{
			String s = getAlignXString(((Integer) alignXValue).intValue());
			if (s != null)
			{
				toReturn += ", " + s;
				treeHtml.append("<tr><td>Align horizontal</td><td>" + s + "</td></tr>");
			}
		}
		if (alignYValue instanceof Integer)
		{
			String s = getAlignYString(((Integer) alignYValue).intValue());
			if (s != null)
			{
				toReturn += ", " + s;
				treeHtml.append("<tr><td>Align vertical</td><td>" + s + "</td></tr>");
			}
		}

		treeHtml.append("</table>");
		return toReturn;
	}

	/**
	 * An immutable list shared by all instances; SPACER_4PX entries split the rows into
	 * span/align, grab, size, min/max and assumed groups.
	 */
	private static final List<TooltipItem> tooltipList = List.of
	(
		TooltipItem.newNormal("Horizontal span", "spanX"),
		TooltipItem.newNormal("Vertical span", "spanY"),
		TooltipItem.newIntIndex("Horizontal align", "alignX", ALIGN_X),
		TooltipItem.newIntIndex("Vertical align", "alignY", ALIGN_Y),
		TooltipItem.newNormal("Horizontal align content", "cax", (cnr, prop, value) -> {
			if (value instanceof Integer)
			{
				int i = ((Integer) value).intValue();
				String s;
				// Maps the content alignment constants to names; any other integer shows as
				// "UNKNOWN (n)", and a non-Integer value returns null.
				switch (i)
				{
				case ALIGN_INHERIT:
					s = "inherit";
					break;
				case ALIGN_LEFT_ABSORB:
					s = "left";
					break;
				case ALIGN_CENTER:
					s = "center";
					break;
				case ALIGN_RIGHT:
					s = "right";
					break;
				default:
					s = "UNKNOWN (" + i + ")";
					break;
				}
				return s;
			}
			return null;
		}),
		TooltipItem.newNormal("Vertical align content", "cay", (cnr, prop, value) -> {
			if (value instanceof Integer)
			{
				int i = ((Integer) value).intValue();
				String s;
				// The vertical mapping uses bottom/center/top in place of left/center/right, and
				// falls back to "UNKNOWN (n)" the same way.
				switch (i)
				{
				case ALIGN_INHERIT:
					s = "inherit";
					break;
				case ALIGN_BOTTOM:
					s = "bottom";
					break;
				case ALIGN_CENTER:
					s = "center";
					break;
				case ALIGN_TOP:
					s = "top";
					break;
				default:
					s = "UNKNOWN (" + i + ")";
					break;
				}
				return s;
			}
			return null;
		}),

		TooltipItem.SPACER_4PX,

		TooltipItem.newNormal("Grab remaining horizontal", "grabX"),
		TooltipItem.newNormal("Grab remaining vertical", "grabY"),
		TooltipItem.newNormal("Assume valid grab", "grabOK"),

		TooltipItem.SPACER_4PX,

		TooltipItem.newNormal("Width", "cx"),
		TooltipItem.newNormal("Height", "cy"),

		TooltipItem.SPACER_4PX,

		TooltipItem.newNormal("Minimum width", "cxMin"),
		TooltipItem.newNormal("Minimum height", "cyMin"),
		TooltipItem.newNormal("Maximum width", "cxMax"),
		TooltipItem.newNormal("Maximum height", "cyMax"),

		TooltipItem.SPACER_4PX,

		TooltipItem.newBool("Assumed width", "assumeWidth"),
		TooltipItem.newBool("Assumed height", "assumeHeight")
	);

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipList;
	}

	@Override
	public GUnit getDefaultValue(Atom propAtom, GUnit def)
	{
		// Only cx and cy get a default from the bounds. Every other atom returns def unchanged,
		// and so do cx and cy when the parent is not an IEUICompCommon or has no bounds.
		switch (propAtom.getAtomName())
		{
		case "cx":
		case "cy":
			Object cnr = getParent();
			if (cnr instanceof IEUICompCommon)
			{
				IEUICompCommon comp = (IEUICompCommon) cnr;
				GRect bounds = comp.getBounds();
				if (bounds != null)
				{
					int where = 0;
					// With bounds 120 wide and 30 high, cx yields GUnit(120) and cy yields
					// GUnit(30).
					if (propAtom.getAtomName().equals("cx"))
						where = bounds.getCX();
					else
						where = bounds.getCY();
					def = new GUnit(where);
				}
			}
			break;
		}

		return def;
	}

}
