/*
 * Gives a viewer a flat list of KStringProp rows taken from the EditorTextTable objects in the
 * input array. The rows are combined in one of three modes: the first table's entries, the union
 * by property name, or those entries of the first table whose names occur in every table.
 * inputChanged registers this provider as a listener on the tables and computes the rows at once.
 * getChildren caches the rows until a property event, a mode change or new input clears them.
 * Property events are merged into one asynchronous refresh on the default display.
 */
package com.zaltenex.text;

import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class TextTableContentProvider implements EventListener, ITreeContentProvider
{
	public static final int TYPE_FROM_ORIGINAL = 0;

	public static final int TYPE_UNION = 1;

	public static final int TYPE_INTERSECTION = 2;

	/**
	 * Kept in input order; index 0 is the first table that FROM_ORIGINAL and INTERSECTION draw
	 * their rows from.
	 */
	private final ArrayList<EditorTextTable> tables = new ArrayList<EditorTextTable>();

	private int type;

	private StructuredViewer viewer;

	private Object[] input;

	/**
	 * Cached rows; null means the next getChildren call recomputes them.
	 */
	private Object[] children;

	/**
	 * The same rows as a set, used by getParent to look up membership.
	 */
	private HashSet<Object> elementSet;

	/**
	 * True while a refresh is queued, so a burst of events schedules only one asyncExec.
	 */
	private boolean refreshPending;

	/**
	 * Only the caches are dropped here; the new mode shows after the viewer is refreshed.
	 */
	public void setType( int type )
	{
		this.children = null;
		this.elementSet = null;
		this.type = type;
	}

	@Override
	public void onEvent( GEvent event )
	{
		if( viewer != null )
		{
			GProp source = event.getSource();
			if( source instanceof KStringProp || source instanceof EditorTextTable )
			{
				synchronized( tables )
				{
					// The cache is cleared on every event, even when a refresh is already queued,
					// so the queued refresh works from the latest properties.
					children = null;
					if( refreshPending )
					{
						return;
					}
					refreshPending = true;
				}

				Display.getDefault().asyncExec( () -> {
					synchronized( tables )
					{
						// The flag is reset before the refresh, so events that arrive during the
						// refresh queue another one.
						refreshPending = false;
					}
					Control control = viewer.getControl();
					if( control != null && !control.isDisposed() )
					{
						viewer.refresh( input );
					}
				} );
			}
		}
	}

	@Override
	public void inputChanged( Viewer viewerParam, Object oldInput, Object newInput )
	{
		viewer = (StructuredViewer)viewerParam;
		// The provider detaches from the old tables before attaching to the new ones, so old
		// tables stop triggering refreshes.
		for( EditorTextTable table : tables )
		{
			table.removePropListener( this );
		}
		tables.clear();

		this.input = null;
		this.children = null;
		this.elementSet = null;
		if( newInput instanceof Object[] )
		{
			this.input = (Object[])newInput;
			for( Object object : this.input )
			{
				if( object instanceof EditorTextTable )
				{
					EditorTextTable table = (EditorTextTable)object;
					table.addPropListener( this );
					tables.add( table );
				}
			}

			getChildren( this.input );
		}
	}

	@Override
	public void dispose()
	{
		for( EditorTextTable table : tables )
		{
			table.removePropListener( this );
		}
		tables.clear();
		children = null;
	}

	@Override
	public Object[] getElements( Object element )
	{
		return getChildren( element );
	}

	@Override
	public Object[] getChildren( Object element )
	{
		synchronized( this )
		{
			// Only the input root has children; row elements get null, which keeps the tree one
			// level deep.
			if( element != input )
			{
				return null;
			}
			if( children != null )
			{
				return children;
			}
			if( tables.isEmpty() )
			{
				elementSet = new HashSet<Object>();
				children = ContentProvider.EMPTY_ARRAY;
				return children;
			}
		}
		HashSet<Object> newElements = new HashSet<Object>();
		switch( type )
		{
			case TYPE_FROM_ORIGINAL:
				for( GProp prop : tables.get( 0 ).getProps() )
				{
					if( prop instanceof KStringProp )
					{
						newElements.add( prop );
					}
				}
				break;

			case TYPE_UNION:
				HashSet<String> propNames = new HashSet<String>();
				for( EditorTextTable table : tables )
				{
					for( GProp prop : table.getProps() )
					{
						// propNames.add returns false for a name already seen, so the first table
						// that lists a name supplies its row: tables A{x,y} and B{y,z} give A.x,
						// A.y and B.z.
						if( prop instanceof KStringProp && propNames.add( prop.getPropName() ) )
						{
							newElements.add( prop );
						}
					}
				}
				break;

			case TYPE_INTERSECTION:
				HashMap<String, GProp> firstTableProps = new HashMap<String, GProp>();
				for( GProp prop : tables.get( 0 ).getProps() )
				{
					if( prop instanceof KStringProp )
					{
						firstTableProps.put( prop.getPropName(), prop );
					}
				}
				HashSet<String> propNameIntersection = null;
				// Runs over indices size-1 down to 1, intersecting the names of every table except
				// the first. With a single table the loop never runs and the intersection stays
				// null, so all of the first table's rows are kept.
				for( int index = tables.size(); --index > 0; )
				{
					HashSet<String> propNames2 = new HashSet<String>();
					for( GProp prop : tables.get( index ).getProps() )
					{
						if( prop instanceof KStringProp )
						{
							propNames2.add( prop.getPropName() );
						}
					}
					if( propNameIntersection == null )
					{
						propNameIntersection = propNames2;
					}
					else
					{
						propNameIntersection.retainAll( propNames2 );
					}
				}
				if( propNameIntersection != null )
				{
					// For example, A{x,y}, B{y,z} and C{y} leave only y, taken from A.
					for( Iterator<String> iterator = firstTableProps.keySet().iterator(); iterator.hasNext(); )
					{
						String propName = iterator.next();
						if( !propNameIntersection.contains( propName ) )
						{
							iterator.remove();
						}
					}
				}
				newElements.addAll( firstTableProps.values() );
				break;
		}
		synchronized( this )
		{
			elementSet = newElements;
			// The array order comes from HashSet iteration and carries no meaning; any sorting is
			// up to the viewer's comparator.
			children = elementSet.toArray();
			return children;
		}
	}

	@Override
	public Object getParent( Object element )
	{
		// Only rows from the last computation report the input as their parent.
		return elementSet == null ? null : elementSet.contains( element ) ? input : null;
	}

	@Override
	public boolean hasChildren( Object element )
	{
		Object[] elementChildren = getChildren( element );
		if( elementChildren != null && elementChildren.length > 0 )
		{
			return true;
		}
		return false;
	}
}
