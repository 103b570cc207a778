/*
 * Drives the Java editor's hover and the content assist computer the way JDT calls them, against
 * classes written into the test project through JavaTests. Each test runs its SWT calls inside
 * EditorProjects.ui and carries the results out through AtomicReference holders, so the assertions
 * run afterwards on the test thread. After each test, EditorProjects.closeEditors is called.
 */
package com.zaltenex.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.zaltenex.ApplicationUI;
import com.zaltenex.java.assist.JavaCodeCompletion;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.panel.prop.mlist.EMLGroup;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.testsupport.EditorProjects;

/** The Java editor's hover over a panel reference and the zalteNex content assist, as JDT calls them. */
class JavaEditorInEclipse
{
	@AfterEach
	void close()
	{
		// JUnit runs this after every test, passed or failed, so an editor opened by one test is
		// handed to closeEditors before the next test starts.
		EditorProjects.closeEditors();
	}

	/** Hovering over the @UI reference of a built class shows the referenced panel; elsewhere the hover has nothing. */
	@Test
	void hoverOverPanelReferenceShowsThePanel() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsHovered");
		String ref = panel.getReferencePropName();
		JavaTests.link(panel, "jt.JavaTestsHover");
		String source = JavaTests.uiClass("JavaTestsHover", "public", ref);
		IFile file = JavaTests.write("jt", "JavaTestsHover", source);
		// The build must report no problems ("[]" is the printed empty list), so the hover acts on
		// a class whose @UI reference compiled.
		assertEquals("[]", JavaTests.messages(JavaTests.build(file)));
		IEditorPart editor = EditorProjects.open(file);

		// The hover results are produced inside the UI runnable, so they go through these holders
		// to be checked after it returns.
		AtomicReference<Object> onReference = new AtomicReference<>();
		AtomicReference<Object> onClassName = new AtomicReference<>();
		EditorProjects.ui(() -> {
			JavaEditorTextHover hover = new JavaEditorTextHover();
			hover.setEditor(editor);
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			// Each region has length zero. The first sits two characters into the first occurrence
			// of the reference name, inside the quoted @UI reference. The second sits two
			// characters into "class ", on the keyword, where no panel is referenced.
			onReference.set(hover.getHoverInfo2(viewer, new Region(source.indexOf(ref) + 2, 0)));
			onClassName.set(hover.getHoverInfo2(viewer, new Region(source.indexOf("class ") + 2, 0)));
		});
		// assertInstanceOf checks the type and returns the cast value. The panel found through the
		// hover's DesignerProp must be the very panel object created above, not an equal copy.
		DesignerProp designer = assertInstanceOf(DesignerProp.class, onReference.get());
		assertSame(panel, designer.getPropCnr());
		assertNull(onClassName.get());
	}

	/** The tooltip of a list group names its icon provider class with the prompt and the link on one row of its two columns. */
	@Test
	void tooltipShowsAComponentClassPromptAndLinkOnOneRow() throws Exception
	{
		EUIPanel panel = JavaTests.panel("JavaTestsTooltip");
		EMLGroup group = new EMLGroup(Atom.get("TooltipGroup"));
		EditorProjects.ui(() -> assertTrue(panel.getCompsCnr().addProp2(group)));
		JavaTests.write("jt", "JavaTestsIcons", "package jt;\n\npublic class JavaTestsIcons\n{\n}\n");
		EditorClassReference ref = JavaTests.link(group, "jt.JavaTestsIcons");
		// The class reference's type is polled because it may resolve only after a delay; on
		// timeout the message shows the reference's state.
		assertTrue(EditorProjects.eventually(() -> ref.getType() != null), JavaTests.state(ref));
		EditorProjects.ui(() -> {
			Shell shell = new Shell();
			try {
				// The two-column grid makes each prompt and its value share a row, which the
				// bounds check below relies on.
				shell.setLayout(new GridLayout(2, false));
				EventConnections.addTooltipInfo(ApplicationUI.getInstance(), shell, group);
				shell.pack();
				// The children come in creation order, so the control just before the Link is
				// taken as its prompt; after pack, equal y values mean the two are on the same
				// grid row.
				List<Control> cells = List.of(shell.getChildren());
				Link link = (Link) cells.stream().filter(c -> c instanceof Link).findFirst().orElseThrow();
				Control prompt = cells.get(cells.indexOf(link) - 1);
				assertEquals(prompt.getBounds().y, link.getBounds().y, "the prompt and the link of the class are on different rows");
			} finally {
				// Disposed in finally, so a failing assertion does not leave the shell open.
				shell.dispose();
			}
		});
	}

	/** The content assist computer runs on an opened Java editor without error and offers no proposals there. */
	@Test
	void contentAssistRunsOnJavaEditor() throws Exception
	{
		JavaTests.panel("JavaTestsHovered");
		// The empty class body is replaced by one holding a string literal; the caret offset
		// below, indexOf of the two quotes plus one, falls between those quotes.
		String source = JavaTests.uiClass("JavaTestsAssist", "public", "x").replace("{\n}", "{\n\tString s = \"\";\n}");
		IFile file = JavaTests.write("jt", "JavaTestsAssist", source);
		IEditorPart editor = EditorProjects.open(file);
		AtomicReference<List<ICompletionProposal>> proposals = new AtomicReference<>();
		JavaCodeCompletion completion = new JavaCodeCompletion();
		EditorProjects.ui(() -> {
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			// sessionStarted and sessionEnded bracket the single computation the way JDT brackets
			// an assist session; the progress monitor is passed as null.
			completion.sessionStarted();
			proposals.set(completion.computeCompletionProposals(new JavaContentAssistInvocationContext(viewer, source.indexOf("\"\"") + 1, editor), null));
			completion.sessionEnded();
		});
		assertNull(completion.getErrorMessage());
		assertEquals(List.of(), proposals.get());
	}
}
