/*
 * Gives access to a part's listeners, workbench part and action bars, and reports whether the part
 * is disposed.
 */
package com.zaltenex.editor;

import com.galvedor.IDisposedPart;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

public interface IPartExtensionIZ extends IDisposedPart
{
	void addPartListener(IPartListener listener);

	void removePartListener(IPartListener listener);

	IPartListener[] getPartListeners();

	IWorkbenchPart getWorkbenchPart();

	IActionBars getActionBars();

	@Override
	boolean isDisposed();
}
