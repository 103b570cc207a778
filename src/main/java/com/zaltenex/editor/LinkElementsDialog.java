/*
 * Shows a modal dialog where the user checks properties to link and picks one destination in a
 * workspace tree, then links them through LinkData. createControls builds the shell and widgets,
 * and open runs the SWT event loop until the shell is disposed. Check changes in the element table
 * and selection changes in the tree both call refreshStatus, which asks LinkData.canLink and sets
 * the status line and the OK button to match. Both the status check and the OK action retry with
 * the data object from Activator.fileToData when a DesignerProp target fails.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.jface.CheckboxTableViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.link.LinkData;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;
import com.galvedor.prop.GProp;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/* (non-Javadoc)
 * Dialog for link elements.
 */
class LinkElementsDialog extends Dialog implements ICheckStateListener, ISelectionChangedListener { // NOSONAR Too many fields

  /**
   * Singleton that supplies the images, scaled spacing values and shell centering used throughout
   * createControls.
   */
  private final ApplicationUI applicationUI = ApplicationUI.getInstance();

  /**
   * Candidate properties shown in the checkbox table; only the checked subset is passed to
   * LinkData.
   */
  private final GProp<?>[] props;
  /**
   * When non-null, a two-column row naming the parent is added above the element table.
   */
  private final DesignerProp parentProp;

  /**
   * Created in createControls, so open must build the controls before touching the shell.
   */
  private Shell shell;
  private Button okButton;
  private CheckboxTableViewerEx checkboxViewer;
  private FilteredCommonViewer targetViewer;
  private Table table;
  private CLabel statusLabel;

  /**
   * Construct dialog properties.
   *
   * @param parent       Parent shell
   * @param parentProp   Parent property or null
   * @param props        Property array
   */
  LinkElementsDialog(Shell parent, DesignerProp parentProp, GProp<?>[] props) { // NOSONAR Target is better generic 
    super(parent, SWT.NONE);
    this.props = props;
    this.parentProp = parentProp;
    // The dialog text is copied onto the shell as its title in createControls.
    setText("Link Elements");
  }

  /**
   * Blocks the caller until the shell is disposed, either by Cancel, by a link that reports
   * OK_LINK_WITH_TARGET, or by closing the window.
   */
  void open() {
    createControls();
    shell.open();
    shell.layout();
    Display display = getParent().getDisplay();
    // Standard SWT loop: dispatch pending events and sleep when the queue is empty so the wait
    // does not spin.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  private void createControls() {
    // PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
    shell = new Shell(getParent(), SWT.DIALOG_TRIM 
    		| SWT.RESIZE | SWT.PRIMARY_MODAL | SWT.BORDER);
    shell.setText(getText());
    shell.setImage(applicationUI.imageLinkProps);
    applicationUI.center(shell, 600, 750);
    // The outer layout has no margins so the separator line and button bar reach the shell edges;
    // inner spacing lives on the content composite.
    GridLayout layout = new GridLayout(1, true);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.marginTop = 0;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;

    shell.setLayout(layout);

    Composite content = new Composite(shell, SWT.NONE);
    // Two columns: a label on the left and its value on the right, while full-width rows use a
    // horizontal span of 2.
    layout = new GridLayout(2, false);
    int margin10 = applicationUI.s10();
    layout.marginHeight = margin10;
    layout.marginWidth = margin10;
    layout.verticalSpacing = applicationUI.s5();
    content.setLayout(layout);
    content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    if (parentProp != null) {
      Label label = new Label(content, SWT.NONE);
      // Ampersands are doubled so SWT shows them literally instead of treating them as mnemonics,
      // e.g. "A&B" stays "A&B".
      label.setText("Parent " + Activator.dataToFile(parentProp).getCNDescriptionType().replace("&", "&&") + ":");
      label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

      CLabel labelParent = new CLabel(content, SWT.NONE);
      labelParent.setImage(parentProp.getCNImage(0));
      labelParent.setText(parentProp.getPropCnr().getReferencePropName());
      labelParent.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    }

    Label label = new Label(content, SWT.NONE);
    label.setText("&Elements to link:");
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

    // The table spans both columns; CHECK gives each row the checkbox that CheckboxTableViewerEx
    // reads.
    table = new Table(content, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK);
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    checkboxViewer = new CheckboxTableViewerEx(table, props);
    checkboxViewer.addCheckStateListener(this);

    label = new Label(content, SWT.NONE);
    label.setText("&Filter:");
    GridData filterData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    filterData.verticalIndent = 10;
    label.setLayoutData(filterData);

    // The filter text is handed to FilteredCommonViewer, which uses it to narrow the destination
    // tree.
    IzFilter filterText = new IzFilter(content);
    filterData = new GridData(SWT.FILL, SWT.FILL, true, false);
    filterData.verticalIndent = 10;
    filterText.setLayoutData(filterData);

    // Holds the "Select destination" label and the expand/collapse toolbar on one row spanning
    // both content columns.
    Composite left = new Composite(content, SWT.NONE);
    left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.verticalSpacing = 0;
    layout.horizontalSpacing = 0;
    layout.marginTop = 0;
    left.setLayout(layout);

    label = new Label(left, SWT.NONE);
    label.setText("&Select destination:");
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

    ViewerToolbar viewerToolbar = new ViewerToolbar(left, SWT.FLAT | SWT.RIGHT);
    viewerToolbar.toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

    // SINGLE selection because only the first selected element is ever used as the link target.
    targetViewer = new FilteredCommonViewer(content,
        SWT.BORDER | SWT.SINGLE, filterText);

    targetViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    targetViewer.setComparator(new ViewerComparator());

    targetViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
    ViewerToolTipSupport.enableFor(targetViewer);

    targetViewer.expandToLevel(2);
    PropHelper.expandModuleItems(targetViewer);
    viewerToolbar.createExpandAll(targetViewer, true);
    viewerToolbar.createCollapseAll(targetViewer);

    // Try to open the common parent property from all link props in the tree.
    DesignerProp designerProp = PropHelper.getDesignerProp((GProp)PropHelper.getCommonParent(props));
    if (designerProp != null) {
      do {
        if (targetViewer.testFindItem(designerProp) != null) {
          targetViewer.setSelection(new StructuredSelection(designerProp), true);
          // The selection is saved before collapsing and set again afterwards so the found item
          // stays selected and revealed in the rebuilt tree.
          ISelection selection = targetViewer.getSelection();
          targetViewer.collapseAll();
          PropHelper.expandModuleItems(targetViewer);
          targetViewer.expandToLevel(designerProp, 2);
          targetViewer.setSelection(selection, true);
          break;
        }
        designerProp = designerProp.getParent();
      } while (designerProp != null);
      // The loop leaves designerProp null only when no ancestor was found in the tree, so fall
      // back to the default two-level view.
      if (designerProp == null) {
        targetViewer.collapseAll();
        targetViewer.expandToLevel(2);
      }
    } else {
      targetViewer.collapseAll();
      targetViewer.expandToLevel(2);
    }
    // Runs after every branch so the module items stay expanded whichever tree state was chosen.
    PropHelper.expandModuleItems(targetViewer);
    
    statusLabel = new CLabel(content, SWT.NONE);
    statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    // Stays hidden until refreshStatus has a message to show.
    statusLabel.setVisible(false);

    targetViewer.getTree().setFocus();
    // The listener is added after the initial programmatic selection, so that selection does not
    // call refreshStatus and OK stays disabled until the user checks an element or picks a target.
    targetViewer.addSelectionChangedListener(this);

    // Add horizontal line.
    new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Composite buttonBar = new Composite(shell, SWT.NONE);
    buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

    layout = new GridLayout(2, true);
    layout.marginBottom = margin10;
    layout.marginTop = margin10;
    layout.marginHeight = 0;
    layout.verticalSpacing = 0;

    int margin = applicationUI.s5();
    layout.marginRight = margin;
    layout.marginWidth = margin;
    layout.marginHeight = margin;

    buttonBar.setLayout(layout);

    okButton = new Button(buttonBar, SWT.PUSH);
    okButton.setEnabled(false);
    // Pressing Enter triggers OK, but only while refreshStatus keeps the button enabled.
    shell.setDefaultButton(okButton);
    GridData okData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    okData.widthHint = applicationUI.cx(80);
    okButton.setLayoutData(okData);
    okButton.setText("OK");
    // Links the checked props to the first selected element. Severity above INFO (warning, error
    // or cancel) on a DesignerProp target triggers one retry with its data object. A user cancel
    // or an error keeps the dialog open; OK_LINK_WITH_TARGET closes it.
    okButton.addListener(SWT.Selection, event -> {
        GProp<?>[] linkProps = checkboxViewer.getCheckedProps();
        Object target = ((IStructuredSelection)targetViewer.getSelection()).getFirstElement();
        if (target instanceof IAdaptable) {
          LinkData linkData = new LinkData((IAdaptable)target, linkProps);
          PasteFeedback feedback = linkData.doLink(true, shell, false);
          IStatus status = feedback.getStatus();
          if (status != null && status.getSeverity() > IStatus.INFO) {
            if (target instanceof DesignerProp) {
              DesignerProp targetDesigner = Activator.fileToData((DesignerProp)target);
              if (targetDesigner != target) {
                linkData = new LinkData(targetDesigner, linkProps);
                feedback = linkData.doLink(true, shell, false);
                status = feedback.getStatus();
              }
            }
          }
          if (feedback == PasteFeedback.OK_CANCELED_BY_USER) {
            // User canceled the operation.
            return;
          }
          if (feedback == PasteFeedback.OK_LINK_WITH_TARGET) {
            shell.dispose();
            return;
          }
          if (status != null && status.getSeverity() > IStatus.INFO) {
            // Shows the failure but leaves the dialog open so the user can change the target or
            // the checked elements.
            Activator.openError(shell, "Link operation", status);
            return;
          }
        }
    });

    Button cancelButton = new Button(buttonBar, SWT.PUSH);
    cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    cancelButton.setText("Cancel");
    // Disposing the shell ends the event loop in open.
    cancelButton.addListener(SWT.Selection, event -> shell.dispose());
  }

  /**
   * @see ISelectionChangedListener#selectionChanged(SelectionChangedEvent)
   */
  @Override
  public void selectionChanged(SelectionChangedEvent event) {
    // Any change of destination re-evaluates whether the link is possible.
    refreshStatus();
  }

  /**
   * @see ICheckStateListener#checkStateChanged(CheckStateChangedEvent)
   */
  @Override
  public void checkStateChanged(CheckStateChangedEvent event) {
    // Checking or unchecking an element re-evaluates the link the same way as a destination
    // change.
    refreshStatus();
  }

  /**
   * Builds one status for the current checks and target and maps its severity onto the status line
   * and OK button. With no checked props this is a warning, which disables OK.
   */
  private void refreshStatus() {
    IStatus status;
    GProp<?>[] linkProps = checkboxViewer.getCheckedProps();
    if (linkProps.length == 0) {
      status = Activator.createWarningStatus("No elements selected for link operation");
    } else {
      // With nothing selected getFirstElement yields null, which fails the instanceof test and
      // produces the "No valid target selected" status.
      Object target = ((IStructuredSelection)targetViewer.getSelection()).getFirstElement();
      if (target instanceof IAdaptable) {
        LinkData linkData = new LinkData((IAdaptable)target, linkProps);
        status = linkData.canLink();
        // Same fallback as the OK handler: a DesignerProp target that cannot be linked is retried
        // as the data object from Activator.fileToData, when that is a different object.
        if (status.getSeverity() > IStatus.INFO) {
          if (target instanceof DesignerProp) {
            DesignerProp targetDesigner = Activator.fileToData((DesignerProp)target);
            if (targetDesigner != target) {
              linkData = new LinkData(targetDesigner, linkProps);
              status = linkData.canLink();
            }
          }
        }
      } else {
        status = Activator.createErrorStatus("No valid target selected");
      }
    }
    // OK hides the status line, while INFO, WARNING and ERROR show the message with a matching
    // icon. Other severities such as CANCEL leave the label and button as they were.
    switch (status.getSeverity()) {
      case IStatus.OK:
        statusLabel.setVisible(false);
        okButton.setEnabled(true);
        break;

      case IStatus.INFO:
        statusLabel.setText(status.getMessage());
        statusLabel.setImage(applicationUI.imageInformationCircle);
        statusLabel.setVisible(true);
        okButton.setEnabled(true);
        break;

      case IStatus.WARNING:
        statusLabel.setText(status.getMessage());
        statusLabel.setImage(applicationUI.imageWarning);
        statusLabel.setVisible(true);
        okButton.setEnabled(false);
        break;

      case IStatus.ERROR:
        statusLabel.setText(status.getMessage());
        statusLabel.setImage(applicationUI.imageError);
        statusLabel.setVisible(true);
        okButton.setEnabled(true);
        break;

      default:
        break;
    }
  }
}
