/*
 * Editor-side model of an output text component, extending UIOutput with styles, an image preview,
 * a designer, a creator and the extends rules. New instances are created through a creator that
 * names a virtual-storage field of KString type. initializeSampleData ensures a text prop exists
 * and fills it with placeholder HTML. verify flags an OnUIFocus handler on a component that is not
 * focusable. Each instance owns its designer, and clone rebuilds it for the copy.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.panel.prop.creator.NameVSFieldCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIOutput;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIOutput extends UIOutput implements IVSFieldLinkEnabler, IEUIComp, IInitializeSampleData, IAddUICompProvider<EUIOutput>
{
	/**
	 * The text group comes from EditorStyles0.GROUP_TEXT__NO_ALIGN_WHITESPACE, where the menu item
	 * uses "*text".
	 */
	private static final String[] supportedStyles = new String[] {
		"*extends",
		"*font",
		"*bg",
		EditorStyles0.GROUP_TEXT__NO_ALIGN_WHITESPACE,
		"*border",
		"*lists",
		"*outline",
		"*margin",
		"*padding",
		"*box",
		"*opacity",
		"*transform",
		"*image"
	};

	/**
	 * Rebuilt for the copy in clone so that the two do not share it.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	
	private ImagePreview imagePreview;

	private static final Class<?>[] possibleChildren = new Class[0];

	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
		EUIOutput.class
	};

	/**
	 * OnUIFocus is listed here, but verify reports it as an error when Atom.FOCUS is false.
	 */
	private static final AnnotationType[] annotationTypes = new AnnotationType[] {
		AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus, AnnotationType.OnUITextChange
	};
	
	public EUIOutput() {}

	public EUIOutput(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// The styles prop is added after the superclass props and stored in the inherited styles
		// field.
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
		return ApplicationUI.getInstance().imageUIOutput;
	}
	
	@Override
	public String getCNDescriptionType() {
		return "Output text";
	}
	@Override
	public IUICompCreator<EUIOutput> getCreator() {
		// The KString type sets the kind of field the creator asks for.
		return new NameVSFieldCreator<EUIOutput>("ui_output.png", Value.Type.KString);
	}

	@Override
	public EUIOutput clone() {
		EUIOutput c = (EUIOutput) super.clone();
		c.designer = new UICompDesignerProp(c);
		return c;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public String getStylesName(EditorStyles es) {
		return "Output styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Output";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public void initializeSampleData(int operation) {
		// Reuses an existing Atom.TEXT prop, so calling this twice does not add a second text
		// prop.
		KStringProp text = getProp(Atom.TEXT, KStringProp.class);

		if (text == null) {
			text = new KStringProp(Atom.TEXT);
			addProp2(text);
		}

		// Any exception from setHTMLString is swallowed, so sample setup never fails. The text
		// prop may then keep its old or empty content.
		try {
			text.setHTMLString("Output");
		}
		catch (Exception ignore) {}
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return annotationTypes;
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

		// Example: with Atom.FOCUS false and "$OnUIFocus" present, one ERROR is added. This is a
		// stronger severity than the menu warnings, but the method still returns true below.
		if (!getBool(Atom.FOCUS)) {
			// has "no focus", so can't have focus function
			GProp gp = getProp("$OnUIFocus");
			if (gp != null)
				verification.add(new PropVerificationError("no.focus", PropVerificationError.Severity.ERROR, "OnUIFocus", gp, "The OnUIFocus method should not be defined when the output component is not focusable", new String[] { "DeleteProperty" }));

		}
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// Transfer uses the same list that EUIOutput0 gives to the property editor.
		return EUIOutput0.defaultProps;
	}
}
