/*
 * Edits a table cell as a one-line IZ_Text field and feeds the typed text into the JFace cell
 * editor cycle. createControl builds the widget and hooks its listeners. Each text change goes
 * through editOccured, which validates the text and calls valueChanged. Key presses, mouse-ups,
 * focusing and the perform* clipboard actions re-read the selection and caret to refresh cached
 * copy, cut, delete and select-all flags, and an enablement event fires only when a cached flag
 * changes. doSetValue writes text without going through that path, and plain Enter applies the
 * value only through the default-selection event.
 */
package com.zaltenex.text;

import com.galvedor.swt.widget.IZ_Text;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TTextCellEditor extends CellEditor
{
	/**
	 * Created in createControl and null before that, which the null checks in doSetFocus and the
	 * is*Enabled methods allow for.
	 */
	protected IZ_Text text;

	/**
	 * Created once by getModifyListener, so doSetValue removes and re-adds exactly the listener
	 * that was registered.
	 */
	private ModifyListener modifyListener;

	/**
	 * Last reported selection state; COPY and CUT enablement events fire only when this flips.
	 */
	private boolean hasSelection = false;

	/**
	 * Last reported delete state, compared against isDeleteEnabled so that no redundant event is
	 * fired.
	 */
	private boolean deleteEnabled = false;

	private boolean selectAllEnabled = false;

	/**
	 * Picks the horizontal bounds adjustment in createControl: 0 takes one offset and any other
	 * value takes the other.
	 */
	private final int alignment;

	public TTextCellEditor( int alignment, Composite parent )
	{
		super( parent, SWT.SINGLE );
		this.alignment = alignment;
	}

	private void updateDeleteEnabled()
	{
		boolean old = deleteEnabled;
		deleteEnabled = isDeleteEnabled();
		if( old != deleteEnabled )
		{
			fireEnablementChanged( DELETE );
		}
	}

	private void updateSelectAllEnabled()
	{
		boolean old = selectAllEnabled;
		selectAllEnabled = isSelectAllEnabled();
		if( old != selectAllEnabled )
		{
			fireEnablementChanged( SELECT_ALL );
		}
	}

	/**
	 * COPY and CUT are fired together because both depend only on whether any text is selected.
	 */
	private void updateSelectionEnabled()
	{
		boolean pre = hasSelection;
		this.hasSelection = text.getSelectionCount() > 0;
		if( pre != hasSelection )
		{
			fireEnablementChanged( COPY );
			fireEnablementChanged( CUT );
		}
	}

	protected Control createControl( Composite parent )
	{
		// The style always includes SWT.SINGLE on top of the editor's own style bits.
		text = new IZ_Text( parent, SWT.SINGLE | getStyle() )
		{
			@Override
			public void setBounds( int x, int y, int width, int height )
			{
				// Table cell editor horizontal alignment
				if( alignment == 0 )
				{
					// With alignment 0, bounds (100, 20, 80, 18) become (97, 21, 83, 15): the
					// field moves left and widens by 3, then the final call moves it down 1 and
					// makes it 3 shorter.
					x -= 3;
					width += 3;
				}
				else
				{
					// Any other alignment moves the field right and narrows it by 6, so (100, 20,
					// 80, 18) becomes (106, 21, 74, 15).
					x += 6;
					width -= 6;
				}
				super.setBounds( x, y + 1, width, height - 3 );
			}
		};
		text.addSelectionListener( new SelectionAdapter()
		{
			public void widgetDefaultSelected( SelectionEvent event )
			{
				handleDefaultSelection( event );
			}
		} );
		text.addKeyListener( new KeyAdapter()
		{
			// hook key pressed
			public void keyPressed( KeyEvent e )
			{
				// The Enter filtering in keyReleaseOccured runs on key press here, and the base
				// class may cancel or apply the edit in response.
				keyReleaseOccured( e );

				// as a result of processing the above call, clients may have
				// disposed this cell editor
				if( (getControl() == null) || getControl().isDisposed() )
				{
					return;
				}
				// Refreshing after every key keeps the flags right after typing, arrow moves and
				// Shift selection.
				updateSelectionEnabled();
				updateDeleteEnabled();
				updateSelectAllEnabled();
			}
		} );
		text.addTraverseListener( new TraverseListener()
		{
			public void keyTraversed( TraverseEvent e )
			{
				// override default traversal behaviour
				if( e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN )
				{
					// Cancelling the traversal stops Escape and Return from moving focus out of
					// the field.
					e.doit = false;
				}
			}
		} );
		// Mouse selection produces no key events, so the flags are also refreshed when the button
		// is released.
		text.addListener( SWT.MouseUp, event -> {
			updateSelectionEnabled();
			updateDeleteEnabled();
			updateSelectAllEnabled();
		} );
		text.addListener( SWT.FocusOut, event -> focusLost() );
		text.setFont( parent.getFont() );
		text.setBackground( parent.getBackground() );
		// The text is set before the modify listener is attached, so the initial empty text is not
		// validated.
		text.setText( "" ); // $NON-NLS-1$
		text.addModifyListener( getModifyListener() );

		return text;
	}

	protected Object doGetValue()
	{
		return text.getText();
	}

	protected void doSetFocus()
	{
		if( text != null )
		{
			// Selecting all before focusing lets the first keystroke replace the existing value.
			text.selectAll();
			text.setFocus();
			updateSelectionEnabled();
			updateDeleteEnabled();
			updateSelectAllEnabled();
		}
	}

	protected void doSetValue( Object value )
	{
		// Precondition: the control exists and the value is a String; a null value also fails the
		// assertion.
		Assert.isTrue( text != null && (value instanceof String) );
		String s = (String)value;
		// Equal text is left untouched, which keeps the caret and selection where they are.
		if( !s.equals( text.getText() ))
		{
			// Detaching the listener means a programmatic change does not run editOccured, so
			// setting a value does not count as an edit.
			text.removeModifyListener( getModifyListener() );
			text.setText( s );
			text.addModifyListener( getModifyListener() );
		}
	}

	protected void editOccured( ModifyEvent e )
	{
		String value = text.getText();
		if( value == null )
		{
			value = ""; //$NON-NLS-1$
		}
		Object typedValue = value;
		// Validity is compared before and after, so valueChanged can report a transition such as
		// valid to invalid.
		boolean oldValidState = isValueValid();
		boolean newValidState = isCorrect( typedValue );
		// The error message is used as a MessageFormat pattern with the text as argument {0}:
		// pattern "Bad: {0}" and text "ab" give "Bad: ab".
		if( !newValidState  )
		{
			// try to insert the current value into the error message.
			setErrorMessage( MessageFormat.format( getErrorMessage(), new Object[] { value } ));
		}
		valueChanged( oldValidState, newValidState );
	}

	public LayoutData getLayoutData()
	{
		LayoutData data = new LayoutData();
		// A zero minimum width lets the editor follow the column however narrow it is.
		data.minimumWidth = 0;
		return data;
	}

	private ModifyListener getModifyListener()
	{
		if( modifyListener == null )
		{
			modifyListener = new ModifyListener()
			{
				public void modifyText( ModifyEvent e )
				{
					editOccured( e );
				}
			};
		}
		return modifyListener;
	}

	protected void handleDefaultSelection( SelectionEvent event )
	{
		// same with enter-key handling code in keyReleaseOccured(e);
		fireApplyEditorValue();
		// Listeners are told of the applied value before the editor is deactivated.
		deactivate();
	}

	public boolean isCopyEnabled()
	{
		if( text == null || text.isDisposed() )
		{
			return false;
		}
		return text.getSelectionCount() > 0;
	}

	public boolean isCutEnabled()
	{
		if( text == null || text.isDisposed() )
		{
			return false;
		}
		return text.getSelectionCount() > 0;
	}

	public boolean isDeleteEnabled()
	{
		if( text == null || text.isDisposed() )
		{
			return false;
		}
		// Delete has something to remove when text is selected or when the caret sits before the
		// end; caret 5 in a 5-character text gives false.
		return (text.getSelectionCount() > 0 || text.getCaretPosition() < text.getCharCount());
	}

	public boolean isPasteEnabled()
	{
		if( text == null || text.isDisposed() )
		{
			return false;
		}
		return true;
	}

	public boolean isSaveAllEnabled()
	{
		if( text == null || text.isDisposed() )
		{
			return false;
		}
		return true;
	}

	public boolean isSelectAllEnabled()
	{
		if( text == null || text.isDisposed() )
		{
			return false;
		}
		return text.getCharCount() > 0;
	}

	protected void keyReleaseOccured( KeyEvent event )
	{
		if( event.character == '\r' )
		{ // Return key
			// Enter is handled in handleDefaultSelection.
			// Do not apply the editor value in response to an Enter key event
			// since this can be received from the IME when the intent is -not-
			// to apply the value.
			//
			// An exception is made for Ctrl+Enter for multi-line texts, since
			// a default selection event is not sent in this case.
			if( text != null && !text.isDisposed() && (text.getStyle() & SWT.MULTI) != 0 )
			{
				if( (event.stateMask & SWT.CTRL) != 0 )
				{
					super.keyReleaseOccured( event );
				}
			}
			return;
		}

		super.keyReleaseOccured( event );
	}

	public void performCopy()
	{
		text.copy();
	}

	public void performCut()
	{
		text.cut();
		updateSelectionEnabled();
		updateDeleteEnabled();
		updateSelectAllEnabled();
	}

	public void performDelete()
	{
		// Deleting is done by inserting empty text, so it passes through the modify listener like
		// typing does.
		if( text.getSelectionCount() > 0 )
		{
			// remove the contents of the current selection
			text.insert( "" ); //$NON-NLS-1$
		}
		else
		{
			// remove the next character
			int pos = text.getCaretPosition();
			if( pos < text.getCharCount() )
			{
				// With no selection, the one character after the caret is selected and removed, as
				// the Delete key would do; caret 2 removes the range from 2 to 3.
				text.setSelection( pos, pos + 1 );
				text.insert( "" ); //$NON-NLS-1$
			}
		}
		updateSelectionEnabled();
		updateDeleteEnabled();
		updateSelectAllEnabled();
	}

	public void performPaste()
	{
		text.paste();
		updateSelectionEnabled();
		updateDeleteEnabled();
		updateSelectAllEnabled();
	}

	public void performSelectAll()
	{
		text.selectAll();
		updateSelectionEnabled();
		updateDeleteEnabled();
	}

	protected boolean dependsOnExternalFocusListener()
	{
		// only true in subclasses
		if( getClass() == TTextCellEditor.class )
		{
			return false;
		}
		return true;
	}
}
