package com.zaltenex.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.StringProp;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.navigator.CommonNavigatorEx;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.testsupport.EditorProjects;

/** The edit commands, run through the handler service, follow the zalteNex Explorer's selection. */
class EditCommandsInEclipse
{
	/** Copy, Delete and Rename are refused for a module folder (the panel folder itself), and the module nature is not added twice. */
	@Test
	void commandsAreRefusedWhereTheSelectionDoesNotAllowThem() throws Exception
	{
		IProject project = ModuleProjects.shared();
		// The panel folder is selected through its designer, because that is the element the
		// explorer's tree holds.
		var navigator = ModuleProjects.select(DesignerProp.getInstance(project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME + "/panel")));
		assertEquals(1, ModuleProjects.onUI(() -> navigator.getCommonViewer().getStructuredSelection().size()), "the panel folder selected");
		// The returned class is NotEnabledException when the handler service refuses a command
		// that is disabled for this selection.
		assertEquals(NotEnabledException.class, failure(Copy.ID));
		assertEquals(NotEnabledException.class, failure(Delete.ID));
		assertEquals(NotEnabledException.class, failure(Rename.ID));
		ModuleProjects.select(project);
		assertEquals(1, ModuleProjects.onUI(() -> navigator.getCommonViewer().getStructuredSelection().size()), "the project selected");
		// The project already has the module nature, so Configure stays disabled for it.
		assertEquals(NotEnabledException.class, failure(ConfigureModuleProject.class.getName()));
	}

	/**
	 * A panel copied in the explorer and pasted on the panel folder becomes a second panel file; Paste-link,
	 * which only links, is refused there; the workbench's undo removes the copy and redo brings it back.
	 */
	@Test
	void copyThenPasteOnThePanelFolderCopiesThePanel() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFolder panels = model.getPanelModuleFolder().getDirectory();
		IFile source = EditorProjects.panel(model, "CopySource");
		// The names are taken before the paste, so the set difference below is exactly what the
		// paste added.
		Set<String> before = names(panels);
		select(source);
		assertNull(failure(Copy.ID));
		select(panels);
		// Paste-link is checked before Paste so that it is tested against the same clipboard and
		// selection.
		assertEquals(NotEnabledException.class, failure(PasteLink.ID));
		// Enablement follows the selection and the clipboard some time later. Running Paste too
		// early would only return NotEnabledException.
		waitEnabled(Paste.ID);
		// With no answers, any dialog is recorded and closed, so an empty list means the paste
		// showed none.
		assertEquals(List.of(), UserAnswers.run(Map.of(), () -> onUIFailure(Paste.ID)), "dialogs shown by the paste");
		assertTrue(EditorProjects.eventually(() -> names(panels).size() == before.size() + 1), names(panels).toString());
		Set<String> added = names(panels);
		added.removeAll(before);
		// Only one name was added, since the count grew by exactly one.
		String copy = added.iterator().next();
		assertTrue(copy.contains("CopySource") && copy.endsWith(".iiziPanel"), copy);
		assertTrue(EditorProjects.eventually(() -> DesignerProp.getInstance(panels.getFile(copy)) != null), "no designer for the copy");
		assertFalse(DesignerProp.getInstance(panels.getFile(copy)).hasNamingError(), "the model refuses the copy's name " + copy);

		// undo(true) undoes and undo(false) redoes. Redo only has something to do after this undo.
		undo(true);
		assertTrue(EditorProjects.eventually(() -> !panels.getFile(copy).exists()), "undo left " + copy);
		undo(false);
		assertTrue(EditorProjects.eventually(() -> panels.getFile(copy).exists()), "redo did not bring back " + copy);
	}

	/** Paste-after on a panel file puts the copy in the file's folder: files have no order among them. */
	@Test
	void pasteAfterAPanelFileCopiesIntoItsFolder() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFolder panels = model.getPanelModuleFolder().getDirectory();
		IFile source = EditorProjects.panel(model, "BesideSource");
		IFile target = EditorProjects.panel(model, "BesideTarget");
		select(source);
		assertNull(failure(Copy.ID));
		select(target);
		// The names are taken after both panels exist, so the target is not counted as added.
		Set<String> before = names(panels);
		waitEnabled(PasteAfter.ID);
		assertEquals(List.of(), UserAnswers.run(Map.of(), () -> onUIFailure(PasteAfter.ID)), "dialogs shown by the paste");
		assertTrue(EditorProjects.eventually(() -> names(panels).size() == before.size() + 1), names(panels).toString());
		Set<String> added = names(panels);
		added.removeAll(before);
		assertTrue(added.iterator().next().contains("BesideSource"), added.toString());
	}

	/** Delete asks first: Cancel keeps the panel, OK deletes it; the workbench's undo restores it. */
	@Test
	void deleteAsksThenDeletesThePanelAndUndoRestoresIt() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile file = EditorProjects.panel(model, "DeleteMe");
		select(file);
		assertEquals(List.of("Confirm Delete"), UserAnswers.run(Map.of("Confirm Delete", UserAnswers.press("Cancel")), () -> onUIFailure(Delete.ID)));
		// The delete may run in a job, so this second gives a cancelled delete time to act wrongly
		// before the file is checked.
		Thread.sleep(1000);
		assertTrue(file.exists(), "deleted although cancelled");
		assertEquals(List.of("Confirm Delete"), UserAnswers.run(Map.of("Confirm Delete", UserAnswers.press("OK")), () -> onUIFailure(Delete.ID)));
		assertTrue(EditorProjects.eventually(() -> !file.exists()), "not deleted");

		undo(true);
		assertTrue(EditorProjects.eventually(file::exists), "undo did not restore the panel");
	}

	/**
	 * Cut asks for its own confirmation (Cancel keeps the panel); confirmed, it takes the panel away, and
	 * Paste on another folder puts it there.
	 */
	@Test
	void cutAsksToConfirmTheCutThenRemovesThePanelAndPasteMovesIt() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFolder folder = model.getPanelModuleFolder().getDirectory().getFolder("CutInto");
		// The folder is made if missing, and an earlier pasted copy is removed, so the test can
		// run again on the shared project. Otherwise pasted.exists() would already hold before the
		// paste.
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		IFile pasted = folder.getFile("CutMe.iiziPanel");
		if (pasted.exists()) {
			pasted.delete(true, null);
		}
		IFile file = EditorProjects.panel(model, "CutMe");
		select(file);
		// the command is enabled once the explorer's selection has reached the handler
		List<String> titles = List.of();
		// The loop makes up to ten tries, 500 ms apart after the first, about 4.5 s in all. An
		// empty list means no dialog opened yet, so the command was still disabled.
		for (int i = 0; i < 10 && titles.isEmpty(); i++) {
			Thread.sleep(i > 0 ? 500 : 0);
			// Keys match title prefixes, so "Confirm" answers the "Confirm Cut" dialog.
			titles = UserAnswers.run(Map.of("Confirm", UserAnswers.press("Cancel")), () -> onUIFailure(Cut.ID));
		}
		assertEquals(List.of("Confirm Cut"), titles);
		Thread.sleep(1000);
		assertTrue(file.exists(), "cut although cancelled");
		assertEquals(List.of("Confirm Cut"), UserAnswers.run(Map.of("Confirm", UserAnswers.press("OK")), () -> onUIFailure(Cut.ID)));
		assertTrue(EditorProjects.eventually(() -> !file.exists()), "not cut");

		select(folder);
		waitEnabled(Paste.ID);
		assertEquals(List.of(), UserAnswers.run(Map.of(), () -> onUIFailure(Paste.ID)), "dialogs shown by the paste");
		assertTrue(EditorProjects.eventually(() -> pasted.exists() && !file.exists()), "not pasted: " + names(folder));
	}

	/**
	 * A change made in a panel that has no editor open, through an operation as the explorer's paste and
	 * rename make it, is written by Save All.
	 */
	@Test
	void saveAllWritesAnExplorerEditOfAFileWithNoEditor() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile file = EditorProjects.panel(model, "SaveAllMe");
		// Editors are closed without saving, so no editor holds the file and nothing is written
		// before Save All runs.
		EditorProjects.ui(() -> EditorProjects.page().closeAllEditors(false));
		ComplexOperation operation = new ComplexOperation("Paste Elements", null, null);
		operation.addProp(EditorProjects.data(file), new StringProp(Atom.get("savedBySaveAll"), "saved"));
		assertNull(ModuleProjects.onUI(() -> PropHelper.executeOperation(EditorProjects.page().getWorkbenchWindow().getShell(), operation)));
		// Save All is enabled once the file's change has made it dirty
		assertTrue(EditorProjects.eventually(() -> {
			// Save All is retried on every poll because it stays disabled until the file is dirty.
			// Each refusal is ignored.
			ModuleProjects.onUI(() -> onUIFailure(IWorkbenchCommandConstants.FILE_SAVE_ALL));
			try {
				// The file is read from disk, so a change only in memory does not pass.
				return Files.readString(file.getLocation().toFile().toPath()).contains("savedBySaveAll");
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}), "not written by Save All");
	}

	/** Select All, with the explorer's tree focused, selects the explorer's items. */
	@Test
	void selectAllSelectsTheExplorersItems() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		select(EditorProjects.panel(model, "SelectAllMe"));
		// an open editor would take Select All; here only the explorer is shown
		EditorProjects.ui(() -> EditorProjects.page().closeAllEditors(false));
		var viewer = ModuleProjects.onUI(() -> ((CommonNavigator)EditorProjects.page().findView(CommonNavigatorEx.ID)).getCommonViewer());
		// the command is enabled once the workbench knows the tree has the focus
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(() -> {
			// Activation and focus are forced again on each try, since the tree can lose the focus
			// between polls.
			viewer.getControl().getShell().forceActive();
			viewer.getControl().forceFocus();
			onUIFailure(SelectAll.ID);
			// More than one item is required, because the single selected panel alone gives one.
			return ((Tree)viewer.getControl()).getSelectionCount() > 1;
		})), "Select All did not select the explorer's items");
	}

	/** Rename takes the new name without the extension and renames the file; undo gives back the old name. */
	@Test
	void renameRenamesThePanelFileAndUndoRestoresItsName() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFolder panels = model.getPanelModuleFolder().getDirectory();
		IFile renamed = panels.getFile("Renamed.iiziPanel");
		if (renamed.exists()) {
			renamed.delete(true, null);
		}
		IFile file = EditorProjects.panel(model, "RenameMe");
		select(file);
		// The new name is typed without the extension, and the file becomes Renamed.iiziPanel.
		List<String> titles = UserAnswers.run(Map.of("Rename", UserAnswers.type("Renamed", "OK")), () -> onUIFailure(Rename.ID));
		assertEquals(1, titles.size(), titles.toString());
		assertTrue(EditorProjects.eventually(() -> renamed.exists() && !file.exists()), "not renamed: " + names(panels) + " dialogs " + titles);

		undo(true);
		assertTrue(EditorProjects.eventually(() -> file.exists() && !renamed.exists()), "undo did not give back the name: " + names(panels));
	}

	/** Move offers the folders of the panel folder; Move into puts the panel in the chosen one; undo moves it back. */
	@Test
	void moveMovesThePanelIntoTheChosenFolderAndUndoMovesItBack() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFolder folder = model.getPanelModuleFolder().getDirectory().getFolder("MoveFolder");
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		IFile moved = folder.getFile("MoveMe.iiziPanel");
		if (moved.exists()) {
			moved.delete(true, null);
		}
		IFile file = EditorProjects.panel(model, "MoveMe");
		// The test waits for the folder's designer, because the Move dialog's tree items hold
		// designers and choose matches them by identity.
		assertTrue(EditorProjects.eventually(() -> DesignerProp.getInstance(folder) != null), "no designer for " + folder);
		DesignerProp target = DesignerProp.getInstance(folder);
		select(file);
		List<String> titles = UserAnswers.run(Map.of("Move Elements", UserAnswers.choose(target, "Move into")), () -> onUIFailure(Move.ID));
		assertEquals(List.of("Move Elements"), titles);
		assertTrue(EditorProjects.eventually(() -> moved.exists() && !file.exists()), "not moved");

		undo(true);
		assertTrue(EditorProjects.eventually(() -> file.exists() && !moved.exists()), "undo did not move it back");
	}

	/**
	 * Selects the resource's designer in the explorer, again until the explorer shows it selected (a file
	 * just made appears in the tree a moment later, and its designer may be replaced meanwhile).
	 */
	static DesignerProp select(IResource resource) throws InterruptedException
	{
		// Arrays let the lambda store values that the failure message reads afterwards.
		DesignerProp[] element = new DesignerProp[1];
		Object[] selected = new Object[1];
		assertTrue(EditorProjects.eventually(() -> {
			// The designer is fetched again on each try, since it may be replaced while the tree
			// catches up.
			element[0] = DesignerProp.getInstance(resource);
			if (element[0] == null) {
				return false;
			}
			var navigator = ModuleProjects.select(element[0]);
			selected[0] = ModuleProjects.onUI(() -> navigator.getCommonViewer().getStructuredSelection().toList());
			// The comparison is exact, so the check passes only if this designer alone is
			// selected.
			return selected[0].equals(List.of(element[0]));
		}), "not selected in the explorer: " + element[0] + ", selected " + selected[0]);
		return element[0];
	}

	/** The panel of that name in the shared editor project, made by the new-panel wizard if missing. */
	static Set<String> names(IFolder folder)
	{
		try {
			// A new sorted set is made on each call, so callers may change it. A failing members()
			// becomes an IllegalStateException.
			return new TreeSet<>(Arrays.stream(folder.members()).map(IResource::getName).toList());
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Undoes (or redoes) the latest operation of the explorer's undo context through the workbench's operation history. */
	static void undo(boolean undo) throws InterruptedException
	{
		IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		// an operation run in a job (delete) reaches the history once the job has done it
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(() -> undo ? history.canUndo(undoContext()) : history.canRedo(undoContext()))),
				undo ? "nothing to undo" : "nothing to redo");
		assertNull(ModuleProjects.onUI(() -> {
			// The UI info adapter gives the undone operation a shell for any prompt it shows.
			var info = WorkspaceUndoUtil.getUIInfoAdapter(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			var status = undo ? history.undo(undoContext(), null, info) : history.redo(undoContext(), null, info);
			// OK maps to null, so assertNull prints the status when the undo fails.
			return status.isOK() ? null : status.toString();
		}));
	}

	/** The undo context the edit commands give the explorer's operations. */
	private static IUndoContext undoContext()
	{
		// The context comes from the explorer's view part, so the view must be open in the active
		// page.
		return CommonHandler.getUndoContext(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.zaltenex.navigator"));
	}

	/** Waits, as a user does, until the workbench has enabled the command for the selection and the clipboard. */
	static void waitEnabled(String commandId) throws InterruptedException
	{
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(() -> PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(commandId).isEnabled())),
				commandId + " not enabled");
	}

	/** Runs the command through the handler service on the UI thread; returns the class of what it threw, or null. */
	static Class<?> failure(String commandId)
	{
		return ModuleProjects.onUI(() -> onUIFailure(commandId));
	}

	/** Same as failure, called on the UI thread. */
	static Class<?> onUIFailure(String commandId)
	{
		try {
			// The active window's handler service is used, so handlers see that window's
			// selection. The exception's class is returned rather than thrown, so callers can
			// compare it.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class).executeCommand(commandId, null);
			return null;
		} catch (Exception e) {
			return e.getClass();
		}
	}
}
