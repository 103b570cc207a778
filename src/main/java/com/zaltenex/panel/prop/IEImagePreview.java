package com.zaltenex.panel.prop;

import com.galvedor.prop.ui.ImagePreview;

/**
 * Component that supports editor preview image
 *
 */
public interface IEImagePreview {
	/**
	 * Returns the preview prop of the component, which may be null when it has not been resolved.
	 */
	ImagePreview getImagePreview();
}
