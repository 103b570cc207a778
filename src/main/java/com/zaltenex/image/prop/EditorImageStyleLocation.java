/*
 * Adds editor behaviour to a location inside a styled image. It works like the plain image
 * location, except that its parent is used directly as an EditorStyledImageDefinition or
 * EditorImageStylesResolution, with no level skipped. The tooltip outlines the cell at the offset.
 * Verification requires both offsets and keeps the cell inside the parent's last verified file.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.ImageStyleLocation;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class EditorImageStyleLocation extends ImageStyleLocation implements IEditorImage, IPropDesigner {
	private ImageDesignerProp designer = new ImageDesignerProp(this);

	public EditorImageStyleLocation() {
	}

	public EditorImageStyleLocation(Atom a) {
		super(a);
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorImageStyleLocation clone() throws CloneNotSupportedException {
		EditorImageStyleLocation clone = (EditorImageStyleLocation)super.clone();
		clone.designer = new ImageDesignerProp(clone);
		return clone;
	}

	/**
	 * The same string ImageHelper gives styles; shown in column 2 of the tree.
	 */
	public String getTypeString() {
		return ImageHelper.getTypeString(this);
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageImageLocation;
	}

	@Override
	public String getCNType() {
		return "Location";
	}

	@Override
	public String getCNText(int columnIndex) {
		if (columnIndex == 0) {
			// For example, a description "Hover" with xo 16 and yo 0 gives "Hover, location 16,0".
			// With no or an empty description it is just "location 16,0".
			String s = "location " + getInt("xo") + "," + getInt("yo");
			String descr = getString(Atom.DESCR);
			if (descr != null && !descr.isEmpty())
				s = descr + ", " + s;
			return s;
		} else if (columnIndex == 2)
			return getTypeString();
		return "";
	}

	@Override
	public Composite createTooltip(Composite parent) {
		AssetReference ar = null;
		Size s = null;
		PropCnr p = getParent();
		// The parent is checked directly; for any other parent type no cell is outlined.
		if (p instanceof EditorStyledImageDefinition) {
			EditorStyledImageDefinition isd = (EditorStyledImageDefinition)p;
			ar = isd.getAssetReference();
			s = isd.getImageSize();
		} else if (p instanceof EditorImageStylesResolution) {
			EditorImageStylesResolution isr = (EditorImageStylesResolution)p;
			ar = isr.getAssetReference();
			s =  isr.getImageSize();
		}
		Rectangle sel = null;
		Position off = getLocation();
		// The outline needs both a cell size and an offset; if either is missing, sel stays null.
		if (s != null && off != null)
			sel = new Rectangle(off.x, off.y, s.width, s.height);
		return ImageHelper.createImageTooltip(this, parent, ar, getCNImage(), getCNType(), getCNText(0), sel);
	}

	@Override
	public boolean verify(PropVerification v) {
		// If the base checks fail, the offset checks are skipped and false is returned.
		if (!super.verify(v))
			return false;
		IntProp xo = getProp("xo", IntProp.class);
		// A missing offset is reported on this prop, and its range check below is skipped.
		if (xo == null)
			v.add(new PropVerificationError("xo.undef",
					PropVerificationError.Severity.ERROR,
					"X offset", this,
					"X offset must be defined", new String[0]));
		IntProp yo = getProp("yo", IntProp.class);
		if (yo == null)
			v.add(new PropVerificationError("yo.undef",
					PropVerificationError.Severity.ERROR,
					"Y offset", this,
					"Y offset must be defined", new String[0]));
		Size s = null;
		LastVerified lv = null;
		PropCnr p = getParent();
		if (p instanceof EditorStyledImageDefinition) {
			EditorStyledImageDefinition isd = (EditorStyledImageDefinition)p;
			lv = isd.getLastVerified();
			s = isd.getImageSize();
		} else if (p instanceof EditorImageStylesResolution) {
			EditorImageStylesResolution isr = (EditorImageStylesResolution)p;
			lv = isr.getLastVerified();
			s =  isr.getImageSize();
		}
		// Range checks use the file size, which is only valid after the parent's last verification
		// succeeded.
		if (s != null && lv != null && lv.success) {
			if (xo != null) {
				int i = xo.getInt();
				// Accepted x range is 0 to file width minus cell width, e.g. width 64 with cell 16
				// allows 0 to 48.
				if (i < 0 || i > lv.width - s.width)
					v.add(new PropVerificationError("xo.range",
							PropVerificationError.Severity.ERROR,
							"X offset", xo,
							"X offset range is outside image horizontally", new String[0]));
			}
			if (yo != null) {
				int i = yo.getInt();
				// The same rule applies vertically. For example, a file height of 32 with a cell
				// height of 16 allows 0 to 16.
				if (i < 0 || i > lv.height - s.height)
					v.add(new PropVerificationError("yo.range",
							PropVerificationError.Severity.ERROR,
							"Y offset", yo,
							"Y offset range is outside image vertically", new String[0]));
			}
		}
		// Returns true even when errors were added; the errors are carried in v.
		return true;
	}
}
