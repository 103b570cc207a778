/*
 * Editor-side font file node that adds a tree image, type text, label, tooltip and verification to
 * FontFile. The label is the asset reference, or a placeholder when it is missing or empty. The
 * tooltip renders one fixed item list shared by all instances. verify warns about a missing file
 * name, and only when a name is present, about a missing or non-positive format.
 */
package com.zaltenex.font.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFormat;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class EditorFontFile
extends FontFile
implements IEditorFont, IPropDesigner
{
	private FontDesignerProp designer;

	/** Construct empty property list.
	 */
	public EditorFontFile()
	{
		this.designer = new FontDesignerProp(this);
	}

	/** Construct font file property list from atom.
	 *  @param atom atom
	 */
	public EditorFontFile( Atom atom )
	{
		super(atom);
		this.designer = new FontDesignerProp(this);
	}

	@Override public Image getCNImage()
	{
		return ApplicationUI.getInstance().imageFontFile;
	}

	@Override public String getCNType()
	{
		return "Font file";
	}

	@Override public String getCNText()
	{
		// A null reference prop, a null string and an empty string all fall back to the
		// placeholder text.
		final AssetReference d = this.getAssetReference();
		if (d != null)
		{
			String t = d.getReference();
			if (t != null && !t.isEmpty())
				return t;
		}	
		return "(Missing font file name)";
	}

	@Override public FontDesignerProp getDesigner()
	{
		return this.designer;
	}

	/** Clone prop. */
	@Override public EditorFontFile clone()
	throws CloneNotSupportedException
	{
		final EditorFontFile props = (EditorFontFile)super.clone();
		// The clone from the base class still holds the original's designer, so a new one bound to
		// the copy replaces it.
		props.designer = new FontDesignerProp(props);
		return props;
	}

	/**
	 * Built once, and immutable because it comes from List.of.
	 */
	private static final List<TooltipItem> tooltipItems = List.of
	(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newNormal("Asset file", Atom.FILENAME),
		TooltipItem.newIntIndex( "Font format", "format", FontFormat.FORMATS, "(undefined)"),
		TooltipItem.newNormal("File query or SVG font name", "query")
	);

	@Override public Composite createTooltip(Composite parent)
	{
		return DesignerProp.createCNToolTipItemList(parent, this, tooltipItems, false);
	}

	@Override public Class<?>[] getPossibleChildren()
	{
		return null;
	}

	/** Verify all properties.
	 *  @param verif  verification
	 *  @return 'false' if the base verification failed, otherwise 'true'
	 */
	@Override
	public boolean verify(PropVerification verif)
	{
		if (!super.verify(verif))
			return false;

		GProp err = null;
		/*check file name*/
		AssetReference name = this.getProp( Atom.FILENAME, AssetReference.class);
		// A missing FILENAME prop is reported against this node; an empty reference is reported
		// against the reference prop itself.
		if( name == null )
			verif.add( new PropVerificationError(this, Atom.FILENAME, PropVerificationError.Severity.WARNING, "File name",  "Missing font file name") );
		else
		{
			String reference = name.getReference();
			if (reference == null || reference.isEmpty())
			{
				err = name;
				verif.add(new PropVerificationError("name", PropVerificationError.Severity.WARNING, "File name", err, "Missing font file name"));
			}
			else
			{
				/*check font format*/		
				final IntProp format = this.getProp( "format", IntProp.class);
				// Format is checked only once a file name is present, so a file with no name gets
				// a single warning.
				if( format == null )
				{
					verif.add( new PropVerificationError(this, "format", PropVerificationError.Severity.WARNING, "Font format",  "Font format is undefined") );
				}
				else if (format.getInt() <= 0 )
				{
					verif.add( new PropVerificationError("format", PropVerificationError.Severity.WARNING, "Font format", format, "Font format is undefined") );
				}
			}
		}
		// All findings here are warnings, so verification still succeeds.
		return true;
	}

}
