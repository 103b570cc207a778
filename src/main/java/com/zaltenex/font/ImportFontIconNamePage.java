/*
 * Second page of the icon-font import, which gives each definition parsed by
 * ImportFontIconFilePage an editable import name. Each name must be valid, unique, free as an
 * Assets subfolder, and free as a file in the module's Images folder. Controls are rebuilt in
 * setVisible only when the file page supplies a different definitions list, and validateNames
 * reruns on each edit and each showing. Validation records the Assets subfolders, the images
 * directory and the Assets reference property name for the checked names.
 */
package com.zaltenex.font;

import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleFolder;
import com.galvedor.prop.Atom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class ImportFontIconNamePage extends WizardPage
{
	static final String PAGE_NAME = ImportFontIconNamePage.class.getName();

	/**
	 * Supplies definitions, warnings and moduleModel; moduleModel must be set before this page is
	 * shown.
	 */
	private final ImportFontIconFilePage model;

	private Composite pageComposite;
	/**
	 * Compared by identity with the file page's list to decide whether to rebuild.
	 */
	private List<CSSFontDefinition> definitions;

	final ArrayList<Text> nameTexts = new ArrayList<Text>();
	final ArrayList<IFolder> folders = new ArrayList<IFolder>();
	/**
	 * Set by validateNames once a name passes the Assets check.
	 */
	IFolder imageDirectory;
	String referencePropName;

	ImportFontIconNamePage(final ImportFontIconFilePage model)
	{
		super(PAGE_NAME);
		this.model = model;
		setTitle(ImportFontIconCSSWizard.title);
		setDescription(
				"Specify import name of icon font. The base name without extension must be unique in the Assets and Images folders.");
	}

	// -------------------------------------------------------------------------

	public void createControl(final Composite parent)
	{
		final GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		gl.verticalSpacing = 0;

		pageComposite = new Composite(parent, SWT.NONE);
		pageComposite.setLayout(gl);

		setControl(pageComposite);
		setPageComplete(false);
	}

	// -------------------------------------------------------------------------

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			final List<CSSFontDefinition> definitions = model.definitions;
			// A different list object means a new parse, so the old controls are discarded and
			// default names are regenerated; the same object keeps the user's edits.
			if (this.definitions != definitions)
			{
				this.definitions = definitions;

				nameTexts.clear();
				for (Control c : ((Composite) getControl()).getChildren())
					c.dispose();

				GridData gd;
				Label label;

				label = new Label(pageComposite, SWT.NONE);
				label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				label.setText("Target project:");

				label = new Label(pageComposite, SWT.NONE);
				label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				// A single & in an SWT Label marks a mnemonic and is not shown; doubling it shows
				// the name as is, so "A&B" displays as "A&B".
				final String projectName = model.moduleModel.getProject().getName().replace("&", "&&");
				label.setText(projectName);

				Text text;
				// The first name row gets 15 pixels of space above it and later rows get 5.
				int indent = 15;
				for (CSSFontDefinition face : definitions)
				{
					gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
					gd.verticalIndent = indent;
					label = new Label(pageComposite, SWT.NONE);
					label.setLayoutData(gd);
					label.setText("Imported name:");

					gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
					gd.verticalIndent = indent;
					indent = 5;

					text = new Text(pageComposite, SWT.BORDER | SWT.SINGLE);
					// Default names reuse the font-face wizard's createFaceName.
					text.setText(ImportFontFaceCSSWizard.createFaceName(face));
					text.setLayoutData(gd);
					nameTexts.add(text);
					text.addModifyListener(event -> validateNames());
				}

				if (!model.warnings.isEmpty())
				{
					String messages = null;
					// Joins the warnings with newlines and no leading separator.
					for (String message : model.warnings)
						messages = messages == null ? message : messages + "\n" + message;

					gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
					gd.verticalIndent = 15;
					label = new Label(pageComposite, SWT.NONE);
					label.setLayoutData(gd);
					label.setText("Warnings when parsing CSS:");

					gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
					gd.verticalIndent = 5;
					text = new Text(pageComposite,
							SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
					text.setLayoutData(gd);
					text.setText(messages);
				}

				pageComposite.layout(true, true);
			}

			// Revalidates on every showing, since Assets folders or image files may have appeared
			// since the last visit.
			validateNames();

			super.setVisible(visible);
			// get(0) needs at least one definition; the file page resets an empty parse result to
			// null.
			nameTexts.get(0).setFocus();
		}
		else
		{
			super.setVisible(visible);
		}
	}

	// -------------------------------------------------------------------------

	private void validateNames()
	{
		// Checks run in order per name: syntax, duplicate, Assets folder, then image file; the
		// first failure ends the loop, and the Assets folder is added to folders before its
		// existence check.
		final HashSet<String> names = new HashSet<String>();
		String errorMessage = null;
		folders.clear();

		for (Text text : nameTexts)
		{
			final String name = text.getText();
			errorMessage = Atom.validateName(name, false);
			if (errorMessage != null)
			{
				errorMessage = "Invalid name '" + name + "': " + errorMessage;
				break;
			}

			if (!names.add(name))
			{
				errorMessage = "Duplicate name '" + name + "'";
				break;
			}

			final ModuleFolder assets = model.moduleModel.getModuleFolder(Folder.ASSETS.folderName);
			referencePropName = assets.getContainer().getReferencePropName();

			final IFolder assetFolder = assets.getDirectory().getFolder(name);
			folders.add(assetFolder);
			if (assetFolder.exists())
			{
				errorMessage = "Folder '" + name + "' already exists in Asses directory.";
				break;
			}

			final ModuleFolder images = model.moduleModel.getModuleFolder(Folder.IMAGE.folderName);
			imageDirectory = images.getDirectory();
			// An image clash is a file named after the import name plus the Images folder's
			// extension, so it is checked per file rather than per folder.
			final IFile imageFile = imageDirectory.getFile(name + images.extension);
			if (imageFile.exists())
			{
				errorMessage = "Image definition '" + name + "' already exists in Image directory";
				break;
			}
		}

		setErrorMessage(errorMessage);
		// A null message completes the page; otherwise the first failure is shown and the page
		// stays incomplete.
		setPageComplete(errorMessage == null);
	}

}
