/*
 * Provides the wizard page that picks an image asset file and describes it as a single image, a
 * styled image or a grid of images. Any change to the text field, a spinner, a radio button or the
 * check box runs validatePage. validatePage reloads the image only when the file changes, copies
 * the spinner values into fields, computes the cell size and sets the page's error state.
 * paintControl and the timer-driven run method read those same fields to draw an animated preview
 * of the cell grid. createDefinition also reads them, so it relies on the last successful
 * validatePage for the cell size, counts and offsets.
 */
package com.zaltenex.image;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.image.prop.EditorImageLocation;
import com.zaltenex.image.prop.EditorImageStyleLocation;
import com.zaltenex.image.prop.EditorImagesDefinition;
import com.zaltenex.image.prop.EditorStyledImageDefinition;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as its own timer task, dispose listener, text and spinner modify listener, canvas painter
 * and browse-button listener, so every widget event funnels into validatePage or paintControl.
 */
class ImageDefinitionPage extends WizardPage
    implements Runnable, DisposeListener, ModifyListener, PaintListener, SelectionListener {

  private NewImageDefinitionWizard wizard;
  private Button browseButton;
  private Button exactlyButton;
  private Button singleImageButton;
  private Button multipleImagesButton;
  private Button styledImageButton;
  private Text assetFileText;
  private Canvas previewCanvas;
  /**
   * Holds the loaded asset image shown in the preview; null whenever no valid file is loaded,
   * which also stops the preview animation.
   */
  private Image image;
  /**
   * Off-screen image the preview is drawn into; it is 10 pixels wider and taller than the asset,
   * leaving a 5 pixel border on each side.
   */
  private Image imageBuffer;
  private Spinner horizontalCountSpinner;
  private Spinner verticalCountSpinner;
  private Spinner leftMarginSpinner;
  private Spinner rightMarginSpinner;
  private Spinner topMarginSpinner;
  private Spinner bottomMarginSpinner;
  private Spinner horizontalSpacingSpinner;
  private Spinner verticalSpacingSpinner;
  private Composite settingsComposite;
  /**
   * Holds 0 for a single image, 1 for a single image with styles, or 2 for multiple images, set by
   * the radio buttons.
   */
  private int definitionType;
  /**
   * Cell size in pixels, computed only by validatePage when definitionType is above 0;
   * paintControl and createDefinition read the last computed value.
   */
  private int cellWidth;
  private int cellHeight;
  /**
   * Cycles 0 to animationFrameCount - 1 and shifts the dash pattern of the preview markers.
   */
  private int animationFrame;
  /**
   * Pixel size of the loaded image, taken from its ImageData when the file is loaded.
   */
  private int imageWidth;
  private int imageHeight;
  /**
   * Copies of the spinner values, refreshed by validatePage only when definitionType is above 0.
   */
  private int horizontalCount;
  private int verticalCount;
  private int leftMargin;
  private int rightMargin;
  private int topMargin;
  private int bottomMargin;
  private int horizontalSpacing;
  private int verticalSpacing;
  private GridData previewLayoutData;
  private GC bufferGc;
  private IFile imageFile;
  /**
   * Number of animation frames; it also sets the longest dash length in paintControl.
   */
  private int animationFrameCount = 7;

  /**
   * The page name is the wizard id with ".page2" appended.
   */
  ImageDefinitionPage(NewImageDefinitionWizard wizard) {
    super(NewImageDefinitionWizard.WIZARD_ID + ".page2");
    this.setTitle("New Image Definition");
    this.setDescription("Select default image and type.");
    this.wizard = wizard;
  }

  /**
   * Builds a three-column layout: the asset field and browse button, the three type radios, a
   * five-column settings block, and a preview canvas that stays hidden and excluded from layout
   * until an image loads. It ends by selecting the single-image type, which disables the settings
   * block.
   */
  @Override
  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.addDisposeListener(this);
    GridLayout layout = new GridLayout(3, false);
    layout.horizontalSpacing = 10;
    layout.verticalSpacing = 10;
    composite.setLayout(layout);

    Label label = new Label(composite, SWT.NONE);
    label.setText("Specify the default image and select if it is a normal or multiple-image file.\n"); // %NON-NLS-1%
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

    label = new Label(composite, SWT.NONE);
    label.setText("&Asset file:"); // %NON-NLS-1%
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    // The width hint keeps the asset field usable before any text is entered, while FILL with
    // horizontal grab lets it widen with the dialog.
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData.widthHint = 300;
    assetFileText = new Text(composite, SWT.BORDER);
    assetFileText.addModifyListener(this);
    assetFileText.setLayoutData(gridData);

    gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    gridData.widthHint = 90;
    browseButton = new Button(composite, SWT.PUSH);
    browseButton.setText("&Browse"); // NON-NLS-1%
    browseButton.addSelectionListener(this);
    browseButton.setLayoutData(gridData);

    // Each radio only records its type through setDefinitionType; the three are exclusive because
    // SWT radio buttons share the same parent.
    singleImageButton = new Button(composite, SWT.RADIO);
    singleImageButton.setText("&Single image file"); // NON-NLS-1%
    singleImageButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    singleImageButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        setDefinitionType(0);
      }
    });

    styledImageButton = new Button(composite, SWT.RADIO);
    styledImageButton.setText("S&ingle image with multiple styles"); // NON-NLS-1%
    styledImageButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    styledImageButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        setDefinitionType(1);
      }
    });

    multipleImagesButton = new Button(composite, SWT.RADIO);
    multipleImagesButton.setText("&Multiple images with optional styles"); // NON-NLS-1%
    multipleImagesButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    multipleImagesButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        setDefinitionType(2);
      }
    });

    // separation line
    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
    gridData.verticalIndent = 5;
    new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);

    // count and margin settings
    layout = new GridLayout(5, true);
    layout.horizontalSpacing = 10;
    layout.verticalSpacing = 10;
    layout.marginWidth = 0;
    layout.marginHeight = 5;

    settingsComposite = new Composite(composite, SWT.NONE);
    settingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    settingsComposite.setLayout(layout);

    label = new Label(settingsComposite, SWT.NONE);
    label.setText("Specify image count, margin and padding."); // %NON-NLS-1%
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));

    label = new Label(settingsComposite, SWT.NONE);
    label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

    label = new Label(settingsComposite, SWT.NONE);
    label.setText("Count"); // %NON-NLS-1%
    label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

    label = new Label(settingsComposite, SWT.NONE);
    label.setText("--- Margins ---"); // %NON-NLS-1%
    label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));

    label = new Label(settingsComposite, SWT.NONE);
    label.setText("Spacing"); // %NON-NLS-1%
    label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

    label = new Label(settingsComposite, SWT.NONE);
    label.setText("&Horizontal:"); // %NON-NLS-1%
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    horizontalCountSpinner = new Spinner(settingsComposite, SWT.BORDER);
    // SWT setValues takes selection, minimum, maximum, digits, increment and page increment, so
    // both counts start at 1 and stay within 1 to 999.
    horizontalCountSpinner.setValues(1, 1, 999, 0, 1, 5);
    horizontalCountSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    horizontalCountSpinner.addModifyListener(this);

    leftMarginSpinner = new Spinner(settingsComposite, SWT.BORDER);
    // Margins and spacings start at 0 and stay within 0 to 999 whole pixels.
    leftMarginSpinner.setValues(0, 0, 999, 0, 1, 2);
    leftMarginSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    leftMarginSpinner.addModifyListener(this);

    rightMarginSpinner = new Spinner(settingsComposite, SWT.BORDER);
    rightMarginSpinner.setValues(0, 0, 999, 0, 1, 2);
    rightMarginSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    rightMarginSpinner.addModifyListener(this);

    horizontalSpacingSpinner = new Spinner(settingsComposite, SWT.BORDER);
    horizontalSpacingSpinner.setValues(0, 0, 999, 0, 1, 2);
    horizontalSpacingSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    horizontalSpacingSpinner.addModifyListener(this);

    label = new Label(settingsComposite, SWT.NONE);
    label.setText("&Vertical:"); // %NON-NLS-1%
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    verticalCountSpinner = new Spinner(settingsComposite, SWT.BORDER);
    verticalCountSpinner.setValues(1, 1, 999, 0, 1, 5);
    verticalCountSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    verticalCountSpinner.addModifyListener(this);

    topMarginSpinner = new Spinner(settingsComposite, SWT.BORDER);
    topMarginSpinner.setValues(0, 0, 999, 0, 1, 2);
    topMarginSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    topMarginSpinner.addModifyListener(this);

    bottomMarginSpinner = new Spinner(settingsComposite, SWT.BORDER);
    bottomMarginSpinner.setValues(0, 0, 999, 0, 1, 2);
    bottomMarginSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    bottomMarginSpinner.addModifyListener(this);

    verticalSpacingSpinner = new Spinner(settingsComposite, SWT.BORDER);
    verticalSpacingSpinner.setValues(0, 0, 999, 0, 1, 2);
    verticalSpacingSpinner.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    verticalSpacingSpinner.addModifyListener(this);

    // additional settings
    label = new Label(settingsComposite, SWT.NONE);
    label.setText("Images fits");

    exactlyButton = new Button(settingsComposite, SWT.CHECK);
    exactlyButton.setText("e&xactly"); // NON-NLS-1%
    exactlyButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    exactlyButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        validatePage();
      }
    });


    // separation line
    new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).
    setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

    // canvas for image preview
    previewLayoutData = new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1);
    // Excluding the canvas from layout means the hidden preview takes no space until validatePage
    // loads an image and clears the flag.
    previewLayoutData.exclude = true;
    previewCanvas = new Canvas(composite, SWT.BORDER | SWT.NO_BACKGROUND);
    previewCanvas.setVisible(false);
    previewCanvas.setLayoutData(previewLayoutData);
    previewCanvas.addPaintListener(this);

    this.setControl(composite);
    // The page starts incomplete, since the asset field is empty until the user fills it.
    this.setPageComplete(false);

    // Calling setSelection does not fire the radio listener, so the default type is also applied
    // directly with setDefinitionType.
    singleImageButton.setSelection(true);
    exactlyButton.setSelection(true);
    setDefinitionType(0);
  }

  /**
   * Enables the count, margin and spacing controls only for the styled and multiple types, since a
   * single image has no grid. It revalidates only when an image is already loaded, because with no
   * image the asset check would fail anyway.
   */
  private void setDefinitionType(int value) {
    definitionType = value;
    boolean enabled = value > 0;
    for (Control c : settingsComposite.getChildren()) {
      c.setEnabled(enabled);
    }
    // With no image loaded, switching type leaves the page's error message unchanged.
    if (this.image != null) {
      validatePage();
    }

  }


  /**
   * Handles only the browse button directly; any other widget that reports here just triggers
   * validation.
   */
  @Override
  public void widgetSelected(SelectionEvent event) {

    if (event.widget == browseButton) {
      // Opens the property selection dialog, filtered to image files inside file containers and
      // preselected with the current text.
      SelectPropDialog selectDialog =
          new SelectPropDialog(this.getShell(), "Select default image",
              ApplicationUI.getInstance().imageImageDefinition, this.wizard.getModel(), null,
              new ImageFileFilter(), new Class[] {FilePropCnr.class}, 
              assetFileText.getText(), -1);
      String fileRef = selectDialog.open();
      // A null result means the dialog was cancelled, so the field is left as it was; setting the
      // text fires modifyText, which validates the new reference.
      if (fileRef != null) {
        assetFileText.setText(fileRef);
        assetFileText.setFocus();
      }
    } else {
      validatePage();
    }
  }


  @Override
  public void widgetDefaultSelected(SelectionEvent event) {
    // nothing to do
  }

  /**
   * Releases the image, the buffer and its GC when the page's composite is disposed, since SWT
   * images and GCs hold native resources.
   */
  @Override
  public void widgetDisposed(DisposeEvent event) {
    disposeImages();
  }

  /**
   * Sets each field to null after disposing it, so later null checks in paintControl recreate the
   * buffer and GC and run stops rescheduling.
   */
  private void disposeImages() {
    if (this.image != null) {
      this.image.dispose();
      this.image = null;
    }

    if (this.imageBuffer != null) {
      this.imageBuffer.dispose();
      this.imageBuffer = null;
    }

    if (this.bufferGc != null) {
      this.bufferGc.dispose();
      this.bufferGc = null;
    }
  }


  /**
   * Every keystroke in the asset field and every spinner change revalidates the whole page.
   */
  @Override
  public void modifyText(ModifyEvent event) {
    validatePage();
  }

  /**
   * Checks the reference in order: it must resolve, be a file, be an asset file, have an image
   * extension and map to a workspace resource. It loads the image only if none is loaded or the
   * resource changed, then checks the grid values for the styled and multiple types. The first
   * failed check sets the single error message, and no error marks the page complete.
   */
  private void validatePage() {

    String errorMessage = null;
    String fileRef = this.assetFileText.getText();
    // Resolves the typed text against the model's root container; unknown text gives null and the
    // "not found" message.
    GProp prop = wizard.getModel().getRootContainer().getPropFromReference(fileRef);

    // update image when source reference changes
    if (prop == null) {
      errorMessage = "File reference not found";
    } else if (!(prop instanceof FilePropCnr)) {
      errorMessage = "Reference is not a file";
    } else {
      FilePropCnr filePropCnr = (FilePropCnr) prop;
      if (!filePropCnr.isAssetFile()) {
        errorMessage = "File reference must be a Asset file";
      } else if (!ImageHelper.isImageExtension(filePropCnr, false)) {
        errorMessage = "File reference is not a supported image file";
      } else {
        IFile resource = (IFile) filePropCnr.getDesigner().getIResource();
        if (resource == null) {
          errorMessage = "File resource is not found from reference";
        } else if (this.image == null || !resource.equals(this.imageFile)) {
          StringBuilder sb = new StringBuilder();
          Image loadedImage = ImageHelper.loadImage(resource, sb);
          if (loadedImage == null) {
            errorMessage = "Failed loading image: " + sb.toString();
          } else {
            this.imageFile = resource;
            ImageData imageData = loadedImage.getImageData();
            this.imageWidth = imageData.width;
            this.imageHeight = imageData.height;
            // Disposes the previous image, buffer and GC before storing the new image, so
            // paintControl builds a buffer sized to the new image.
            this.disposeImages();
            this.image = loadedImage;

            previewLayoutData.exclude = false;
            // The 10 extra pixels match the 5 pixel border paintControl draws around the image.
            previewLayoutData.widthHint = imageWidth + 10;
            previewLayoutData.heightHint = imageHeight + 10;
            previewCanvas.setVisible(true);
            // Lays out the grandparent and packs the shell so the wizard dialog grows to show the
            // newly included canvas.
            previewCanvas.getParent().getParent().layout(true, true);
            // Starts the preview animation half a second after loading; run then keeps
            // rescheduling itself while an image is loaded.
            Display.getDefault().timerExec(500, this);
            this.getShell().pack(true);
          }
        }
      }
    }

    // Any error hides the preview and releases the image, which also ends the animation loop.
    if (errorMessage != null) {

      // drop preview
      this.previewCanvas.setVisible(false);
      disposeImages();

    } else if (this.definitionType > 0) {
      // Spinner values are copied into fields so paintControl and createDefinition use the same
      // values that passed these checks.
      this.horizontalCount = horizontalCountSpinner.getSelection();
      this.verticalCount = verticalCountSpinner.getSelection();
      this.leftMargin = leftMarginSpinner.getSelection();
      this.rightMargin = rightMarginSpinner.getSelection();
      this.topMargin = topMarginSpinner.getSelection();
      this.bottomMargin = bottomMarginSpinner.getSelection();
      this.horizontalSpacing = horizontalSpacingSpinner.getSelection();
      this.verticalSpacing = verticalSpacingSpinner.getSelection();
      if (horizontalCount <= 0) {
        errorMessage = "Horizontal value must be >= 1";
      } else if (imageWidth < (2 * horizontalCount)) {
        errorMessage = "Horizontal count too large";
      } else if (verticalCount <= 0) {
        errorMessage = "Vertical value must be >= 1";
      } else if (imageHeight < (2 * verticalCount)) {
        errorMessage = "Vertical count too large";
      } else if (horizontalCount == 1 && verticalCount == 1) {
        errorMessage = "Horizontal and vertical values cannot both be 1 (one),"
            + " it is used for single image definitions";
      } else if (this.leftMargin < 0 || this.rightMargin < 0) {
        errorMessage = "Horizontal margins must be >= 0";
      } else if (this.topMargin < 0 || this.topMargin < 0) {
        errorMessage = "Vertical margins must be >= 0";
      } else if (horizontalSpacing < 0) {
        errorMessage = "Horizontal spacing must be >= 0";
      } else if (verticalSpacing < 0) {
        errorMessage = "Vertical spacing must be >= 0";
      } else if (((horizontalCount - 1) * horizontalSpacing +(2 * horizontalCount) + leftMargin + rightMargin) > imageWidth) {
        errorMessage = "Invalid values for horizontal spacing and/or left margin";
      } else if (((verticalCount - 1) * verticalSpacing +(2 * verticalCount) + topMargin + bottomMargin) > imageHeight) {
        errorMessage = "Invalid values for vertical spacing and/or top margin";
      } else {
        // Integer division drops leftover pixels; a 100 pixel width with margins 2 and 2, 3
        // columns and spacing 1 gives (100 - 4 - 2) / 3 = 31.
        this.cellWidth =
            (imageWidth - this.leftMargin - this.rightMargin - ((horizontalCount - 1) * horizontalSpacing))
                / horizontalCount;
        this.cellHeight =
            (imageHeight - this.topMargin - this.bottomMargin - ((verticalCount - 1) * verticalSpacing))
                / verticalCount;
        // With "exactly" checked, dropped pixels count as an error; the example above rebuilds to
        // 31 * 3 + 2 + 4 = 99, not 100, so it fails the horizontal check.
        if (exactlyButton.getSelection()) {
          if ((cellWidth * horizontalCount + (horizontalCount - 1) * horizontalSpacing + this.leftMargin + this.rightMargin) != imageWidth) {
            errorMessage = "Horizontal count does not fit image exactly";
          } else if ((cellHeight * verticalCount + (verticalCount - 1) * verticalSpacing + this.topMargin + this.bottomMargin) != imageHeight) {
            errorMessage = "Vertical count does not fit image exactly";
          }
        }
      }
    }

    // Redraws even on error so the preview reflects the current values.
    setPageComplete(errorMessage == null);
    setErrorMessage(errorMessage);
    this.previewCanvas.redraw();

  }


  /**
   * Builds the definition container for the selected type, with the asset reference and the full
   * image size. The styled and multiple types also get one location child per cell, with its
   * offset, using the cell size from the last validation. Any other type value gives null.
   */
  PropCnr createDefinition() throws PropException {
    String fileName = this.assetFileText.getText();
    // The asset reference stores the text exactly as typed under the "fileName" atom.
    AssetReference assetFileRef = new AssetReference(Atom.get("fileName"), fileName); // %NON-NLS-1%

    switch (this.definitionType) {

      // A single image needs only its file and size, not a cell grid.
      case 0:
        EditorImageDefinition imageDefinition = new EditorImageDefinition(Atom.DATA_CONTAINER);
        imageDefinition.addProp((IGProp) assetFileRef);
        imageDefinition.setInt("width", this.imageWidth);
        imageDefinition.setInt("height", this.imageHeight);
        return imageDefinition;

      // The styled type records the cell size as "imageWidth" and "imageHeight" next to the
      // overall "width" and "height".
      case 1:
        EditorStyledImageDefinition styledImageDef =
            new EditorStyledImageDefinition(Atom.DATA_CONTAINER);
        styledImageDef.addProp((IGProp) assetFileRef);
        styledImageDef.setInt("width", this.imageWidth);
        styledImageDef.setInt("height", this.imageHeight);
        styledImageDef.setInt("imageWidth", this.cellWidth);
        styledImageDef.setInt("imageHeight", this.cellHeight);
        // The offsets step by cell size plus spacing from the top-left margin; with top margin 2,
        // cell height 31 and spacing 1, rows start at y 2, 34 and 66.
        for (int row = 0, y = this.topMargin; row < this.verticalCount; row++, y +=
            this.cellHeight + this.verticalSpacing) {
          String linePrefix =
              (this.verticalCount == 1 ? ("") : ("line " + (row + 1) + " "));
          for (int column = 0, x = this.leftMargin; column < this.horizontalCount; column++, x +=
              this.cellWidth + this.horizontalSpacing) {
            EditorImageStyleLocation locProp =
                new EditorImageStyleLocation(Atom
                    .get(linePrefix + "pos " + (column + 1)));
            locProp.setInt("xo", x);
            locProp.setInt("yo", y);
            styledImageDef.addProp(locProp);
          }
        }
        return styledImageDef;

      // Same grid walk as the styled case, except each cell becomes an EditorImageLocation under
      // an EditorImagesDefinition.
      case 2:
        EditorImagesDefinition imagesDefinition =
            new EditorImagesDefinition(Atom.DATA_CONTAINER);
        imagesDefinition.addProp((IGProp) assetFileRef);
        imagesDefinition.setInt("width", this.imageWidth);
        imagesDefinition.setInt("height", this.imageHeight);
        imagesDefinition.setInt("imageWidth", this.cellWidth);
        imagesDefinition.setInt("imageHeight", this.cellHeight);
        for (int row = 0, y = this.topMargin; row < this.verticalCount; row++, y +=
            this.cellHeight + this.verticalSpacing) {
          String linePrefix =
              (this.verticalCount == 1 ? ("") : ("line " + (row + 1) + " "));
          for (int column = 0, x = this.leftMargin; column < this.horizontalCount; column++, x +=
              this.cellWidth + this.horizontalSpacing) {
            EditorImageLocation locProp =
                new EditorImageLocation(Atom
                    .get(linePrefix + "pos " + (column + 1)));
            locProp.setInt("xo", x);
            locProp.setInt("yo", y);
            imagesDefinition.addProp(locProp);
          }
        }
        return imagesDefinition;

      default:
        return null;
    }
  }


  /**
   * A timer step: advances the frame, wrapping 0 to 6 with a count of 7, and repaints. It stops
   * scheduling itself once image becomes null.
   */
  @Override
  public void run() {
    if (this.image != null) {
      this.animationFrame++;
      if (this.animationFrame == this.animationFrameCount) {
        this.animationFrame = 0;
      }
      this.previewCanvas.redraw();

      // schedule next animation step
      Display.getDefault().timerExec(300, this);
    }
  }

  /**
   * Draws the image into the off-screen buffer at a 5 pixel offset and, when the grid values are
   * usable, a dashed rectangle over each cell. The finished buffer is then copied onto the canvas
   * in one draw. The buffer and its GC are created lazily and live until disposeImages.
   */
  @Override
  public void paintControl(PaintEvent event) {
    Display display = Display.getDefault();
    if (this.imageBuffer == null) {
      this.imageBuffer = new Image(display, this.imageWidth + 10, this.imageHeight + 10);
    }
    if (this.bufferGc == null) {
      this.bufferGc = new GC(this.imageBuffer);
    }

    // clear and draw image in buffer
    this.bufferGc.setForeground(display.getSystemColor(SWT.COLOR_DARK_MAGENTA));
    this.bufferGc.fillRectangle(0, 0, this.imageWidth + 10, this.imageHeight + 10);
    // The image is placed at (5, 5), so every marker below adds the same 5 pixel offset.
    this.bufferGc.drawImage(this.image, 5, 5);

    // draw image location markers

    // if valid count values and enough defined margins
    if (this.horizontalCount <= 0
        || this.imageWidth < (2 * this.horizontalCount)
        || this.verticalCount <= 0
        || this.imageHeight < (2 * this.verticalCount)
        || (this.horizontalCount == 1 && this.verticalCount == 1)
        || this.leftMargin < 0
        || this.topMargin < 0
        || this.horizontalSpacing < 0
        || this.verticalSpacing < 0 || cellWidth <= 1 || cellHeight <= 1) {
      // invalid
    } else {
      // The four dash lengths always sum to 11, so the pattern length stays fixed while its
      // segments shift each frame; frame 0 gives {7, 2, 1, 1} and frame 6 gives {1, 2, 7, 1}.
      this.bufferGc.setLineDash(new int[] {this.animationFrameCount - this.animationFrame, 2,
          this.animationFrame + 1, 1});
      // The pre-decrement test runs the body exactly verticalCount times, while y advances from
      // the top margin by cell height plus spacing.
      for (int row = this.verticalCount, y = this.topMargin; --row >= 0; y +=
          this.cellHeight + this.verticalSpacing) {
        for (int column = this.horizontalCount, x = this.leftMargin; --column >= 0; x +=
            this.cellWidth + this.horizontalSpacing) {
          // Width and height are reduced by 1 because drawRectangle covers one pixel more than its
          // width and height, which keeps each outline inside its cell.
          this.bufferGc.drawRectangle(x + 5, y + 5, cellWidth - 1, cellHeight - 1);
        }
      }
    }

    // draw the buffer
    event.gc.drawImage(this.imageBuffer, 0, 0);
  }


}
