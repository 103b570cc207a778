/*
 * Layout data for a component placed in an absolute layout, adding editor support to AbsoluteData.
 * getGroupText reads position, size, alignment and move/size values across one or more selected
 * property containers, writes them into an HTML table, and returns a one-line summary;
 * getMoveSizeText decides each move/size entry. getDefaultValue fills width and height from the
 * parent component's current bounds. verify runs the base checks before the alignment and size
 * checks, and static arrays list the properties transferred to the property view and shown in
 * tooltips.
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
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EAbsoluteData extends AbsoluteData implements IELayoutProp, IDefaultGUnitProvider
{
	public EAbsoluteData()
	{}

	public EAbsoluteData( Atom atom )
	{
		super( atom );
	}

	/** Create for a component, the component itself is not used */
	public EAbsoluteData( UIComp uiComp )
	{
		super( Atom.LAYOUT );
	}

	public EAbsoluteData( Atom atomName, GProp<?>[] props ) throws PropException
	{
		super( atomName, props );
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Absolute data";
	}

	/** Get move/size text, "mult" if the value is not a single integer, null for no action */
	private String getMoveSizeText( PropCnr[] propCnrs, String atomName, String displayName )
	{
		// PropHelper gives one value for all containers, and any value that is not an Integer,
		// including none, makes this return "mult".
		Object value = PropHelper.getPropsValue( propCnrs, Atom.get( atomName ));
		if( value instanceof Integer )
		{
			// With displayName "X", a value of 1 gives "move-X" and 2 gives "size-X". Any other
			// integer, such as 0, gives null, so the caller writes no row and adds nothing to the
			// summary.
			switch( (Integer) value )
			{
			case 1:
				return "move-" + displayName;
			case 2:
				return "size-" + displayName;
			default:
				return null;
			}
		}
		return "mult";
	}

	@Override
	public String getGroupText( PropCnr[] propCnrs, StringBuilder strBuf, boolean[] html )
	{
		Object x       = PropHelper.getPropsValue( propCnrs, Atom.get( "x" ));
		Object y       = PropHelper.getPropsValue( propCnrs, Atom.get( "y" ));
		Object cx      = PropHelper.getPropsValue( propCnrs, Atom.get( "cx" ));
		Object cy      = PropHelper.getPropsValue( propCnrs, Atom.get( "cy" ));
		Object alignX  = PropHelper.getPropsValue( propCnrs, Atom.get( "alignX" ));
		Object alignY  = PropHelper.getPropsValue( propCnrs, Atom.get( "alignY" ));

		// Turn layout data text into blob:
		html[0] = true;
		// The caller's html flag is set before writing so it treats strBuf as HTML. Move/size rows
		// are added only when getMoveSizeText returns non-null.
		strBuf.append( "<u><b>Absolute layout:</b></u><br><table>" );
		strBuf.append( "<tr><td>Left</td><td>" ).append( LayoutDataFormatter.format( x )).append( "</td></tr>" );
		strBuf.append( "<tr><td>Top</td><td>" ).append( LayoutDataFormatter.format( y )).append( "</td></tr>" );
		strBuf.append( "<tr><td>Width</td><td>" ).append( LayoutDataFormatter.format( cx )).append( "</td></tr>" );
		strBuf.append( "<tr><td>Height</td><td>" ).append( LayoutDataFormatter.format( cy )).append( "</td></tr>" );
		String mxText = getMoveSizeText( propCnrs, "msx", "X" );
		if( mxText != null )
			strBuf.append( "<tr><td>Move/size X</td><td>" ).append( LayoutDataFormatter.format( mxText )).append( "</td></tr>" );
		String myText = getMoveSizeText( propCnrs, "msy", "Y" );
		if( myText != null )
			strBuf.append( "<tr><td>Move/size Y</td><td>" ).append( LayoutDataFormatter.format( myText )).append( "</td></tr>" );

		// Each summary part starts with ", " so it can follow the cy value directly. An alignment
		// code that getAlignXString or getAlignYString maps to null adds neither a row nor a
		// summary part.
		String alignSummary = "";
		if( alignX instanceof Integer )
		{
			String alignText = getAlignXString((Integer) alignX );
			if( alignText != null )
			{
				alignSummary += ", " + alignText;
				strBuf.append( "<tr><td>Align horizontal</td><td>" + alignText + "</td></tr>" );
			}
		}
		if( alignY instanceof Integer )
		{
			String alignText = getAlignYString((Integer) alignY );
			if( alignText != null )
			{
				alignSummary += ", " + alignText;
				strBuf.append( "<tr><td>Align vertical</td><td>" + alignText + "</td></tr>" );
			}
		}
		// "mult" appears in the table but is kept out of the summary. For example, with msx 2 and
		// msy 0 the summary ends with ", size-X" and has no Y part.
		if( mxText != null && !mxText.equals( "mult" ))
			alignSummary += ", " + mxText;
		if( myText != null && !myText.equals( "mult" ))
			alignSummary += ", " + myText;
		strBuf.append( "</table>" );

		// Get summary text
		return LayoutDataFormatter.format( x ) + ", " +
					 LayoutDataFormatter.format( y ) + ", " +
					 LayoutDataFormatter.format( cx ) + ", " +
					 LayoutDataFormatter.format( cy ) + alignSummary;
	}

	@Override
	public GUnit getDefaultValue( Atom atomName, GUnit gUnit )
	{
		String prop = atomName.getAtomName();
		// Only cx and cy get a computed default. Every other name returns the passed gUnit
		// unchanged.
		switch( prop )
		{
		case "cx":
		case "cy":
			// Default width and height to the component's current bounds
			if( getParent() instanceof IEUICompCommon )
			{
				IEUICompCommon eComp = (IEUICompCommon) getParent();
				GRect bounds = eComp.getBounds();
				// If the parent is not an IEUICompCommon or has no bounds, the passed gUnit is
				// kept. A bounds width of 120 turns a cx request into GUnit(120).
				if( bounds != null )
				{
					int dim = prop.equals( "cx" ) ? bounds.getCX() : bounds.getCY();
					gUnit = new GUnit( dim );
				}
			}
			break;
		}
		return gUnit;
	}

	/** Get properties to be transferred from forms builder to property view properties */
	@Override
	public Object[] getTransferProps()
	{
		// This returns the shared static array itself, which EAbsoluteLayout also returns as its
		// property editor layout data setup.
		return transferProps;
	}

	/** Transfer props properties */
	/*package*/ static final String[] transferProps =
	{
		"x",
		"y",
		"cx",
		"cy",
		"cxMin",
		"cyMin",
		"cxMax",
		"cyMax",
		"assumeWidth",
		"assumeHeight",
		"alignX",
		"alignY",
		"msx",
		"msy",
	};

	// ------------------
	// Verification part
	// ------------------

	/**
	 * Verify the alignment and size properties after the base verification.
	 * @param verification {@link PropVerification} to be filled with error list
	 */
	@Override
	public boolean verify( PropVerification verification )
	{
		// A failed base verification stops here with false. Otherwise the result is true, and the
		// extra checks only add entries to verification.
		if( !super.verify( verification ))
			return false;

		// The parent must be a UIComp here, or the cast throws.
		UIComp comp = (UIComp) getParent();

		verifyAlignX( comp, verification );
		verifyAlignY( comp, verification );
		verifySizeAndMinMax( verification );

		return true;
	}


	// -----------------
	// Tooltip part
	// -----------------

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		// Every instance returns the same immutable List.of list.
		return tooltipItems;
	}

	/** Options for responsive options */
	private static final String[] responsiveOptions = { "no action", "move", "size" };

	/** Tooltip items list */
	private static final List<TooltipItem> tooltipItems = List.of(
		TooltipItem.newNormal( "Left", "x" ),
		TooltipItem.newNormal( "Top", "y" ),
		TooltipItem.newNormal( "Width", "cx" ),
		TooltipItem.newNormal( "Height", "cy" ),
		TooltipItem.SPACER_4PX,
		TooltipItem.newNormal( "Minimum width", "cxMin" ),
		TooltipItem.newNormal( "Minimum height", "cyMin" ),
		TooltipItem.newNormal( "Maximum width", "cxMax" ),
		TooltipItem.newNormal( "Maximum height", "cyMax" ),
		TooltipItem.SPACER_4PX,
		TooltipItem.newIntIndex( "Horizontal align", "alignX", ALIGN_X ),
		TooltipItem.newIntIndex( "Vertical align", "alignY", ALIGN_Y ),
		TooltipItem.SPACER_4PX,
		TooltipItem.newIntIndex( "Responsive horizontal", "msx", responsiveOptions ),
		TooltipItem.newIntIndex( "Responsive vertical", "msy", responsiveOptions ),
		TooltipItem.SPACER_4PX,
		TooltipItem.newNormal( "Assumed width", "assumeWidth" ),
		TooltipItem.newNormal( "Assumed height", "assumeHeight" ));
}
