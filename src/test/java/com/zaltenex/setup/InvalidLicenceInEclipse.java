package com.zaltenex.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.license.LicenseException;
import com.zaltenex.Activator;
import com.zaltenex.Startup;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.font.FontFacesEditor;
import com.zaltenex.font.NewFontFacesWizard;
import com.zaltenex.panel.NewPanelWizard;
import com.zaltenex.project.NewModuleProjectWizardStartup;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/**
 * The refused licence as the editors meet it. The licence check keeps no refused licence
 * system; Startup then disables the functions and reports the licence error to the editors
 * (PropEditorPart.invalidLicense, called here with Startup's reason, as Startup's own call ends in a
 * native message box a test cannot close): an editor waiting for the start shows the reason, and no
 * editor opens afterwards. The state is put back for the other tests.
 */
class InvalidLicenceInEclipse
{
	@AfterEach
	void restore()
	{
		EditorProjects.closeEditors();
		PropEditorPart.invalidLicense(null);
		Activator.setEnabled(true);
	}

	@Test
	void refusedLicenceStopsTheEditors() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		IFile file = model.getStyleModuleFolder().getDirectory().getFile("SetupRefusedFaces.iiziStyle");
		if (!file.exists()) {
			assertTrue(EditorProjects.finish(NewFontFacesWizard::new, "SetupRefusedFaces"));
		}
		EditorProjects.closeEditors();
		IEditorPart waiting = EditorProjects.open(file);
		assertInstanceOf(FontFacesEditor.class, waiting);
		boolean postponed = Startup.isStartingUp();

		LicenseException reason = new LicenseException("Failed loading IIZI license system");
		Activator.setEnabled(false);
		PropEditorPart.invalidLicense(reason);
		if (postponed) {
			assertTrue(((PropEditorPart) waiting).hasInitError(), "the waiting editor did not take the licence error");
			String shown = UserActions.texts((Composite) UserActions.ui(() -> ((Composite) ((org.eclipse.ui.part.WorkbenchPart) waiting).getSite().getShell())));
			assertTrue(shown.contains("Failed loading IIZI license system"), shown);
		}
		EditorProjects.closeEditors();
		IEditorPart refused = EditorProjects.open(file);
		assertFalse(refused instanceof PropEditorPart, "a zalteNex editor opened with the licence refused: " + refused);
		assertEquals(reason, PropEditorPart.getLicenseException());

		// Startup's start-up never ends after the refusal: File > New > Module Project (quick start)
		// and > Panel tell that the functions are disabled and close without finishing.
		java.lang.reflect.Field startingUp = Startup.class.getDeclaredField("startingUp");
		startingUp.setAccessible(true);
		boolean was = startingUp.getBoolean(null);
		startingUp.setBoolean(null, true);
		try {
			for (Supplier<IWizard> create : List.<Supplier<IWizard>>of(NewModuleProjectWizardStartup::new, NewPanelWizard::new)) {
				boolean[] opening = { false }, boxShown = { false };
				Shell shell = UserActions.ui(() -> {
					Display display = Display.getCurrent();
					// runs only inside a message box's own event loop while the wizard is made and opens: the user presses Escape
					display.timerExec(500, new Runnable() {
						@Override
						public void run()
						{
							if (opening[0]) {
								boxShown[0] = true;
								Event key = new Event();
								key.type = SWT.KeyDown;
								key.keyCode = key.character = SWT.ESC;
								display.post(key);
								key.type = SWT.KeyUp;
								display.post(key);
								display.timerExec(500, this);
							}
						}
					});
					opening[0] = true;
					WizardDialog dialog = new WizardDialog(EditorProjects.page().getWorkbenchWindow().getShell(), create.get());
					dialog.setBlockOnOpen(false);
					dialog.open();
					opening[0] = false;
					return dialog.getShell();
				});
				assertTrue(boxShown[0], "no message box told that the functions are disabled");
				assertTrue(EditorProjects.eventually(() -> shell == null || UserActions.ui(shell::isDisposed)), "the wizard stayed open");
			}
		} finally {
			startingUp.setBoolean(null, was);
		}
	}

}
