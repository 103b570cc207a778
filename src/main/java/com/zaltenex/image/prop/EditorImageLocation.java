/*
 * Adds editor behaviour to a location, an x/y offset of one cell inside a parent image. The
 * tooltip and verification both resolve the parent the same way: an EditorImagesStyle parent is
 * skipped one level up. The size and asset reference or verification record then come from an
 * EditorImagesDefinition or EditorImagesResolution. The tooltip outlines the cell at the offset.
 * Verification requires both offsets and checks that the cell lies inside the last verified file.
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
import com.galvedor.prop.image.ImageLocation;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class EditorImageLocation extends ImageLocation implements IEditorImage, IPropDesigner {
	/**
	 * Initialized at declaration, so both constructors get a designer; clone swaps in one bound to
	 * the copy.
	 */
	private ImageDesignerProp designer = new ImageDesignerProp(this);

	public EditorImageLocation() {
	}

	public EditorImageLocation(Atom a) {
		super(a);
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorImageLocation clone() throws CloneNotSupportedException {
		EditorImageLocation clone = (EditorImageLocation)super.clone();
		clone.designer = new ImageDesignerProp(clone);
		return clone;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageImageLocation;
	}

	@Override
	public String getCNType() {
		return "Image Location";
	}

	@Override
	public String getCNText(int columnIndex) {
		// First column shows the name, the others are empty
		return (columnIndex == 0) ? getPropName() : "";
	}

	@Override
	public Composite createTooltip(Composite parent) {
		AssetReference ar = null;
		Size s = null;
		PropCnr p = getParent();
		// Only one level is skipped, so a location under a style takes size and file from the
		// style's parent.
		if (p instanceof EditorImagesStyle)
			p = p.getParent();
		// For any other parent, ar and s stay null and the tooltip shows no outlined cell.
		if (p instanceof EditorImagesDefinition) {
			EditorImagesDefinition ids = (EditorImagesDefinition)p;
			ar = ids.getAssetReference();
			s = ids.getImageSize();
		} else if (p instanceof EditorImagesResolution) {
			EditorImagesResolution ir = (EditorImagesResolution)p;
			ar = ir.getAssetReference();
			s =  ir.getImageSize();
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
		// A missing offset is reported on the location itself, and its range check below is
		// skipped.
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
		if (p instanceof EditorImagesStyle)
			p = p.getParent();
		if (p instanceof EditorImagesDefinition) {
			EditorImagesDefinition ids = (EditorImagesDefinition)p;
			lv = ids.getLastVerified();
			s = ids.getImageSize();
		} else if (p instanceof EditorImagesResolution) {
			EditorImagesResolution ir = (EditorImagesResolution)p;
			lv = ir.getLastVerified();
			s =  ir.getImageSize();
		}
		// Range checks need the file width and height, which are only valid after the parent's
		// last verification succeeded.
		if (s != null && lv != null && lv.success) {
			if (xo != null) {
				int i = xo.getInt();
				// Accepted x range is 0 to file width minus cell width, e.g. width 100 with cell 20
				// allows 0 to 80.
				if (i < 0 || i > lv.width - s.width)
					v.add(new PropVerificationError("xo.range",
							PropVerificationError.Severity.ERROR,
							"X offset", xo,
							"X offset range is outside image horizontally", new String[0]));
			}
			if (yo != null) {
				int i = yo.getInt();
				// The same rule applies vertically. For example, a file height of 50 with a cell
				// height of 10 allows 0 to 40.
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
