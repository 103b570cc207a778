/*
 * Adds editor behaviour to a single-image definition: tree-column text, a tooltip with previews,
 * its own undo context, a record of the last verification and a designer. Styles and resolutions
 * are the permitted children. The "extends" picker is limited to this same class. A change of
 * asset reference flags the prop for re-verification. Verification runs the base checks, then the
 * shared ImageHelper checks, then reports any style children that repeat an earlier style string.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.ImageHelper;
import com.zaltenex.image.LastVerified;
import com.zaltenex.image.SingleImageControl;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.image.ImageDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class EditorImageDefinition extends ImageDefinition implements IEditorImage, ILastVerified, IPropDesigner, IPropUndoContext, IExtendsSelection {
	private ImageDesignerProp designer;
	/**
	 * Each instance owns its undo history; clone gives the copy a fresh context so undo stacks are
	 * not shared between original and copy.
	 */
	private UndoContext undoContext = new UndoContext();
	private LastVerified lastVerified = new LastVerified();
	private final Class<?>[] possibleChildren = {EditorImageStyle.class, EditorImageResolution.class};

	/**
	 * One static array serves both the extends-class list and the selection dialog filter, so
	 * changing it changes both.
	 */
	private static final Class<?>[] extendsClasses = {EditorImageDefinition.class};

	public EditorImageDefinition() {
		designer = new ImageDesignerProp(this);
	}

	public EditorImageDefinition(Atom a) {
		super(a);
		designer = new ImageDesignerProp(this);
	}

	@Override
	public Image getCNImage() {
		return ApplicationUI.getInstance().imageSingleImage;
	}

	@Override
	public String getCNType() {
		return "Single-Image Definition";
	}

	@Override
	public String getCNText(int columnIndex) {
		// With no parent every column is null. Otherwise column 0 is the parent's name, column 1
		// the size from the last verification, and any other column its file name.
		return (getParent() == null) ? null
				: (columnIndex == 0) ? getParent().getPropName()
						: (columnIndex == 1) ? ImageHelper.getSize(lastVerified)
								: lastVerified.fileName;
	}

	@Override
	public Composite createTooltip(Composite parent) {
		AssetReference ar = getAssetReference();
		String title = getCNText(0);
		Composite s = ImageHelper.createImageTooltipTopPart(parent, getCNImage(), getCNType(), title);
		SingleImageControl c = ImageHelper.addImageTooltipImagePart(s, ar, null, null);
		// The bottom part still uses this definition's own asset reference; ar is reused for the
		// style children only after this call.
		ImageHelper.addImageTooltipBottomPart(this, s, ar, null, title, null, c);
		ArrayList<AssetReference> pargs = new ArrayList<AssetReference>();
		// Only style children whose file container resolves to an IFile are collected for the
		// preview strip.
		for (GProp prop : getProps()) {
			if (prop instanceof EditorImageStyle) {
				ar = ((EditorImageStyle)prop).getAssetReference();
				if (((FilePropCnr)ar.getFileURIPropCnr()).getIFile() != null)
					pargs.add(ar);
			}
		}
		ImageHelper.addImageTooltipPreviews(s, pargs, null, 0, 0, c);
		return s;
	}

	@Override
	public LastVerified getLastVerified() {
		return lastVerified;
	}

	@Override
	public ImageDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		return undoContext;
	}

	@Override
	public EditorImageDefinition clone() throws CloneNotSupportedException {
		// super.clone copies the field references, so the designer, undo context and verification
		// record are replaced here to keep the copy independent; the new designer is bound to the
		// clone, not the original.
		EditorImageDefinition clone = (EditorImageDefinition)super.clone();
		clone.designer = new ImageDesignerProp(clone);
		clone.undoContext = new UndoContext();
		clone.lastVerified = new LastVerified();
		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	// IExtendsSelection

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Image Definition";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		// Select only properties of the matching classes
		return new SelectPropViewerFilter(extendsClasses);
	}

	// Verification

	@Override
	public void onAssetReferenceChanged(AssetReference newAssetRef) {
		super.onAssetReferenceChanged(newAssetRef);
		// Runs after the base update so the new reference is in place when the prop is marked for
		// re-verification.
		ImageHelper.flagVerification(this);
	}

	@Override
	public boolean verify(PropVerification v) {
		// If the base checks fail, nothing further is checked and false is returned.
		if (!super.verify(v))
			return false;
		ImageHelper.verify(this, v);
		// The first style with a given string is accepted and each later match is reported against
		// that later style. For example, three styles with equal strings give two errors.
		Set<String> styles = new HashSet<String>();
		for (EditorImageStyle is : getProps(EditorImageStyle.class)) {
			String s = is.getStyleString();
			if (!styles.add(s))
				v.add(new PropVerificationError("dup.style",
						PropVerificationError.Severity.ERROR,
						"Image style", is,
						"Image Style is a duplicate",
						new String[]{"DeleteProperty", "OpenProp"}));
		}
		// Returns true even when errors were added; the errors are carried in v.
		return true;
	}
}
