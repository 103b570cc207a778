/*
 * Editor model for the image component. It adds an editor style container and an image preview on
 * top of the base props and builds a designer around itself. It offers a fixed style list, no
 * children, extension only from EUIImage, and four event annotations including OnUIAction. Link
 * checks go to the shared UI component helpers. Sample-data setup leaves the component unchanged,
 * and transferable props come from EUIImage0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSActionLinkEnabler;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIImage;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIImage extends UIImage implements IVSActionLinkEnabler, IEUIComp, IInitializeSampleData
{
	/**
	 * Returned as is for every EditorStyles passed to getSupportedStyles.
	 */
	private static final String[]			styleNames				= new String[] { "*extends", "color", "*bg", "*border", "*margin", "*padding", "*box", "*opacity",
			"*transform", "*image"			};

	private UICompDesignerProp				designer				= new UICompDesignerProp( this );

	private ImagePreview					imagePreview;

	/**
	 * Empty, so an image holds no children.
	 */
	private static final Class<?>[]			possibleChildClasses	= new Class<?>[] {};
	private static final Class<?>[]			extendsClasses			= new Class[] { EUIImage.class };

	/**
	 * Includes OnUIAction, matching the $OnUIAction hook in EUIImage0's transfer props.
	 */
	private static final AnnotationType[]	annotationTypes			= new AnnotationType[] { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy,
			AnnotationType.OnUIAction, AnnotationType.OnUIFocus				};

	public EUIImage()
	{
	}

	public EUIImage( Atom atom )
	{
		super( atom );
	}

	protected Styles createStyles()
	{
		return new EditorStyles( Atom.STYLES );
	}

	@Override
	protected void addPredefinedProps() throws PropException
	{
		super.addPredefinedProps();

		// Base props come first. The inherited styles field is then set to the prop returned for
		// STYLES, and the preview follows.
		styles = maybeAddProp( createStyles() );
		imagePreview = maybeAddProp( new ImagePreview( Atom.UI_PREVIEW ) );
	}

	@Override
	public void getPredefinedProps()
	{
		super.getPredefinedProps();

		// Used when the props already exist. Only the preview is looked up again here.
		imagePreview = getProp( Atom.UI_PREVIEW, ImagePreview.class );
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
	public Image getCNImage( boolean mobile )
	{
		return ApplicationUI.getInstance().imageUIImage;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Image";
	}

	@Override
	public EUIImage clone()
	{
		EUIImage clone = (EUIImage)super.clone();
		// Gives the copy a designer owned by the copy rather than by the source.
		clone.designer = new UICompDesignerProp( clone );

		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return possibleChildClasses;
	}

	@Override
	public String getStylesName( EditorStyles editorStyles )
	{
		return "Image styles";
	}

	@Override
	public String[] getSupportedStyles( EditorStyles editorStyles )
	{
		return styleNames;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses()
	{
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		return "Select Extends Image";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter( extendsClasses );
	}

	/**
	 * Does nothing for any operation value, so the image keeps whatever data it already has.
	 */
	@Override
	public void initializeSampleData( int operation )
	{
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return annotationTypes;
	}

	@Override
	public IStatus isLinkCapable( LinkData requestingLink )
	{
		// Capability is decided by the shared UI component check, and operations come from the
		// matching shared helper below.
		return isUIComponentLinkCapable( requestingLink );
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations( LinkData linkData )
	{
		return getUIComponentLinkOperations( linkData );
	}

	@Override
	public Object[] getTransferProps()
	{
		return EUIImage0.transferProps;
	}
}
