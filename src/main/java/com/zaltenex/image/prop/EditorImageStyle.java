/*
 * Adds editor behaviour to an image style, shown in the tree as an "Image State", whose only
 * permitted children are resolutions. Its style string comes from ImageHelper.getTypeString.
 * Parent definitions and resolutions compare this string to find duplicate styles. A change of
 * asset reference flags the prop for re-verification, and verify adds the ImageHelper checks after
 * the base checks.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.image.ImageStyle;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class EditorImageStyle extends ImageStyle implements IEditorImage, ILastVerified, IPropDesigner {
	private ImageDesignerProp designer;
	private LastVerified lastVerified = new LastVerified();
	private final Class<?>[] possibleChildren = {EditorImageResolution.class};

	public EditorImageStyle() {
		designer = new ImageDesignerProp(this);
	}

	public EditorImageStyle(Atom a) {
		super(a);
		designer = new ImageDesignerProp(this);
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public LastVerified getLastVerified() {
		return lastVerified;
	}

	@Override
	public EditorImageStyle clone() throws CloneNotSupportedException {
		EditorImageStyle clone = (EditorImageStyle)super.clone();
		clone.designer = new ImageDesignerProp(clone);
		// Gives the copy its own designer and an empty verification record so it does not share
		// state with the original.
		clone.lastVerified = new LastVerified();
		return clone;
	}

	// Style string of this image style, used to detect duplicates

	public String getStyleString() {
		return ImageHelper.getTypeString(this);
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageImageStyle;
	}

	@Override
	public String getCNType() {
		return "Image State";
	}

	@Override
	public String getCNText(int columnIndex) {
		// Return text depending on column
		return (columnIndex == 0) ? "state" + ((lastVerified.file != null) ? (" - " + lastVerified.file.getName()) : "")
				: columnIndex == 1 ? ImageHelper.getSize(lastVerified)
						: ImageHelper.getTypeString(this);
	}

	@Override
	public Composite createTooltip(Composite parent) {
		return ImageHelper.createImageTooltip(this, parent, getAssetReference(), getCNImage(), getCNType(), getCNText(0));
	}

	// Event

	@Override
	public void onAssetReferenceChanged(AssetReference newAssetRef) {
		super.onAssetReferenceChanged(newAssetRef);
		ImageHelper.flagVerification(this);
	}

	// Verify

	@Override
	public boolean verify(PropVerification v) {
		if (!super.verify(v))
			return false;
		// Runs only after the base checks pass; it always returns true once they do.
		ImageHelper.verify(this, v);
		return true;
	}
}
