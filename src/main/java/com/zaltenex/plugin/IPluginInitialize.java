/*
 * Callbacks a plug-in supplies for registering itself, initializing each module and filling a
 * caller-provided list with new-wizard menu contributions.
 */
package com.zaltenex.plugin;

import com.zaltenex.project.ModuleModel;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.menus.CommandContributionItem;

public interface IPluginInitialize {

	void registerPlugin() throws CoreException;

	void initializeModule(final ModuleModel moduleModel) throws CoreException;

	void createNewWizards(final ArrayList<CommandContributionItem> newWizards);

}
