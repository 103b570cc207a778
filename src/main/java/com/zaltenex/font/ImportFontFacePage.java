/*
 * Wizard page that shows one editable import name for each font-face definition parsed by the
 * FontFaceCSSFilePage it is given, and checks those names against the target module's Assets
 * folder. Its controls are built in setVisible rather than createControl, and they are rebuilt
 * only when the model hands over a different definitions list, so the user's edits survive moving
 * back and forth. validateNames runs on every edit and every showing. Each run refills folders
 * with the Assets subfolders for the names it checked and records the Assets container's reference
 * property name.
 */
package com.zaltenex.font;

import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleFolder;
import com.galvedor.prop.Atom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class ImportFontFacePage extends WizardPage
{
	static final String PAGE_NAME = ImportFontFacePage.class.getName();

	/**
	 * Supplies definitions, parseMessages and module, and is read each time the page becomes
	 * visible.
	 */
	private final FontFaceCSSFilePage model;

	private Composite pageComposite;
	/**
	 * Holds the list the current controls were built for; it is compared by identity, so only a
	 * newly parsed list object triggers a rebuild.
	 */
	private List<CSSFontDefinition> definitions;

	/**
	 * Holds one text per definition, in definition order; validateNames walks them in this order.
	 */
	final ArrayList<Text> nameTexts = new ArrayList<Text>();
	/**
	 * Refilled by each validateNames run; it stops at the first error, and the folder that failed
	 * the existence check is already in it.
	 */
	final ArrayList<IFolder> folders = new ArrayList<IFolder>();
	String referencePropName;

	ImportFontFacePage(final FontFaceCSSFilePage model)
	{
		super(PAGE_NAME);
		this.model = model;
		setTitle(ImportFontFaceCSSWizard.title);
		setDescription(
				"Specify import name of the font face. The base name without extension must be unique in the Assets folder.");
	}

	// -------------------------------------------------------------------------

	public void createControl(final Composite parent)
	{
		// Each row has two columns, a label and its value or field; vertical spacing is zero
		// because rows set their own verticalIndent.
		final GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		gl.verticalSpacing = 0;

		pageComposite = new Composite(parent, SWT.NONE);
		pageComposite.setLayout(gl);

		setControl(pageComposite);
		// Real content is created in setVisible, so the page starts incomplete.
		setPageComplete(false);
	}

	// -------------------------------------------------------------------------

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			final List<CSSFontDefinition> definitions = model.definitions;
			// Showing the page again with the same list object keeps the existing fields and
			// edits; a re-parse yields a new object and causes a rebuild.
			if (this.definitions != definitions)
			{
				this.definitions = definitions;

				// The field list is cleared together with disposing the children, so validateNames
				// never reads disposed texts.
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
				label.setText(model.module.getProject().getName());

				Text text;
				// The first name row gets 15 pixels of space above it; indent drops to 5 only
				// after that row's GridData objects are built.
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
					text.setText(ImportFontFaceCSSWizard.createFaceName(face));
					text.setLayoutData(gd);
					nameTexts.add(text);
					// Every edit revalidates all names, since changing one can create or remove a
					// duplicate elsewhere.
					text.addModifyListener(event -> validateNames());
				}

				if (!model.parseMessages.isEmpty())
				{
					String messages = null;
					// Starting from null avoids a leading newline; for example, [a, b] becomes
					// "a\nb".
					for (String message : model.parseMessages)
						messages = messages == null ? message : messages + "\n" + message;

					gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
					gd.verticalIndent = 15;
					label = new Label(pageComposite, SWT.NONE);
					label.setLayoutData(gd);
					label.setText("Warnings when parsing CSS:");

					// The warnings text spans both columns and takes the leftover space, so long
					// warning lists scroll inside it.
					gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
					gd.verticalIndent = 5;
					text = new Text(pageComposite,
							SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
					text.setLayoutData(gd);
					text.setText(messages);
				}

				// Lays out the children added after the page's first layout.
				pageComposite.layout(true, true);
			}

			// Validates on every showing, not only after a rebuild, so folders created in Assets
			// since the last visit are caught.
			validateNames();

			super.setVisible(visible);
			// Focus is set after the page is shown; get(0) requires at least one definition.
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
		// Checks run in order: Atom.validateName syntax, a duplicate of an earlier name, then an
		// existing Assets subfolder; the first failure ends the loop. For example, names [x, x]
		// pass the first x, and the second fails the HashSet add with "Duplicate name 'x'".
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

			final ModuleFolder assets = model.module.getModuleFolder(Folder.ASSETS.folderName);
			referencePropName = assets.getContainer().getReferencePropName();
			// The target is Assets/<name>; if that folder already exists, the import would collide
			// with it.
			final IFolder assetFolder = assets.getDirectory().getFolder(name);
			folders.add(assetFolder);
			if (assetFolder.exists())
			{
				errorMessage = "Folder '" + name + "' already exists in Assets directory.";
				break;
			}
		}

		// A null message clears the error and completes the page; with no texts the loop never
		// runs and the page is complete.
		setErrorMessage(errorMessage);
		setPageComplete(errorMessage == null);
	}

}
