package com.zaltenex.project;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

/**
 * Lets a module add views to the initial perspective layout.
 */
public interface IModulePerspective {
	/**
	 * Must build the initial perspective layout.
	 *
	 * @param usedLeftFolder layout placeholders can be added to this folder
	 * @param usedRightFolder layout placeholders can be added to this folder
	 * @param usedBottomFolder layout placeholders can be added to this folder
	 */
	void onInitialLayout(IPageLayout layout, IFolderLayout usedLeftFolder, IFolderLayout usedRightFolder, IFolderLayout usedBottomFolder);
}
