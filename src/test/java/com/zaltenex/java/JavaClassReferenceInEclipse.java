package com.zaltenex.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.refactoring.IJavaRefactorings;
import org.eclipse.jdt.core.refactoring.descriptors.MoveDescriptor;
import org.eclipse.jdt.core.refactoring.descriptors.RenameJavaElementDescriptor;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.zaltenex.vs.prop.EditorVirtualSpace;

/**
 * A panel's Java class reference follows its class: it resolves when the class is written
 * after it, and the rename and move participants keep it on the class JDT refactors; the annotations
 * naming a panel or VirtualSpace follow its rename.
 */
class JavaClassReferenceInEclipse
{
	/**
	 * Editors opened on the shared project's files are closed after each test, so the next test
	 * starts with none open.
	 */
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	/** A panel that names a class before its file exists finds the class once the file is written. */
	@Test
	void classWrittenAfterThePanelNamesItResolves() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsEarly");
		// A JavaTestsLater left by an earlier run would let the reference resolve at once and fail
		// the null check below.
		JavaTests.delete("jt", "JavaTestsLater");
		EditorClassReference ref = JavaTests.link(panel, "jt.JavaTestsLater");
		assertEquals(null, ref.getType());
		JavaTests.write("jt", "JavaTestsLater", JavaTests.uiClass("JavaTestsLater", "public", panel.getReferencePropName()));
		// read once per look: the found reference recompiles the class, and the type is looked up again meanwhile
		assertTrue(EditorProjects.eventually(() -> {
			IType type = ref.getType();
			return type != null && "jt.JavaTestsLater".equals(type.getFullyQualifiedName());
		}), JavaTests.state(ref));
	}

	/** Renaming the class with JDT's rename refactoring renames the panel's class reference with it, after a clean build too. */
	@Test
	void renamedClassIsFollowedByThePanel() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsRenamed");
		// A JavaTestsAfter left by an earlier run would clash with the rename's new name.
		JavaTests.delete("jt", "JavaTestsAfter");
		IFile file = JavaTests.write("jt", "JavaTestsBefore", JavaTests.uiClass("JavaTestsBefore", "public", panel.getReferencePropName()));
		// The class is built before the panel is linked to it. The touch then makes the next
		// incremental build compile it again with the link in place, and that build must leave no
		// markers.
		JavaTests.build(file);
		EditorClassReference ref = JavaTests.link(panel, "jt.JavaTestsBefore");
		file.touch(null);
		assertEquals("[]", JavaTests.messages(JavaTests.build(file)));
		// Project > Clean, then the build: at its end the rebuilt source is joined to the panel again, as on the first load
		EditorProjects.project().build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		JavaTests.build(file);
		// This compares identity: the reference must hold the very source the manager parsed after
		// the clean build, not an equal copy from before it.
		assertTrue(EditorProjects.eventually(() -> ref.getReference() != null
				&& ref.getReference().getJavaSource() == JavaManager.getInstance().getParsedJavaSource(file)), JavaTests.state(ref));

		// The primary type is the one named like its file, so the rename below also renames the
		// file.
		IType type = ((ICompilationUnit) JavaCore.create(file)).findPrimaryType();
		RenameJavaElementDescriptor rename = (RenameJavaElementDescriptor) contribution(IJavaRefactorings.RENAME_TYPE).createDescriptor();
		rename.setProject(type.getJavaProject().getElementName());
		rename.setJavaElement(type);
		rename.setNewName("JavaTestsAfter");
		rename.setUpdateReferences(true);
		perform(rename);

		assertTrue(EditorProjects.project().getFile("src/jt/JavaTestsAfter.java").exists(), "JDT renamed the file");
		// The reference is updated by the rename participant, maybe after the refactoring returns,
		// so it is polled.
		assertTrue(EditorProjects.eventually(() -> "jt.JavaTestsAfter".equals(ref.getString())), JavaTests.state(ref));
		IFile renamed = EditorProjects.project().getFile("src/jt/JavaTestsAfter.java");
		// With no markers after the build, the @UI still names the panel and the panel names the
		// class by its new name.
		assertEquals("[]", JavaTests.messages(JavaTests.build(renamed)));
	}

	/** Moving the class's file to another package with JDT's move refactoring moves the panel's class reference with it. */
	@Test
	void movedClassIsFollowedByThePanel() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsMoved");
		// A JavaTestsMover left in jt2 by an earlier run would clash with the move.
		JavaTests.delete("jt2", "JavaTestsMover");
		IFile file = JavaTests.write("jt", "JavaTestsMover", JavaTests.uiClass("JavaTestsMover", "public", panel.getReferencePropName()));
		// Writing this creates src/jt2, which must exist to be taken as the package to move into.
		JavaTests.write("jt2", "JavaTestsPlaceholder", "package jt2;\n\nclass JavaTestsPlaceholder\n{\n}\n");
		JavaTests.build(file);
		EditorClassReference ref = JavaTests.link(panel, "jt.JavaTestsMover");

		// The cast holds because src/jt2 lies under the source root src.
		IPackageFragment destination = (IPackageFragment) JavaCore.create(EditorProjects.project().getFolder("src/jt2"));
		MoveDescriptor move = (MoveDescriptor) contribution(IJavaRefactorings.MOVE).createDescriptor();
		move.setProject(destination.getJavaProject().getElementName());
		// Only the compilation unit moves. The empty arrays mean no plain files or folders go with
		// it.
		move.setMoveResources(new IFile[0], new org.eclipse.core.resources.IFolder[0], new ICompilationUnit[] { (ICompilationUnit) JavaCore.create(file) });
		move.setDestination(destination);
		move.setUpdateReferences(true);
		perform(move);

		assertFalse(file.exists(), "JDT moved the file");
		assertTrue(EditorProjects.eventually(() -> "jt2.JavaTestsMover".equals(ref.getString())), JavaTests.state(ref));
	}

	/** Moving a class's file with JDT into a plain folder (no package) is no error of the move participant, which stays on for later moves. */
	@Test
	void moveIntoPlainFolderKeepsTheParticipant() throws Exception
	{
		// Called only for its side effects: the plug-in is licensed and the module project is set
		// up.
		JavaTests.panel("JavaTestsMoved");
		IFile file = JavaTests.write("jt", "JavaTestsStray", "package jt;\n\npublic class JavaTestsStray\n{\n}\n");
		// A folder at the project root, outside src, so JDT sees no package there.
		org.eclipse.core.resources.IFolder plain = EditorProjects.project().getFolder("JavaTestsPlain");
		if (!plain.exists()) {
			plain.create(true, true, null);
		}
		// A copy moved here by an earlier run would clash with this move.
		if (plain.getFile("JavaTestsStray.java").exists()) {
			plain.getFile("JavaTestsStray.java").delete(true, null);
		}
		JavaTests.build(file);
		MoveDescriptor move = (MoveDescriptor) contribution(IJavaRefactorings.MOVE).createDescriptor();
		move.setProject(EditorProjects.project().getName());
		move.setMoveResources(new IFile[0], new org.eclipse.core.resources.IFolder[0], new ICompilationUnit[] { (ICompilationUnit) JavaCore.create(file) });
		move.setDestination(plain);
		move.setUpdateReferences(true);
		// This is the condition status. perform already rejects fatal errors, and here plain
		// errors fail too.
		RefactoringStatus status = perform(move);
		assertFalse(status.hasError(), status.toString());
		assertTrue(plain.getFile("JavaTestsStray.java").exists(), "JDT moved the file");
	}

	/**
	 * Renaming a panel and a VirtualSpace in the explorer (Rename…, the second after Project > Clean)
	 * rewrites the annotations that name them, and the build has no errors.
	 */
	@Test
	void renamedPanelAndVirtualSpaceAreFollowedByTheirAnnotations() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		IFolder panels = model.getPanelModuleFolder().getDirectory();
		IFolder spaces = model.getModuleFolder(Folder.VIRTUAL_SPACE.folderName).getDirectory();
		// Panels and VirtualSpaces left by an earlier run are deleted, including the targets of
		// the renames, so neither the wizards nor the renames meet an existing file.
		for (IFile left : new IFile[] { panels.getFile("JavaTestsBasket.iiziPanel"), spaces.getFile("JavaTestsCartVS.iiziVS"), spaces.getFile("JavaTestsBasketVS.iiziVS") }) {
			if (left.exists()) {
				left.delete(true, null);
			}
		}
		EUIPanel panel = JavaTests.panel("JavaTestsCart");
		assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "JavaTestsCartVS"));
		EditorVirtualSpace vs = (EditorVirtualSpace) EditorProjects.data(spaces.getFile("JavaTestsCartVS.iiziVS"));
		EditorClassReference panelRef = JavaTests.link(panel, "jt.JavaTestsCartUi");
		EditorClassReference vsRef = JavaTests.link(vs, "jt.JavaTestsCartLogic");
		IFile ui = JavaTests.write("jt", "JavaTestsCartUi", JavaTests.uiClass("JavaTestsCartUi", "public", panel.getReferencePropName()));
		IFile logic = JavaTests.write("jt", "JavaTestsCartLogic", "package jt;\n\nimport com.galvedor.api.vs.VS;\n\n@VS(ref = \"" + vs.getReferencePropName() + "\")\npublic class JavaTestsCartLogic\n{\n}\n");
		assertEquals("[]", JavaTests.messages(JavaTests.build(ui)));
		// The build just above covered the whole project, so the markers are only read here.
		assertEquals("[]", JavaTests.messages(JavaTests.markers(logic)));

		renameInExplorer(panels.getFile("JavaTestsCart.iiziPanel"), "JavaTestsBasket.iiziPanel");
		// References have the form "Project:/panel/Name/…", so the panel's new name shows as
		// "/JavaTestsBasket/". The rewrite comes after the rename returns, so it is polled.
		assertTrue(EditorProjects.eventually(() -> source(ui).contains("/JavaTestsBasket/")), () -> source(ui));
		assertEquals("[]", JavaTests.messages(JavaTests.build(ui)));
		assertTrue(EditorProjects.eventually(() -> panelRef.getPropError(EditorClassReference.ERROR_ID) == null), () -> String.valueOf(panelRef.getPropError()));

		// The VirtualSpace rename is checked against a project rebuilt from clean, unlike the
		// panel rename.
		EditorProjects.project().build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		JavaTests.build(logic);
		renameInExplorer(spaces.getFile("JavaTestsCartVS.iiziVS"), "JavaTestsBasketVS.iiziVS");
		assertTrue(EditorProjects.eventually(() -> source(logic).contains("/JavaTestsBasketVS/")), () -> source(logic));
		assertEquals("[]", JavaTests.messages(JavaTests.build(logic)));
		// The VirtualSpace rename must leave the panel's class without annotation markers.
		assertEquals("[]", JavaTests.messages(JavaTests.markers(ui)));
		assertTrue(EditorProjects.eventually(() -> vsRef.getPropError(EditorClassReference.ERROR_ID) == null), () -> String.valueOf(vsRef.getPropError()));
	}

	/** Renames the resource with the refactoring of the explorer's Rename…, whose change runs in the UI thread. */
	private static void renameInExplorer(IResource resource, String newName)
	{
		RenameResourceDescriptor rename = (RenameResourceDescriptor) contribution(RenameResourceDescriptor.ID).createDescriptor();
		rename.setProject(resource.getProject().getName());
		rename.setResourcePath(resource.getFullPath());
		rename.setNewName(newName);
		// Runnable cannot throw checked exceptions, so failures are wrapped; they are rethrown
		// from the UI thread.
		EditorProjects.ui(() -> {
			try {
				perform(rename);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static String source(IFile file)
	{
		// Contents are read even when out of sync with the file system. A read failure is returned
		// as text so it shows in the assertion message.
		try (java.io.InputStream in = file.getContents(true)) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (Exception e) {
			return e.toString();
		}
	}

	private static RefactoringContribution contribution(String id)
	{
		RefactoringContribution contribution = RefactoringCore.getRefactoringContribution(id);
		// This is null when no plug-in contributes a refactoring with that id.
		assertTrue(contribution != null, "no refactoring contribution " + id);
		return contribution;
	}

	/** Creates the refactoring from the descriptor and runs it with all condition checks, as the refactoring wizard does. */
	private static RefactoringStatus perform(RefactoringDescriptor descriptor) throws Exception
	{
		RefactoringStatus status = new RefactoringStatus();
		// Problems found while creating the refactoring go into status, and the refactoring can
		// come back null.
		Refactoring refactoring = descriptor.createRefactoring(status);
		assertTrue(refactoring != null && !status.hasError(), status.toString());
		PerformRefactoringOperation operation = new PerformRefactoringOperation(refactoring, CheckConditionsOperation.ALL_CONDITIONS);
		// The refactoring runs as one workspace operation, so resource change events come together
		// at its end.
		ResourcesPlugin.getWorkspace().run(operation, null);
		assertFalse(operation.getConditionStatus().hasFatalError(), operation.getConditionStatus().toString());
		RefactoringStatus validation = operation.getValidationStatus();
		// The validation status is null when no change was validated.
		assertTrue(validation == null || !validation.hasFatalError(), String.valueOf(validation));
		assertTrue(EditorProjects.project().isAccessible());
		// Picks up file-system changes the refactoring made outside the workspace API before the
		// callers check files.
		EditorProjects.project().refreshLocal(IResource.DEPTH_INFINITE, null);
		// Callers get the condition status, with warnings and errors below fatal still in it.
		return operation.getConditionStatus();
	}
}
