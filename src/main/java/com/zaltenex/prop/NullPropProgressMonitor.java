/*
 * Progress monitor adapter over a NullProgressMonitor, with an empty task name and zero work.
 */
package com.zaltenex.prop;

import org.eclipse.core.runtime.NullProgressMonitor;

public class NullPropProgressMonitor extends PropProgressMonitorAdapter {
  public NullPropProgressMonitor() {
    super(new NullProgressMonitor(),"",0);
  }
}
