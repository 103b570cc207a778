/*
 * An action run on a designer property with undo support, enabled per property.
 */
package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.IPropUndoRedo;

public interface IContextMenuAction
{
	void run(DesignerProp prop, IPropUndoRedo undoRedo);

	boolean isEnabled(DesignerProp prop);
}
