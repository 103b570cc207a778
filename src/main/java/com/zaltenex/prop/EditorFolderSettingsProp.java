/*
 * A folder-settings property that, when an event with ID 1 arrives while it is not being edited
 * and its parent is a FolderPropCnr, schedules a task on the display thread. The task rewrites the
 * folder's settings file from these properties, if the folder exists. The asyncPending flag keeps
 * at most one such task queued. Verify events queue verification unless this property is the root.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.editor.PropHelper;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FolderSettingsProp;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Display;

/**
 * Folder settings property with editor support.
 */
public class EditorFolderSettingsProp extends FolderSettingsProp {
	private boolean editing;
	private boolean asyncPending;
	public EditorFolderSettingsProp() {
		super();
	}
	public EditorFolderSettingsProp(Atom atom) {
		super(atom);
	}

	/**
	 * Properties of this class are created private.
	 */
	protected boolean isPropPrivateAtCreation() {
		return true;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		if (!editing && event.getEventID() == 1 && getParent() instanceof FolderPropCnr propCnr) {
			// The flag is checked and set under the lock so repeated events queue only one task;
			// clearing it when the task starts lets later events queue another.
			synchronized(this) {
				if (asyncPending)
					return; //a refactoring is already queued
				asyncPending = true;
			}
			Display.getDefault().asyncExec(() -> {
				synchronized(EditorFolderSettingsProp.this) {
					asyncPending = false;
				}
				IResource res = propCnr.getDesigner().getIResource();
				if (res instanceof IFolder folder) {
					if (folder.exists()) {
						CreateResourcesFromProperties.createFile(Activator.getSomeShell(),
							"Refactor folder settings", folder, EditorFolderSettingsProp.this,
							".iiziFolder", true);
					}
				}
			});
		}
		if (event.isVerifyEvent()) {
			if (getParent() != null) //no root
				PropHelper.queueVerify(this);
		}
	}
}
