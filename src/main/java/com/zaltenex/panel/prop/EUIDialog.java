/*
 * Extends UIDialog into an editable dialog model. It adds a designer built around this instance,
 * an image preview prop, and two editor style containers, one for the frame and one for the client
 * area. It also declares the child, layout manager and extends classes the editor may offer. The
 * preview field is set by addPredefinedPropsImpl when props are first added, or by
 * getPredefinedProps when they are looked up again, so getImagePreview returns null until one of
 * them has run. Undo context and layout verification both go through the designer, and the
 * transferable property list lives in EUIDialog0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.editor.IDefaultGUnitProvider;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIDialog;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIDialog extends UIDialog implements IEUIPanel, IDefaultGUnitProvider
{
	/**
	 * Style names offered for the frame container. getSupportedStyles picks this list or
	 * clientStyleNames by the atom of the EditorStyles it is given.
	 */
	private static final String[]	frameStyleNames		= new String[] { "*extends", "*font", "*bg", "*text", "-textAlign", "-textOverflow", "*border", "*opacity" };
	private static final String[]	clientStyleNames	= new String[] { "*extends", "*font", "*bg", "*text", "*border", "*lists", "*margin", "*padding", "*opacity",
			"*transform", "*image" };

	/**
	 * Built with this instance as its owner. clone replaces it, so a copy never keeps the designer
	 * made for the source.
	 */
	private UIContainerDesignerProp	designer			= new UIContainerDesignerProp( this );

	private ImagePreview			imagePreview;

	/**
	 * Only the drag-and-drop layout manager interface is accepted, returned as is by
	 * getAcceptedLayoutMgrs.
	 */
	private static final Class<?>[]	layoutMgrClasses	= new Class<?>[] { IELayoutMgrDND.class };
	/**
	 * A dialog may only extend another EUIDialog. The same array feeds the filter of the extends
	 * selection dialog.
	 */
	private static final Class<?>[]	extendsClasses		= new Class<?>[] { EUIDialog.class };

	public EUIDialog()
	{
	}

	public EUIDialog( Atom atom )
	{
		super( atom );
	}

	@Override
	public EPanelData createLayout()
	{
		return new EPanelData( Atom.LAYOUT );
	}

	@Override
	public EUIComps createCompsCnr()
	{
		return new EUIComps( Atom.COMPONENTS );
	}

	@Override
	public Styles createStyles()
	{
		return new EditorStyles( Atom.STYLES );
	}

	/**
	 * Builds the second style container under CLIENT_STYLES. Any atom other than STYLES is
	 * labelled and treated as client-area styles further down.
	 */
	protected Styles createClientStyles()
	{
		return new EditorStyles( Atom.CLIENT_STYLES );
	}

	@Override
	public void addPredefinedPropsImpl() throws PropException
	{
		// The returned prop is kept so getImagePreview can hand it out without a lookup.
		imagePreview = maybeAddProp( new ImagePreview( Atom.UI_PREVIEW ) );
	}

	@Override
	public void getPredefinedProps()
	{
		super.getPredefinedProps();

		// Used when the props already exist, so the preview field is filled on this path too.
		imagePreview = getProp( Atom.UI_PREVIEW, ImagePreview.class );
	}

	@Override
	public EUIComps getCompsCnr()
	{
		return (EUIComps)super.getCompsCnr();
	}

	@Override
	public ImagePreview getImagePreview()
	{
		return imagePreview;
	}

	@Override
	public UIContainerDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		// Undo operations are scoped by the context the designer takes from its tree, not by a
		// context held here.
		return designer.getUndoContextFromTree();
	}

	@Override
	public Image getCNImage( boolean mobile )
	{
		return ApplicationUI.getInstance().imageUIDialog;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Dialog";
	}

	@Override
	public EUIDialog clone()
	{
		EUIDialog clone = (EUIDialog)super.clone();
		// Gives the copy a designer constructed with the copy itself as owner.
		clone.designer = new UIContainerDesignerProp( clone );

		return clone;
	}

	@Override
	public EditorClassReference getClassReference( String className, boolean create )
	{
		return getClassReferenceImpl( className, create );
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		// Reuses the child class list defined by EUIContainer.
		return EUIContainer.possibleChildren;
	}

	@Override
	public boolean validateClassInstances( boolean execute, GProp<?>[] props, boolean move )
	{
		// A move rejects the instances; otherwise they are accepted without further
		// checks.
		if( move )
		{
			return false;
		}

		return true;
	}

	@Override
	public Class<?>[] getPossibleCompChildren()
	{
		return UICOMP_CLASS;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs()
	{
		return layoutMgrClasses;
	}

	@Override
	public String getStylesName( EditorStyles editorStyles )
	{
		// Example: styles from createStyles carry STYLES and get "Dialog frame styles"; styles
		// from createClientStyles carry CLIENT_STYLES and get "Client area styles".
		return editorStyles.getPropAtom() == Atom.STYLES ? "Dialog frame styles" : "Client area styles";
	}

	@Override
	public String[] getSupportedStyles( EditorStyles editorStyles )
	{
		return editorStyles.getPropAtom() == Atom.STYLES ? frameStyleNames : clientStyleNames;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses()
	{
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		return "Select Extends Dialog";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter( extendsClasses );
	}

	/**
	 * When this dialog sits under an IEUICompCommon parent and has bounds, the default for cx or
	 * cy becomes its current width or height. For example, bounds with cx 400 and cy 250 give
	 * GUnit(400) for atom cx. Any other atom, another parent or null bounds returns the given
	 * default unchanged.
	 */
	@Override
	public GUnit getDefaultValue( Atom atom, GUnit defaultValue )
	{
		switch( atom.getAtomName() )
		{
			case "cx" :
			case "cy" :
			{
				if( getParent() instanceof IEUICompCommon )
				{
					GRect bounds = getBounds();
					if( bounds != null )
					{
						// Both case labels share this block, so the atom name is checked again to
						// pick the dimension.
						int dim = atom.getAtomName().equals( "cx" ) ? bounds.getCX() : bounds.getCY();
						defaultValue = new GUnit( dim );
					}
				}
			}
		}

		return defaultValue;
	}

	@Override
	public boolean verify( PropVerification verification )
	{
		// Verify the UI description
		if( !super.verify( verification ) )
		{
			// A failed base check returns here, so the designer layout check only runs on a
			// description that passed.
			return false;
		}

		// Verify designer settings (e.g. component layout)
		designer.verifyComponentLayout( verification );

		// The outcome of the layout check does not change the result: once the base check passes,
		// true is returned.
		return true;
	}

	@Override
	public Object[] getTransferProps()
	{
		// The list lives in EUIDialog0, so this getter and the editor properties built there share
		// one array.
		return EUIDialog0.transferProps;
	}
}
