package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.license.RefusingLicenseSystem;
import com.zaltenex.setup.LicenseSystemPageComposite;
import com.zaltenex.setup.UserActions;

/**
 * The zalteNex preference page (Window > Preferences > zalteNex) while the licence system
 * refuses: it shows that the licence system is not loaded; given the refusing system it shows the
 * licence server as not connected, the installation as not registered, and offers no action.
 */
class RootPreferencePageInEclipse
{
	/**
	 * Puts the licence check back to not done, as the tests found it: Startup checks the licence
	 * after the tests, and with the check already done it goes straight to its native message box,
	 * which the harness cannot close (the workbench would not close).
	 */
	@AfterEach
	void licenceNotChecked() throws ReflectiveOperationException
	{
		Activator activator = Activator.getInstance();
		// Both fields are reset; their names must match the Activator's private fields.
		for (String name : new String[] { "licenseChecked", "licenseSystem" }) {
			java.lang.reflect.Field field = Activator.class.getDeclaredField(name);
			field.setAccessible(true);
			// Writes while holding the activator's monitor, so the write does not interleave with
			// code synchronized on it.
			synchronized (activator) {
				// The boolean gets false, the licence system null.
				field.set(activator, field.getType() == boolean.class ? Boolean.FALSE : null);
			}
		}
	}

	private static final String ID = "com.zaltenex.RootPreferencePage";

	@Test
	void pageShowsTheLicenceSystemNotLoaded() throws Exception
	{
		Activator.waitForStart();
		// Opened in the background because opening can block on the Getting Started wizard, which
		// the loop below cancels.
		CompletableFuture<PreferenceDialog> opened = UserActions.inBackground(() -> UserActions.ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Activator.getSomeShell(), ID, new String[] { ID }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		}));
		// the first look at the licence system opens Getting Started (the licence is not valid): cancel it
		for (int i = 0; i < 300 && !opened.isDone(); i++) {
			Shell wizard = UserActions.waitForShell("Getting Started with IIZI", 100);
			if (wizard != null) {
				UserActions.press(wizard, "Cancel");
				UserActions.answer("Confirm Cancel", "OK", 20_000);
			}
		}
		// Gives the open at most 30 s more once the wizard is gone.
		PreferenceDialog dialog = opened.get(30, java.util.concurrent.TimeUnit.SECONDS);
		try {
			RootPreferencePage page = assertInstanceOf(RootPreferencePage.class, UserActions.ui(dialog::getSelectedPage));
			String texts = UserActions.texts((Composite) UserActions.ui(page::getControl));
			// Either message is accepted, depending on how far loading the licence system got.
			assertTrue(texts.contains("License System is not loaded") || texts.contains("Failed loading IIZI license system"), texts);
			assertFalse(texts.contains("Connected to License Server"), texts);
			// OK must succeed even without a licence system.
			assertTrue(UserActions.ui(page::performOk));
		} finally {
			UserActions.ui(dialog::close);
		}
	}

	@Test
	void refusingLicenceSystemShowsNotConnectedAndNoAction() throws Exception
	{
		Activator.waitForStart();
		Shell shell = UserActions.ui(() -> {
			Shell s = new Shell(Display.getDefault());
			s.setLayout(new FillLayout());
			// The refusing system is handed to the composite directly, without a preference
			// dialog.
			new LicenseSystemPageComposite(s, new RefusingLicenseSystem());
			s.setSize(700, 600);
			s.open();
			return s;
		});
		try {
			String texts = UserActions.texts(shell);
			assertTrue(texts.contains("Connecting to License Server..."), texts);
			assertFalse(texts.contains("Connected to License Server"), texts);
			assertTrue(texts.contains("The installation is not registered"), texts);
			assertNotNull(UserActions.ui(() -> UserActions.button(shell, "Activate")));
			// The button must exist (checked above) and be disabled.
			assertFalse(UserActions.ui(() -> UserActions.button(shell, "Activate").isEnabled()), "Activate is offered while not connected");
			assertFalse(UserActions.ui(() -> UserActions.button(shell, "Change user").isEnabled()), "Change user is offered while not connected");
		} finally {
			// Disposed on the UI thread; the null only satisfies the value-returning lambda of
			// ui().
			UserActions.ui(() -> {
				shell.dispose();
				return null;
			});
		}
	}
}
