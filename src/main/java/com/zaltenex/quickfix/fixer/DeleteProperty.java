/*
 * Quick fix that deletes the property a marker points to through the property helper's undoable
 * delete. A property given to the constructor supplies the reference name, which getAttributes
 * stores under the "com.zaltenex.propref" key and which run shows in its error messages. setMarker
 * caches the property resolved from the marker, while run resolves it again from the marker it
 * receives.
 */
package com.zaltenex.quickfix.fixer;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.PropMarker;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.quickfix.IQuickFix;
import com.zaltenex.quickfix.QuickFixAdapter;
import com.galvedor.prop.GProp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;

/**
 * A quick fixer for removing a Property reference.
 */
public class DeleteProperty extends QuickFixAdapter implements IQuickFix {
	public final static String ID = "DeleteProperty";

	private String referenceName;

	protected GProp<?> property;

	// Constructor for marker.
	@SuppressWarnings("unused")
	public DeleteProperty() {
	}

	/**
	 * Constructor with property element required in marker.
	 * 
	 * @param prop
	 */
	protected DeleteProperty(GProp<?> prop) {
		// Only the reference name is kept; the property field is filled later by setMarker.
		referenceName = prop.getReferencePropName();
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.IQuickFix#getAttributes()
	 */
	@Override
	public Map<String, Object> getAttributes() {
		Map<String, Object> attribs = new HashMap<String, Object>();

		// With the no-argument constructor referenceName stays null, so null is stored under this
		// key.
		attribs.put("com.zaltenex.propref", referenceName);
		return attribs;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.IQuickFix#run(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void run(IMarker marker) {
		// .. Get the property reference from the marker.
		GProp<?> prop = PropMarker.getProperty(marker);
		// The marker may point to a property that no longer resolves, for example after it was
		// removed.
		if (prop == null) {
			Activator.messageBox("Property Reference", "Cannot find the Property Reference '" + referenceName + "'.", SWT.ICON_ERROR | SWT.OK);
			return;
		}
		// The delete needs the undo context of the property's own container, so without one the
		// fix stops rather than deleting.
		IUndoContext undoContext = PropHelper.getUndoContext(prop);
		if (undoContext == null) {
			Activator.messageBox("Property Reference", "Cannot find the Undo Context for the Property Reference '" + referenceName + "'.", SWT.ICON_ERROR | SWT.OK);
			return;
		}
		// The single property is wrapped in an array, and the adapter ties the delete to the found
		// undo context and a shell.
		PropHelper.doDelete("Delete property (quick fix)", new GProp<?>[] { prop }, new PropUndoRedoAdapter(Activator.getSomeShell(),
				undoContext), null);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.QuickFixAdapter#setMarker(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void setMarker(IMarker marker) {
		super.setMarker(marker);
		property = PropMarker.getProperty(marker);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.QuickFixAdapter#getID()
	 */
	@Override
	public String getID() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IMarkerResolution#getLabel()
	 */
	@Override
	public String getLabel() {
		return "Delete property";
	}
}
