/*
 * Tests the module projects' class path container in four ways: its resolution by JDT to library
 * files that exist on disk, the initializer's add and remove calls, the Add Library page's
 * selection, and the launch-time resolver. Three tests work on the same fixture project
 * "TestcModule", so its raw class path is shared state between them. The add/remove test restores
 * the runtime container in its finally block, which leaves the project as the other tests expect
 * it whatever order they run in.
 */
package com.zaltenex.java.classpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.zaltenex.testsupport.ModuleProjectFixture;

/** The "com.galvedor" class path container of module projects. */
class IzClasspathContainerInEclipse
{
	/** A module project gets the runtime container, which JDT resolves through the initializer to existing libraries. */
	@Test
	void moduleProjectResolvesRuntimeContainer() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IJavaProject javaProject = JavaCore.create(project);
		// The fixture project is expected to carry the runtime type already, as read back from its
		// class path by fromProject.
		assertEquals(IzClasspathContainer.Type.RUNTIME, IzClasspathContainer.Type.fromProject(javaProject));
		IClasspathContainer container = JavaCore.getClasspathContainer(IzClasspathContainer.Type.RUNTIME.getPath(), javaProject);
		assertInstanceOf(IzClasspathContainer.class, container);
		IClasspathEntry[] entries = container.getClasspathEntries();
		assertTrue(entries.length > 0, "runtime libraries");
		for (IClasspathEntry entry : entries) {
			assertEquals(IClasspathEntry.CPE_LIBRARY, entry.getEntryKind(), entry.toString());
			// Each library path, turned into an OS path, must exist, so a container naming jars
			// that are not installed fails here.
			assertTrue(new File(entry.getPath().toOSString()).exists(), entry.toString());
		}
	}

	/** Only one container type stays on the class path; adding the present type writes nothing; remove drops it. */
	@Test
	void oneContainerTypeAtATime() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IJavaProject javaProject = JavaCore.create(project);
		NullProgressMonitor monitor = new NullProgressMonitor();
		try {
			// addContainer answers true when it changed the class path; with RUNTIME present
			// beforehand, only SERVER may remain afterwards, which shows that the old type is
			// replaced, not joined.
			assertTrue(IzClasspathContainerInitializer.addContainer(IzClasspathContainer.Type.SERVER, javaProject, monitor));
			assertEquals(List.of(IzClasspathContainer.Type.SERVER), containerTypes(javaProject.getRawClasspath()));
			// Adding the type already present is reported as no change.
			assertFalse(IzClasspathContainerInitializer.addContainer(IzClasspathContainer.Type.SERVER, javaProject, monitor));
			assertTrue(IzClasspathContainerInitializer.removeContainers(javaProject, monitor));
			// With every container removed, fromProject finds no type, and a second removal has
			// nothing to drop, so it answers false.
			assertNull(IzClasspathContainer.Type.fromProject(javaProject));
			assertFalse(IzClasspathContainerInitializer.removeContainers(javaProject, monitor));
		} finally {
			// Puts RUNTIME back even after a failed assertion, so the shared project still has the
			// container the other tests rely on.
			IzClasspathContainerInitializer.addContainer(IzClasspathContainer.Type.RUNTIME, javaProject, monitor);
		}
	}

	/** The container page (Add Library) starts on the runtime libraries and gives the entry of the type chosen. */
	@Test
	void containerPageGivesChosenType()
	{
		ModuleProjectFixture.run(() -> {
			Shell shell = new Shell(Display.getDefault());
			try {
				IzClasspathContainerPage page = new IzClasspathContainerPage();
				page.createControl(shell);
				assertEquals(IzClasspathContainer.Type.RUNTIME.getPath(), page.getSelection().getPath());
				page.setSelection(JavaCore.newContainerEntry(IzClasspathContainer.Type.SERVER.getPath()));
				assertEquals(IzClasspathContainer.Type.SERVER.getPath(), page.getSelection().getPath());
				// Setting a radio button's selection by code fires no listener, so the Selection
				// event is sent by hand to make the page react as it would to a click.
				Button plugin = radio((Composite) page.getControl(), IzClasspathContainer.Type.PLUGIN.getDescription());
				plugin.setSelection(true);
				plugin.notifyListeners(SWT.Selection, new Event());
				assertEquals(IzClasspathContainer.Type.PLUGIN.getPath(), page.getSelection().getPath());
				assertEquals(IClasspathEntry.CPE_CONTAINER, page.getSelection().getEntryKind());
			} finally {
				shell.dispose();
			}
		});
	}

	/**
	 * A launch resolves the runtime container through the registered resolver to one archive per
	 * container library, in order; a container path of no known type resolves to nothing.
	 */
	@Test
	void launchResolvesContainerToItsLibraries() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IJavaProject javaProject = JavaCore.create(project);
		IPath path = IzClasspathContainer.Type.RUNTIME.getPath();
		// Resolving through JavaRuntime goes by way of the resolver registered for the container,
		// not by calling it directly as the last assertion does.
		IRuntimeClasspathEntry[] resolved = JavaRuntime.resolveRuntimeClasspathEntry(
				JavaRuntime.newRuntimeContainerClasspathEntry(path, IRuntimeClasspathEntry.USER_CLASSES, javaProject), javaProject);
		List<IPath> libraries = Arrays.stream(JavaCore.getClasspathContainer(path, javaProject).getClasspathEntries()).map(IClasspathEntry::getPath).toList();
		// The lists are compared in order, so each library must yield exactly one entry, in the
		// same position.
		assertEquals(libraries, Arrays.stream(resolved).map(IRuntimeClasspathEntry::getPath).toList());
		for (IRuntimeClasspathEntry entry : resolved) {
			assertEquals(IRuntimeClasspathEntry.ARCHIVE, entry.getType(), entry.toString());
		}
		IRuntimeClasspathEntry unknown = JavaRuntime.newRuntimeContainerClasspathEntry(new Path(IzClasspathContainer.BASE_PATH + "/otherlibs/1.0"), IRuntimeClasspathEntry.USER_CLASSES);
		// A path under the base path that matches no container type gives an empty array instead
		// of an exception.
		assertEquals(0, new IzRuntimeClasspathEntryResolver().resolveRuntimeClasspathEntry(unknown, javaProject).length);
	}

	/**
	 * Looks only at the direct children of the composite, so the radio button must sit right on
	 * the page's control; a missing text fails the test.
	 */
	private static Button radio(Composite parent, String text)
	{
		for (Control c : parent.getChildren()) {
			if (c instanceof Button b && text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static List<IzClasspathContainer.Type> containerTypes(IClasspathEntry[] entries)
	{
		// Entries that fromClasspathEntry maps to no type are filtered out, leaving the container
		// types in class path order.
		return Arrays.stream(entries).map(IzClasspathContainer.Type::fromClasspathEntry).filter(t -> t != null).toList();
	}
}
