/*
 * First page of the font face import wizard: it collects a CSS file path, the name of the target
 * font faces, and a target project. Every edit reruns validatePage, which sets the error message
 * and this page's completeness and marks the definitions page incomplete. The CSS is parsed only
 * when the dialog is about to switch to the definitions page; that step fills definitions and
 * parseMessages. The page fields definitions, module, fontFaceName and targetFolder are then read
 * by the later page and by the wizard's performFinish.
 */
package com.zaltenex.font;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.prop.Atom;
import com.galvedor.swt.SWTHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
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

class FontFaceCSSFilePage extends WizardPage {

	/**
	 * The class name serves as the page name passed to WizardPage.
	 */
	static final String className = FontFaceCSSFilePage.class.getName();

	Text faceNameField;
	Text fileNameField;
	Table projectTable;
	/**
	 * Null until the page change parses the file. Any edit of the file name sets it back to null,
	 * so stale results are never used.
	 */
	List<CSSFontDefinition> definitions;
	ModuleModel module;
	String fontFaceName;
	IFolder targetFolder;
	/**
	 * Cleared before each parse and filled by CSSFontDefinition.parse.
	 */
	final ArrayList<String> parseMessages = new ArrayList<String>();

	FontFaceCSSFilePage() {
		super(className);
		setTitle(ImportFontFaceCSSWizard.title);
        setDescription("Select font face file CSS containing the definitions to import."); //$NON-NLS-1$
	}
 
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
    public void createControl(Composite parent) {
    	ImportFontFaceCSSWizard wizard = (ImportFontFaceCSSWizard)getWizard();

        // Three columns per row: a label, a stretching field, and a button or an empty filler
        // label.
        GridLayout layout = new GridLayout(3, false);
        layout.horizontalSpacing = 10;

        Composite groupPanel = new Composite(parent, SWT.NONE);
        groupPanel.setLayout(layout);

        setControl(groupPanel);

        Label topLabel = new Label(groupPanel, SWT.NONE);
        topLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        topLabel.setText("&Import file name:"); //$NON-NLS-1$

        fileNameField = new Text(groupPanel, SWT.SINGLE | SWT.BORDER);
        fileNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fileNameField.setMessage("File name with .CSS extension"); //$NON-NLS-1$
		fileNameField.addListener(SWT.Modify, e -> {
			// Dropping the old parse forces the file to be parsed again on the next move forward.
			definitions = null;
        	validatePage();
        });

        GridData buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        buttonData.widthHint = 90;

        Button browseButton = new Button(groupPanel, SWT.PUSH);
        browseButton.setLayoutData(buttonData);
        browseButton.setText("&Browse");
        browseButton.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFileName(fileNameField.getText());
			dialog.setFilterExtensions(new String[] {"*.css"}); // only *.css supported //$NON-NLS-1$
			String selected = dialog.open();
			if (selected != null) {
				fileNameField.setText(selected);
			}
		});

        ((WizardDialog)getContainer()).addPageChangingListener(e -> {
        	// Parsing happens only when moving to the definitions page, so those definitions are
        	// current when that page shows.
        	if (e.getTargetPage() == ((ImportFontFaceCSSWizard)getWizard()).definitionsPage) {
        		// parse the CSS file contents
        		try {
	        		File cssFile = new File(fileNameField.getText());
	        		parseMessages.clear();
					definitions = CSSFontDefinition.parse(cssFile, parseMessages, false);
	        		if (definitions.size() == 0) {
	                	MessageDialog.openError(getShell(), ImportFontFaceCSSWizard.title, "No font face definitions found."); //$NON-NLS-1$
	                	// Setting doit to false cancels the page change, so the user stays on this
	                	// page when the file has no definitions.
	                	e.doit = false;
	        		}
				} catch (IOException e2) {
	                Activator.openError(getShell(), ImportFontFaceCSSWizard.title, "Failed parsing CSS for font face definitions.", e2); //$NON-NLS-1$
	                e.doit = false;
				}
        	}
        });

        topLabel = new Label(groupPanel, SWT.NONE);
        topLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        topLabel.setText("&Target font faces:");

	    // When an existing font faces object was given, its reference name is shown read-only and
	    // no modify listener is added.
	    faceNameField = new Text(groupPanel, SWT.SINGLE | SWT.BORDER | (wizard.fontFaces != null ? SWT.READ_ONLY : 0));
	    faceNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		faceNameField.setMessage("Name of font faces definition"); //$NON-NLS-1$
        if (wizard.fontFaces != null) {
            faceNameField.setText(wizard.fontFaces.getReferencePropName());	
        } else {
        	faceNameField.addListener(SWT.Modify, e -> validatePage());
        }
        
        // An empty label fills the third column of the name row.
        new Label(groupPanel, SWT.NONE);

        // The project table spans all three columns and takes up the remaining vertical space.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        gridData.verticalIndent = 10;

        projectTable = new Table(groupPanel, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
        projectTable.setLayoutData(gridData);
        projectTable.setHeaderVisible(true);
		new TableColumn(projectTable, SWT.NONE).setText("Project");

		int index = 0;
		String[] projectNames = ProjectManager.getInstance().getLoadedModuleProjects();
		IProject activeProject = Activator.getSelectedProject();
		for (String projectName : projectNames) {
			TableItem item = new TableItem(projectTable, SWT.NONE);
			item.setText(projectName);
			// The workbench's selected project is preselected when it is among the loaded module
			// projects.
			if (activeProject != null && projectName.equals(activeProject.getName())) {
				projectTable.setSelection(index);
			}
			index += 1;
		}

		SWTHelper.addTableColumnResizer(projectTable);
		SWTHelper.addTableColumnResizer(projectTable);
		projectTable.addListener(SWT.Selection, e -> validatePage());

		// The page starts incomplete until the first edit or selection runs validatePage.
		setPageComplete(false);
    }
	
    private void validatePage() {
    	ImportFontFaceCSSWizard wizard = (ImportFontFaceCSSWizard)getWizard();
    	
    	String error = null;
		String fileName = fileNameField.getText();
		// Lower-casing lets names such as "Icons.CSS" pass the extension check.
		boolean hasFile = (fileName.toLowerCase().endsWith(".css")); //$NON-NLS-1$
		if (hasFile) {
			try {
				// Resolving the canonical file can throw IOException, which is reported the same
				// way as a file that does not exist.
				File canonicalFile = new File(fileName).getCanonicalFile();
				hasFile = canonicalFile.isFile();
	        	if (!hasFile) {
	    			error = "File is not found";
	    		}
			} catch (IOException e) {
    			error = "File is not found";
    			hasFile = false;
			}
		} else if (!fileName.isEmpty()) {
			error = "File name must end with '.css'";
		}
    	
    	// The face name is checked only when creating a new file and no file error is already
    	// shown. For an invalid name, the validator's message is prefixed with "Target font face
    	// name ".
    	if (wizard.createNew && error == null) {
    		fontFaceName = faceNameField.getText();
    		error = Atom.validateName(fontFaceName, false);
    		if (error != null) {
    			error = "Target font face name " + error;
    		}
    	}
    	// check for selected project
    	int selectionIndex = projectTable.getSelectionIndex();
    	// With no project selected, the page is incomplete and no message is shown.
    	if (selectionIndex < 0) {
    		hasFile = false;
    	} else {
	        module = ProjectManager.getInstance().getModuleModel(projectTable.getItem(selectionIndex).getText());
	        if (module == null) {
	        	hasFile = false;
	        } else	if (error == null) {
	        	// check that selected file does not exist yet in the styles folder
				ModuleFolder styleFolder = module.getStyleModuleFolder();
	        	// targetFolder is kept for performFinish, which creates the new styles file there.
	        	targetFolder = styleFolder.getDirectory();
	        	IFile file = targetFolder.getFile(fontFaceName + styleFolder.extension);
	        	if (file.exists()) {
	        		error = "Font face definition '" + fontFaceName + "' already exists in Styles directory";
	        	}
	        }
    	}
		setErrorMessage(error);
    	// Completeness follows hasFile. This requires a .css file that exists and a selected
    	// project that resolves to a module.
    	setPageComplete(hasFile);
    	((ImportFontFaceCSSWizard)getWizard()).definitionsPage.setPageComplete(false);
    }
    
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The null check covers a call made before createControl has built the field.
		if (visible && fileNameField != null) {
			fileNameField.setFocus();
		}
	}
}
