/*
 * Bridges workbench part and window events to an editor or view that needs activation-aware
 * behaviour. Once createActivationListener receives an activation listener, it registers itself
 * with the window's part service and with the workbench. It then passes each part event to its own
 * registered part listeners before reacting to events about its own part: toggling the selection
 * provider, notifying the activation listener, refreshing action bars and installing or removing a
 * display-wide focus filter. The focus filter records the last control focused inside the main
 * composite so restoreLastFocus can return focus there. Static helpers, shared by all instances,
 * batch action bar refreshes onto the UI thread.
 */
package com.zaltenex.editor;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.RetargetAction;

public class PartExtensionIZ implements IPartExtensionIZ, IPartListener, IWindowListener {

 /**
  * Action bars awaiting a deferred refresh, shared across all instances and guarded by
  * synchronizing on the set itself; being a set, it keeps the same bars from being queued twice.
  */
 private static HashSet<IActionBars> pendingActionBars = new HashSet<>();

 /**
  * Drains the pending set under the lock and updates each bar after releasing it, so the updates
  * run without holding the lock; an empty set means a direct updateActionBars call already handled
  * everything.
  */
 private static Runnable updateActionBarsTask = () -> {
	 final IActionBars[] barArray;
     synchronized (pendingActionBars) {
      if (pendingActionBars.isEmpty())
       return;
      barArray = pendingActionBars.toArray(new IActionBars[pendingActionBars.size()]);
      pendingActionBars.clear();
     }
     for (IActionBars actionBars : barArray)
      actionBars.updateActionBars();
    };

    /**
     * Schedules an asynchronous refresh only when the bars were not already pending; if they were,
     * a queued task will pick them up, so repeated calls before the UI thread runs collapse into
     * one update.
     */
    public static void queueUpdateActionBars(IActionBars actionBars) {
      synchronized (pendingActionBars) {
       if (!pendingActionBars.add(actionBars))
        return;
      }
      Display.getDefault().asyncExec(updateActionBarsTask);
    }

    /**
     * Refreshes immediately and drops the bars from the pending set so a queued task does not
     * update them a second time.
     */
    public static void updateActionBars(IActionBars actionBars) {
      synchronized (pendingActionBars) {
       pendingActionBars.remove(actionBars);
      }
      actionBars.updateActionBars();
    }

    /**
     * Compared by identity against the part in each incoming event to decide whether the event
     * concerns this extension's own part.
     */
    private final IWorkbenchPartIZ workbenchPart;
    private final IActionBars actionBars;
    private final IWorkbenchPartSite partSite;
    /**
     * Non-null only after createActivationListener has registered this object with the part
     * service and workbench; dispose uses it to decide whether to unregister.
     */
    private IActivationListener activationListener;
    private IPartService partService;
    private MultiSelectionProvider selectionProvider;
    private Composite mainComposite;
    private Listener focusFilter;
    /**
     * Last control inside mainComposite that received focus, kept for restoreLastFocus.
     */
    private Control focusedControl;
    /**
     * Keeps registration order and ignores duplicates; partListenerArray caches a snapshot of it
     * and is reset to null on every change, so getPartListeners rebuilds it lazily.
     */
    private LinkedHashSet<IPartListener> partListenerSet = new LinkedHashSet<>();
    private IPartListener[] partListenerArray;

    public PartExtensionIZ(PropEditorPart workbenchPart) {
      IEditorSite editorSite = workbenchPart.getEditorSite();
      this.partSite = editorSite;
      this.workbenchPart = workbenchPart;
      this.actionBars = editorSite.getActionBars();
    }

    /**
     * The view part supplies the site and action bars, while the separate workbenchPart object is
     * what event parts are compared against.
     */
    public PartExtensionIZ(IViewPart viewPart, IWorkbenchPartIZ workbenchPart) {
      IViewSite viewSite = viewPart.getViewSite();
      this.partSite = viewSite;

      this.workbenchPart = workbenchPart;
      this.actionBars = viewSite.getActionBars();
    }

    public IWorkbenchPartIZ getWorkbenchPart() {
      return this.workbenchPart;
    }

    public IActionBars getActionBars() {
      return this.actionBars;
    }

    public boolean isDisposed() {
     return this.workbenchPart.isDisposed();
    }

    public void dispose() {
     removeFocusFilter();
     mainComposite = null;
     // Snapshot taken before clearing so the listeners, including retarget actions, can still be
     // reached for disposal below.
     IPartListener[] partListeners = getPartListeners();
     synchronized (partListenerSet) {
      partListenerSet.clear();
      partListenerArray = null;
     }
     IPartListener[] listeners;
     int count = (listeners = partListeners).length;
     for (int i = 0; i < count; i++) {
      IPartListener listener = listeners[i];
      if (listener instanceof RetargetAction) {
       RetargetAction action = (RetargetAction) listener;
       action.dispose();
      }
     }
     if (this.activationListener != null) {
      this.partService.removePartListener(this);
      PlatformUI.getWorkbench().removeWindowListener(this);
      this.partService = null;
      this.activationListener = null;
     }
     if (this.selectionProvider != null)
      this.selectionProvider.dispose();
    }


    public void addPartListener(IPartListener partListener) {
     synchronized (partListenerSet) {
      partListenerArray = null;
      partListenerSet.add(partListener);
     }
    }


    /**
     * Returns the cached array when present; otherwise copies the set under the lock and caches
     * the copy. Callers iterate over this snapshot, so listeners added or removed during dispatch
     * take effect from the next event.
     */
    public IPartListener[] getPartListeners() {
     IPartListener[] partListeners = partListenerArray;
     if (partListeners == null)
      synchronized (partListenerSet) {
       partListenerArray = partListeners = partListenerSet.toArray(new IPartListener[partListenerSet.size()]);
      }
     return partListeners;
    }


    public void removePartListener(IPartListener partListener) {
     synchronized (partListenerSet) {
      partListenerArray = null;
      partListenerSet.remove(partListener);
     }

    }

    /**
     * If the part is already active when its UI finishes initializing, activation handling is run
     * asynchronously, rechecking first in case another part became active in the meantime.
     */
    public void onInitializedUI() {
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      if (window != null) {
       IWorkbenchPage page = window.getActivePage();
       if ((page != null) && (page.getActivePart() == workbenchPart)) {
        Display.getDefault().asyncExec(() -> {
         IWorkbenchPage activePage = window.getActivePage();
         if ((activePage != null) && (activePage.getActivePart() == workbenchPart))
          partActivated(workbenchPart);
        });
       }
      }
    }

    /**
     * Registration happens only when a new non-null activation listener arrives; the selection
     * provider is installed only in that same case, so passing one with an unchanged listener has
     * no effect.
     */
    public void createActivationListener(Composite mainComposite, IActivationListener activationListener, MultiSelectionProvider selectionProvider) {
      if (mainComposite != null)
       setMainComposite(mainComposite);
      if ((activationListener != null) && (activationListener != this.activationListener)) {
       this.activationListener = activationListener;
       this.partService = this.partSite.getWorkbenchWindow().getPartService();
       this.partService.addPartListener(this);
       PlatformUI.getWorkbench().addWindowListener(this);
       if (selectionProvider != null) {
        this.selectionProvider = selectionProvider;
        this.partSite.setSelectionProvider(selectionProvider);
       }
      }
    }

    /**
     * Every registered listener sees the event first; only activation of this extension's own part
     * then enables the selection provider, notifies and updates the activation listener, refreshes
     * action bars at once and starts focus tracking.
     */
    public void partActivated(IWorkbenchPart part) {
     IPartListener[] listeners;
     int count = (listeners = getPartListeners()).length;
     for (int i = 0; i < count; i++) {
      IPartListener partListener = listeners[i];
      partListener.partActivated(part);
     }

     if (part == this.workbenchPart) {
      if (this.selectionProvider != null) {
       this.selectionProvider.onPartActivated(true);
      }
      this.activationListener.onActivated(true);
      this.activationListener.updateStates();
      updateActionBars(this.actionBars);
      installFocusFilter();
     }
    }

    /**
     * Bringing the part to the top refreshes states and action bars but leaves activation and
     * focus tracking unchanged.
     */
    public void partBroughtToTop(IWorkbenchPart part) {
     IPartListener[] listeners;
     int count = (listeners = getPartListeners()).length;
     for (int i = 0; i < count; i++) {
      IPartListener partListener = listeners[i];
      partListener.partBroughtToTop(part);
     }

     if (part == this.workbenchPart) {
      this.activationListener.updateStates();
      updateActionBars(this.actionBars);
     }
    }

    public void partClosed(IWorkbenchPart part) {
     IPartListener[] listeners;
     int count = (listeners = getPartListeners()).length;
     for (int i = 0; i < count; i++) {
      IPartListener partListener = listeners[i];
      partListener.partClosed(part);
     }

     // Closing stops focus tracking and, when the activation listener is itself a PropEditorPart,
     // unregisters it.
     if (part == this.workbenchPart) {
      removeFocusFilter();
      this.activationListener.onClose();
      if (this.activationListener instanceof PropEditorPart) {
       PropEditorPart editorPart = (PropEditorPart)this.activationListener;
       editorPart.unregister();
      }
     }
    }

    public void partDeactivated(IWorkbenchPart part) {
     IPartListener[] listeners;
     int count = (listeners = getPartListeners()).length;
     for (int i = 0; i < count; i++) {
      IPartListener partListener = listeners[i];
      partListener.partDeactivated(part);
     }

     if (part == this.workbenchPart) {
      removeFocusFilter();
      if (this.selectionProvider != null) {
       this.selectionProvider.onPartActivated(false);
      }
      this.activationListener.onActivated(false);
     }
    }

    public void partOpened(IWorkbenchPart part) {
     IPartListener[] listeners;
     int count = (listeners = getPartListeners()).length;
     for (int i = 0; i < count; i++) {
      IPartListener partListener = listeners[i];
      partListener.partOpened(part);
     }

     // Opening this extension's own part is handled the same way as activating it.
     if (part == this.workbenchPart) {
      if (this.selectionProvider != null) {
       this.selectionProvider.onPartActivated(true);
      }
      this.activationListener.onActivated(true);
      this.activationListener.updateStates();
      updateActionBars(this.actionBars);
      installFocusFilter();
     }
    }

    /**
     * Window events apply only to the window hosting this part's site; activation is skipped once
     * the activation listener reports itself disposed.
     */
    public void windowActivated(IWorkbenchWindow window) {
     if ((window == this.partSite.getWorkbenchWindow()) &&
      (!this.activationListener.isDisposed())) {
      if (this.selectionProvider != null) {
       this.selectionProvider.onPartActivated(true);
      }
      this.activationListener.onActivated(true);
      this.activationListener.updateStates();
      updateActionBars(this.actionBars);
     }
    }

    public void windowClosed(IWorkbenchWindow window) {
    }

    public void windowDeactivated(IWorkbenchWindow window) {
     if (window == this.partSite.getWorkbenchWindow()) {
      if (this.selectionProvider != null) {
       this.selectionProvider.onPartActivated(false);
      }
      this.activationListener.onActivated(false);
     }
    }

    public void windowOpened(IWorkbenchWindow window) {
    }

    /**
     * Reinstalls the focus filter and refocuses the last tracked control; returns false when no
     * control was tracked or it has been disposed.
     */
    public boolean restoreLastFocus() {
     installFocusFilter();
     if ((this.focusedControl != null) && (!this.focusedControl.isDisposed())) {
      this.focusedControl.setFocus();
      return true;
     }
     return false;
    }

    private void setMainComposite(Composite mainComposite) {
     // Setting the same composite again does nothing; setting a different one after the first
     // trips the assertion when assertions are enabled.
     if (mainComposite == this.mainComposite) return;
     assert (this.mainComposite == null) : "Main composite already set";
     this.mainComposite = mainComposite;
     if (mainComposite != null)
      installFocusFilter();
    }

    private void installFocusFilter() {
     if (this.focusFilter == null) {
      // Display-wide FocusIn filter to remember the last focused control
      this.focusFilter = (e) -> {
         if ((e.widget instanceof Control))
          trackFocus((Control)e.widget);
      };
      Display.getDefault().addFilter(SWT.FocusIn, this.focusFilter);
     }
    }

    private void removeFocusFilter() {
     if (this.focusFilter != null) {
      Display.getDefault().removeFilter(SWT.FocusIn, this.focusFilter);
      this.focusFilter = null;
     }
    }

    /**
     * Walks up the parent chain, stopping at the shell, and records the control only if
     * mainComposite is the control itself or one of its ancestors. For example, a text field
     * inside a group inside mainComposite is recorded and reported to the part, while a control
     * outside mainComposite is ignored.
     */
    private void trackFocus(Control control) {
     Control c = control;
     while ((c != null) && (!(c instanceof Shell))) {
      if (c == this.mainComposite) {
       this.focusedControl = control;
       this.workbenchPart.onComponentFocused(control);
      }
      c = c.getParent();
     }
    }
}
