/*
 * An editor-side table component that adds designer support to UITable. addPredefinedPropsImpl
 * creates the table layout manager and image preview props, and getPredefinedProps fetches them
 * again by atom into the cached fields that the getters return. Four EditorStyles containers
 * (frame, header, body, footer) are told apart only by prop name, and getStylesName and
 * getSupportedStyles switch on that name. Only EUITableColumn may be added as a component child.
 * verify runs the superclass check first and then the designer's layout check.
 */
package com.zaltenex.panel.prop.table;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.panel.prop.creator.UITableCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.table.UITable;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUITable extends UITable implements IEUIContainer, IAddUICompProvider<EUITable> {
	// Supported style names for each one of the styles props used in editor.
	private static final String[] tableFrameSupportedStyles = { "*extends", "*text", "*bg", "*border", "*margin",
			"*padding", "*box", "*opacity", "*image" };
	private static final String[] headerSupportedStyles = { "*extends", "*font", "*bg", "*text", "*border", "*outline",
			"*margin", "*padding", "*opacity", "*align", "*image" };
	private static final String[] bodySupportedStyles = { "*extends", "*font", "*bg", "*text", "*border", "*margin",
			"*padding", "*opacity", "*image" };
	private static final String[] footerSupportedStyles = { "*extends", "*font", "*bg", "*text", "*border", "*margin",
			"*padding", "*opacity", "*align", "*image" };

	/**
	 * Bound to this instance at construction, so clone must replace it or the copy would share the
	 * original's designer.
	 */
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;
	private EUITableLayout layoutMgr;

	/**
	 * Empty: a table accepts no plain children, only the column component children listed next.
	 */
	private static final Class<?>[] possibleChildren = {};

	private static final Class<?>[] possibleCompChildren = { EUITableColumn.class };

	private static final Class<?>[] acceptedLayoutMgrs = { EUITableLayout.class };

	private static final Class<?>[] extendsPossibleClasses = { EUITable.class };

	/**
	 * Annotation kinds the editor offers when binding a method reference on this component.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = { AnnotationType.OnUICreate,
			AnnotationType.OnUIDestroy, AnnotationType.OnUITextChange };

	public EUITable() {
		super();
	}

	public EUITable(Atom atom) {
		super(atom);
	}

	@Override
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}

	@Override
	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	/**
	 * The atom names used here ("headerStyles", "bodyStyles", "footerStyles") must stay in step
	 * with the case labels in getStylesName and getSupportedStyles, or those lookups fall through
	 * to their defaults.
	 */
	protected Styles createHeaderStyles() {
		return new EditorStyles(Atom.get("headerStyles"));
	}

	protected Styles createBodyStyles() {
		return new EditorStyles(Atom.get("bodyStyles"));
	}

	protected Styles createFooterStyles() {
		return new EditorStyles(Atom.get("footerStyles"));
	}

	@Override
	public void addPredefinedPropsImpl() throws PropException {
		// The fields keep whatever maybeAddProp returns, so later getters need no lookup by atom.
		layoutMgr = maybeAddProp(new EUITableLayout(Atom.LAYOUT_MANAGER));
		imagePreview = (ImagePreview) maybeAddProp((IGProp) new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Refreshes the cached fields from the stored props by atom; without this the getters keep
		// whatever the fields held before.
		layoutMgr = getProp(Atom.LAYOUT_MANAGER, EUITableLayout.class);
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public EUITableLayout getLayoutMgr() {
		return layoutMgr;
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public EUIComps getCompsCnr() {
		return (EUIComps) super.getCompsCnr();
	}

	@Override
	public UIContainerDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUITable;
	}

	@Override
	public String getCNDescriptionType() {
		return "Table";
	}

	@Override
	public IUICompCreator<EUITable> getCreator() {
		return new UITableCreator();
	}

	@Override
	public EUITable clone() {
		// super.clone copies the designer reference, and the next line gives the copy its own
		// designer bound to the clone.
		EUITable clone = (EUITable) super.clone();
		clone.designer = new UIContainerDesignerProp(clone);
		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public Class<?>[] getPossibleCompChildren() {
		return possibleCompChildren;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		// Names not listed here, including any misspelled atom, get the label "Unknown styles"
		// instead of an error.
		switch (styles.getPropName()) {
		case "$styles":
			return "Table frame styles";
		case "headerStyles":
			return "Header styles";
		case "bodyStyles":
			return "Body styles";
		case "footerStyles":
			return "Footer styles";
		}
		return "Unknown styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		switch (styles.getPropName()) {
		case "$styles":
			return tableFrameSupportedStyles;
		case "headerStyles":
			return headerSupportedStyles;
		case "bodyStyles":
			return bodySupportedStyles;
		case "footerStyles":
			return footerSupportedStyles;
		}
		// An unrecognised styles name gets the shared empty list, so the editor offers no style
		// options for it.
		return EditorStyles0.NO_SUPPORTED_STYLES;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Table";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		// Built from the same array as getExtendsPossibleClasses, so the selection dialog shows
		// only EUITable props.
		return new SelectPropViewerFilter(extendsPossibleClasses);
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
		// A failed superclass check returns false at once and the layout check is skipped; the
		// designer's layout check never changes the returned value.
		if (!super.verify(verification))
			return false;
		designer.verifyComponentLayout(verification);
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// The same array also backs EUITable0's editor properties, so both classes see one shared
		// list.
		return EUITable0.transferProps;
	}
}
