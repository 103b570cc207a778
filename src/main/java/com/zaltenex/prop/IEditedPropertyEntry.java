package com.zaltenex.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Composite;

/**
 * One editor entry for a property. It builds its controls inside a parent composite and releases
 * them through dispose.
 */
public interface IEditedPropertyEntry<PROP extends GProp<?>, PROP_VALUE> {
	
	/**
	 * Creates the controls for the entry.
	 *
	 * @param parentEditorPart the parent PropertyEditor
	 * @param parentDynEntryInfo the parent PropertyEditorInfo
	 * @param editorOptions the edit options
	 * @param control the parent control
	 * @param subContainers the sub containers
	 * @param atom the Atom for the created entry
	 * @param clearButton the button to use
	 * @return the multiprop editor encapsulating the controls
	 */
	MultiPropEditor createControls(PropertyEditor parentEditorPart, 
								   PropertyEditorInfo parentDynEntryInfo,
								   String[] editorOptions, Composite control, 
								   PropCnr[] subContainers, Atom atom,
								   DefinedButton clearButton);
	
	/**
	 * Called when the client wants to dispose resources allocated
	 * during entry creation.
	 */
	public void dispose();
}
