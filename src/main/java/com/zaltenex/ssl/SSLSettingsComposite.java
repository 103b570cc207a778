/*
 * Builds an SWT panel that edits an SSLCommProps object. It holds server-authentication
 * checkboxes, a list of trusted server certificates and a client certificate identity. Each edit
 * writes straight into sslProps and calls flagValidationRequired, which asks the owner to refresh
 * its status. Wizard validation and the Retrieve button share startValidation, which builds an
 * SSLEngine, opens a SocketComm and hands a blocking wait to owner.onPerformValidation. Listener
 * events, thrown errors and cancel all end in onSocketCommDone, which acts only on its first call
 * per attempt, closes the socket, wakes the waiting task and reports the outcome on the UI thread.
 */
package com.zaltenex.ssl;

import com.zaltenex.Activator;
import com.zaltenex.swt.IWizardValidator;
import com.galvedor.ILog;
import com.galvedor.Worker;
import com.galvedor.comm.SocketComm;
import com.galvedor.jre.ControlPanel;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.prop.PropException;
import com.galvedor.prop.SSLCommProps;
import com.galvedor.prop.SocketCommProps;
import com.galvedor.security.CertificateHelper;
import com.galvedor.swt.widget.IZ_Text;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * UI for SSL / TLS settings editing/validation.
 */
public class SSLSettingsComposite extends Composite {

	/**
	 * Installed as the SSL callback on the properties that each connection attempt builds its
	 * engine from.
	 */
	private CertificateUI certificateUi;
	private final SocketCommProps socketProps;
	private final SSLCommProps sslProps;
	private final ISSLSettingsCompositeOwner owner;
	/**
	 * Kept index-aligned with serverCertificateList: row i of the widget shows entry i here, and
	 * the remove and double-click handlers rely on this. It is written back to sslProps only when
	 * startValidation(true) runs.
	 */
	private final List<X509Certificate> serverCertificates = new ArrayList<X509Certificate>();
	/**
	 * Last server certificate file chosen, reused as the dialog's starting filter path.
	 */
	private String serverCertificatePath;
	private Label clientCertificateLabel;
	private IZ_Text clientCertificateText;
	/**
	 * Reassigned for each of the three groups as the constructor builds them.
	 */
	private Group group;
	private final org.eclipse.swt.widgets.List serverCertificateList;
	private final Button strongEncryptionButton;
	private final Button acceptAnyButton;
	private final Button controlPanelButton;
	private final Button promptButton;
	private final Button newServerCertButton;
	private final Button retrieveButton;
	private final Button removeServerCertButton;
	private final Button useClientCertButton;
	private final Button newClientCertButton;
	private final Button removeClientCertButton;
	/**
	 * Starts as !readOnly and is set true by every edit. After a validation run it becomes true
	 * only if that run produced a failure message.
	 */
	private boolean validationRequired;
	/**
	 * Connection of the attempt in progress, or null when none is running. onSocketCommDone takes
	 * and clears it, and the waiting task stops when it sees null.
	 */
	private SocketComm socketComm;
	/**
	 * Null means the last attempt succeeded. The getter returns it and clears it, so callers see
	 * each message once.
	 */
	private String validationMessage;
	private X509Certificate retrievedCertificate;
	/**
	 * Makes onSocketCommDone act only once per attempt, so a close event that follows an error or
	 * a cancel does not overwrite the first outcome. startValidation resets it.
	 */
	private boolean done;
	/**
	 * True for a wizard validation and false for a Retrieve. It decides which properties the
	 * engine is built from and how the outcome is reported.
	 */
	private boolean validating;
	
	/**
	 * Wizard hooks: validate runs a full validation of the edited settings, and onCancel aborts
	 * the attempt in progress.
	 */
	private final IWizardValidator validator = new IWizardValidator() {
		public void validate() {
			startValidation(true);
		}

		public void onCancel() {
			cancelOperation();
		}
		
		public boolean isValidationRequired() {
			return validationRequired;
		}
	};
	
	/**
	 * Maps connection events to one outcome. Connected and closed count as success (null), timeout
	 * and error count as failure, and open, state and data events are ignored.
	 */
	private final SocketCommListener commListener = new SocketCommListener() {

		@Override
		public void onCommOpen(SocketCommNIO comm) {}

		@Override
		public void onCommState(SocketCommNIO comm) {}

		@Override
		public void onCommConnected(SocketCommNIO comm) {
			onSocketCommDone(null);
		}

		@Override
		public void onCommData(SocketCommNIO comm, ByteBuffer data) {}

		@Override
		public void onCommTimeout(SocketCommNIO comm, boolean disconnected) {
			// Wraps the timeout as an exception so the report reads "Failed connection to host:
			// Peer read timeout: unresponsive".
			onSocketCommDone(new IOException("Peer read timeout: unresponsive"));
		}

		@Override
		public void onCommError(SocketCommNIO comm, IOException ex) {
			onSocketCommDone(ex);
		}

		@Override
		public void onCommClosed(SocketCommNIO comm) {
			onSocketCommDone(null);
		}
	};

	/**
	 * Last client identity file chosen, reused as the dialog's starting filter path.
	 */
	private String clientCertificatePath;

	/**
	 * Creates the SSL UI.
	 * 
	 * @param parent the parent composite.
	 * @param socketProps socket communication properties.
	 * @param sslProps the SSL communication properties to edit.
	 * @param owner the owner.
	 * @param readOnly <code>true</code> if no validation is initially required.
	 */
	public SSLSettingsComposite(Composite parent, SocketCommProps socketProps, SSLCommProps sslProps, 
			ISSLSettingsCompositeOwner owner, boolean readOnly) {
		super(parent, SWT.NONE);
		
		this.socketProps = socketProps;
		this.sslProps = sslProps;
		this.owner = owner;
		
		// A readOnly panel starts as already validated. Otherwise the wizard must validate before
		// it proceeds.
		validationRequired = !readOnly;
		certificateUi = new CertificateUI(getShell());
		/*
		 * Layout
		 * ======
		 */
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		layout.marginHeight = layout.marginWidth = 0;
		setLayout(layout);
		
		/*
		 * Server Authentication group.
		 * ============================
		 */
		group = new Group(this, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		group.setText("Server Authentication");
		layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = 10;
		group.setLayout(layout);
		
		strongEncryptionButton = new Button(group, SWT.CHECK);
		strongEncryptionButton.setText("&Require strong encryption (128 bit or more)");
		strongEncryptionButton.setSelection(sslProps.getStrongCipher());
		// Writes the choice into sslProps at once and marks the settings for revalidation.
		strongEncryptionButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				SSLSettingsComposite.this.sslProps.setStrongCipher(strongEncryptionButton.getSelection());
				flagValidationRequired();
			}
		});

		acceptAnyButton = new Button(group, SWT.CHECK);
		acceptAnyButton.setText("&Accept any Server certificate");
		// Does not write sslProps here. updateServerAuthControls(false) stores server
		// authentication as the inverse of this box and flags validation.
		acceptAnyButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateServerAuthControls(false);
			}
		});
		
		promptButton = new Button(group, SWT.CHECK);
		promptButton.setText("&Prompt for acceptance of Server certificate");
		promptButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				SSLSettingsComposite.this.sslProps.setServerAuthenticationCallback(promptButton.getSelection());
				flagValidationRequired();
			}
		});
		// Setting a selection from code does not fire widgetSelected in SWT, so the initial state
		// does not flag validation.
		promptButton.setSelection(sslProps.getServerAuthenticationCallback());

		controlPanelButton = new Button(group, SWT.CHECK);
		controlPanelButton.setText("&Validate Server certificate with Java Control Panel");
		controlPanelButton.setSelection(sslProps.getServerAuthenticationDeploymentInfo());
		controlPanelButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				SSLSettingsComposite.this.sslProps.setServerAuthenticationDeploymentInfo(controlPanelButton.getSelection());
				flagValidationRequired();
			}
		});
		
		/*
		 * Server Certificates group.
		 * ==========================
		 */
		group = new Group(this, SWT.NONE);
		layout = new GridLayout(3, true);
		layout.marginHeight = layout.marginWidth = 10;
		layout.verticalSpacing = 10;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setText("Server Certificates");
		
		serverCertificateList = new org.eclipse.swt.widgets.List(group, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		serverCertificateList.setToolTipText("Double-click to view Certificate information");
		serverCertificateList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		serverCertificateList.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Remove is enabled only while a row is selected.
				removeServerCertButton.setEnabled(serverCertificateList.getSelectionCount() > 0);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// On double-click, the widget's selection index is used directly as an index into
				// serverCertificates, which works only because the two stay aligned.
				if (serverCertificateList.getSelectionIndex() >= 0) {
					X509Certificate cer = serverCertificates.get(serverCertificateList.getSelectionIndex());
					showCertificateInfo(cer, null,  SWT.OK | SWT.ICON_INFORMATION);
				}
			}
		});

		// If the stored certificates cannot be read, the failure is logged and the list starts
		// empty.
		X509Certificate[] certs = null;
		try {
			certs = sslProps.getServerAuthenticationCertificates();
		} catch (CertificateException ex) {
			ILog.SEVERE(SSLSettingsComposite.class, "Failed getting Server certificates", ex);
		}
		if (certs != null) {
			for (X509Certificate cer: certs) {
				serverCertificates.add(cer);
				// Each row shows the subject's distinguished name as a string.
				serverCertificateList.add(cer.getSubjectX500Principal().getName());
			}
		}
		
		newServerCertButton = new Button(group, SWT.NONE);
		newServerCertButton.setToolTipText("Adds a certificate file as Server certificate");
		newServerCertButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		newServerCertButton.setText("New...");
		newServerCertButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setText("Select Server Certificate");
				if (serverCertificatePath != null)
					dialog.setFilterPath(serverCertificatePath);
				dialog.setFilterExtensions(new String[] {
					"*.cer;*.der"
				});
				String path = dialog.open();
				if (path != null) {
					// Remembers the full chosen path. The next dialog opens with it as the filter
					// path.
					serverCertificatePath = path;
					X509Certificate cer = null;
					try {
						// The certificate is added only when the user answers Yes in the
						// information box. A load failure shows an error and leaves the list
						// unchanged.
						cer = CertificateHelper.loadCertificate(path);
						/*
						 * Show certificate information.
						 */
						if (showCertificateInfo(cer,  
								"Do you wish to add this certificate?", 
								SWT.YES | SWT.NO | SWT.ICON_QUESTION) != SWT.YES)
							return;
					} catch (CertificateException | IOException ex) {
						Activator.openError(getShell(), 
								"Certificate Error", 
								"Failed loading the certificate.", 
								ex);
						return;
					}
					if (cer != null) {
						/*
						 * Add the certificate.
						 */
						serverCertificates.add(cer);
						serverCertificateList.add(cer.getSubjectX500Principal().getName());
						flagValidationRequired();
					}
				}
			}
		});
		
		retrieveButton = new Button(group, SWT.NONE);
		retrieveButton.setToolTipText("Retrieves the Server certificate using an SSL connection");
		retrieveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		retrieveButton.setText(" Retrieve... ");
		retrieveButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Retrieval mode connects to the server and offers its certificate for the list
				// without saving the edited settings.
				startValidation(false);
			}
		});
		
		removeServerCertButton = new Button(group, SWT.NONE);
		removeServerCertButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		removeServerCertButton.setText("Remove");
		removeServerCertButton.setEnabled(false);
		removeServerCertButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes the same index from the widget and the backing list so they stay
				// aligned.
				int index = serverCertificateList.getSelectionIndex();
				if (index >= 0) {
					serverCertificateList.remove(index);
					serverCertificates.remove(index);
					flagValidationRequired();
					removeServerCertButton.setEnabled(serverCertificateList.getSelectionCount() > 0);
				}
			}
		});
		
		// The box is checked when server authentication is off. Passing true only sets widget
		// enablement, without writing properties or flagging validation.
		acceptAnyButton.setSelection(!sslProps.getServerAuthentication());
		updateServerAuthControls(true);
		
		/*
		 * Client Authentication group.
		 * ============================
		 */
		group = new Group(this, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		group.setText("Client Authentication");
		layout = new GridLayout(2, false);
		layout.marginHeight = layout.marginWidth = 10;
		layout.verticalSpacing = 10;
		group.setLayout(layout);
		
		useClientCertButton = new Button(group, SWT.CHECK);
		useClientCertButton.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		useClientCertButton.setText("Use Client certificates in the Java Control Panel");
		
		clientCertificateLabel = new Label(group, SWT.NONE);
		GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gridData.verticalIndent = 5;
		clientCertificateLabel.setLayoutData(gridData);
		clientCertificateLabel.setText("&Client certificate:  ");
		
		// Wraps the read-only description text. A fixed default width makes long descriptions wrap
		// instead of widening the dialog.
		Composite textParent = new Composite(group, SWT.NONE) {
			
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				//
				// This is to prevent the text below from influencing the Pack for the group.
				//
				if (wHint < 0)
					wHint = 420;
				return super.computeSize(wHint, hHint, changed);
			}
		};
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.verticalIndent = 5;
		// Matches the 420 default used in computeSize above, so the layout hint and the computed
		// size agree.
		gridData.widthHint = 420;
		textParent.setLayoutData(gridData);
		textParent.setLayout(new FillLayout());
		clientCertificateText = new IZ_Text(textParent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		// With the panel's background, the disabled read-only text reads like a label.
		clientCertificateText.setBackground(getBackground());
		clientCertificateText.setEnabled(false);

		// An empty label fills the first grid column, so the button row below lines up under the
		// description text.
		clientCertificateLabel = new Label(group, SWT.NONE);
		
		Composite c = new Composite(group, SWT.NONE);
		c.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		layout = new GridLayout(2, true);
		layout.marginHeight = layout.marginWidth = 0;
		c.setLayout(layout);
		
		newClientCertButton = new Button(c, SWT.NONE);
		newClientCertButton.setText("New...");
		newClientCertButton.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, false, false));
		// Opens the identity file picker and, if needed, the password prompt.
		newClientCertButton.addListener(SWT.Selection, event -> addClientCertificate());

		removeClientCertButton = new Button(c, SWT.NONE);
		removeClientCertButton.setText("   Remove   ");
		removeClientCertButton.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, false, false));
		removeClientCertButton.addListener(SWT.Selection, event -> {
			/*
			 * Remove identity.
			 */
			try {
				// A null path clears the stored identity. Any exception from this call is rethrown
				// as an InternalError instead of being shown to the user.
				sslProps.setClientCertificate(null, null, false);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new InternalError("Shouldn't be", ex);
			}
			
			refreshClientCertificate();
			// The description text changes length, so the shell is packed again to fit it.
			getShell().pack();
			flagValidationRequired();
		});
		
		refreshClientCertificate();

	}
	
	/**
	 * Shows the stored identity description, or a hint when none is set. Exactly one of New and
	 * Remove is enabled at a time, so only one identity can be held.
	 */
	private void refreshClientCertificate() {
		String desc = sslProps.getClientCertificateDescription();
		if (desc != null) {
			/*
			 * Enable Remove button.
			 */
			clientCertificateText.setText(desc);
			clientCertificateText.setEnabled(true);
			newClientCertButton.setEnabled(false);
			removeClientCertButton.setEnabled(true);
		} else {
			/*
			 * Enable New button.
			 */
			clientCertificateText.setText("Press \"New\" to set the Client certificate.");
			clientCertificateText.setEnabled(false);
			newClientCertButton.setEnabled(true);
			removeClientCertButton.setEnabled(false);
		}
	}
	
	/**
	 * Enables the server-certificate controls only while "Accept any" is unchecked. Remove also
	 * needs a selected row. With start true, as in the constructor, only widget states change.
	 * Otherwise the choice is written to sslProps and validation is flagged.
	 */
	private void updateServerAuthControls(boolean start) {
		boolean enabled = !acceptAnyButton.getSelection();
		
		controlPanelButton.setEnabled(enabled);
		promptButton.setEnabled(enabled);
		serverCertificateList.setEnabled(enabled);
		newServerCertButton.setEnabled(enabled);
		retrieveButton.setEnabled(enabled);
		removeServerCertButton.setEnabled(enabled && serverCertificateList.getSelectionCount() > 0);

		if (!start) {
			sslProps.setServerAuthentication(enabled);
			flagValidationRequired();
		}
	}
	
	/**
	 * Flags that SSL settings changes needs to be validated by the connection test.
	 */
	public void flagValidationRequired() {
		// Tells the owner to refresh, so it can read isValidationRequired and the validation
		// message again.
		validationRequired = true;
		owner.onStatusUpdate();
	}
	
	/**
	 * @return whether SSL settings changes needs to be validated.
	 */
	public boolean isValidationRequired() {
		return validationRequired;
	}
	
	/**
	 * Returns the validation message.
	 * 
	 * @return the validation message or <code>null</code>.
	 */
	public String getValidationMessage() {
		// Read-and-clear: a second call returns null until another attempt sets a message.
		String message = validationMessage;
		validationMessage = null;
		return message;
	}
	
	/**
	 * Builds a text from the subject, issuer and validity dates and shows it in a message box with
	 * the given style. It returns the box's result, such as SWT.YES, which the New handler uses to
	 * decide whether to add the certificate.
	 */
	private int showCertificateInfo(X509Certificate cer, String messAppendix, int style) {
		String mess = 
			"Subject name:\n" + 
			ControlPanel.getDescription(cer.getSubjectX500Principal()) + "\n\n" +
			"Issued by:\n" +
			ControlPanel.getDescription(cer.getIssuerX500Principal()) + "\n\n" +
			"Valid from: " + cer.getNotBefore() + "\n" +
			"Until: " + cer.getNotAfter() + ".";
		try {
			// If this check throws, the dates choose the warning. For example, when notBefore is
			// tomorrow, the first test matches and the text becomes "Warning: the certificate is
			// not yet valid!". When notAfter is yesterday, it becomes "has expired".
			cer.checkValidity();
		} catch (Exception ex) {
			String error;
			Date now = new Date();
			if (!cer.getNotBefore().before(now))
				error = "is not yet valid";
			else if (!cer.getNotAfter().after(now))
				error = "has expired";
			else
				error = "is not valid";
			mess += "\n\nWarning: the certificate " + error + "!";
		}
		// The optional question goes last, after any validity warning.
		if (messAppendix != null)
			mess += "\n\n" + messAppendix;
		return Activator.messageBox(getShell(), 
				"Certificate Information", 
				mess + "\n", 
				style);
	}
	
	/**
	 * Returns the wizard validator.
	 * 
	 * @return the validator.
	 */
	public IWizardValidator getValidator() {
		return validator;
	}
	
	/**
	 * When validate is true, the edited certificate list is pushed into sslProps and the engine is
	 * built from the live properties. When it is false, the engine is built from a clone of the
	 * socket properties with newly created secure properties, not the ones being edited. Both
	 * paths then open a SocketComm and hand a blocking wait to the owner.
	 */
	private void startValidation(boolean validate) {
		this.validating = validate;
		if (validating) {
			/*
			 * Set the updated server certificates to communication properties.
			 */
			X509Certificate[] certs = null;
			// An empty list is passed as null rather than as an empty array.
			if (!serverCertificates.isEmpty()) {
				certs = new X509Certificate[serverCertificates.size()];
				certs = serverCertificates.toArray(certs);
			}
			try {
				sslProps.setServerAuthenticationCertificates(certs);
			} catch (CertificateException | PropException ex) {
				ILog.SEVERE(SSLSettingsComposite.class, "Failed setServerAuthenticationCertificates", ex);
				Activator.openError(getShell(), 
						"Server Certificates", 
						"Failed setting the Server Certificates.", 
						ex);
			}
			// Runs even when storing the certificates above failed and an error was shown.
			SSLCommProps.resetServerCertificates();
		}
		// Clears any certificate left from an earlier attempt so it cannot be reported again.
		retrievedCertificate = null;
		SocketCommProps sp = socketProps;
		SSLEngine sslEngine;
		Worker workerToRunCallbackOn;
		try {
			if (!validating) {
				/*
				 * Work off a clone of the SocketCommProps to leave the master intact. 
				 */
				sp = sp.clone();
				sp.setSecureProps(null);
				sp.createSecureProps();
			}
			SSLCommProps localSslProps = sp.getSecureProps();
			// The callback is removed from sslProps in onSocketCommDone once the outcome is
			// reported.
			localSslProps.setCallback(certificateUi);
			sslEngine = localSslProps.createClientSSLEngine("Retrieve Server Certificate");
			
			// Listener callbacks for the connection run on this worker.
			workerToRunCallbackOn = Activator.getWorker();
		} catch (PropException | UnrecoverableKeyException | KeyManagementException 
				| NoSuchAlgorithmException | CertificateException | KeyStoreException 
				| NoSuchProviderException | IOException ex) {
			// If engine creation fails, no connection is opened and done and socketComm keep their
			// previous values.
			Activator.openError(getShell(), 
					"SSL Engine Error", 
					"Failed creation of the SSL engine.", 
					ex);
			return;
		}
		/*
		 * Create the local SocketComm with the SSL engine.
		 */
		socketComm = new SocketComm(sp, workerToRunCallbackOn, commListener, sslEngine);
		// Reset after socketComm is set, so the first completion of this attempt is the one that
		// counts.
		done = false;
		validationMessage = null;
		/*
		 * Start validation or retrieval of Server certificate.
		 */
		owner.onPerformValidation(progressMonitor -> {
			progressMonitor.beginTask(validating ? "Validating SSL Settings" : "Retrieving Server Certificate", 1);
			try {
				socketComm.open();
				for (;;) {
					// Reads the field into a local copy because onSocketCommDone may clear it from
					// another thread at any moment.
					SocketCommNIO comm = socketComm;
					if (comm == null)
						break;
					synchronized (comm) {
						// The closed test and the wait share the monitor that onSocketCommDone
						// holds while it closes and notifies, so a close cannot slip in between
						// the test and the wait and leave this thread waiting forever.
						if (comm.isClosed())
							break;
						comm.wait();
					}
				}
			} catch (Throwable th) {
				onSocketCommDone(th);
			} finally {
				progressMonitor.done();
			}
		});
	}
	
	private void cancelOperation() {
		// Reported like any failure. For example, a cancelled validation yields "Failed connection
		// to host: Validation of SSL settings aborted."
		onSocketCommDone(new Exception(validating ?
				"Validation of SSL settings aborted." :
				"Retrieval of Server certificate operation aborted."));
	}
	
	/**
	 * Called on completion of the SocketComm instance to establish SSL connection.
	 * 
	 * @param t <code>null</code> if SSL handshake succeeded, exception cause if failed.
	 */
	public void onSocketCommDone(Throwable t) {
		// A later call for the same attempt, such as the closed event after an error, returns here
		// without effect.
		if (done)
			return;
		done = true;
		//
		// Close the local SocketComm instance and get retrieved X509 Server certificate if available.
		//
		if (t instanceof SSLHandshakeException)
			validationMessage = "Failed SSL handshake, the Server is not accepted or Server did not accept the Client Certificate: " + t.getMessage();
		else if (t != null) {
			String message = t.getMessage();
			// The message is built from the cause. A null message gives "Failed connection to
			// host.", and "refused" gives "Failed connection to host: refused".
			validationMessage = "Failed connection to host";
			if (message == null)
				validationMessage += '.';
			else
				validationMessage += ": " + message;
		}
		SocketCommNIO comm = socketComm;
		// Clearing the field lets the waiting task see null and stop.
		socketComm = null;
		if (comm != null) {
			try {
				// The first entry of the peer chain is the server's own certificate. If no peer
				// was verified, the exception leaves retrievedCertificate null.
				Certificate[] certs = comm.getSSLCommLayer().getSession().getPeerCertificates();
				Certificate cer = certs[0];
				if (cer instanceof X509Certificate)
					retrievedCertificate = (X509Certificate) cer;
			} catch (SSLPeerUnverifiedException ex) {
				// No verified peer certificate available. Ignore.
			}
			/*
			 * Close the socket and wake up any thread waiting for it to close.
			 */
			synchronized (comm) {
				// Closing and notifying under the monitor pairs with the check-then-wait in the
				// task, which is woken here.
				comm.close(true);
				comm.notifyAll();
			}
		}
		//
		// Notify everyone of the outcome.
		//
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			if (validating) {
				// Validation stays required exactly when this run failed. The owner then reads the
				// message through getValidationMessage.
				validationRequired = (validationMessage != null);
				owner.onStatusUpdate();
			} else {
				// A connection that succeeded but gave no X.509 certificate still counts as a
				// failure. The box then shows "Reason: No X.509 Server certificate found."
				if (validationMessage == null && retrievedCertificate == null)
					validationMessage = "No X.509 Server certificate found";
				if (validationMessage != null) {
					Activator.messageBox(getShell(), 
							"Retrieve Server Certificate", 
							"Failed retrieving the Server Certificate.\n\n" +
								"Reason: " + validationMessage + ".", 
							SWT.OK | SWT.ICON_ERROR);
				} else {
					// Certificate equality compares the encoded forms, so the same server
					// certificate is never listed twice.
					if (serverCertificates.contains(retrievedCertificate)) {
						Activator.messageBox(getShell(), 
								"Retrieve Server Certificate", 
								"The retrieved Server Certificate is already in the list.", 
								SWT.OK | SWT.ICON_INFORMATION);
					} else {
						/*
						 * Add the certificate.
						 */
						serverCertificates.add(retrievedCertificate);
						serverCertificateList.add(retrievedCertificate.getSubjectX500Principal().getName());
						flagValidationRequired();
					}
					retrievedCertificate = null;
				}
				// Cleared so that a retrieval message is not later returned by
				// getValidationMessage as a validation result.
				validationMessage = null;
			}
			sslProps.setCallback(null);
		});
	}
	
	/**
	 * The first attempt uses a null password, so the prompt appears only if loading fails with a
	 * bad-key error. Each later attempt uses the password and save flag from the last prompt, and
	 * the prompt text switches to the "Invalid password" wording. Cancelling the prompt returns
	 * with nothing changed, and any other failure shows an error and stops.
	 */
	private void addClientCertificate() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Select Client Certificate Identity");
		if (clientCertificatePath != null)
			dialog.setFilterPath(clientCertificatePath);
		dialog.setFilterExtensions(new String[] { "*.p12", "*.pfx" });
		String path = dialog.open();
		if (path != null) {
			char[] password = null;
			boolean save = false;
			clientCertificatePath = path;
			String title = "Client Certificate Password";
			String mess = "Enter the password for the Client Certificate.";
			for (;;) {
				try {
					sslProps.setClientCertificate(path, password, save);
					break;
				} catch (UnrecoverableKeyException ex) {
					// User will reenter the password.
				} catch (IOException ex) {
					// An UnrecoverableKeyException may come as the cause of an IOException.
					if (ex.getCause() instanceof UnrecoverableKeyException)
						; // User will reenter the password.
					else {
						Activator.openError(getShell(), 
								"Certificate Error", 
								"Failed loading the certificate identity.", 
								ex);
						return;
					}
				} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | PropException ex) {
					Activator.openError(getShell(),
							"Certificate Error",
							"Failed loading the certificate identity.",
							ex);
					return;
				}
				PasswordDialog passwordDialog = new PasswordDialog(getShell(), title, mess, true);
				password = passwordDialog.promptPassword();
				if (password == null)
					return;
				save = passwordDialog.isSavePassword();
				mess = "Invalid password, reenter the Client Certificate password.";
			}

			// Reached only after setClientCertificate succeeds. The description, shell size and
			// validation flag are then refreshed, as the Remove handler does.
			refreshClientCertificate();
			getShell().pack();
			flagValidationRequired();
		}
	}
}
