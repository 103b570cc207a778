// Stand-in for the runtime library type com.galvedor.prop.ui.IUIPanelOwner (no registry serves it).
package com.galvedor.prop.ui;

/**
 * The owner of the components of a panel (the panel itself): the walk up from a component looking
 * for a context menu stops there.
 */
public interface IUIPanelOwner {
}
