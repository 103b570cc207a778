/*
 * Wizard that imports icon fonts from a CSS file. Every parsed definition becomes its own icons
 * definition file in the image directory. Each such file holds the font file references, the
 * shared icon CSS and one child per icon containing that icon's HTML text. The pages supply the
 * parsed definitions and, by matching index, each definition's name and asset folder. All work
 * runs inside one undo transaction: it is committed on success and rolled back on cancel or
 * failure. The created files are opened only after the commit.
 */
package com.zaltenex.font;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.image.prop.EditorFontIconDefinition;
import com.zaltenex.image.prop.EditorFontIconsDefinition;
import com.zaltenex.project.Folder;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;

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

public class ImportFontIconCSSWizard extends Wizard implements IImportWizard {
	
	static String title = "Import Font Icons from CSS";
    ImportFontIconFilePage filePage;
    ImportFontIconNamePage definitionsPage;

	public ImportFontIconCSSWizard() {
		setWindowTitle(title);
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/import_font_icons.png")); //$NON-NLS-1$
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
		addPage(filePage = new ImportFontIconFilePage());
		addPage(definitionsPage = new ImportFontIconNamePage(filePage));
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		// Filled inside the runnable but opened only after the commit, so nothing is opened if the
		// import is rolled back.
		ArrayList<IFile> createdFiles = new ArrayList<>();
		final Shell shell = getShell();
		UndoTransaction openUndoable = new UndoTransaction("Import font icons", WorkspaceUndoUtil.getWorkspaceUndoContext());
		try {
			getContainer().run(false, true, monitor -> {
				int index = 0;
				for (CSSFontDefinition fontFaceDefinition : filePage.definitions) {
					String definitionName = definitionsPage.nameTexts.get(index).getText();
					// The index pairs each definition with its name text and folder, so those
					// lists must follow the same order.
					IFolder folder = definitionsPage.folders.get(index++);
					
			        EditorFontIconsDefinition iconsDefinition = new EditorFontIconsDefinition(Atom.DATA_CONTAINER);

					fontFaceDefinition.initializeFontFiles(
							iconsDefinition.getFontFiles(),
							definitionsPage.referencePropName + "/" + definitionName + "/");

					// The definition's icon CSS is stored under the "$default" key.
					iconsDefinition.setString("$default", fontFaceDefinition.getIconCSS());
					
			        for (Map.Entry<String, CSSFontIcon> icon : fontFaceDefinition.icons.entrySet()) {
			        	String iconName = icon.getKey();
			            EditorFontIconDefinition iconDefinition = new EditorFontIconDefinition(
			            		iconsDefinition.createUniqueAtom(Atom.createValidName(iconName, false)));
						// contents is the icon's HTML text, either a character reference or
						// escaped text.
						iconDefinition.addProp2((IGProp) new KStringProp(Atom.TEXT, icon.getValue().contents));
						iconsDefinition.addProp2(iconDefinition);
			        }
			        

					CreateFolderOperation operation = new CreateFolderOperation(folder, null, "Create assets folder");
					try {
						operation.execute(monitor, WorkspaceUndoUtil.getUIInfoAdapter(getShell()));
					} catch (ExecutionException e1) {
						// Wrapping the exception routes it to the error dialog and rollback in the
						// outer handler.
						throw new InvocationTargetException(e1);
					}

					CopyFilesAndFoldersOperation fileCopyOperation = new CopyFilesAndFoldersOperation(shell);
					fileCopyOperation.copyFilesInCurrentThread(fontFaceDefinition.getRequireFontFileNames(), folder, monitor);

					// Each definition gets its own file, named after it, with the image folder's
					// extension.
					String filename = definitionName + Folder.IMAGE.fileExtension.extension;
					String error = CreateResourcesFromProperties.createFile(shell,
							"Create font icon file " + definitionName, definitionsPage.imageDirectory,
							iconsDefinition, filename, false);
					if (error != null) {
						// Raising an interruption ends the import quietly: the wizard returns
						// false and the transaction is rolled back.
						throw new InterruptedException(error);
					}
					createdFiles.add(definitionsPage.imageDirectory.getFile(filename));
				}
			});
			openUndoable.commit();
			// Nulling the reference keeps finally from rolling back the committed work.
			openUndoable = null;
			for (IFile file : createdFiles) {
				PropHelper.doOpen(file);
			}
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Activator.openError(getShell(), title, "Failed importing the font icons.", e.getTargetException());
			return false;

		} finally {
			if (openUndoable != null) {
				openUndoable.rollback(shell, true);
			}
		}
		return true;
	}
}
