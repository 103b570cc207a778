package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * Context menu item
 *
 */
public class ContextMenuItem extends AbstractHandler {
	/** The Constant HANDLER_ID. */
	public static final String HANDLER_ID = ContextMenuItem.class.getName();
	
	/** The Constant actions. */
	private static final ArrayList<IContextMenuAction> actions = new ArrayList<IContextMenuAction>();

	/** The command item. */
	private final CommandContributionItem commandItem;
	
	/** The action. */
	private final IContextMenuAction action;
	/**
	 * Zero means no accelerator text is added to the label.
	 */
	public final int accelerator;
	
	/** The add separator before. */
	private boolean addSeparatorBefore;
	
	/** The action id. */
	private final int actionId;
	
	/** The image. */
	private Image image;
	
	/** The text. */
	private String text;
	
	/** The selected prop. */
	private DesignerProp selectedProp;
	
	/** The command params. */
	private final CommandContributionItemParameter commandParams;

	/**
	 * Instantiates a new context menu item.
	 */
	public ContextMenuItem() {
		commandItem = null;
		action = null;
		// This instance serves only as the command handler and has no action of its own.
		actionId = -1;
		accelerator = 0;
		commandParams = null;
	}

	/**
	 * Instantiates a new context menu item.
	 *
	 * @param label the label
	 * @param action the action
	 */
	public ContextMenuItem(String label, IContextMenuAction action) {
		this(label, null, 0, null, action);
	}

	/**
	 * Instantiates a new context menu item.
	 *
	 * @param label the label
	 * @param icon the icon
	 * @param action the action
	 */
	public ContextMenuItem(String label, ImageDescriptor icon, IContextMenuAction action) {
		this(label, null, 0, icon, action);
	}

	/**
	 * Instantiates a new context menu item.
	 *
	 * @param label the label
	 * @param mnemonic the mnemonic
	 * @param action the action
	 */
	public ContextMenuItem(String label, String mnemonic, IContextMenuAction action) {
		this(label, mnemonic, 0, null, action);
	}

	/**
	 * Instantiates a new context menu item.
	 *
	 * @param label the label
	 * @param mnemonic the mnemonic
	 * @param icon the icon
	 * @param action the action
	 */
	public ContextMenuItem(String label, String mnemonic, ImageDescriptor icon, IContextMenuAction action) {
		this(label, mnemonic, 0, icon, action);
	}

	/**
	 * Instantiates a new context menu item.
	 *
	 * @param label the label
	 * @param mnemonic the mnemonic
	 * @param accelerator the accelerator
	 * @param icon the icon
	 * @param action the action
	 */
	public ContextMenuItem(String label, String mnemonic, int accelerator, ImageDescriptor icon, IContextMenuAction action) {
		this.accelerator = accelerator;
		this.action = action;
		commandParams = new CommandContributionItemParameter(PlatformUI.getWorkbench(), null, HANDLER_ID, CommandContributionItem.STYLE_PUSH);
		commandParams.label = label;
		commandParams.mnemonic = mnemonic;
		commandParams.icon = icon;
		// The id is this item's index in the shared static list, passed as the "id" command
		// parameter so execute can find the action.
		actionId = actions.size();
		HashMap<String, String> params = new HashMap<String, String>();
		commandParams.parameters = params;
		params.put("id", Integer.toString(actionId));
        // Actions are only ever added, so every id stays valid for the class's lifetime.
        actions.add(action);
        commandItem = new CommandContributionItem(commandParams);
	}
	
	/**
	 * Sets the separator before.
	 */
	public void setSeparatorBefore() {
		addSeparatorBefore = true;
	}

	/**
	 * Do add separator.
	 *
	 * @return true, if successful
	 */
	public boolean doAddSeparator() {
		return addSeparatorBefore;
	}
	
	/**
	 * Checks if is enabled.
	 *
	 * @param prop the prop
	 * @return true, if is enabled
	 */
	public boolean isEnabled(DesignerProp prop) {
		// Remembers the prop so a later command run with an empty selection can fall back to it.
		selectedProp = prop;
		return actions.get(actionId).isEnabled(prop);
	}

	/**
	 * Gets the command contribution item.
	 *
	 * @return the command contribution item
	 */
	public CommandContributionItem getCommandContributionItem() {
		return commandItem;
	}

	/**
	 * Creates the command contribution item.
	 *
	 * @return the command contribution item
	 */
	public CommandContributionItem createCommandContributionItem() {
		return new CommandContributionItem(commandParams);
	}

    /**
     * Find prop.
     *
     * @param selection the selection
     * @return the prop
     */
    private DesignerProp findProp(ISelection selection) {
		DesignerProp prop = Activator.getFirstSelectedProperty(selection);
		// The remembered prop is used only if its container is not disposed.
		if (prop == null && selectedProp != null && !selectedProp.getPropCnr().isDisposed())
			prop = selectedProp;
		return prop;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		DesignerProp prop = findProp(HandlerUtil.getCurrentSelection(event));
		if (prop != null) {
			String idStr = event.getParameter("id");
			int id = -1;
			// A missing or non-numeric id becomes -1 and nothing runs.
			if (idStr != null) {
				try {
					id = Integer.parseInt(idStr);
				} catch (NumberFormatException e) {
					id = -1;
				}
			}
	        if (id >= 0 && id < actions.size()) {
	        	// Each command run gets a fresh undo/redo adapter on the workspace undo context.
	        	PropUndoRedoAdapter undoRedo = new PropUndoRedoAdapter(HandlerUtil.getActiveShell(event), WorkspaceUndoUtil.getWorkspaceUndoContext());
	        	IContextMenuAction act = actions.get(id);
	        	act.run(prop, undoRedo);
	        }
		}
		return null;
	}

	/**
	 * Creates the menu item.
	 *
	 * @param viewer the viewer
	 * @param parentMenu the parent menu
	 * @param undoRedo the undo redo
	 * @return the izig menu item
	 */
	@SuppressWarnings("rawtypes")
	public IzMenuItem createMenuItem(final Viewer viewer, IzMenu parentMenu, final IPropUndoRedo undoRedo) {
		final IzMenuItem mi = new IzMenuItem(parentMenu, SWT.PUSH);
		final CommandContributionItemParameter data = commandItem.getData();
		// The label is built once and cached; for example label "Open" with mnemonic "p" becomes
		// "O&pen", plus a tab and the accelerator text.
		if (text == null) {
			text = data.label;
			String accKey = data.mnemonic;
			if (accKey != null) {
				int idx = text.indexOf(accKey);
				if (idx < 0) {
					// A mnemonic not found in the label is reported and the label is left without
					// a marker.
					System.err.println("Mnemonic '" + accKey + "' text not found in '" + text + "'");
				} else {
					text = text.substring(0, idx) + '&' + text.substring(idx);
				}
			}

			if (accelerator != 0)
				text += '\t' + Action.convertAccelerator(accelerator);
		}
		mi.setText(text);
		if (data.icon != null) {
			// The image is created once and shared by all menu items made from this instance.
			if (image == null)
				image = data.icon.createImage();
			mi.setImage(image);
		}
		mi.addListener(SWT.Selection, event -> {
			DesignerProp prop = findProp(viewer.getSelection());
			if (prop != null) {
				// Points undo/redo at the viewer before the action runs.
				undoRedo.setTargetViewer(viewer);
				action.run(prop, undoRedo);
			}
		});
		return mi;
	}

	/**
	 * Creates the menu item.
	 *
	 * @param callbackTarget the callback target
	 * @param control the control
	 * @param parentMenu the parent menu
	 * @param undoRedo the undo redo
	 * @return the izig menu item
	 */
	@SuppressWarnings("rawtypes")
	public IzMenuItem createMenuItem(final DesignerProp callbackTarget, Control control, IzMenu parentMenu, final IPropUndoRedo undoRedo) {
		final IzMenuItem mi = new IzMenuItem(parentMenu, SWT.PUSH);
		final CommandContributionItemParameter data = commandItem.getData();
		if (text == null) {
			text = data.label;
			String accKey = data.mnemonic;
			if (accKey != null) {
				int idx = text.indexOf(accKey);
				if (idx < 0) {
					System.err.println("Mnemonic '" + accKey + "' text not found in '" + text + "'");
				} else {
					text = text.substring(0, idx) + '&' + text.substring(idx);
				}
			}

			if (accelerator != 0)
				text += '\t' + Action.convertAccelerator(accelerator);
		}
		mi.setText(text);
		if (data.icon != null) {
			if (image == null)
				image = data.icon.createImage();
			mi.setImage(image);
		}
		mi.addListener(SWT.Selection, event -> {
			// Focus moves back to the control before the action runs on the fixed target.
			control.setFocus();
			action.run(callbackTarget, undoRedo);
		});
		return mi;
	}

}
