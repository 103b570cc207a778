/*
 * First page of the icon-font import, where the user picks a .css file and a target module
 * project. validatePage checks the path and the table selection, records the chosen ModuleModel,
 * and marks the definitions page incomplete so it must be validated again. The CSS is parsed only
 * when the wizard moves to the definitions page, filling definitions and warnings; any edit to the
 * file name resets definitions to null. The following name page reads definitions, warnings and
 * moduleModel from this page.
 */
package com.zaltenex.font;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.swt.SWTHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class ImportFontIconFilePage extends WizardPage
{
	static final String PAGE_NAME = ImportFontIconFilePage.class.getName();

	Text fileNameText;
	Table projectTable;
	/**
	 * Null until a parse succeeds with at least one definition; each successful parse assigns a
	 * new list.
	 */
	List<CSSFontDefinition> definitions;
	/**
	 * Set by validatePage from the selected row; it is left unchanged when no row is selected.
	 */
	ModuleModel moduleModel;
	/**
	 * Cleared before each parse and filled by CSSFontDefinition.parse.
	 */
	final ArrayList<String> warnings = new ArrayList<String>();

	ImportFontIconFilePage()
	{
		super(PAGE_NAME);
		setTitle(ImportFontIconCSSWizard.title);
		setDescription("Select icon file CSS containing the definitions to import.");
	}

	// -------------------------------------------------------------------------

	@Override
	public void createControl(final Composite parent)
	{
		// Main window
		final GridLayout gl = new GridLayout(3, false);
		// Three columns hold the label, the path text and the Browse button; the table below spans
		// all three.
		gl.horizontalSpacing = 10;
		final Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(gl);
		setControl(comp);

		final Label fileLabel = new Label(comp, SWT.NONE);
		fileLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		fileLabel.setText("&File name:");
		fileNameText = new Text(comp, SWT.BORDER | SWT.SINGLE);
		fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fileNameText.setMessage("File name with .CSS extension");
		fileNameText.addListener(SWT.Modify, event ->
		{
			// Any path edit drops the earlier parse result before revalidating.
			definitions = null;
			validatePage();
		});

		// Browse button.
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = 90;
		final Button browseBtn = new Button(comp, SWT.PUSH);
		browseBtn.setLayoutData(gd);
		browseBtn.setText("&Browse");
		browseBtn.addListener(SWT.Selection, event ->
		{
			final FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
			// The dialog opens on the current path; a chosen file is written back through setText,
			// which fires the modify listener above.
			fd.setFileName(fileNameText.getText());
			fd.setFilterExtensions(new String[]
			{ "*.css" });
			final String filename = fd.open();
			if (filename != null)
				fileNameText.setText(filename);
		});

		// Parse the CSS when moving on to the definitions page.
		((WizardDialog) getContainer()).addPageChangingListener(event ->
		{
			// Only the move to the definitions page parses, so the file is read once per advance
			// and not on each keystroke; event.doit = false keeps the wizard on this page.
			if (event.getTargetPage() == ((ImportFontIconCSSWizard) getWizard()).definitionsPage)
			{
				try
				{
					final File file = new File(fileNameText.getText());
					warnings.clear();
					definitions = CSSFontDefinition.parse(file, warnings, true);
					// An empty result counts as failure, and definitions goes back to null, the
					// same as the unparsed state.
					if (definitions.size() == 0)
					{
						definitions = null;
						MessageDialog.openError(getShell(), ImportFontIconCSSWizard.title,
								"No font icon definitions found.");
						event.doit = false;
					}
				}
				catch (IOException e)
				{
					// Read errors show the exception in a dialog and block the page change.
					Activator.openError(getShell(), ImportFontIconCSSWizard.title,
							"Failed parsing CSS for font icon definitions.", e);
					event.doit = false;
				}
			}
		});

		// Table
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.verticalIndent = 10;
		projectTable = new Table(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.SINGLE);
		projectTable.setLayoutData(gd);
		projectTable.setHeaderVisible(true);

		// Layout table columns.
		final TableColumn tableColumn = new TableColumn(projectTable, SWT.NONE);
		tableColumn.setText("Project");

		// Populate the project list.
		int index = 0;
		final IProject activeProject = Activator.getSelectedProject();
		// Adds one row per loaded module project; the row whose name matches the currently
		// selected workspace project is preselected by its index, which follows append order.
		for (String projectName : ProjectManager.getInstance().getLoadedModuleProjects())
		{
			final TableItem item = new TableItem(projectTable, SWT.NONE);
			item.setText(projectName);
			if (activeProject != null && projectName.equals(activeProject.getName()))
				projectTable.setSelection(index);
			index++;
		}

		// Compute and set the column width of the project list.
		SWTHelper.addTableColumnResizer(projectTable);
		SWTHelper.addTableColumnResizer(projectTable);

		// Choosing a row revalidates, which refreshes moduleModel.
		projectTable.addListener(SWT.Selection, event -> validatePage());

		// Initial check: with an empty path, no error text is shown but the page stays incomplete.
		validatePage();
	}

	// -------------------------------------------------------------------------

	private void validatePage()
	{
		final String filename = fileNameText.getText();
		String errorMessage = null;
		// The extension test ignores case, so "A.CSS" passes; an empty path fails without an error
		// message.
		boolean valid = filename.toLowerCase().endsWith(".css");
		if (valid)
		{
			try
			{
				File file = new File(filename);
				// The resolved path must be an existing regular file, so a directory named "x.css"
				// fails.
				valid = file.getCanonicalFile().isFile();
				if (!valid)
					errorMessage = "File is not found";
			}
			catch (IOException ignore)
			{
				errorMessage = "File is not found";
				valid = false;
			}
		}
		else if (!filename.isEmpty())
		{
			errorMessage = "File name must end with '.css'";
		}

		// No selection, or a name with no ModuleModel, blocks completion without an error message;
		// the message only ever describes the file.
		int index = projectTable.getSelectionIndex();
		if (index < 0)
			valid = false;
		else
		{
			final TableItem item = projectTable.getItem(index);
			moduleModel = ProjectManager.getInstance().getModuleModel(item.getText());
			if (moduleModel == null)
				valid = false;
		}

		setErrorMessage(errorMessage);
		setPageComplete(valid);

		((ImportFontIconCSSWizard) getWizard()).definitionsPage.setPageComplete(false);
	}

	// -------------------------------------------------------------------------

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// The null check covers calls made before createControl has built the text.
		if (visible && fileNameText != null)
			fileNameText.setFocus();
	}

}
