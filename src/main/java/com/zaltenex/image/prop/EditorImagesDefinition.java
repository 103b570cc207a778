/*
 * Adds editor behaviour to a multiple-images definition: a designer, a private undo context,
 * verification state, tree text, a tooltip, extends-selection settings and extra checks. The
 * tooltip shows the image and then, if the file resolves and a size is known, previews of the same
 * asset at each child location. verify checks imageWidth and imageHeight against the last verified
 * file size. It also reports repeated child locations and repeated device pixel ratios. A change
 * of asset reference marks the node for re-verification.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.image.SingleImageControl;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.ImagesDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Multiple images
 */
public class EditorImagesDefinition extends ImagesDefinition implements IEditorImage, IImagesBase, ILastVerified, IPropDesigner, IPropUndoContext, IExtendsSelection {

	private ImageDesignerProp designer;
	/**
	 * Each definition keeps its own undo history, so clone gives the copy a new context rather
	 * than sharing this one.
	 */
	private UndoContext undoContext = new UndoContext();
	private LastVerified lastVerified = new LastVerified();

	private final Class<?>[] possibleChildren = new Class[] { EditorImagesStyle.class, EditorImagesResolution.class };
	/**
	 * A definition may only extend another definition. The same array also filters the select
	 * dialog in getSelectPropViewerFilter.
	 */
	private static final Class<?>[] extendsPossibleClasses = new Class[] { EditorImagesDefinition.class };
	
	public EditorImagesDefinition() {
		this.designer = new ImageDesignerProp(this);
	}
	
	public EditorImagesDefinition(Atom atom) {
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
	public IUndoContext getUndoContext() {
		return this.undoContext;
	}
	
	@Override
	public EditorImagesDefinition clone() throws CloneNotSupportedException {
		EditorImagesDefinition clone = (EditorImagesDefinition)super.clone();
		clone.designer = new ImageDesignerProp(clone);
		clone.undoContext = new UndoContext();
		clone.lastVerified = new LastVerified();
		return clone;
	}
	
	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageMultipleImages;
	}

	@Override
	public String getCNType() {
		return "Multiple Images Definition"; 
	}
	
	@Override
	public String getCNText(int column) {
		// Without a parent every column yields null. Otherwise column 0 is the parent's prop name,
		// column 1 is the verified size, and any other column is the verified file name.
		return this.getParent() == null ? null : column == 0 ? this.getParent().getPropName() : column == 1 ? ImageHelper.getSize(lastVerified) : lastVerified.fileName;
	}

	@Override
	public Composite createTooltip(final Composite composite) {
		AssetReference assetReference = getAssetReference(); 
		final String typeName = getCNText(0); 
		Composite topComposite = ImageHelper.createImageTooltipTopPart(composite, getCNImage(), getCNType(), typeName);

		// The single image control built here is passed to both the bottom part and the previews,
		// so they work on the same control.
		SingleImageControl singleImageControl = ImageHelper.addImageTooltipImagePart(topComposite, assetReference, null, null);		

		ImageHelper.addImageTooltipBottomPart(this, topComposite, assetReference, null, typeName, null, singleImageControl);		

		Size imageSize = this.getImageSize();
		// The cast requires the file URI container to be a FilePropCnr. When it resolves to no
		// workspace file or no size is known, only the standard parts are shown.
		if ( ((FilePropCnr)assetReference.getFileURIPropCnr()).getIFile() == null || imageSize == null )
			return topComposite;

		new Label(topComposite, SWT.NONE).setText("Image size:");
		new Label(topComposite, SWT.NONE).setText(imageSize.width + " x " + imageSize.height);

		// Collects the non-null locations of EditorImageLocation children, in child order.
		ArrayList<Position> posList = new ArrayList<Position>();
		for (GProp cprop : this.getProps()) {
			if ( cprop instanceof EditorImageLocation ) {
				Position loc = ((EditorImageLocation)cprop).getLocation();
				if ( loc != null ) {
					posList.add(loc);
				}
			}
		}
		// only display when there is at least one location
		if ( posList.isEmpty() ) { 
			return topComposite;
		}

		// Sorts by y descending, then by x descending. For example, (0,0), (5,0) and (0,3) become
		// (0,3), (5,0), (0,0).
		Collections.sort(posList, (final Position p1, final Position p2) -> {
			int d = p2.y - p1.y;
			return d == 0 ? p2.x - p1.x : d;
		});

		// Adds one entry per position, all the same reference, so the previews can pair asset and
		// position by index.
		ArrayList<AssetReference> arList = new ArrayList<AssetReference>();
		for (int i = posList.size(); --i >= 0; ) {
			arList.add(assetReference);
		}

		ImageHelper.addImageTooltipPreviews(topComposite, arList, posList, imageSize.width, imageSize.height, singleImageControl);		

		return topComposite;
	}
	
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Image Definition";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference newAssetReference) {
		super.onAssetReferenceChanged(newAssetReference);
		ImageHelper.flagVerification(this);
	}
	
	@Override
	public boolean verify(PropVerification verification) {
		if ( !super.verify(verification) )
			return false;
		
		ImageHelper.verify(this, verification);

		LastVerified lastVerified = this.getLastVerified();
		// Size checks run only after a successful verification, because the bounds come from the
		// verified file. For a file 64 wide, an imageWidth of 0 or 65 is reported and 1 to 64
		// passes. A missing prop is reported on the definition, while an out-of-range value is
		// reported on the prop itself.
		if ( lastVerified.success ) {
			// verify image width, height
			IntProp imageWidth = getProp("imageWidth", IntProp.class);
			if ( imageWidth == null ) {
				verification.add(new PropVerificationError("imageWidth.undef", PropVerificationError.Severity.ERROR, "Image width", this, "Image width must be defined", new String[0]));
			} else {
				int v = imageWidth.getInt();
				if ( v <= 0 || v > lastVerified.width ) {
					verification.add(new PropVerificationError("imageWidth.range", PropVerificationError.Severity.ERROR, "Image width", imageWidth, "Image width range must be between 1 and " + lastVerified.width, new String[0]));
				}
			}

			IntProp imageHeight = getProp("imageHeight", IntProp.class);
			if ( imageHeight == null ) {
				verification.add(new PropVerificationError("imageHeight.undef", PropVerificationError.Severity.ERROR, "Image height", this, "Image height must be defined", new String[0]));
			} else {
				int v = imageHeight.getInt();
				if ( v <= 0 || v > lastVerified.height ) {
					verification.add(new PropVerificationError("imageHeight.range", PropVerificationError.Severity.ERROR, "Image height", imageHeight, "Image height range must be between 1 and " + lastVerified.height, new String[0]));
				}
			}
		}
		
		GProp[] props = this.getProps();

		{
			// Duplicates are found by set membership of Position alone, with no type string,
			// unlike the check in the styles resolution.
			HashSet<Position> stateLocations = new HashSet<Position>(); 
			for (GProp cprop : props) {
				if ( cprop instanceof EditorImageLocation ) {
					EditorImageLocation styleLocation = (EditorImageLocation)cprop; 
					Position loc = styleLocation.getLocation();
					if ( loc != null && !stateLocations.add(loc) ) {  
						verification.add(new PropVerificationError("dup.styleLocation", PropVerificationError.Severity.ERROR, "Image style and location", styleLocation, "Image Style and Location is a duplicate", new String[] {"DeleteProperty", "OpenProp"}));
					}
				}
			}
		}

		{
			// Ratios of 0 or below are skipped, so several unset resolutions do not clash. A
			// second child with ratio 2.0 is reported.
			HashSet<Double> resolutions = new HashSet<Double>(); 
			for (GProp cprop : props) {
				if ( cprop instanceof EditorImageStylesResolution ) {
					EditorImageStylesResolution r = (EditorImageStylesResolution)cprop;
					double dpr = r.getDevicePixelRatio();
					if ( dpr > 0 && !resolutions.add(dpr) ) {  
						verification.add(new PropVerificationError("dup.resolution", PropVerificationError.Severity.ERROR, "Image resolution", r, "Image Resolution is a duplicate", new String[] {"DeleteProperty", "OpenProp"}));
					}
				}
			}
		}
		// Returns true even with errors recorded, because the errors are passed on in the
		// verification object.
		return true;
	}
	
}
