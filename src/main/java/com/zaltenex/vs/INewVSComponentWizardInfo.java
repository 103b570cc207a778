/*
 * Context a component-creation wizard page reads its settings from and writes them back to.
 * Defaults give null, false or no-op for the naming and selection features, so an implementer
 * overrides only the ones it supports.
 */
package com.zaltenex.vs;

import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.Value;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;

public interface INewVSComponentWizardInfo
{
  default String getTitle()
  {
    return null;
  }
  
  default String getDescription()
  {
    return null;
  }

  default String getRequestedName()
  {
    return null;
  }

  default void setRequestedName( String requestedName )
  {
  }
  
  default boolean isComponentSelectable()
  {
    return false;
  }
  
  default void registerRequestedNameListener( Runnable onNameChanged )
  {
  }

  EditorVirtualSpace getVirtualSpace();

  Value.Type getValueType();

  void setValueType(Value.Type vt);

  boolean isChooseTypeAllowed();

  /**
   * Boxed on purpose: null leaves the null-value choice to the user on the column page.
   */
  Boolean isNullAllowed();

  void setNullAllowed( boolean allowable );

  boolean doCreateDefaultValue();

  VSReferenceOwnerData<VSTable, VSTableReference> getTableOwner();

  IPropUndoRedo getUndoRedo();
}
