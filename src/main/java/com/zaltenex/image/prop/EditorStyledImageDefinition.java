/*
 * Editor-side version of a styled image definition: it supplies icon, type and column texts and a
 * designer, undo context and verification record. It builds a tooltip with style previews and
 * limits "extends" selection to the same class. The tooltip delegates its top, image and bottom
 * parts to ImageHelper, then adds the image size and one preview per style location. Verification
 * runs the base check and ImageHelper.verify, then checks width and height against the last
 * verified image, then rejects duplicate style locations and resolutions. Changing the asset
 * reference flags the definition for verification again.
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
import com.galvedor.prop.image.StyledImageDefinition;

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

public class EditorStyledImageDefinition extends StyledImageDefinition implements IEditorImage, ILastVerified,
        IStyledImageBase, IPropDesigner, IPropUndoContext, IExtendsSelection {
    private ImageDesignerProp designer;
    private UndoContext undoContext = new UndoContext();
    /**
     * Result of the last image verification; getCNText reads its size and file name, and verify
     * reads its success flag and bounds.
     */
    private LastVerified lastVerified = new LastVerified();
    /**
     * Only style-location and resolution properties may be added as children.
     */
    private final Class<?>[] possibleChildren = { EditorImageStyleLocation.class, EditorImageStylesResolution.class };
    /**
     * Shared by getExtendsPossibleClasses and the selection dialog's viewer filter, so both allow
     * the same classes.
     */
    private static final Class<?>[] extendsPossibleClasses = new Class<?>[] { EditorStyledImageDefinition.class };

    public EditorStyledImageDefinition() {
        designer = new ImageDesignerProp(this);
    }

    public EditorStyledImageDefinition(Atom parent) {
        super(parent);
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
    public IUndoContext getUndoContext() {
        return undoContext;
    }

    @Override
    public EditorStyledImageDefinition clone() throws CloneNotSupportedException {
        // A fresh designer bound to the clone, a fresh undo context and fresh verification state
        // replace those copied from the original.
        EditorStyledImageDefinition clone = (EditorStyledImageDefinition) super.clone();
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
        return ApplicationUI.getInstance().imageStyledImage;
    }

    @Override
    public String getCNType() {
        return "Styled Image Definition";
    }

    @Override
    public String getCNText(int col) {
        // Without a parent every column is null; column 0 is the parent's name, column 1 the size
        // from lastVerified, and any other column, negatives included, the last verified file
        // name.
        return getParent() == null ? null : col == 0 ? getParent().getPropName() : col == 1 ? ImageHelper.getSize(lastVerified) : lastVerified.fileName;
    }

    @Override
    public Composite createTooltip(Composite parent) {
        AssetReference assetReference = getAssetReference();
        String compName = getCNText(0);
        Composite tooltip = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), compName);
        SingleImageControl imageC = ImageHelper.addImageTooltipImagePart(tooltip, assetReference, null, null);
        ImageHelper.addImageTooltipBottomPart(this, tooltip, assetReference, null, compName, null, imageC);

        Size imageSize = getImageSize();
        // The size row and previews are added only when the file container has a workspace file
        // and an image size is known.
        if (((FilePropCnr) assetReference.getFileURIPropCnr()).getIFile() != null && imageSize != null) {// image file supported file format
            Label title2L = new Label(tooltip, SWT.NONE);
            title2L.setText("Image size:");
            title2L = new Label(tooltip, SWT.NONE);
            title2L.setText(imageSize.width + " x " + imageSize.height);
            // Collects the locations of child style-location properties; those without a location
            // are skipped, and with none left the tooltip ends here.
            ArrayList<Position> styleLocations = new ArrayList<>();
            for (GProp gp : getProps()) {
                if (gp instanceof EditorImageStyleLocation) {
                    Position location = ((EditorImageStyleLocation) gp).getLocation();
                    if (location != null) {
                        styleLocations.add(location);
                    }
                }
            }

            if (styleLocations.isEmpty()) {
                return tooltip;
            }

            // Sorts by y descending, then x descending: (0,10), (5,0), (2,10) become (2,10),
            // (0,10), (5,0).
            Collections.sort(styleLocations, (s, t) -> {
                int i = t.y - s.y;
                if (i == 0) {
                    i = t.x - s.x;
                }
                return i;
            });

            // The previews helper takes parallel lists, so the same asset reference is added once
            // per location; the loop runs exactly size times.
            ArrayList<AssetReference> assetRefs = new ArrayList<>();// must be equal number than styleLocations
            int i = styleLocations.size();
            while (--i >= 0) {
                assetRefs.add(assetReference);
            }

            ImageHelper.addImageTooltipPreviews(tooltip, assetRefs, styleLocations, imageSize.width, imageSize.height, imageC);
        }

        return tooltip;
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
    public void onAssetReferenceChanged(AssetReference assetReference) {
        // The base handling runs first, then verification is flagged so stale results are
        // recomputed.
        super.onAssetReferenceChanged(assetReference);
        ImageHelper.flagVerification(this);
    }

    @Override
    public boolean verify(PropVerification results) {
        if (!super.verify(results)) {
            return false;
        }

        ImageHelper.verify(this, results);

        LastVerified lastVerified = getLastVerified();
        // Width and height are checked only after a successful image verification. A missing
        // property is reported on the definition itself, and a bad value on the IntProp. With a
        // verified width of 200, values 0 and 250 are errors and 200 passes.
        if (lastVerified.success) {
            IntProp imageWidth = getProp("imageWidth", IntProp.class);
            if (imageWidth == null) {
                results.add(new PropVerificationError("imageWidth.undef", PropVerificationError.Severity.ERROR, "Image width", this, "Image width must be defined", new String[0]));
            } else {
                int width = imageWidth.getInt();
                if (width <= 0 || width > lastVerified.width) {
                    results.add(new PropVerificationError("imageWidth.range", PropVerificationError.Severity.ERROR, "Image width", (GProp) imageWidth, "Image width range must be between 1 and " + lastVerified.width, new String[0]));
                }
            }
            IntProp imageHeight = getProp("imageHeight", IntProp.class);
            if (imageHeight == null) {
                results.add(new PropVerificationError("imageHeight.undef", PropVerificationError.Severity.ERROR, "Image height", this, "Image height must be defined", new String[0]));
            } else {
                int height = imageHeight.getInt();
                if (height <= 0 || height > lastVerified.height) {
                    results.add(new PropVerificationError("imageHeight.range", PropVerificationError.Severity.ERROR, "Image height", (GProp) imageHeight, "Image height range must be between 1 and " + lastVerified.height, new String[0]));
                }
            }
        }

        // Each style location is keyed by type, x and y joined with tabs. HashSet.add returns
        // false for a key already seen, so the first occurrence passes and each later copy is
        // reported. Locations that are null are skipped.
        GProp[] props = getProps();
        HashSet<String> styleLocations = new HashSet<>();
        for (GProp gp : props) {
            if (gp instanceof EditorImageStyleLocation) {
                String type = ((EditorImageStyleLocation) gp).getTypeString();
                Position position = ((EditorImageStyleLocation) gp).getLocation();
                if (position != null) {
                    if (!styleLocations.add(type + '\t' + position.x + '\t' + position.y)) {
                        results.add(new PropVerificationError("dup.styleLocation", PropVerificationError.Severity.ERROR, "Image style and location", (EditorImageStyleLocation) gp, "Image Style and Location is a duplicate", new String[] { "DeleteProperty", "OpenProp" }));
                    }
                }
            }
        }

        // Resolutions are keyed by their exact device pixel ratio; ratios of zero or less are
        // skipped. Duplicates offer delete and open actions.
        HashSet<Double> resolutions = new HashSet<>();
        for (GProp gp : props) {
            if (gp instanceof EditorImageStylesResolution) {
                double dp = ((EditorImageStylesResolution) gp).getDevicePixelRatio();
                if (dp > 0) {
                    if (!resolutions.add(Double.valueOf(dp))) {
                        results.add(new PropVerificationError("dup.resolution", PropVerificationError.Severity.ERROR, "Image resolution", (EditorImageStylesResolution) gp, "Image Resolution is a duplicate", new String[] { "DeleteProperty", "OpenProp" }));
                    }
                }
            }
        }

        // Returns true even when errors were added; false comes only from a failed base check.
        return true;
    }
}
