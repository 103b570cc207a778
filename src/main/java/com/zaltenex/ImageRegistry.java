/*
 * Keeps one shared registry of Eclipse image descriptors, loaded either from a plug-in's icons
 * folder or from the workbench's shared images. Each loaded descriptor is cached under a string
 * key, so later lookups reuse it. A second map ties GProp subclasses to descriptors, and the first
 * registration for a class is the one kept. Each map is guarded by synchronizing on the map
 * itself. The public final fields are loaded while the singleton is being built, so the first
 * getInstance call loads all of them, and the shared ones call PlatformUI.getWorkbench().
 */
package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.prop.GProp;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ImageRegistry {
	
	// Singleton implementation
	private static ImageRegistry instance;
	
	/**
	 * Double-checked creation: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both passed the outer test from building two registries.
	 */
	public static ImageRegistry getInstance() {
		if (instance == null) {
			synchronized (ImageRegistry.class) {
				if (instance == null) {
					instance = new ImageRegistry();
				}
			}
		}
		return instance;
	}
	
	static {
		// Runs once, when the class is first initialized, before any instance exists.
		StartupJobRescheduler.start();
	}
	
	/**
	 * An entry can hold null when register(Class, String) failed to load its path; get(Class) then
	 * returns null just as it does for a class that was never registered.
	 */
	private final HashMap<Class<? extends GProp<?>>, ImageDescriptor> descriptorsByClass = new HashMap<>();
	
	/**
	 * Keys are "pluginId:path" for plug-in icons and "#symbolicName" for workbench images, so the
	 * two kinds cannot collide.
	 */
	private final HashMap<String, ImageDescriptor> descriptorCache = new HashMap<>();
	
	private ImageRegistry() {
	}
	
	/**
	 * Because of the containsKey test, the path is not even loaded when the class already has an
	 * entry. A null from a failed load is still stored, and that entry then blocks later
	 * registration for the class. The cache lock is taken inside this lock.
	 */
	public void register(Class<? extends GProp<?>> propClass, String descriptorPath) {
		synchronized (descriptorsByClass) {
			if (! descriptorsByClass.containsKey(propClass)) {
				descriptorsByClass.put(propClass, get(descriptorPath));
			}
		}
	}
	
	public void register(Class<? extends GProp<?>> propClass, ImageDescriptor descriptor) {
		synchronized (descriptorsByClass) {
			// Map.putIfAbsent also replaces an existing null value, so this overload can fill an
			// entry that the path overload left null.
			descriptorsByClass.putIfAbsent(propClass, descriptor);
		}
	}
	
	public ImageDescriptor get(Class<? extends GProp<?>> propClass) {
		synchronized (descriptorsByClass) {
			return descriptorsByClass.get(propClass);
		}
	}
	
	public ImageDescriptor get(String path) {
		// The default plug-in ID, so a bare file name resolves under icons/ of that plug-in.
		return get("com.zaltenex", path);
	}
	
	/**
	 * The cache key uses the path as given, while the lookup prepends "icons/". For example,
	 * ("com.zaltenex", "print.gif") is cached as "com.zaltenex:print.gif" and loaded from
	 * "icons/print.gif".
	 */
	public ImageDescriptor get(String pluginId, String path) {
		String cacheKey = pluginId + ":" + path;
		path = "icons/" + path;
		synchronized (descriptorCache) {
			ImageDescriptor descriptor = descriptorCache.get(cacheKey);
			if (descriptor != null) {
				return descriptor;
			}
			// A failed load is not cached, so each later call for the same key tries again and
			// logs again.
			if ((descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path)) != null) {
				descriptorCache.put(cacheKey, descriptor);
				return descriptor;
			}
		}
		// Logging happens after the lock is released, so other lookups are not held up by it.
		ILog.WARNING(ImageRegistry.class, "Failed loading image descriptor \"" + path + "\" for plugin ID " + pluginId);
		return null;
	}
	
	public ImageDescriptor getWorkbenchShared(String symbolicName) {
		// A "#" prefix keeps these keys apart from "pluginId:path" keys.
		String cacheKey = "#" + symbolicName;
		synchronized (descriptorCache) {
			ImageDescriptor descriptor = descriptorCache.get(cacheKey);
			// A null from the workbench is neither cached nor logged, so the caller just gets
			// null.
			if (descriptor == null
					&& (descriptor = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(symbolicName)) != null) {
				descriptorCache.put(cacheKey, descriptor);
			}
			return descriptor;
		}
	}
	
	/**
	 * Compares by identity and removes only the first matching cache entry it finds. The class map
	 * is not touched, so a descriptor registered for a class is still returned by get(Class).
	 */
	public boolean remove(ImageDescriptor search) {
		synchronized (descriptorCache) {
			for (Iterator<ImageDescriptor> it = descriptorCache.values().iterator(); it.hasNext();) {
				if (it.next() == search) {
					it.remove();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Instance fields are initialized in source order, so both maps above already exist when these
	 * calls run. Moving these fields above the maps would make get hit a null map.
	 */
	public final ImageDescriptor idIIZI = get("iizi.png");
	
	public final ImageDescriptor idErrorDecoration = get("decorator_error.gif");

	public final ImageDescriptor idWarningDecoration = get("decorator_warning.gif");
	
	public final ImageDescriptor idNewDecoration = get("decorator_new.gif");
	
	public final ImageDescriptor idRequiredDecoration = get("decorator_required.gif");

	// Shared images from the workbench

	public final ImageDescriptor idUndo = getWorkbenchShared(ISharedImages.IMG_TOOL_UNDO);
	public final ImageDescriptor idUndoDisabled = getWorkbenchShared(ISharedImages.IMG_TOOL_UNDO_DISABLED);

	public final ImageDescriptor idRedo = getWorkbenchShared(ISharedImages.IMG_TOOL_REDO);
	public final ImageDescriptor idRedoDisabled = getWorkbenchShared(ISharedImages.IMG_TOOL_REDO_DISABLED);

	public final ImageDescriptor idCut = getWorkbenchShared(ISharedImages.IMG_TOOL_CUT);
	public final ImageDescriptor idCutDisabled = getWorkbenchShared(ISharedImages.IMG_TOOL_CUT_DISABLED);

	public final ImageDescriptor idCopy = getWorkbenchShared(ISharedImages.IMG_TOOL_COPY);
	public final ImageDescriptor idCopyDisabled = getWorkbenchShared(ISharedImages.IMG_TOOL_COPY_DISABLED);

	public final ImageDescriptor idPaste = getWorkbenchShared(ISharedImages.IMG_TOOL_PASTE);
	public final ImageDescriptor idPasteDisabled = getWorkbenchShared(ISharedImages.IMG_TOOL_PASTE_DISABLED);

	public final ImageDescriptor idDelete = getWorkbenchShared(ISharedImages.IMG_TOOL_DELETE);
	public final ImageDescriptor idDeleteDisabled = getWorkbenchShared(ISharedImages.IMG_TOOL_DELETE_DISABLED);

	public final ImageDescriptor idSave = getWorkbenchShared(ISharedImages.IMG_ETOOL_SAVE_EDIT);
	public final ImageDescriptor idSaveDisabled = getWorkbenchShared(ISharedImages.IMG_ETOOL_SAVE_EDIT_DISABLED);
	
	public final ImageDescriptor idRemove = getWorkbenchShared(ISharedImages.IMG_ELCL_REMOVE);
	public final ImageDescriptor idRemoveDisabled = getWorkbenchShared(ISharedImages.IMG_ELCL_REMOVE_DISABLED);
	public final ImageDescriptor idRemoveAll = getWorkbenchShared(ISharedImages.IMG_ELCL_REMOVEALL);
	public final ImageDescriptor idRemoveAllDisabled = getWorkbenchShared(ISharedImages.IMG_ELCL_REMOVEALL_DISABLED);

	public final ImageDescriptor idPasteBefore = get("paste_before.gif");
	public final ImageDescriptor idPasteBeforeDisabled = get("paste_before_disabled.gif");

	public final ImageDescriptor idPasteAfter = get("paste_after.gif");
	public final ImageDescriptor idPasteAfterDisabled = get("paste_after_disabled.gif");

	public final ImageDescriptor idPasteLink = get("paste_link.gif");
	public final ImageDescriptor idPasteLinkDisabled = get("paste_link_disabled.gif");

	public final ImageDescriptor idSelectAll = get("select_all.gif");
	public final ImageDescriptor idSelectAllDisabled = get("select_all_disabled.gif");
	
	public final ImageDescriptor idPrint = get("print.gif");
	public final ImageDescriptor idPrintDisabled = get("print_disabled.gif");
	
	public final ImageDescriptor idRename = get("rename.gif");
	public final ImageDescriptor idRenameDisabled = get("rename_disabled.gif");
	
	public final ImageDescriptor idMove = get("move_props.png");
	public final ImageDescriptor idMoveDisabled = get("move_props_disabled.png");
	
	public final ImageDescriptor idLink = get("link_props.gif");
	public final ImageDescriptor idLinkDisabled = get("link_props_disabled.gif");
	
	public final ImageDescriptor idCollapseAll = get("collapseall.gif");
	public final ImageDescriptor idExpandAll = get("expandall.gif");

	public final ImageDescriptor idCopyReference = get("copy-reference.gif");
	public final ImageDescriptor idCopyReferenceDisabled = get("copy-reference-disabled.gif");
	public final ImageDescriptor idCopyFullPath = get("copy-full-path.gif");
	public final ImageDescriptor idCopyFullPathDisabled = get("copy-full-path-disabled.gif");
	
}
