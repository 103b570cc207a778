/*
 * Edits one column of a text table viewer through a shared text cell editor: column 0 renames text
 * IDs, and every other column edits the KString text of the table that tableEditor maps to that
 * column. initializeCellEditorValue records the row key before getValue reads it. getValue records
 * the string type and tag flag that isValid and setValue use to parse input. setValue commits
 * changes as a ComplexOperation and stores unparseable input as a prop error instead of rejecting
 * it.
 */
package com.zaltenex.text;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;

public class TEditingSupport extends EditingSupport implements ICellEditorValidator {
	private final CommonTextActions textActions;
	private final TTextCellEditor cellEditor;
	private final TextTableEditor tableEditor;
	private final int column;
	
	/**
	 * Type and tag flag of the cell being edited, copied from its KString or, when the entry is
	 * missing, from the last values KStringStyledText remembers.
	 */
	private KString.Type stringType;
	private boolean usesTags;
	private String originalId;
	private String currentKey;
		
	TEditingSupport( TooltipTableViewer tableViewer, int column,
			TextTableEditor tableEditor, CommonTextActions textActions ) {
		super( tableViewer );
		this.column = column;
		this.tableEditor = tableEditor;
		this.textActions = textActions;		

		cellEditor = new TTextCellEditor( column, tableViewer.getTable() );		
		cellEditor.setValidator( this );
		tableEditor.registerTextMenu( cellEditor.text );
	}

	@Override
	protected void initializeCellEditorValue( CellEditor cellEditor, ViewerCell viewerCell ) {
		// The key must be set before super, because super calls getValue.
		currentKey = tableEditor.cellText( viewerCell, column );
		textActions.assignTextControl( this.cellEditor.text, viewerCell );
		super.initializeCellEditorValue( cellEditor, viewerCell );
	}

	@Override
	protected CellEditor getCellEditor( Object element ) {
		return cellEditor;
	}

	@Override
	protected boolean canEdit( Object element ) {
		return element instanceof KStringProp;
	}

	@Override
	protected Object getValue( Object element ) {
		String result = "";
		String message = null;

		if ( currentKey != null ) {
			// Remembered so setValue can skip an ID that was not changed.
			if ( column == 0 ) originalId = result = currentKey;
			else {
				EditorTextTable table = tableEditor.getEditedTextTable( column );
				KStringProp textProp = table.getTextProp( currentKey );
				KString kString;
				
				if ( textProp != null && ( kString = textProp.getKString() ) != null ) {
					KStringStyledText.setLastKStringUseTags( usesTags = kString.usesTagProcessing() );
					KStringStyledText.setLastKStringType( stringType = kString.getType() );

					IPropErrorItem errorItem = textProp.getPropError( null );
					// An earlier invalid input is shown again exactly as typed, with its error
					// message, instead of the last valid string.
					if ( errorItem instanceof PropErrorItemValue ) {
						result = ( (PropErrorItemValue)errorItem ).getInput();
						message = errorItem.getMessage();
					} else result = kString.getRawString();
				} else {
					usesTags = KStringStyledText.getLastKStringUseTags();
					stringType = KStringStyledText.getLastKStringType();
				}
			}
		}

		showError( message );
		return result;
	}
	
	private void showError( String errorMessage ) {
		Color foreground = null;
		Color background = null;

		if ( errorMessage != null ) {
			ApplicationUI appUI = ApplicationUI.getInstance();
			foreground = appUI.errorForeground;
			background = appUI.errorBackground;
		}
		
		final Text text = cellEditor.text;
		text.setForeground( foreground );
		text.setBackground( background );
		text.setToolTipText( errorMessage );
	}

	@Override
	protected void setValue( Object element, Object value ) {
		final String strValue = (String)value;
		
		if ( column == 0 ) {
			// An unchanged ID ends here; otherwise a non-null message from validateIdRename is
			// only logged.
			if ( originalId.equals( strValue ) ) return;
			final String message = tableEditor.validateIdRename( strValue );
			
			if ( message != null ) ILog.SEVERE( getClass(), "Failed renaming text ID: " + message );  //$NON-NLS-1$
		} else {
			final EditorTextTable table = tableEditor.getEditedTextTable( column );
			KStringProp textProp = table.getTextProp( currentKey );
			final ComplexOperation op = new ComplexOperation( "Edit text", tableEditor, tableEditor );
			
			try {
				KString kString = new KString( stringType, strValue, usesTags );
				
				if ( textProp == null ) {
					textProp = new KStringProp( Atom.get( currentKey ), kString );
					op.addProp( table, textProp );
				} else {
					op.setPropValue( textProp, kString );
					// Valid text also clears any error left by an earlier invalid edit.
					if ( textProp.getPropError( null ) != null ) op.removePropError( textProp, null );
				}
			} catch ( KStringException e ) {
				// Invalid text for a missing entry first adds an empty-string prop, so the error,
				// which holds the typed input and the parser message, has a prop to attach to;
				// getValue later shows that input again.
				if ( textProp == null ) {
					KString kString;
					try {
						kString = new KString( stringType, "", usesTags );
					} catch ( KStringException e1 ) {
						throw new InternalError( "Shouldn't be", e );  //$NON-NLS-1$
					}
					
					textProp = new KStringProp( Atom.get( currentKey ), kString );
					op.addProp( table, textProp );
				}

				op.addPropError( textProp, new PropErrorItemValue( strValue, e.getMessage() ) );
			}
		
			PropHelper.executeOperation( tableEditor.getShell(), op );
		}
		getViewer().update( element, null );
	}

	@Override
	public String isValid( Object object ) {		
		if ( column == 0 ) {
			String key = (String)object;
			String message = TextTableEditor.validateTextID( key );
			showError( message );
			return message;
		}
		
		String message = null;
		try {
			// Text columns parse here only to colour the field and always return null, so invalid
			// input still reaches setValue and is stored as an error. Column 0 returns its
			// message, which stops JFace from applying the edit.
			new KString( stringType, (String)object, usesTags ).dispose();
		} catch ( KStringException e ) {
			message = e.getMessage();
		}
		showError( message );
		
		return null;
	}
}
