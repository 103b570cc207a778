/*
 * Edits a font property shown as a text label beside a "more" button that opens a font dialog.
 * onMore runs the dialog, stores a confirmed result and passes it to onUpdate, which formats the
 * font text for the label and tooltip. formatValue also routes to onUpdate and returns empty text,
 * so the label is the only display.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.FontDialog;
import com.galvedor.prop.FontProp;
import com.galvedor.prop.GFont;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

public class FontPropEditor extends BaseEditor<FontProp, GFont> implements MouseListener
{
	private IZ_Label label;
	private String text;
	
	@Override
	protected void create()
	{
		this.createGridLayout(2, 0);
		createMoreButton("Display Font Chooser");

		GridData labelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		this.label = new IZ_Label(parent, SWT.LEFT);
		label.setLayoutData(labelLayoutData);
		label.setBackground(appUI.propEditorBackground);
		label.addMouseListener(this);
	}
	
	
	@Override
	protected void setColors(Control... components)
	{
		super.setColors(label);
	}
	
	
	@Override
	public void onMore()
	{
		GFont current = getCurrentValue();
		// With no font set, the dialog starts from GFont.DEFAULT.
		GFont value = new FontDialog(label.getShell(), (current != null) ? current : GFont.DEFAULT).open();
		if (value != null)
		{
			setCurrentValue(value);
			onUpdate(value);
			more.setFocus();
		}
		else if (current == null)
		{
			// Cancelling with no current font undefines the property again, so it is not left
			// defined with no value.
			onDefine(false);
		}
	}

	@Override
	public void onUndefined()
	{
		if (label.isVisible())
		{
			label.setVisible(false);
			parent.layout(true);
		}
	}

	
	/**
	 * Display the property.
	 * 
	 * @param font the font to display
	 */
	@Override
	public void onUpdate(GFont font)
	{
		// "|" separators become ", " (e.g. "Serif|12" shows as "Serif, 12"), and each "&" is
		// doubled because an SWT label takes a single "&" as a mnemonic marker.
		text = font.getString().replace("|", ", ").replace("&", "&&");
		label.setText(text);
		label.setToolTipText(text);
		
		// Relayout happens only when the label turns visible, not on every text change.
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
		return text;
	}
	
	
	@Override
	public GFont getDefaultValue()
	{
		return GFont.DEFAULT;
	}

	
	@Override
	protected GFont getValue(String value) throws Exception
	{
		return GFont.DEFAULT;
	}
	
	
	@Override
	public String formatValue(GFont value)
	{
		onUpdate(value);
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
