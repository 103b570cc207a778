/*
 * Lets the user pick an asset file reference for an SVG definition, checks it against the wizard's
 * model and previews the SVG. createControl builds the widgets and wires every change of fileText
 * to updatePreview, including text set by the Browse dialog. updatePreview resolves the reference
 * and sets the page's completion and error message, and it shows or hides the browser preview. It
 * shares lastFile with the hide step so that an SVG is only rendered again when the resolved file
 * changes. createDefinitionProp later reads fileText to build the resulting container.
 */
package com.zaltenex.image;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.prop.EditorSVGDefinition;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class SVGDefinitionPage extends WizardPage {

    /**
     * Supplies the model used both to resolve typed references and to seed the selection dialog.
     */
    private NewSVGDefinitionWizard wizard;

    private Button browseButton;
    private Text fileText;
    private Label widthLabel;
    private Label heightLabel;
    private Browser browser;
    private GridData browserLayoutData;
    /**
     * Last file successfully rendered in the preview; it is set only after a render succeeds and
     * cleared when the preview is hidden.
     */
    private IFile lastFile;

    /**
     * Constructor.
     *
     * @param wizard The associated wizard
     */
    SVGDefinitionPage(NewSVGDefinitionWizard wizard) {
        // The page name is the image wizard's id followed by ".page2".
        super(NewImageDefinitionWizard.WIZARD_ID + ".page2"); //$NON-NLS-1$
        setTitle("New SVG Definition");
        setDescription("Select SVG file name.");
        this.wizard = wizard;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void createControl(Composite container) {
        ApplicationUI ui = ApplicationUI.getInstance();
        final int size = ui.s10();
        final int vSpacing = ui.s5();

        // Set up the container
        Composite dialog = new Composite(container, SWT.NONE);
        // Three columns hold the label, the text field and the Browse button; full-width rows span
        // all 3.
        GridLayout layout = new GridLayout(3, false);
        layout.verticalSpacing = size;
        layout.horizontalSpacing = size;
        dialog.setLayout(layout);

        // Specify what this wizard does
        Label label = new Label(dialog, SWT.NONE);
        label.setText("Specify the file name for the SVG.\n");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

        // File reference
        Label label2 = new Label(dialog, SWT.NONE);
        label2.setText("&Asset file:");
        label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        GridData ldata = new GridData(SWT.FILL, SWT.CENTER, true, false);
        ldata.widthHint = ui.cx(300);
        fileText = new Text(dialog, SWT.BORDER);
        fileText.setLayoutData(ldata);
        // Modify also fires for programmatic setText, so a Browse selection is validated the same
        // way as typing.
        fileText.addListener(SWT.Modify, e -> updatePreview());

        ldata = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        ldata.widthHint = ui.cx(90);
        browseButton = new Button(dialog, SWT.PUSH);
        browseButton.setText("&Browse");
        browseButton.setLayoutData(ldata);
        browseButton.addListener(SWT.Selection, e -> {
            // Open a dialog to search for the file
            SelectPropDialog dialog2 = new SelectPropDialog(getShell(),
                    "Select default image",
                    ApplicationUI.getInstance().imageSVGDefinition,
                    wizard.getModel(),
                    null,
                    new SVGFileFilter(),
                    new Class<?>[] { FilePropCnr.class },
                    fileText.getText(),
                    -1);
            // open returns the chosen reference, or null on cancel, in which case the field is
            // left untouched.
            String input = dialog2.open();

            if (input != null) {
                fileText.setText(input);
                fileText.setFocus();
            }
        });

        // Preview separator
        ldata = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        ldata.verticalIndent = vSpacing;
        label2 = new Label(dialog, SWT.SEPARATOR | SWT.HORIZONTAL);
        label2.setLayoutData(ldata);


        // Two columns pair each caption with its value; the preview browser spans both below them.
        GridLayout sizeLayout = new GridLayout(2, false);
        sizeLayout.horizontalSpacing = size;
        sizeLayout.marginHeight = vSpacing;
        sizeLayout.verticalSpacing = vSpacing;
        sizeLayout.marginWidth = 0;

        Composite dialog2 = new Composite(dialog, SWT.NONE);
        dialog2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        dialog2.setLayout(sizeLayout);

        label2 = new Label(dialog2, SWT.NONE);
        label2.setText("Width:");
        widthLabel = new Label(dialog2, SWT.NONE);
        widthLabel.setText("-");

        label2 = new Label(dialog2, SWT.NONE);
        label2.setText("Height:");
        heightLabel = new Label(dialog2, SWT.NONE);
        heightLabel.setText("-");

        // Preview, hidden until an SVG is loaded
        browserLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
        browserLayoutData.verticalIndent = size;
        // Excluded from layout while hidden, so the empty preview takes no space; updatePreview
        // toggles this together with visibility.
        browserLayoutData.exclude = true;

        browser = SWTHelper.createBrowser(dialog2, ui.widgetBackground);
        browser.setLayoutData(browserLayoutData);
        browser.setVisible(false);


        setControl(dialog);
        // The page is completed once a valid file is entered
        setPageComplete(false);
    }


    /**
     * Change image preview from the set file reference.
     */
    private void updatePreview() {
        String errorMessage = null;
        String text = fileText.getText();
        // Validate the image file reference
        GProp<?> prop = wizard.getModel().getRootContainer().getPropFromReference(text);
        // Checks run in order: the reference resolves, it is a FilePropCnr, it is an asset file,
        // it has a resource, and the extension is "svg" in any case; the first failure sets the
        // message and skips the rest.
        if (prop == null) {
            errorMessage = "File reference not found";
        }
        else if (prop instanceof FilePropCnr) {
            FilePropCnr filePropCnr = (FilePropCnr)prop;
            if (!filePropCnr.isAssetFile()) {
                errorMessage = "File reference must be an Asset file";
            }
            else {
                // The designer's resource is used as an IFile; its extension and location drive
                // the remaining checks.
                IFile file = (IFile)filePropCnr.getDesigner().getIResource();
                if (file == null) {
                    errorMessage = "File resource is not found from reference";
                }
                else if (!"svg".equalsIgnoreCase(file.getFileExtension())) {
                    errorMessage = "File reference is not a supported image file";
                }
                else if (!file.equals(lastFile)) {

                    // Only reached when the file differs from lastFile, so editing the text back
                    // to the same file keeps the current preview and no error; a null result means
                    // the SVG could not be read.
                    SVGInfo svgInfo = SVGInfo.fromDefinition(file.getLocation().toFile());
                    if (svgInfo == null) {
                        errorMessage = "Failed loading SVG file";
                    } else {
                        // SVG file loaded, display it in preview

                        // Compute picture size
                        double width = svgInfo.getWidth();
                        double height = svgInfo.getHeight();

                        // Output the SVG size
                        widthLabel.setText(Utilities.getShortestDouble(width));
                        heightLabel.setText(Utilities.getShortestDouble(height));

                        // Scale the SVG to display in max 400 bounds
                        int w, h;
                        // Images under 400 in both dimensions keep their size rounded up and are
                        // not rescaled; otherwise the longer side becomes 400. Example: 800x200
                        // gives w=400, h=ceil(200*400/800)=100; a square 400x400 takes the last
                        // branch and stays 400x400.
                        if (width < 400 && height < 400) {
                            h = (int)Math.ceil(height);
                            w = (int)Math.ceil(width);
                        } else if (width > height) {
                            w = 400;
                            h = (int)Math.ceil(height * 400 / Math.max(1, width));
                            svgInfo.setScale(w, h);
                        } else {
                            h = 400;
                            w = (int)Math.ceil(width * 400 / Math.max(1, height));
                            svgInfo.setScale(w, h);
                        }

                        // A null result means the scaled SVG could not be turned into markup for
                        // the page.
                        String svg = svgInfo.getSVGForHTML();
                        if (svg == null) {
                            errorMessage = "Failed rendering SVG for HTML";
                        } else {
                            // Fill the html
                            String url = JSFiles.getFileUrl("svgDefinition/square-transparent-bg.png");
                            // Div a draws a 1px border with 5px padding, and div b is sized to w
                            // by h with a checkered background image so transparent areas are
                            // visible behind the inline SVG.
                            browser.setText("<!DOCTYPE html><html><head><style>html,body{width:100%;height:100%;overflow:hidden;margin:0;padding:0;background-color:#fff;}#a{border:1px solid #a0a0a0;padding:5px;}#b{background-image:url(" //$NON-NLS-1$
                                + url
                                + ");width:" + w //$NON-NLS-1$
                                + "px;height:" + h //$NON-NLS-1$
                                + "px;}</style></head><body><div id=a><div id=b>" + svg //$NON-NLS-1$
                                + "</div></div></body></html>"); //$NON-NLS-1$

                            // 12 covers the 5px padding and 1px border on both sides, so the
                            // browser fits the framed div exactly; 400x100 becomes 412x112.
                            w += 12;
                            h += 12;
                            browser.setSize(w, h);
                            browserLayoutData.exclude = false;
                            browserLayoutData.widthHint = w;
                            browserLayoutData.heightHint = h;
                            // Lays out the whole page composite, not just the size panel, and then
                            // packs the shell so the window grows or shrinks to fit the preview.
                            browser.getParent().getParent().layout(true, true);
                            browser.setVisible(true);
                            getShell().pack(true);

                            // Recorded only after a full render, so a failed attempt is retried on
                            // the next change.
                            lastFile = file;
                        }
                    }
                }
            }
        }
        else {
            errorMessage = "Reference is not a file";
        }

        // Only hides when something was shown; lastFile is cleared so the same file renders again.
        if (errorMessage != null && browser.isVisible()) {
            lastFile = null;
            browserLayoutData.exclude = true;
            browser.setVisible(false);
            browser.getParent().getParent().layout(true, true);
            getShell().pack(true);
        }

        // A null message clears any earlier error, so a valid reference re-enables the page even
        // when the preview was not re-rendered.
        setPageComplete(errorMessage == null);
        setErrorMessage(errorMessage);
    }


    /**
     * Create an empty definition prop according to wizard settings.
     *
     * @return The prop created
     */
    PropCnr createDefinitionProp() throws PropException {
        // Uses the text as it stands when called and stores it under the "fileName" atom; no
        // validation happens here.
        AssetReference asset = new AssetReference(Atom.get("fileName"), fileText.getText()); //$NON-NLS-1$

        // The asset reference is added as the only child of the new data container before it is
        // returned.
        EditorSVGDefinition image = new EditorSVGDefinition(Atom.DATA_CONTAINER);
        image.addProp((IGProp)asset);
        return image;
    }

}
