package com.zaltenex.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.project.ModuleNature;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.testsupport.EditorProjects;

/**
 * The compilation participant checks the @UI annotations of Java classes against the panels
 * when the project builds, and reports what is wrong as com.zaltenex.java.annotation markers.
 */
class JavaCompilationParticipantInEclipse
{
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	/** A class whose @UI names its panel builds clean; a reference to no panel gets a marker, which goes when mended. */
	@Test
	void wrongPanelReferenceGetsMarkerThatGoesWhenMended() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsPanel");
		String ref = panel.getReferencePropName();
		JavaTests.link(panel, "jt.JavaTestsUi");
		IFile file = JavaTests.write("jt", "JavaTestsUi", JavaTests.uiClass("JavaTestsUi", "public", ref));
		List<IMarker> markers = JavaTests.build(file);
		assertEquals("[]", JavaTests.messages(markers));

		// The appended "Missing" makes the reference name no panel.
		JavaTests.write("jt", "JavaTestsUi", JavaTests.uiClass("JavaTestsUi", "public", ref + "Missing"));
		markers = JavaTests.build(file);
		assertEquals(1, markers.size(), JavaTests.messages(markers));
		assertTrue(JavaTests.messages(markers).contains("not found"), JavaTests.messages(markers));
		// The default of -1 makes a marker without a severity fail as well.
		assertEquals(IMarker.SEVERITY_ERROR, markers.get(0).getAttribute(IMarker.SEVERITY, -1));

		JavaTests.write("jt", "JavaTestsUi", JavaTests.uiClass("JavaTestsUi", "public", ref));
		markers = JavaTests.build(file);
		assertEquals("[]", JavaTests.messages(markers));
	}

	/** @UI belongs on a public, concrete class. */
	@Test
	void scopeAnnotationNeedsPublicConcreteClass() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsRules");
		String ref = panel.getReferencePropName();
		JavaTests.link(panel, "jt.JavaTestsAbstract");
		IFile abstractClass = JavaTests.write("jt", "JavaTestsAbstract", JavaTests.uiClass("JavaTestsAbstract", "public abstract", ref));
		String messages = JavaTests.messages(JavaTests.build(abstractClass));
		assertTrue(messages.contains("cannot be abstract"), messages);

		JavaTests.link(panel, "jt.JavaTestsHidden");
		// With only "final" the class is package-private.
		IFile hiddenClass = JavaTests.write("jt", "JavaTestsHidden", JavaTests.uiClass("JavaTestsHidden", "final", ref));
		messages = JavaTests.messages(JavaTests.build(hiddenClass));
		assertTrue(messages.contains("must be public"), messages);
	}

	/** The panel must name the annotated class as its own, unless the annotation says refOnly. */
	@Test
	void panelOfAnotherClassIsABackReferenceProblemUnlessRefOnly() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsOwned");
		String ref = panel.getReferencePropName();
		// The panel owns JavaTestsOwner, while JavaTestsStranger claims the panel, so the marker
		// names the owning class.
		JavaTests.link(panel, "jt.JavaTestsOwner");
		IFile file = JavaTests.write("jt", "JavaTestsStranger", JavaTests.uiClass("JavaTestsStranger", "public", ref));
		List<IMarker> markers = JavaTests.build(file);
		String messages = JavaTests.messages(markers);
		assertTrue(messages.contains("back-reference") && messages.contains("jt.JavaTestsOwner"), messages);
		// on the line of the annotation (@UI is line 5 of the class)
		assertEquals(5, markers.get(0).getAttribute(IMarker.LINE_NUMBER, -1), messages);

		// The only `")` in the source ends the ref string, so @UI(ref = "r") becomes @UI(ref =
		// "r", refOnly = true).
		JavaTests.write("jt", "JavaTestsStranger", JavaTests.uiClass("JavaTestsStranger", "public", ref).replace("\")", "\", refOnly = true)"));
		assertEquals("[]", JavaTests.messages(JavaTests.build(file)));
	}

	/**
	 * The annotation's markers follow the panel with no touch of the class: the back-reference
	 * problem goes at the next build once the panel is linked to the class, and a "not found" comes
	 * at the next build once the panel is deleted.
	 */
	@Test
	void annotationMarkersFollowThePanelWithoutTouch() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsLinkedLate");
		JavaTests.link(panel, "jt.JavaTestsNotLate");
		IFile file = JavaTests.write("jt", "JavaTestsLate", JavaTests.uiClass("JavaTestsLate", "public", panel.getReferencePropName()));
		assertTrue(JavaTests.messages(JavaTests.build(file)).contains("back-reference"), JavaTests.messages(JavaTests.markers(file)));

		JavaTests.link(panel, "jt.JavaTestsLate");
		// The panel change reaches the markers only through a later build, so each poll builds
		// again.
		assertTrue(EditorProjects.eventually(() -> built(file).equals("[]")), () -> built(file));

		EditorProjects.model().getPanelModuleFolder().getDirectory().getFile("JavaTestsLinkedLate.iiziPanel").delete(true, null);
		assertTrue(EditorProjects.eventually(() -> built(file).contains("not found")), () -> built(file));
	}

	/**
	 * A module project whose sources are at its root (JDT's "Use project folder as root for sources
	 * and class files") gets the markers a project with src gets.
	 */
	@Test
	void projectFolderAsSourceRootGetsMarkers() throws Exception
	{
		// This releases the held build jobs; otherwise the new project never builds on its own.
		JavaTests.licensed();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("JavaTestsRoot");
		// The project is set up once. Later runs reuse it as it stands.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			// Both the source entry and the output location are the project folder itself.
			JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaRuntime.getDefaultJREContainerEntry(), JavaCore.newSourceEntry(project.getFullPath()) }, project.getFullPath(), null);
			ModuleNature.associateNature(project, new PluginDescriptor[0], null);
		}
		// The build starts only once the module model has finished loading.
		assertTrue(EditorProjects.eventually(() -> ProjectManager.getInstance().getModuleModel(project) != null && ProjectManager.getInstance().getModuleModel(project).hasCompletedLoading()));
		IFile file = project.getFile("JavaTestsRootUi.java");
		// The file has no package declaration because the project root is the source root. The ref
		// names a panel Missing that does not exist.
		ByteArrayInputStream source = new ByteArrayInputStream(("import com.galvedor.api.ui.UI;\n\n@UI(ref = \"JavaTestsRoot:/panel/Missing/dataContainer\")\npublic class JavaTestsRootUi\n{\n}\n").getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(source, true, false, null);
		} else {
			file.create(source, true, null);
		}
		// A pending auto-build finishes first so it does not run alongside the explicit build.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		String messages = JavaTests.messages(JavaTests.markers(file));
		assertTrue(messages.contains("not found"), messages);
	}

	/** The file's annotation marker messages after a build of the shared project. */
	private static String built(IFile file)
	{
		try {
			return JavaTests.messages(JavaTests.build(file));
		} catch (Exception e) {
			return e.toString();
		}
	}
}
