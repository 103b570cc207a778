/*
 * Provides a preference page for a Derby network database server, where the user edits the
 * database directory, bind address, port and the start and stop boxes, and can start, stop or
 * probe the server. init reads the values from the plug-in's preference store, createContents
 * builds the controls with their validators, and performOk writes the address, port and boxes
 * back. The directory is never stored and is only passed to the server at start. A listener
 * registered with DerbyImpl calls refreshState on each state change to update the state label, the
 * action button and the error message, and it is removed when the panel is disposed.
 */
package com.zaltenex;

import com.zaltenex.validator.ControlValidator;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DerbyImpl;

import java.io.File;

import org.apache.commons.validator.routines.DomainValidator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <p>Preference page for internal database.</p>
 */
public class InternalDatabasePreferencePage extends PreferencePage implements IValidationMessage, IWorkbenchPreferencePage {

	/**
	 * Built with this page as the receiver, so validation results come back through onValidate.
	 */
	private final ValidatorManager validators;
	
	/**
	 * The true flag makes the validator accept local names such as "localhost".
	 */
	private final DomainValidator domainValidator = DomainValidator.getInstance(true);
	
	private final ApplicationUI appUi = ApplicationUI.getInstance();
	
	private final File jdbcDriversDir = Activator.getJDBCDriversDir();
	
	public InternalDatabasePreferencePage() {
		validators = new ValidatorManager(this);
	}
	
	private IPreferenceStore preferenceStore;

	private DBServerState serverState;
	
	/**
	 * Set inside the BusyIndicator lambdas, which cannot assign a local variable. It is cleared
	 * before each action so an earlier error is not reported again.
	 */
	private Throwable failure;
	
	private Label stateLabel;
	
	private Text addressText;
	
	private Spinner portSpinner;
	
	private Text directoryText;
	
	private Button startOnLaunchButton;
	
	private Button stopOnExitButton;
	
	private Button actionButton;
	
	/**
	 * Comes from the activator rather than the store, and performOk does not write it back.
	 */
	private String directoryCandidate;
	
	private String bindAddress;
	
	private int port;
	
	private boolean autoStart;
	
	private boolean autoStop;
	
	/**
	 * True for STARTED, CONNECTABLE and STARTING, and chooses whether the action button stops or
	 * starts the server.
	 */
	private boolean serverRunning;
	
	/**
	 * Uses the same keys that performOk writes. createContents reads these fields, so it depends
	 * on this having run first.
	 */
	@Override
	public void init(IWorkbench workbench) {
		Activator activator = Activator.getInstance();
		// Store of the plug-in's settings
		preferenceStore = activator.getPreferenceStore();
		setPreferenceStore(preferenceStore);
		// Init data from preference store
		directoryCandidate = activator.getDatabaseDirectoryCandidate().getPath();
		bindAddress = preferenceStore.getString("db_address");
		port = preferenceStore.getInt("db_port");
		autoStart = preferenceStore.getBoolean("db_autostart");
		autoStop = preferenceStore.getBoolean("db_autostop");
	}
	
	@Override
	protected Control createContents(Composite parent) {
		
		final int gridIndent = appUi.s10();
		// Integer division rounds down, so an indent of 11 gives a spacing of 5.
		final int gridSpacing = gridIndent / 2;
		
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = gridIndent;
		layout.verticalSpacing = gridSpacing;

		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(layout);

		GridData gd;
		
		// Title
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = appUi.cx(250);
		Label titleLabel = new Label(panel, SWT.WRAP);
		titleLabel.setLayoutData(gd);
		titleLabel.setText("Derby Network Database Server settings for IIZI.");

		gd = new GridData(SWT.LEFT, SWT.LEFT, false, false);
		gd.verticalIndent = gridIndent;
		Label label = new Label(panel, SWT.NONE);
		label.setLayoutData(gd);
		label.setText("&Directory:");
		label.setToolTipText("Root directory for databases");

		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = gridIndent;
		directoryText = new Text(panel, SWT.SINGLE | SWT.BORDER);
		directoryText.setLayoutData(gd);
		directoryText.setText(directoryCandidate);
		directoryText.setToolTipText("The root directory where Derby databases will be created");
		// Empty text fails without a message. toPath throws for a path the file system cannot
		// represent, which turns into a warning and a failed check.
		validators.newValidator(directoryText, "Database directory", true).setValidatorCallback((validator, text) -> {
			if (text.isEmpty()) {
				return false;
			}
			try {
				new File(text).toPath();
				return true;
			} catch (Exception x) {
				validator.setWarningMessage("Database directory is not valid: " + x.getMessage());
			}
			return false;
		});
		
		gd = new GridData(SWT.LEFT, SWT.LEFT, false, false);
		label = new Label(panel, SWT.NONE);
		label.setLayoutData(gd);
		label.setText("&Address:");
		label.setToolTipText("Bind Address, default \"localhost\"");

		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		addressText = new Text(panel, SWT.SINGLE | SWT.BORDER);
		addressText.setLayoutData(gd);
		addressText.setText(bindAddress);
		addressText.setToolTipText(
			"There is real need to set the bind address as only\n"
			+ "\"local\" or \"loopback\" addresses are used,\n"
			+ "default is \"localhost\"."
		);
		ControlValidator addressValidator = validators.newValidator(addressText, "Bind address:", false);
		addressValidator.setType(36);
		// Always returns true, so an empty address passes and a bad one only adds a warning,
		// without making the page invalid.
		addressValidator.setValidatorCallback((validator, text) -> {
			if (! text.isEmpty()) {
				if (! domainValidator.isValid(text)) {
					validator.setWarningMessage("Not a valid address or host name");
				}
			}
			return true;
		});

		String tooltip =
			"Specifies the port number between 1 and 65535, "
			+ "default is 1527";
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		label = new Label(panel, SWT.NONE);
		label.setLayoutData(gd);
		label.setText("&Port:");
		label.setToolTipText(tooltip);

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		portSpinner = new Spinner(panel, SWT.BORDER);
		portSpinner.setLayoutData(gd);
		portSpinner.setToolTipText(tooltip);
		// The allowed range is 1 to 65535 and the starting value is the stored port. Apart from
		// performDefaults, nothing else on this page sets the spinner's value.
		validators.newValidator(portSpinner, "Port number", 1, 65535, port, 5);

		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.verticalIndent = gridIndent;
		Label separator = new Label(panel, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(gd);

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.verticalIndent = gridSpacing;
		gd.horizontalIndent = gridSpacing;
		startOnLaunchButton = new Button(panel, SWT.CHECK);
		startOnLaunchButton.setLayoutData(gd);
		startOnLaunchButton.setText("&Start server when zalteNex starts");
		startOnLaunchButton.setSelection(autoStart);

		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd.horizontalIndent = gridSpacing;
		stopOnExitButton = new Button(panel, SWT.CHECK);
		stopOnExitButton.setLayoutData(gd);
		stopOnExitButton.setText("St&op server when zalteNex stops");
		stopOnExitButton.setSelection(autoStop);

		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.verticalIndent = gridSpacing;
		separator = new Label(panel, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.verticalIndent = gridSpacing;
		label = new Label(panel, SWT.NONE);
		label.setLayoutData(gd);
		label.setText("State:");

		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = gridSpacing;
		stateLabel = new Label(panel, SWT.NONE);
		stateLabel.setLayoutData(gd);
		
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = gridSpacing;
		Link link = new Link(panel, SWT.NONE);
		link.setLayoutData(gd);
		link.setToolTipText("Click here to check if database server is connectable");
		link.setText("<a href=\"p\">A&ction</a>:");
		link.addListener(SWT.Selection, event -> checkConnection());
		
		int buttonWidth = appUi.cx(80);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = gridSpacing;
		gd.widthHint = buttonWidth;
		actionButton = new Button(panel, SWT.PUSH);
		actionButton.setLayoutData(gd);
		actionButton.addListener(SWT.Selection, event -> toggleServer());
		
		// Start listening state changes
		Runnable listener = () -> refreshState();
		// Calling refreshState right away gives the label and button their first text before any
		// state change arrives.
		DerbyImpl.addServerStateListener(listener);
		refreshState();
		
		// Stop the listener when this panel is disposed
		panel.addListener(SWT.Dispose, event -> DerbyImpl.removeServerStateListener(listener));
		
		return panel;
	}
	
	/**
	 * Maps the current DerbyImpl state to a label text and flags. "%i" is a plain placeholder,
	 * replaced below with the server's own port rather than the spinner's. For example, STARTING
	 * on port 1527 gives "Starting on port 1527", with the button reading "Stop" and disabled.
	 * Returns the text so the error dialogs can include it.
	 */
	private String refreshState() {
		boolean running = false;
		boolean starting = false;
		boolean stopping = false;
		boolean failed = false;
		String s;
		serverState = DerbyImpl.getServerState();
		switch (serverState) {
		case STARTED:
			s = "Started on port %i";
			running = true;
			break;
		case STOPPED:
			s = "Stopped on port %i";
			break;
		case STARTING:
			s = "Starting on port %i";
			starting = true;
			break;
		case STOPPING:
			s = "Stopping on port %i";
			stopping = true;
			break;
		case START_FAILED:
			s = "Failed starting on port %i";
			failed = true;
			break;
		case CONNECTABLE:
			// The two connection states show the spinner's port, since checkConnection probes that
			// port.
			s = "Connectable to port " + portSpinner.getSelection();
			running = true;
			break;
		case CONNECTION_FAILED:
			s = "Connection failed to port " + portSpinner.getSelection();
			break;
		case INVALID_HOST:
			s = "Invalid host";
			break;
		default:
			s = "Unknown state";
			failed = true;
			break;
		}
		boolean valid = validators.validate();
		serverRunning = running || starting;
		actionButton.setText(serverRunning ? "Stop" : "Start");
		actionButton.setEnabled(valid && ! (starting || stopping));
		s = s.replace("%i", Integer.toString(DerbyImpl.getServerPort()));
		stateLabel.setText(s);
		stateLabel.setToolTipText(s);
		// The error message is only touched when the fields are valid, so a validator's message is
		// not replaced. START_FAILED and unknown states show their text as the error, and the
		// other states clear it.
		if (valid) {
			setErrorMessage(failed ? s : null);
		}
		return s;
	}

	@Override
	protected void performDefaults() {
		// Only the port and address are reset; the directory and both boxes keep their current
		// values.
		portSpinner.setSelection(1527);
		addressText.setText("localhost");
	}

	@Override
	protected void performApply() {
		// Shares performOk's check, so an apply with invalid fields writes nothing.
		performOk();
	}
	
	/**
	 * When the fields are valid, writes the address, the port and both boxes to the preference
	 * store, where init reads them and the plug-in's start and stop take the boxes from.
	 */
	@Override
	public boolean performOk() {
		// Returning false refuses the OK and leaves the store unchanged.
		if (! validators.isValidAndComplete()) {
			return false;
		}
		preferenceStore.setValue("db_address", addressText.getText());
		preferenceStore.setValue("db_port", portSpinner.getSelection());
		preferenceStore.setValue("db_autostart", startOnLaunchButton.getSelection());
		preferenceStore.setValue("db_autostop", stopOnExitButton.getSelection());
		return true;
	}
	
	@Override
	public boolean performCancel() {
		// Nothing is written before OK or Apply, so there is nothing to roll back. A server
		// already started or stopped from this page stays that way.
		return true;
	}

	@Override
	public void onValidate(boolean valid) {
		setValid(valid);
		// The action button follows every validation, so Start is never offered for a refused port.
		if (actionButton != null) {
			// actionButton is created after the validators in createContents, so it can still be
			// null here.
			actionButton.setEnabled(valid && serverState != DBServerState.STARTING && serverState != DBServerState.STOPPING);
		}
	}

	private void toggleServer() {
		// Guards against acting while the fields are invalid or the server is starting or
		// stopping.
		if (! actionButton.isEnabled()) {
			return;
		}
		if (serverRunning) {
			failure = null;
			BusyIndicator.showWhile(getShell().getDisplay(), () -> {
				try {
					serverState = DerbyImpl.stopServer(jdbcDriversDir);
				} catch (Throwable x) {
					failure = x;
				}
			});
			if (failure != null) {
				Activator.openError(getShell(), "Stop Database Server", "Failed stopping database server.",
						failure);
			} else if (serverState != DBServerState.STOPPED) {
				// Only a STOPPED result counts as success. Any other state is shown using the text
				// refreshState builds.
				Activator.openError(getShell(), "Stop Database Server",
						"Failed stopping database server: " + refreshState());
			}
		} else {
			// Takes the directory and port from the controls, so unsaved edits are used. Reading
			// them here also gives the lambda effectively final values.
			File dir = new File(directoryText.getText());
			int port = portSpinner.getSelection();
			failure = null;
			BusyIndicator.showWhile(getShell().getDisplay(), () -> {
				try {
					serverState = DerbyImpl.startServer(jdbcDriversDir, dir, port);
				} catch (Throwable x) {
					failure = x;
				}
			});
			if (failure != null) {
				Activator.openError(getShell(), "Start Database Server", "Failed starting database server.",
						failure);
			} else if (serverState != DBServerState.STARTED) {
				Activator.openError(getShell(), "Start Database Server",
						"Failed starting database server: " + refreshState());
			}
		}
	}

	private void checkConnection() {
		int port = portSpinner.getSelection();
		failure = null;
		BusyIndicator.showWhile(getShell().getDisplay(), () -> {
			try {
				// Probes localhost on the spinner's port; the address field is not used.
				serverState = DerbyImpl.isSocketConnectable("localhost", port, 10000, null);
			} catch (Throwable x) {
				failure = x;
			}
		});
		if (failure != null) {
			Activator.openError(getShell(), "Check Connection to Database Server",
					"Failed checking connection to database server.", failure);
		} else if (serverState != DBServerState.CONNECTABLE) {
			// Only CONNECTABLE counts as success. refreshState reads the state from DerbyImpl
			// again, so the dialog shows DerbyImpl's current state.
			Activator.openError(getShell(), "Check Connection to Database Server",
					"Failed checking connection to database server: " + refreshState());
		}
	}

}
