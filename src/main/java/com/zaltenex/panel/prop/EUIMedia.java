/*
 * Editor-side media component built on UIMedia, following the same pattern as the label. It adds
 * styles and an image preview, reports fixed images, names, children and extends classes to the
 * editor, and takes its transfer list from EUIMedia0. Its distinctive part is verify, which runs
 * after the inherited checks and resolves the source asset reference from the root parent. It adds
 * an error to the verification for a missing target, a target that is not a file prop, an
 * inaccessible file, or an unsupported extension.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIMedia;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIMedia extends UIMedia implements IEUIComp {
	private static final String[] supportedStyles = { "*extends", "*font", "*bg",
			"*text", "*border", "*outline", "*margin",
			"*padding", "*box", "*opacity", "*transform",
	};

	/**
	 * Constructed with this instance; clone swaps in one built with the copy.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	private ImagePreview imagePreview;

	/**
	 * Empty, so media components take no children.
	 */
	private static final Class<?>[] possibleChildren = new Class[] {};
	private static final Class<?>[] extendsPossibleClasses = new Class[] { EUIMedia.class, };

	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus, };

	public EUIMedia() {
	}

	public EUIMedia(Atom editorPropName) {
		super(editorPropName);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();

		styles = maybeAddProp(createStyles());

		// Stored in the field so that getImagePreview can return it without a lookup.
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();

		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UICompDesignerProp getDesigner() {
		return designer;
	}

	/*
	 * Returns the image for the IComponentEditor.
	 */
	@Override
	public Image getCNImage(boolean mobile) {
		ApplicationUI application = ApplicationUI.getInstance();
		return application.imageAsset;
	}

	/*
	 * Returns the type description for the IComponentEditor.
	 */
	@Override
	public String getCNDescriptionType() {
		return "Media";
	}

	@Override
	public EUIMedia clone() {
		EUIMedia copy = (EUIMedia) super.clone();
		// Gives the copy a designer constructed with the copy itself.
		copy.designer = new UICompDesignerProp(copy);
		return copy;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	/*
	 * Returns the styles name for the styles dialog window.
	 */
	@Override
	public String getStylesName(EditorStyles editorStyles) {
		return "Media styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}

	/**
	 * Returns the possible class names for extends.
	 */
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	/**
	 * Returns the dialog title for the extends dialog window.
	 */
	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Media";
	}

	/**
	 * Returns a ViewerFilter to filter on suitable possible classes in a
	 * select/drop menu.
	 */
	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	/*
	 * Verifies that the source references an accessible asset file of a supported media format.
	 */
	@Override
	public boolean verify(PropVerification verification) {
		// A failed inherited check stops here, so none of the source checks below run.
		if (!super.verify(verification))
			return false;

		AssetReference sourceUR = getProp("source", AssetReference.class);
		// A missing source prop or an empty reference adds no error, so an unset source passes
		// verification.
		if (sourceUR != null) {
			String reference = sourceUR.getReference();
			if (reference != null && !reference.isEmpty()) {
				// The reference is resolved through the root parent's getPropFromReference; a null
				// result counts as an invalid reference and adds source.missing.
				GProp target = getRootParent().getPropFromReference(reference);
				if (target != null) {
					// target found, test if actually an IFile
					if (target instanceof FilePropCnr) {
						FilePropCnr fileProp = (FilePropCnr) target;
						IFile file = fileProp.getIFile();
						// A FilePropCnr whose IFile is null or not accessible is reported as
						// source.file.
						if (file != null && file.isAccessible()) {
							// check if format is supported
							String extension = file.getFileExtension();
							// Each extension is wrapped in bars before the search, so only whole
							// entries match. For file.MP3 the search is for |mp3|, which is found;
							// for file.mp it is for |mp|, which is not found, so an error is
							// added. A file without an extension gives null and is also rejected.
							if (extension == null
									|| "|mp3|m4a|mp4|m4v|avi|oga|ogg|ogm|ogv|wav|webm|webmv|"
											.indexOf("|" + extension.toLowerCase() + "|") < 0) {
								String message = "Source type error: only .mp3, .m4a, .oga, .mp4, .m4v, .ogg, .ogm, .ogv, .wav, .webm, .webmv formats are supported";
								// Each error is attached to the source prop with the id
								// source.format and carries the DeleteProperty and OpenProp
								// strings, like the errors in the other branches.
								PropVerificationError error = new PropVerificationError("source.format",
										PropVerificationError.Severity.ERROR, message, (GProp) sourceUR,
										"DeleteProperty",
										new String[] { "OpenProp" });
								verification.add(error);
							}
						} else {
							String message = "Source file is not found or not accessible: it must refer to an Asset File, reference = "
									+ reference;
							PropVerificationError error = new PropVerificationError("source.file",
									PropVerificationError.Severity.ERROR, message,
									(GProp) sourceUR, "DeleteProperty",
									new String[] { "OpenProp" });
							verification.add(error);
						}
					} else {
						String message = "Source is not found, but of wrong type: it must refer to an Asset File, reference = "
								+ reference;
						PropVerificationError error = new PropVerificationError("source.type",
								PropVerificationError.Severity.ERROR, message,
								(GProp) sourceUR, "DeleteProperty",
								new String[] { "OpenProp" });
						verification.add(error);
					}
				} else {
					String message = "Source is not found, reference is not valid: " + reference;
					PropVerificationError error = new PropVerificationError("source.missing",
							PropVerificationError.Severity.ERROR, message,
							(GProp) sourceUR, "DeleteProperty",
							new String[] { "OpenProp" });
					verification.add(error);
				}
			}
		}

		// Reaching this line returns true even when errors were added, so callers must read the
		// verification itself to see source problems; the return value only reflects the inherited
		// check.
		return true;
	}

	// predefined transfer properties, for quote/unquote a component

	@Override
	public Object[] getTransferProps() {
		// Shared with EUIMedia0, which builds its edit properties from the same array.
		return EUIMedia0.transferProps;
	}

}
