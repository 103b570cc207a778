/*
 * Adds editor behaviour to a state of a multiple-images definition, which holds resolution
 * children. The asset reference is read from the "fileName" prop, and the image size is taken from
 * the parent. Tree text and the type string come from ImageHelper. verify runs the inherited
 * checks and then the ImageHelper checks, and a change of asset reference flags the node for
 * re-verification.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.image.ImagesStyle;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Multiple images style 
 */
public class EditorImagesStyle extends ImagesStyle implements IEditorImage, IImagesBase, ILastVerified, IPropDesigner {

	private ImageDesignerProp designer;
	private LastVerified lastVerified = new LastVerified();

	private final Class<?>[] possibleChildren = new Class[] { EditorImagesResolution.class };
	
	public EditorImagesStyle() {
		this.designer = new ImageDesignerProp(this);
	}

	public EditorImagesStyle(Atom atom) {
		super(atom);
		this.designer = new ImageDesignerProp(this);
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}
	
	public String getTypeString() {
		return ImageHelper.getTypeString(this);
	}

	@Override
	public AssetReference getAssetReference() {
		return this.getProp("fileName", AssetReference.class);
	}
	
	@Override
	public LastVerified getLastVerified() {
		return lastVerified;	
	}
	
	@Override
	public Size getImageSize() {
		// Returns null when the parent is missing or does not implement IImagesBase, so callers
		// must handle a missing size.
		return this.getParent() instanceof IImagesBase ? ((IImagesBase)this.getParent()).getImageSize() : null;
	}
	
	@Override
	public EditorImagesStyle clone() throws CloneNotSupportedException {
		// The clone gets its own designer and an empty LastVerified, because the copied ones still
		// belong to the original.
		EditorImagesStyle clone = (EditorImagesStyle)super.clone();
		clone.designer = new ImageDesignerProp(clone);
		clone.lastVerified = new LastVerified();
		return clone;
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
	public String getCNText(int column) {
		// Column 0 is "state", followed by " - " and the file name once a file has been verified,
		// for example "state - icon.png". Column 1 is the verified size, and any other column is
		// the type string.
		return column == 0 ? "state" + (lastVerified.file != null ? " - " + lastVerified.file.getName() : "") : column == 1 ? ImageHelper.getSize(lastVerified) : ImageHelper.getTypeString(this);
	}

	@Override
	public Composite createTooltip(final Composite composite) {
		AssetReference ar = this.getAssetReference();
		final Composite topComposite = ImageHelper.createImageTooltip(this, composite, ar, getCNImage(), getCNType(), getCNText(0));		

		return topComposite;
	}
	
	@Override
	public void onAssetReferenceChanged(AssetReference newAssetReference) {
		super.onAssetReferenceChanged(newAssetReference);
		ImageHelper.flagVerification(this);
	}
	
	@Override
	public boolean verify(PropVerification verification) {
		// If the inherited checks fail, the method returns false and the ImageHelper checks are
		// skipped.
		if ( !super.verify(verification) )
			return false;
		
		ImageHelper.verify(this, verification);

		// no more properties to check
		return true;
	}

}
