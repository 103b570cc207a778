package com.zaltenex.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.galvedor.license.RefusingLicenseSystem;
import com.zaltenex.Activator;
import com.zaltenex.testsupport.EditorProjects;

/**
 * The Getting Started wizard as a user meets it while the licence system refuses: it opens
 * because the installation is not registered, the sign up/in page finds no licence server and offers
 * only offline registration, the wizard cannot finish as it is, and cancelling it (confirmed) tells
 * that the functions will be disabled.
 */
class SetupWizardInEclipse
{

	static final String TITLE = "Getting Started with IIZI";

	@Test
	void noLicenceServerAndCancellingDisablesTheFunctions() throws Exception
	{
		Activator.waitForStart();
		CompletableFuture<String> shown = UserActions.inBackground(() -> SetupWizard.show(new RefusingLicenseSystem()));
		Shell shell = UserActions.waitForShell(TITLE, 30_000);
		assertNotNull(shell, "the Getting Started wizard did not open for an unregistered installation");
		WizardDialog dialog = UserActions.ui(() -> (WizardDialog) shell.getData());
		SetupWizard wizard = UserActions.ui(() -> (SetupWizard) dialog.getCurrentPage().getWizard());
		assertSame(wizard.startPage, UserActions.ui(dialog::getCurrentPage));

		UserActions.press(shell, "Next >");
		assertTrue(EditorProjects.eventually(() -> UserActions.ui(dialog::getCurrentPage) == wizard.userPage), "Next did not show the sign up/in page");
		assertFalse(UserActions.ui(wizard.userPage::isPageComplete));

		// the licence server is never reached: the page offers only offline registration, no sign-in
		String page = UserActions.texts((Composite) UserActions.ui(wizard.userPage::getControl));
		assertTrue(page.contains("Offline:") && page.contains("Attempting to connect to the IIZI License System server"), page);
		assertNull(UserActions.ui(() -> UserActions.button((Composite) wizard.userPage.getControl(), "Sign In")), "sign-in offered while not connected");
		assertFalse(UserActions.ui(() -> wizard.startPage.performFullRegistration && wizard.userPage.panel.licenseServerConnected));
		assertFalse(UserActions.ui(wizard::canFinish), "the wizard can finish without the licence server");

		UserActions.press(shell, "Cancel");
		String confirm = UserActions.answer("Confirm Cancel", "OK", 20_000);
		assertTrue(confirm.contains("zalteNex functions will be disabled"), confirm);
		assertEquals("Registration was canceled, all IIZI functions will be disabled", shown.get(30, TimeUnit.SECONDS));
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test)
	{
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && test.test((T) c)) {
				return (T) c;
			} else if (c instanceof Composite cc) {
				T found = find(cc, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
