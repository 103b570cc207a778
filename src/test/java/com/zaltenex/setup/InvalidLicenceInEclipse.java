package com.zaltenex.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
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
import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/**
 * Job 3: the refused licence as the editors meet it. The licence check keeps no refused licence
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
	}
}
