// Stand-in for the runtime library type com.galvedor.prop.AssetReference (no registry serves it).
package com.galvedor.prop;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import com.galvedor.event.GEvent;

/**
 * A reference to an asset file (image, font, media): its value is the reference name of the file's
 * container ({@link FileURIPropCnr}), e.g. "project:/images/logo.png". When the value changes, the
 * parent is told if it is an {@link IAssetReferenceListener}.
 */
public class AssetReference extends AbstractReference<FileURIPropCnr> {

	public AssetReference() {
		super();
	}

	public AssetReference(Atom atom) {
		super(atom);
	}

	public AssetReference(Atom atom, String reference) {
		super(atom, reference);
	}

	@Override
	protected Class<?>[] getTargetClasses() {
		return new Class<?>[] { FileURIPropCnr.class };
	}

	/**
	 * @return the container of the asset file, or null when not found.
	 */
	public FileURIPropCnr getFileURIPropCnr() {
		FileURIPropCnr cnr = getTargetReference();
		if (cnr == null && resolveTarget()) {
			cnr = getTargetReference();
		}
		return cnr;
	}

	/**
	 * @return the container of the asset file found from another tree (its root), or null.
	 */
	public FileURIPropCnr getFileURIPropCnr(PropCnr root) {
		String ref = getReference();
		if (ref == null || root == null) {
			return null;
		}
		GProp<?> p = root.getPropFromReference(ref);
		return p instanceof FileURIPropCnr f ? f : null;
	}

	/**
	 * @return the URL of the asset file, or null.
	 */
	public URL getFileURL() {
		FileURIPropCnr cnr = getFileURIPropCnr();
		File file = cnr != null ? cnr.getFile() : null;
		try {
			return file != null ? file.toURI().toURL() : null;
		}
		catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * @return null when the reference would find an asset file from the tree of cnr, otherwise the
	 *         problem.
	 */
	public String wouldValidate(PropCnr cnr) {
		String ref = getReference();
		if (ref == null || ref.isEmpty()) {
			return "No asset reference is set";
		}
		GProp<?> p = cnr != null ? cnr.getPropFromReference(ref) : null;
		if (p == null) {
			return "The asset '" + ref + "' is not found";
		}
		if (!(p instanceof FileURIPropCnr)) {
			return "The reference '" + ref + "' is not an asset file";
		}
		return null;
	}

	/**
	 * @return true when the asset is found.
	 */
	public boolean isValid() {
		return getFileURIPropCnr() != null;
	}

	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		if (event.getEventID() == 1 && event.getSource() == this && getParent() instanceof IAssetReferenceListener l) {
			l.onAssetReferenceChanged(this);
		}
	}

	/**
	 * @return the reference name, or null.
	 */
	public String getReference() {
		return getString();
	}

}
