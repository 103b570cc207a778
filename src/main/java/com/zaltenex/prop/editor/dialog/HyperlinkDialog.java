/*
 * Edits one hyperlink held in a four-entry string array: title, type key, reference and target.
 * buildShell lays out four radio rows: VirtualSpace component, panel component, asset file and
 * external URL. Each row has a reference field that its own validator checks, and all rows but the
 * URL row have a browse button that opens a filtered SelectPropDialog. ValidatorManager reports
 * back through setMessage and onValidate, which drive the error label and the OK button. open
 * blocks in the SWT event loop until OK, Remove, Cancel or closing disposes the shell, then
 * returns 0, 1 or 2. Only OK writes back into the caller's array.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Dialog to edit a hyperlink. */
public class HyperlinkDialog extends Dialog implements IValidationMessage {
	/**
	 * Type keys by row index; the same index addresses typeButtons, browseButtons and
	 * referenceTexts. OK stores the selected key in linkValues[1], and buildShell matches it back
	 * to reselect the row.
	 */
	private final static String[] typeKeys = { "vs", "panel", "resource", "external" };

	private final ApplicationUI app = ApplicationUI.getInstance();
	private final ModuleModel moduleModel;
	private final Button[] typeButtons = new Button[4];
	/**
	 * Stays null at index 3 because the external URL row has no browse button; selectType checks
	 * for that null.
	 */
	private final Button[] browseButtons = new Button[4];
	private final Text[] referenceTexts = new Text[4];
	/**
	 * Caller's array, changed in place only by OK; buildShell reads indexes 0 to 3, so it needs at
	 * least four entries.
	 */
	private final String[] linkValues;
	private ValidatorManager validators;
	
	private Shell shell;
	private Button okButton;
	private CLabel errorLabel;
	private Button vsTypeButton;
	private Button panelTypeButton;
	private Button assetTypeButton;
	private Button externalTypeButton;
	private Text vsReferenceText;
	private Text panelReferenceText;
	private Text assetReferenceText;
	private Text externalUrlText;
	private Text targetText;
	private Label targetLabel;

	/**
	 * Starts at -1 so the first selectType call always passes its "already selected" guard; OK
	 * does nothing while it is negative.
	 */
	private int selectedType = -1;
	/**
	 * Stays 0 unless OK sets 1 or Remove sets 2, so Cancel and closing the window both return 0.
	 */
	private int result = 0;

	/**
	 * Create the dialog.
	 * @param parent Parent shell.
	 * @param linkValues String array with title, type, reference and target; entries may be null.
	 */
	public HyperlinkDialog(Shell parent, ModuleModel moduleModel, String[] linkValues) {
		super(parent, 0);
		this.moduleModel = moduleModel;
		this.linkValues = linkValues;
		setText("Hyperlink");
	}

	/**
	 * Open the dialog.
	 * @return the result, 0 = cancelled, 1 = OK, 2 = remove.
	 */
	public int open() {
		buildShell();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		// Blocks the caller until one of the button handlers or the window close disposes the
		// shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}
	
	private void buildShell() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setImage(app.imageInsertHyperlink);
		shell.setText(getText());
		GridLayout gl = new GridLayout(1, true);
		gl.marginTop = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		shell.setLayout(gl);
		
		Composite content = new Composite(shell, SWT.NONE);
		gl = new GridLayout(4, false);
		gl.horizontalSpacing = 10;
		gl.marginRight = 5;
		gl.marginTop = 5;
		gl.marginLeft = 5;
		gl.marginBottom = 5;
		content.setLayout(gl);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Created before any field registers; passing this routes validation results to setMessage
		// and onValidate below.
		validators = new ValidatorManager(this);

		Label typeLabel = new Label(content, SWT.NONE);
		typeLabel.setText("Type:");
		
		vsTypeButton = typeButtons[0] = new Button(content, SWT.RADIO);
		vsTypeButton.addListener(SWT.Selection, event -> selectType(0));
		vsTypeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		vsTypeButton.setText("&VirtualSpace");
		vsTypeButton.setToolTipText("Invokes a VirtualSpace Action or sets focus to the other VS components");
		
		vsReferenceText = referenceTexts[0] = new Text(content, SWT.BORDER | SWT.SINGLE);
		vsReferenceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		vsReferenceText.setMessage("VS reference");
		
		// Resolves the typed reference through the module's root container and accepts it only if
		// it is an IVSComponent.
		validators.newValidator(vsReferenceText, "VirtualSpace reference", true).setValidatorCallback((validator, reference) -> {
			GProp prop = moduleModel.getRootContainer().getPropFromReference(reference);
			if (prop == null) {
				validator.setErrorMessage("Reference not found");
				return false;
			} else if (prop instanceof IVSComponent) {
				return true;
			} else {
				validator.setErrorMessage("Reference is not a VirtualSpace component");
				return false;
			}
		});

		Button browseReference = browseButtons[0] = new Button(content, SWT.NONE);
		browseReference.setImage(app.imageMore16);
		browseReference.addListener(SWT.Selection, event -> {
			SelectPropDialog spd = new SelectPropDialog(shell, "Select VirtualSpace Component", app.imageVSComponent, moduleModel, null, new SelectPropViewerFilter(new Class[] { IVSComponent.class }), new Class[] { IVSComponent.class }, "", 4);
			// A null result leaves the field as it was.
			String reference = spd.open();
			if (reference != null) {
				vsReferenceText.setText(reference);
			}
		});

		// Empty cell filling the first of the four grid columns, so each later radio lines up
		// under the first one after the "Type:" label.
		new Label(content, SWT.NONE);

		panelTypeButton = typeButtons[1] = new Button(content, SWT.RADIO);
		panelTypeButton.addListener(SWT.Selection, event -> selectType(1));
		panelTypeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		panelTypeButton.setText("&Panel");
		panelTypeButton.setToolTipText("Sets focus to a panel and/or its component");
		
		panelReferenceText = referenceTexts[1] = new Text(content, SWT.BORDER | SWT.SINGLE);
		panelReferenceText.setMessage("Panel component reference");
		panelReferenceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Panel bases pass directly. Other UI components pass only when
		// couldRequestFocusIfVirtualized returns null, and a non-null string from it becomes the
		// error shown.
		validators.newValidator(panelReferenceText, "Panel component reference", true).setValidatorCallback((validator, reference) -> {
			GProp prop = moduleModel.getRootContainer().getPropFromReference(reference);
			if (prop == null) {
				validator.setErrorMessage("Reference not found");
				return false;
			} else if (prop instanceof UIPanelBase) {
				return true;
			} else if (prop instanceof UIComp) {
				String errorMessage = ((UIComp)prop).couldRequestFocusIfVirtualized(true);
				if (errorMessage == null) {
					return true;
				} else {
					validator.setErrorMessage(errorMessage);
					return false;
				}
			} else {
				validator.setErrorMessage("Reference is not a Panel component");
				return false;
			}
		});

		Button browsePanelReference = browseButtons[1] = new Button(content, SWT.NONE);
		browsePanelReference.setImage(app.imageMore16);
		browsePanelReference.addListener(SWT.Selection, event -> {
			SelectPropDialog spd = new SelectPropDialog(shell, "Select Panel Component", app.imageUIComponent, moduleModel, null, new SelectPropViewerFilter(new Class[] { UIComp.class }) {
				@Override
				public boolean isValid(PropCnr container) {
					if (container instanceof UIPanelBase) {
						return true;
					} else if ((container instanceof UIComp)) {
						String errorMessage = ((UIComp)container).couldRequestFocusIfVirtualized(true);
						if (errorMessage == null) {
							return true;
						}
					}
					for (GProp prop : container.getProps()) {
						if (prop instanceof PropCnr) {
							if (isValid((PropCnr)prop)) {
								return true;
							}
						}
					}
					return false;
				}
			}, new Class[] { UIComp.class }, "", 4);
			String reference = spd.open();
			if (reference != null) {
				panelReferenceText.setText(reference);
			}
		});

		new Label(content, SWT.NONE);

		assetTypeButton = typeButtons[2] = new Button(content, SWT.RADIO);
		assetTypeButton.addListener(SWT.Selection, event -> selectType(2));
		assetTypeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		assetTypeButton.setText("&Asset resource");;
		assetTypeButton.setToolTipText("Hyperlink to open Asset resources");
		
		assetReferenceText = referenceTexts[2] = new Text(content, SWT.BORDER | SWT.SINGLE);
		assetReferenceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		assetReferenceText.setMessage("Asset reference");
		
		validators.newValidator(assetReferenceText, "Asset reference", true).setValidatorCallback((validator, reference) -> {
			GProp prop = moduleModel.getRootContainer().getPropFromReference(reference);
			if (prop == null) {
				validator.setErrorMessage("Reference not found");
				return false;
			}
			if (prop instanceof FilePropCnr) {
				FilePropCnr filePropCnr = (FilePropCnr)prop;
				if (filePropCnr.isAssetFile()) {
					return true;
				}
				validator.setErrorMessage("Reference must be inside Assets folder");
				return false;
			}
			validator.setErrorMessage("Reference is not an Assets file resource");
			return false;
		});

		Button browseAssetReference = browseButtons[2] = new Button(content, SWT.NONE);
		browseAssetReference.setImage(app.imageMore16);
		browseAssetReference.addListener(SWT.Selection, event -> {
			SelectPropDialog spd = new SelectPropDialog(shell, "Select Asset File", app.imageVSComponent, moduleModel, null, new SelectPropViewerFilter(new Class[] { FilePropCnr.class }) {
				@Override
				public boolean isValid(PropCnr container) {
					if (container instanceof FilePropCnr) {
						FilePropCnr filePropCnr = (FilePropCnr)container;
						if (filePropCnr.isAssetFile()) {
							return true;
						}
					} else if (container instanceof FolderPropCnr) {
						FolderPropCnr folderPropCnr = (FolderPropCnr)container;
						if (!folderPropCnr.isAssetsFolder()) {
							return false;
						}
					}
					for (GProp prop : container.getProps()) {
						if (prop instanceof PropCnr) {
							if (isValid((PropCnr)prop)) {
								return true;
							}
						}						
					}
					return false;
				}
			}, new Class[] { FilePropCnr.class }, "", 4);
			String reference = spd.open();
			if (reference != null) {
				assetReferenceText.setText(reference);
			}
		});

		new Label(content, SWT.NONE);

		externalTypeButton = typeButtons[3] = new Button(content, SWT.RADIO);
		externalTypeButton.addListener(SWT.Selection, event -> selectType(3));
		externalTypeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		externalTypeButton.setText("&External URL");;
		externalTypeButton.setToolTipText("Hyperlink to an external URL");

		externalUrlText = referenceTexts[3] = new Text(content, SWT.BORDER | SWT.SINGLE);
		// Spans two columns in place of the missing browse button, keeping the row four columns
		// wide.
		externalUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		externalUrlText.setMessage("http[s]://... or similar");

		// Registered without a callback, so no model lookup is done for URLs.
		validators.newValidator(externalUrlText, "External URL", true);

		// Blank spacer across all four columns separating the type rows from the title and target
		// rows.
		new Label(content, SWT.NONE).setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 4, 1));

		Label titleLabel = new Label(content, SWT.NONE);
		titleLabel.setText("&Title:");

		Text titleText = new Text(content, SWT.BORDER | SWT.SINGLE);
		titleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		if (linkValues[0] != null) {
			titleText.setText(linkValues[0]);
		}

		targetLabel = new Label(content, SWT.NONE);
		targetLabel.setText("T&arget:");

		targetText = new Text(content, SWT.BORDER | SWT.SINGLE);
		targetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// Defaults to "_blank" when no target is supplied.
		targetText.setText(linkValues[3] != null ? linkValues[3] : "_blank");

		LineWidget lw = new LineWidget(shell, true, SWT.NONE, 1);
		lw.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite buttonContainer = new Composite(shell, SWT.NONE);
		buttonContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Three columns for error label, OK and Cancel, or four when an existing link (non-null
		// title) also gets Remove.
		gl = new GridLayout(linkValues[0] != null ? 4 : 3, false);
		gl.marginTop = 10;
		gl.marginBottom = 10;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.marginRight = 5;
		buttonContainer.setLayout(gl);
		
		errorLabel = new CLabel(buttonContainer, SWT.NONE);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		errorLabel.setVisible(false);
		errorLabel.setImage(ApplicationUI.getInstance().imageError);

		okButton = new Button(buttonContainer, SWT.PUSH);
		shell.setDefaultButton(okButton);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		int width = gridData.widthHint = app.cx(80);
		// Enabled only once onValidate reports success.
		okButton.setEnabled(false);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> {
			// Copies the title, the selected type's key, that row's reference and the target. Text
			// typed in the other rows is dropped.
			if (selectedType >= 0) {
				result = 1;
				linkValues[0] = titleText.getText();
				linkValues[1] = typeKeys[selectedType];
				linkValues[2] = referenceTexts[selectedType].getText();
				linkValues[3] = targetText.getText();
				shell.dispose();
			}
		});

		// A non-null title marks an existing link. Its type cannot change, and Remove returns 2
		// without touching linkValues.
		if (linkValues[0] != null) {
			for (Button typeButton : typeButtons) {
				typeButton.setEnabled(false);
			}

			gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gridData.widthHint = width;
			Button removeButton = new Button(buttonContainer, SWT.PUSH);
			removeButton.setLayoutData(gridData);
			removeButton.setText("&Remove");
			removeButton.addListener(SWT.Selection, event -> {
				result = 2;
				shell.dispose();
			});
		}

		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = width;
		Button cancelButton = new Button(buttonContainer, SWT.PUSH);
		cancelButton.setLayoutData(gridData);
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> shell.dispose());

		// Packing first gives the shell its natural size, whose height is then passed to centering
		// with a width of app.cx(600).
		shell.pack();
		app.center(shell, app.cx(600), -shell.getSize().y);

		// Scans indexes 3 to 0 for the stored type key; for example, "panel" matches index 1. The
		// stored reference is set before selectType so that selectType's validation sees it.
		// Returning skips the default selection below.
		int index = 4;
		while (--index >= 0) {
			if (typeKeys[index].equals(linkValues[1])) {
				if (linkValues[2] != null) {
					referenceTexts[index].setText(linkValues[2]);
				}

				selectType(index);
				typeButtons[index].setSelection(true);

				return;
			}
		}

		// An unknown or null type falls back to the VirtualSpace row. selectType runs here because
		// selectedType is still -1.
		typeButtons[0].setSelection(true);
		selectType(0);

		// Runs one more validation pass when the caller supplied any value at all.
		for (String s : linkValues) {
			if (s != null) {
				validators.validate();
				break;
			}
		}
	}
	
	private void selectType(int index) {
		// Reselecting the current type does nothing. Otherwise only the chosen row's field and
		// browse button stay enabled. For example, selectType(3) disables fields 0 to 2 and their
		// buttons and skips the null browseButtons[3].
		if (selectedType != index) {
			selectedType = index;

			int i = 4;
			while (--i >= 0) {
				referenceTexts[i].setEnabled(i == index);
				if (browseButtons[i] != null) {
					browseButtons[i].setEnabled(i == index);
				}
			}

			// Revalidates after the enablement change, so OK and the error label reflect the newly
			// chosen row.
			validators.validate();

			// The target only applies to asset (2) and external URL (3) links.
			boolean enabled = index == 2 || index == 3;
			targetLabel.setEnabled(enabled);
			targetText.setEnabled(enabled);

			// Places the selection at the end of the existing text before focusing, so typing
			// continues after the current reference.
			referenceTexts[index].setSelection(referenceTexts[index].getText().length(), 0);
			referenceTexts[index].setFocus();
		}
	}

	@Override
	public void setMessage(String message, int status) {
		// The status argument is ignored; the message appears as both label text and tooltip.
		errorLabel.setText(message);
		errorLabel.setToolTipText(message);
	}

	@Override
	public void onValidate(boolean ok) {
		// A failed validation shows the error label and disables OK; success hides the label and
		// enables OK.
		errorLabel.setVisible(!ok);
		okButton.setEnabled(ok);
	}

}
