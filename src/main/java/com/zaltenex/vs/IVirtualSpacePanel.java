/*
 * Panel hooks for saving settings and receiving a newly edited property.
 */
package com.zaltenex.vs;

import com.galvedor.prop.GProp;

public interface IVirtualSpacePanel
{
  void saveSettings();

  void onEditedProperty(GProp<?> newValue);
}
