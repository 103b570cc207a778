// Stand-in for the runtime library type com.galvedor.prop.CSSAssetReferences (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;

/**
 * References to the CSS files of an application: one {@link AssetReference} child per file.
 */
public class CSSAssetReferences extends PropCnr {

	public CSSAssetReferences() {
		super();
	}

	public CSSAssetReferences(Atom atom) {
		super(atom);
	}

	/**
	 * @return the containers of the files found, in order.
	 */
	public FileURIPropCnr[] getAllFiles() {
		ArrayList<FileURIPropCnr> list = new ArrayList<>();
		for (AssetReference ref : getProps(AssetReference.class)) {
			FileURIPropCnr f = ref.getFileURIPropCnr();
			if (f != null) {
				list.add(f);
			}
		}
		return list.toArray(new FileURIPropCnr[list.size()]);
	}

}
