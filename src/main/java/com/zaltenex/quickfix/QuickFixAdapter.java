package com.zaltenex.quickfix;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;

/**
 * Implements the {@link IQuickFixer} quick-fixer interface.
 */
public abstract class QuickFixAdapter extends WorkbenchMarkerResolution implements IQuickFixer {

	/**
	 * Set only through setMarker. It stays null unless a per-marker instance is created for fixers
	 * that require a marker.
	 */
	private IMarker marker;

	/**
	 * Constructor
	 */
	public QuickFixAdapter() {
	}

	/**
	 * @see org.eclipse.ui.IMarkerResolution2#getDescription()
	 */
	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * @see org.eclipse.ui.IMarkerResolution2#getImage()
	 */
	@Override
	public Image getImage() {
		return null;
	}

	/**
	 * @see com.zaltenex.quickfix.IQuickFixer#getLabel()
	 */
	@Override
	public abstract String getLabel();

	/**
	 * @see com.zaltenex.quickfix.IQuickFixer#isMarkerRequired()
	 */
	@Override
	public boolean isMarkerRequired() {
		// False means the single registered instance is shared for all markers. Subclasses that
		// need getMarker must return true so that QuickFixer creates a new instance with the
		// marker set.
		return false;
	}

	/**
	 * @see com.zaltenex.quickfix.IQuickFixer#setMarker(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void setMarker(final IMarker marker) {
		this.marker = marker;
	}

	/**
	 * @return the marker
	 */
	public IMarker getMarker() {
		return this.marker;
	}

	/**
	 * @see com.zaltenex.quickfix.IQuickFixer#run(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public abstract void run(IMarker marker);

	/**
	 * @return true if this action be grouped with other like quick-fix actions
	 */	
	public boolean canBeGrouped() {
		// Returning false limits the fix to the selected marker, because findOtherMarkers then
		// returns no markers.
		return true;
	}

	/**
	 * Finds other markers in the given marker array that can be fixed with the
	 * specified quick-fixer.
	 *
	 * @param markers - the marker array
	 * @return the array of markers that can be fixed
	 */
	public IMarker[] findOtherMarkers(final IMarker[] markers) {
		return canBeGrouped()
				? QuickFixer.findOtherMarkers(this, markers)
						: QuickFixer.EMPTY_MARKERS;
	}
}
