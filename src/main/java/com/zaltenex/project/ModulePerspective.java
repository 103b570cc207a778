/*
 * Lays out the workbench perspective around the editor area. It splits off a left, a right and a
 * bottom folder, fills each with views and adds show-view shortcuts for the three custom views.
 * The layout and the three folders then go to the plug-in manager.
 */
package com.zaltenex.project;

import com.zaltenex.plugin.PluginManager;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * The IIZI Design perspective: the IIZI Explorer on the left, outline and references on the right,
 * problems, console and server configuration below the editors. The plug-ins may add their views.
 */
public class ModulePerspective implements IPerspectiveFactory {

	public static final String PERSPECTIVE_ID = ModulePerspective.class.getName();

	private static final String NAVIGATOR_ID = "com.zaltenex.navigator";
	private static final String REFERENCES_VIEW_ID = "com.zaltenex.editor.ReferencesView";
	private static final String SERVER_CONFIG_VIEW_ID = "com.zaltenex.server.ServerConfigView";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		// Ratio 0.22 gives the new left folder 22% of the editor area's width.
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.22f, editorArea);
		left.addView(NAVIGATOR_ID);
		// A placeholder only reserves this folder as the Project Explorer's place when it is
		// opened.
		left.addPlaceholder(IPageLayout.ID_PROJECT_EXPLORER);

		// For RIGHT, 0.75 leaves the editor 75% of the width that remains after the left split, so
		// the folder gets 25%.
		IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.75f, editorArea);
		right.addView(IPageLayout.ID_OUTLINE);
		right.addView(REFERENCES_VIEW_ID);

		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.75f, editorArea);
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		bottom.addView(SERVER_CONFIG_VIEW_ID);

		layout.addShowViewShortcut(NAVIGATOR_ID);
		layout.addShowViewShortcut(REFERENCES_VIEW_ID);
		layout.addShowViewShortcut(SERVER_CONFIG_VIEW_ID);

		// Called last, so plug-ins add their views after the defaults.
		PluginManager.onInitialLayout(layout, left, right, bottom);
	}
}
