/*
 * Supplies SWT dialogs for keystore and client certificate passwords, warning messages and server
 * certificate acceptance. Password prompts run on the workbench display thread, directly when
 * already on it and through syncExec otherwise. They leave their answers in fields that the
 * getters report afterwards.
 */
package com.zaltenex.ssl;

import com.zaltenex.Activator;
import com.galvedor.comm.ICertificateUI;

import java.security.cert.X509Certificate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class CertificateUI implements ICertificateUI
{

private final Shell shell;
/**
 * Answer of the most recent password prompt, whether for a store or for a certificate.
 */
private char[] lastPassword;
/**
 * Only certificate prompts set this; a store prompt leaves the previous value in place.
 */
private boolean savePassword;

public CertificateUI(Shell shell)
{
	this.shell = shell;
}

public char[] getLastPassword()
{
	return (lastPassword);
}

public boolean getSavePassword()
{
	return (savePassword);
}

@Override
public Shell getShell()
{
	// Falls back to a shell from the Activator when constructed with null.
	return (shell != null ? shell : Activator.getSomeShell());
}

@Override
public char[] getStorePassword(String title, String alias)
{
	final Display display;
	display = PlatformUI.getWorkbench().getDisplay();
	final Runnable run;
	run = () ->
	{
		final PasswordDialog pwd;
		pwd = new PasswordDialog(getShell(), title, alias, false);
		// The lambda cannot assign a local variable, so the result passes through the field;
		// syncExec blocks until the prompt finishes, so the return reads the new value.
		lastPassword = pwd.promptPassword();
	};
	if (display.getThread() == Thread.currentThread())
	{
		run.run();
	}
	else
		display.syncExec(run);
	return (lastPassword);
}

@Override
public void showStoreMessage(String message)
{
	Activator.threadMessageBox(getShell(), "Java Store", message, SWT.ICON_WARNING | SWT.OK);
}

@Override
public char[] getCertificatePassword(String title, String alias)
{
	final Display display;
	display = PlatformUI.getWorkbench().getDisplay();
	final Runnable run;
	run = () ->
	{
		final PasswordDialog pwd;
		pwd = new PasswordDialog(getShell(), title, alias, true);
		lastPassword = pwd.promptPassword();
		savePassword = pwd.isSavePassword();
	};
	if (display.getThread() == Thread.currentThread())
	{
		run.run();
	}
	else
		display.syncExec(run);
	return (lastPassword);
}

@Override
public void showCertificateMessage(String message)
{
	Activator.threadMessageBox(getShell(), "Client Certificate", message, SWT.ICON_WARNING | SWT.OK);
}

@Override
public boolean isApplet()
{
	return (false);
}

@Override
public boolean isServerCertificateAccepted(String url, String message, X509Certificate certificate)
{
	StringBuilder sb;
	sb = new StringBuilder();
	sb.append("Originator: ");
	sb.append(url);
	sb.append("\n\n");
	sb.append(message);
	int result;
	// The text reads "Originator: " and the url, a blank line, then the message; only a YES answer
	// accepts the certificate.
	result = Activator.threadMessageBox(getShell(), "Accept Server Certificate", sb.toString(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
	if (result == SWT.YES)
		return (true);
	return (false);
}
}
