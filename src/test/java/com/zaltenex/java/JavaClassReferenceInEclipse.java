package com.zaltenex.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.testsupport.EditorProjects;

/**
 * Job 29: a panel's Java class reference follows its class: it resolves when the class is written
 * after it, and the rename and move participants keep it on the class JDT refactors.
 */
class JavaClassReferenceInEclipse
{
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
		JavaTests.delete("jt", "JavaTestsLater");
		EditorClassReference ref = JavaTests.link(panel, "jt.JavaTestsLater");
		assertEquals(null, ref.getType());
		JavaTests.write("jt", "JavaTestsLater", JavaTests.uiClass("JavaTestsLater", "public", panel.getReferencePropName()));
		assertTrue(EditorProjects.eventually(() -> ref.getType() != null), JavaTests.state(ref));
		assertEquals("jt.JavaTestsLater", ref.getType().getFullyQualifiedName());
	}

	/** Renaming the class with JDT's rename refactoring renames the panel's class reference with it, after a clean build too. */
	@Test
	void renamedClassIsFollowedByThePanel() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsRenamed");
		JavaTests.delete("jt", "JavaTestsAfter");
		IFile file = JavaTests.write("jt", "JavaTestsBefore", JavaTests.uiClass("JavaTestsBefore", "public", panel.getReferencePropName()));
		JavaTests.build(file);
		EditorClassReference ref = JavaTests.link(panel, "jt.JavaTestsBefore");
		file.touch(null);
		assertEquals("[]", JavaTests.messages(JavaTests.build(file)));
		// Project > Clean, then the build: at its end the rebuilt source is joined to the panel again, as on the first load
		EditorProjects.project().build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		JavaTests.build(file);
		assertTrue(EditorProjects.eventually(() -> ref.getReference() != null
				&& ref.getReference().getJavaSource() == JavaManager.getInstance().getParsedJavaSource(file)), JavaTests.state(ref));

		IType type = ((ICompilationUnit) JavaCore.create(file)).findPrimaryType();
		RenameJavaElementDescriptor rename = (RenameJavaElementDescriptor) contribution(IJavaRefactorings.RENAME_TYPE).createDescriptor();
		rename.setProject(type.getJavaProject().getElementName());
		rename.setJavaElement(type);
		rename.setNewName("JavaTestsAfter");
		rename.setUpdateReferences(true);
		perform(rename);

		assertTrue(EditorProjects.project().getFile("src/jt/JavaTestsAfter.java").exists(), "JDT renamed the file");
		assertTrue(EditorProjects.eventually(() -> "jt.JavaTestsAfter".equals(ref.getString())), JavaTests.state(ref));
		IFile renamed = EditorProjects.project().getFile("src/jt/JavaTestsAfter.java");
		assertEquals("[]", JavaTests.messages(JavaTests.build(renamed)));
	}

	/** Moving the class's file to another package with JDT's move refactoring moves the panel's class reference with it. */
	@Test
	void movedClassIsFollowedByThePanel() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsMoved");
		JavaTests.delete("jt2", "JavaTestsMover");
		IFile file = JavaTests.write("jt", "JavaTestsMover", JavaTests.uiClass("JavaTestsMover", "public", panel.getReferencePropName()));
		JavaTests.write("jt2", "JavaTestsPlaceholder", "package jt2;\n\nclass JavaTestsPlaceholder\n{\n}\n");
		JavaTests.build(file);
		EditorClassReference ref = JavaTests.link(panel, "jt.JavaTestsMover");

		IPackageFragment destination = (IPackageFragment) JavaCore.create(EditorProjects.project().getFolder("src/jt2"));
		MoveDescriptor move = (MoveDescriptor) contribution(IJavaRefactorings.MOVE).createDescriptor();
		move.setProject(destination.getJavaProject().getElementName());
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
		JavaTests.panel("JavaTestsMoved");
		IFile file = JavaTests.write("jt", "JavaTestsStray", "package jt;\n\npublic class JavaTestsStray\n{\n}\n");
		org.eclipse.core.resources.IFolder plain = EditorProjects.project().getFolder("JavaTestsPlain");
		if (!plain.exists()) {
			plain.create(true, true, null);
		}
		if (plain.getFile("JavaTestsStray.java").exists()) {
			plain.getFile("JavaTestsStray.java").delete(true, null);
		}
		JavaTests.build(file);
		MoveDescriptor move = (MoveDescriptor) contribution(IJavaRefactorings.MOVE).createDescriptor();
		move.setProject(EditorProjects.project().getName());
		move.setMoveResources(new IFile[0], new org.eclipse.core.resources.IFolder[0], new ICompilationUnit[] { (ICompilationUnit) JavaCore.create(file) });
		move.setDestination(plain);
		move.setUpdateReferences(true);
		RefactoringStatus status = perform(move);
		assertFalse(status.hasError(), status.toString());
		assertTrue(plain.getFile("JavaTestsStray.java").exists(), "JDT moved the file");
	}

	private static RefactoringContribution contribution(String id)
	{
		RefactoringContribution contribution = RefactoringCore.getRefactoringContribution(id);
		assertTrue(contribution != null, "no refactoring contribution " + id);
		return contribution;
	}

	/** Creates the refactoring from the descriptor and runs it with all condition checks, as the refactoring wizard does. */
	private static RefactoringStatus perform(RefactoringDescriptor descriptor) throws Exception
	{
		RefactoringStatus status = new RefactoringStatus();
		Refactoring refactoring = descriptor.createRefactoring(status);
		assertTrue(refactoring != null && !status.hasError(), status.toString());
		PerformRefactoringOperation operation = new PerformRefactoringOperation(refactoring, CheckConditionsOperation.ALL_CONDITIONS);
		ResourcesPlugin.getWorkspace().run(operation, null);
		assertFalse(operation.getConditionStatus().hasFatalError(), operation.getConditionStatus().toString());
		RefactoringStatus validation = operation.getValidationStatus();
		assertTrue(validation == null || !validation.hasFatalError(), String.valueOf(validation));
		assertTrue(EditorProjects.project().isAccessible());
		EditorProjects.project().refreshLocal(IResource.DEPTH_INFINITE, null);
		return operation.getConditionStatus();
	}
}
