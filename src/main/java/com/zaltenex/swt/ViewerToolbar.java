/*
 * Owns a ToolBar and adds push buttons that expand or collapse a TreeViewer. Each button goes
 * through PropEditorPart.addToolbarPushButton with an ApplicationUI image and a listener that acts
 * on the viewer passed in. The one-argument createExpandAll uses the plain expand.
 */
package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.galvedor.swt.SWTHelper;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;

public class ViewerToolbar
{
	/**
	 * Public so callers can place and lay out the toolbar themselves.
	 */
	public final ToolBar toolBar;
	
	public ViewerToolbar(Composite parent, int style)
	{
		toolBar = new ToolBar(parent, style);
	}

	public void createExpandAll(final TreeViewer tv)
	{
		createExpandAll(tv, false);
	}
	
	public void createExpandAll(final TreeViewer tv, final boolean moduleItems)
	{
		// moduleItems picks both the label and the routine: true uses PropHelper.expandAll and
		// "Expand all Module items", false uses SWTHelper.expandAll and "Expand all".
		PropEditorPart.addToolbarPushButton(toolBar,  moduleItems ? "Expand all Module items" : "Expand all", ApplicationUI.getInstance().imageExpandAll, new Listener() {
			public void handleEvent(Event e)
			{
				if (moduleItems)
				{
					PropHelper.expandAll(tv);
				}
				else
				{
					SWTHelper.expandAll(tv);
				}
			}
		});
	}

	public void createCollapseAll(final TreeViewer tv)
	{
		PropEditorPart.addToolbarPushButton(toolBar, "Collapse all", ApplicationUI.getInstance().imageCollapseAll, new Listener() {
			public void handleEvent(Event e)
			{
				tv.collapseAll();
			}
		});
	}
}
