package com.zaltenex.panel.prop;

import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.LinkData;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.runtime.IAdaptable;

public class DragDropPropCnr extends PropCnr
{
	public DragDropPropCnr()
	{ }

	public DragDropPropCnr( Atom atom )
	{
		super( atom );
	}

	public LinkData getLinkData( UIContainer container )
	{
		// Only DragDropLinkAdapter props are collected; other props in this container are skipped,
		// so the list may be empty.
		ArrayList<IAdaptable> list = new ArrayList<IAdaptable>();
		for( GProp prop : getProps() )
		{
			if( prop instanceof DragDropLinkAdapter )
				list.add( ((DragDropLinkAdapter) prop).getLinkCapable() );
		}
		// The container is cast to IAdaptable, so every container passed here must implement it.
		return new LinkData( (IAdaptable) container, list );
	}

	public void initializeDND()
	{
		// Props and the source map are cleared together so no dropped copy keeps a stale source
		// entry.
		try
		{ removeAllProps(); }
		catch( PropException e )
		{ throw new InternalError( "Shouldn't be", e ); }
		compSources.clear();
	}

	public void addDNDComp( UIComp comp )
	{
		UIPanelBase source = comp.getUIPanel();

		// Copy comp so we can set new name and maybe add layout also
		UIComp compNew = comp.clone();
		if( compNew.getLayout() == null )
		{
			LayoutProp layout = new LayoutProp( Atom.LAYOUT );
			compNew.addProp2( layout );
		}
		String name = compNew.getPropName();
		// A clashing name is replaced by a unique atom so the added copy never collides with an
		// earlier drop.
		if( containsProp( name ) )
		{
			Atom nameNew = createUniqueAtom( name );
			compNew.renameProp2( nameNew );
		}
		addProp2( compNew );

		// The source is only recorded when the original component belongs to a panel; otherwise
		// getDNDComp returns the copy itself.
		if( source != null )
			compSources.put( compNew, comp );
	}

	/**
	 * Get a dropped component, or its source component if one is known
	 * @param formatDataList Text used in the error message
	 * @param index Index of the component in this container
	 * @return The source component, or the dropped component if no source is known
	 * @throws Exception If the property at the index is not a UIComp
	 */
	public UIComp getDNDComp( String formatDataList, int index ) throws Exception
	{
		// The index must be within the prop count; the post-increment has no effect outside this
		// call.
		GProp propComp = getProp( index++ );
		if( !(propComp instanceof UIComp) )
		{
			throw new Exception( "Drop component '" + formatDataList + "' is not UIComp: " + propComp );
		}
		UIComp compNew = (UIComp) propComp;
		// The lookup is keyed on the copy added by addDNDComp, so only those copies map back to a
		// source.
		UIComp compSource = compSources.get( compNew );
		return compSource != null ? compSource : compNew;
	}

	@Override
	protected void logPropNotFound( String atomName )
	{
		// Missing props are not logged
	}

	private HashMap<UIComp,UIComp> compSources = new HashMap<UIComp,UIComp>();
}
