/*
 * Checks which selections the link wizard's LinkData accepts, in a running workspace. It creates a
 * Greeter compilation unit in the TestcModule project if the file is absent. The unit and its
 * first method are linkable, while a plain text file is not. The unit adapts to a
 * JavaElementLinkAdapter, yet a LinkData built from it with an empty property array gets a non-OK
 * status from canLink.
 */
package com.zaltenex.link;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.GProp;
import com.zaltenex.link.java.JavaElementLinkAdapter;
import com.zaltenex.testsupport.ModuleProjectFixture;

/** What the link wizard accepts: Java classes link, plain files don't; a class alone has nothing to link. */
class LinkDataInEclipse
{
	@Test
	void javaClassIsLinkableButNeedsALinkSource() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IFile javaFile = project.getFile("src/Greeter.java");
		// Both files are created only when absent, so the test can rerun on a workspace left by an
		// earlier run.
		if (!javaFile.exists()) {
			javaFile.create(new ByteArrayInputStream("public class Greeter {\n\tpublic void greet() {\n\t}\n}\n".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		IFile textFile = project.getFile("notes.txt");
		if (!textFile.exists()) {
			textFile.create(new ByteArrayInputStream("notes".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		ICompilationUnit unit = (ICompilationUnit) JavaCore.create(javaFile);

		assertTrue(LinkData.isLinkable(new StructuredSelection(unit)));
		// The primary type resolves to Greeter, and getMethods()[0] is greet, the only method its
		// source declares.
		assertTrue(LinkData.isLinkable(new StructuredSelection(unit.findPrimaryType().getMethods()[0])));
		assertFalse(LinkData.isLinkable(new StructuredSelection(textFile)));
		assertInstanceOf(JavaElementLinkAdapter.class, LinkData.adaptLinkCapable(unit));

		// An empty GProp array gives the link no source, so canLink must refuse; the status text
		// becomes the assertion message.
		IStatus status = new LinkData(unit, new GProp<?>[0]).canLink();
		assertFalse(status.isOK(), status.toString());
	}
}
