/*
 * Adapter that lets font property containers show in the designer tree. Images, labels, type
 * descriptions and tooltips come from the container when it implements IEditorFont, and from
 * DesignerProp otherwise. Move and delete rules are narrowed for the font containers, and all
 * other actions go to the superclass.
 */
package com.zaltenex.font.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class FontDesignerProp extends DesignerProp
	{
	/**
	 * Constructor.
	 * @param parent parent element.
	 */
	FontDesignerProp(final PropCnr parent)
		{
		super(parent);
		}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup()
		{
		return (Activator.setupFont);
		}

	@Override
	public Image getCNImage(final int viewFlags)
		{
		if (propertyContainer instanceof IEditorFont)
			return (((IEditorFont)propertyContainer).getCNImage());

		return (super.getCNImage(viewFlags));
		}

	@Override
	public int getCNCategory()
		{
		// Gives a files container category -1 and any other container 0, so the two kinds group
		// separately.
		return ((propertyContainer instanceof EditorFontFiles) ? -1 : 0);
		}

	@Override
	public String getCNText(final int viewFlags)
		{
		if (propertyContainer instanceof IEditorFont)
			return (((IEditorFont)propertyContainer).getCNText());

		return (super.getCNText(viewFlags));
		}

	@Override
	public StyledString getCNStyledText(final int viewFlags)
		{
		// Uses the plain text unstyled whenever getCNText returns non-null; viewFlags only reach
		// the superclass fallback.
		final String text = getCNText(0);
		if (text != null)
			return (new StyledString(text));

		return (super.getCNStyledText(viewFlags));
		}

	@Override
	public String getCNDescriptionType()
		{
		if (propertyContainer instanceof IEditorFont)
			return (((IEditorFont)propertyContainer).getCNType());

		return (super.getCNDescriptionType());
		}

	@Override
	public String canPerform(final int action)
		{
		switch (action)
			{
			case OP_MOVE: // Move.
				// A files container directly under EditorFontFaces may be moved or deleted, but
				// one anywhere else may not, and neither may an EditorFontFaces container. A null
				// return permits the action.
				if ((propertyContainer instanceof EditorFontFiles) && !(propertyContainer.getParent() instanceof EditorFontFaces))
					return ("Cannot move the Font Icon Files container");
				else if (propertyContainer instanceof EditorFontFaces)
					return ("Cannot move the Font Faces container");
				return (null);

			case OP_DELETE: // Delete.
				if ((propertyContainer instanceof EditorFontFiles) && !(propertyContainer.getParent() instanceof EditorFontFaces))
					return ("Cannot delete the Font Icon Files container");
				else if (propertyContainer instanceof EditorFontFaces)
					return ("Cannot delete the Font Faces container");
				return (null);

			default:
				// Any other action drops out of the switch to the superclass check.
				break;
			}

		return (super.canPerform(action));
		}

	@Override
	public boolean hasCNToolTip(final ViewerCell cell)
		{
		// A disposed container offers no tooltip, and otherwise one is always offered;
		// createCNToolTip repeats the disposed check and returns null.
		if (propertyContainer.isDisposed())
			return (false);

		return (true);
		}

	@Override
	public Point getCNToolTipShift(final ViewerCell cell)
		{
		return (null);
		}

	@Override
	public int getCNToolTipTimeDisplayed(final ViewerCell cell)
		{
		return (-1);
		}

	@Override
	public Composite createCNToolTip(final Event event, final ViewerCell cell, final Composite parent)
		{
		if (propertyContainer.isDisposed())
			return (null);

		Composite result = null;

		// Only IEditorFont containers build a tooltip, so for others the result stays null and no
		// verification errors are appended.
		if (propertyContainer instanceof IEditorFont)
			result = ((IEditorFont)propertyContainer).createTooltip(parent);

		if (result != null)
			appendTooltipPropErrors(result);

		return (result);
		}
	}
