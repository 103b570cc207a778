package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.ColorDialog;
import com.zaltenex.swt.ColorSelectionWidget;
import com.zaltenex.swt.GraphicsGC;
import com.galvedor.ILog;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Editor for defining a Color property. The editor shows a color swatch and the
 * color value as text.
 * <p>
 * The <i>more</i> button opens a menu for selecting a color in the Color Dialog
 * or for marking the color as inherited. Clicking the swatch or the text with a
 * mouse button other than the first one drops down a color selector.
 */
public class ColorPropEditor extends BaseEditor<ColorProp, GColor> implements MouseListener {
	/**
	 * Shared by every color editor, so the last color chosen in one editor is the starting color
	 * in the next one.
	 */
	private static GColor lastColor;

	private IZ_Label textLabel;
	private IZ_Label swatch;
	private int swatchWidth;
	private int swatchHeight;
	private Image swatchImage;
	private NumberFormat percentFormat;
	private String tipText;
	private ColorSelectionWidget colorWidget;
	private IzMenu colorMenu;
	private IzMenuItem inheritItem;
	private boolean allowAlpha = true;

	public static GColor getLastColor() {
		// Created lazily as color 0, non-inherited, so callers never get null.
		if (lastColor == null) {
			lastColor = new GColor(0, false);
		}
		return lastColor;
	}

	public static void setLastColor(GColor color) {
		lastColor = color;
	}

	/**
	 * Creates the editor controls.
	 */
	@Override
	protected void create() {
		// "OPAQUE" is the only option recognised; anything else is logged and ignored, and the
		// editor keeps allowing alpha.
		if (options != null) {
			for (String option : options) {
				if (option.equalsIgnoreCase("OPAQUE")) {
					allowAlpha = false;
				} else {
					ILog.SEVERE(getClass(), "Invalid color property editor option \"" + option + "\"");
				}
			}
		}

		createGridLayout(3, 0);
		createMoreButton("Display Color Chooser");
		parent.addMouseListener(this);
		colorMenu = new IzMenu(more);
		colorMenu.setMenu(more, true)
				.add("Select color...", appUI.getImage("colors.png"), e -> openColorDialog())
				.addSeparator();
		inheritItem = new IzMenuItem(colorMenu, SWT.CHECK, "Inherited color");
		inheritItem.addListener(SWT.Selection, e -> inheritSelected());

		int height = appUI.cyProperty();

		swatchWidth = appUI.cx(45);
		// The image is owned by this editor and disposed in onDispose; onUpdate draws into it
		// again rather than replacing it.
		swatchImage = new Image(display, swatchWidth, height);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// The swatch is 2 pixels shorter than the property row, e.g. a 22 pixel row gives a 20
		// pixel swatch.
		swatchHeight = data.heightHint = height - 2;
		swatch = new IZ_Label(parent, SWT.NONE);
		swatch.setBackground(appUI.propEditorBackground);
		swatch.addMouseListener(this);
		swatch.setLayoutData(data);
		swatch.setImage(swatchImage);
		// The swatch and text stay hidden until onUpdate shows a value, so an undefined property
		// shows only the more button.
		swatch.setVisible(false);

		GridData labelData = new GridData(SWT.FILL, SWT.FILL, true, true);
		labelData.horizontalIndent = 2;
		textLabel = new IZ_Label(parent, SWT.LEFT);
		textLabel.setBackground(appUI.propEditorBackground);
		textLabel.addMouseListener(this);
		textLabel.setLayoutData(labelData);
		textLabel.setVisible(false);

		colorWidget = new ColorSelectionWidget(0, allowAlpha, -1, -1);
		colorWidget.setWidget(swatch.getShell(), swatch, () -> {
			// A color picked from the drop-down is also saved as the shared last color, just like
			// a color chosen in the dialog.
			GColor color = new GColor(colorWidget.getColor(), true);
			lastColor = color;
			setCurrentValue(color);
			onUpdate(color);
		});
	}

	@Override
	protected void setColors(Control... controls) {
		// Only the text label takes the editor colors; the arguments passed in are ignored.
		super.setColors(textLabel);
	}

	@Override
	protected void onDispose() {
		swatchImage.dispose();
	}

	/**
	 * Handles <i>more</i> button pressed. This opens a menu popup with the
	 * choices:
	 * <ul>
	 * <li><i>Select color...</i> - Opens the Color Dialog</li>
	 * <li><i>Inherited color</i> - Toggles the inherited color value</li>
	 * </ul>
	 */
	@Override
	public void onMore() {
		SWTHelper.showPopupMenu(colorMenu, more);
	}

	/**
	 * Opens the Color Dialog for selecting the color. This method is called from
	 * the <strong>Select color...</strong> menu option or by double clicking the
	 * swatch or the text. If the dialog is closed without a selection and the
	 * property had no value, the property is turned off again.
	 */
	private void openColorDialog() {
		GColor color = getCurrentValue();
		// An inherited value carries no usable RGB, so the dialog starts from the last chosen
		// color instead.
		int rgb = (color == null || color.isInherited() ? getLastColor() : color).getColor();

		// Open the dialog
		GColor dialogColor = new ColorDialog(textLabel.getShell(), rgb, allowAlpha).open();
		if (dialogColor != null) {
			lastColor = dialogColor;
			setCurrentValue(dialogColor);
			onUpdate(dialogColor);
			more.setFocus();
		} else {
			// The property had no value before the dialog opened, so a cancel undefines it again.
			if (color == null) {
				onDefine(false);
			}
			// A value that is still defined is shown again to restore its swatch and text.
			color = getCurrentValue();
			if (color != null) {
				onUpdate(color);
			}
		}
	}

	private void inheritSelected() {
		more.setFocus();
		if (inheritItem.getSelection()) {
			setCurrentValue(GColor.INHERIT);
			onUpdate(GColor.INHERIT);
		} else {
			// Unchecking "Inherited color" undefines the property rather than going back to an
			// earlier color.
			onDefine(false);
		}
	}

	@Override
	public void onUndefined() {
		if (textLabel.isVisible()) {
			textLabel.setVisible(false);
			swatch.setVisible(false);
			inheritItem.setSelection(false);
			parent.layout(true, true);
			parent.redraw();
		}
	}

	@Override
	public void onUpdate(GColor color) {
		String tip;
		int rgb = color.getColor();
		// The top byte holds alpha, where 255 means fully opaque.
		int alpha = (rgb >> 24) & 0xff;

		if (color.isInherited()) {
			inheritItem.setSelection(true);
			textLabel.setText("inherit");
			tip = "Inherited color";
		} else {
			inheritItem.setSelection(false);
			textLabel.setText(
					"#" + hexFormat(rgb, 16) + hexFormat(rgb, 8) + hexFormat(rgb, 0) + "  " + channelText(rgb, 16) + "," + channelText(rgb, 8)
							+ "," + channelText(rgb, 0) + "  transp " + transparencyPercent(rgb));
			tip = "Color in RGB\n#" + hexFormat(rgb, 16) + hexFormat(rgb, 8) + hexFormat(rgb, 0) + "\n" + channelText(rgb, 16) + ","
					+ channelText(rgb, 8) + "," + channelText(rgb, 0);
			if (alpha == 255) {
				tip += "\nfully opaque";
			} else {
				tip += "\ntransparency " + transparencyPercent(rgb);
			}

			tip += "\nalpha value " + alpha;
		}
		tipText = tip;
		swatch.setToolTipText(tip);
		textLabel.setToolTipText(tip);

		// Create a new color swatch
		GraphicsGC gc = new GraphicsGC(swatchWidth, swatchHeight);
		Graphics2D graphics = gc.getGraphics();
		graphics.setColor(new java.awt.Color(0x606060, false));
		graphics.drawRect(0, 0, swatchWidth - 1, swatchHeight - 1);
		// paint "abc 123" over white so that transparency is visible
		graphics.setColor(java.awt.Color.WHITE);
		graphics.fillRect(1, 1, swatchWidth - 2, swatchHeight - 2);
		Font font = new Font("SansSerif", Font.PLAIN, 10);
		graphics.setFont(font);
		graphics.setColor(new java.awt.Color(0x7F7F7F, false));
		FontMetrics metric = graphics.getFontMetrics();
		String text = "abc 123";
		// Centers the sample text: the baseline is the vertical centering offset plus the ascent.
		int x = (swatchWidth - metric.stringWidth(text)) / 2;
		int y = (swatchHeight - metric.getHeight()) / 2 + metric.getAscent();
		graphics.drawString(text, x, y);
		graphics.setColor(new java.awt.Color(rgb, true));
		graphics.fillRect(1, 1, swatchWidth - 2, swatchHeight - 2);
		Image image = gc.getImage();
		// The AWT drawing is copied into the existing SWT image; the temporary image and both GCs
		// are disposed right after, since each holds native resources.
		GC imageGC = new GC(swatchImage);
		imageGC.drawImage(image, 0, 0);
		image.dispose();
		imageGC.dispose();
		gc.dispose();

		if (!textLabel.isVisible()) {
			textLabel.setVisible(true);
			swatch.setVisible(true);
			parent.layout(true, true);
			parent.redraw();
		}
		swatch.redraw();
	}

	public static String hexFormat(int rgb, int shift) {
		String text = Integer.toHexString((rgb >> shift) & 0xff).toUpperCase();
		// Pads to two digits so each channel is always two hex characters, e.g. 0x0A gives "0A".
		return text.length() < 2 ? "0" + text : text;
	}

	private String channelText(int rgb, int shift) {
		return Integer.toString((rgb >> shift) & 0xff);
	}

	private String transparencyPercent(int rgb) {
		if (percentFormat == null) {
			// Created on first use and then reused; at most one fraction digit is shown.
			percentFormat = NumberFormat.getPercentInstance();
			percentFormat.setMaximumFractionDigits(1);
		}
		// Shows transparency, not opacity: alpha 255 gives 0%, and alpha 0 gives 100%.
		return percentFormat.format(1 - ((rgb >> 24) & 0xff) / 255D);
	}

	@Override
	protected String getToolTipText() {
		return tipText;
	}

	@Override
	public GColor getDefaultValue() {
		// This can be null until a color has been chosen or getLastColor has been called.
		return lastColor;
	}

	@Override
	protected GColor getValue(String inputValue) throws Exception {
		// color properties are not entered as text
		return GColor.NONE;
	}

	@Override
	public String formatValue(GColor value) {
		// color properties are not entered as text
		return "";
	}

	@Override
	public void onDefine(boolean defined) {
		more.setFocus();
		if (!defined) {
			super.onDefine(defined);
			swatch.setVisible(false);
			textLabel.setVisible(false);
			inheritItem.setSelection(false);
			parent.layout(true, true);
			parent.redraw();
		} else {
			// Defining the property opens the menu, so the user chooses between a color and
			// inherit.
			onMore();
		}
	}

	// ------------------- MOUSE LISTENER METHODS -----------------------

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		more.setFocus();
		openColorDialog();
	}

	@Override
	public void mouseDown(MouseEvent e) {
		more.setFocus();
		// Only non-primary buttons open the drop-down; button 1 is left to focus and double click.
		if (e.button != 1) {
			GColor color = getCurrentValue();
			// Unlike openColorDialog, an inherited value is passed on here as it stands.
			int rgb = (color == null ? getLastColor() : color).getColor();
			colorWidget.setColor(rgb);
			colorWidget.showDropDown();
		}
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}
}
