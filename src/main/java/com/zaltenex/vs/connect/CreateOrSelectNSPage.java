/*
 * Presents a wizard page where the user names a VirtualSpace, either by typing its reference or by
 * picking it in a filtered tree of the workspace. Picking a file-backed item writes its reference
 * name into the text field. Changing that text makes modifyText store it and re-evaluate
 * completion. The page counts as complete only while the text resolves to an EditorVirtualSpace,
 * and it starts out incomplete.
 */
package com.zaltenex.vs.connect;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ProjectRootPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.ViewerToolbar;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class CreateOrSelectNSPage extends WizardPage implements ISelectionChangedListener, ModifyListener {

	public static String ID = CreateOrSelectNSPage.class.getName();

	/**
	 * Holds the current text of nameField, kept up to date by modifyText.
	 */
	private String referenceName;   // property reference name
	private Text nameField;
	private FilteredCommonViewer viewer;

	public CreateOrSelectNSPage() {
		super(ID);
		setTitle("VirtualSpace Field creation");
		setDescription("Specify VirtualSpace connection");
	}

	@Override
	public void createControl(Composite parent) {
		final ApplicationUI ui = ApplicationUI.getInstance();

		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);

		// Three columns: the name label and a field spanning two cells, then the filter label,
		// filter and toolbar, then the tree across all three.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = layout.marginHeight = ui.s10();
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(container, SWT.NONE);
		label.setText("&VirtualSpace:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		Composite tmp = new Composite(container, SWT.BORDER);
		tmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		tmp.setLayout(new FillLayout());

		nameField = new Text(tmp, SWT.NONE);
		nameField.addModifyListener(this);

		Label ftl = new Label(container, SWT.NONE);
		ftl.setText("&Filter");
		ftl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		final IzFilter filter = new IzFilter(container, null);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final ViewerToolbar toolbar = new ViewerToolbar(container,
				SWT.FLAT | SWT.RIGHT);
		toolbar.toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		viewer = new FilteredCommonViewer(container, SWT.BORDER | SWT.SINGLE, filter);
		// Restricts the tree to entries accepted by the VirtualSpace folder filter, under the
		// workspace root set as input below.
		viewer.setFilters(Folder.VIRTUAL_SPACE.viewerFilter);
		viewer.addSelectionChangedListener(this);
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		// Opens with everything expanded, so all VirtualSpace entries are visible without
		// clicking.
		SWTHelper.expandAll(viewer);

		Tree tree = viewer.getTree();
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.verticalIndent = ui.s5();
		tree.setLayoutData(gd);

		toolbar.createExpandAll(viewer);
		toolbar.createCollapseAll(viewer);

		// Keeps the wizard from advancing or finishing until modifyText sees a name that resolves
		// to a VirtualSpace.
		setPageComplete(false);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		DesignerProp first = com.zaltenex.Activator.getFirstSelectedProperty(event.getSelection());
		if (first != null) {
			PropCnr cnr = first.getPropCnr();
			// Only file-backed containers carry a reference name; any other selection leaves the
			// typed text unchanged.
			if (cnr instanceof FilePropCnr) {
				// Setting the text fires a modify event, so modifyText validates the picked name
				// just as it does for typed input.
				nameField.setText(((FilePropCnr) cnr).getReferencePropName());
			}
		}
	}

	@Override
	public void modifyText(ModifyEvent e) {
		referenceName = nameField.getText();
		// An empty or unknown name resolves to nothing that is an EditorVirtualSpace, so the
		// instanceof test fails and the page stays incomplete.
		setPageComplete(ProjectRootPropCnr.getAnyPropFromReference(referenceName) instanceof EditorVirtualSpace);
	}
}
