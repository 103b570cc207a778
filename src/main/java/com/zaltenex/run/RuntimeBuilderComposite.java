/*
 * Builds a three-column SWT form that edits a RuntimeBuilderInitialSetup: an assets folder name, a
 * transparent and an opaque icon file, and a text table name. Each edit is written straight into
 * the composite's setup object. The two names are written by modify listeners, and the two icon
 * files by validator callbacks that also check the file and show an HTML tooltip. The setup starts
 * from a per-project entry in a static cache, and saveSetup puts the edited object back so the
 * next composite for the same project starts from it. The constructor ends by giving the two name
 * validators their workspace containers and running validation.
 */
package com.zaltenex.run;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.validator.ControlValidator;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.run.RuntimeBuilderInitialSetup;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.text.HTMLUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import net.coobird.thumbnailator.Thumbnails;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RuntimeBuilderComposite extends Composite
{
	/**
	 * Keyed by project name and static, so it is shared by every instance for as long as the class
	 * is loaded; entries are written only by saveSetup.
	 */
	private static final HashMap<String, RuntimeBuilderInitialSetup>	setupCache		= new HashMap<>();

	final ValidatorManager												validatorManager;
	private final ControlValidator										folderNameValidator;
	private final ControlValidator										textTableValidator;
	private final String												projectName;
	/**
	 * Working setup that the listeners and validator callbacks below assign into; it reaches the
	 * cache only through saveSetup.
	 */
	RuntimeBuilderInitialSetup											setup;

	public RuntimeBuilderComposite(Composite parent, ModuleModel moduleModel, IValidationMessage validationMessagePlacer)
	{
		super(parent, SWT.NONE);

		this.projectName = moduleModel.getProject().getName();
		// A cached entry is used through its clone(), so the form's assignments go to that object
		// rather than to the cached one; with no entry a default setup is created.
		setup = setupCache.get(this.projectName);
		setup = setup == null ? new RuntimeBuilderInitialSetup() : setup.clone();

		validatorManager = new ValidatorManager(validationMessagePlacer);

		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 10;
		this.setLayout(layout);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		{ 	/* About */
			GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
			data.widthHint = 500;
			Label aboutLabel = new Label(this, SWT.WRAP);
			aboutLabel.setLayoutData(data);
			aboutLabel.setText("When you enable the customized iiziRun Builder, the folder name you specify below will be created in the Assets folder. "
					+ "This folder will contain 'icons' and 'splash' screens used for the app in the various Stores.");
		}

		new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));

		{ 	/* Icons information */
			GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
			data.widthHint = 500;
			Label iconsInfo = new Label(this, SWT.WRAP);
			iconsInfo.setLayoutData(data);
			iconsInfo.setText(
					"Icons will be created in all the required sizes by resizing the default icons you specify. "
							+ "Transparency for the icons is not a must, but is supported for Android and Windows, whereas iOS uses opaque icons."
							+ "\n\nThe icon(s) must be square and of size 1024x1024 pixels or better, but 1024x1024 is suggested in order to avoid resizing the largest 1024x1024 icon. "
							+ "The PNG format for transparency support must be used. The opaque image is used when transparency is not required and you may use PNG/JPEG/JPG formats."
							+ "\n\nThe transparent icon is used for Android Goole Play whereas the opaque icon is used for Apple App Store. "
							+ "If you do not specify an opaque icon file, the transparent icon will be used and the App Store will make it its background white by default."
							+ "\n\nIt is not required to enter the icon file name, but then you will have to create all the " + RuntimeBuilderSettings.TOTAL_ICONS_COUNT
							+ " icons yourself!"
							+ "\n\nThe splash screens are all different: both JPG's and/or PNG's. You will have to create them by replacing the ones provided from iiziRun Custom, keeping the file name.");
		}

		{ 	/* Asset folder */
			GridData folderLabelGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			folderLabelGD.verticalIndent = 5;
			Label assetsFolder = new Label(this, SWT.NONE);
			assetsFolder.setLayoutData(folderLabelGD);
			assetsFolder.setText("&Folder name:");

			GridData folderTextGD = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			folderTextGD.verticalIndent = 5;
			folderTextGD.widthHint = 200;
			Text assetFolderText = new Text(this, SWT.BORDER | SWT.SINGLE);
			assetFolderText.setTextLimit(100);
			// The listener is added before the setText below, so the initial value also passes
			// through it and every later edit updates setup.assetFolder.
			assetFolderText.addModifyListener(e -> setup.assetFolder = assetFolderText.getText());
			assetFolderText.setLayoutData(folderTextGD);
			assetFolderText.setText(setup.assetFolder);

			// Kept in a field so applyAtomNameValidators can later bind it to the assets module
			// folder.
			folderNameValidator = validatorManager.newValidator(assetFolderText, "Folder name", true);
		}

		Text transparentIconText;
		Text opaqueIconText;

		{ 	/* Transparent icon file */
			Label titleLabel = new Label(this, SWT.NONE);
			titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			titleLabel.setText("&Transparent icon file:");

			transparentIconText = new Text(this, SWT.BORDER | SWT.SINGLE);
			transparentIconText.setMessage("Default transparent icon.png   (1024x1024 pixels)");
			transparentIconText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// This tooltip belongs to the text field and is rewritten by the validator callback on
			// each check, showing either a preview of the image or the reason it was rejected.
			IzToolTip toolTip = new IzToolTip(transparentIconText);

			// Returns true only when the field is empty or names an existing .png file that loads
			// as a square image at least 1024 pixels wide. An empty field is accepted, but the
			// tooltip warns that all icons must then be made by hand.
			validatorManager.newValidator(transparentIconText, "Transparent icon file", false).setValidatorCallback((validator, fileName) ->
			{
				String errorMessage = null;
				File file;
				if (fileName.isEmpty())
				{
					file = null;
					toolTip.setHTMLText("<b>You will have to create all icons by yourself!</b>");
				}
				else
				{
					file = new File(fileName);
					if (!file.isFile())
					{
						errorMessage = "File not found";
						toolTip.setHTMLText("<b>File not found</b>");
					}
					else
					{
						// The extension is taken after the last dot of the whole path,
						// case-insensitively: "icon.PNG" passes, while "C:\img.v2\icon" yields
						// "v2\icon" and is rejected as not '.png'.
						int n = fileName.lastIndexOf('.');
						if (n >= 0 && fileName.substring(n + 1).equalsIgnoreCase("png"))
						{
							try
							{
								// The canonical form is absolute and resolves relative parts, so
								// that path is what is stored in setup and shown in the preview.
								file = file.getCanonicalFile();
								// Scaling by 1.0 reads the image at full size, so width and height
								// are the file's real pixel dimensions.
								BufferedImage image = Thumbnails.of(file).scale(1.0).asBufferedImage();
								int w = image.getWidth();
								int h = image.getHeight();
								// Squareness is tested first: 2048x1024 fails here, 1024x1024 and
								// 2048x2048 go on to pass the size test, and 512x512 reaches the
								// last branch with "Image size is 512x512 ...".
								if (w != h)
								{
									errorMessage = "Image must be square and of size 1024x1024 pixels";
									toolTip.setHTMLText("<b>" + errorMessage + "</b>");
								}
								else if (w >= 1024 && h >= 1024)
								{
									// A valid image is shown in the tooltip scaled to 256 by 256
									// pixels; the path is escaped for use inside the src
									// attribute.
									toolTip.setHTMLText("<img style='margin:0;border:none;width:256px;height:256px' src='"
											+ HTMLUtilities.escapeTagValueString(file.getPath()) + "'>");
								}
								else
								{
									errorMessage = "Image size is " + w + 'x' + h + " but must be at least 1024x1024 pixels, but the size 1024 is recommended";
									toolTip.setHTMLText("<b>" + errorMessage + "</b>");
								}
							}
							catch (Exception e)
							{
								// The exception text is HTML-escaped before going into the
								// tooltip, unlike the fixed messages above.
								errorMessage = "Failed loading image: " + e.getMessage();
								toolTip.setHTMLText("<b>" + HTMLUtilities.escapeString(errorMessage, false) + "</b>");
							}
						}
						else
						{
							errorMessage = "File extension must be '.png'";
							toolTip.setHTMLText("<b>File extension must be '.png'</b>");
						}
					}
				}

				// Assigned on every run, even when errorMessage is set, so the field holds the
				// last file tried (null for an empty name); whether it is usable is told by the
				// return value and the validator's error message.
				setup.transparentIconFile = file;
				validator.setErrorMessage(errorMessage);

				return errorMessage == null;
			});

			GridData browseD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			browseD.widthHint = 90;
			Button browseB = new Button(this, SWT.PUSH);
			browseB.setLayoutData(browseD);
			browseB.setText("&Browse");
			// Only copies the chosen path into the text field; a cancelled dialog returns null and
			// leaves the field as it was.
			browseB.addListener(SWT.Selection, e ->
			{
				FileDialog fileD = new FileDialog(getShell(), SWT.OPEN);
				fileD.setText("Select transparent 1024x1024 PNG icon");
				fileD.setFilterNames(new String[] { "*.png" });
				String fileName = fileD.open();
				if (fileName != null)
				{
					transparentIconText.setText(fileName);
				}
			});
		}
		{ 	/* Opaque icon file */
			Label titleLabel = new Label(this, SWT.NONE);
			titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			titleLabel.setText("&Opaque icon file:");

			opaqueIconText = new Text(this, SWT.BORDER | SWT.SINGLE);
			opaqueIconText.setMessage("Default opaque icon.png/jpg   (1024x1024 pixels)");
			opaqueIconText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			IzToolTip toolTip = new IzToolTip(opaqueIconText);

			// Same checks as the transparent icon, except that .png, .jpg and .jpeg are accepted
			// and an empty field leaves the tooltip unchanged.
			validatorManager.newValidator(opaqueIconText, "Opaque icon file", false).setValidatorCallback((validator, fileName) ->
			{
				String errorMessage = null;
				File file;
				if (fileName.isEmpty())
				{
					file = null;
				}
				else
				{
					file = new File(fileName);
					if (!file.isFile())
					{
						errorMessage = "File not found";
						toolTip.setHTMLText("<b>File not found</b>");
					}
					else
					{
						int n = fileName.lastIndexOf('.');
						String ext;
						// ext is assigned only when a dot exists, because n < 0 short-circuits the
						// rest. The lower-cased suffix is then compared, so "photo.JPEG" is
						// accepted while "photo.gif" or a name with no dot is rejected.
						if (n < 0 || !((ext = fileName.substring(n + 1).toLowerCase()).equals("png") || ext.equals("jpg") || ext.equals("jpeg")))
						{
							errorMessage = "File extension must be '.png', '.jpg' or '.jpeg'";
							toolTip.setHTMLText("<b>File extension must be '.png', '.jpg' or '.jpeg'</b>");
						}
						else
						{
							try
							{
								file = file.getCanonicalFile();
								BufferedImage image = Thumbnails.of(file).scale(1.0).asBufferedImage();
								int w = image.getWidth();
								int h = image.getHeight();
								if (w != h)
								{
									errorMessage = "Image must be square and of size 1024x1024 pixels";
									toolTip.setHTMLText("<b>" + errorMessage + "</b>");
								}
								else if (w >= 1024 && h >= 1024)
								{
									toolTip.setHTMLText("<img style='margin:0;border:none;width:256px;height:256px' src='"
											+ HTMLUtilities.escapeTagValueString(file.getPath()) + "'>");
								}
								else
								{
									errorMessage = "Image size is " + w + 'x' + h + " but must be at least 1024x1024 pixels, but the size 1024 is recommended";
									toolTip.setHTMLText("<b>" + errorMessage + "</b>");
								}
							}
							catch (Exception e)
							{
								errorMessage = "Failed loading image: " + e.getMessage();
								toolTip.setHTMLText("<b>" + HTMLUtilities.escapeString(errorMessage, false) + "</b>");
							}
						}
					}
				}

				setup.opaqueIconFile = file;
				validator.setErrorMessage(errorMessage);

				return errorMessage == null;
			});

			GridData browseD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			browseD.widthHint = 90;
			Button browseB = new Button(this, SWT.PUSH);
			browseB.setLayoutData(browseD);
			browseB.setText("&Browse");
			browseB.addListener(SWT.Selection, e ->
			{
				FileDialog fileD = new FileDialog(getShell(), SWT.OPEN);
				fileD.setText("Select Opaque 1024x1024 PNG/JPG icon");
				fileD.setFilterNames(new String[] { "*.png,*.jpg,*.jpeg" });
				String fileName = fileD.open();
				if (fileName != null)
				{
					opaqueIconText.setText(fileName);
				}
			});
		}

		new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));

		{ 	/* Text table information */
			GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
			data.widthHint = 500;
			Label aboutLabel = new Label(this, SWT.WRAP);
			aboutLabel.setLayoutData(data);
			aboutLabel.setText(
					"A text table will also be created for the English texts used by your iiziRun version. You may create several language versions of the text file deriving from the base English texts, enabled to use automatic translation.");
		}
		{ 	/* Text table */
			Label textTable = new Label(this, SWT.NONE);
			textTable.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			textTable.setText("Te&xt table:");

			GridData textTableTextG = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			textTableTextG.widthHint = 200;
			Text textTableText = new Text(this, SWT.BORDER | SWT.SINGLE);
			textTableText.setLayoutData(textTableTextG);
			// As with the folder name, the listener is added before the initial setText, so
			// setup.textTableName follows every change to the field.
			textTableText.addModifyListener(e -> setup.textTableName = textTableText.getText());
			textTableText.setText(setup.textTableName);

			textTableValidator = validatorManager.newValidator(textTableText, "Text table", true);
		}

		// Icon paths are restored only after both validators exist, and only when the stored file
		// still exists; otherwise the field stays empty and shows its hint text.
		if (setup.transparentIconFile != null && setup.transparentIconFile.isFile())
			transparentIconText.setText(setup.transparentIconFile.getAbsolutePath());
		if (setup.opaqueIconFile != null && setup.opaqueIconFile.isFile())
			opaqueIconText.setText(setup.opaqueIconFile.getAbsolutePath());

		// Runs last, once all four validators have been created, so the closing validation covers
		// every field.
		applyAtomNameValidators(moduleModel);
	}

	/**
	 * Binds the folder-name validator to the assets module folder's container and the text-table
	 * validator to the text-table module folder's container, then validates all fields. It can be
	 * called again with another module model to rebind both.
	 */
	void applyAtomNameValidators(ModuleModel moduleModel)
	{
		folderNameValidator.setAtomNameValidator(moduleModel.getAssetsModuleFolder().getContainer(), null, false);
		textTableValidator.setAtomNameValidator(moduleModel.getTextTableModuleFolder().getContainer(), null, true);
		validatorManager.validate();
	}

	/**
	 * Stores this composite's setup object under the project name, replacing any earlier entry; a
	 * later composite for that project then starts from a clone of it.
	 */
	void saveSetup()
	{
		setupCache.put(projectName, setup);
	}
}
