// Stand-in for the runtime library type com.galvedor.prop.ImageReference (no registry serves it).
package com.galvedor.prop;

import com.galvedor.prop.image.IImageTarget;

/**
 * A reference to an image definition (an {@link IImageTarget}) by its reference name.
 */
public class ImageReference extends AbstractReference<IImageTarget> {

	private int[] imageTypes;

	public ImageReference() {
		super();
	}

	public ImageReference(Atom atom) {
		super(atom);
	}

	public ImageReference(Atom atom, String reference) {
		super(atom, reference);
	}

	@Override
	protected Class<?>[] getTargetClasses() {
		return new Class<?>[] { IImageTarget.class };
	}

	/**
	 * Sets the image types the reference may point at (null: any).
	 */
	public void setImageTypes(int[] types) {
		this.imageTypes = types != null ? types.clone() : null;
	}

}
