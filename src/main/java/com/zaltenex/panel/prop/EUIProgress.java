/*
 * Editor-side progress bar property with no child types. It adds editor styles and a UI preview
 * after the superclass's predefined props, chooses a mobile or desktop icon, and offers create,
 * destroy and value-change handler annotations. Verification adds range warnings for the maximum
 * and the value once the superclass check passes. Transfer always uses the desktop list from
 * EUIProgress0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIProgress;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIProgress extends UIProgress implements IVSFieldLinkEnabler, IEUIComp {
	/**
	 * A smaller style set than the panels: no lists, outline, padding, box or image groups.
	 */
	private static final String []		supportedStyles = { "*extends", "*font", "*bg", "*text", "*border", 
			"*margin", "*opacity", "*transform" };
	private UICompDesignerProp			designer = new UICompDesignerProp(this);
	private ImagePreview				imagePreview;
	private static final Class<?>[]		possibleChildren = new Class<?> [] {};
	private static final Class<?>[]		extendsClasses = new Class<?>[] { EUIProgress.class };
	/**
	 * The handler annotations offered for method references; the same three events also appear in
	 * EUIProgress0's lists.
	 */
	private static final AnnotationType []	methodReferenceAnnotationTypes = new AnnotationType [] {
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIValueChange
	};

	public EUIProgress() {
	}

	public EUIProgress(Atom atomClass) {
		super(atomClass);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		// Superclass props come first, then styles and preview; the styles field is assigned here
		// from createStyles.
		super.addPredefinedProps();

		styles = maybeAddProp(createStyles());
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

	@Override
	public Image getCNImage(boolean mobile) {
		// The mobile flag alone chooses between the two progress icons.
		return mobile ? ApplicationUI.getInstance().imageMUIProgress : ApplicationUI.getInstance().imageUIProgress;
	}

	@Override
	public String getCNDescriptionType() {
		return "Progress";
	}

	@Override
	public EUIProgress clone() {
		EUIProgress o = (EUIProgress) super.clone();
		// The copy gets a designer built for the copy rather than what the superclass clone left
		// in this private field.
		o.designer = new UICompDesignerProp(o);
		return o;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Progressbar styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Progress";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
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

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;

		// Warnings are added but never fail verification. A maximum of 0 or below warns, attached
		// to the "max" NumberProp if present, else to this component.
		double dMax = getMaximum();
		if (dMax <= 0) {
			NumberProp propMax = getProp("max", NumberProp.class);
			verification.add(new PropVerificationError("max.value", PropVerificationError.Severity.WARNING, "Max value", propMax != null ? propMax : this,
				"Max value out of range, must be larger than zero", new String[] { "DeleteProperty" }));
		}
		// The value must lie in 0..max: max 100 with value 120 warns, and max -5 with value 0
		// warns both here and for the maximum, while max 0 with value 0 warns only for the
		// maximum.
		double dValue = getValueOrDefault();
		if (dValue < 0 ||
			dValue > dMax) {
			NumberProp propValue = getProp(Atom.VALUE, NumberProp.class);
			// With a stored value prop the warning points at it and offers property deletion;
			// without one it names Atom.VALUE on this component and offers no actions.
			if (propValue != null)
				verification.add(new PropVerificationError("value.range", PropVerificationError.Severity.WARNING, "Value", propValue, "Value is out of range",
					new String[] { "DeleteProperty" }));
			else
				verification.add(new PropVerificationError(this, Atom.VALUE, PropVerificationError.Severity.WARNING,
					"Value", "Value is out of range", new String[] { }));
		}
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// The desktop list is returned even for mobile panels; only the editor properties in
		// EUIProgress0 switch lists.
		return EUIProgress0.desktopProps;
	}

}
