/*
 * Adapts action actor settings to the editor's designer display. The common navigator text, detail
 * text and image all come from the settings object, which the constructor requires to implement
 * IEditorActionActorSettings. Tool tips are offered only for Java action actor settings and are
 * built from their class reference. getVirtualSpace walks up the parent chain to find the
 * enclosing virtual space.
 */
package com.zaltenex.actionactor;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ActionActorDesignerProp extends DesignerProp
{
	private final PropertyEditorSetup	editorSetup;

	public ActionActorDesignerProp(AbstractSettings propertyContainer, PropertyEditorSetup editorSetup)
	{
		super(propertyContainer);
		// The base constructor runs before this check. Every cast to IEditorActionActorSettings
		// below relies on it.
		if (!(propertyContainer instanceof IEditorActionActorSettings))
			throw new IllegalArgumentException("propertyContainer must implement IActorPropDesigner");

		this.editorSetup = editorSetup;
	}

	public EditorVirtualSpace getVirtualSpace()
	{
		PropCnr cnr = propertyContainer.getParent();
		
		// The walk starts at the direct parent, so the container itself is never returned. The
		// result is null when no ancestor is an EditorVirtualSpace.
		while (cnr != null)
		{
			if (cnr instanceof EditorVirtualSpace)
				return (EditorVirtualSpace)cnr;
			
			cnr = cnr.getParent();
		}
		
		return null;
	}

	@Override
	public String getSubPropertyName(IGProp<?> property)
	{
		return null;
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup()
	{
		return editorSetup;
	}
	
	/**
	 * Both text variants ignore their flags: the one-argument form gives the description and the
	 * two-argument form gives the details.
	 */
	@Override public String getCNText(int viewFlags)
	{
		return ((IEditorActionActorSettings)propertyContainer).getDescription();
	}

	@Override public String getCNText(int viewFlags, int textFlags)
	{
		return ((IEditorActionActorSettings)propertyContainer).getDetails();
	}

	@Override public Image getCNImage(int viewFlags)
	{
		return ((IEditorActionActorSettings)propertyContainer).getActorImage();
	}
	
	@Override
	public boolean hasCNToolTip(ViewerCell cell)
	{
		// Disposed containers get no tool tip. For live containers, only Java action actor
		// settings get one, and it is based on their class reference.
		if (propertyContainer.isDisposed())
			return false;

		if (propertyContainer instanceof EditorJavaActionActor.Settings)
			return hasCNToolTip0((GProp) ((EditorJavaActionActor.Settings) propertyContainer).getClassReference(), cell);

		return false;
	}

	@Override
	public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent)
	{
		if (propertyContainer.isDisposed())
			return null;

		if (propertyContainer instanceof EditorJavaActionActor.Settings)
			return createCNToolTip0((GProp) ((EditorJavaActionActor.Settings) propertyContainer).getClassReference(), event, cell, parent);

		return null;
	}
	
}
