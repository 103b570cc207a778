/*
 * Per-child flexbox layout data for the designer. It declares the editor setup that pairs short
 * property names with editor keys, and it checks alignment and sizes when verified. It builds a
 * short one-line summary and an HTML table tooltip from a selection of property containers.
 * Default cx and cy come from the current bounds of the owning component, so a value that is not
 * set falls back to the component's present size.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.editor.IDefaultGUnitProvider;
import com.zaltenex.prop.group.LayoutDataFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.FlexData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EFlexData extends FlexData implements IELayoutProp, IDefaultGUnitProvider
{
	/**
	 * An entry of the form name=key pairs a property name, as read in getGroupText, with a second
	 * key. The same array is the editor setup returned by EFlexLayout and also the transferable
	 * property list.
	 */
	static final String[] setup =
	{
		"grow=flexGrow", "shrink=flexShrink", "basis=flexBasis", "order=flexOrder", "align=flexAlignSelf", "alignX", "alignY","cx=cxGrid", "cy=cyGrid",
		"cxMin", "cyMin", "cxMax", "cyMax", "assumeWidth", "assumeHeight"
	};

	/**
	 * Indexed by the integer align value: 0 is auto and 5 is baseline. Values outside 0..5 are
	 * left out of the group text.
	 */
	private static final String[] alignNames =
	{
		"auto", "stretch", "center", "flex-start", "flex-end", "baseline"
	};
	private static final List<TooltipItem> tooltipList = List.of(
		TooltipItem.newNormal( "Grow", "grow" ),
		TooltipItem.newNormal( "Shrink", "shrink" ),
		TooltipItem.newNormal( "Length or basis", "basis" ),
		TooltipItem.newNormal( "Order", "order" ),
		TooltipItem.newIntIndex( "Flex-align", "align", alignNames ),
		TooltipItem.SPACER_4PX,
		TooltipItem.newIntIndex( "Horizontal align", "alignX", ALIGN_X ),
		TooltipItem.newIntIndex( "Vertical align", "alignY", ALIGN_Y ),
		TooltipItem.SPACER_4PX,
		TooltipItem.newNormal( "Width", "cx" ),
		TooltipItem.newNormal( "Height", "cy" ),
		TooltipItem.SPACER_4PX,
		TooltipItem.newNormal( "Minimum width", "cxMin" ),
		TooltipItem.newNormal( "Minimum height", "cyMin" ),
		TooltipItem.newNormal( "Maximum width", "cxMax" ),
		TooltipItem.newNormal( "Maximum height", "cyMax" ) );

	public EFlexData()
	{}

	public EFlexData( Atom name )
	{
		super( name );
	}

	/**
	 * The component is not used; the data is always named with the layout atom, the same as when
	 * EFlexLayout creates default data.
	 */
	public EFlexData( UIComp comp )
	{
		super( Atom.LAYOUT );
	}

	public EFlexData( Atom name, GProp<?>[] props ) throws PropException
	{
		super( name, props );
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Flexbox data";
	}

	@Override
	public Object[] getTransferProps()
	{
		return EFlexData.setup;
	}

	@Override
	public boolean verify( PropVerification verification )
	{
		// A failing base check returns false here. Otherwise the alignment and size checks report
		// through verification, and their outcome does not change the returned true.
		if( !super.verify( verification ) )
			return false;

		// The cast requires the parent to be a UIComp; any other parent type throws
		// ClassCastException.
		UIComp parent = (UIComp)getParent();

		// Verify alignX and alignY
		verifyAlignX( parent, verification );
		verifyAlignY( parent, verification );

		// Verify cx, cy, cxMin, cxMax, cyMin, cyMax
		verifySizeAndMinMax( verification );
		return true;
	}

	@Override
	public String getGroupText( PropCnr[] props, StringBuilder tooltip, boolean[] html )
	{
		// Values are read from all selected containers through PropHelper, and the checks below
		// treat null as not set.
		Object cx = PropHelper.getPropsValue( props, Atom.get( "cx" ) );
		Object cy = PropHelper.getPropsValue( props, Atom.get( "cy" ) );
		Object alignX = PropHelper.getPropsValue( props, Atom.get( "alignX" ) );
		Object alignY = PropHelper.getPropsValue( props, Atom.get( "alignY" ) );
		Object grow = PropHelper.getPropsValue( props, Atom.get( "grow" ) );
		Object shrink = PropHelper.getPropsValue( props, Atom.get( "shrink" ) );
		Object basis = PropHelper.getPropsValue( props, Atom.get( "basis" ) );
		Object order = PropHelper.getPropsValue( props, Atom.get( "order" ) );
		Object align = PropHelper.getPropsValue( props, Atom.get( "align" ) );

		// The tooltip is always built as an HTML table, so it is flagged as HTML.
		html[0] = true;

		tooltip.append( "<u><b>Grid layout:</b></u><br><table>" );

		// CX and CY
		String buffer = LayoutDataFormatter.format( cx ) + ", " + LayoutDataFormatter.format( cy );

		// Example: align 2 adds ", center" to the summary and a Flex-align row to the tooltip. A
		// non-Integer value, or an out-of-range one such as 6, adds nothing.
		int alignIndex = align instanceof Integer ? (Integer)align : -1;
		if( alignIndex >= 0 && alignIndex < alignNames.length )
		{
			buffer += ", " + alignNames[alignIndex];
			tooltip.append( "<tr><td>Flex-align</td><td>" ).append( alignNames[alignIndex] ).append( "</td></tr>" );
		}

		if( grow != null )
		{
			// The short tags keep the summary compact: G is grow, S shrink, L basis and O order,
			// each followed by the formatted value.
			buffer += ", G=" + LayoutDataFormatter.format( grow );
			tooltip.append( "<tr><td>Grow</td><td>" ).append( LayoutDataFormatter.format( grow ) ).append( "</td></tr>" );
		}

		if( shrink != null )
		{
			buffer += ", S=" + LayoutDataFormatter.format( shrink );
			tooltip.append( "<tr><td>Shrink</td><td>" ).append( LayoutDataFormatter.format( shrink ) ).append( "</td></tr>" );
		}

		if( basis != null )
		{
			buffer += ", L=" + LayoutDataFormatter.format( basis );
			tooltip.append( "<tr><td>Length</td><td>" ).append( LayoutDataFormatter.format( basis ) ).append( "</td></tr>" );
		}

		if( order != null )
		{
			buffer += ", O=" + LayoutDataFormatter.format( order );
			tooltip.append( "<tr><td>Order</td><td>" ).append( LayoutDataFormatter.format( order ) ).append( "</td></tr>" );
		}

		// The alignment labels come from the inherited lookup, and a null label means nothing is
		// appended for that axis.
		if( alignX instanceof Integer )
		{
			String alignXStr = getAlignXString( (Integer)alignX );
			if( alignXStr != null )
			{
				buffer += ", " + alignXStr;
				tooltip.append( "<tr><td>Align horizontal</td><td>" + alignXStr + "</td></tr>" );
			}
		}

		if( alignY instanceof Integer )
		{
			String alignYStr = getAlignYString( (Integer)alignY );
			if( alignYStr != null )
			{
				buffer += ", " + alignYStr;
				tooltip.append( "<tr><td>Align vertical</td><td>" + alignYStr + "</td></tr>" );
			}
		}
		// The table is closed even when no rows were added.
		tooltip.append( "</table>" );
		// The summary always begins with the formatted cx and cy pair.
		return buffer;
	}

	@Override
	public GUnit getDefaultValue( Atom name, GUnit defaultUnit )
	{
		String atomName = name.getAtomName();

		// Default cx/cy come from the bounds of the component owning this layout data
		switch( atomName )
		{
			// Only cx and cy get a computed default. They fall through to defaultUnit when the
			// parent is not an IEUICompCommon or has no bounds.
			case "cx":
			case "cy":
				IEUICompCommon parent = getParent() instanceof IEUICompCommon ? (IEUICompCommon)getParent() : null;
				GRect rect = parent == null ? null : parent.getBounds();
				if( rect != null )
				{
					// Example: bounds 120 wide and 40 high give GUnit(120) for cx and GUnit(40)
					// for cy.
					int xy = atomName.equals( "cx" ) ? rect.getCX() : rect.getCY();
					return new GUnit( xy );
				}
		}
		return defaultUnit;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipList;
	}
}
