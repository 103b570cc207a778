package com.zaltenex.java;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.problem.AnnotationProblem;
import com.zaltenex.link.java.IJavaClassLinkEnabler;
import com.zaltenex.panel.NewPanelWizard;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/** Panels and Java classes of the Java integration tests, in the shared module project. */
final class JavaTests
{
	private JavaTests()
	{
	}

	/** The panel of that name (made with the new-panel wizard on first use), in the licensed plug-in. */
	static EUIPanel panel(String name) throws Exception
	{
		// The plug-in is licensed before the model is used, so the wizard and the builds work.
		licensed();
		ModuleModel model = EditorProjects.model();
		IFile file = model.getPanelModuleFolder().getDirectory().getFile(name + ".iiziPanel");
		if (!file.exists()) {
			assertTrue(EditorProjects.finish(NewPanelWizard::new, name), "new-panel wizard");
		}
		PropCnr data = EditorProjects.data(file);
		// The file's data is either the panel itself or a container holding it among its props.
		if (data instanceof EUIPanel panel) {
			return panel;
		}
		for (GProp<?> p : data.getProps()) {
			if (p instanceof EUIPanel panel) {
				return panel;
			}
		}
		throw new AssertionError("no panel in " + file + ": " + Arrays.toString(data.getProps()));
	}

	/**
	 * EditorProjects.licensed() and what Startup's success callback does besides: release the build
	 * jobs the startup job rescheduler holds (else the workspace never builds on its own).
	 */
	static void licensed() throws Exception
	{
		EditorProjects.licensed();
		// The method is looked up as declared and made accessible; invoke(null) requires it to be
		// static.
		java.lang.reflect.Method stop = Class.forName("com.zaltenex.StartupJobRescheduler").getDeclaredMethod("stop");
		stop.setAccessible(true);
		stop.invoke(null);
	}

	/** Sets the panel's (or VirtualSpace's) Java class (its class reference added if missing, then its value set, as the property sheet does). */
	static EditorClassReference link(IJavaClassLinkEnabler panel, String className)
	{
		AtomicReference<EditorClassReference> result = new AtomicReference<>();
		EditorProjects.ui(() -> {
			EditorClassReference ref = panel.getClassReference(null, true);
			// A reference with no parent is not yet in the panel. It gets the required interface
			// and annotation before it is added.
			if (ref.getParent() == null) {
				ref.setRequiredInterface(panel.getClassReferenceImplementsInterface(null));
				ref.setRequiredClassAnnotation(panel.getClassReferenceRequiredAnnotation(null));
				((PropCnr) panel).addProp2(ref);
			}
			// The value is set after the reference is in the panel, as the property sheet does.
			ref.setPropValue(className);
			result.set(ref);
		});
		return result.get();
	}

	/** A class of package "jt" in the shared project's src, annotated {@code @UI(ref = panelRef)}. */
	static String uiClass(String name, String modifiers, String panelRef)
	{
		return "package jt;\n\nimport com.galvedor.api.ui.UI;\n\n@UI(ref = \"" + panelRef + "\")\n" + modifiers + " class " + name + "\n{\n}\n";
	}

	/** Writes the Java file src/pkg/name.java of the shared project (created or replaced). */
	static IFile write(String pkg, String name, String source) throws CoreException
	{
		IFolder folder = EditorProjects.project().getFolder("src/" + pkg);
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		IFile file = folder.getFile(name + ".java");
		ByteArrayInputStream in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			// The replaced contents are not kept in local history.
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}

	/** Deletes src/pkg/name.java of the shared project (left by an earlier run), if there. */
	static void delete(String pkg, String name) throws CoreException
	{
		IFile file = EditorProjects.project().getFile("src/" + pkg + "/" + name + ".java");
		if (file.exists()) {
			file.delete(true, null);
		}
	}

	/** Builds the shared project (incrementally, as after a save) and returns the file's annotation problem markers. */
	static List<IMarker> build(IFile file) throws Exception
	{
		// The first join waits for a pending auto-build. The second waits for any auto-build this
		// build scheduled.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		EditorProjects.project().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		return markers(file);
	}

	static List<IMarker> markers(IFile file) throws CoreException
	{
		// Only markers of exactly this type on the file itself count, not subtypes and not
		// children.
		return Arrays.asList(file.findMarkers(AnnotationProblem.MARKER_TYPE, false, IResource.DEPTH_ZERO));
	}

	/** The state of the reference's link to its class, for failure messages. */
	static String state(EditorClassReference ref)
	{
		JavaClass jc = ref.getReference();
		return "panel class " + ref.getString() + ", link " + (jc == null ? "none" : jc.getClassName() + " in " + jc.getJavaSource().getType() + " source, resolved " + jc.isResolved());
	}

	/** The messages of the markers, for assertions. */
	static String messages(List<IMarker> markers)
	{
		// A marker without a message shows as "?".
		return markers.stream().map(m -> m.getAttribute(IMarker.MESSAGE, "?")).toList().toString();
	}
}
