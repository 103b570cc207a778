/*
 * Edits a fill property. The row holds a "more" button, a small swatch image and a text label, and
 * the button's popup menu offers three radio items that open a color, gradient or pattern dialog
 * and store the result. onUpdate is the single display routine. It syncs the radio selection and
 * rewrites the label text. It then either paints the swatch for a solid fill or paints the label
 * background as a gradient, hiding the swatch for gradient and pattern fills. Gradient colors and
 * the swatch image are kept in fields until onDispose, and formatValue and getValue both route to
 * onUpdate, so the labels alone show the value.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.ColorDialog;
import com.zaltenex.prop.editor.dialog.GradientDialog;
import com.zaltenex.prop.editor.dialog.PatternDialog;
import com.zaltenex.swt.GraphicsGC;
import com.galvedor.prop.FillProp;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GFill;
import com.galvedor.prop.GFillGradient;
import com.galvedor.prop.GFillPattern;
import com.galvedor.prop.GFillSolid;
import com.galvedor.prop.GGradient;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_CLabel;
import com.galvedor.swt.widget.IZ_Label;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Property editor for a fill.
 */
public class FillPropEditor extends BaseEditor<FillProp, GFill> implements MouseListener
{
	/**
	 * Shows the lowercased fill text; for a gradient fill its background also carries the gradient
	 * sample.
	 */
	private IZ_CLabel label;
	private IZ_Label swatchLabel;
	private int swatchWidth;
	private int swatchHeight;
	/**
	 * Allocated once in create at swatchWidth x swatchHeight and redrawn in place for every solid
	 * fill; released in onDispose.
	 */
	private Image swatchImage;
	private String tooltipText;
	/**
	 * Kept as fields so onUpdate can drop the swatch out of the grid and change the label indent
	 * when the fill type changes.
	 */
	private GridData swatchLayoutData;
	private GridData labelLayoutData;
	private IzMenu   moreMenu;
	private IzMenuItem solidMenuItem;
	private IzMenuItem gradientMenuItem;
	private IzMenuItem patternMenuItem;
	/**
	 * Cleared by onUpdate while it sets the radio selections, so the Selection listeners below do
	 * not open dialogs in response; an asyncExec sets it back afterwards.
	 */
	private boolean menuHandlingEnabled = true;
	
	/**
	 * List of colors created to display gradient swatches.
	 * Accumulated here for disposal.
	 */
	private final ArrayList<Color> gradientColors = new ArrayList<Color>();
	
	@Override
	protected void create()
	{
		// Three columns, one for each control created below: the more button, the swatch and the
		// label.
		createGridLayout(3, 0);
		this.createMoreButton("Display Fill Chooser");
		// Listening on the parent as well means a click on empty editor space also moves focus to
		// the more button, and a double click opens the menu.
		this.parent.addMouseListener(this);
		
		int cyProperty = appUI.cyProperty();
		
		// create the "Swatch".
		swatchWidth = appUI.cx(45);
		// The swatch is two pixels shorter than the property row, e.g. a 20-pixel row gives an
		// 18-pixel image.
		swatchHeight = cyProperty - 2;
		swatchImage = new Image(display, swatchWidth, swatchHeight);
		this.swatchLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		swatchLayoutData.heightHint = swatchHeight;
		this.swatchLabel = new IZ_Label(parent, SWT.NONE);
		swatchLabel.setBackground(appUI.propEditorBackground);
		swatchLabel.addMouseListener(this);
		swatchLabel.setLayoutData(swatchLayoutData);
		swatchLabel.setImage(swatchImage);

		// create the fill "name' label.
		this.labelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		labelLayoutData.horizontalIndent = 2;
		
		final FillPropEditor self = this;
		
		this.label = new IZ_CLabel(parent, SWT.LEFT)
		{
			/**
			 * Overridden to prevent shortening text.
			 */
			@Override
			protected String shortenText(GC gc, String text, int width)
			{
			  return text;
			}
		};
		
		label.setBackground(appUI.propEditorBackground);
		label.addMouseListener(self);
		label.setLayoutData(labelLayoutData);

		// create the "More" button popup menu.
		this.moreMenu = createMoreIzMenu();
		

		this.solidMenuItem = new IzMenuItem(moreMenu, SWT.RADIO, "Solid color fill...");
		this.solidMenuItem.addListener(SWT.Selection, ev ->
		{
			// SWT radio menu items fire Selection on the item being deselected as well, so only
			// the newly selected item reacts, and not while onUpdate is setting selections.
			if (menuHandlingEnabled && solidMenuItem.getSelection())
			{
				GColor color = null;
				GFill underlying = this.getCurrentValue();
				
				if ((underlying instanceof GFillSolid)) 
				{
					color = ((GFillSolid) underlying).getColor();
				} 
				else
				{
					// With no solid fill to start from, the dialog opens on the color last chosen
					// in a color editor.
					color = ColorPropEditor.getLastColor(); 
				}
				
				GColor retColor = new ColorDialog(shell, color.getColor()).open();
				if (retColor != null)
				{
					ColorPropEditor.setLastColor(retColor);
					GFillSolid fill = new GFillSolid(retColor);
					setCurrentValue(fill);
					onUpdate(fill);
					more.setFocus();
				}
				else
				{
					// On cancel the current value is redisplayed, which puts the radio check back
					// on the item matching the existing fill.
					onUpdate(getCurrentValue());
				}
			}
		});
				
		this.gradientMenuItem = new IzMenuItem(moreMenu, SWT.RADIO, "Gradient fill...");
		this.gradientMenuItem.addListener(SWT.Selection, ev ->
		{
			if (menuHandlingEnabled && gradientMenuItem.getSelection())
			{
				// Stays null unless the current fill is already a gradient, so the dialog then
				// receives null.
				GGradient current = null;
				GFill underlying = this.getCurrentValue();
				
				if ((underlying instanceof GFillGradient)) 
				{
					GFillGradient fillGradient = (GFillGradient) underlying;
					current = fillGradient.getGradient();
				} 
				
				GGradient retGradient = new GradientDialog(shell, current).open();
				if (retGradient != null)
				{
					GFillGradient fill = new GFillGradient(retGradient);
					setCurrentValue(fill);
					onUpdate(fill);
					more.setFocus();
				}
				else
				{
					onUpdate(getCurrentValue());
				}
			}
		});

		this.patternMenuItem = new IzMenuItem(moreMenu, SWT.RADIO, "Pattern image fill...");
		this.patternMenuItem.addListener(SWT.Selection, ev ->
		{
			if (menuHandlingEnabled && patternMenuItem.getSelection())
			{
				GFillPattern current = null;
				GFill underlying = this.getCurrentValue();
				
				if ((underlying instanceof GFillPattern)) 
				{
					current = (GFillPattern) underlying;
				} 
				
				// The pattern dialog also receives the module model from the controller.
				GFillPattern retPattern = new PatternDialog(shell, controller.getModuleModel(), current).open();
				if (retPattern != null)
				{
					setCurrentValue(retPattern);
					onUpdate(retPattern);
				} 
				else 
				{
					onUpdate(getCurrentValue());
				}
				// Unlike the other two handlers, focus returns to the more button whether or not
				// the dialog was cancelled.
				more.setFocus();
			}
		});
	}

	@Override
	protected void setColors(Control... components)
	{
		// The components argument is ignored; only the label gets the editor colors.
		super.setColors(label);
	}
	
	/**
	 * Disposes the colors created for the gradient display.
	 */
	private void disposeGradientColors()
	{
		// ensure there's no "gradient" fill colors left undisposed
		for (Color color : this.gradientColors)
		{
			color.dispose();
		}
		
		// Clearing the list means a later call does not dispose the same colors twice.
		this.gradientColors.clear();
	}

	
	@Override
	protected void onDispose()
	{
		swatchImage.dispose();
		disposeGradientColors();
	}

	@Override
	public void onMore()
	{
		SWTHelper.showPopupMenu(moreMenu, more);
	}

	@Override
	public void onUndefined()
	{
		// Checking visibility first avoids a relayout when the labels are already hidden.
		if (label.isVisible())
		{
			label.setVisible(false);
			swatchLabel.setVisible(false);
			parent.layout(true);
		}
	}
	
	
	/**
	 * Display the property.
	 * 
	 * @param fill the fill to display, or null
	 */
	@Override
	public void onUpdate(GFill fill)
	{
		menuHandlingEnabled = false;
		
		solidMenuItem.setSelection(fill instanceof GFillSolid);
		gradientMenuItem.setSelection(fill instanceof GFillGradient);
		patternMenuItem.setSelection(fill instanceof GFillPattern);

		// asyncExec runs after the Selection events queued by the setSelection calls above, so
		// those events still see the flag off.
		display.asyncExec(() -> menuHandlingEnabled = true); // re-enable menu handling after pending events
		
		// Colors from a previous gradient are freed before the label background is reset below.
		disposeGradientColors();
		
		// With a null fill all three radio items were just cleared and both labels are hidden.
		if (fill == null)
		{
			label.setVisible(false);
			swatchLabel.setVisible(false);
		}
		else
		{
			// update the tooltip with the property definition.
			this.tooltipText = fill.getString().toLowerCase();
			// The same lowercased text serves as the label text and as the value returned by
			// getToolTipText.
			label.setText(tooltipText);
			swatchLabel.setToolTipText(tooltipText);
			label.setToolTipText(tooltipText);
			label.setVisible(true);
						
			// reset the label colors
			label.setForeground(null);
			// Resets foreground and background left over from an earlier gradient display; the
			// gradient case sets gray text again.
			label.setBackground(appUI.propEditorBackground);
			
			switch (fill.getType())
			{
			// Excluding the swatch from the layout lets the label take its space, and the zero
			// indent starts the gradient at the column edge.
			case GRADIENT:
				// prepare to display gradient.
				this.swatchLayoutData.exclude = true;
				this.labelLayoutData.horizontalIndent = 0;
				// hide the swatch display.
				swatchLabel.setVisible(false);
				label.setForeground(appUI.gray);
				
				GFillGradient fillGradient = (GFillGradient) fill;
				GGradient gradient = fillGradient.getGradient();
				int swatchCount = gradient.getSwatchCount();
				
				// build the SWT colors and stops from the gradient swatches.
				if (swatchCount > 0)
				{
					// CLabel needs one more color than stops, and the stops must ascend within 0
					// to 100. Example: two swatches at 30 and 70 give colors [c1, c1, c2, c2] and
					// stops [30, 70, 100], so the label is solid c1 up to 30%, blends to c2 by 70%
					// and stays c2 to the right edge.
					Color[] swatchColors = new Color[swatchCount + 2];
					int[] swatchStops = new int[swatchCount + 1];

					for (int i = 0; i < swatchCount; i++)
					{
						GGradient.Swatch swatch = gradient.getSwatch(i);
						int ARGB = swatch.color;

						swatchStops[i] = swatch.stop;
						final int index = i + 1;
						
						// Each part is masked to a byte, so any alpha bits are dropped from the red
						// value.
						this.gradientColors.add(swatchColors[index] = new Color(display, (ARGB >> 16) & 0xff, (ARGB >> 8) & 0xff, ARGB & 0xff));
					}
					
					// The copied first and last colors fill the space before the first stop and
					// after the last one.
					swatchColors[0] = swatchColors[1];
					swatchColors[swatchCount + 1] = swatchColors[swatchCount];
					swatchStops[swatchCount] = 100;
					
					label.setBackground(swatchColors, swatchStops);
				}
				
				break;
		
			case PATTERN:
				// prepare to display pattern.
				this.swatchLayoutData.exclude = true;
				this.labelLayoutData.horizontalIndent = 0;
				// hide the swatch display.
				swatchLabel.setVisible(false);
				break;
				
			case SOLID:
				// The alpha channel is used at the final fillRect, so a translucent color lets the
				// white paper and the gray sample text show through.
				int argb = ((GFillSolid) fill).getColor().getColor();

				// The swatch is drawn with Java2D on a GraphicsGC buffer, then converted to an SWT
				// image and copied into swatchImage.
				GraphicsGC gc = new GraphicsGC(swatchWidth, swatchHeight);
				Graphics2D g = gc.getGraphics();

				// draw box around swatch.
				g.setColor(new java.awt.Color(0x606060, false));
				// Width and height minus one keep the one-pixel border inside the image.
				g.drawRect(0, 0, swatchWidth - 1, swatchHeight - 1);

				// draw paper background.
				g.setColor(java.awt.Color.WHITE);
				g.fillRect(1, 1, swatchWidth - 2, swatchHeight - 2);

				// draw background sample.
				g.setFont(new java.awt.Font("SansSerif", 0, 10));
				g.setColor(new java.awt.Color(0x7f7f7f, false));

				FontMetrics fm = g.getFontMetrics();
				String sample = "abc 123";

				// Centers the text: x is (width - textWidth) / 2, and the baseline is (height -
				// fontHeight) / 2 + ascent, e.g. height 18, font height 13 and ascent 10 give (18
				// - 13) / 2 + 10 = 12.
				g.drawString(sample, (swatchWidth - fm.stringWidth(sample)) / 2, (swatchHeight - fm.getHeight()) / 2
						+ fm.getAscent());

				// draw attribute sample part.
				g.setColor(new java.awt.Color(argb, true));
				g.fillRect(1, 1, swatchWidth - 2, swatchHeight - 2);

				// copy the drawing to the swatch image.
				Image temp = gc.getImage();
				// The label keeps the same swatchImage object, so the drawing is copied into it
				// and the label redrawn rather than a new image set.
				GC swtgc = new GC(swatchImage);

				swtgc.drawImage(temp, 0, 0);

				// dispose of resources.
				temp.dispose();
				swtgc.dispose();
				gc.dispose();
				// display swatch..
				swatchLabel.setVisible(true);
				swatchLabel.redraw();
				// Restores the swatch column and the two-pixel indent that gradient and pattern
				// fills removed.
				this.swatchLayoutData.exclude = false;
				this.labelLayoutData.horizontalIndent = 2;
				break;
			}
		}

		// Needed for the exclude, indent and visibility changes above to take effect.
		parent.layout(true);
	}
	
	
	@Override
	protected String getToolTipText()
	{
		return tooltipText;
	}

	
	@Override
	public GFill getDefaultValue()
	{
		return GFill.DEFAULT;
	}

	
	@Override
	protected GFill getValue(String value) throws Exception
	{
		// The text argument is not parsed; the display is refreshed from the current value and
		// GFill.DEFAULT is returned.
		onUpdate(getCurrentValue());
		return GFill.DEFAULT;
	}

	
	/**
	 * Updates the display of the fill; an empty string is returned
	 * as the value is shown by the labels.
	 */
	@Override
	public String formatValue(GFill fill)
	{
		onUpdate(fill);
		
		return "";
	}

	
	@Override
	public void onDefine(boolean defined)
	{
		// Focus moves first so the more button has focus whether the menu opens or the labels are
		// hidden.
		this.more.setFocus();
		
		// Undefining removes the property and hides the labels; defining opens the fill menu
		// instead.
		if (!defined)
		{
			super.onDefine(defined);
			swatchLabel.setVisible(false);
			label.setVisible(false);
			parent.layout(true);
		} 
		else
		{
			onMore();
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		// Double-clicking the swatch, label or empty editor area opens the fill menu.
		this.more.setFocus();
		onMore();
	}

	@Override
	public void mouseDown(MouseEvent e)
	{
		this.more.setFocus();
	}

	@Override
	public void mouseUp(MouseEvent e)
	{
		
	}
}
