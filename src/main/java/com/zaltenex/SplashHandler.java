/*
 * Lays out the Eclipse basic splash screen. It uses a white foreground, a progress bar along the
 * bottom edge, a message line just above the bar, and a centred two-line label showing the build
 * version and build date. The label font is 80% of the dialog font height. Sizes start from a base
 * of 10 pixels, scaled through SWT's DPI helper when that class can be reached by reflection.
 */
package com.zaltenex;

import com.galvedor.SystemConfig;

import java.lang.reflect.Method;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.BasicSplashHandler;

/** Splash screen handler showing progress and version info. */
public class SplashHandler extends BasicSplashHandler {

	@Override
	public void init(Shell splash) {
		super.init(splash);
		setForeground(new RGB(255, 255, 255));

		Font font = JFaceResources.getDialogFont();
		FontData[] fontData = font.getFontData();
		// Example: a 10-point dialog font gives round(8.0) = 8 points for the label font.
		fontData[0].setHeight(Math.round(fontData[0].getHeight() * 0.8f));
		Font smallFont = new Font(splash.getDisplay(), fontData[0]);

		// Compute the height of the text
		GC gc = new GC(splash);
		gc.setFont(font);
		int fontHeight = gc.getFontMetrics().getHeight();
		gc.setFont(smallFont);
		int smallFontHeight = gc.getFontMetrics().getHeight();
		gc.dispose();

		// Size depends on monitor
		int mySize;
		try {
			// Calls SWT's internal DPI scaling by reflection; if the class or method is missing,
			// or the call fails, 10 unscaled pixels are used.
			Class<?> clazz = Class.forName("org.eclipse.swt.internal.DPIUtil");
			Method m = clazz.getMethod("autoScaleUp", int.class);
			mySize = (Integer) m.invoke(null, 10);
		} catch (Throwable unused) {
			mySize = 10;
		}
		// At 10 pixels, textBorder is 4 and progressBorder is 2; at a scaled 20 pixels they are 8
		// and 4.
		int textBorder = (mySize * 4) / 10;
		int progressBorder = (int) (textBorder * 0.5f);

		// Compute and set the bounds for the progress bar
		Point shellSize = splash.getSize();
		int progressBottom = shellSize.y - progressBorder;
		// The bar is mySize high and ends progressBorder above the shell bottom, inset
		// progressBorder on each side. The message line sits one progressBorder gap plus one
		// dialog-font line above the bar.
		setProgressRect(new Rectangle(progressBorder, progressBottom - mySize, shellSize.x - (progressBorder * 2),
			mySize));

		// compute and set the bounds for the text
		setMessageRect(new Rectangle(textBorder, progressBottom - (mySize + progressBorder + fontHeight), shellSize.x
			- (textBorder * 2), fontHeight));

		Composite progressContent = getContent();
		Color progressForeground = getForeground();

		// Compute date
		String dateText = "unknown";
		try {
			// dateText stays "unknown" if formatting the build timestamp throws.
			dateText = DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm", Locale.ENGLISH).format(SystemConfig.buildDateTime);
		} catch (Throwable unused) {
		}

		Label versionText = new Label(progressContent, SWT.CENTER | SWT.WRAP);
		versionText.setForeground(progressForeground);
		versionText.setFont(smallFont);
		// Fixed top of 320 pixels; the height fits two small-font lines, one for the version and
		// one for the date.
		versionText.setBounds(0, 320, shellSize.x, smallFontHeight * 2);
		versionText.setText(SystemConfig.VERSION_BUILD + "\n" + dateText);

		// Setup a dispose listener to clean up resources
		splash.addListener(SWT.Dispose, dis -> {
			// The small font was created in this method, so it is disposed with the shell; the
			// foreground colour is disposed at the same time.
			smallFont.dispose();
			progressForeground.dispose();
		});
	}
}
