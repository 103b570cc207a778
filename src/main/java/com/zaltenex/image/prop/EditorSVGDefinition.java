/*
 * Editor-side version of an SVG definition property: it supplies the tree icon, type label and
 * column text, owns a designer and an undo context, and builds a hover tooltip that previews the
 * SVG. The tooltip resolves the asset reference to its file container and reads the SVG info. It
 * scales the SVG to fit a 400-pixel box and wraps the markup in a small HTML page shown in an
 * embedded browser. It then lists ID, reference, description, file reference, HTML size,
 * dimensions and file name in a two-column grid. Verification adds a view-box warning, and clone
 * gives each copy its own designer and undo context.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.SVGDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.swt.SWTHelper;

import java.io.File;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EditorSVGDefinition extends SVGDefinition implements IEditorImage, IPropDesigner, IPropUndoContext {
    /**
     * Created in each constructor with this object as owner; clone replaces it so that a copy's
     * designer points at the copy and not at the original.
     */
    private ImageDesignerProp designer;
    /**
     * Each definition keeps its own undo context, so operations registered against it form a
     * history separate from other properties.
     */
    private UndoContext undoContext = new UndoContext();

    public EditorSVGDefinition() {
        designer = new ImageDesignerProp(this);
    }

    public EditorSVGDefinition(Atom parent) {
        super(parent);
        designer = new ImageDesignerProp(this);
    }

    @Override
    public Image getCNImage() {
        return ApplicationUI.getInstance().imageSVGDefinition;
    }

    @Override
    public String getCNType() {
        return "SVG definition";
    }

    @Override
    public String getCNText(int col) {
        // A negative column yields null; every other column shows the enclosing file container's
        // column-0 text, or the fixed label when no FilePropCnr ancestor exists.
        if (col < 0) {
            return null;
            
        } else {
            FilePropCnr cnr = getParent(FilePropCnr.class);
            return cnr != null ? cnr.getDesigner().getCNText(0) : "SVG definition";
        }
    }

    @Override
    public Composite createTooltip(Composite parent) {
        ApplicationUI ui = ApplicationUI.getInstance();

        Font boldFont = ui.getBoldFont();
        // Spacing comes from the UI's scaled units; halfDx and dx are reused below for margins,
        // indents and the gap after the preview.
        int dx = ui.s8();
        int halfDx = dx / 2;
        int dy = ui.s10();

        Composite tooltip = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        // Vertical spacing is a quarter of dx with integer division, e.g. dx 8 gives halfDx 4 and
        // spacing 2.
        layout.verticalSpacing = halfDx / 2;
        layout.marginHeight = halfDx;
        layout.marginWidth = dx;
        layout.horizontalSpacing = dx;
        tooltip.setLayout(layout);

        // The grid has two columns, so labels are created in left/right pairs and their creation
        // order alone decides which row and cell each lands in.
        CLabel titleL = new CLabel(tooltip, SWT.NONE);
        titleL.setText("SVG definition:");
        titleL.setFont(boldFont);
        titleL.setImage(getCNImage());
        titleL.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        Label title2L = new Label(tooltip, SWT.NONE);
        title2L.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        String cnText = getCNText(0);
        if (cnText != null) {
            // SWT labels treat a single '&' as a mnemonic marker, so each one is doubled to
            // display literally; every text label below does the same.
            title2L.setText(cnText.replace("&", "&&"));
        }

        // The separator spans both columns, with dy as its height hint.
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd.heightHint = dy;
        Label separator = new Label(tooltip, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(gd);

        // width and height are the pixel size of the preview box; w and h keep the SVG's own
        // dimensions, which the Width and Height rows show later.
        int width = 0;
        int height = 0;
        double w = 0;
        double h = 0;
        AssetReference assetReference = getAssetReference();
        File imageFile = null;
        String svg = null;
        SVGInfo svgInfo = null;
        // Starts at halfDx and becomes dx once a preview browser has been inserted above the ID
        // row.
        int indentTop = halfDx;
        if (assetReference != null) {
            FilePropCnr cnr = (FilePropCnr) assetReference.getTargetReference();
            if (cnr != null) {
                // The file shown in the last row is the container's workspace full path turned
                // into a java.io.File.
                imageFile = cnr.getIFile().getFullPath().toFile();
                svgInfo = getSVGInfo();
                if (svgInfo != null) {
                    w = svgInfo.getWidth();// WARNING FLOATING POINT
                    h = svgInfo.getHeight();
                    // Below 400 in both directions the size is only rounded up, e.g. 120.3 x 80
                    // gives 121 x 80. Otherwise the longer side becomes 400 and the other is
                    // scaled: 1000 x 500 gives 400 x 200, 300 x 800 gives 150 x 400, and a square
                    // 500 x 500 takes the else branch and gives 400 x 400. Math.max(1, ...) keeps
                    // the divisor at least 1, and setScale is called only when the size was
                    // reduced.
                    if (w < 400 && h < 400) {
                        width = (int) Math.ceil(w);
                        height = (int) Math.ceil(h);
                    } else if (w > h) {
                        width = 400;
                        height = (int) Math.ceil(h * 400 / Math.max(1, w));
                        svgInfo.setScale(width, height);
                    } else {
                        width = (int) Math.ceil(w * 400 / Math.max(1, h));
                        height = 400;
                        svgInfo.setScale(width, height);
                    }

                    // Fetched after setScale, so the markup embedded in the page reflects the
                    // reduced size.
                    svg = svgInfo.getSVGForHTML();
                }
            }
        }

        if (svg != null) {
            String html;
            // URL of a bundled image that the page draws behind the SVG box.
            String svgBgURL = JSFiles.getFileUrl("svgDefinition/square-transparent-bg.png");

            StringBuilder sb = new StringBuilder();

            // The page fills the browser without margins or scrollbars; #a adds a 1px grey border
            // and 5px padding, and #b is sized exactly to the computed width and height.
            sb.append("<!DOCTYPE html><html><head><style>html,body{");
            sb.append("width:100%;height:100%;overflow:hidden;margin:0;padding:0;background-color:#fff;");
            sb.append('}');

            sb.append("#a{");// bordered box
            sb.append("border:1px solid #a0a0a0;padding:5px");
            sb.append('}');

            sb.append("#b{");// SVG
            sb.append("background-image:url('").append(svgBgURL).append("');width:").append(width).append("px;height:").append(height).append("px");
            sb.append('}');

            sb.append("</style></head><body><div id=a><div id=b>");
            sb.append(svg);
            sb.append("</div></div></body></html>");

            html = sb.toString();

            // The browser is sized to the preview plus 8 in each direction, converted through
            // ui.cx and ui.cy.
            int browserWidth = ui.cx(width + 8);
            int browserHeight = ui.cy(height + 8);

            // The browser spans both columns; the same size goes into the layout hints and setSize
            // so the first layout and the widget agree.
            Browser e = SWTHelper.createBrowser(tooltip, ui.widgetBackground);
            gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
            gd.verticalIndent = halfDx;
            gd.widthHint = browserWidth;
            gd.heightHint = browserHeight;
            e.setLayoutData(gd);
            e.setText(html);
            e.setSize(browserWidth, browserHeight);
            indentTop = dx;
        }

        // Both ID cells get the same vertical indent so the row stays aligned and is pushed below
        // the preview when one exists.
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = indentTop;
        Label idL = new Label(tooltip, SWT.NONE);
        idL.setText("ID:");
        idL.setLayoutData(gd);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = indentTop;
        Label label = new Label(tooltip, SWT.NONE);
        label.setText(getPropName().replace("&", "&&"));
        label.setLayoutData(gd);

        new Label(tooltip, SWT.NONE).setText("Reference:");
        new Label(tooltip, SWT.NONE).setText(getReferencePropName().replace("&", "&&"));

        // The description row appears only when a description string is set.
        String str = getString(Atom.DESCR);
        if (str != null) {
            new Label(tooltip, SWT.NONE).setText("Description:");
            new Label(tooltip, SWT.NONE).setText(str.replace("&", "&&"));
        }

        if (assetReference != null) {
            new Label(tooltip, SWT.NONE).setText("File reference:");
            new Label(tooltip, SWT.NONE).setText(assetReference.getReference().replace("&", "&&"));
        }

        // The first row of the size block gets a dx indent; after the HTML size row the Width row
        // drops to halfDx.
        int vspacing = dx;
        if (svg != null) {
            gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gd.verticalIndent = vspacing;
            label = new Label(tooltip, SWT.NONE);
            label.setText("SVG size in HTML:");
            label.setLayoutData(gd);
            gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gd.verticalIndent = vspacing;
            label = new Label(tooltip, SWT.NONE);
            // Shows the character count of the HTML-ready SVG markup, formatted by
            // Activator.getByteSize.
            label.setText(Activator.getByteSize(svg.length()));
            label.setLayoutData(gd);
            vspacing = halfDx;
        }

        if (svgInfo != null) {// width and height
            gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gd.verticalIndent = vspacing;
            label = new Label(tooltip, SWT.NONE);
            label.setLayoutData(gd);
            label.setText("Width:");
            gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gd.verticalIndent = vspacing;
            label = new Label(tooltip, SWT.NONE);
            label.setLayoutData(gd);
            // Width and Height print the unscaled SVG dimensions, not the preview box.
            label.setText(Utilities.getShortestDouble(w));
            new Label(tooltip, SWT.NONE).setText("Height:");
            new Label(tooltip, SWT.NONE).setText(Utilities.getShortestDouble(h));
        }

        if (imageFile != null) {
            new Label(tooltip, SWT.NONE).setText("File name:");
            new Label(tooltip, SWT.NONE).setText(imageFile.getAbsolutePath().replace("&", "&&"));
        }

        return tooltip;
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
    public EditorSVGDefinition clone() throws CloneNotSupportedException {
        EditorSVGDefinition clone = (EditorSVGDefinition) super.clone();
        clone.designer = new ImageDesignerProp(clone);
        clone.undoContext = new UndoContext();
        return clone;
    }

    @Override
    public Class<?>[] getPossibleChildren() {
        // Returns null rather than an array, so no child property classes are offered.
        return null;
    }

    @Override
    public boolean verify(PropVerification results) {
        // A failed base verification stops here with false; otherwise the method returns true even
        // after adding the warning below.
        if (!super.verify(results)) {
            return false;
        }

        SVGInfo svgInfo = getSVGInfo();
        // The warning appears only while the SVG lacks a view box and no addViewBox property has
        // been set; it is attached to the addViewBox key and offers no actions.
        if (svgInfo != null && !svgInfo.hasViewBox()) {
            BoolProp gp = getProp("addViewBox", BoolProp.class);
            if (gp == null) {
                results.add(new PropVerificationError(this, "addViewBox", PropVerificationError.Severity.WARNING, "View box",//
                        "The SVG file does not include a \"viewbox\" attribute: please choose how to handle this", new String[0]));
            }
        }

        return true;
    }

}
