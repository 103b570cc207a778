package com.zaltenex.quickfix;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;

/**
 * Interface for problem quick-fixers.
 * 
 * The quick-fixer needs to be registered in {@link QuickFixer#fixersById}.
 */
public interface IQuickFixer extends IMarkerResolution {

	/**
	 * Runs this quick-fixer on the marker.
	 * 
	 * @param marker - the marker
	 */
	public void run(IMarker marker);

	/**
	 * @return the label
	 */
	public String getLabel();

	/**
	 * Is the marker required.
	 * 
	 * @return true if the marker is required
	 */
	public boolean isMarkerRequired();

	/**
	 * Set the marker.
	 * 
	 * @param marker - the marker
	 */
	public void setMarker(IMarker marker);

}
