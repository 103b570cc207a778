/*
 * Draws the cells of a text table. Column 0 holds the property name, and each later column n shows
 * the same-named KStringProp from the n-th EditorTextTable given to setInput; in two-column tree
 * mode it shows the row's own property instead. update resolves each column's property through
 * getColumnTextProp. It then picks the text, icon, italic placeholder, and the info, warning or
 * error colours from getErrorLevel. It also adds style ranges for parsed text tags and for the
 * part of the text that matches the column's filter. Property changes are collected and reported
 * to the viewer in one asynchronous batch, and the get* column methods expose the same lookups for
 * callers such as TableComparator.
 */
package com.zaltenex.text;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.Utilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringStyled;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class TextTableLabelProvider extends StyledCellLabelProvider implements EventListener
{
	/**
	 * Column n, for n of 1 or more, maps to tables.get(n - 1); setInput and dispose attach and
	 * detach listeners using this list.
	 */
	private final ArrayList<EditorTextTable> tables = new ArrayList<EditorTextTable>();

	private Font italicFont;

	private final ApplicationUI applicationUI = ApplicationUI.getInstance();

	/**
	 * Filters indexed by column; a column past the end of the list gets no highlight.
	 */
	private final ArrayList<IzFilter> filters = new ArrayList<IzFilter>();

	/**
	 * Properties changed since the queued notification was scheduled, reported together in one
	 * LabelProviderChangedEvent.
	 */
	private final HashSet<Object> pendingElements = new HashSet<Object>();

	private boolean refreshPending;

	/**
	 * When set, every column other than 0 shows the row's own property instead of mapping columns
	 * to tables.
	 */
	private boolean twoColumnTreeTable;

	public static Image getImage( KString kString )
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		// A null KString gives the "more" icon. Otherwise the icon depends on HTML versus plain
		// type and on whether tag processing is used, which gives four combinations.
		return kString == null
				? applicationUI.imageMore16
				: kString.getType() == KString.Type.HTML
						? (kString.usesTagProcessing() ? applicationUI.imageHTMLTag : applicationUI.imageHTML)
						: (kString.usesTagProcessing() ? applicationUI.imageTextTag : applicationUI.imageText);
	}

	public static Image getImage( KStringProp kStringProp )
	{
		// Unlike the KString overload, a null property gives no icon at all.
		return kStringProp != null ? getImage( kStringProp.getKString() ) : null;
	}

	public TextTableLabelProvider( ArrayList<IzFilter> filters )
	{
		if( filters != null )
		{
			this.filters.addAll( filters );
		}
	}

	public void set2ColumnTreeTable()
	{
		this.twoColumnTreeTable = true;
	}

	@Override
	public void onEvent( GEvent event )
	{
		GProp source = event.getSource();
		if( source instanceof KStringProp )
		{
			synchronized( pendingElements )
			{
				pendingElements.add( source );
				if( !refreshPending )
				{
					refreshPending = true;
					// Only the first event of a burst queues work; later events just add to the
					// set that the queued task reads.
					Display.getDefault().asyncExec( () -> {
						Object[] elements;
						synchronized( pendingElements )
						{
							// A snapshot is taken under the lock, and the listeners are notified
							// outside it.
							elements = pendingElements.toArray();
							refreshPending = false;
						}
						fireLabelProviderChanged( new LabelProviderChangedEvent( this, elements ));
					} );
				}
			}
		}
	}

	@Override
	public void update( ViewerCell cell )
	{
		Image image = null;
		String text = null;
		Color foreGround = null;
		Color backGround = null;
		Font font = null;
		ArrayList<StyleRange> styles = null;
		ArrayList tags = null;
		Object element = cell.getElement();
		final int columnIndex = cell.getColumnIndex();
		// In table mode, columns past the last table get no content, and columnIndex <=
		// tables.size() keeps tables.get(columnIndex - 1) below in range.
		if( element instanceof KStringProp
				&& ( twoColumnTreeTable || columnIndex <= tables.size()) )
		{
			KStringProp kStringProp = (KStringProp)element;
			if( columnIndex == 0 )
			{
				text = kStringProp.getPropName();
			}
			else
			{
				KStringProp kStringPropText = getColumnTextProp( (KStringProp)element, columnIndex );
				// Level 0 maps to info colours, 1 to warning and 2 to error; -1 leaves the default
				// colours.
				switch( getErrorLevel( element, columnIndex ))
				{
					case 0:
						foreGround = applicationUI.infoForeground;
						backGround = applicationUI.infoBackground;
						break;

					case 1:
						foreGround = applicationUI.warningForeground;
						backGround = applicationUI.warningBackground;
						break;

					case 2:
						foreGround = applicationUI.errorForeground;
						backGround = applicationUI.errorBackground;
						break;
				}
				// When the property is missing from this column's table, a table that must define
				// derived entries shows an italic "<undefined>" placeholder and others stay blank;
				// both cases get the "more" icon.
				if( kStringPropText == null )
				{
					if( !twoColumnTreeTable )
					{
						if(tables.get(columnIndex - 1).mustDefineDerivedEntries())
						{
							text = "<undefined>";
							font = italicFont;
						}
					}
					image = applicationUI.imageMore16;
				}
				else
				{
					KString kString = kStringPropText.getKString();
					IPropErrorItem propError = kStringPropText.getPropError( null );
					// A rejected value is shown as the user typed it rather than as the stored
					// string.
					if( propError instanceof PropErrorItemValue )
					{
						PropErrorItemValue errItem = (PropErrorItemValue)propError;
						text = errItem.getInput();
					}
					else if( kString != null )
					{
						text = kString.getRawString();
						image = getImage(kString);
					}
					else
					{
						if(!twoColumnTreeTable)
						{
							if(tables.get(columnIndex - 1).mustDefineDerivedEntries())
							{
								text = "<undefined>";
								font = italicFont;
							}
						}
						image = applicationUI.imageMore16;
					}
					if( kString != null )
					{
						// Tags are parsed from the displayed text, which may be the rejected input
						// rather than the raw string.
						tags = new ArrayList<>();
						try
						{
							new KStringStyled( kString.getType(), text, kString.usesTagProcessing(), tags );
						}
						catch( KStringException exc )
						{
							// ignored: the cell is then shown with the tags collected so far
						}
					}
				}
			}
		}
		cell.setImage( image );
		cell.setText( text );
		cell.setFont( font );
		cell.setForeground( foreGround );
		cell.setBackground( backGround );
		StyleRange filterStyleRange = null;
		// The first relaxed match of the column's filter text is made bold: filter "ab" in "xabc"
		// gives a range starting at 1 with length 2, and a negative index adds no range.
		if( text != null && columnIndex < filters.size() )
		{
			String filterText = filters.get( columnIndex ).getText();
			if( !filterText.isEmpty() )
			{
				int index = Utilities.relaxedSearchIndexOf( text, filterText );
				int end = Math.min( index + filterText.length(), text.length() );
				if( index >= 0 && end > 0 )
				{
					filterStyleRange = new StyleRange();
					filterStyleRange.font = ApplicationUI.getInstance().getBoldFont();
					filterStyleRange.start = index;
					filterStyleRange.length = filterText.length();
				}
			}
		}
		if( tags != null && !tags.isEmpty() )
		{
			// Tag styles come first and the filter range is appended to them, so both apply.
			styles = KStringStyledText.buildStyleRanges( tags );
			if( filterStyleRange != null )
			{
				styles.add( filterStyleRange );
			}
		}
		// Style ranges are set even when they are null, so a cell does not keep ranges from its
		// previous content.
		cell.setStyleRanges( styles != null
			 ? styles.toArray( new StyleRange[styles.size()] )
			 : filterStyleRange != null
			 ? new StyleRange[] { filterStyleRange }
			 : null );
		super.update( cell );
	}

	/**
	 * Listeners move from the old tables to the new ones; the list is copied, so later changes to
	 * the argument do not change the columns.
	 */
	public void setInput( ArrayList<EditorTextTable> tables )
	{
		for( EditorTextTable table : this.tables )
		{
			table.removePropListener( this );
		}
		this.tables.clear();
		this.tables.addAll( tables );
		for( EditorTextTable table : tables )
		{
			table.addPropListener( this );
		}
	}

	@Override
	public void dispose()
	{
		for( EditorTextTable table : tables )
		{
			table.removePropListener( this );
		}
		super.dispose();
	}

	public void setItalicFont( Font font )
	{
		this.italicFont = font;
	}

	public Image getColumnImage( Object element, int columnIndex )
	{
		// Column 0 and two-column mode get no icon from this method.
		if( columnIndex != 0 && !twoColumnTreeTable && element instanceof KStringProp )
		{
			KStringProp textProp = getColumnTextProp( element, columnIndex );
			if( textProp == null )
			{
				return ApplicationUI.getInstance().imageMore16;
			}
			String propName = textProp.getPropName();
			EditorTextTable table = tables.get( columnIndex - 1 );
			// The text is looked up by name in the column's table rather than taken from textProp.
			KString kString = table.getText( propName );
			return kString != null ? getImage(kString) : ApplicationUI.getInstance().imageMore16;
		}
		return null;
	}

	public String getColumnText( Object element, int columnIndex )
	{
		if( ! ( element instanceof KStringProp ))
		{
			return null;
		}
		KStringProp textProp = (KStringProp)element;
		String propName = textProp.getPropName();
		if( columnIndex == 0 )
		{
			return propName;
		}
		textProp = getColumnTextProp(textProp, columnIndex);
		if( textProp != null )
		{
			IPropErrorItem propError = textProp.getPropError( null );
			if( propError instanceof PropErrorItemValue )
			{
				PropErrorItemValue errItem = (PropErrorItemValue)propError;
				return errItem.getInput();
			}
			KString kString = textProp.getKString();
			if( kString != null )
			{
				return kString.getRawString();
			}
		}
		// Reached when the column has no property or no text; the decrement turns the column into
		// a table index, so column 3 checks tables.get(2).
		if( ! twoColumnTreeTable
				&& --columnIndex < tables.size() )
		{
			return tables.get( columnIndex ).mustDefineDerivedEntries() ? "<undefined>" : null;
		}
		return null;
	}

	public KStringProp getColumnTextProp( Object element, int columnIndex )
	{
		return element instanceof KStringProp ? getColumnTextProp( (KStringProp)element, columnIndex )
				: null;
	}

	/**
	 * Translates a row property into the same-named property of the column's table: column 2 looks
	 * up the row's name in tables.get(1), and kProp is reused when it already belongs to that
	 * table. Returns null past the last table or when the name is absent; column 0 and two-column
	 * mode return kProp unchanged.
	 */
	public KStringProp getColumnTextProp( KStringProp kProp, int columnIndex )
	{
		if( columnIndex > 0 && !twoColumnTreeTable )
		{
			columnIndex--;
			if( columnIndex >= tables.size() )
			{
				return null;
			}
			EditorTextTable table = tables.get( columnIndex );
			if( kProp.getParent() != table )
			{
				kProp = table.getProp( kProp.getPropName(), KStringProp.class );
			}
		}
		return kProp;
	}

	public Image getImage( Object element )
	{
		return getColumnImage(element, 0);
	}

	public String getText( Object element )
	{
		return getColumnText( element, 0 );
	}

	public Color getForeground( Object element, int columnIndex )
	{
		switch( getErrorLevel( element, columnIndex ))
		{
			case 0:
				return ApplicationUI.getInstance().infoForeground;

			case 1:
				return ApplicationUI.getInstance().warningForeground;

			case 2:
				return ApplicationUI.getInstance().errorForeground;
		}
		return null;
	}

	public Color getBackground( Object element, int columnIndex )
	{
		switch( getErrorLevel( element, columnIndex ))
		{
			case 0:
				return ApplicationUI.getInstance().infoBackground;

			case 1:
				return ApplicationUI.getInstance().warningBackground;

			case 2:
				return ApplicationUI.getInstance().errorBackground;
		}
		return null;
	}

	public Font getFont( Object element, int columnIndex )
	{
		if( columnIndex != 0 && !twoColumnTreeTable && italicFont != null && element instanceof KStringProp )
		{
			KStringProp textProp = getColumnTextProp( (KStringProp)element, columnIndex );
			// Italic marks a column whose property or text is missing; a null italicFont turns
			// this off.
			return textProp != null && textProp.getKString() != null ? null : italicFont;
		}
		return null;
	}

	/**
	 * Returns 2 when the property has an error, 0 when its table verifies entries and the user has
	 * not validated it, 1 when it is missing from a table that must define derived entries, and -1
	 * otherwise. Table mode looks the property up in the column's table, while two-column mode
	 * uses the property's own parent table.
	 */
	public int getErrorLevel( Object element, int columnIndex )
	{
		if( ! ( element instanceof KStringProp ))
		{
			return -1;
		}
		KStringProp kProp = (KStringProp)element;
		EditorTextTable table;
		if( twoColumnTreeTable )
		{
			PropCnr parent = kProp.getParent();
			if( ! ( parent instanceof EditorTextTable ))
			{
				return -1;
			}
			table = (EditorTextTable)parent;
		}
		else
		{
			// The post-decrement tests the original column, where 0 is the name column, and leaves
			// the table index behind: column 1 checks tables.get(0).
			if( columnIndex-- == 0 )
			{
				return -1;
			}
			if( columnIndex >= tables.size() )
			{
				// Columns past the last table are treated as info level.
				return 0;
			}
			table = tables.get( columnIndex );
			if( kProp.getParent() != table )
			{
				kProp = table.getProp( kProp.getPropName(), KStringProp.class );
				if( kProp == null )
				{
					return table.mustDefineDerivedEntries() ? 1 : -1;
				}
			}
		}
		return kProp.hasPropError() ? 2 : table.isEntryVerificationEnabled()
				&& !kProp.isUserValidated()? 0 : -1;
	}
}
