/*
 * Adds editor behaviour to one resolution of a multiple-images definition. It holds style-location
 * children and adds a designer, verification state, tree text and a tooltip that shows the device
 * pixel ratio. Its verify runs only the inherited checks and the shared ImageHelper checks, with
 * no duplicate check among children. Changing the asset reference flags it for re-verification.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.image.ImagesResolution;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Multiple images resolution
 */
public class EditorImagesResolution extends ImagesResolution implements IEditorImage, IImagesBase, ILastVerified, IPropDesigner {

	private ImageDesignerProp designer;
	private LastVerified lastVerified = new LastVerified();

	private final Class<?>[] possibleChildren = new Class[] { EditorImageStyleLocation.class };
	
	public EditorImagesResolution() {
		this.designer = new ImageDesignerProp(this);
	}
	
	public EditorImagesResolution(Atom atom) {
		super(atom);
		this.designer = new ImageDesignerProp(this);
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
	public EditorImagesResolution clone() throws CloneNotSupportedException {		
		// The copied fields still belong to the original, so the clone gets a designer bound to
		// itself and an empty LastVerified.
		EditorImagesResolution clone = (EditorImagesResolution)super.clone();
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
		return ApplicationUI.getInstance().imageImageResolution;
	}

	@Override
	public String getCNType() {
		return "Resolution";
	}

	@Override
	public String getCNText(int column) {
		// Column 0 shows the ratio, column 1 shows the verified size, and any other column shows
		// the verified file name.
		return column == 0 ? "resolution, device pixel ratio " + getDevicePixelRatio() : column == 1 ? ImageHelper.getSize(lastVerified) : lastVerified.fileName;
	}

	@Override
	public Composite createTooltip(final Composite composite) {
		AssetReference ar = this.getAssetReference();
		final Composite topComposite = ImageHelper.createImageTooltip(this, composite, ar, getCNImage(), getCNType(), getCNText(0));		

		double devicePixelRatio = getDevicePixelRatio();
		// A ratio of 0 or below adds no row. Otherwise a caption label and a value label are added
		// as a pair.
		if ( devicePixelRatio > 0 ) {
			// don't display when 0
			new Label(topComposite, SWT.NONE).setText("Device pixel ratio:");
			new Label(topComposite, SWT.NONE).setText(Double.toString(devicePixelRatio));
		}
		return topComposite;
	}

	@Override
	public void onAssetReferenceChanged(AssetReference newAssetReference) {
		super.onAssetReferenceChanged(newAssetReference);
		ImageHelper.flagVerification(this);
	}
	
	@Override
	public boolean verify(PropVerification verification) {
		// If the inherited checks fail, the method returns false before the image checks run.
		if ( !super.verify(verification) )
			return false;
		
		ImageHelper.verify(this, verification);

		// no more properties to check
		return true;
	}

}
