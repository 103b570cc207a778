// Stand-in for the runtime library type com.galvedor.prop.image.ClientImageData (no registry serves it).
package com.galvedor.prop.image;

/**
 * What a client needs to show an image target: its resource path, its size in pixels and its
 * alternative text.
 */
public class ClientImageData {

	public final int imageWidth;
	public final int imageHeight;
	public final String alt;
	private final String defaultResource;

	ClientImageData(String defaultResource, int imageWidth, int imageHeight, String alt) {
		this.defaultResource = defaultResource;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.alt = alt;
	}

	/**
	 * @return the resource path of the default image, relative to the resource prefix, e.g.
	 *         "module$/assets/icon.png" for the asset "module:/assets/icon.png"; null if none.
	 */
	public String getDefaultResource() {
		return defaultResource;
	}
}
