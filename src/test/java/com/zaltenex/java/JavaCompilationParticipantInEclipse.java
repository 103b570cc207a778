package com.zaltenex.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.testsupport.EditorProjects;

/**
 * Job 29: the compilation participant checks the @UI annotations of Java classes against the panels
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

		JavaTests.write("jt", "JavaTestsUi", JavaTests.uiClass("JavaTestsUi", "public", ref + "Missing"));
		markers = JavaTests.build(file);
		assertEquals(1, markers.size(), JavaTests.messages(markers));
		assertTrue(JavaTests.messages(markers).contains("not found"), JavaTests.messages(markers));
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
		JavaTests.link(panel, "jt.JavaTestsOwner");
		IFile file = JavaTests.write("jt", "JavaTestsStranger", JavaTests.uiClass("JavaTestsStranger", "public", ref));
		List<IMarker> markers = JavaTests.build(file);
		String messages = JavaTests.messages(markers);
		assertTrue(messages.contains("back-reference") && messages.contains("jt.JavaTestsOwner"), messages);
		// on the line of the annotation (@UI is line 5 of the class)
		assertEquals(5, markers.get(0).getAttribute(IMarker.LINE_NUMBER, -1), messages);

		JavaTests.write("jt", "JavaTestsStranger", JavaTests.uiClass("JavaTestsStranger", "public", ref).replace("\")", "\", refOnly = true)"));
		assertEquals("[]", JavaTests.messages(JavaTests.build(file)));
	}
}
