/*
 * Editor model for the empty UI component. It supplies a designer built around itself and an image
 * preview prop. Every list it offers is empty: no supported styles, no extends classes and no
 * method-reference annotation types. It reports that links are not supported. Transferable props
 * come from EUIEmpty0.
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
import com.galvedor.prop.ui.UIEmpty;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIEmpty extends UIEmpty implements IEUIComp
{
	/**
	 * Empty, so the style editor has no style names to show for this component.
	 */
	private static final String[]			styleNames		= new String[] {};

	private UICompDesignerProp				designer		= new UICompDesignerProp( this );

	private ImagePreview					imagePreview;

	/**
	 * No class may be extended. The filter of the extends selection dialog is built from this
	 * empty array too.
	 */
	private static final Class<?>[]			extendsClasses	= new Class[] {};
	private static final AnnotationType[]	annotationTypes	= new AnnotationType[] {};

	public EUIEmpty()
	{
	}

	public EUIEmpty( Atom atom )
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
		// Base props are added first, then the preview.
		super.addPredefinedProps();

		imagePreview = maybeAddProp( new ImagePreview( Atom.UI_PREVIEW ) );
	}

	@Override
	public void getPredefinedProps()
	{
		super.getPredefinedProps();

		// Used when the props already exist. The preview field stays null until this method or
		// addPredefinedProps has run.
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
		return ApplicationUI.getInstance().imageUIEmpty;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Empty";
	}

	@Override
	public EUIEmpty clone()
	{
		EUIEmpty clone = (EUIEmpty)super.clone();
		// Gives the copy a designer owned by the copy rather than by the source.
		clone.designer = new UICompDesignerProp( clone );

		return clone;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses()
	{
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		return "Select Extends Empty";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter( extendsClasses );
	}

	@Override
	public String getStylesName( EditorStyles editorStyles )
	{
		return "Empty component styles";
	}

	@Override
	public String[] getSupportedStyles( EditorStyles editorStyles )
	{
		return styleNames;
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return annotationTypes;
	}

	@Override
	public IStatus isLinkCapable( LinkData requestingLink )
	{
		// Every link request is refused, whatever the link data.
		return STATUS_LINK_NOT_SUPPORTED;
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations( LinkData linkData )
	{
		// Returns an immutable empty list, so callers cannot add operations to it.
		return Collections.emptyList();
	}

	@Override
	public Object[] getTransferProps()
	{
		return EUIEmpty0.transferProps;
	}
}
