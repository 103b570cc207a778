package com.zaltenex.prop.editor.color;

import com.galvedor.swt.AWTEmbeddedCompositeResizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;

import javax.swing.JColorChooser;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * The Swing color chooser, embedded in an SWT composite by {@link #wrap(Composite, Object, int)}.
 * Its selection model reports changes on the AWT thread.
 */
@SuppressWarnings("serial")
public class ColorChooser extends JColorChooser {

	private ColorChooser(Color color) {
		super(color);
	}

	/**
	 * Creates a chooser.
	 *
	 * @param argb the initial color, alpha in the top byte
	 * @param useAlpha true to let the user choose the transparency too
	 */
	public static ColorChooser createChooser(int argb, boolean useAlpha) {
		AWTEmbeddedCompositeResizer.initialize();
		// Without useAlpha the top byte of argb is ignored and the color is opaque.
		ColorChooser chooser = new ColorChooser(new Color(argb, useAlpha));
		for (AbstractColorChooserPanel panel : chooser.getChooserPanels()) {
			// Each panel's transparency control follows useAlpha.
			panel.setColorTransparencySelectionEnabled(useAlpha);
		}
		return chooser;
	}

	/** The selected color, read from the selection model without notifying anyone. */
	public Color getColorNoUpdate() {
		return getSelectionModel().getSelectedColor();
	}

	/**
	 * Shows the chooser in a new embedded composite of the parent.
	 *
	 * @param parent the parent composite
	 * @param layoutData the layout data of the embedded composite
	 * @param height the height of the composite, or 0 for the chooser's preferred height
	 * @return the embedded composite
	 */
	public Composite wrap(Composite parent, Object layoutData, int height) {
		Composite embedded = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
		Dimension preferred = getPreferredSize();
		// Layout data of any other type is set as given, without size hints.
		if (layoutData instanceof GridData gridData) {
			// The width is never below the chooser's preferred width. The height is replaced by
			// the given height or by the preferred height.
			gridData.widthHint = Math.max(gridData.widthHint, preferred.width);
			gridData.heightHint = height > 0 ? height : preferred.height;
		}
		embedded.setLayoutData(layoutData);
		// The frame is created on the SWT thread. The Swing parts are added on the AWT event
		// thread, so the composite is returned before the chooser is inside it.
		Frame frame = SWT_AWT.new_Frame(embedded);
		EventQueue.invokeLater(() -> {
			Panel panel = new Panel(new BorderLayout());
			panel.add(this, BorderLayout.CENTER);
			frame.add(panel);
			frame.validate();
		});
		// Registers the composite with the resizer that initialize prepared in createChooser.
		AWTEmbeddedCompositeResizer._add(embedded);
		return embedded;
	}
}
