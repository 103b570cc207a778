package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.Startup;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.GProp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Collects elements to refresh per viewer and refreshes them in one batched display task, skipping
 * everything while startup is in progress.
 */
public class FlagProperty
{
	private static HashMap<StructuredViewer, HashSet<Object>>	viewerFlags	= new HashMap<>();
	private static boolean										refreshScheduled;

	/**
	 * Returns the currently flagged viewers. If there are none, the scheduled
	 * state is cleared.
	 * 
	 * @return Viewers to refresh, or null if no more
	 */
	private static synchronized StructuredViewer[] takeFlaggedViewers()
	{
		// Clearing the flag here, under the same lock as flag(), means a flag added after this
		// point schedules a new task.
		if (viewerFlags.isEmpty())
		{
			refreshScheduled = false;
			return null;
		}
		return viewerFlags.keySet().toArray(new StructuredViewer[viewerFlags.size()]);
	}

	private static synchronized HashSet<Object> removeFlags(StructuredViewer
	    viewer)
	{
		// Removes and returns the flagged elements of the viewer
		return viewerFlags.remove(viewer);
	}

	// Schedules the refresh task unless it is already scheduled
	private static synchronized void scheduleRefresh()
	{
		if (!refreshScheduled)
		{
			refreshScheduled = true;
			// During startup the task is handed to Startup instead of the display queue;
			// refreshScheduled stays true until the task runs.
			if (!Startup.isStartingUp(refreshTask))
			    Display.getDefault().asyncExec(refreshTask);
		}
	}

	public static synchronized void flag(StructuredViewer viewer, DesignerProp
	    prop)
	{
		if (Startup.isStartingUp())
			return;

		HashSet<Object> set = viewerFlags.get(viewer);
		if (set == null)
		{
			set = new HashSet<>();
			viewerFlags.put(viewer, set);
		}
		set.add(prop);
		scheduleRefresh();
	}

	public static synchronized void flag(StructuredViewer viewer, Set<Object>
	    props)
	{
		if (Startup.isStartingUp())
			return;

		HashSet<Object> set = viewerFlags.get(viewer);
		if (set == null)
		{
			set = new HashSet<>();
			viewerFlags.put(viewer, set);
		}
		set.addAll(props);
		scheduleRefresh();
	}

	/**
	 * Flag a property, so viewer (Task view, Explorer, ...) is updated.
	 * 
	 * The nearest designer property is flagged together with its mapped
	 * properties.
	 * 
	 * @param viewer
	 * @param prop   Any possible type of designer property
	 */
	public static void flag(StructuredViewer viewer, GProp<?> prop)
	{
		if (Startup.isStartingUp())
			return;

		IPropDesigner realProp;
		DesignerProp designerProp;
		DesignerProp realDesigner;
		GProp<?> superClassProp = null;

		// A null prop, or one with no designer ancestor, flags nothing.
		while (prop != null)
		{
			if (!(prop instanceof IPropDesigner))
			{
				// Walk up to the nearest designer property
				superClassProp = prop;
				prop = (GProp<?>) prop.getParent();
			}
			else
			{
				realProp = (IPropDesigner) prop;

				HashSet<Object> props = new HashSet<>();
				designerProp = realProp.getDesigner();
				props.add(designerProp);
				props.add(Activator.fileToData(designerProp));
				props.add(Activator.dataToFile(designerProp));

				realDesigner = designerProp.getCNRealProp();
				// Also flag the real designer when it differs, so both file and data views of it
				// refresh.
				if (designerProp != realDesigner && realDesigner != null)
				{
					props.add(realDesigner);
					props.add(Activator.fileToData(realDesigner));
					props.add(Activator.dataToFile(realDesigner));
				}

				if (superClassProp != null && designerProp.isCNVisible0(prop,
				    64))
					props.add(superClassProp);

				flag(viewer, props);
				break;
			}
		}
	}

	public static void refresh(StructuredViewer viewer, Object element)
	{
		if (Startup.isStartingUp())
			return;

		Control control = viewer.getControl();
		if (control != null && !control.isDisposed())
		{
			Display display = control.getDisplay();
			// Refresh directly only on the UI thread and when a column viewer is not busy;
			// otherwise defer, rechecking disposal when it runs.
			if (display.getThread() == Thread.currentThread() && (!(viewer instanceof ColumnViewer) || !((ColumnViewer) viewer).isBusy()))
			{
				if (element == null)
				    viewer.refresh();
				else
				    viewer.refresh(element);
			}
			else
			{
				display.asyncExec(()->
				{
					if (!control.isDisposed())
					{
						if (element == null)
						    viewer.refresh();
						else
						    viewer.refresh(element);
					}
				});
			}
		}
	}

	public static void refreshAllViewers()
	{
		if (Startup.isStartingUp())
			return;

		StructuredViewer[] viewers;
		Display display = Display.getDefault();
		// Off the UI thread this re-runs itself on the display thread.
		if (display.getThread() != Thread.currentThread())
		{
			display.asyncExec(()->
			{
				if (!display.isDisposed())
				    refreshAllViewers();
			});
		}
		else
		{
			// Only viewers that have flags are refreshed; the flags are left in place for
			// refreshTask.
			viewers = takeFlaggedViewers();
			if (viewers == null)
				return;

			for (StructuredViewer viewer : viewers)
			{
				if (!viewer.getControl().isDisposed())
				    viewer.refresh();
			}
		}
	}

	// Refreshes the flagged elements of each flagged viewer until no viewer is
	// flagged any more
	private static final Runnable refreshTask = ()->
                {
                	// Keeps draining because flag() may add entries while refreshes run; it stops
                	// only when the map is empty, which also clears refreshScheduled.
                	while (true) // Loop for as many as possible per display
                		         // event
                	{
                		StructuredViewer[] viewers = takeFlaggedViewers();
                		if (viewers == null)
                			return;

                		for (StructuredViewer viewer : viewers)
                		{
                			// Flags are removed even for disposed viewers, so their entries do not
                			// accumulate.
                			HashSet<Object> props = removeFlags(viewer);
                			if (!viewer.getControl().isDisposed())
                				for (Object prop : props)
                					viewer.refresh(prop);
                		}
                	}
                };
}
