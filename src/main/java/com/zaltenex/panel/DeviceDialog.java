/*
 * Shows a modal, resizable device chooser: a UIDevices list above an error label and OK, Download
 * and Cancel buttons. open builds the shell and then runs its own event loop until the shell is
 * disposed, so the call blocks until then. The list's change callback and the first validation
 * enable OK only when validate returns no error text, and OK closes the dialog only when
 * saveSelection succeeds. Download asks first, then fetches a new device file in a cancelable
 * progress dialog and reports failures in an error dialog.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DeviceDialog extends Dialog
{
  private Shell shell;
  private UIDevices devicesList;
  private CLabel errorLabel;
  private Button okButton;

  public DeviceDialog(Shell parent)
  {
    super(parent, SWT.NONE);
    setText("Device chooser");
  }

  public void open()
  {
    createContents();
    shell.open();
    shell.layout();

    Display display = getParent().getDisplay();
    while(!shell.isDisposed())
    {
      if(!display.readAndDispatch())
      {
        display.sleep();
      }
    }
  }

  private void createContents()
  {
    ApplicationUI appUI = ApplicationUI.getInstance();
    // PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
    shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
    shell.setText(getText());
    shell.setImage(appUI.getImage("devices.gif"));
    GridLayout layout = new GridLayout(1, true);
    layout.verticalSpacing = 0;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.horizontalSpacing = 0;
    shell.setLayout(layout);

    // The callback may run while UIDevices is still being constructed, before the field is
    // assigned, so it is guarded.
    devicesList = new UIDevices(shell, 10, 10, 10, 10, () -> {
      if(devicesList != null)
      {
        validateSelection();
      }
    });
    devicesList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Composite glueComposite;
    {
      // Four columns: the error label, which takes the extra space, then OK, Download and Cancel.
      GridLayout gl = new GridLayout(4, false);
      gl.marginTop = 10;
      gl.marginBottom = 10;
      gl.marginHeight = 0;
      gl.verticalSpacing = 0;
      gl.marginRight = 5;

      glueComposite = new Composite(shell, SWT.NONE);
      glueComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      glueComposite.setLayout(gl);
    }
    errorLabel = new CLabel(glueComposite, SWT.NONE);
    errorLabel.setImage(ApplicationUI.getInstance().imageError);
    errorLabel.setVisible(false);
    errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    GridData gd;

    gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    // The three buttons share this scaled width.
    int widthHint = gd.widthHint = appUI.cx(80);

    okButton = new Button(glueComposite, SWT.PUSH);
    okButton.setLayoutData(gd);
    okButton.setText("OK");
    okButton.addListener(SWT.Selection, (e) -> {
      // When saveSelection fails the dialog stays open.
      if(devicesList.saveSelection())
      {
        shell.dispose();
      }
    });
    // Pressing Enter triggers OK.
    shell.setDefaultButton(okButton);

    gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    gd.widthHint = widthHint;

    Button downloadButton = new Button(glueComposite, SWT.PUSH);
    downloadButton.setLayoutData(gd);
    downloadButton.setText("Download...");
    downloadButton.setToolTipText("Download a new list of devices from http://viewportsizes.com/devices.csv");
    downloadButton.addListener(SWT.Selection, (e) -> {
      downloadDevices();
    });

    gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    gd.widthHint = widthHint;

    Button cancelButton = new Button(glueComposite, SWT.PUSH);
    cancelButton.setLayoutData(gd);
    cancelButton.setText("Cancel");
    cancelButton.addListener(SWT.Selection, (e) -> shell.dispose());

    // Runs once before display so OK and the error label start in the right state; it needs both
    // widgets to exist.
    validateSelection();
    appUI.center(shell, 630, 850);
  }

  private void downloadDevices()
  {
    if(!MessageDialog.openQuestion(shell, "Download devices list", "Do you wish to download a new list of devices from http://viewportsizes.com/devices.csv?"))
    {
      return;
    }

    try
    {
      // Runs the download outside the UI thread, with cancel allowed. Checked errors are wrapped
      // so that run rethrows them as InvocationTargetException; the monitor is finished in finally
      // either way.
      new ProgressMonitorDialog(shell).run(true, true, (m) -> {
        m.beginTask("Downloading devices list", 1);

        try
        {
          devicesList.downloadDeviceFile();
        }
        catch(IOException | URISyntaxException ex)
        {
          throw new InvocationTargetException(ex);
        }
        finally
        {
          m.done();
        }
      });
    }
    catch(InvocationTargetException ex)
    {
      // Unwraps the IOException or URISyntaxException for the error message.
      Throwable root = ex.getTargetException();
      Activator.openError(shell, "Download devices list", "Download failed: " + root.getMessage() + ".", root);
    }
    catch(InterruptedException ex)
    {
    }
  }

  private void validateSelection()
  {
    // A null result means the selection is valid.
    String err = devicesList.validate();
    okButton.setEnabled(err == null);

    errorLabel.setVisible(err != null);
    errorLabel.setText(err);
    errorLabel.setToolTipText(err);
  }
}
