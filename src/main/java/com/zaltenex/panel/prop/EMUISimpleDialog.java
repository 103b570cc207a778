/*
 * Describes a simple mobile dialog as a panel for the designer editor. It extends MUISimpleDialog
 * with editor versions of the layout, components container and styles, adds an image preview prop,
 * and tells the editor which children, components, layout managers, styles and extends targets it
 * accepts. The designer prop, bound to this dialog, supplies the undo context and the component
 * layout check that verify runs. The transfer prop list comes from EMUISimpleDialog0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.MUISimpleDialog;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMUISimpleDialog extends MUISimpleDialog implements IEUIPanel {

	/**
	 * The designer is bound to this dialog, and clone rebinds it to the copy.
	 */
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;
	
	/**
	 * Layout managers are listed by the interface type IELayoutMgrDND rather than by a concrete
	 * class.
	 */
	private final static Class<?>[] acceptedLayoutMgrs = new Class<?>[]{IELayoutMgrDND.class};
	private static final String[] supportedStyles = new String[]{"*extends","*font","*bg","*text","*border","*lists","*outline","*margin","*padding","*box","*opacity","*transform","*image"};
	private final static Class<?>[] extendsPossibleClasses = new Class<?>[]{EMUISimpleDialog.class};
	
	public EMUISimpleDialog() {
	}

	public EMUISimpleDialog(Atom atom) {
		super(atom);
	}

	public EPanelData createLayout() {
		return new EPanelData(Atom.LAYOUT);
	}
	
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}

	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	public void addPredefinedPropsImpl() throws PropException {
		// Only the preview prop is added here, and the field keeps whatever maybeAddProp returns.
		imagePreview = (ImagePreview) maybeAddProp((IGProp)new ImagePreview(Atom.UI_PREVIEW));
	}
	
	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// The superclass runs first, then the preview is looked up by the same atom that
		// addPredefinedPropsImpl uses.
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}
	
	public EUIComps getCompsCnr() {
		return (EUIComps)super.getCompsCnr();
	}
	
	public ImagePreview getImagePreview() {
		return imagePreview;
	}
	
	public UIContainerDesignerProp getDesigner() {
		return designer;
	}

	public IUndoContext getUndoContext() {
		// The undo context comes from the designer's tree instead of being held by the dialog.
		return designer.getUndoContextFromTree();
	}

	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIDialog;
	}
	
	public String getCNDescriptionType() {
		return "Simple Mobile Dialog";
	}

	public EMUISimpleDialog clone() {
		EMUISimpleDialog mUIDialog = (EMUISimpleDialog)super.clone();
		// The copy gets a fresh designer bound to itself, so undo and layout checks on the copy do
		// not act on the original.
		mUIDialog.designer = new UIContainerDesignerProp(mUIDialog);
		return mUIDialog;
	}

	/**
	 * Get class references
	 */
	public EditorClassReference getClassReference(String key, boolean create) {
		return getClassReferenceImpl(key, create);
	}

	public Class<?>[] getPossibleChildren() {
		// The dialog shares the children list of EUIContainer instead of keeping its own.
		return EUIContainer.possibleChildren;
	}
	
	/**
	 * Returns false for a move, true otherwise.
	 */
	public boolean validateClassInstances(boolean execute, GProp<?>[] props, boolean move) {
		// Class instance checks always fail for a move and always pass otherwise; execute
		// and props are ignored.
		if (move)
			return false;
		return true;
	}

	public Class<?>[] getPossibleCompChildren() {
		// UICOMP_CLASS comes from a supertype.
		return UICOMP_CLASS;
	}
	
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}
	
	public String getStylesName(EditorStyles editorStyles) {
		return "Simple Mobile Dialog styles"; 
	}
	
	public Object[] getTransferProps() {
		return EMUISimpleDialog0.transferProps;
	}
	
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}
	
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}
	
	public String getSelectPropDialogTitle() {
		return "Select Extends Simple Mobile Dialog";
	}

	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}
	
	public boolean verify(PropVerification verification) {
		// If the superclass check fails, the layout check is skipped and false is returned.
		// Otherwise any layout findings are added to the verification, and true is returned
		// regardless of them.
		if (!super.verify(verification))
			return false;
		designer.verifyComponentLayout(verification);
		return true;
	}
	
}
