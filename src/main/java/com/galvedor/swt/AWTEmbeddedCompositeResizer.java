/*
 * Prepares Swing once and paints the strips a registered SWT composite gains when it grows.
 * initialize() sets an AWT property and then switches Swing to the system look and feel on the AWT
 * event thread. _add registers one shared listener instance on a composite. lastClientArea is a
 * single field of that instance, so it holds the area from whichever registered composite resized
 * last.
 */
package com.galvedor.swt;

import com.galvedor.ILog;

import java.awt.EventQueue;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class AWTEmbeddedCompositeResizer implements ControlListener
{
	private static final AWTEmbeddedCompositeResizer instance = new AWTEmbeddedCompositeResizer();

	private static boolean swingInitialized = false;

	private static void initSwing()
	{
		if (!swingInitialized)
		{
			// The flag is set before the attempt, so a failed setup is not tried again.
			swingInitialized = true;
			try
			{
				// invokeAndWait blocks the caller until the look and feel is applied on the AWT
				// event thread.
				EventQueue.invokeAndWait(() ->
				{
					try
					{
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
						SwingUtilities.updateComponentTreeUI(JOptionPane.getRootFrame());
					}
					catch (Exception e)
					{
						ILog.SEVERE(AWTEmbeddedCompositeResizer.class, "Failed initializing Swing", e);
					}
				});
			}
			catch (Exception e)
			{
				ILog.SEVERE(AWTEmbeddedCompositeResizer.class, "Failed initializing AWT-Swing-invoke", e);
			}
		}
	}

	public static void initialize()
	{
		System.setProperty("sun.awt.noerasebackground", "true"); //$NON-NLS-1$//$NON-NLS-2$
		initSwing();
	}

	public static void _add(Composite composite)
	{
		composite.addControlListener(instance);
	}

	private Rectangle lastClientArea;

	private AWTEmbeddedCompositeResizer()
	{

	}

	@Override
	public void controlMoved(ControlEvent e)
	{
		// nothing to do
	}

	@Override
	public void controlResized(ControlEvent e)
	{
		// attention: don't paint stuff into the hole composite as this one is embedded by a foreign container
		// (logic: "don't change anything that you din't draw yourself" ;-) )
		Composite composite = (Composite)e.widget;
		Rectangle clientArea = composite.getClientArea();
		// The first resize only records the area, since there is nothing to compare with yet.
		if (lastClientArea != null)
		{
			int heightIncrement = clientArea.height - lastClientArea.height;
			int widthIncrement = clientArea.width - lastClientArea.width;
			if (heightIncrement > 0 || widthIncrement > 0)
			{
				GC gc = new GC(composite);
				try
				{
					// Growing from 100x80 to 120x100 fills a band at y=80 that is 20 high across
					// the full width, then a band at x=100 that is 20 wide down the full height.
					gc.fillRectangle(clientArea.x, lastClientArea.height, clientArea.width, heightIncrement);
					gc.fillRectangle(lastClientArea.width, clientArea.y, widthIncrement, clientArea.height);
				}
				finally
				{
					gc.dispose();
				}
			}
		}
		lastClientArea = clientArea;
	}
}
