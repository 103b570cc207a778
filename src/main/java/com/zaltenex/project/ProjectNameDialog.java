/*
 * Modal SWT dialog that asks for a project name and an alias, checks both as the user types, and
 * returns them. open builds the widgets through createContents, then runs the display's event loop
 * until the shell is disposed. The OK handler stores both texts in result before disposing, while
 * Cancel or closing the window leaves result null. modifyText is registered on both text fields
 * and decides whether OK is enabled and which error, if any, is shown.
 */
package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class ProjectNameDialog extends Dialog implements ModifyListener {
  private final ApplicationUI applicationUI = ApplicationUI.getInstance();

  private Shell dialogShell;
  private Button okButton;
  private final String initialProject;
  private final String initialAlias;
  private CLabel errorLabel;
  private Text projectText, aliasText;
  /**
   * Holds {project, alias} once OK is pressed; it stays null if the dialog is closed any other
   * way, and open returns it as is.
   */
  private String[] result;

  ProjectNameDialog(String dialogTitle, Shell parentShell, String initialProject, String initialAlias) {
    super(parentShell, SWT.NONE);
    setText(dialogTitle);
    this.initialProject = initialProject;
    this.initialAlias = initialAlias;
  }

  /**
   * Blocks the caller by dispatching events until the shell is disposed, so it must run on the
   * display's UI thread; result is read only after the OK or Cancel handler has disposed the
   * shell.
   */
  public String[] open() {
    createContents();
    dialogShell.open();
    dialogShell.layout();
    final Display display = getParent().getDisplay();
    while (!dialogShell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    return result;
  }

  private void createContents() {
    dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
    dialogShell.setText(getText());
    applicationUI.center(dialogShell, 450, 200);

    // line+dialog
    GridLayout gridLayout = new GridLayout(1, true);
    gridLayout.marginTop = 0;
    gridLayout.horizontalSpacing = 0;
    gridLayout.verticalSpacing = 10;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    dialogShell.setLayout(gridLayout);

    // dialog
    Composite dialog = new Composite(dialogShell, SWT.NONE);
    GridLayout dialogLayout = new GridLayout(2, false);
    dialogLayout.marginWidth = 10;
    dialogLayout.marginHeight = 10;
    dialog.setLayout(dialogLayout);
    dialog.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // project
    new Label(dialog, SWT.NONE).setText("&Project:");
    projectText = new Text(dialog, SWT.BORDER);
    projectText.setText(initialProject);
    projectText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // The listener is added after setText, so filling in the initial value does not fire
    // modifyText; that is why OK is disabled explicitly further down.
    projectText.addModifyListener(this);

    // alias
    new Label(dialog, SWT.NONE).setText("&Alias:");
    aliasText = new Text(dialog, SWT.BORDER);
    aliasText.setText(initialAlias);
    aliasText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    aliasText.addModifyListener(this);

    // error
    errorLabel = new CLabel(dialog, SWT.NONE);
    errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 1));
    errorLabel.setImage(ApplicationUI.getInstance().imageError);
    // Stays hidden until modifyText finds an error; its grid cell is still reserved, so showing it
    // does not move the fields.
    errorLabel.setVisible(false);

    // line
    new LineWidget(dialogShell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // buttons
    Composite buttonComp = new Composite(dialogShell, SWT.NONE);
    buttonComp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    GridLayout buttonLayout = new GridLayout(2, true);
    buttonLayout.marginTop = 10;
    buttonLayout.marginBottom = 10;
    buttonLayout.marginHeight = 0;
    buttonLayout.verticalSpacing = 0;
    buttonLayout.marginRight = 5;
    buttonComp.setLayout(buttonLayout);

    // OK button
    okButton = new Button(buttonComp, SWT.PUSH);
    okButton.setEnabled(false);
    // As the default button, OK can be triggered with Enter, but only while modifyText has enabled
    // it.
    dialogShell.setDefaultButton(okButton);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    gridData.widthHint = applicationUI.cx(80);
    okButton.setLayoutData(gridData);
    okButton.setText("OK");
    okButton.addListener(SWT.Selection, event -> {
      String projectName = projectText.getText();
      // The local variable has the same name as the field and shadows it, hence the qualified
      // reference to reach the Text widget.
      String aliasText = ProjectNameDialog.this.aliasText.getText();
      result = new String[] { projectName, aliasText };
      dialogShell.dispose();
    });

    // Cancel button
    final Button cancelButton = new Button(buttonComp, SWT.PUSH);
    cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    cancelButton.setText("Cancel");
    cancelButton.addListener(SWT.Selection, event -> dialogShell.dispose());
  }

  private boolean isValidName(String name) {
    // Rejects a name containing any of / : \ ? * ^ ' or "; an empty name passes, so emptiness is
    // checked separately, and only for the project.
    for (char c : "/:\\?*^\'\"".toCharArray()) {
      if (name.indexOf(c) >= 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void modifyText(final ModifyEvent e) {
    String projectName = projectText.getText();
    String alias = aliasText.getText();
    // When both fields are back to their initial values, OK is disabled and any error is hidden,
    // even though those names would pass validation.
    if (alias.equals(initialAlias) && projectName.equals(initialProject)) {
      okButton.setEnabled(false);
      errorLabel.setVisible(false);
      return;
    }
    // Checks run in order and only the first failure is reported: for project "a/b" and alias "x*"
    // the message is about the project, and an empty alias is accepted.
    String error = null;
    if (projectName.isEmpty()) {
      error = "Project must be specified";
    } else if (!isValidName(projectName)) {
      error = "Project is invalid (cannot contain :/\\?*^\"\')";
    } else if (!isValidName(alias)) {
      error = "Alias is invalid (cannot contain :/\\?*^\"\')";
    }
    if (error == null) {
      errorLabel.setVisible(false);
      okButton.setEnabled(true);
    } else {
      errorLabel.setText(error);
      errorLabel.setVisible(true);
      okButton.setEnabled(false);
    }
  }
}
