/*
 * Declares a single hook for a panel to persist its settings.
 */
package com.zaltenex.vs;

public interface ISavePanel
{
  void saveSettings();
}
