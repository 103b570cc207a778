package com.zaltenex.prop;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An editor that keeps additional data with its own dirty state and save step.
 */
public interface ISaveableEditor {

   /**
    * Returns true if the editor has unsaved additional data.
	*/
   public boolean isAdditionalDataDirty();

	/**
	 * Saves the additional data.
	 * 
	 * @param monitor the progress monitor
	 * @throws CoreException if saving fails
	 */
	public void saveAdditionalData(IProgressMonitor monitor) throws CoreException;
}
