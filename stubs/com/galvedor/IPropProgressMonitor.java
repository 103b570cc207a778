// Stand-in for the runtime library type com.galvedor.IPropProgressMonitor (no registry serves it).
package com.galvedor;

/**
 * Progress reporting for long property tree operations.
 */
public interface IPropProgressMonitor {

	void beginTask(String name, int totalWork);

	void setTaskName(String name);

	void worked(int work);

	void setWorked(int work);

	void setWorkRemaining(int workRemaining);

	void done();

	boolean isCanceled();

	void cancel();

	Object getProgressMonitor();

	IPropProgressMonitor newSubMonitor(int totalWork);

}
