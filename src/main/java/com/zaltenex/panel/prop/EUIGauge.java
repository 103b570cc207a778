/*
 * Editor model for the gauge component. It adds an editor style container and an image preview on
 * top of the base props and builds a designer around itself. It offers a fixed style list, no
 * children, extension only from another EUIGauge, and four event annotations. Link checks and link
 * operations go to the shared UI component helpers, and transferable props come from EUIGauge0.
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
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIGauge;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIGauge extends UIGauge implements IVSFieldLinkEnabler, IEUIComp
{
	/**
	 * Returned for every EditorStyles passed to getSupportedStyles, whatever its atom.
	 */
	private static final String[]			styleNames				= new String[] { "*extends", "*font", "*bg", "*text", "*border", "*margin", "*padding", "*opacity" };

	private UICompDesignerProp				designer				= new UICompDesignerProp( this );

	private ImagePreview					imagePreview;

	/**
	 * Empty, so no child may be placed in a gauge.
	 */
	private static final Class<?>[]			possibleChildClasses	= new Class<?>[] {};
	private static final Class<?>[]			extendsClasses			= new Class[] { EUIGauge.class };

	/**
	 * Matches the four event hooks listed in EUIGauge0's transfer props.
	 */
	private static final AnnotationType[]	annotationTypes			= new AnnotationType[] { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus,
			AnnotationType.OnUIValueChange					};

	public EUIGauge()
	{
	}

	public EUIGauge( Atom atom )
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
		// the STYLES container, before the preview is added.
		styles = maybeAddProp( createStyles() );
		imagePreview = maybeAddProp( new ImagePreview( Atom.UI_PREVIEW ) );
	}

	@Override
	public void getPredefinedProps()
	{
		super.getPredefinedProps();

		// Only the preview is looked up again on this path.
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
		return ApplicationUI.getInstance().imageUIGauge;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Gauge";
	}

	@Override
	public EUIGauge clone()
	{
		EUIGauge clone = (EUIGauge)super.clone();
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
		return "Gauge styles";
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
		return "Select Extends Gauge";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter( extendsClasses );
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return annotationTypes;
	}

	@Override
	public IStatus isLinkCapable( LinkData requestingLink )
	{
		// Capability is decided by the shared UI component check, which a gauge uses unchanged.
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
		return EUIGauge0.transferProps;
	}
}
