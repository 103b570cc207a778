/*
 * Enables the PWA settings page of the shared module project, checks that OK writes .iiziPWA with
 * the PWA designer, then disables it through a confirmation and checks that OK deletes the file.
 * This follows the same order as the push page test: the file is absent first and deleted at the
 * end, so later tests on the shared project see no .iiziPWA.
 */
package com.zaltenex.pwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

import com.zaltenex.Activator;
import com.zaltenex.pwa.prop.EditorPWAProps;
import com.zaltenex.testsupport.ModuleProjectFixture;

/** The PWA settings page of a module project. */
class PWAPropertyPageInEclipse
{
	/** Enabling PWA and pressing OK writes .iiziPWA; disabling (confirmed) and OK deletes it. */
	@Test
	void enablingWritesAndDisablingDeletesSettings() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IFile file = project.getFile(".iiziPWA");
		// The shared project must not yet carry PWA settings; a run that left them would fail
		// here.
		assertFalse(file.exists());
		PWAPropertyPage page = new PWAPropertyPage();
		PreferenceDialog dialog = ModuleProjectFixture.showPage(page, project);
		try {
			Button enable = ModuleProjectFixture.field(page, "enableButton", Button.class);
			assertTrue(ModuleProjectFixture.ui(() -> {
				enable.setSelection(true);
				// setSelection fires no event, so the listener is notified as a click would do.
				enable.notifyListeners(SWT.Selection, null);
				return page.performOk();
			}));
		} finally {
			ModuleProjectFixture.run(dialog::close);
		}
		assertTrue(file.exists());
		EditorPWAProps props = assertInstanceOf(EditorPWAProps.class, Activator.loadPropertiesFile(file));
		// The first designer text identifies which designer the file was loaded with, so this
		// distinguishes a PWA settings file from other settings files.
		assertEquals("IIZI PWA - Progressive Web App", props.getDesigner().getCNText(0), "loaded with the PWA designer");

		PWAPropertyPage loaded = new PWAPropertyPage();
		dialog = ModuleProjectFixture.showPage(loaded, project);
		List<String> seen = new ArrayList<>();
		try {
			Button enable = ModuleProjectFixture.field(loaded, "enableButton", Button.class);
			// A fresh page has to read the enabled state from the file just written.
			assertTrue(ModuleProjectFixture.ui(enable::getSelection), "loaded as enabled");
			// This is armed before the click, since the confirmation opens inside the ui call
			// below and would block it until answered.
			ModuleProjectFixture.answerDialogs("Disable Progressive Web Application (PWA)", "OK", seen, 20);
			assertTrue(ModuleProjectFixture.ui(() -> {
				enable.setSelection(false);
				enable.notifyListeners(SWT.Selection, null);
				return loaded.performOk();
			}));
		} finally {
			ModuleProjectFixture.run(dialog::close);
		}
		// A non-empty list proves the confirmation dialog appeared and was answered.
		assertFalse(seen.isEmpty(), "disabling asks to confirm");
		assertFalse(file.exists());
	}
}
