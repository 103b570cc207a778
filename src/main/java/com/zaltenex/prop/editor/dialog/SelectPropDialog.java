/*
 * Lets the user choose a property reference name, either by selecting a designer property in a
 * filtered tree or by typing it, and returns the accepted name or null. The constructors only
 * store their arguments. forNoReferenceSelectAndExpand can be called before open to name a
 * fallback node to reveal. After building the widgets, createContents picks an initial state in
 * priority order: the designer of an existing valid reference, then the raw reference text, then
 * the fallback node, then a module-folder designer found with SelectPropViewerFilter. Tree
 * selections write the chosen reference name into the text field. Each text change is checked by
 * isValidReference, which also stores the text in referenceName and enables OK. okPressed copies
 * referenceName into result.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.swt.IExpandFilter;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class SelectPropDialog extends Dialog implements IDoubleClickListener, ISelectionChangedListener, ModifyListener
{
	private Shell shell;
	private final Image image;

	private final Object input;
	private final ViewerFilter viewerFilter;
	private final ModuleModel model;

	/**
	 * Accepted classes; a reference is valid when its resolved property, or the data that
	 * Activator.fileToData returns for it, is an instance of one of them.
	 */
	private final Class<?>[] types;
	private final int expandLevel;
	private final IExpandFilter expandFilter;

	private Button okButton;
	private String referenceName;
	private String result;
	private Text referenceText;
	private FilteredCommonViewer viewer;

	/**
	 * Fallback node and expand depth used when no reference name is given; both are set only
	 * through forNoReferenceSelectAndExpand.
	 */
	private Object noReferenceObject;
	private int noReferenceExpandLevel;

	public SelectPropDialog(Shell theParent, String title, Image image, ModuleModel model, Object input, ViewerFilter viewerFilter, Class<?>[] types, String referenceName,
		int expandLevel)
	{
		this(theParent, title, image, model, input, viewerFilter, types, referenceName, expandLevel, null);
	}

	public SelectPropDialog(Shell theParent, String title, Image image, ModuleModel model, Object input, ViewerFilter viewerFilter, Class<?>[] types, String referenceName,
		int expandLevel, IExpandFilter expandFilter)
	{
		super(theParent, SWT.NONE);
		this.image = image;
		this.model = model;
		this.input = input;
		this.viewerFilter = viewerFilter;
		this.types = types;
		this.expandLevel = expandLevel;
		this.expandFilter = expandFilter;
		setText(title);
		this.referenceName = referenceName;
	}

	/**
	 * Must be called before open, because createContents reads these fields. The object is used
	 * only when referenceName is null or empty and it can be found in the tree.
	 */
	public void forNoReferenceSelectAndExpand(Object object, int expandlevel)
	{
		this.noReferenceObject = object;
		this.noReferenceExpandLevel = expandlevel;
	}

	/**
	 * Makes the dialog visible. Waits for the user clicks the OK or Cancel button.
	 * @return The reference name selected or <code>null</code> if cancelled.
	 */
	public String open()
	{
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		// result is set only in okPressed, so Cancel and the window close return null on a fresh
		// instance.
		return result;
	}

	/**
	 * Creates the dialog's contents
	 */
	private void createContents()
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();

		String title = getText();
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(title);
		shell.setImage(this.image);

		// The key combines the class name and the title, so dialogs with different titles get
		// separate keys.
		applicationUI.center(shell, getClass().getName() + "-" + title, null, 450, 800);

		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.marginTop = 0;
		shellLayout.horizontalSpacing = 0;
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shell.setLayout(shellLayout);

		Composite contentComposite = new Composite(shell, SWT.NONE);
		GridLayout contentLayout = new GridLayout(3, false);
		contentLayout.marginWidth = 10;
		contentLayout.marginHeight = 10;
		contentComposite.setLayout(contentLayout);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(contentComposite, SWT.NONE);
		label.setText("&Reference:");
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

		Composite composite = new Composite(contentComposite, SWT.BORDER);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		composite.setLayout(new FillLayout());
		referenceText = new Text(composite, SWT.NONE);

		label = new Label(contentComposite, SWT.NONE);
		label.setText("&Filter");
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

		IzFilter izFilter = new IzFilter(contentComposite, null);
		izFilter.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		ViewerToolbar viewerToolbar = new ViewerToolbar(contentComposite, SWT.RIGHT | SWT.FLAT);
		viewerToolbar.toolBar.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

		ViewerFilter referenceViewerFilter = null;

		viewer = new FilteredCommonViewer(contentComposite, SWT.SINGLE | SWT.BORDER, izFilter);
		viewer.setComparator(new ViewerComparator());
		if (viewerFilter != null)
		{
			// When a model is given and the filter is a SelectPropViewerFilter, the filter is told
			// the model's module project references. It is also kept in referenceViewerFilter for
			// the automatic selection search further down.
			if (model != null && viewerFilter instanceof SelectPropViewerFilter)
			{
				referenceViewerFilter = viewerFilter;
				((SelectPropViewerFilter) referenceViewerFilter).setValidModules(model.getModuleProjectReferences());
			}
			viewer.setFilters(viewerFilter);
		}
		viewer.addSelectionChangedListener(this);
		viewer.addDoubleClickListener(this);
		viewer.setInput(input != null ? input : ResourcesPlugin.getWorkspace().getRoot());
		viewer.expandToLevel(expandLevel);

		// After the uniform expansion, DesignerProp nodes that expandFilter rejects are collapsed
		// again; the loop runs over the array that getExpandedElements returned.
		if (expandFilter != null)
			for (Object o : viewer.getExpandedElements())
				if (o instanceof DesignerProp && !expandFilter.shouldExpand((DesignerProp) o))
					viewer.setExpandedState(o, false);
		Tree tree = viewer.getTree();

		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1);
		gridData.verticalIndent = 5;
		tree.setLayoutData(gridData);

		ViewerToolTipSupport.enableFor(viewer);

		viewerToolbar.createExpandAll(viewer);
		viewerToolbar.createCollapseAll(viewer);

		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		Composite shellComposite = new Composite(shell, SWT.NONE);
		shellComposite.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		GridLayout compositeLayout = new GridLayout(2, true);
		compositeLayout.marginTop = 10;
		compositeLayout.marginBottom = 10;
		compositeLayout.marginHeight = 0;
		compositeLayout.verticalSpacing = 0;
		compositeLayout.marginRight = 5;
		shellComposite.setLayout(compositeLayout);

		okButton = new Button(shellComposite, SWT.PUSH);
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		gridData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		gridData.widthHint = applicationUI.cx(80);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (e) -> okPressed());

		Button cancelButton = new Button(shellComposite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, (e) -> {
			// Clears referenceName; result keeps its value, which is null unless an earlier OK
			// succeeded.
			referenceName = null;
			shell.dispose();
		});

		GProp prop = null;
		DesignerProp designerProp = null;

		// Besides checking, this call stores the name back into referenceName. model must be
		// non-null here whenever the name is non-empty.
		if (isValidReference(referenceName))
		{
			prop = model.getRootContainer().getPropFromReference(referenceName);
			// Walks up the parents to the nearest IPropDesigner; prop ends null if there is none.
			while (prop != null && !(prop instanceof IPropDesigner))
				prop = (GProp) prop.getParent();

			if (prop instanceof IPropDesigner)
				designerProp = ((IPropDesigner) prop).getDesigner();
		}

		Object desto = null;

		// Only the first matching branch runs. A valid reference selects its designer, an
		// unresolvable but non-empty name is only shown as text, and the last two branches pick a
		// node for desto.
		if (designerProp != null)
			PropHelper.setNearestSelection(viewer, designerProp);
		else if (referenceName != null && !referenceName.isEmpty()) // reference already set.
			referenceText.setText(referenceName);
		else if (noReferenceObject != null)
		{
			// A non-null item means the fallback object is present in the filtered tree; otherwise
			// nothing is preselected.
			if (viewer.testFindItem(noReferenceObject) != null)
			{
				desto = noReferenceObject;
				viewer.collapseAll();
				viewer.expandToLevel(desto, noReferenceExpandLevel);
			}
		}
		else if (referenceViewerFilter != null)
		{
			DesignerProp bestDp = null;
			SelectPropViewerFilter filter = (SelectPropViewerFilter) referenceViewerFilter;

			// First pass: only the dialog's own module; second pass: any module.
			for (int pass = 2; --pass >= 0;)
			{
				for (Object o : viewer.getExpandedElements())
				{
					if (!(o instanceof DesignerProp))
						continue;

					DesignerProp dp = (DesignerProp) o;

					if (pass == 1 && dp.getModel() != model)
						continue;

					PropCnr cnr = dp.getPropCnr();
					PropCnr cnrp = cnr.getParent();

					// A container whose parent is a module folder and which the filter accepts as
					// a selection makes the parent folder's designer the candidate. That happens
					// when nothing has been chosen yet or when the parent lies inside the current
					// best, and then scanning stops for this pass. A valid container that is
					// itself a module folder is remembered instead, and scanning goes on.
					if (cnrp instanceof ModuleFolderPropCnr && filter.isValidSelection(cnr))
					{
						if (bestDp == null || cnrp.isPropChildOf(bestDp.getPropCnr()))
							bestDp = ((ModuleFolderPropCnr) cnrp).getDesigner();
						break;
					}
					else if (filter.isValid(cnr) && cnr instanceof ModuleFolderPropCnr)
						bestDp = dp;
				}
				if (bestDp != null)
					break;
			}
			if (bestDp != null)
			{
				desto = bestDp;
				viewer.collapseAll();
				// Math.max keeps at least one level open when noReferenceExpandLevel is still 0
				// because forNoReferenceSelectAndExpand was never called.
				viewer.expandToLevel(desto, Math.max(1, noReferenceExpandLevel));
			}
		}

		// Text set before this line does not pass through modifyText, so OK keeps its disabled
		// state from creation. The setSelection below does reach it, through selectionChanged.
		referenceText.addModifyListener(this);
		if (desto != null)
			viewer.setSelection(new StructuredSelection(desto), true);
		tree.setFocus();
	}

	// Interface ISelectionChangedListener

	@Override
	public void selectionChanged(SelectionChangedEvent e)
	{
		// Writing the text triggers modifyText once the listener is attached, which validates the
		// name and sets OK's state.
		DesignerProp designerProp = Activator.getFirstSelectedProperty(e.getSelection());
		if (designerProp != null)
			referenceText.setText(designerProp.getPropCnr().getReferencePropName());
	}

	// Interface ModifyListener

	@Override
	public void modifyText(ModifyEvent e)
	{
		// The enabled state is the only gate okPressed and double-click check, so OK is allowed
		// exactly when the current text resolves to an accepted type.
		okButton.setEnabled(isValidReference(referenceText.getText()));
	}

	/**
	 * The name is stored before any check, even when it turns out invalid, so referenceName always
	 * holds the last text tested; okPressed relies on this to return the text that enabled OK.
	 */
	private boolean isValidReference(String referenceName)
	{
		this.referenceName = referenceName;

		if (referenceName != null && !referenceName.isEmpty())
		{
			GProp p = model.getRootContainer().getPropFromReference(referenceName);
			if (p != null)
			{
				// Valid only when the resolved property (or the data container of a file) is an
				// instance of at least one of the accepted types; an empty types array rejects
				// every name.
				for (Class<?> clazz : types)
					if (clazz.isInstance(p) || clazz.isInstance(Activator.fileToData(p)))
						return true;
				return false;
			}
		}
		return false;
	}

	// Interface IDoubleClickListener

	@Override
	public void doubleClick(DoubleClickEvent e)
	{
		okPressed();
	}

	private void okPressed()
	{
		if (okButton.isEnabled())
		{
			// referenceName holds the text last validated by modifyText, which is the text that
			// enabled OK.
			result = referenceName;
			shell.dispose();
		}
	}
}
