/*
 * Adds editor behaviour to an image resolution, labelled by its device pixel ratio. It keeps a
 * designer and a last-verification record, and both are replaced on clone. A change of asset
 * reference flags the prop for re-verification. Verification adds the ImageHelper checks and
 * reports style children whose style string repeats an earlier one.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.ImageResolution;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EditorImageResolution extends ImageResolution implements IEditorImage, ILastVerified, IPropDesigner {
	private ImageDesignerProp designer;
	private LastVerified lastVerified = new LastVerified();

	public EditorImageResolution() {
		designer = new ImageDesignerProp(this);
	}

	public EditorImageResolution(Atom a) {
		super(a);
		designer = new ImageDesignerProp(this);
	}

	@Override
	public LastVerified getLastVerified() {
		return lastVerified;
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorImageResolution clone() throws CloneNotSupportedException {
		EditorImageResolution clone = (EditorImageResolution)super.clone();
		clone.designer = new ImageDesignerProp(clone);
		clone.lastVerified = new LastVerified();
		return clone;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageImageResolution;
	}

	@Override
	public String getCNType() {
		return "Resolution";
	}

	@Override
	public String getCNText(int columnIndex) {
		// Return text depending on column
		return (columnIndex == 0) ? ("resolution, device pixel ratio = " + getDevicePixelRatio())
				: columnIndex == 1 ? ImageHelper.getSize(lastVerified)
						: lastVerified.fileName;
	}

	@Override
	public Composite createTooltip(Composite parent) {
		Composite s = ImageHelper.createImageTooltip(this, parent, getAssetReference(), getCNImage(), getCNType(), getCNText(0));
		// Show the device pixel ratio
		double ratio = getDevicePixelRatio();
		// The caption and value rows are added only for a positive ratio. For example, 2.0 shows
		// "2.0", and 0.0 adds nothing.
		if (ratio > 0.0) {
			new Label(s, 0).setText("Device pixel ratio:");
			new Label(s, 0).setText(Double.toString(ratio));
		}
		return s;
	}

	// Verification

	@Override
	public void onAssetReferenceChanged(AssetReference newAssetRef) {
		super.onAssetReferenceChanged(newAssetRef);
		ImageHelper.flagVerification(this);
	}

	@Override
	public boolean verify(PropVerification v) {
		// If the base checks fail, no further checks run and false is returned.
		if (!super.verify(v))
			return false;
		ImageHelper.verify(this, v);
		Set<String> styles = new HashSet<String>();
		// Children are filtered by type here. The duplicate rule matches the definition's: the
		// first string wins and each later repeat gets an error.
		for (GProp prop : getProps()) {
			if (prop instanceof EditorImageStyle) {
				EditorImageStyle is = (EditorImageStyle)prop;
				String s = is.getStyleString();
				if (!styles.add(s))
					v.add(new PropVerificationError("dup.style",
							PropVerificationError.Severity.ERROR,
							"Image style", is,
							"Image Style is a duplicate",
							new String[]{"DeleteProperty", "OpenProp"}));
			}
		}
		// Returns true even when errors were added; the errors are carried in v.
		return true;
	}
}
