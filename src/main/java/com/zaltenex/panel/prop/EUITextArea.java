/*
 * Describes the text area component for the editor: its styles, extends targets, event
 * annotations, link handling and creator, plus checks tying rows, design rows and vertical fill to
 * the expandable option. addPredefinedProps adds an editor styles object and an image preview
 * after the inherited props, and getPredefinedProps re-reads only the preview by atom. clone gives
 * the copy its own designer. verify adds its findings after the inherited checks pass.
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
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UITextArea;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Text area component extended property.
 */
public class EUITextArea extends UITextArea implements IVSFieldLinkEnabler, IEUIComp, IAddUICompProvider<EUITextArea>
{
	/**
	 * Same style groups as the text field, returned whatever styles getSupportedStyles is given.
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
	 * Empty, so a text area takes no children.
	 */
	private static final Class<?>[] possibleChildren = new Class<?>[] {
		};
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
			EUITextArea.class,
		};
	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate,
			AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus,
			AnnotationType.OnUITextChange,
		};

public EUITextArea()
{
	super();
}

/**
 * Constructor with atom.
 * @param atom This Property Atom.
 */
public EUITextArea(Atom atom)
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
	return ApplicationUI.getInstance().imageUITextArea;
}

@Override
public String getCNDescriptionType()
{
	return "Text area";
}

@Override
public IUICompCreator<EUITextArea> getCreator()
{
	// A new creator on each call, with the text area icon and a String value type.
	return new NameVSFieldCreator<>("ui_textarea.png", Value.Type.String);
}

@Override
public EUITextArea clone()
{
	EUITextArea newProp = (EUITextArea)super.clone();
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
	return "Text area styles";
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
	return "Select Extends Text area";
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

	// Check expandable option
	BoolProp expandable = getProp("expandable", BoolProp.class);
	// getBool is passed false, so a missing flag takes the else branch.
	if (expandable != null && expandable.getBool(false))
	{
		// Check rows attribute
		IntProp rows = getProp("rows", IntProp.class);
		// With expandable on, a rows value other than 1 warns; 1 is also the argument passed to
		// getInt, so rows 5 warns and rows 1 does not.
		if (rows != null && rows.getInt(1) != 1)
			verifier.add(new PropVerificationError("exp", PropVerificationError.Severity.WARNING, "Rows", rows,
					"Rows count should not be specified together with the Expandable option", new String[] { "DeleteProperty" }));

		// Check vertical fill alignment using expandable option
		LayoutProp layout = getProp(Atom.LAYOUT, LayoutProp.class);
		IntProp prop;
		// Reads alignY from the stored layout prop; an alignY of 4 warns, a missing layout or
		// alignY does not.
		if (layout != null && (prop=layout.getProp("alignY", IntProp.class)) != null && prop.getInt() == 4)
			verifier.add(new PropVerificationError("align", PropVerificationError.Severity.WARNING, "Expandable", expandable,
					"The Expandable option does not work well with vertical fill alignment", new String[] { "DeleteProperty" }));
	}
	else
	{
		// Check design rows attribute
		IntProp dRows = getProp("dRows", IntProp.class);
		// Without expandable, a nonzero dRows warns; 0 is the argument passed to getInt, so dRows
		// 2 warns and dRows 0 does not.
		if (dRows != null && dRows.getInt(0) != 0)
			verifier.add(new PropVerificationError("dRows", PropVerificationError.Severity.WARNING, "Rows", dRows,
					"Design rows count should only be specified together with the Expandable option", new String[] { "DeleteProperty" }));
	}
	// Only warnings are added, and true is returned whatever was found.
	return true;
}

@Override
public Object[] getTransferProps() 
{
	// Returns EUITextArea0's shared static list.
	return EUITextArea0.transferProps;
}
}
