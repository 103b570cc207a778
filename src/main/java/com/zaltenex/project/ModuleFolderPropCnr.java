package com.zaltenex.project;

import com.zaltenex.prop.FolderPropCnr;
import com.galvedor.prop.Atom;

import java.util.HashMap;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

/**
 * Container of a module folder's properties, added to the module's root container.
 */
public class ModuleFolderPropCnr extends FolderPropCnr {

	private final ModuleRootPropCnr root;
	private final ModuleFolder moduleFolder;
	private final HashMap<String, Object> attachments = new HashMap<>();

	/**
	 * Leaves root and folder null, so getModel, getProject and getRoot must not be called on an
	 * instance made this way.
	 */
	public ModuleFolderPropCnr() {
		super();
		moduleFolder = null;
		root = null;
	}

	ModuleFolderPropCnr(ModuleRootPropCnr rootPropCnr, ModuleFolder folder, IFolder iFolder) {
		super(Atom.get(folder.name), iFolder, true);
		root = rootPropCnr;
		moduleFolder = folder;
		root.addProp2(this);
	}

	public ModuleModel getModel() {
		return root.getModel();
	}

	public ModuleRootPropCnr getRoot() {
		return root;
	}

	public ModuleFolder getModuleFolder() {
		return moduleFolder;
	}

	/**
	 * Project of the model.
	 * @return project of the model.
	 */
	public IProject getProject() {
		return root.getModel().getProject();
	}

	/**
	 * Add an object attachment.
	 * @param string Key of the attachment.
	 * @param attachment Attached object.
	 */
	public void setAttachment(String string, Object attachment) {
		// Attachments are guarded by their own map lock, so they can be read and set from
		// different threads.
		synchronized(attachments) {
			attachments.put(string, attachment);
		}
	}

	/**
	 * Get an object attachment.
	 * @param string Key of the attachment.
	 */
	public Object getAttachment(String string) {
		synchronized(attachments) {
			return attachments.get(string);
		}
	}

	/**
	 * @return Array of all attachments.
	 */
	public Object[] getAttachments() {
		synchronized(attachments) {
			// Returns a copy made under the lock, so callers can iterate it without holding the
			// lock.
			return attachments.values().toArray();
		}
	}

}
