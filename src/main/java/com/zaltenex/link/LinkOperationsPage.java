package com.zaltenex.link;

import com.zaltenex.jface.CheckboxTreeViewerEx;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.galvedor.swt.SWTHelper;

import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * User interface wizard page that displays the types of operations available for
 * user to select for the link operation about to be performed.
 *
 */
class LinkOperationsPage extends WizardPage implements ICheckStateListener {
    /**
     * HashMap to relate tree nodes to operations.
     */
    private final HashMap<ItemNavigatorPresentation, ILinkOperation> operationsByNode = new HashMap<>();
    /**
     * all wizard operations to select from.
     */
    private final LinkWizardOperations operations;
    /**
     * The root node for the presentation of operations.
     */
    private ItemNavigatorPresentation rootNode;
    /**
     * The SWT tree viewer.
     */
    private CheckboxTreeViewerEx treeViewer;
    /**
     * The control that gets focus.
     */
    private Control focusControl;
    /**
     * The operations tree.
     */
    private Tree tree;

    /**
     * Constructor
     *
     * @param wizard link wizard.
     */
    LinkOperationsPage(LinkWizard wizard) {
        // The page name is fixed, so the wizard identifies this page by that name.
        super("LinkWizardPage");
        this.operations = wizard.getLinkWizardOperations();
        setTitle("Link wizard");
        setDescription("Select operations to perform.");
    }

    /**
     * Create the SWT control for the page.
     *
     * @param parent the parent composite.
     */
    @Override
    public void createControl(Composite parent) {
        GridLayout layout = new GridLayout();
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(layout);
        setControl(composite);
        // The tree is the control that receives focus when the page becomes visible.
        focusControl = tree = new Tree(composite, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
        new TreeColumn(tree, SWT.LEFT).setText("Operations");

        // Layout the tree
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        tree.setHeaderVisible(true);
        tree.setLayoutData(gd);
        // Columns are resized with the tree, so the single column fills the width.
        SWTHelper.addTreeColumnResizer(tree);

        treeViewer = new CheckboxTreeViewerEx(tree);
        // The root node is only a container and has no operation entry in operationsByNode.
        rootNode = new ItemNavigatorPresentation("root", null, null, null);
        for (ILinkOperation op : this.operations.operations) {
            addOperationNode(op, this.rootNode);
        }
        // Nodes are built before setInput, so the viewer sees the complete tree.
        treeViewer.setInput(rootNode);
        treeViewer.refresh();
        // The tree must be expanded before setting checks so nested nodes exist and can be
        // checked.
        treeViewer.expandAll();
        // Every operation starts out selected, which matches an empty skippedOperations set.
        treeViewer.setCheckedElements(operationsByNode.keySet().toArray());
        treeViewer.addCheckStateListener(this);
        // The page starts complete because every operation is checked.
        setPageComplete(true); // always can leave this page.
    }

    /**
     * Recursively adds operation's visual node to tree root.
     *
     * @param operation  its linkOperation
     * @param parentNode parent tree node
     */
    private void addOperationNode(ILinkOperation operation, ItemNavigatorPresentation parentNode) {
        // Each operation builds its own node; the node identity is the map key used to find the
        // operation again.
        ItemNavigatorPresentation newNode = operation.createOperationNode(parentNode);
        parentNode.add(newNode);
        operationsByNode.put(newNode, operation);
        // Dependents become child nodes, so the tree shows the same shape as the dependency
        // structure.
        for (ILinkOperation depop : operation.getDependentOperations()) {
            addOperationNode(depop, newNode);
        }
    }

    /**
     * Set the focus control.
     *
     * @param visible visible mode.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            if (this.focusControl != null) {
                // Focus is only moved while the page is shown; the control may be null before
                // createControl runs.
                this.focusControl.setFocus();
            }
        }
    }

    /**
     * Rebuild the skipped operations; the page is complete if any top-level operation is checked.
     */
    @Override
    public void checkStateChanged(CheckStateChangedEvent event) {
        // The skipped set is rebuilt from the checked state on every change, so it always matches
        // the whole tree and not just the changed node.
        HashSet<ILinkOperation> skipped = operations.skippedOperations;
        skipped.clear();
        skipped.addAll(operationsByNode.values());
        for (Object checkedObject : treeViewer.getCheckedElements()) {
            // Checked elements that are not operation nodes map to null, and removing null from
            // the set has no effect.
            skipped.remove(operationsByNode.get(checkedObject));
        }
        boolean complete = false;
        // Only top-level operations count, so a page with only dependents checked is incomplete.
        for (ILinkOperation op : operations.operations) {
            if (!skipped.contains(op)) {
                complete = true;
                break;
            }
        }
        setPageComplete(complete);
    }
}
