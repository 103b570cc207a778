/*
 * Swallows mouse wheel events aimed at registered combos whose drop-down list is closed, so the
 * wheel cannot change their selection. Each Display gets one Listener, added as a display-wide
 * MouseWheel filter, and install adds controls to it. On win32 the swallowed wheel steps are
 * resent as vertical scroll messages to the outermost enclosing ScrolledComposite. The OS
 * constants and SendMessage used for this are looked up by reflection once, in the static
 * initializer.
 */
package com.galvedor.swt;

import com.zaltenex.swt.IzCCombo;
import com.galvedor.ILog;
import com.galvedor.swt.widget.IZ_CCombo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps the mouse wheel from changing closed combos; on win32 the wheel
 * scrolls the enclosing vertical ScrolledComposite instead.
 */
class ComboScrollFilter {
	/**
	 * True once the win32 scroll constants were read. It is false on other platforms or when
	 * reflection failed; wheel events are then still swallowed, but nothing scrolls.
	 */
	private static final boolean supported;
	private static int wmVScroll;
	private static int sbLineUp;
	private static int sbLineDown;
	private static Method sendMessageInt;
	private static Method sendMessageLong;

	static {
		boolean available = false;

		if (SWT.getPlatform().equals("win32"))
			try {
				final Class<?> osClass = Class.forName("org.eclipse.swt.internal.win32.OS");

				wmVScroll = osClass.getDeclaredField("WM_VSCROLL").getInt(null);
				sbLineUp = osClass.getDeclaredField("SB_LINEUP").getInt(null);
				sbLineDown = osClass.getDeclaredField("SB_LINEDOWN").getInt(null);

				available = true;

				// Only one SendMessage variant is kept: the int-handle signature if it exists,
				// otherwise the long-handle one. handleEvent picks its branch by which field is
				// non-null.
				try {
					sendMessageInt = osClass.getDeclaredMethod("SendMessage",
							Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
				} catch (final NoSuchMethodException ex) {
					sendMessageLong = osClass.getDeclaredMethod("SendMessage",
							Long.TYPE, Integer.TYPE, Long.TYPE, Long.TYPE);
				}
			} catch (final Exception ex) {
				ILog.WARNING(ComboScrollFilter.class, "Win32 Scroll filter not available", ex);
			}

		supported = available;
	}

	public static void install(final Control control) {
		final Display display = control.getDisplay();
		// Reuses the display's filter, so each display gets a single addFilter registration
		// however many controls are installed.
		ScrollFilter sf = filters.get(display);
		if (sf == null) {
			sf = new ScrollFilter(display);
			filters.put(display, sf);
		}
		sf.track(control);
	}

	private static final HashMap<Display, ScrollFilter> filters = new HashMap<>();

	private static class ScrollFilter implements Listener {
		private final HashSet<Control> controls = new HashSet<>();

		private ScrollFilter(final Display display) {
			display.addFilter(SWT.MouseWheel, this);
		}

		private void track(final Control control) {
			controls.add(control);
			control.addListener(SWT.Dispose, event -> controls.remove(control));
		}

		@Override
		public void handleEvent(final Event event) {
			Control ctrl = event.display.getCursorControl();
			if (ctrl == null)
				return;

			// The cursor may be over a child of a combo rather than the combo itself, so one
			// parent level is also checked. ctrl then refers to that parent for the rest of the
			// method, and a null parent fails every instanceof and returns.
			if ((ctrl instanceof CCombo) || (ctrl instanceof Combo) ||
					(ctrl instanceof IzCCombo) || (ctrl instanceof IZ_CCombo))
				;
			else
				if ((ctrl = ctrl.getParent()) instanceof CCombo) {
				} else if (ctrl instanceof Combo) {
				} else if (ctrl instanceof IzCCombo) {
				} else if (ctrl instanceof IZ_CCombo) {
				} else
					return;

			if (!controls.contains(ctrl))
				return;

			// While the list is dropped down the event is left untouched, so the wheel can scroll
			// the list.
			if (((ctrl instanceof CCombo) && ((CCombo) ctrl).getListVisible()) ||
					((ctrl instanceof IZ_CCombo) && ((IZ_CCombo) ctrl).getListVisible()) ||
					((ctrl instanceof Combo) && ((Combo) ctrl).getListVisible()) ||
					((ctrl instanceof IzCCombo) && ((IzCCombo) ctrl).isDropped()))
				return;

			ScrolledComposite sc = null;
			// The walk continues to the top of the hierarchy, so sc ends as the outermost
			// vertically scrolling ScrolledComposite that has a vertical bar.
			for (Control control = ctrl; control != null; control = control.getParent())
				if ((control instanceof ScrolledComposite) && (control.getStyle() & SWT.V_SCROLL) != 0) {
					final ScrolledComposite scrollComp = (ScrolledComposite) control;
					if (scrollComp.getVerticalBar() != null)
						sc = scrollComp;
				}

			if ((sc != null) && supported) {
				int msg = wmVScroll;
				int count = event.count;
				int cmd = sbLineUp;

				// Example: count = -3 sends three line-down messages, and count = 2 sends two
				// line-up messages.
				if (event.count < 0) {
					count = -count;
					cmd = sbLineDown;
				}

				try {
					if (sendMessageInt != null) {
						final int handle = Control.class.getDeclaredField("handle").getInt(sc);

						for (int n = 0; n < count; n++)
							sendMessageInt.invoke(null, handle, msg, cmd,
									0);
					} else {
						final long handle = Control.class.getDeclaredField("handle").getLong(sc);

						for (int n = 0; n < count; n++)
							sendMessageLong.invoke(null, handle, msg, cmd,
									0);
					}
				} catch (final Exception ex) {
					ILog.WARNING(ComboScrollFilter.class, "Scroll filter event message failed", ex);
				}
			}

			// The event is cancelled whether or not a scroll message was sent, so the combo never
			// sees the wheel.
			event.type = SWT.None;
			event.doit = false;
		}
	}
}
