/*
 * Navigator prop for an EditorSelector that supplies the selector's image, label, type name and a
 * tooltip built from SWT widgets. When the container's parent is a FilePropCnr, the label comes
 * from this prop's getParent() instead. The tooltip is a two-column grid holding a header with
 * label and image, a separator, the description, the expression, any parse error and then the prop
 * errors. addSelectorExpressionComponents is public and static and takes the selector and the
 * parent composite as arguments.
 */
package com.zaltenex.selector.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.Selector;
import com.galvedor.prop.SelectorExpression;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class SelectorDesignerProp extends DesignerProp
{
	SelectorDesignerProp(EditorSelector sel)
	{
		super(sel);
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup()
	{
		return Activator.setupSelector;
	}

	@Override
	public Image getCNImage(int flags)
	{
		return ApplicationUI.getInstance().imageSelector;
	}

	@Override
	public String getCNText(int flags)
	{
		if (propertyContainer.getParent() instanceof FilePropCnr)
			return getParent().getCNText(flags);
		return super.getCNText(flags);
	}

	@Override
	public StyledString getCNStyledText(int flags)
	{
		// Always uses flags 0 for the text, whatever flags are asked for. The parent's styled text
		// is used only when that text is null.
		String text = getCNText(0);
		return (text != null) ? new StyledString(text) : super.getCNStyledText(flags);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Selector";
	}
	
	@Override
	public boolean hasCNToolTip(ViewerCell cell)
	{
		// A disposed container gets no tooltip; createCNToolTip checks the same condition and
		// returns null.
		if (propertyContainer.isDisposed())
			return false;
		return true;
	}

	@Override
	public Point getCNToolTipShift(ViewerCell cell)
	{
		return null;
	}
	
	@Override
	public int getCNToolTipTimeDisplayed(ViewerCell cell)
	{
		return -1;
	}

	/**
	 * Adds rows to a parent that is expected to use a two-column GridLayout: description rows when
	 * the selector has one, then the expression spanning both columns, then an error row when an
	 * expression exists but fails to parse. verticalIndent applies to the first row added; after a
	 * description the expression row uses 8 instead.
	 */
	public static void addSelectorExpressionComponents(Composite parent, Selector selector, int verticalIndent)
	{
		Label component;
		GridData gdComponent;
		
		String description = selector.getString(Atom.DESCR, "");
		if (!description.isEmpty())
		{
			gdComponent = new GridData(SWT.LEFT, SWT.TOP, false, false);
			gdComponent.verticalIndent = verticalIndent;
			component = new Label(parent, SWT.NONE);
			component.setText("Description:");
			component.setLayoutData(gdComponent);

			gdComponent = new GridData(SWT.LEFT, SWT.TOP, false, false);
			gdComponent.verticalIndent = verticalIndent;
			component = new Label(parent, SWT.NONE);
			component.setText(description);
			component.setLayoutData(gdComponent);
			
			verticalIndent = 8;
		}
		ApplicationUI ui = ApplicationUI.getInstance();
		SelectorExpression sNode = selector.getSelectorExpression(false);
		// The expression is parsed here; when it is absent or fails to parse, the raw TEXT atom or
		// '<undefined>' is shown instead of getExpression().
		boolean valid = ((sNode != null) && sNode.parse());
		
		gdComponent = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gdComponent.verticalIndent   = verticalIndent;
		component = new Label(parent, SWT.NONE);
		component.setText("Expression:");
		component.setLayoutData(gdComponent);

		gdComponent = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gdComponent.verticalIndent = 4;
		valid = (sNode != null) && valid;
		component = new Label(parent, SWT.WRAP);
		component.setText((valid ? sNode.getExpression() : selector.getString(Atom.TEXT, "<undefined>")).replaceAll("&", "&&"));		// Because of "&" without a double it is treated as a mnemonic key
		component.setFont(ui.getFixedFont());
		component.setLayoutData(gdComponent);
		// A label wider than 800 pixels gets a width hint of 800, so the SWT.WRAP label wraps
		// instead of widening the tooltip.
		if (component.computeSize(SWT.DEFAULT, SWT.DEFAULT).x > 800)
			gdComponent.widthHint = 800;
		
		// A missing expression shows no error row, only the raw text or '<undefined>'.
		if ((!valid) && (sNode != null))
		{
			gdComponent = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
			gdComponent.verticalIndent = 8;
			component = new Label(parent, SWT.NONE);
			component.setText("Error:");
			component.setLayoutData(gdComponent);

			gdComponent = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
			gdComponent.verticalIndent = 4;

			component = new Label(parent, SWT.WRAP);
			component.setText(sNode.getError());
			component.setFont(ui.getFixedFont());
			component.setLayoutData(gdComponent);
			component.setForeground(ui.errorForeground);
			if (component.computeSize(SWT.DEFAULT, SWT.DEFAULT).x > 800)
				gdComponent.widthHint = 800;
		}
	}
	
	@Override
    public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent)
	{
		if (propertyContainer.isDisposed())
			return null;
		
		Composite     composite = new Composite(parent, SWT.NONE);
		GridLayout    gridLayout;
		GridData      gdComponent;
		Label         component;
		
		// Two columns match the span of 2 used by every full-width row, including the rows added
		// by addSelectorExpressionComponents.
		gridLayout                   = new GridLayout(2, false);
		gridLayout.verticalSpacing   = 2;
		gridLayout.horizontalSpacing = 8;
		gridLayout.marginHeight      = 4;
		gridLayout.marginWidth       = 8;
		composite.setLayout(gridLayout);

		CLabel cLabel = new CLabel(composite, SWT.NONE);
		cLabel.setText(getCNText(0) + ":");
		cLabel.setFont(ApplicationUI.getInstance().getBoldFont());
		cLabel.setImage(getCNImage(0));
		cLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		component   = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gdComponent = new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1);
		component.setLayoutData(gdComponent);
		EditorSelector selector = (EditorSelector)propertyContainer;
		// An indent of 4 places the first added row just below the separator, and the prop errors
		// follow after the expression rows.
		addSelectorExpressionComponents(composite, selector, 4);
		appendTooltipPropErrors(composite);
		return composite;
    }
}
