package com.zaltenex.swt;

import com.zaltenex.prop.IPropertyEditorController;
import com.galvedor.prop.PropCnr;

/**
 * Definition of an interface which hooks {@link FlatToolbarButton} into the {@link PropertyEditorWidget} running in
 * your application.
 */
public interface IFlatToolbarButtonIntegration {

	/**
	 * Notification on which properties are being edited by the property editor.
	 * 
	 * @param properties
	 *        array of nodes that are being edited or null if nothing is being edited. the properties are <i>property
	 *        editor</i> properties!
	 * @param lockable
	 *        object that may be used to lock the property cnr data so that it may be edited with the button...
	 *        sometimes having it locked to <i>simulate</i> that it's in a property editor is required to correctly set
	 *        values that are available for things like double-click type editing.
	 */
	public void setEditedProperties(final PropCnr[] properties, IPropertyEditorController lockable);

	/**
	 * Implement this method to perform initialization on the button.
	 * 
	 * @param button
	 *        the flat toolbar button that was selected
	 */
	public void initialize(final FlatToolbarButton button);
}
