/*
 * Two callbacks that each receive the ModuleModel being torn down.
 */
package com.zaltenex.project;

public interface IModuleDisposeListener {
	void onModuleProjectDisposed(ModuleModel model);

	void onModuleProjectDeconfigured(ModuleModel model);
}
