/*
 * One action is shared by several child composites of a part, and run passes on to the action
 * registered for the composite whose controls hold focus. Each added parent gets a
 * ControlFocusTracker that listens for focus on the parent's descendant controls, for disposal of
 * the parent and for property changes on its action. When focus is gained, that parent becomes
 * active and its action's enabled state, text and tool tip are copied onto the shared action. When
 * focus moves outside the parent, the shared action is disabled. A runnable given to with replaces
 * this forwarding, and dispose detaches every tracker.
 */
package com.zaltenex.jface;

import com.zaltenex.editor.PartExtensionIZ;
import com.galvedor.IDisposedPart;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;

/**
 * An action that can be used for multiple parts. At run-time the action of the parent that has the focus is used as the working action.
 */
public class PartAction
    extends Action
{
    /**
     * The owning part; run does nothing once it reports disposed.
     */
    protected final IDisposedPart part;
    /**
     * One tracker per added parent; dispose sets it to null, so add and remove must not be called
     * afterwards.
     */
    private HashMap<Composite, ControlFocusTracker> watchers = new HashMap<>();
    /**
     * The parent whose action run forwards to, or null when none of the tracked controls has
     * focus.
     */
    private Composite activeParent;
    private boolean menuItemTooltips;
    /**
     * When set, run calls this instead of forwarding to the focused parent's action.
     */
    private Runnable runOverride;
    protected boolean isDisposed;

    public PartAction(IDisposedPart part, String text, ImageDescriptor image) {
        this(part, (String) null, text, null, image, null);
    }

    public PartAction(IDisposedPart part, String text, String toolTip, ImageDescriptor image) {
        this(part, (String) null, text, toolTip, image, null);
    }

    public PartAction(IDisposedPart part, String text) {
        this(part, (String) null, text, null, null, null);
    }

    public PartAction(IDisposedPart part, String text, int style) {
        this(part, (String) null, text, null, null, null, style);
    }

    public PartAction(IDisposedPart part, String text, ImageDescriptor image, int style) {
        this(part, (String) null, text, null, image, null, style);
    }

    public PartAction(IDisposedPart part, String text, String toolTip, ImageDescriptor image, int style) {
        this(part, (String) null, text, toolTip, image, null, style);
    }

    public PartAction(IDisposedPart part, String text, String toolTip, ImageDescriptor image, ImageDescriptor disabledImage) {
        this(part, (String) null, text, toolTip, image, disabledImage);
    }

    public PartAction(IDisposedPart part, String actionDefinitionId, String text, String toolTip, ImageDescriptor image, ImageDescriptor disabledImage) {
        this(part, actionDefinitionId, text, toolTip, image, disabledImage, Action.AS_UNSPECIFIED);
    }

    /**
     * Every public constructor ends here; a null definition id skips both key-binding registration
     * and setId, and null text, tool tip or images leave the Action defaults.
     */
    private PartAction(IDisposedPart part, String actionDefinitionId, String text, String toolTip, ImageDescriptor image, ImageDescriptor disabledImage, int style) {
        super(null, style);
        this.part = part;
        assert this.part != null : "IDisposedPart is null";

        // With a definition id, the action becomes the global handler for that id in the editor's
        // or view's action bars; parts that are neither get no registration.
        if (part != null && actionDefinitionId != null) {
            IActionBars actionBars = null;
            if (part instanceof IEditorPart)
                actionBars = ((IEditorPart) part).getEditorSite().getActionBars();
            else if (part instanceof IViewPart)
                actionBars = ((IViewPart) part).getViewSite().getActionBars();

            if (actionBars != null) {
                setActionDefinitionId(actionDefinitionId); // to support key-bindings
                actionBars.setGlobalActionHandler(actionDefinitionId, this);

                // queue an update of the action bars
                PartExtensionIZ.queueUpdateActionBars(actionBars);
            }
        }

        if (actionDefinitionId != null)
            setId(actionDefinitionId);

        if (text != null)
            setText(text);

        if (toolTip != null)
            setToolTipText(toolTip);

        if (image != null)
            setImageDescriptor(image);

        if (disabledImage != null)
            setDisabledImageDescriptor(disabledImage);
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public PartAction with(Runnable operation) {
        this.runOverride = operation;
        return this;
    }

    public void setMenuItemTooltips(boolean useMenuItemTooltips) {
        menuItemTooltips = useMenuItemTooltips;
    }

    public boolean useMenuItemTooltips() {
        return menuItemTooltips;
    }

    public void add(Composite parent, IAction action) {
        // Each parent may be added once; the tracker attaches its listeners now, so only controls
        // that exist under the parent at this point are tracked.
        assert !watchers.containsKey(parent) : "Parent already added";

        watchers.put(parent, new ControlFocusTracker(parent, action));
    }

    private void copyFromAction(IAction action) {
        // Mirrors the child action onto the shared one; null text or tool tip leaves the current
        // value.
        setEnabled(action.isEnabled());

        String text = action.getText();
        if (text != null)
            setText(text);

        String toolTip = action.getToolTipText();
        if (toolTip != null)
            setToolTipText(toolTip);
    }

    private void activate2(ControlFocusTracker tracker) {
        // Copies only when the active parent changes, so focus moving between controls of the same
        // parent does no work.
        if (activeParent != tracker.parent) {
            activeParent = tracker.parent;
            copyFromAction(tracker.action);
        }
    }

    private void deactivate(ControlFocusTracker tracker) {
        // Only the active parent can clear itself, so a late focus-lost from a former parent
        // leaves the new one active.
        if (activeParent == tracker.parent) {
            activeParent = null;
            setEnabled(false);
        }
    }

    public void remove(Composite parent) {
        // The parent must have been added: otherwise the map returns null and detach throws a
        // NullPointerException.
        watchers.remove(parent).detach();
        if (activeParent == parent)
            activeParent = null;
    }

    public void dispose() {
        // A second call finds watchers null and only sets the flag again.
        isDisposed = true;
        if (watchers != null) {
            for (ControlFocusTracker tracker : watchers.values()) {
                tracker.detach();
            }
            watchers = null;
            activeParent = null;
        }
    }

    /**
     * Final, so every widget event goes through run and its checks.
     */
    public final void runWithEvent(Event event) {
        run();
    }

    @Override
    public void run() {
        // Nothing runs after dispose or once the owning part is disposed.
        if (isDisposed)
            return;

        if (part != null && part.isDisposed())
            return;

        // An override takes precedence over the focus-based forwarding.
        if (runOverride != null) {
            runOverride.run();
            return;
        }

        // don't call run on disposed widgets
        if (activeParent != null && activeParent.isDisposed())
            remove(activeParent);

        // When activeParent is null, work is null, so nothing happens with no focused parent.
        IAction work = (activeParent == null) ? null : watchers.get(activeParent).action;
        // The child's own enabled and handled state are checked again here, not only the state
        // copied onto the shared action.
        if (work != null && work.isEnabled() && work.isHandled())
            work.run();
    }

    /**
     * Binds one parent composite and its child action to the shared action through focus, dispose
     * and property-change listeners.
     */
    private class ControlFocusTracker
        implements IPropertyChangeListener, DisposeListener, FocusListener
    {
        private final Composite parent;
        private final IAction action;
        /**
         * Every descendant control given a focus listener; focusLost also uses it to tell whether
         * focus stayed inside the parent.
         */
        private final ArrayList<Control> trackedControls;

        private ControlFocusTracker(Composite parent, IAction action) {
            trackedControls = new ArrayList<>();
            this.parent = parent;
            this.action = action;

            parent.addDisposeListener(this);
            trackChildren(parent);
            action.addPropertyChangeListener(this);
        }

        private void trackChildren(Composite composite) {
            // Recurses into nested composites so focus on any descendant counts; the parent itself
            // gets no focus listener.
            for (Control control : composite.getChildren()) {
                trackedControls.add(control);
                control.addFocusListener(this);
                if (control instanceof Composite) {
                    trackChildren((Composite) control);
                }
            }
        }

        private void detach() {
            // don't call methods on disposed widgets
            for (Control tracked : trackedControls) {
                if (!tracked.isDisposed())
                    tracked.removeFocusListener(this);
            }
            trackedControls.clear();

            // The dispose listener is removed only while the parent is alive, as when remove is
            // called directly instead of from widgetDisposed.
            if (!parent.isDisposed())
                parent.removeDisposeListener(this);
        }

        @Override
        public void focusGained(FocusEvent e) {
            activate2(this);
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Asks the display which control has focus now; if it is another tracked control of
            // this parent, the parent stays active, otherwise the shared action is deactivated.
            Control focused = parent.getDisplay().getFocusControl();
            if (focused == null || !trackedControls.contains(focused))
                PartAction.this.deactivate(this);
        }

        @Override
        public void widgetDisposed(DisposeEvent e) {
            // A disposed parent leaves through remove, which also clears it as the active parent.
            remove(parent);
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Changes on the child action are mirrored only while its parent is active.
            if (activeParent == parent)
                copyFromAction(action);
        }
    }
}
