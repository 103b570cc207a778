package com.zaltenex.comm;

import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * Interface implemented by panel editors that supports a web browser editor.
 */
public interface PanelEditorTransactionProcessor extends ITransactionProcessor {
  /**
   * Check if we can support a web browser panel editor
   * @return <code>true</code> if we can accept command from an external browser editor
   */
  public abstract boolean canAcceptExternalBrowserEditor();

  /**
   * Get a view only version of {@link ITransactionProcessor} for this panel editor
   * @return {@link ITransactionProcessor} for viewing
   */
  public abstract ITransactionProcessor getViewOnlyConnectionListener();
  
  /**
   * Get the display name of the panel being edited
   * @return The display name of the panel being edited
   */
  public abstract String getEditedPanelDisplayName();

  /**
   * Get the panel resource being edited.
   * @return Panel resource being edited
   */
  public String getPanelResource();

  /**
   * Get the panel being edited.
   * @return Panel being edited
   */
  public abstract UIPanelBase getEditedPanel();
}
