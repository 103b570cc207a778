/*
 * Editor model for the image selection and upload component. It adds an editor style container and
 * an image preview after the base props and builds a designer around itself. It offers five style
 * names, no children, extension only from EUIImage2, and three event annotations. Link handling
 * uses the shared UI component helpers, and the transferable property list is taken from
 * EUIImage20.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIImage2;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIImage2 extends UIImage2 implements IEUIComp, IInitializeSampleData
{
	/**
	 * Returned as is for any EditorStyles argument.
	 */
	private static final String[]			styleNames				= new String[] { "*extends", "*bg", "*border", "*margin", "*padding" };

	private UICompDesignerProp				designer				= new UICompDesignerProp( this );

	private ImagePreview					imagePreview;

	/**
	 * Empty, so this component holds no children.
	 */
	private static final Class<?>[]			possibleChildClasses	= new Class<?>[] {};
	private static final Class<?>[]			extendsClasses			= new Class[] { EUIImage2.class };

	/**
	 * Only create, destroy and focus hooks; unlike EUIImage there is no action annotation.
	 */
	private static final AnnotationType[]	annotationTypes			= new AnnotationType[] { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus						};

	public EUIImage2()
	{
	}

	public EUIImage2( Atom atom )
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
		// STYLES, before the preview is added.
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
		return ApplicationUI.getInstance().imageUIImage2;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Image selection and upload";
	}

	@Override
	public EUIImage2 clone()
	{
		EUIImage2 clone = (EUIImage2)super.clone();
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
		return "Image selection and upload styles";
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
		return "Select Extends Image crop and upload";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter( extendsClasses );
	}

	/**
	 * Does nothing for any operation value, so the component keeps whatever data it already has.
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
		// Unlike the sibling classes, the list is read from a field named propNames in EUIImage20.
		return EUIImage20.propNames;
	}
}
