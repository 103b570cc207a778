/*
 * Single wizard page holding a file-name field and a Browse button. The page counts as complete
 * only while the text ends with ".iiziServer". NewServerConfigWizard reads fileNameText directly
 * when it finishes.
 */
package com.zaltenex.server;

import com.zaltenex.ApplicationUI;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class ServerConfigPage extends WizardPage {
  static final String PAGE_NAME = ServerConfigPage.class.getName();
  /**
   * Package-private so the wizard can read the entered name; null until createControl runs.
   */
  Text fileNameText;
  
  ServerConfigPage() {
    super(PAGE_NAME);
    setTitle("Server Configuration");
    setDescription("Select Server configuration file to open or to create.");
  }

  @Override
  public void createControl(Composite parent) {
    ApplicationUI ui = ApplicationUI.getInstance();
    
    GridLayout grpLayout = new GridLayout(3, false);
    grpLayout.verticalSpacing = 10;
    grpLayout.horizontalSpacing = 10;
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(grpLayout);
    setControl(container);

    Label labFile = new Label(container, SWT.NONE);
    labFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    labFile.setText("&File name:");
    
    fileNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
    fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // The suffix check is case-sensitive and checks nothing else, so "config.IIZISERVER" leaves
    // the page incomplete while a bare ".iiziServer" completes it.
    fileNameText.addModifyListener(ev -> setPageComplete(fileNameText.getText().endsWith(".iiziServer")));

    GridData buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    buttonData.widthHint = ui.cx(90);
    Button buttonBrowse = new Button(container, SWT.PUSH);
    buttonBrowse.setLayoutData(buttonData);
    buttonBrowse.setText("&Browse");
    buttonBrowse.addListener(SWT.Selection, ev -> {
      FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
      // Seeds the dialog with the current text. Cancelling the dialog returns null and leaves the
      // field unchanged.
      dialog.setFileName(fileNameText.getText());
      dialog.setFilterExtensions(new String[] { "*.iiziServer" });
      String open = dialog.open();
      if (open != null) {
        fileNameText.setText(open);
      }
    });

    // Empty filler in the first of the three grid columns, so the extension hint lines up under
    // the text field.
    new Label(container, SWT.NONE);
    (new Label(container, SWT.NONE)).setText("The file must have the file extension '.iiziServer'.");
    // Starts incomplete because the field starts empty, and the modify listener only runs on later
    // edits.
    setPageComplete(false);
  }
    
  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible) {
      // Guarded because the field only exists once createControl has run.
      if (fileNameText != null) {
        fileNameText.setFocus();
      }
    }
  }
}
