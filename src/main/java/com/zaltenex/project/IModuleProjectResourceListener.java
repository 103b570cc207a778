/*
 * Callback for resources that enter or leave a module folder; a lambda can implement it.
 */
package com.zaltenex.project;

import org.eclipse.core.resources.IResource;

@FunctionalInterface
public interface IModuleProjectResourceListener {
	public static final int ADDED = 1;
	public static final int REMOVED = 2;

	void onModuleFolderResource(int kind, ModuleFolder mFolder, IResource iResource);
}
