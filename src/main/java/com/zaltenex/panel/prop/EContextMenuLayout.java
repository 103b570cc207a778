/*
 * Layout manager for context menus that ties the layout to EContextMenuData. It names that class
 * as its per-child data type, creates it as the default for a component and gives its empty setup
 * to the property editor. Each instance holds a designer object bound to that layout.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.ContextMenuLayout;
import com.galvedor.prop.ui.UIComp;

import org.eclipse.swt.graphics.Image;

public class EContextMenuLayout extends ContextMenuLayout implements IELayoutMgr<EContextMenuData>
{
	private UILayoutDesignerProp designer = new UILayoutDesignerProp( this );

	public EContextMenuLayout()
	{}

	public EContextMenuLayout( Atom name )
	{
		super( name );
	}

	@Override
	public Class<EContextMenuData> getLayoutDataClass()
	{
		return EContextMenuData.class;
	}

	@Override
	public UILayoutDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return EContextMenuData.setup;
	}

	@Override
	public Image getCNImage( boolean mobile )
	{
		return ApplicationUI.getInstance().imageUIContextMenu;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Context menu layout";
	}

	@Override
	public EContextMenuLayout clone()
	{
		EContextMenuLayout result = (EContextMenuLayout)super.clone();
		// A copied designer would still point at the original layout, so the clone gets its own
		// designer bound to itself.
		result.designer = new UILayoutDesignerProp( result );
		return result;
	}

	@Override
	public EContextMenuData createDefaultLayoutProp( UIComp comp )
	{
		return new EContextMenuData( comp );
	}

	@Override
	public Object[] getTransferProps()
	{
		return null;
	}
}
