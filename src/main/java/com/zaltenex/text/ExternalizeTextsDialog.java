/*
 * Shows a modal dialog that lists, as a checkbox tree, the texts of the given designer props that
 * can be externalized, and on OK moves the checked ones into the text table as one operation.
 * addPropTexts scans each prop's container for externalizable text props. findOrCreateItem
 * rebuilds the designer chain between the top prop and each text's owning designer, so every text
 * row hangs under its owner. The same scan, run with no UI, backs canExternalizeTexts as a yes/no
 * check. open builds the shell and runs its event loop until a successful OK, Cancel or closing
 * disposes it; the check and double-click listeners keep OK enabled only while a checked row
 * carries a text.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.CheckboxTreeViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.INavigatorTooltip;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.ITextExternalizableProp;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ExternalizeTextsDialog extends Dialog implements ICheckStateListener, IDoubleClickListener
{
	private final ApplicationUI applicationUI;
	private final IPropUndoRedo undoRedo;
	private final EditorTextTable textTable;
	/**
	 * Top-level props to scan; each one that yields at least one text becomes a root row of the
	 * tree.
	 */
	private final List<DesignerProp> props;

	private CheckboxTreeViewerEx viewer;
	private Button okButton;
	private Shell shell;
	private Tree tree;

	public ExternalizeTextsDialog(Shell parent, EditorTextTable textTable, List<DesignerProp> props, IPropUndoRedo undoRedo)
	{
		super(parent, SWT.NONE);
		this.applicationUI = ApplicationUI.getInstance();
		this.textTable = textTable;
		this.props = props;
		this.undoRedo = undoRedo;
		setText("Externalize texts");
	}

	/**
	 * Opens the dialog and waits until it has been closed.
	 */
	public void open()
	{
		// Creates the shell, so it must run before the shell is opened; shell is null until then.
		buildContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, either by a successful externalize or by
		// Cancel.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private void buildContents()
	{
		shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(applicationUI.imageProperties);

		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginTop = 0;
		shell.setLayout(layout);

		{ // Editor area
			GridLayout editorLayout = new GridLayout(2, false);
			editorLayout.verticalSpacing = applicationUI.s15();
			int designerMargins = applicationUI.s10();
			editorLayout.horizontalSpacing = editorLayout.marginHeight = editorLayout.marginWidth = designerMargins;
			int designerHorizontalSpacing = designerMargins;

			Composite editorArea = new Composite(shell, SWT.NONE);
			editorArea.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			editorArea.setLayout(editorLayout);

			Composite designerArea = new Composite(editorArea, SWT.BORDER);
			designerArea.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			designerArea.setLayout(new FillLayout());

			tree = new Tree(designerArea, SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION);
			TreeColumn elementColumn = new TreeColumn(tree, SWT.NONE);
			elementColumn.setAlignment(SWT.LEFT);
			elementColumn.setText("Element");
			elementColumn.setImage(applicationUI.imageUIComponent);
			TreeColumn pathColumn = new TreeColumn(tree, SWT.LEFT);
			pathColumn.setAlignment(SWT.LEFT);
			pathColumn.setText("Reference");
			pathColumn.setImage(applicationUI.getImage("references.gif"));
			TreeColumn textColumn = new TreeColumn(tree, SWT.LEFT);
			textColumn.setAlignment(SWT.LEFT);
			textColumn.setText("Text string");
			textColumn.setImage(applicationUI.imageRawText);
			tree.setHeaderVisible(true);
			tree.setLinesVisible(true);
			
			viewer = new CheckboxTreeViewerEx(tree);
			viewer.setContentProvider(new ContentProvider());
			viewer.setLabelProvider(new LabelProvider());
			viewer.addDoubleClickListener(this);
			viewer.addCheckStateListener(this);
			ViewerToolTipSupport.enableFor(viewer);

			// Collects items that received text rows directly; addPropTexts then removes those
			// that also parent nested designer items, and what is left is collapsed after
			// expandAll.
			HashSet<ExternalizeItem> disableExpandedItems = new HashSet<ExternalizeItem>();
			TreeItemNavigatorPresentation rootPresentation = new TreeItemNavigatorPresentation("root");
			boolean hasExternalizableTexts = false;
			for (DesignerProp prop : props)
			{
				boolean added = addPropTexts(prop, rootPresentation, applicationUI, disableExpandedItems);
				// OK starts enabled only if at least one prop produced a text row.
				hasExternalizableTexts |= added;
			}
			viewer.setInput(rootPresentation);
			viewer.expandAll();
			// Everything starts checked; the collapse below comes after expanding and checking, so
			// children of collapsed groups are checked too.
			viewer.setAllChecked(true);
			for (Object disabledExpandedItem : disableExpandedItems)
				viewer.setExpandedState(disabledExpandedItem, false);

			// The element column keeps its packed width, while the reference column is capped at
			// 200 scaled units so long reference names do not crowd out the text column.
			int maxWidth = applicationUI.cx(200);
			elementColumn.pack();
			pathColumn.pack();
			if (pathColumn.getWidth() > maxWidth)
				pathColumn.setWidth(maxWidth);
			SWTHelper.addTreeColumnResizer(tree);

			new LineWidget(shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			Composite buttonArea = new Composite(shell, SWT.NONE);
			buttonArea.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
			GridLayout buttonLayout = new GridLayout(2, true);
			buttonLayout.marginBottom = buttonLayout.marginTop = designerHorizontalSpacing;
			buttonLayout.verticalSpacing = buttonLayout.marginHeight = 0;
			int buttonsMarginWidth = applicationUI.s5();
			buttonLayout.marginRight = buttonsMarginWidth;
			buttonArea.setLayout(buttonLayout);

			GridData buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			buttonLayoutData.widthHint = applicationUI.cx(80);

			okButton = new Button(buttonArea, SWT.PUSH);
			okButton.setEnabled(hasExternalizableTexts);
			okButton.setLayoutData(buttonLayoutData);
			okButton.setText("OK");
			okButton.addListener(SWT.Selection, e -> {
				externalizeChecked();
			});
			shell.setDefaultButton(okButton);

			Button cancelButton = new Button(buttonArea, SWT.PUSH);
			cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			cancelButton.setText("Cancel");
			cancelButton.addListener(SWT.Selection, e -> {
				shell.dispose();
			});

			shell.pack();
			Point shellSize = shell.getSize();
			// Width is fixed at 800 scaled units, and the packed height is clamped into 400..700;
			// e.g. a packed height of 950 gives 700, and 300 gives 400.
			shell.setSize(applicationUI.cx(800), Math.max(applicationUI.cx(400), Math.min(applicationUI.cx(700), shellSize.y)));
		}
		Activator.centerDialog(shell);
	}

	@Override
	public void doubleClick(DoubleClickEvent event)
	{
		// Each selected element flips from its own current state together with its whole subtree;
		// e.g. a checked group row becomes unchecked along with all its text rows.
		for (Object e: ((IStructuredSelection) event.getSelection()))
		{
			boolean checked = viewer.getChecked(e);
			viewer.setSubtreeChecked(e, !checked);
		}
		// OK is recomputed here as well, after the subtree toggling.
		okButton.setEnabled(hasExternalizableChecked());
	}

	@Override
	public void checkStateChanged(CheckStateChangedEvent event)
	{
		okButton.setEnabled(hasExternalizableChecked());
	}

	/**
	 * True as soon as one checked element is a text row; group rows have a null text and never
	 * count.
	 */
	private boolean hasExternalizableChecked()
	{
		for (Object e: viewer.getCheckedElements())
		{
			if (e instanceof ExternalizeItem)
			{
				ExternalizeItem ei = (ExternalizeItem) e;
				if (ei.externalizableText != null)
					return true;
			}
		}
		return false;
		
	}
	/**
	 * Gathers the prop of every checked text row and externalizes them all within one
	 * ComplexOperation, so they execute as a unit. The dialog closes only when execution returns
	 * no error message; a failed save is reported but still closes it, while an execution error
	 * leaves it open.
	 */
	private void externalizeChecked()
	{
		ArrayList<ITextExternalizableProp<?>> props = new ArrayList<ITextExternalizableProp<?>>();
		for (Object e: viewer.getCheckedElements())
		{
			if (e instanceof ExternalizeItem)
			{
				ITextExternalizableProp<?> externalizableProp = ((ExternalizeItem) e).textProp;
				if (externalizableProp != null)
					props.add(externalizableProp);
			}
		}
		// With nothing checked to externalize, the dialog simply stays open.
		if (props.isEmpty())
			return;

		ComplexOperation atomicExternalizeOperation = new ComplexOperation("Externalize texts", null, undoRedo);
		this.textTable.externalizeTexts(true, props, atomicExternalizeOperation);
		String errorMessage = PropHelper.executeOperation(shell, atomicExternalizeOperation);
		if (errorMessage == null) // no error message, hence no error occured, dispose dialog
		{
			try
			{
				TextTableEditor.saveIfNotOpen(this.textTable);
			}
			catch (CoreException e)
			{
				Activator.openError(shell, "Error saving text table", e);
			}
			shell.dispose();
		}
	}

	/**
	 * A tree row of one of two kinds: a designer group row, built by the first constructor with
	 * only designerProp set, or a text row, built by the second with textProp and
	 * externalizableText set.
	 */
	private static class ExternalizeItem extends TreeItemNavigatorPresentation implements INavigatorTooltip
	{
		private DesignerProp designerProp;

		private ITextExternalizableProp<?> textProp;
		private KString externalizableText;

		private ExternalizeItem(DesignerProp designerProp, Object parent)
		{
			super(designerProp.getCNText(0), designerProp.getCNImage(0), parent);
			this.designerProp = designerProp;
		}

		private ExternalizeItem(ITextExternalizableProp<?> textProp, KString externalizableText, String text, Image image, Object parent)
		{
			super(text, image, parent);
			this.textProp = textProp;
			this.externalizableText = externalizableText;
		}

		@Override
		public String getCNText(int columnIndex, int flags)
		{
			// Column 1 shows the reference name from whichever source is set; every other index
			// returns the raw text, which is null for group rows.
			if (columnIndex == 1)
				return this.designerProp != null ? this.designerProp.getPropCnr().getReferencePropName() : this.textProp.getReferencePropName();
			else
				return this.externalizableText != null ? this.externalizableText.getRawString() : null;
		}

		@Override
		public boolean hasCNToolTip(ViewerCell cell)
		{
			// Only group rows offer tooltips, delegated to their designer prop; text rows never
			// do.
			if (this.designerProp != null && this.designerProp.hasCNToolTip(cell))
				return true;
			return false;
		}

		@Override
		public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent)
		{
			return this.designerProp != null ? this.designerProp.createCNToolTip(event, cell, parent) : null;
		}
	}

	/**
	 * Runs the same scan without a UI and returns at the first prop that yields a text; the
	 * throwaway root is discarded.
	 */
	public static boolean canExternalizeTexts(List<DesignerProp> props)
	{
		TreeItemNavigatorPresentation rootPresentation = new TreeItemNavigatorPresentation("root");
		for (DesignerProp prop : props)
			if (addPropTexts(prop, rootPresentation, null, null))
				return true;
		return false;
	}

	private static boolean addPropTexts(DesignerProp parent, TreeItemNavigatorPresentation rootPresentation, ApplicationUI applicationUI, HashSet<ExternalizeItem> disableExpandedItems)
	{
		// Collects the text props found under the prop's container; with none, the prop adds
		// nothing.
		ITextExternalizableProp<?>[] externalizableTexts = parent.getPropCnr().getAllProps(ITextExternalizableProp.class);
		if (externalizableTexts.length == 0)
			return false;
		boolean externalizableAvailable = false;
		HashMap<DesignerProp, ExternalizeItem> createdItems = new HashMap<DesignerProp, ExternalizeItem>();
		HashSet<ExternalizeItem> usedItems = new HashSet<ExternalizeItem>();
		// The top item is registered first, so the upward recursion in findOrCreateItem stops at
		// it; it is attached to the root only if at least one text is found.
		ExternalizeItem parentTextsItem = new ExternalizeItem(parent, rootPresentation);
		createdItems.put(parent, parentTextsItem);

		for (ITextExternalizableProp<?> externalizableProp : externalizableTexts)
		{
			KString externalizableText = externalizableProp.getExternalizableKString();
			if (externalizableText == null)
				continue;

			PropCnr propCnr = externalizableProp.getParent();
			// Skips texts whose container is not a designer, or that the designer does not name as
			// a sub-property.
			if (!(propCnr instanceof IPropDesigner))
				continue;
			IPropDesigner propDesigner = (IPropDesigner) propCnr;
			DesignerProp designerProp = propDesigner.getDesigner();
			String propertyName = designerProp.getSubPropertyName(externalizableProp);
			if (propertyName == null)
				continue;
			// Null when walking up from the owning designer leaves the DesignerProp chain before
			// reaching a known item; such a text is skipped.
			ExternalizeItem addToItem = findOrCreateItem(designerProp, createdItems, usedItems);
			if (addToItem == null)
				continue;

			// applicationUI and disableExpandedItems are both null when called from
			// canExternalizeTexts; then no rows are built and only availability is reported.
			if (applicationUI != null)
			{
				// add pair to tree
				Image image = externalizableText.isHTML() ? (externalizableText.hasTags() ? applicationUI.imageHTMLTag : applicationUI.imageHTML) : (externalizableText.hasTags() ? applicationUI.imageTextTag : applicationUI.imageText);
				ExternalizeItem newItem = new ExternalizeItem(externalizableProp, externalizableText, propertyName, image, addToItem);
				addToItem.addChild(newItem);
				disableExpandedItems.add(addToItem);
			}
			externalizableAvailable = true;
		}
		if (externalizableAvailable)
			rootPresentation.addChild(parentTextsItem);
		if (disableExpandedItems != null)
		{
			// Groups that also parent nested designer items stay expanded, so the path down to
			// deeper texts remains visible.
			disableExpandedItems.removeAll(usedItems);
		}
		return externalizableAvailable;
	}

	/**
	 * Recursively climbs CN parents until it reaches an item already in the map, creating and
	 * caching one group item per designer on the way back down. E.g. for a text owned by C, with C
	 * under B and B under the top prop A: B is created under A, then C under B, and sibling texts
	 * of C reuse the cached C.
	 */
	private static ExternalizeItem findOrCreateItem(DesignerProp designerPropToAdd, HashMap<DesignerProp, ExternalizeItem> alreadyProcessed, HashSet<ExternalizeItem> usedItems)
	{
		ExternalizeItem found = alreadyProcessed.get(designerPropToAdd);
		if (found != null)
			return found;
		Object propCNParent = designerPropToAdd.getCNParent(0);
		if (!(propCNParent instanceof DesignerProp))
			return null;
		// The map is looked up with the prop returned by Activator.fileToData, not with the raw CN
		// parent.
		DesignerProp designerPropCNParent = Activator.fileToData((DesignerProp) propCNParent);
		ExternalizeItem parentItem = findOrCreateItem(designerPropCNParent, alreadyProcessed, usedItems);
		if (parentItem == null)
			return null;
		ExternalizeItem newItem = new ExternalizeItem(designerPropToAdd, parentItem);
		alreadyProcessed.put(designerPropToAdd, newItem);
		parentItem.addChild(newItem);
		// Marks the parent as holding a designer child; addPropTexts uses this to keep it
		// expanded.
		usedItems.add(parentItem);
		return newItem;
	}
}
