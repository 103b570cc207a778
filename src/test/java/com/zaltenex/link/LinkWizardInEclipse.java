/*
 * Drives the link wizard the way a drop does. Each test makes a LinkData from a Java element or a
 * panel target plus the dragged props, and hands it to link. link starts doLink on the display
 * thread, waits for the "Link wizard" shell and presses Next or the chosen radio button until
 * Finish is enabled, then checks the PasteFeedback. The tests then read the model back through
 * EditorProjects.data and the Java sources through the file contents, saving all editors first so
 * the files hold the edits. builtErrors builds once and collects error markers; assertBuildsClean
 * checks a single build, and assertBuildsCleanAtLast retries through EditorProjects.eventually.
 */
package com.zaltenex.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.jupiter.api.Test;

import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSParticipantReference;
import com.zaltenex.Activator;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.vs.LopAssignVirtualSpace;
import com.zaltenex.navigator.CommonNavigatorEx;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.panel.prop.EUIMenuItem;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.panel.prop.EUIText;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.setup.UserActions;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.vs.NewVSComponentWizard;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.zaltenex.vs.VirtualSpaceEditor;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVirtualSpace;

/**
 * A VirtualSpace dropped on a Java class links them through the link wizard: its pages are
 * gone through as a user does and Finish sets the class as the VirtualSpace's class.
 */
class LinkWizardInEclipse
{
	@Test
	void linkWizardLinksAVirtualSpaceToAJavaClass() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile javaFile = model.getProject().getFile("src/SetupLinked.java");
		// The class is created only when absent, so a file left by an earlier run is reused as it
		// stands.
		if (!javaFile.exists()) {
			javaFile.create(new ByteArrayInputStream("public class SetupLinked {\n}\n".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		ICompilationUnit unit = (ICompilationUnit) JavaCore.create(javaFile);
		assertTrue(EditorProjects.finish(NewVirtualSpaceWizard::new, "SetupLinkedVS"));
		IFile vsFile = model.getModuleFolder(Folder.VIRTUAL_SPACE.folderName).getDirectory().getFile("SetupLinkedVS.iiziVS");
		EditorVirtualSpace vs = assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(vsFile));
		// A null choice makes link press only Next until Finish is enabled.
		link(new LinkData(unit, new GProp<?>[] { vs }), null);
		// The VirtualSpace is read again from the file's data, so the check sees it as it stands
		// after Finish.
		EditorVirtualSpace linkedVS = assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(vsFile));
		assertNotNull(linkedVS.getClassReference(), "no class reference set");
		assertEquals("SetupLinked", linkedVS.getClassReference().getString());
		// the class got the VirtualSpace annotation naming the VirtualSpace, after its import
		String source = new String(javaFile.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// The @VS annotation must come after its import and before the class declaration.
		int annotation = source.indexOf("@VS(ref = \"");
		assertTrue(annotation > source.indexOf("import com.galvedor.api.vs.VS;") && source.indexOf("import ") >= 0, source);
		assertTrue(annotation < source.indexOf("public class SetupLinked"), source);
		// A re-link to another class changes the VirtualSpace's class
		IFile otherFile = model.getProject().getFile("src/SetupRelinked.java");
		if (!otherFile.exists()) {
			otherFile.create(new ByteArrayInputStream("public class SetupRelinked {\n}\n".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		// The re-link targets the second class with the VirtualSpace as read after the first link.
		link(new LinkData(JavaCore.create(otherFile), new GProp<?>[] { linkedVS }), null);
		assertEquals("SetupRelinked", assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(vsFile)).getClassReference().getString());
		// the user saves what the link changed (else the workbench asks at close)
		EditorProjects.ui(() -> assertTrue(org.eclipse.ui.PlatformUI.getWorkbench().saveAllEditors(false)));
		// Once the link moves to the other class and is saved, the first class carries no @VS
		// annotation at all.
		assertFalse(new String(javaFile.getContents().readAllBytes(), StandardCharsets.UTF_8).contains("@VS"));
		assertBuildsClean(model, javaFile, otherFile);
		// The linked class whose annotation names another VirtualSpace is linked again: the
		// annotation is made to name this one
		otherFile.setContents(new ByteArrayInputStream("import com.galvedor.api.vs.VS;\n\n@VS(ref = \"OtherVS\")\npublic class SetupRelinked {\n}\n"
				.getBytes(StandardCharsets.UTF_8)), true, false, null);
		EditorVirtualSpace relinkedVS = assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(vsFile));
		link(new LinkData(JavaCore.create(otherFile), new GProp<?>[] { relinkedVS }), null);
		EditorProjects.ui(() -> assertTrue(org.eclipse.ui.PlatformUI.getWorkbench().saveAllEditors(false)));
		String backReferenced = new String(otherFile.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// The annotation must name this VirtualSpace's reference name, and no trace of "OtherVS"
		// may remain.
		assertTrue(backReferenced.contains("@VS(ref = \"" + relinkedVS.getReferencePropName() + "\")") && !backReferenced.contains("OtherVS"), backReferenced);
	}

	/**
	 * A VSAction dropped on a Java method (shown in the explorer as the file's child) is
	 * linked with the OnVSAction event: the class compiles against the runtime library and the
	 * action names the method. A VSField dropped on a panel's Components makes a text component
	 * referencing the field.
	 */
	@Test
	void linkWizardLinksAnActionToAMethodAndAFieldToAPanel() throws Exception
	{
		EditorProjects.licensed();
		// The explorer view is shown and must bind JDT's Java content, which is what lists methods
		// as children of the file.
		assertTrue(UserActions.ui(() -> ((CommonNavigator)EditorProjects.page().showView(CommonNavigatorEx.ID))
				.getNavigatorContentService().isVisible("org.eclipse.jdt.java.ui.javaContent")), "the explorer binds no Java content");
		ModuleModel model = EditorProjects.model();
		IFile javaFile = model.getProject().getFile("src/LinkedActions.java");
		// Unlike the first test, the class is always deleted and recreated, so it starts with
		// exactly the single save method.
		if (javaFile.exists()) {
			javaFile.delete(true, null);
		}
		javaFile.create(new ByteArrayInputStream(("import com.galvedor.api.vs.VSActionEvent;\n\npublic class LinkedActions\n{\n"
				+ "\tpublic void save(VSActionEvent event)\n\t{\n\t}\n}\n").getBytes(StandardCharsets.UTF_8)), true, null);
		IFile vsFile = model.getModuleFolder(Folder.VIRTUAL_SPACE.folderName).getDirectory().getFile("LinkedActionsVS.iiziVS");
		if (vsFile.exists()) {
			vsFile.delete(true, null);
		}
		assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "LinkedActionsVS"));
		VirtualSpaceEditor editor = (VirtualSpaceEditor)EditorProjects.open(vsFile);
		EditorVirtualSpace vs = assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(vsFile));
		// The action "save" and the String field "name" are made through their wizards against the
		// open VirtualSpace editor.
		assertTrue(EditorProjects.finish(() -> NewVSComponentWizard.newVSActionWizard(vs, editor), "save"));
		assertTrue(EditorProjects.finish(() -> NewVSComponentWizard.newVSFieldWizard(vs, Value.Type.String, false, false, true, editor), "name"));
		EditorVSAction action = vs.getProps(EditorVSAction.class)[0];
		// "QVSActionEvent;" is JDT's unresolved signature for a parameter written as VSActionEvent
		// in source, which is how getMethod matches it.
		IMethod method = ((ICompilationUnit)JavaCore.create(javaFile)).findPrimaryType().getMethod("save", new String[] { "QVSActionEvent;" });
		// The choice "OnVSAction" is the label of the radio button link presses on pages where it
		// shows.
		link(new LinkData(method, new GProp<?>[] { action }), "OnVSAction");
		EditorMethodReference named = assertInstanceOf(EditorMethodReference.class, action.getProp(AnnotationType.OnVSAction.getEventAtom()));
		assertEquals("save", named.getString());
		EditorProjects.ui(() -> assertTrue(org.eclipse.ui.PlatformUI.getWorkbench().saveAllEditors(false)));
		String source = new String(javaFile.getContents().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(source.contains("@OnVSAction(name = \"save\")") && source.contains("@VS(ref = \""), source);
		// The auto-build is joined before the explicit incremental build, so the markers read come
		// from a finished build. Only problem markers of this file (depth zero, no marker
		// subtypes) are read, and warnings pass.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		model.getProject().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		for (IMarker problem : javaFile.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, false, IResource.DEPTH_ZERO)) {
			assertTrue(problem.getAttribute(IMarker.SEVERITY, 0) < IMarker.SEVERITY_ERROR, problem.getAttribute(IMarker.MESSAGE, "?") + "\n" + source);
		}

		// Re-linking the action to another method moves the link; a method of another
		// class is refused with the operation's own message
		IMethod store = method.getDeclaringType().createMethod("public void store(VSActionEvent event)\n{\n}\n", null, false, null);
		link(new LinkData(store, new GProp<?>[] { action }), "OnVSAction");
		assertEquals("store", ((EditorMethodReference)action.getProp(AnnotationType.OnVSAction.getEventAtom())).getString());
		EditorProjects.ui(() -> assertTrue(org.eclipse.ui.PlatformUI.getWorkbench().saveAllEditors(false)));
		String relinked = new String(javaFile.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// Exactly one @OnVSAction may remain, and it must come after "void save", which puts it on
		// store.
		assertTrue(relinked.indexOf("@OnVSAction") == relinked.lastIndexOf("@OnVSAction") && relinked.indexOf("@OnVSAction") > relinked.indexOf("void save"), relinked);
		assertBuildsClean(model, javaFile);
		IFile otherFile = model.getProject().getFile("src/OtherActions.java");
		if (!otherFile.exists()) {
			otherFile.create(new ByteArrayInputStream("public class OtherActions {\n\tpublic void other() {\n\t}\n}\n".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		// canLink is called directly, without the wizard, for the first method of a class other
		// than the linked one.
		IStatus wrong = new LinkData(((ICompilationUnit)JavaCore.create(otherFile)).findPrimaryType().getMethods()[0], new GProp<?>[] { action }).canLink();
		assertEquals("Class LinkedActions is linked, cannot link method in OtherActions", wrong.getMessage());

		EditorVSField field = vs.getProps(EditorVSField.class)[0];
		IFile panelFile = model.getPanelModuleFolder().getDirectory().getFile("LinkedFieldPanel.iiziPanel");
		if (panelFile.exists()) {
			panelFile.delete(true, null);
		}
		EUIPanel panel = assertInstanceOf(EUIPanel.class, EditorProjects.data(EditorProjects.panel(model, "LinkedFieldPanel")));
		// The choice "Text" makes the dropped field into a text component in the panel's component
		// list.
		link(new LinkData(panel.getCompsCnr(), new GProp<?>[] { field }), "Text");
		GProp<?>[] made = panel.getCompsCnr().getProps();
		assertEquals(1, made.length, java.util.Arrays.toString(made));
		assertEquals("name", assertInstanceOf(EUIText.class, made[0]).getString(Atom.VSFIELD));
		// The made text, and a plain text and button the field and the action are linked
		// onto, hold the reference classes of vsField and action, which "already linked" looks for
		assertInstanceOf(VSFieldReference.class, ((EUIText)made[0]).getProp(Atom.VSFIELD), "the made text's field");
		EUIText text = new EUIText(Atom.get("PlainText"));
		EUIButton button = new EUIButton(Atom.get("SaveButton"));
		// The single & runs both addProp2 calls even when the first returns false.
		EditorProjects.ui(() -> assertTrue(panel.getCompsCnr().addProp2(text) & panel.getCompsCnr().addProp2(button)));
		link(new LinkData(text, new GProp<?>[] { field }), null);
		assertInstanceOf(VSFieldReference.class, text.getProp(Atom.VSFIELD), "the linked text's field");
		link(new LinkData(button, new GProp<?>[] { action }), null);
		assertInstanceOf(VSActionReference.class, button.getProp(Atom.ACTION), "the linked button's action");

		// The action made into a menu item of a context menu: the text prompt typed, the item
		// refers to the action
		EUIContextMenu menu = new EUIContextMenu(Atom.get("SaveMenu"));
		EditorProjects.ui(() -> assertTrue(panel.getCompsCnr().addProp2(menu)));
		// canLink is computed a second time only to build the failure message.
		assertTrue(new LinkData(menu.getCompsCnr(), new GProp<?>[] { action }).canLink().isOK(), new LinkData(menu.getCompsCnr(), new GProp<?>[] { action }).canLink().toString());
		CompletableFuture<PasteFeedback> menuLinked = new CompletableFuture<>();
		// doLink runs asynchronously on the display thread, so this thread stays free to drive the
		// wizard it opens; any Throwable is passed to the future, and get rethrows it.
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
			try {
				menuLinked.complete(new LinkData(menu.getCompsCnr(), new GProp<?>[] { action }).doLink(true, Activator.getSomeShell(), true));
			} catch (Throwable t) {
				menuLinked.completeExceptionally(t);
			}
		});
		Shell shell = UserActions.waitForShell("Link wizard", 20_000);
		assertNotNull(shell, "the link wizard did not open");
		// Up to ten rounds. While a visible styled text (the text prompt) shows, "Save" is typed
		// into it; otherwise Next is pressed. The 300 ms pause gives the page time to update
		// before Finish is checked again.
		for (int i = 0; i < 10 && !UserActions.ui(() -> UserActions.button(shell, "Finish").isEnabled()); i++) {
			StyledText prompt = UserActions.ui(() -> styledText(shell));
			if (prompt != null) {
				EditorProjects.ui(() -> prompt.setText("Save"));
			} else {
				UserActions.press(shell, "Next >");
			}
			Thread.sleep(300);
		}
		UserActions.press(shell, "Finish");
		assertTrue(UserActions.waitClosed(shell, 20_000), () -> "Finish did not close the wizard: " + UserActions.texts(shell));
		// The link's feedback is awaited for at most ten seconds after the wizard closes.
		assertSame(PasteFeedback.OK_LINK_WITH_TARGET, menuLinked.get(10, TimeUnit.SECONDS));
		EUIMenuItem item = assertInstanceOf(EUIMenuItem.class, menu.getCompsCnr().getProps()[0]);
		assertInstanceOf(VSActionReference.class, item.getProp(Atom.ACTION), "the made menu item's action");
		assertEquals("save", item.getString(Atom.ACTION));

		// The panel assigned to another VirtualSpace: the first one no longer lists it as
		// participant
		IFile otherVSFile = model.getModuleFolder(Folder.VIRTUAL_SPACE.folderName).getDirectory().getFile("LinkedOtherVS.iiziVS");
		if (otherVSFile.exists()) {
			otherVSFile.delete(true, null);
		}
		assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "LinkedOtherVS"));
		EditorVirtualSpace otherVS = assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(otherVSFile));
		// Before the assignment the panel is listed exactly once in the first VirtualSpace.
		assertEquals(1, participations(vs, panel), "the panel in the first VirtualSpace");
		// The assignment runs on the UI thread inside a ComplexOperation named "Assign", with no
		// undo context given.
		EditorProjects.ui(() -> new LopAssignVirtualSpace(panel, otherVS).executeOperation(new ComplexOperation("Assign", null, null)));
		assertEquals(1, participations(otherVS, panel), "the panel in the other VirtualSpace");
		assertEquals(0, participations(vs, panel), "the panel left in the first VirtualSpace");
		EditorProjects.ui(() -> assertTrue(org.eclipse.ui.PlatformUI.getWorkbench().saveAllEditors(false)));
	}

	/** The first styled text (such as a text prompt editor) under the composite, or null. */
	private static StyledText styledText(org.eclipse.swt.widgets.Composite parent)
	{
		// A depth-first search that returns the first visible StyledText. A composite is searched
		// once to test it and again to return the result.
		for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof StyledText t && t.isVisible()) {
				return t;
			} else if (c instanceof org.eclipse.swt.widgets.Composite cc && styledText(cc) != null) {
				return styledText(cc);
			}
		}
		return null;
	}

	/** How many entries of the VirtualSpace's participants name the panel. */
	private static long participations(EditorVirtualSpace vs, EUIPanel panel)
	{
		// Only participant references are counted; an entry counts when its reference equals the
		// panel's reference name.
		return java.util.Arrays.stream(vs.getParticipantsHolder().getProps())
				.filter(p -> p instanceof VSParticipantReference r && panel.getReferencePropName().equals(r.getReference())).count();
	}

	/**
	 * Classes that carry their annotations already, built with the back-reference errors
	 * of a panel, a VirtualSpace and an action linked to nothing yet, build clean after the first
	 * links made with the wizard, no file touched.
	 */
	@Test
	void firstLinksOfAnnotatedClassesLeaveNoBackReferenceErrors() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile vsFile = model.getModuleFolder(Folder.VIRTUAL_SPACE.folderName).getDirectory().getFile("FirstLinkVS.iiziVS");
		if (vsFile.exists()) {
			vsFile.delete(true, null);
		}
		assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "FirstLinkVS"));
		VirtualSpaceEditor editor = (VirtualSpaceEditor)EditorProjects.open(vsFile);
		EditorVirtualSpace vs = assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(vsFile));
		assertTrue(EditorProjects.finish(() -> NewVSComponentWizard.newVSActionWizard(vs, editor), "save"));
		EUIPanel panel = assertInstanceOf(EUIPanel.class, EditorProjects.data(EditorProjects.panel(model, "FirstLinkPanel")));
		IFile uiFile = model.getProject().getFile("src/FirstLinkUi.java");
		IFile vsClass = model.getProject().getFile("src/FirstLinkActions.java");
		// Both classes are deleted and recreated, so every run starts from the sources below.
		for (IFile file : new IFile[] { uiFile, vsClass }) {
			if (file.exists()) {
				file.delete(true, null);
			}
		}
		// The UI class already names the panel in @UI before any link exists.
		uiFile.create(new ByteArrayInputStream(("import com.galvedor.api.ui.UI;\n\n@UI(ref = \"" + panel.getReferencePropName() + "\")\npublic class FirstLinkUi\n{\n}\n")
				.getBytes(StandardCharsets.UTF_8)), true, null);
		vsClass.create(new ByteArrayInputStream(("import com.galvedor.api.vs.OnVSAction;\nimport com.galvedor.api.vs.VS;\nimport com.galvedor.api.vs.VSActionEvent;\n\n@VS(ref = \""
				+ vs.getReferencePropName() + "\")\npublic class FirstLinkActions\n{\n\t@OnVSAction(name = \"save\")\n\tpublic void save(VSActionEvent event)\n\t{\n\t}\n}\n")
				.getBytes(StandardCharsets.UTF_8)), true, null);
		// Before any link, the build must report the @UI and @VS annotation errors and the
		// unsupported VSAction annotation error.
		String before = builtErrors(model, uiFile, vsClass).toString();
		assertTrue(before.contains("FirstLinkUi.java: Annotation '@UI'") && before.contains("FirstLinkActions.java: Annotation '@VS'")
				&& before.contains("Unsupported VSAction annotation"), before);

		link(new LinkData(JavaCore.create(uiFile), new GProp<?>[] { panel }), null);
		assertBuildsCleanAtLast(model, uiFile);
		link(new LinkData(JavaCore.create(vsClass), new GProp<?>[] { vs }), null);
		java.util.List<String> left = new java.util.ArrayList<>();
		// After the VirtualSpace link, only the action's error may remain. The list is refilled on
		// every try, so the failure message shows the last try.
		assertTrue(EditorProjects.eventually(() -> {
			left.clear();
			left.addAll(builtErrors(model, vsClass));
			return left.size() == 1 && left.get(0).contains("Unsupported VSAction annotation");
		}), left::toString);
		IMethod save = ((ICompilationUnit)JavaCore.create(vsClass)).findPrimaryType().getMethod("save", new String[] { "QVSActionEvent;" });
		// Linking the action to save with the OnVSAction choice is expected to clear the last
		// error.
		link(new LinkData(save, new GProp<?>[] { vs.getProps(EditorVSAction.class)[0] }), "OnVSAction");
		assertBuildsCleanAtLast(model, vsClass);
		EditorProjects.ui(() -> assertTrue(org.eclipse.ui.PlatformUI.getWorkbench().saveAllEditors(false)));
	}

	/**
	 * Builds the project, as a user does again and again, until no file has an error marker
	 * (annotation problems included); fails with the errors left after ten seconds.
	 */
	private static void assertBuildsCleanAtLast(ModuleModel model, IFile... files) throws Exception
	{
		// The list is refilled on every try, and the message supplier reports the errors of the
		// last try.
		java.util.List<String> errors = new java.util.ArrayList<>();
		assertTrue(EditorProjects.eventually(() -> {
			errors.clear();
			errors.addAll(builtErrors(model, files));
			return errors.isEmpty();
		}), errors::toString);
	}

	/** Builds the project once and gives the files' error markers (annotation problems included) as "file: message". */
	private static java.util.List<String> builtErrors(ModuleModel model, IFile... files)
	{
		java.util.List<String> errors = new java.util.ArrayList<>();
		try {
			// The auto-build is joined first, so the explicit build does not run alongside it.
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			model.getProject().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			for (IFile file : files) {
				// Passing true includes subtypes of the Java problem marker; depth zero reads only
				// the file itself.
				for (IMarker problem : file.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_ZERO)) {
					// A marker without a severity counts as 0 and is skipped; only error severity
					// or above is collected.
					if (problem.getAttribute(IMarker.SEVERITY, 0) >= IMarker.SEVERITY_ERROR) {
						errors.add(file.getName() + ": " + problem.getAttribute(IMarker.MESSAGE, "?"));
					}
				}
			}
		} catch (Exception e) {
			errors.add(e.toString());
		}
		return errors;
	}

	/** Builds the project and fails on an error marker (annotation problems included) of the files. */
	private static void assertBuildsClean(ModuleModel model, IFile... files) throws Exception
	{
		java.util.List<String> errors = builtErrors(model, files);
		assertTrue(errors.isEmpty(), errors.toString());
	}

	/**
	 * Runs the link wizard on the data as the drop does and goes through its pages as a user does
	 * (choosing the radio button of that label where one shows) until Finish.
	 */
	private static void link(LinkData data, String choice) throws Exception
	{
		// The link must be possible before the wizard is run; the second canLink call only builds
		// the failure message.
		assertTrue(data.canLink().isOK(), data.canLink().toString());
		CompletableFuture<PasteFeedback> linked = new CompletableFuture<>();
		// doLink runs asynchronously on the display thread, so this thread can find and press the
		// wizard's buttons while it is open; a Throwable is passed to the future, and get rethrows
		// it.
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
			try {
				linked.complete(data.doLink(true, Activator.getSomeShell(), true));
			} catch (Throwable t) {
				linked.completeExceptionally(t);
			}
		});
		Shell shell = UserActions.waitForShell("Link wizard", 20_000);
		assertNotNull(shell, "the link wizard did not open");
		// The shell's data is its WizardDialog, whose first page must be the link operations page.
		WizardDialog dialog = UserActions.ui(() -> (WizardDialog) shell.getData());
		assertInstanceOf(LinkOperationsPage.class, UserActions.ui(dialog::getCurrentPage));
		// The first page's texts are kept as the message in case the feedback at the end is not
		// the expected one.
		String summary = UserActions.texts(shell);
		// Up to ten rounds. The choice's button is pressed only while it is visible and not yet
		// selected; once it is selected, later rounds press Next. A null choice always presses
		// Next.
		for (int i = 0; i < 10 && !UserActions.ui(() -> UserActions.button(shell, "Finish").isEnabled()); i++) {
			Button chosen = choice == null ? null : UserActions.ui(() -> UserActions.button(shell, choice));
			if (chosen != null && UserActions.ui(() -> chosen.isVisible() && !chosen.getSelection())) {
				UserActions.press(shell, choice);
			} else {
				UserActions.press(shell, "Next >");
			}
			Thread.sleep(300);
		}
		// Finish is pressed even when the loop ended without enabling it; waitClosed then fails
		// with the shell's texts.
		UserActions.press(shell, "Finish");
		assertTrue(UserActions.waitClosed(shell, 20_000), () -> "Finish did not close the wizard: " + UserActions.texts(shell));
		// The link must end with OK_LINK_WITH_TARGET within ten seconds of the wizard closing.
		assertSame(PasteFeedback.OK_LINK_WITH_TARGET, linked.get(10, TimeUnit.SECONDS), summary);
	}
}
