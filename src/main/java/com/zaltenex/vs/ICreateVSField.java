package com.zaltenex.vs;

import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VirtualSpace;

import org.eclipse.swt.widgets.Shell;

/**
 * Supplies the VirtualSpace and connections for new fields, and creates them.
 */
public interface ICreateVSField
{
  /**
   * Gets the VirtualSpace where the new field will be created.
   * 
   * @return The VirtualSpace.
   */
  VirtualSpace getVirtualSpace();
  
  /**
   * Gets the connections which have been selected for the field to be created.
   * 
   * @return Array with the connections.
   */
  VSConnection[] getConnections();

  /**
   * The callback to run the actual field creation.
   * 
   * @param shell The shell to use for dialogs in case of problems.
   * @param connections The connections as collected previously.
   * @param undoRedo A multi operation for undo/redo support.
   * @throws PropException If the creation fails.
   */
  void createConnections( Shell shell, VSConnection[] connections, IPropUndoRedo undoRedo ) throws PropException;
}
