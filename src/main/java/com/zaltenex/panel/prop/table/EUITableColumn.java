/*
 * An editor-side table column that adds designer support to UITableColumn. It may be placed only
 * under EUITable and has no children of its own. addPredefinedProps adds a single EditorStyles
 * container after the superclass props, and both getStylesName and getSupportedStyles answer for
 * that one container whatever argument they get. clone gives each copy its own designer, and
 * initializeSampleData sets placeholder text for a newly added column.
 */
package com.zaltenex.panel.prop.table;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.zaltenex.panel.prop.UICompDesignerProp;
import com.zaltenex.panel.prop.creator.UITableColumnCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.table.UITableColumn;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUITableColumn extends UITableColumn implements IEUIComp, IInitializeSampleData, IAddUICompProvider<EUITableColumn> {
	// Supported style names for the column styles prop used in editor.
	private static final String[] columnSupportedStyles = { "*extends", "*font", "*bg", "*text", "*border",  "*margin",
			"*padding", "*opacity", "*align", "*image" };
	
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	
	private static final Class<?>[] possibleChildren = {};

	/**
	 * Matches EUITable's possibleCompChildren, so columns can sit only inside a table.
	 */
	private static final Class<?>[] possibleContainerParents = { EUITable.class };

	private static final Class<?>[] extendsPossibleClasses = { EUITableColumn.class };

	/**
	 * Empty: columns offer no method reference annotations.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = {};

	public EUITableColumn() {
		super();
	}

	public EUITableColumn(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// Runs after super.addPredefinedProps so the column's styles prop is added once the base
		// props exist; the result is stored in the inherited styles field.
		styles = (Styles) maybeAddProp((IGProp) createStyles());
	}

	@Override
	public void getPredefinedProps() {
		// Only delegates; a column caches no predefined props of its own.
		super.getPredefinedProps();
	}

	@Override
	public ImagePreview getImagePreview() {
		// Columns have no image preview, so callers must handle null.
		return null;
	}

	@Override
	public UICompDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUITableColumn;
	}

	@Override
	public String getCNDescriptionType() {
		return "Table column";
	}

	@Override
	public IUICompCreator<EUITableColumn> getCreator() {
		return new UITableColumnCreator();
	}

	@Override
	public EUITableColumn clone() {
		EUITableColumn clone = (EUITableColumn) super.clone();
		// Replaces the designer copied by super.clone, which would still point at the original
		// column.
		clone.designer = new UICompDesignerProp(clone);
		return clone;
	}

	@Override
	public void initializeSampleData(int operation) {
		// The operation argument is ignored; every new column gets the same text.
		setText("New column");
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public Class<?>[] getPossibleContainerParents() {
		return possibleContainerParents;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		// The argument is not inspected, since only one styles container exists.
		return "Column styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return columnSupportedStyles;
	}
	
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Table column";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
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
	public Object[] getTransferProps() {
		// Shared with EUITableColumn0's editor properties.
		return EUITableColumn0.transferProps;
	}
}
