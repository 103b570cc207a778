/*
 * Wizard that imports @font-face definitions from a CSS file, either into a new font faces styles
 * file or into an existing font faces object passed to the constructor. filePage parses the CSS.
 * definitionsPage supplies one name text and one asset folder per definition, in the same order as
 * filePage.definitions. performFinish runs inside an undo transaction. For each definition it adds
 * a font files property, points it at the copied assets, creates the folder and copies the font
 * files into it; in the new-file case it then writes the styles file. The transaction is committed
 * on success and rolled back on failure or cancel.
 */
package com.zaltenex.font;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.font.prop.EditorFontFaces;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.project.Folder;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.CopyFilesAndFoldersOperation;
import org.eclipse.ui.ide.undo.CreateFolderOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

public class ImportFontFaceCSSWizard extends Wizard implements IImportWizard {
	
	/**
	 * Shared by both pages for dialog titles and error boxes.
	 */
	static String title = "Import Font Faces from CSS";

	FontFaceCSSFilePage filePage;
	ImportFontFacePage definitionsPage;
	EditorFontFaces fontFaces;
	/**
	 * True when no existing font faces object was given, so a new styles file must be created.
	 */
	boolean createNew;
	public IPropDesigner createdProperty;
	private IFile createdFile;

	/**
	 * Builds the suggested name from the required font files' base names, cut at their first dot.
	 * For "Roboto.woff" and "Roboto.ttf" the result is "Roboto". For "Roboto.woff" and
	 * "Roboto-Bold.ttf" the names differ, so the family name is used. With no files, the family
	 * name is used as well.
	 */
	static String createFaceName(CSSFontDefinition fontFaceDefinition) {
	    String result = null;
		for (File fontFile : fontFaceDefinition.getRequiredFontFiles()) {
			String fontName = fontFile.getName();
			int index = fontName.indexOf('.'); 
			if (index >= 0) {
				fontName = fontName.substring(0, index);
			}
			if (result == null) {
				result = fontName;
			} else if (!result.equals(fontName)) {
				// if font names are not the same, then use the family name
				result = fontFaceDefinition.fontFamily;
				break;
			}
		}
		if (result == null) {
			result = fontFaceDefinition.fontFamily;
		}
		return Atom.createValidName(result, false);
	}
	
	/**
	 * Creates the wizard for a new font faces file.
	 */
	public ImportFontFaceCSSWizard() {
		this(null);
	}

	/**
	 * Constructor for ImportFontFaceCSSWizard.
	 */
	public ImportFontFaceCSSWizard(EditorFontFaces fontFaces) {
		this.fontFaces = fontFaces;
		createNew = (fontFaces == null);
		setWindowTitle(title);
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/font_face.png")); //$NON-NLS-1$
		setNeedsProgressMonitor(false);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard
	 * #init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// nothing to do
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages() {
		// filePage is created first because definitionsPage's constructor receives it.
		addPage(filePage = new FontFaceCSSFilePage());
		addPage(definitionsPage = new ImportFontFacePage(filePage));
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		if (createNew) {
			// Clears results from an earlier attempt, so a repeated finish builds a fresh object
			// and opens only a newly created file.
			createdFile = null;
			fontFaces = null;
		}
		final Shell shell = getShell();
		UndoTransaction openUndoable = new UndoTransaction("Import font faces", WorkspaceUndoUtil.getWorkspaceUndoContext());
		try {
			// Runs in the UI thread (fork false) and can be cancelled.
			getContainer().run(false, true, monitor -> {
				int index = 0;
				if (createNew) {
					fontFaces = new EditorFontFaces(Atom.DATA_CONTAINER);
				}
				for (CSSFontDefinition fontFaceDefinition : filePage.definitions) {
					// The running index pairs each definition with its name text and folder, so
					// those lists must match the definitions in size and order.
					String definitionName = definitionsPage.nameTexts.get(index).getText();
					IFolder folder = definitionsPage.folders.get(index++);
					EditorFontFiles fontFiles = new EditorFontFiles(Atom.get(definitionName));
					createdProperty = fontFiles;
					fontFaces.addProp2(fontFiles);
					// File references are built as referencePropName/definitionName/, which
					// matches the folder the files are copied into.
					fontFaceDefinition.initializeFontFiles(fontFiles,
							definitionsPage.referencePropName + "/" + definitionName + "/");

					CreateFolderOperation operation = new CreateFolderOperation(folder, null, "Create assets folder");
					try {
						operation.execute(monitor, WorkspaceUndoUtil.getUIInfoAdapter(getShell()));
					} catch (ExecutionException e1) {
						// Wrapping the exception sends it to the outer InvocationTargetException
						// handler, which shows an error and rolls back.
						throw new InvocationTargetException(e1);
					}

					CopyFilesAndFoldersOperation fileCopyOperation = new CopyFilesAndFoldersOperation(shell);
					fileCopyOperation.copyFilesInCurrentThread(fontFaceDefinition.getRequireFontFileNames(), folder, monitor);
				}

				if (createNew) {
					IFolder targetFolder = filePage.targetFolder;
					String filename = filePage.fontFaceName + Folder.STYLE.fileExtension.extension;
					String error = CreateResourcesFromProperties.createFile(shell,
							"Create font face file " + filePage.fontFaceName, targetFolder, fontFaces,
							filename, false);
					if (error != null) {
						// A failed file creation ends the import like a cancel: the wizard returns
						// false and rolls back, without this method showing an error dialog.
						throw new InterruptedException(error);
					}
					createdFile = targetFolder.getFile(filename);
				}
			});
			openUndoable.commit();
			// Nulling the reference keeps finally from rolling back a committed transaction.
			openUndoable = null;
			// createdFile is set only in the new-file case, so importing into an existing object
			// opens nothing.
			if (createdFile != null) {
				PropHelper.doOpen(createdFile);
			}
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Activator.openError(getShell(), title, "Failed importing the font faces.", e.getTargetException());
			return false;

		} finally {
			if (openUndoable != null) {
				// Reached after a cancel, a file-creation error or an exception, and undoes the
				// workspace changes made so far.
				openUndoable.rollback(shell, true);
			}
		}
		return true;
	}
}
