/*
 * Supplies how UI component properties in the panel designer appear in the component tree (label
 * text and styled suffix), which undo context they use, how they paste, and a rich hover tooltip.
 * createCNToolTip builds an SWT composite of label rows describing the component and can embed a
 * Browser showing an HTML preview that buildPreviewPage assembles from theme, common, runtime and
 * module CSS links plus @font-face rules for fonts the panel uses. The static previewHtmlCache is
 * shared by every instance and holds the page prefix, keyed by the themes string. paste handles
 * context-menu models and wizard-provider components itself and passes everything else to the
 * inherited paste.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.comm.ExternalBrowserPagesImpl;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.java.EventConnections;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.SystemConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.CSSAssetReferences;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.Styles;
import com.galvedor.prop.font.FontConsumed;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.ui.ContextMenuReference;
import com.galvedor.prop.ui.IUIContextMenuOwner;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.KString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class UIDesignerProp extends DesignerProp {

    /**
     * Stylesheets linked in every preview page after the theme stylesheets and before the runtime
     * ones. The hrefs are relative, so they resolve against whatever base the preview page is
     * loaded from.
     */
    private static final String[] commonCssPaths = {
            "common/font-awesome/font-awesome.iizi.css",
            "common/fonts/all.css"
    };
    /**
     * Runtime stylesheets linked one by one only when SystemConfig.WEB_COMPRESS is false.
     * Otherwise buildPreviewPage links a single combined stylesheet in their place, so a
     * stylesheet added here must also be in that combined file.
     */
    private static final String[] runtimeCssPaths = {
            "iz/css/iiziComps.css",
            "iz/css/iiziBadges.css",
            "iz/css/iiziCommonMsg.css",
            "iz/css/iiziCommonRuntime.css",
            "iz/css/iiziContextMenu.css",
            "iz/css/zalteNexDesigner.css"
    };
    /**
     * Holds the preview page prefix, from the doctype to the open body class attribute, keyed only
     * by the themes string. The background colour and module CSS links present at the first build
     * for a key are kept in the stored prefix. Nothing in this class removes entries, and access
     * is not synchronized.
     */
    private static final HashMap<String, String> previewHtmlCache = new HashMap<>();
    
    @Override
    public String getCNText(int viewFlags) {
        // The cast requires every container of a concrete subclass to implement IEUICompCommon.
        // When it does not opt in to the ID, the label is the one-based position among its
        // siblings: index 0 shows "1" and index 4 shows "5".
        if (((IEUICompCommon)propertyContainer).useCNPropID())
            return super.getCNText(viewFlags); //ID
        return Integer.toString(propertyContainer.getPropIndex() + 1);
    }
    
    
    @Override
    public abstract String getCNDescriptionType();

    /**
     * Splits the themes on commas and then each part on spaces, so "a b, c" yields the names a, b
     * and c. The name "IE" and empty tokens are skipped, and names for which UIThemes.getTheme
     * returns null add nothing. A found theme can contribute several CSS files, each appended as
     * its own link element.
     */
    private void appendThemeCssLinks(UIDesignerProp designerProp, String themes, StringBuilder html) {
        StringTokenizer themesStk = new StringTokenizer(themes, ",");
        StringTokenizer themesStk2;
        UIThemes.Name theme;
        String themeName;
        while (themesStk.hasMoreTokens()) {
            themesStk2 = new StringTokenizer(themesStk.nextToken().trim(), " ");
            while (themesStk2.hasMoreTokens()) {
                themeName = themesStk2.nextToken().trim();
                if (!themeName.equals("IE") && !themeName.isEmpty()) {
                    theme = UIThemes.getTheme(themeName);
                    if (theme != null) {
                        for (String cssFullFile : theme.getFullPathCSS()) {
                            html.append("<link rel='stylesheet' href='").append(cssFullFile).append("'/>\n");
                        }
                    }
                }
            }
        }        
    }
    
    private static String buildPreviewPage(UIDesignerProp designerProp, Color bkColor, ImagePreview imagePreview, String themes, String html, double scale) {
        String result = previewHtmlCache.get(themes);
        if (result == null) {
            // Uses a placeholder root rather than a real path. The release placeholder is picked
            // here, and the same swap is repeated at the end so that placeholders inside the
            // component HTML also match the mode.
            String baseUrl = SystemConfig.isDevelopmentMode ? "/$dojo.root$/" : "/$release.dojo.root$/";
            StringBuilder htmlPage = new StringBuilder("""
<!DOCTYPE HTML>
<html class='%H%' style='overflow:hidden;-webkit-user-select:none;-khtml-user-select:none;-moz-user-select:none;-o-user-select:none;-ms-user-select:none;user-select:none;-webkit-touch-callout:none;-webkit-overflow-scrolling:touch;'>
<head>
<meta http-equiv='X-UA-Compatible' content='IE=Edge,chrome=1'/>""");
            htmlPage.append("<link rel='stylesheet' href='" + baseUrl + "dgrid/css/dgrid.css'/>\n");    
            htmlPage.append("<link rel='stylesheet' href='" + baseUrl + "dbootstrap/theme/dbootstrap/dbootstrap.css'/>\n");   
            designerProp.appendThemeCssLinks(designerProp, themes, htmlPage);
            for (String cssCommon : commonCssPaths) {
                htmlPage.append("<link rel='stylesheet' href='").append(cssCommon).append("'/>\n");
            }

            if (!SystemConfig.WEB_COMPRESS) {
                for (String css : runtimeCssPaths) {
                    htmlPage.append("<link rel='stylesheet' href='").append(css).append("'/>\n");
                }
            } else {
                htmlPage.append("<link rel='stylesheet' href='zalteNexDesigner-build-remote-prod.css'/>\n");
            }

            // Links only module CSS assets whose file exists on disk. The reference name has each
            // ':' replaced by '$' and is prefixed with "/$", so a reference "app:main.css" becomes
            // the href "/$app$main.css".
            CSSAssetReferences cssAssetRefProp = designerProp.getModel().getSettings().getModuleApp().getCSSAssetReferences();
            if (cssAssetRefProp != null) {
                for (FileURIPropCnr cssFileProp : cssAssetRefProp.getAllFiles()) {
                    File file = cssFileProp.getFile();
                    if (file != null && file.isFile()) {
                        String url = cssFileProp.getReferencePropName().replace(':', '$');
                        htmlPage.append("<link rel='stylesheet' href='/$").append(url).append("'/>\n");
                    }
                }
            }

            // Sets the body background to the tooltip's widget background so the page blends with
            // the SWT composite around it. The class attribute is left open on purpose: the caller
            // appends the bodyClass value and then the closing "'>".
            htmlPage.append("</head>\n"
                    + "<body style='margin:0;overflow:hidden;background-color:rgb(").append(bkColor.getRed()).append(',').append(bkColor.getGreen()).append(',').append(bkColor.getBlue()).append(");' class='");
            
            result = htmlPage.toString();
            previewHtmlCache.put(themes, result);
        }

        
        // A scale of 0.0 means no fit was needed, and the HTML is used as it is. For a positive
        // scale, the wrapper translates by half the size change before scaling around the centre.
        // With scale 0.5 the shift is (50 - 100) / 2 = -25%, which pulls the shrunken content back
        // to the top-left corner.
        if (scale > 0.0) {
            String shift = ((scale * 100.0) - 100.0) / 2.0 + "%";
            html = "<div style='position:absolute;transform:translate(" + shift + "," + shift + ") scale(" + scale + ");'>\n" + html + "\n</div>";
        }
        // The cached prefix is left untouched. Replacing into a new string fills %H% with this
        // preview's htmlClass, and the rest closes the body class attribute, adds the HTML and
        // ends the document.
        String preview = result.replace("%H%", imagePreview.getString("htmlClass", "")) + imagePreview.getString("bodyClass", "")
                + "'>\n" + html + "\n</body></html>";
        
        // The cast needs the container to be a UIComp. Fonts are gathered from the whole panel
        // that holds the component, not only from the component itself.
        Set<FontConsumed> usedPanelFonts = FontConsumed.getConsumedFonts(((UIComp)(designerProp.propertyContainer)).getUIPanel());
        if (!usedPanelFonts.isEmpty()) {
            StringBuilder fontFaces = new StringBuilder();
            
            Map<String, List<FontFiles>> installedFontsMap = designerProp.getModel().getInstalledFontsMap();
            Set<String> collectedFonts = new HashSet<>();
            
            for (FontConsumed fontConsumed : usedPanelFonts) {
                // Set.add returns false for a family that was already seen, so each family is
                // looked up once even if many consumed fonts share it. One family can map to
                // several FontFiles entries, and each non-empty face CSS becomes its own
                // @font-face rule.
                if (collectedFonts.add(fontConsumed.family)) {
                    List<FontFiles> fontFilesList = installedFontsMap.get(fontConsumed.family);
                    if (fontFilesList != null) {
                        for (FontFiles fontFiles : fontFilesList) {
                            String fontFace = ((EditorFontFiles)fontFiles).getLocalFontFaceCSS("$");
                            if (!fontFace.isEmpty()) {
                                fontFaces.append("@font-face{").append(fontFace).append("}\n");
                            }
                        }
                    }
                }
            }
            
            // If "</head>" is not found, the font rules are dropped silently. A style element is
            // still inserted when all faces were empty, because only the consumed-font set is
            // checked before this point.
            int insertPosition = preview.indexOf("</head>");
            if (insertPosition > 0) {
                preview = preview.substring(0, insertPosition) + "<style type='text/css'>\n" + fontFaces + "</style>\n" + preview.substring(insertPosition);
            }
        }
        
        // Only on the release build, this also covers placeholders that came from the component
        // HTML and the module links, not just the base URL chosen above.
        if (!SystemConfig.isDevelopmentMode) {
            preview = preview.replace("/$dojo.root$/", "/$release.dojo.root$/").replace("/$jquery.file$", "/$release.jquery.file$");
        }
        preview = ExternalBrowserPagesImpl.setTooltipPreview(preview);
        return preview;
    }
    
    public UIDesignerProp(PropCnr propertyContainer) {
        super(propertyContainer);
    }
    
    
    @Override
    protected PropertyEditorSetup getPropertyEditorSetup() {
        // All UI designer properties share the panel editor setup held by Activator.
        return Activator.setupPanel;
    }

    @Override
    public StyledString getCNStyledText(int viewFlags) {
        // Adds the component's text after the inherited ID label, in the decoration style. A
        // non-empty KString is preferred, taking its raw form, and plain getText is the fallback.
        // Text longer than 99 characters is cut to 99 plus "...", and CR and LF become spaces so
        // the tree row stays on one line.
        StyledString result = super.getCNStyledText(viewFlags); //ID
        if (propertyContainer instanceof UIComp) {
            UIComp comp = (UIComp)propertyContainer;
            
            KString text = comp.getKStringText();
            if (text != null && !text.isEmpty()) {
                String id = text.getRawString();
                if (id.length() > 99)
                    id = id.substring(0, 99) + "..."; //$NON-NLS-1$
                result.append("  ").append(id.replace('\n', ' ').replace('\r', ' '), StyledString.DECORATIONS_STYLER);
            } else {
                String text2 = comp.getText();
                if (text2 != null && !text2.isEmpty()) {
                    String id = text2.replace('\n', ' ').replace('\r', ' ');
                    if (id.length() > 99)
                        id = id.substring(0, 99) + "..."; //$NON-NLS-1$
                    result.append("  ").append(id.replace('\n', ' ').replace('\r', ' '), StyledString.DECORATIONS_STYLER);
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasCNToolTip(ViewerCell cell) {
        // A disposed container gets no tooltip, and createCNToolTip also returns null for it, so
        // hovering a deleted node shows nothing.
        if (propertyContainer.isDisposed())
            return false;
        return true;
    }

    @Override
    public Point getCNToolTipShift(ViewerCell cell) {
        return null;
    }

    @Override
    public int getCNToolTipTimeDisplayed(ViewerCell cell) {
        return -1;
    }

    @Override
    public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent) {
        // Containers that supply their own tooltip list use the inherited tooltip, and none of the
        // preview or label rows below are built for them. Before the disposal check, the component
        // is flashed in the panel editor so the hovered tree node can be found on the canvas.
        if (propertyContainer instanceof ITooltipPropList)
            return super.createCNToolTip(event, cell, parent);
        if (propertyContainer.isDisposed())
            return null;
        
        if (propertyContainer instanceof UIComp) {
            final UIComp comp = (UIComp)propertyContainer;
            PanelEditor.doFlash(parent, comp);
        }

        ApplicationUI appUI = ApplicationUI.getInstance();
        
        // The grid spacing derives from the scaled 8-unit size. gap is half of it, and vertical
        // spacing is a quarter, so with s8() = 16 the gap is 8 and the row spacing 4.
        final int size8 = appUI.s8();
        final int gap = size8 / 2;

        ImagePreview imagePreview = null;
        String html = null;
        String themes = null;
        int width = 0;
        int height = 0;
        
        // A preview is shown only when the container implements IEImagePreview and its data has a
        // positive width and height, non-null themes and non-empty html. Otherwise imagePreview is
        // reset to null and a separator line takes the place of the browser. The width and height
        // are converted with appUI.cx and appUI.cy before any fitting.
        if (propertyContainer instanceof IEImagePreview) {
            imagePreview = ((IEImagePreview)propertyContainer).getImagePreview();
            if (imagePreview != null) {
                themes = imagePreview.getString("themes");
                html = imagePreview.getString("html");
                width = imagePreview.getInt("width");
                height = imagePreview.getInt("height");

                if (width > 0 && height > 0 && themes != null && html != null && !html.isEmpty()) {
                    width = appUI.cx(width);
                    height = appUI.cy(height);
                } else {
                    imagePreview = null;
                }
            }
            
        }
        
        Composite composite = new Composite(parent, SWT.NONE);

        // Two columns: the caption label on the left and the value on the right. Every row below
        // must therefore add exactly two cells, or span both columns, to keep the grid aligned.
        GridLayout gridLayout = new GridLayout(2, false);

        gridLayout.verticalSpacing = gap / 2;
        gridLayout.marginHeight = gap;
        gridLayout.marginWidth = size8;
        gridLayout.horizontalSpacing = size8;
        composite.setLayout(gridLayout);

        CLabel labelDescription = new CLabel(composite, SWT.NONE);
        labelDescription.setText(getCNDescriptionType() + ":"); // Component type //$NON-NLS-1$
        labelDescription.setFont(appUI.getBoldFont());
        labelDescription.setImage(getCNImage(0));
        
        labelDescription.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        if (imagePreview == null) {
            GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
            
            Label labelSep = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
            labelSep.setLayoutData(data);
        } else {

            GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
            
            double scale = 0.0;
            // Worked example: 1600x900 gives 600*1600 = 960000, which is not less than 900*800 =
            // 720000, so the limit stays 800, the scale is 0.5 and the result is 800x450. For
            // 1000x1200, 600000 < 960000 selects 600 over height 1200, so the scale is again 0.5
            // and the result is 500x600. Cross-multiplying compares the ratios without dividing.
            if (width > 800 || height > 600) {
                // Fit the preview into 800x600, limited by whichever side exceeds the most
                int limit = 800;
                int extent = width;
                if (600 * extent < height * limit) {
                    limit = 600;
                    extent = height;
                }

                scale = (double)limit / extent;
                width = (int)(width * scale);
                height = (int)(height * scale);
            }

            // The layout hints are the fitted size plus 4 in each direction. The page itself is
            // still laid out from the unscaled html, scaled by the CSS transform.
            width += 4;
            height += 4;
            
            data.widthHint = width;
            data.heightHint = height;

            Color bkColor = appUI.widgetBackground;

            // The helper may return a plain composite instead of a Browser. In that case no page
            // is loaded and the composite only takes up the hinted space.
            Composite browser = SWTHelper.createBrowserOrCompositeForFailure(composite, bkColor);
            browser.setLayoutData(data);
            // The browser stays hidden until the page finishes loading, so a half-rendered page is
            // not shown. The completion listener checks disposal because the tooltip can close
            // before loading ends.
            if (browser instanceof Browser) {
                ((Browser)browser).setSize(width, height);
                ((Browser)browser).setVisible(false);
                ((Browser)browser).addProgressListener(new ProgressAdapter() 
                {
                    @Override
                    public void completed(ProgressEvent event) {
                        if (!browser.isDisposed())
                            ((Browser)browser).setVisible(true);
                    }
                } );
                ((Browser)browser).setUrl(buildPreviewPage(this, bkColor, imagePreview, themes, html, scale));
            }
        }
        
        // These two layout datas are used only for the ID row, which gets the extra top indent
        // that separates it from the header or preview. The Reference row after it uses default
        // layout data.
        GridData data0 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        GridData data1 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data0.verticalIndent = gap;
        data1.verticalIndent = gap;
        
        Label lb = new Label(composite, SWT.NONE);
        lb.setText("ID:"); //$NON-NLS-1$
        lb.setLayoutData(data0); 
        
        lb = new Label(composite, SWT.NONE);
        lb.setLayoutData(data1); 
        // When the parent is a FilePropCnr, the file's name is shown as the ID instead of the
        // component's own name. Every '&' is doubled because SWT labels read a single '&' as a
        // mnemonic marker.
        lb.setText(((propertyContainer.getParent() instanceof FilePropCnr) ? propertyContainer.getParent().getPropName() : propertyContainer.getPropName()).replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
        
        lb = new Label(composite, SWT.NONE);
        lb.setText("Reference:"); //$NON-NLS-1$
        
        lb = new Label(composite, SWT.NONE);
        lb.setText(propertyContainer.getReferencePropName().replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$

        String description = propertyContainer.getString(Atom.DESCR);
        if (description != null && !description.isEmpty()) {
            // Text longer than 80 characters is cut to 77 characters plus "...", so the shown
            // value is exactly 80 characters. A description of exactly 80 characters is kept
            // whole.
            if (description.length() > 80)
                description = description.substring(0, 77) + "..."; //$NON-NLS-1$
            lb = new Label(composite, SWT.NONE);
            lb.setText("Description:"); //$NON-NLS-1$
            lb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            
            lb = new Label(composite, SWT.NONE);
            lb.setText(description.replace("&", "&&")); // description //$NON-NLS-1$ //$NON-NLS-2$
            lb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        }
        
        // Follows the same KString-first choice as getCNStyledText, but truncates at 80 characters
        // and keeps line breaks. The KString value uses a wrapping label, while the plain-text
        // fallback does not.
        if (propertyContainer instanceof UIComp) {
            UIComp comp = (UIComp)propertyContainer;
            
            KString text = comp.getKStringText();
            if (text != null && !text.isEmpty()) {
                String id = text.getRawString();
                if (id.length() > 80)
                    id = id.substring(0, 77) + "..."; //$NON-NLS-1$
                lb = new Label(composite, SWT.NONE);
                lb.setText("Text:"); //$NON-NLS-1$
                lb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
                
                lb = new Label(composite, SWT.WRAP);
                lb.setText(id.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
                lb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            } else {
                String text2 = comp.getText();
                if (text2 != null && !text2.isEmpty()) {
                    if (text2.length() > 80)
                        text2 = text2.substring(0, 77) + "..."; //$NON-NLS-1$
                    lb = new Label(composite, SWT.NONE);
                    lb.setText("Text:"); //$NON-NLS-1$
                    lb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
                    
                    lb = new Label(composite, SWT.NONE);
                    lb.setText(text2.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
                    lb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
                }
            }
        }
        
        // Layout and layout-manager rows come from the overridable addTooltipInfo, placed before
        // event connections, styles and problems.
        addTooltipInfo(composite);
        
        if (propertyContainer instanceof UIComp) {
            UIComp comp = (UIComp)propertyContainer;
            
            EventConnections.addTooltipInfo(appUI, composite, comp);
            
            Styles styles = comp.getStyles();
            // Styles are shown only when the component's styles are EditorStyles and non-empty. An
            // empty label spanning both columns adds vertical space, and the styles composite
            // below it also spans both columns.
            if (styles instanceof EditorStyles) {
                
                EditorStyles editorStyles = (EditorStyles)styles;
                if (!editorStyles.getStyles(false).isEmpty()) {
                    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
                    data.verticalIndent = gap;
            
                    lb = new Label(composite, SWT.NONE);
                    lb.setLayoutData(data);
                   
                    data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
                    data.verticalIndent = gap;
            
                    Composite stylesComposite = editorStyles.getDesigner().appendStylesComposite(composite, true);
                    stylesComposite.setLayoutData(data);
                }
            }
        }
        
        // Problems from the whole subtree are listed, because true is passed to both the check and
        // the collection. The heading is singular or plural by count, and each problem takes one
        // row in a nested two-column grid: the icon with its message, then the bold location or
        // name.
        if (propertyContainer.hasPropTreeError(true)) {
            ArrayList<PropErrorItemOrigin> origErrors = new ArrayList<>();
            propertyContainer.getErroredPropItems(origErrors, true);
            if (!origErrors.isEmpty()) {
               
                GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
                data.verticalIndent = size8;
                
                Label lbSep = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
                lbSep.setLayoutData(data);
                
                Label lb2 = new Label(composite, SWT.NONE);
                lb2.setText(origErrors.size() > 1 ? "Problems:" : "Problem:"); //$NON-NLS-1$ //$NON-NLS-2$
                lb2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                Font boldFont = appUI.getBoldFont();
                lb2.setFont(boldFont);
           
                GridLayout gl2 = new GridLayout(2, false);

                gl2.marginHeight = 0;
                gl2.marginWidth = 0;
                gl2.verticalSpacing = 0;

                gl2.marginTop = 0;
                gl2.marginLeft = gap;
                
                gl2.horizontalSpacing = size8;

                Composite branchErrors = new Composite(composite, SWT.NONE);
                branchErrors.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
                branchErrors.setLayout(gl2);
                
                for (PropErrorItemOrigin errIO : origErrors) {
                    IPropErrorItem err = errIO.errorItem;
                    CLabel descrL2 = new CLabel(branchErrors, SWT.NONE);
                    descrL2.setImage(appUI.getErrorImage(err));
                    descrL2.setText(err.getMessage().replace("&", "&&"));
                    descrL2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
                    
                    data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                    data.verticalIndent = gap/2;
                    
                    Label lb1 = new Label(branchErrors, SWT.NONE);
                    lb1.setText(err.getLocationOrName().replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
                    lb1.setFont(boldFont);
                    lb1.setLayoutData(data);
                }
            }
        }
        
        return composite;
    }
    
    /**
     * Adds optional sections for the component's layout and for a container's layout manager, each
     * under a separator and header line. createLine returns the indent for the next line, so
     * tabIndent is passed from item to item. Each section appears only if its object implements
     * ITooltipPropList and wouldAddTooltipInfo agrees.
     */
    protected void addTooltipInfo(Composite composite) {
        int size4 = ApplicationUI.getInstance().s4();
        
        if (propertyContainer instanceof UIComp) {
            UIComp comp = (UIComp)propertyContainer;
            
            LayoutProp layout = comp.getLayout();
            if (layout instanceof ITooltipPropList) {
                ITooltipPropList propList = (ITooltipPropList)layout;

                if (propList.wouldAddTooltipInfo(layout)) {
                    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
                    data.verticalIndent = size4;
                    
                    Label lb = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
                    lb.setLayoutData(data);
                    
                    TooltipItem.HEADER_DESCR_TYPE.createLine(composite, layout, size4);
                    int tabIndent = size4;
                    
                    for (TooltipItem item : propList.getTooltipPropertyList()) {
                        tabIndent = item.createLine(composite, layout, tabIndent);
                    }
                }
            }
        }
        
        if (propertyContainer instanceof UIContainer) {
            UIContainer container = (UIContainer)propertyContainer;

            LayoutMgr layoutMgr = container.getLayoutMgr();
            if (layoutMgr instanceof ITooltipPropList) {
                ITooltipPropList propList = (ITooltipPropList)layoutMgr;

                if (propList.wouldAddTooltipInfo(layoutMgr)) {
                    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
                    data.verticalIndent = size4;
                    
                    Label lb = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
                    lb.setLayoutData(data);
                    
                    
                    TooltipItem.HEADER_IMAGE_DESCR_TYPE.createLine(composite, layoutMgr, size4);
                    int tabIndent = size4;
                    
                    List<TooltipItem> list = propList.getTooltipPropertyList();
                    // The loop starts at index 2, so the first two entries of the manager's list
                    // are never drawn here. A list of two or fewer entries shows only the header
                    // line.
                    for (int i = 2, size = list.size(); i < size; i++) {
                        TooltipItem item = list.get(i);
                        tabIndent = item.createLine(composite, layoutMgr, tabIndent);
                    }
                }
            }
            
        }
        
    }
    

    /**
     * Created lazily and kept per instance. It is used only when the component sits directly under
     * a FilePropCnr, so each file-level component has its own undo history.
     */
    private IUndoContext undoContext;
    
    @Override
    public IUndoContext getUndoContextFromTree() {
        // For a component directly under a file, the lazily created context is returned. Otherwise
        // the context comes from the parent through PropHelper, so nested components share their
        // ancestor's undo history.
        PropCnr parent = propertyContainer.getParent();
        
        if (parent instanceof FilePropCnr) {
            
            if (undoContext == null) {
                undoContext = new UndoContext();
            }
            return undoContext;
            
        }
            
        return PropHelper.getUndoContext((GProp<?>)parent);
    }
    
    public void selectInOpenEditor() {
        // Runs later on the UI thread, so this can be called from any thread. The component is
        // opened only when its active editor is a PanelEditor; otherwise nothing happens.
        Display.getDefault().asyncExec(() -> {
            PropEditorPart editor = PropEditorPart.getActiveEditor((GProp<?>)propertyContainer);
            if (editor instanceof PanelEditor) {
                editor.doOpen(new GProp<?>[] { (GProp<?>)propertyContainer });
            }
        });
    }
    
  
    /**
     * A single context-menu model can be pasted only into the target itself (target 0), and only
     * when the container implements IUIContextMenuOwner. A single IAddUICompProvider component
     * pasted for real may go through the add wizard. Any other case, and any dry run outside the
     * context-menu branch, uses the inherited paste.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
	public PasteFeedback paste(boolean execute, int target, GProp<?>[] propModel, int operations, String message, IPropUndoRedo undoRedo) {
        
        
        if (propModel.length == 1 && (propModel[0] instanceof EUIContextMenu)) {
            EUIContextMenu contextMenuPropModel = (EUIContextMenu)propModel[0];
            
            if (target != 0 || !(propertyContainer instanceof IUIContextMenuOwner))
                return PasteFeedback.ERR_INVALID_OPERATION;

            if (execute) {
                
                Shell shell = (Shell)undoRedo.getShell();
                MessageDialog dialog = new MessageDialog(shell, "Paste Context Menu",
                        ApplicationUI.getInstance().imageUIContextMenu,
                        "Do you wish to paste the entire context menu with its items or the reference to it?", MessageDialog.QUESTION,
                        new String[] { "Entire Context Menu", "Reference", "Cancel" }, 0);

                // MessageDialog.open returns the index of the pressed button. Closing the dialog
                // any other way returns a different value, which falls into the default label and
                // cancels, just like the Cancel button.
                switch (dialog.open()) {
                    case 0: {
                        
                        ComplexOperation paste;
                        UIContextMenu existingContextMenu = propertyContainer.getProp(Atom.CONTEXT_MENU, UIContextMenu.class);
                        // Replacing keeps the removal and the addition in one ComplexOperation, so
                        // a single undo restores the old menu. Declining the confirmation returns
                        // a cancel before anything changes.
                        if (existingContextMenu != null) {
                            if (!MessageDialog.openConfirm(shell, "Replace Context Menu", "Do you wish to replace the existing context menu?"))
                                return PasteFeedback.OK_CANCELED_BY_USER;
                            
                            paste = new ComplexOperation("Replace entire context menu", null, undoRedo);
                            paste.removeProp(existingContextMenu);
                        } else {
                            paste = new ComplexOperation("Paste entire context menu", null, undoRedo);
                        }
                        
                        // The clone is renamed to the CONTEXT_MENU atom so that it fills the slot
                        // that getProp(Atom.CONTEXT_MENU) reads, whatever the source menu was
                        // called.
                        UIContextMenu uiContextMenu = contextMenuPropModel.clone();
                        uiContextMenu.renameProp2(Atom.CONTEXT_MENU);
                        paste.addProp(propertyContainer, uiContextMenu);

                        PropHelper.executeOperation(shell, paste);
                        break;
                    }
                    case 1: {
                        // Only the source menu's reference name is stored. An existing reference
                        // property has its value updated in place, and otherwise a new one is
                        // added, each as one undoable operation.
                        String contextMenuReference = contextMenuPropModel.getReferencePropName();
                        
                        ContextMenuReference existingContextMenuReference = propertyContainer.getProp(Atom.CONTEXT_MENU_REF, ContextMenuReference.class);
                        ComplexOperation paste = new ComplexOperation("Paste context menu reference", null, undoRedo);

                        if (existingContextMenuReference != null) {
                            paste.setPropValue(existingContextMenuReference, contextMenuReference);
                        } else {
                            ContextMenuReference referenceProp = new ContextMenuReference(Atom.CONTEXT_MENU_REF, contextMenuReference);
                            paste.addProp(propertyContainer, referenceProp);
                        }
                        
                        PropHelper.executeOperation(shell, paste);
                        break;
                    }
                    default:
                    case 2:
                        return PasteFeedback.OK_CANCELED_BY_USER;
                }
            }
            // When not executing, nothing is changed here, yet paste into the target is
            // still reported.
            return PasteFeedback.OK_PASTE_IN_TARGET;
        }
       
        if (execute) {
            if (propModel.length == 1 && (propModel[0] instanceof IAddUICompProvider)) {
                IAddUICompProvider compProvider = (IAddUICompProvider)propModel[0];
                
                // The wizard branch needs a real paste, one model that is both an
                // IAddUICompProvider and a UIComp, a successful dry run of the inherited paste,
                // and a PanelEditor from isPromptWizardRequested. If any of these fails, control
                // falls through to the inherited paste with execute set to true.
                if (propModel[0] instanceof UIComp) {
                    // The general paste runs first without executing. The wizard path is
                    // considered only when that paste succeeds.
                    PasteFeedback feedback = super.paste(false, target, propModel, operations, message, undoRedo);
                    if (feedback.isOK()) {
                        PanelEditor panelEditor = compProvider.isPromptWizardRequested();
                        if (panelEditor != null) {
                            PasteFeedback feedback2 = super.paste(false, target, propModel, operations, message, undoRedo);
                            if (feedback2.isOK()) {
                                
                                PropCnr targetToLocate = getPropCnr();
                                
                                UIComps comps;
                                int index;
                                PasteFeedback feedback3;
                                
                                // Dropping into a UIComps target passes index -1 to doAdd.
                                // Dropping before or after a UIComp uses that component's parent
                                // UIComps and its index. A positive target adds one, so a drop
                                // after index 3 passes 4, while a drop before it passes 3.
                                if (targetToLocate instanceof UIComps && target == 0) {
                                    comps = (UIComps)targetToLocate;
                                    index = -1;
                                    feedback3 = PasteFeedback.OK_PASTE_IN_TARGET;

                                } else {
                                    comps = targetToLocate.getParent(UIComps.class);
                                    // Dropping into a non-UIComps target, or onto something that
                                    // is not a UIComp or has no parent UIComps, returns this error
                                    // feedback without changing anything.
                                    if (!(targetToLocate instanceof UIComp) || target == 0 || comps == null)
                                        return new PasteFeedback("Wizard provider component not dropped into UIComps or on UIComp");

                                    index = targetToLocate.getPropIndex();
                                    if (target > 0) {
                                        feedback3 = PasteFeedback.OK_PASTE_AFTER_TARGET_IN_PARENT;
                                        ++index;
                                    } else {
                                        feedback3 = PasteFeedback.OK_PASTE_BEFORE_TARGET_IN_PARENT;
                                    }
                                }
                                // Wizard prompting is switched off on the provider before doAdd
                                // runs. If the wizard is cancelled and doAdd returns false, the
                                // result is a user cancel rather than the placement feedback.
                                compProvider.removeWizardPrompting();
                                
                                return AddUICompWizard.doAdd(compProvider, comps, index, panelEditor) ? feedback3 : PasteFeedback.OK_CANCELED_BY_USER;
                            }
                        }
                    }
                }
            }
        }

        // Everything not handled above, or when not executing, uses the general paste.
        return super.paste(execute, target, propModel, operations, message, undoRedo);
    }

}
