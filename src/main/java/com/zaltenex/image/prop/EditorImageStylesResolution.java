/*
 * Adds editor behaviour to an image styles resolution node: a designer, its own verification
 * state, tree text, a tooltip and extra checks. Only style-location children may be added under
 * it. verify first runs the inherited checks and then the shared ImageHelper checks. It then
 * reports children that repeat a style and location pair. A change of asset reference marks the
 * node for re-verification through ImageHelper.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.Position;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.ImageStylesResolution;

import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Image styles resolution
 */
public class EditorImageStylesResolution extends ImageStylesResolution implements IEditorImage, ILastVerified, IStyledImageBase, IPropDesigner {

	private ImageDesignerProp designer;
	private LastVerified lastVerified = new LastVerified();

	/**
	 * Returned as is by getPossibleChildren, so callers must not change its contents.
	 */
	private final Class<?>[] possibleChildren = new Class[] { EditorImageStyleLocation.class };
	
	public EditorImageStylesResolution() {
		this.designer = new ImageDesignerProp(this);
	}
	
	public EditorImageStylesResolution(Atom atom) {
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
	public EditorImageStylesResolution clone() throws CloneNotSupportedException {		
		EditorImageStylesResolution clone = (EditorImageStylesResolution)super.clone();
		// The copied designer field still points at the original object, so the clone needs a
		// designer bound to itself and an empty LastVerified.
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
		// Column 0 shows the ratio, for example "resolution, device pixel ratio 2.0". Column 1
		// shows the size from the last verification, and any other column shows the verified file
		// name.
		return column == 0 ? "resolution, device pixel ratio " + getDevicePixelRatio() : column == 1 ? ImageHelper.getSize(lastVerified) : lastVerified.fileName;
	}

	@Override
	public Composite createTooltip(final Composite composite) {
		AssetReference ar = this.getAssetReference();
		final Composite topComposite = ImageHelper.createImageTooltip(this, composite, ar, getCNImage(), getCNType(), getCNText(0));		

		double devicePixelRatio = getDevicePixelRatio();
		// A ratio of 0 or below adds no row. Otherwise a caption label and a value label are added
		// as a pair after the standard tooltip parts.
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
		// Runs after the inherited handler, so the node is flagged once the base has taken the new
		// reference.
		ImageHelper.flagVerification(this);
	}
	
	@Override
	public boolean verify(PropVerification verification) {
		// If the inherited checks fail, the method returns false at once and skips the image and
		// duplicate checks.
		if ( !super.verify(verification) )
			return false;
		
		ImageHelper.verify(this, verification);

		// The key joins type string, x and y with tabs, so a duplicate needs all three to match.
		// For example, two children of the same type at (0,0) both give "type\t0\t0", and only the
		// second is reported. Children with a null location are skipped.
		HashSet<String> stateLocations = new HashSet<String>(); 
		for (GProp cprop : this.getProps()) {
			if ( cprop instanceof EditorImageStyleLocation ) {
				EditorImageStyleLocation styleLocation = (EditorImageStyleLocation)cprop; 
				String ts = styleLocation.getTypeString();
				Position loc = styleLocation.getLocation();
				if ( loc != null && !stateLocations.add(ts + "\t" + loc.x + "\t" + loc.y) ) {  
					verification.add(new PropVerificationError("dup.styleLocation", PropVerificationError.Severity.ERROR, "Image style and location", styleLocation, "Image Style and Location is a duplicate", new String[] {"DeleteProperty", "OpenProp"}));
				}
			}
		}
		// Returns true even when duplicate errors were added, because the errors are passed on
		// through the verification object.
		return true;
	}

}
