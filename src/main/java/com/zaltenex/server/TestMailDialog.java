/*
 * Modal SWT dialog that asks for one or more comma-separated mail addresses. runDialog builds the
 * shell and runs its own event loop until the shell is disposed, then returns the parsed
 * addresses, or null when cancelled. Each edit re-parses the text with InternetAddress.parse, and
 * OK is enabled only while parsing succeeds. The last valid text is kept in a static field and
 * prefilled when the dialog is next created.
 */
package com.zaltenex.server;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for querying an address to send iiziServers test mail to
 */
class TestMailDialog extends Dialog {
  /**
   * Shared across dialog instances. It holds the last text that parsed, and becomes null when the
   * field is emptied or turns invalid.
   */
  private static String lastAddress;
  private Shell shell;
  /**
   * Last successful parse. It is not cleared when the text later becomes invalid, but OK is then
   * disabled, so a stale value cannot be returned.
   */
  private Address[] addresses;
  /**
   * Stays null unless OK is pressed.
   */
  private Address[] result;
  private Button okButton;

  TestMailDialog(Shell parent) {
    super(parent, SWT.NONE);
    setText("Send test mail");
  }

  /**
   * Blocks the caller by dispatching events until the shell is disposed by OK or Cancel, or by
   * closing the window.
   */
  Address[] runDialog() {
    createContents();
    shell.open();
    shell.layout();
    Display display = getParent().getDisplay();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // Null after Cancel or after closing the window.
    return result;
  }

  private void createContents() {
    ApplicationUI ui = ApplicationUI.getInstance();
    shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
    shell.setText(getText());
    shell.setImage(ui.getImage("mail.gif"));
    GridLayout shellLayout = new GridLayout(1, true);
    shellLayout.verticalSpacing = 0;
    shellLayout.marginWidth = 0;
    shellLayout.marginHeight = 0;
    shellLayout.horizontalSpacing = 0;
    shell.setLayout(shellLayout);

    Composite client = new Composite(shell, SWT.NONE);
    client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout preferencesLayout = new GridLayout(2, false);
    int spacing10 = ui.s10();
    preferencesLayout.horizontalSpacing = spacing10;
    preferencesLayout.marginHeight = spacing10;
    preferencesLayout.marginWidth = spacing10;
    preferencesLayout.verticalSpacing = spacing10;
    // Chained assignment doubles verticalSpacing and copies it to marginBottom; with s10 returning
    // 10, both become 20.
    preferencesLayout.marginBottom = preferencesLayout.verticalSpacing *= 2;
    client.setLayout(preferencesLayout);

    Label explain = new Label(client, SWT.NONE);
    explain.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
    explain.setText("Specify at least one email address.\nSeveral addresses can be specified separated by a comma.");

    Label fileNameLabel = new Label(client, SWT.NONE);
    fileNameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    fileNameLabel.setText("Address:");

    GridData fileNameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    fileNameData.widthHint = ui.cx(250);
    Text propValue = new Text(client, SWT.BORDER | SWT.SINGLE);
    propValue.setLayoutData(fileNameData);
    // The listener uses okButton, which is created further down. The prefill at the end only
    // triggers it after the button exists.
    propValue.addListener(SWT.Modify, ev -> {
      String addr = propValue.getText().trim();
      if (addr.isEmpty()) {
        okButton.setEnabled(false);
        lastAddress = null;
      } else {
        try {
          this.addresses = InternetAddress.parse(addr);
          okButton.setEnabled(true);
          lastAddress = addr;
        } catch (Throwable ex) {
          okButton.setEnabled(false);
          lastAddress = null;
        }
      }
    });

    (new LineWidget(shell, true, SWT.NONE, 1)).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    Composite buttonsComp = new Composite(shell, SWT.NONE);
    buttonsComp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    GridLayout buttonsLayout = new GridLayout(2, true);
    buttonsLayout.marginTop = 10;
    buttonsLayout.marginBottom = 10;
    buttonsLayout.marginHeight = 0;
    buttonsLayout.verticalSpacing = 0;
    buttonsLayout.marginRight = 5;
    buttonsComp.setLayout(buttonsLayout);

    okButton = new Button(buttonsComp, SWT.PUSH);
    shell.setDefaultButton(okButton);
    GridData okButtonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    okButtonData.widthHint = ui.cx(80);
    okButton.setEnabled(false);
    okButton.setLayoutData(okButtonData);
    okButton.setText("OK");
    okButton.addListener(SWT.Selection, ev -> {
      result = addresses;
      // Disposing the shell ends the loop in runDialog, which then returns result.
      if (addresses != null) {
        shell.dispose();
      }
    });
    
    Button cancelButton = new Button(buttonsComp, SWT.PUSH);
    cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    cancelButton.setText("Cancel");
    // Closing without OK leaves result null.
    cancelButton.addListener(SWT.Selection, ev -> shell.dispose());

    shell.pack();

    Activator.centerDialog(shell);

    if (lastAddress != null && !lastAddress.isEmpty()) {
      int len = lastAddress.length();
      // setText fires the modify listener, which re-parses the text and enables OK. The selection
      // then spans the whole prefilled text.
      propValue.setText(lastAddress);
      propValue.setSelection(len, 0);
    }
  }
}
