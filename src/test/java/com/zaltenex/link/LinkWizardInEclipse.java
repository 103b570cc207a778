package com.zaltenex.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.GProp;
import com.zaltenex.Activator;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.setup.UserActions;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.zaltenex.vs.prop.EditorVirtualSpace;

/**
 * Job 30: a VirtualSpace dropped on a Java class links them through the link wizard: its pages are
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
		if (!javaFile.exists()) {
			javaFile.create(new ByteArrayInputStream("public class SetupLinked {\n}\n".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		ICompilationUnit unit = (ICompilationUnit) JavaCore.create(javaFile);
		assertTrue(EditorProjects.finish(NewVirtualSpaceWizard::new, "SetupLinkedVS"));
		IFile vsFile = model.getModuleFolder(Folder.VIRTUAL_SPACE.folderName).getDirectory().getFile("SetupLinkedVS.iiziVS");
		EditorVirtualSpace vs = assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(vsFile));
		LinkData data = new LinkData(unit, new GProp<?>[] { vs });
		assertTrue(data.canLink().isOK(), data.canLink().toString());

		CompletableFuture<PasteFeedback> linked = new CompletableFuture<>();
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
			try {
				linked.complete(data.doLink(true, Activator.getSomeShell(), true));
			} catch (Throwable t) {
				linked.completeExceptionally(t);
			}
		});
		Shell shell = UserActions.waitForShell("Link wizard", 20_000);
		assertNotNull(shell, "the link wizard did not open");
		WizardDialog dialog = UserActions.ui(() -> (WizardDialog) shell.getData());
		assertInstanceOf(LinkOperationsPage.class, UserActions.ui(dialog::getCurrentPage));
		String summary = UserActions.texts(shell);
		for (int i = 0; i < 10 && !UserActions.ui(() -> UserActions.button(shell, "Finish").isEnabled()); i++) {
			UserActions.press(shell, "Next >");
			Thread.sleep(300);
		}
		UserActions.press(shell, "Finish");
		assertTrue(UserActions.waitClosed(shell, 20_000), () -> "Finish did not close the wizard: " + UserActions.texts(shell));
		assertSame(PasteFeedback.OK_LINK_WITH_TARGET, linked.get(10, TimeUnit.SECONDS), summary);
		EditorVirtualSpace linkedVS = assertInstanceOf(EditorVirtualSpace.class, EditorProjects.data(vsFile));
		assertNotNull(linkedVS.getClassReference(), "no class reference set");
		assertEquals("SetupLinked", linkedVS.getClassReference().getString());
		// the class got the VirtualSpace annotation naming the VirtualSpace, after its import
		String source = new String(javaFile.getContents().readAllBytes(), StandardCharsets.UTF_8);
		int annotation = source.indexOf("@VS(ref = \"");
		assertTrue(annotation > source.indexOf("import com.galvedor.api.vs.VS;") && source.indexOf("import ") >= 0, source);
		assertTrue(annotation < source.indexOf("public class SetupLinked"), source);
		// the user saves what the link changed (else the workbench asks at close)
		EditorProjects.ui(() -> assertTrue(org.eclipse.ui.PlatformUI.getWorkbench().saveAllEditors(false)));
	}
}
