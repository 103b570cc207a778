/*
 * A workbench part that also exposes its extension, undo/redo handler and selection enabler, and
 * is notified when a component gains focus.
 */
package com.zaltenex.editor;

import com.zaltenex.handler.SelectionEnabler;
import com.galvedor.IDisposedPart;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;

public interface IWorkbenchPartIZ extends IDisposedPart, IWorkbenchPart
{
	IPartExtensionIZ getExtension();

	IPropUndoRedo getUndoRedo();

	@Override
	boolean isDisposed();

	SelectionEnabler getSelectionEnabler();

	// Called when a component of the part gains focus
	default void onComponentFocused(Control newFocusControl)
	{}
}
