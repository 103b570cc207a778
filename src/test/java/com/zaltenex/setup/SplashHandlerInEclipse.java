package com.zaltenex.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.galvedor.SystemConfig;
import com.zaltenex.SplashHandler;

/**
 * The splash handler, called as the workbench calls it with the splash window, shows the
 * version and build date in a smaller font (80% of the dialog font) under the progress line.
 */
class SplashHandlerInEclipse
{
	@Test
	void splashShowsVersionAndBuildDate() throws Exception
	{
		UserActions.ui(() -> {
			Shell splash = new Shell(Display.getDefault(), SWT.NO_TRIM | SWT.ON_TOP);
			splash.setSize(452, 302);
			SplashHandler handler = new SplashHandler();
			try {
				handler.init(splash);
				splash.open();
				Label version = SetupWizardInEclipse.find(splash, Label.class, l -> l.getText().startsWith(SystemConfig.VERSION_BUILD + "\n"));
				assertNotNull(version, "no version text on the splash: " + UserActions.texts(splash));
				String date = DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm", Locale.ENGLISH).format(SystemConfig.buildDateTime);
				assertEquals(SystemConfig.VERSION_BUILD + "\n" + date, version.getText());
				int dialogHeight = JFaceResources.getDialogFont().getFontData()[0].getHeight();
				assertEquals(Math.round(dialogHeight * 0.8f), version.getFont().getFontData()[0].getHeight());
			} finally {
				handler.dispose();
				if (!splash.isDisposed()) {
					splash.dispose();
				}
			}
			return null;
		});
	}
}
