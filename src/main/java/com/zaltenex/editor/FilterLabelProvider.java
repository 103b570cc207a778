/*
 * Wraps another label provider and passes each call to it when the delegate supports that
 * interface, otherwise returning null. getColumnText and getColumnImage instead fall back to the
 * delegate's plain text and image. Its own work is in getStyledText, which takes the delegate's
 * styled text, or builds one from plain text, and bolds the first match of the current filter text
 * with the filter's styler. The filter can be replaced through setFilter, and each call reads
 * whichever filter is set at that moment.
 */
package com.zaltenex.editor;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.ICommonLabelProvider;
import org.eclipse.ui.navigator.IDescriptionProvider;
import org.eclipse.ui.navigator.IMementoAware;

class FilterLabelProvider implements IStyledLabelProvider, ITableColorProvider, ITableFontProvider,
		ITableLabelProvider, ICommonLabelProvider
{
	private final IBaseLabelProvider delegate;
	private EndNodeTextFilter filter;

	FilterLabelProvider( IBaseLabelProvider delegate, EndNodeTextFilter filter )
	{
		this.delegate = delegate;
		this.filter = filter;
	}

	void setFilter( EndNodeTextFilter filter )
	{
		this.filter = filter;
	}

	@Override
	public void dispose()
	{
		delegate.dispose();
	}

	@Override
	public void addListener( ILabelProviderListener listener )
	{
		delegate.addListener( listener );
	}

	@Override
	public void removeListener( ILabelProviderListener listener )
	{
		delegate.removeListener( listener );
	}

	@Override
	public boolean isLabelProperty( Object element, String property )
	{
		return delegate.isLabelProperty( element, property );
	}

	@Override
	public void saveState( IMemento memento )
	{
		if ( delegate instanceof IMementoAware )
			((IMementoAware)delegate).saveState( memento );
	}

	@Override
	public void restoreState( IMemento memento )
	{
		if ( delegate instanceof IMementoAware )
			((IMementoAware)delegate).restoreState( memento );
	}

	@Override
	public String getText( Object element )
	{
		return delegate instanceof ILabelProvider ? ((ILabelProvider)delegate).getText( element ) : null;
	}

	@Override
	public Image getImage( Object element )
	{
		return delegate instanceof ILabelProvider ? ((ILabelProvider)delegate).getImage( element ) : null;
	}

	@Override
	public String getDescription( Object anElement )
	{
		return delegate instanceof IDescriptionProvider ? ((IDescriptionProvider)delegate).getDescription( anElement ) : null;
	}

	@Override
	public Image getColumnImage( Object element, int columnIndex )
	{
		// Without table support in the delegate, columnIndex is ignored, so every column shows the
		// same image.
		return delegate instanceof ITableLabelProvider ? ((ITableLabelProvider)delegate).getColumnImage( element, columnIndex ) :
			((ILabelProvider)delegate).getImage( element );
	}

	@Override
	public String getColumnText( Object element, int columnIndex )
	{
		// Without table support in the delegate, every column shows the same plain text.
		return delegate instanceof ITableLabelProvider ? ((ITableLabelProvider)delegate).getColumnText( element, columnIndex ) :
			((ILabelProvider)delegate).getText( element );
	}

	@Override
	public Color getForeground( Object element, int columnIndex )
	{
		return delegate instanceof ITableColorProvider ? ((ITableColorProvider)delegate).getForeground( element, columnIndex ) : null;
	}

	@Override
	public Color getBackground( Object element, int columnIndex )
	{
		return delegate instanceof ITableColorProvider ? ((ITableColorProvider)delegate).getBackground( element, columnIndex ) : null;
	}

	@Override
	public Font getFont( Object element, int columnIndex )
	{
		return delegate instanceof ITableFontProvider ? ((ITableFontProvider)delegate).getFont( element, columnIndex ) : null;
	}

	@Override
	public void init( ICommonContentExtensionSite aConfig )
	{
		if ( delegate instanceof ICommonLabelProvider )
			((ICommonLabelProvider)delegate).init( aConfig );
	}

	@Override
	public StyledString getStyledText( Object element )
	{
		StyledString s = null;
		if ( delegate instanceof IStyledLabelProvider )
			s = ((IStyledLabelProvider)delegate).getStyledText( element );

		// A delegate with no styled support, or one returning null, leads to building the string
		// from getText; null text gives a null result.
		if ( null == s )
		{
			String text = getText( element );
			if ( null == text )
				return null;
			s = new StyledString( text );
			String filterText = filter.getFilterText();
			if ( null != filterText && ! filterText.isEmpty() )
			{
				// Matching goes exact case first, then both strings upper-cased, then both
				// lower-cased. For text "MaxValue" and filter "value", the exact search fails,
				// "MAXVALUE" finds "VALUE" at 3, and characters 3 to 7 are bolded.
				int i = text.indexOf( filterText );
				if ( i < 0 )
				{
					i = text.toUpperCase().indexOf( filterText.toUpperCase() );
					if ( i < 0 )
					{
						i = text.toLowerCase().indexOf( filterText.toLowerCase() );
					}
				}
				if ( i >= 0 )
				{
					// The span length is the filter's own length, and only the first match is
					// styled.
					s.setStyle( i, filterText.length(), filter.getBoldFontStyler() );
				}
			}
		}
		else
		{
			// Runs the same search over the delegate's styled string and adds the bold style on
			// top of the styles it already has.
			String filterText = filter.getFilterText();
			if ( null != filterText && ! filterText.isEmpty() )
			{
				String text = s.getString();
				int i = text.indexOf( filterText );
				if ( i < 0 )
				{
					i = text.toUpperCase().indexOf( filterText.toUpperCase() );
					if ( i < 0 )
					{
						i = text.toLowerCase().indexOf( filterText.toLowerCase() );
					}
				}
				if ( i >= 0 )
				{
					s.setStyle( i, filterText.length(), filter.getBoldFontStyler() );
				}
			}
		}

		return s;
	}
}
