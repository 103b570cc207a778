// Stand-in for the runtime library type com.galvedor.prop.ui.IUIContextMenuOwner (no registry serves it).
package com.galvedor.prop.ui;

/**
 * A component that can have a context menu ({@link com.galvedor.prop.Atom#CONTEXT_MENU}) or a
 * reference to one ({@link com.galvedor.prop.Atom#CONTEXT_MENU_REF}).
 */
public interface IUIContextMenuOwner {
}
