package com.zaltenex.image;

public interface IZoomCapable {
	/**
	 * Set zoom factor.
	 * 
	 * @param factor multiplication factor -- 0.0 - 1.0 = zoom out, >1.0 = zoom in
	 */
	void setZoom(double factor);
}
