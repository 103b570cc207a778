// Stand-in for the runtime library type com.galvedor.prop.FileURIPropCnr (no registry serves it).
package com.galvedor.prop;

/**
 * A container standing for a file.
 */
public class FileURIPropCnr extends PropCnr {

	public FileURIPropCnr() {
		super();
	}

	public FileURIPropCnr(Atom atom) {
		super(atom);
	}

	@Override
	public boolean isPropFile() {
		return true;
	}

	/**
	 * @return the local file the container stands for (none here; the designer's file containers
	 *         give it).
	 */
	public java.io.File getFile() {
		return null;
	}

}
