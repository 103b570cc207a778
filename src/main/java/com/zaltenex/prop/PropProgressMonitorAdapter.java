/*
 * Exposes an Eclipse SubMonitor through IPropProgressMonitor, forwarding most calls directly.
 * totalWork, set by the constructor or the last beginTask, lets absolute progress values be
 * converted into SubMonitor's remaining-work model.
 */
package com.zaltenex.prop;

import com.galvedor.IPropProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class PropProgressMonitorAdapter implements IPropProgressMonitor
  {

    private final SubMonitor subMonitor;

    /**
     * Set by the constructor and again by beginTask. setWorked and setWorkRemaining work against it.
     */
    private int totalWork;

    public PropProgressMonitorAdapter(IProgressMonitor parent,
                                      String name,
                                      int totalWork)
      {
        this.totalWork = totalWork;
        subMonitor = SubMonitor.convert(parent, name, totalWork);
      }

    public void beginTask(String name, int totalWork)
      {
        this.totalWork = totalWork;
        subMonitor.beginTask(name, totalWork);
      }

    public void setTaskName(String name)
      {
        subMonitor.setTaskName(name);
      }

    public void worked(int work)
      {
        subMonitor.worked(work);
      }

    /**
     * Converts an absolute amount done into remaining work: with a total of 100, work 30 leaves
     * 70, and work above the total clamps to 0.
     */
    public void setWorked(final int work)
      {
        subMonitor.setWorkRemaining(Math.max(0, totalWork - work));
      }

    /**
     * Clamps to the range 0 to totalWork: with a total of 100, 150 becomes 100 and -5 becomes 0.
     */
    public void setWorkRemaining(final int workRemaining)
      {
        subMonitor.setWorkRemaining(Math.max(0, Math.min(totalWork, workRemaining)));
      }

    public void done()
      {
        subMonitor.done();
      }

    public boolean isCanceled()
      {
        return subMonitor.isCanceled();
      }

    public void cancel()
      {
        subMonitor.setCanceled(true);
      }

    public Object getProgressMonitor()
      {
        return subMonitor;
      }

    /**
     * The child consumes totalWork ticks of this monitor, but its own scale is fixed at 100 with
     * an empty name.
     */
    public PropProgressMonitorAdapter newSubMonitor(int totalWork)
      {
        return new PropProgressMonitorAdapter(subMonitor.newChild(totalWork), "", 100);
      }
  }
