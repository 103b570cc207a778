// Stand-in for the runtime library type com.galvedor.prop.BackgroundImageReference (no registry serves it).
package com.galvedor.prop;

/**
 * A reference to a background image.
 */
public class BackgroundImageReference extends ImageReference {

	public BackgroundImageReference() {
		super();
	}

	public BackgroundImageReference(Atom atom) {
		super(atom);
	}

	public BackgroundImageReference(Atom atom, String reference) {
		super(atom, reference);
	}

}
