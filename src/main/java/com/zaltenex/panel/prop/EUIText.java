/*
 * Describes the text field component for the editor: its styles, extends targets, event
 * annotations, link handling and creator, plus a check on horizontal expansion. addPredefinedProps
 * adds an editor styles object and an image preview after the inherited props. getPredefinedProps
 * re-reads only the preview by atom. initializeSampleData sets a sample text, and clone gives the
 * copy its own designer.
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
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.Styles;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIText;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Text field component extended property.
 */
public class EUIText extends UIText implements IVSFieldLinkEnabler, IEUIComp, IInitializeSampleData, IAddUICompProvider<EUIText>
{
	/**
	 * Style groups for the single styles object, returned whatever styles getSupportedStyles is
	 * given.
	 */
	private static final String[] supportedStyles = new String[] {
			"*extends",
			"*font",
			"*bg",
			EditorStyles0.GROUP_TEXT__NO_ALIGN_WRAP_DIRECTION,
			"*border",
			"*outline",
			"*margin",
			"*padding",
			"*box",
			"*opacity",
			"*transform",
		};

	private UICompDesignerProp designer = new UICompDesignerProp(this);
	private ImagePreview imagePreview;
	
	/**
	 * Empty, so a text field takes no children.
	 */
	private static final Class<?>[] possibleChildren = new Class<?>[] {
		};
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
			EUIText.class,
		};
	/**
	 * Event annotations for method references, with text change in place of selection.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate,
			AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus,
			AnnotationType.OnUITextChange,
		};

public EUIText()
{
	super();
}

/**
 * Constructor with atom.
 * @param atom This Property Atom.
 */
public EUIText(Atom atom)
{
	super(atom);
}

/**
 * Not marked as an override; addPredefinedProps calls it to build the styles object.
 */
protected Styles createStyles()
{
	return new EditorStyles(Atom.STYLES);
}

@Override
protected void addPredefinedProps() throws PropException
{
	super.addPredefinedProps();
	// Sets the inherited styles field to the styles prop this component keeps.
	styles = maybeAddProp(createStyles());
	imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
}

@Override
public void getPredefinedProps()
{
	super.getPredefinedProps();
	// Only the preview is re-read here; the styles field is not touched.
	imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
}

@Override
public ImagePreview getImagePreview()
{
	return imagePreview;
}

@Override
public UICompDesignerProp getDesigner()
{
	return designer;
}

@Override
public Image getCNImage(boolean mobile)
{
	return ApplicationUI.getInstance().imageUIText;
}

@Override
public String getCNDescriptionType()
{
	return "Text field";
}

@Override
public IUICompCreator<EUIText> getCreator()
{
	// A new creator on each call, with the icon name and a String value type.
	return new NameVSFieldCreator<>("ui_text.png", Value.Type.String);
}

@Override
public EUIText clone()
{
	EUIText newProp = (EUIText)super.clone();
	// Rebinds the designer to the copy so it does not act on the source.
	newProp.designer = new UICompDesignerProp(newProp);
	return newProp;
}

@Override
public Class<?>[] getPossibleChildren()
{
	return possibleChildren;
}

@Override
public String getStylesName(EditorStyles styles)
{
	return "Text field styles";
}

@Override
public String[] getSupportedStyles(EditorStyles styles)
{
	return supportedStyles;
}

@Override
public Class<?>[] getExtendsPossibleClasses()
{
	return extendsPossibleClasses;
}

@Override
public String getSelectPropDialogTitle()
{
	return "Select Extends Text field";
}

@Override
public ViewerFilter getSelectPropViewerFilter()
{
	return new SelectPropViewerFilter(extendsPossibleClasses);
}

@Override
public AnnotationType[] getMethodReferenceAnnotationTypes()
{
	return methodReferenceAnnotationTypes;
}

@Override
public IStatus isLinkCapable(LinkData link)
{
	return isUIComponentLinkCapable(link);
}

@Override
public Collection<ILinkOperation> getLinkOperations(LinkData link)
{
	return getUIComponentLinkOperations(link);
}

@Override
public boolean verify(PropVerification verifier)
{
	if (!super.verify(verifier))
		return false;

	// Horizontal expansion conflicts with a visual length or a horizontal fill alignment
	BoolProp expand = getProp("exp", BoolProp.class);
	// A missing exp prop counts as not expandable, which skips the check below.
	boolean expandable = (expand != null && expand.getBool());
	IntProp layoutAlignX;
	// With expansion on, either a len prop or a layout alignX of 4 gives the error; exp true, no
	// len and alignX 4 is reported, alignX 3 is not.
	if (expandable && (getProp("len", UnitProp.class) != null
			|| ((layoutAlignX=getLayout().getProp("alignX", IntProp.class)) != null && layoutAlignX.getInt() == 4)))
		verifier.add(new PropVerificationError("exp", PropVerificationError.Severity.ERROR, "Horizontal expansion", expand,
				"The horizontal expansion option cannot be used with horizontal fill or visual length option", new String[0]));

	// True even after the error was added; only a failing inherited check returns false.
	return true;
}

@Override
public void initializeSampleData(int operation)
{
	StringProp text = getProp(Atom.TEXT, StringProp.class);
	// Creates the text prop when absent so the sample value has a target.
	if (text == null)
		addProp2(text=new StringProp(Atom.TEXT));
	// A failure to set the value is swallowed, leaving the text prop with its previous value.
	try
	{
		text.setPropValue("Text");
	}
	catch (Exception ex)
	{
		// Ignored
	}
}

@Override
public Object[] getTransferProps() 
{
	// Returns EUIText0's shared static list.
	return EUIText0.transferProps;
}
}
