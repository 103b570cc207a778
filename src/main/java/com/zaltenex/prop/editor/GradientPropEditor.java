/*
 * Edits a gradient property with one label whose background is painted as a horizontal sample of
 * the gradient's color swatches, beside a "more" button that opens the gradient designer dialog.
 * onMore stores a confirmed result and calls onUpdate, which rebuilds the SWT colors for the label
 * background. Those colors stay in the swatchColors field until the next update or onDispose frees
 * them. getValue ignores its text and formatValue returns empty text without redrawing, so only
 * onMore and outside onUpdate calls change the display.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.GradientDialog;
import com.galvedor.prop.GGradient;
import com.galvedor.prop.GradientProp;
import com.galvedor.swt.widget.IZ_CLabel;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;

/**
 * Property editor for a GradientProp.
 * Dialog is the Gradient Designer.
 */
public class GradientPropEditor extends BaseEditor<GradientProp, GGradient> implements MouseListener
{
	private IZ_CLabel label;
	/**
	 * List of colors created to display swatches.
	 * Accumulated here for disposal.
	 */
	private final ArrayList<Color> swatchColors = new ArrayList<Color>();

	
	@Override
	protected void create()
	{
		this.createGridLayout(2, 0);
		this.createMoreButton("Display Gradient Designer");
		// The parent listens too, so clicks on empty editor space act like clicks on the label.
		this.parent.addMouseListener(this);
		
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
		label.addMouseListener(this);

		GridData labelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);

		label.setLayoutData(labelLayoutData);
	}

	
	private void disposeSwatchColors()
	{
		// ensure there's no colors left undisposed
		for (Color color : swatchColors)
		{
			color.dispose();
		}
		
		// Clearing prevents a second disposal of the same colors on the next update.
		swatchColors.clear();
	}
	
	
	@Override
	protected void onDispose()
	{
		disposeSwatchColors();
	}
	
	@Override
	public void onMore()
	{
		GGradient current = getCurrentValue();
		GGradient value = new GradientDialog(label.getShell(), current).open();

		if (value != null)
		{
			setCurrentValue(value);
			onUpdate(value);
			more.setFocus();
		}
		else if (current == null)
		{
			// Cancelling with no current gradient undefines the property, so it is not left
			// defined with no value.
			onDefine(false);
		}
	}
	

	@Override
	public void onUndefined()
	{
		// Unlike the fill and font editors, this one calls the base class first before hiding the
		// label.
		super.onUndefined();
		
		if (label.isVisible())
		{
			label.setVisible(false);
			parent.layout(true);
		}
	}
	
	
	/**
	 * Display the property.
	 * 
	 * @param gradient the gradient to display
	 */
	@Override
	public void onUpdate(GGradient gradient)
	{
		// The text is fixed and grayed; only the background sample reflects the value.
		label.setText(" Gradient color swatch sample, no direction");
		label.setForeground(appUI.gray);
		// The previous colors are released before new ones are made for this gradient.
		disposeSwatchColors();

		int swatchCount = gradient.getSwatchCount();
		
		// build the SWT colors and stops from the gradient swatches.
		if (swatchCount != 0)
		{
			// One more color than stops, with the first and last swatch repeated at the ends.
			// Example: a single swatch at stop 40 gives colors [c, c, c] and stops [40, 100], a
			// solid label; two swatches at 20 and 80 give [c1, c1, c2, c2] with [20, 80, 100].
			org.eclipse.swt.graphics.Color[] swatchColors = new org.eclipse.swt.graphics.Color[swatchCount + 2]; 
			int[] swatchStops = new int[swatchCount + 1];
			
			for (int i = 0; i < swatchCount; i++) 
			{
				GGradient.Swatch swatch = gradient.getSwatch(i);
				int ARGB = swatch.color;
				
				swatchStops[i] = swatch.stop;
				final int index = i + 1;
				
				// Each component is masked so that any alpha bits are dropped from the
				// red value.
				this.swatchColors.add(swatchColors[index] = new org.eclipse.swt.graphics.Color(display, ((ARGB >> 16) & 0xff), ((ARGB >> 8) & 0xff), (ARGB & 0xff)));
			}

			swatchColors[0] = swatchColors[1];
			swatchColors[swatchCount + 1] = swatchColors[swatchCount];
			swatchStops[swatchCount] = 100;
			
			label.setBackground(swatchColors, swatchStops);
		} 
		else
		{
			// With no swatches the plain editor background is shown.
			label.setBackground(appUI.propEditorBackground);
		}
		
		if (!label.isVisible())
		{
			label.setVisible(true);
			parent.layout(true);
		}
	}
	
	/**
	 * Return a tool tip text for the property display.
	 * 
	 */
	@Override
	protected String getToolTipText()
	{
		return "Select the Gradient Designer using the \"...\" button";
	}
	
	
	@Override
	public GGradient getDefaultValue()
	{
		return GGradient.NONE;
	}

	
	@Override
	protected GGradient getValue(String value) throws Exception
	{
		return GGradient.NONE;
	}
	
	
	@Override
	public String formatValue(GGradient value)
	{
		// Returns empty text without refreshing the label; the display changes only through
		// onUpdate.
		return "";
	}
	
	@Override
	public void onDefine(boolean defined)
	{
		this.more.setFocus();
		
		if (!defined)
		{
			super.onDefine(defined);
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
