package com.zaltenex.actionactor;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

/**
 * Editor actor that creates the editor-side settings container for a given runtime settings type.
 */
public interface IEditorActionActor<RUNTIME_CONTAINER extends AbstractSettings,EDITOR_CONTAINER extends PropCnr> extends IActionActor<RUNTIME_CONTAINER>
{
	/** @return A property container representing the action actor settings */
	EDITOR_CONTAINER createSettings();
	
	/**
	 * Image that represents this actor in the editor.
	 */
	Image getImage();
}
