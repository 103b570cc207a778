/*
 * Runs the first-time setup flow in a JFace wizard dialog. show() checks the license on the UI
 * thread and opens the wizard only when that check asks for it; showSetup() opens it directly, and
 * cancelling then means logging off. The constructor starts a background thread that collects
 * hardware data, and isHardwareReady() waits on a shared lock until that thread signals. Page
 * order and the Finish button follow flags on the welcome, user and server pages. Finishing runs
 * on a worker thread under a feedback dialog: it writes the server config, registers the license,
 * then may create a module project.
 */
package com.zaltenex.setup;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.project.NewModuleProjectWizardStartup;
import com.zaltenex.project.NewModuleProjectWizardStartupPage1;
import com.zaltenex.project.NewModuleProjectWizardStartupPage2;
import com.zaltenex.server.NewServerConfigWizard;
import com.zaltenex.server.ServerConfigFile;
import com.zaltenex.server.config.EditorLetsEncryptDomain;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.server.launch.DevelServerLaunchConfigurationTab;
import com.zaltenex.swt.WizardDialog;
import com.zaltenex.webserver.Preference;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.license.HardwareIdentication;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ProfilePicture;
import com.galvedor.license.ValidateReply;
import com.galvedor.os.HardwareInfo;
import com.galvedor.prop.Atom;
import com.galvedor.security.GenerateKeystore;
import com.galvedor.swt.SWTHelper;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * {@link Wizard} presenting the first time user experience to the developer.
 *
 */
@SuppressWarnings("javadoc")
public class SetupWizard extends Wizard {
    public static final boolean DEBUG_ALWAYS_OK = SystemConfig.isDevelopmentMode;

    /**
     * Only gates the INFO trace logging in this class.
     */
    static final boolean devMode = SystemConfig.isDevelopmentMode;

    /**
     * Monitor shared by the hardware thread and isHardwareReady(); it hands over hardwareReady and
     * hardwareError between them.
     */
    private final Object lock = new Object();

    /**
     * Set to true exactly once by the hardware thread, whether collection succeeded or failed;
     * hardwareError then tells the two apart.
     */
    private boolean hardwareReady;
    private Throwable hardwareError;

    /** Flag indicating whether cancelling the wizard exits zalteNex; no server or module pages are shown then. */
    private boolean exitOnCancel;

    final IDesignerLicenseSystem licenseSystem;

    /**
     * Assigned by openWizard after create() and before open(), so it is null while pages are
     * built; refreshButtons checks for that.
     */
    WizardDialog dialog;
    /**
     * Read by openWizard after the dialog closes to tell success from cancel. It is set on the
     * worker thread once the server config succeeds and reset if project creation fails.
     */
    private boolean finished;

    /**
     * Written by the hardware thread; not ready until isHardwareReady() returns true.
     */
    Map<String, String> hardwareProperties;
    /**
     * Keyed by the HardwareIdentication constant name; each put is made under this map's own
     * monitor because the hardware thread fills it.
     */
    final Map<String, String> hardwareIdentifications = new HashMap<>();

    final ApplicationUI appUi = ApplicationUI.getInstance();
    /**
     * Scaled width handed to both module pages.
     */
    final int pageWidth = appUi.cx(700);

    ImageDescriptor serverConfigImage;
    ImageDescriptor newUserImage;
    ImageDescriptor languagesImage;
    ImageDescriptor newModuleImage;

    WelcomePage startPage;
    SignupSigninPage userPage;
    AdminUserPage serverPage;
    NewModuleProjectWizardStartupPage1 modulePage1;
    NewModuleProjectWizardStartupPage2 modulePage2;

    /**
     * Non-null only while registerLicense is running, so cancelRegistration can abort a
     * registration in progress.
     */
    LicenseRegistration registration;

    /**
     * The three fields below track at most one progress indicator and the control it sits beside.
     */
    private ProgressIndicator progressIndicator;
    private Control progressControl;
    private Listener progressListener;
    /**
     * Hides the progress when either the indicator or the tracked control is disposed.
     */
    private final Listener controlListener = ev -> hideProgress();

    private final int progressGap = appUi.s10();
    /**
     * Indicator is half a property row high and three times as wide, e.g. a row of 24 gives 12 by
     * 36 pixels.
     */
    private final int progressHeight = appUi.cyProperty() / 2;
    private final int progressWidth = 3 * progressHeight;

    /**
     * Wraps the check and wizard in preOpen/preClose, with preClose in a finally block. It returns
     * the collected message, which stays empty when no display is available or nothing needs
     * reporting.
     */
    @SuppressWarnings("boxing")
	public static String show(final IDesignerLicenseSystem licenseSystem) {
        final StringBuilder message = new StringBuilder();
        licenseSystem.preOpen();
        try {
	        Display display = PlatformUI.getWorkbench().getDisplay();
	        if (display != null && !display.isDisposed()) {
	        	// syncExec blocks until the lambda ends, so message is complete before it is
	        	// returned.
	        	display.syncExec( () -> {
	        		if(devMode){
	        			ILog.INFO(SetupWizard.class, "> syncExec checkLicense");
	        		}
	                Shell shell = Activator.getSomeShell();
	                if (checkLicense(shell, licenseSystem, message)) {
	                    if(devMode){
	        	            ILog.INFO(SetupWizard.class, "> showWizard");
	                    }
	
	                    openWizard(shell, licenseSystem, message, false);
	
	                    if(devMode){
	        	            ILog.INFO(SetupWizard.class, "< showWizard");
	                    }
	                }
	        		if(devMode){
        	            ILog.INFO(SetupWizard.class, "< syncExec checkLicense");
	        		}
	        	});
	        }
        } finally {
            licenseSystem.preClose();
        }

        return message.toString();
    }

    /**
     * Static and volatile, so it is shared across calls and threads; it holds whether the last
     * reply seen was VALIDATING.
     */
    private static volatile boolean validating;

    /**
     * Returns true when the setup wizard must be opened. It loops on validate() and decides by the
     * reply: uninitialised, missing, unregistered or broken licenses (and a null reply) return
     * true. A valid license with no developer ID asks the user. Other replies return false, some
     * after clearing message. The feedback is always disposed.
     */
    private static boolean checkLicense(final Shell shell, final IDesignerLicenseSystem licenseSystem, final StringBuilder message) {
        // The feedback object reports to the user on this shell while validate() runs; it starts
        // as NOT_INITIALIZED.
        final UIFeedBack<ValidateReply> back = new UIFeedBack<>(shell, ValidateReply.NOT_INITIALIZED);
        licenseSystem.assignFeedBack(back);
        try {
            for (;;) {
                // After a VALIDATING reply the flag is set and the continue below comes back here,
                // so the method returns false and no wizard opens while validation is in progress.
                if (validating) {
                    return false;
                }

                ValidateReply rc = licenseSystem.validate();
                // A null reply is treated like BROKEN, so the wizard opens.
                if (rc == null) {
                    ILog.SEVERE(SetupWizard.class, "License System validation returned invalid reply, " +
                                                   "assuming BROKEN installation");
                    return true;
                }

                // restart holds whether the flag was already set before this reply; the pause
                // below depends on it.
                boolean restart = validating;
                validating = (rc == ValidateReply.VALIDATING);
                switch (rc) {
                    case VALIDATING:
                        if (restart) {
                            ILog.INFO(SetupWizard.class, rc.description);
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                            }
                        }
                        continue;
                    case NOT_INITIALIZED:
                    case LICENSEE_MISSING:
                    case NOT_REGISTERED:
                    case BROKEN:
                    	return true;
                    // returns !askRegister, so declining registration skips the wizard and
                    // accepting opens it.
                    case VALID:
                        if (licenseSystem.getAppDeveloperID() == null) {
                            return !askRegister(shell, licenseSystem, message);
                        }
                        break;
                    // These cases clear message and reach the break after the switch, which ends
                    // the loop and returns false.
                    case ACTIVATION_PERIOD_EXHAUSTED:
                        message.setLength(0);
                        break;
                    // Returns false at once and leaves message as it is.
                    case VALID_TRIAL:
                        return false;
                    case TRAIL_EXPIRED:
                        message.setLength(0);
                        break;
                    case VALID_ACTIVATION_REQUIRED:
                        handleBrokenLicense(shell, licenseSystem, message);
                        message.setLength(0);
                        break;
                    // Validates again right away with no pause.
                    case BEFORE_VALIDITY_PERIOD:
                    case AFTER_VALIDITY_PERIOD:
                        continue;
                }
                break;
            }
        } finally {
            back.dispose();
        }
        return false;
    }

    /**
     * Returns true when the user declines, either by answering No or by closing the question; it
     * returns false when they accept.
     */
    private static boolean askRegister(final Shell shell, final IDesignerLicenseSystem licenseSystem, final StringBuilder message) {
        boolean answerNo = !MessageDialog.openQuestion(shell, "Register Installation",
                                                      "Your installation is not registered.\n\n" +
                                                        "If you register now, you will either:\n\n" +
                                                        " - get a new IIZI Developer ID,\n" +
                                                        " - retrieve your existing IIZI Developer ID from your email address, or\n" +
                                                        " - get the IIZI Developer Group ID you are a " +
                                                        "part of.\n\n" +
                                                        "\"Do you wish to do this now?");
        if (answerNo) {
            if(devMode){
                ILog.INFO(SetupWizard.class, "Register later...");
            }
            return true;
        }
        return false;
    }

    private static boolean handleBrokenLicense(Shell shell,
                                               IDesignerLicenseSystem licenseSystem,
                                               StringBuilder message) {
        return true;
    }

    /**
     * Waits once on the lock until the hardware thread calls notifyAll. It returns true only if
     * collection finished without error. If the wait ends by interrupt before the flag is set,
     * hardwareReady is still false and the result is false.
     */
    boolean isHardwareReady() {
        synchronized (lock) {
            if (!hardwareReady) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            return hardwareReady && hardwareError == null;
        }
    }

    /**
     * Opens the wizard with exitOnCancel set. The result is null when setup finished, or
     * "*LOGOFF*" when it was cancelled. The hardware error note is not added in this mode.
     */
    static String showSetup(final Shell shell, final IDesignerLicenseSystem licenseSystem) {
        final StringBuilder error = new StringBuilder();
        openWizard(shell, licenseSystem, error, true);
        return (error.length() > 0) ? error.toString() : null;
    }

    /**
     * Builds the dialog, blocks in open() until it closes, then turns the outcome into text
     * appended to message.
     */
    private static void openWizard(final Shell shell,
                                   final IDesignerLicenseSystem licenseSystem,
                                   final StringBuilder message,
                                   final boolean exitOnCancel) {
        final SetupWizard setupWizard = new SetupWizard(licenseSystem, exitOnCancel);
        // PRIMARY_MODAL blocks only the parent shell; constrainShellSize is overridden to center
        // the dialog instead of applying the default size limits.
        final WizardDialog dlg = new WizardDialog(shell, setupWizard, false) {
            @Override
            public int getShellStyle() {
            	return  SWT.PRIMARY_MODAL |
                        SWT.BORDER |
                        SWT.CLOSE |
                        SWT.TITLE |
                        SWT.RESIZE;
            }

            @Override
            protected void constrainShellSize() {
                Activator.centerDialog(getShell());
            }
        };
        dlg.setBlockOnOpen(true);
        dlg.setHelpAvailable(false);
        // create() must come first because getShell() and the image, move support and dialog field
        // all need the shell it builds.
        dlg.create();
        dlg.getShell().setImage(ApplicationUI.getInstance().imageIizi);
        setupWizard.dialog = dlg;
        SWTHelper.enableDialogMove(dlg.getShell());
        dlg.open();
        // Success. A hardware failure is still reported when cancel does not exit, separated by a
        // newline from any earlier text.
        if (setupWizard.finished) {
            if (setupWizard.hardwareError != null && !exitOnCancel) {
                if (message.length() > 0) {
                    message.append('\n');
                }
                message.append("Failed retrieving hardware information, all IIZI functions will be disabled");
            }
            return;
        }
        // Cancelled: the marker tells the showSetup caller to log off, while the other mode
        // reports the disabled state.
        if (exitOnCancel) {
            message.append("*LOGOFF*");
        }
        else {
        	message.append("Registration was canceled, all IIZI functions will be disabled");
        }
    }

    @Override
	public void dispose() {
    	super.dispose();
	}

    /**
     * Called from finish() on the module page path. finished is set before close so openWizard
     * reports success.
     */
    private void closeWizard() {
        finished = true;
        dialog.close();
        this.dispose();
    }

    /**
     * Starts hardware collection at once so it can overlap with user input. It then loads the page
     * images and builds the pages; server-config, language and module resources exist only when
     * cancel does not exit.
     */
    private SetupWizard(final IDesignerLicenseSystem licenseSystem, final boolean exitOnCancel) {
        this.licenseSystem = licenseSystem;
        this.exitOnCancel = exitOnCancel;
        hardwareReady = false;
        hardwareError = null;
        // The lock block runs after the try/catch whatever happened, so a waiting
        // isHardwareReady() is always woken, even after a Throwable.
        VirtualThreads.getVirtualThreads().startThread( () -> {
        	try{
		        hardwareProperties = HardwareInfo.getInstance ().getProperties();
		        for ( HardwareIdentication hardwareIdentication : HardwareIdentication.values () ) {
		            synchronized ( hardwareIdentifications ) {
		                hardwareIdentifications.put (
		                        hardwareIdentication.name(),
		                        hardwareIdentication.getIdentification()
		                    );
		            }
		        }
        	} catch ( Throwable ex ) {
        		hardwareError = ex;
        		ILog.SEVERE("Failed getting hardware licensing information", ex);
        	}
            synchronized (lock) {
                hardwareReady = true;
                lock.notifyAll();
            }
        	}, "HardwareIdentifier",
        	3
        );

        final String title = "Getting Started with IIZI";
        this.setWindowTitle(title);
        final ImageRegistry imgReg = ImageRegistry.getInstance();
        final ImageDescriptor iiziImage = imgReg.get("large/iizi_run.png");

        newUserImage = imgReg.get("large/new_user.png");
        if (!exitOnCancel) {
            serverConfigImage = imgReg.get("large/server_config.png");
            languagesImage = imgReg.get("large/languages.png");
            newModuleImage = imgReg.get("large/new_iizi_module.png");
        }

        this.setDefaultPageImageDescriptor(iiziImage);

        startPage = new WelcomePage(this, title, iiziImage, exitOnCancel);
        userPage = new SignupSigninPage(this, newUserImage);
        serverPage = new AdminUserPage(this, exitOnCancel);

        if (!exitOnCancel) {
            // The page's callback finishes with project creation skipped and untracked, so a
            // successful setup closes the wizard from here.
            modulePage1 = new NewModuleProjectWizardStartupPage1(pageWidth, () -> finish(true, false));
            modulePage2 = new NewModuleProjectWizardStartupPage2(modulePage1, pageWidth, "texts");
        }
    }

    /**
     * Does nothing until openWizard has assigned the dialog.
     */
    void refreshButtons() {
        if (dialog != null) {
            dialog.updateButtons();
        }
    }

    /**
     * Computes the next page as seen from the user page, whatever page is current. It fills the
     * server page with license details before showing it, or presses Finish when no page follows
     * and finish is true.
     */
    void advance(final boolean finish) {
        IWizardPage next = getNextPage(userPage);
        if (next != null) {
            updateDetails();
            getContainer().showPage(next);
        } else if (finish) {
            dialog.finishPressed();
        }
    }

    /**
     * This order sets the default next and previous pages; the module pages are added only when
     * cancel does not exit.
     */
    @Override
	public void addPages() {
        this.addPage(startPage);
        this.addPage(userPage);
        this.addPage(serverPage);
        if (!exitOnCancel) {
            this.addPage(modulePage1);
            this.addPage(modulePage2);
        }
    }

    /**
     * The user page skips the server page when there is no full registration or the panel is
     * offline; it goes to modulePage1 only if a template is wanted, else ends. modulePage1 ends
     * the flow when text tables are off, and the server page ends it when no template is wanted.
     */
    @Override
	public IWizardPage getNextPage(final IWizardPage page) {
        if (page == userPage && (!startPage.performFullRegistration || userPage.panel.isOfflineMode())) {
            return startPage.createTemplate ? modulePage1 : null;
        }
        if (modulePage1 != null) {
            if (page == modulePage1 && !modulePage1.useTextTables) {
                return null;
            }
        }
        if (page == serverPage && !startPage.createTemplate) {
            return null;
        }
        return super.getNextPage(page);
    }

    /**
     * Mirrors getNextPage: going back from modulePage1 skips the server page when it was skipped
     * going forward.
     */
    @Override
	public IWizardPage getPreviousPage(final IWizardPage page) {
        if (modulePage1 != null && page == modulePage1) {
            if (!startPage.performFullRegistration || userPage.panel.isOfflineMode()) {
                return userPage;
            }
        }
        return super.getPreviousPage(page);
    }

    /**
     * The start and user pages are always required. The server page is required only for full
     * registration with a connected license server; the module pages only when a template is
     * wanted, and page 2 only if text tables are used.
     */
    @Override
	public boolean canFinish() {
        if (!startPage.isPageComplete() || !userPage.isPageComplete()) {
            return false;
        }
        if (startPage.performFullRegistration) {
            if (userPage.panel.licenseServerConnected && !serverPage.isPageComplete()) {
                return false;
            }
        }
        if (modulePage1 != null && startPage.createTemplate) {
            if (!modulePage1.isPageComplete()) {
                return false;
            }
            if (modulePage1.useTextTables && !modulePage2.isPageComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Once finished, closing needs no confirmation; otherwise the prompt wording depends on
     * whether cancelling exits.
     */
    @Override
	public boolean performCancel() {
        if (finished) {
            return true;
        }
        if (!exitOnCancel) {
            return MessageDialog.openConfirm(getShell(),
                                             "Confirm Cancel",
                                             "If you cancel the setup wizard, zalteNex functions will be disabled.\n\n" +
                                             "Are you sure that you wish to cancel the setup?");
        }
        return MessageDialog.openConfirm(getShell(),
                                         "Confirm Cancel",
                                         "If you cancel the Setup Wizard, zalteNex will exit.\n\n" +
                                         "Are you sure that you wish to cancel the setup?");
    }

    /**
     * Project creation is skipped when no template is wanted. track=true leaves closing the dialog
     * to JFace when this returns true.
     */
    @Override
	public boolean performFinish() {
        return finish(!startPage.createTemplate, true);
    }

    /**
     * Initial return code of the feedback, compared by reference in finish() to recognise a
     * cancelled run.
     */
    private static final String INDEFINITE = "\0";

    /**
     * Runs finishSetup on a separate thread while the feedback dialog blocks, then reads its
     * return code. The sentinel means cancelled, with no message; null means success; any other
     * text is shown in an error dialog and keeps the wizard open.
     */
    private boolean finish(boolean skipCreate, boolean track) {
        Shell shell = getShell();

        final UIFeedBack<String> back = new UIFeedBack<>(shell, INDEFINITE);
        back.createDialog(1, "IIZI Setup", "Completing setup process...");

        Thread cancelableThread = new Thread( () -> { finishSetup(back, skipCreate); }, "FinishSetup");

        String returnCode = back.processDialogBlocked(cancelableThread);

        if (returnCode == INDEFINITE) {
            // Canceled, no error display.
            return false;
        }

        if (returnCode == null) {
            // Only the untracked call from the module page closes the wizard itself; performFinish
            // relies on its true result instead.
            if (!track && skipCreate) {
                closeWizard();
            }
            return true;
        }
        if (returnCode == INDEFINITE) {
            returnCode = "Operation canceled.";
        }
        MessageDialog.openError(shell, "Setup Wizard", returnCode);
        return false;
    }

    /**
     * Runs off the UI thread. It configures the server and registers first, and marks finished
     * only if that succeeds. It then creates the module project unless skipCreate is set or
     * Startup.isStartingUp2, given createQuickstartProject, returns true. A creation failure
     * clears finished and becomes the return code.
     */
    private void finishSetup(UIFeedBack<String> back, boolean skipCreate) {
        try {
            if (!configureServer(back)) {
                return;
            }
            finished = true;
            if (skipCreate || Startup.isStartingUp2( this::createQuickstartProject )) {
                return;
            }
            try {
                NewModuleProjectWizardStartup.createModuleProject(back, modulePage1, modulePage2);
            } catch (CoreException e) {
                finished = false;
                ILog.SEVERE(this.getClass(), "Failed project \"" + modulePage1.getProjectName() + "\" creation", e);
                back.setReturnCode(e.getMessage());
            }
        } finally {
            back.dispose();
        }
    }

    /**
     * Pulls the license system's details and profile picture into the server page, so it must run
     * before that page is shown.
     */
    void updateDetails() {
        Map<String, String> details = licenseSystem.getDetails();
        ProfilePicture profile = licenseSystem.getProfilePicture();
        serverPage.populateFromDetails(details, profile);
    }

    /**
     * Refreshes the welcome page's connection state, then the buttons, since canFinish depends on
     * connection flags.
     */
    void updateConnection() {
        startPage.updateConnectionState(licenseSystem.isConnected());
        refreshButtons();
    }

    /**
     * Creates the quickstart module project from the module pages, showing an error dialog if it fails.
     */
    private void createQuickstartProject() {
        // Starts with a null return code, so a null or sentinel result after the dialog means
        // nothing to report.
        Shell shell = Activator.getSomeShell();
        final UIFeedBack<String> back = new UIFeedBack<>(shell, null);
        back.createDialog(1, "Create Quickstart Project", "Creating setup project...");

        Thread cancelableThread = new Thread( () -> {
            try {
                NewModuleProjectWizardStartup.createModuleProject(back, modulePage1, modulePage2);
            } catch (CoreException e) {
                back.setReturnCode("Failed creating setup project: " + e.getMessage());
            } finally {
                back.dispose();
            }}, "CreateNewQuickStartProject");

        String returnCode = back.processDialogBlocked(cancelableThread);

        if (returnCode == null || returnCode == INDEFINITE) {
            return;
        }

        MessageDialog.openError(shell, "Create setup project error", returnCode);
    }

    /**
     * Creates or updates the development server configuration, then registers the user with the license system.
     *
     * @return {@code false} if setup failed; the reason is then set as return code of the feedback.
     */
    private boolean configureServer(UIFeedBack<String> back) {
        // The server config is handled only when cancel does not exit; license registration below
        // runs in both modes.
        if (!exitOnCancel) {
            File serverConfig = null;
            // Web server setup needs full registration, a requested SSL certificate and a
            // connected license server, all three.
            final boolean autoConfigureWebServer = startPage.performFullRegistration &&
                                                   serverPage.generateSslCertificate &&
                                                   userPage.panel.licenseServerConnected;
            try {
                back.updateFeedBack("Creating default server directory...");
                File serverDir = DevelServerLaunchConfigurationTab.getDefaultServerDirectory();
                serverConfig = new File(serverDir, "config.iiziServer");
                // An existing config is kept and updated; a default is written only when the file
                // is absent.
                if (!serverConfig.exists()) {
                    NewServerConfigWizard.createDefault(serverConfig);
                }
                back.updateFeedBack("Creating server configuration...");
                EditorServerSettings settings = ServerConfigFile.loadFile(serverConfig);

                if (autoConfigureWebServer) {
                    back.updateFeedBack("Configuring web server...");
                    String hostName = serverPage.hostName;
                    try {
                        EditorLetsEncryptDomain domain =
                                settings.getProp(hostName, EditorLetsEncryptDomain.class);
                        // A domain entry is added only when the lookup found none and no property
                        // of that name exists at all; describeDomain runs only on a non-null
                        // domain.
                        if (domain == null && !settings.containsProp(hostName)) {
                            domain = new EditorLetsEncryptDomain(Atom.get(hostName));
                            settings.addProp(domain);
                        }
                        if (domain != null) {
                            serverPage.describeDomain(domain);
                        }
                    } catch (IllegalArgumentException e) {
                        ILog.INFO(this.getClass(), "Let's encrypt domain '" + hostName +
                                                   "' information could not be created: " + e.getMessage(),
                                  serverConfig, e);
                    }
                }

                // Overwrites the config file with the updated settings.
                try (FileOutputStream output = new FileOutputStream(serverConfig)) {
                	output.write(Activator.createInputData(settings));
                }
            } catch (Exception e) {
                // Any failure stops setup; the return code names the file, or "<not set>" if the
                // failure came before its path was known.
                ILog.SEVERE(this.getClass(), "Server configuration failed processing", serverConfig, e);
                back.setReturnCode("Server configuration failed processing, file " +
                                   ((serverConfig != null) ? serverConfig.getAbsolutePath() : "<not set>") + ": " +
                                   e.getMessage());
                return false;
            }
            if (autoConfigureWebServer && false) {
                back.updateFeedBack("Creating self-signed certificate for web server...");
                IWorkspace workspace = ResourcesPlugin.getWorkspace();
                IWorkspaceRoot root = workspace.getRoot();
                IPath path = root.getLocation();

                File pkcs12File = new File(path.toFile(), ".zalteNex.self-signed-certificate.p12");
                String pkcs12FileName = pkcs12File.getAbsolutePath();
                try {
                    ILog.INFO(this.getClass(), "Creating self-signed certificate in file " + pkcs12FileName);

                    final String alias = "iizi";
                    final String clearPassword = "changeit";
                    final char[] password = clearPassword.toCharArray();

                    KeyStore keyStore =
                            GenerateKeystore.generateSelfSignedX509Certificate(serverPage.sslPrincipal,
                                                                               alias, password);
                    try (OutputStream keystoreOut = new FileOutputStream(pkcs12File)) {
                        keyStore.store(keystoreOut, password);
                    }

                    Preference prefs = Preference.getInstance();
                    prefs.keyStore = pkcs12FileName;
                    prefs.password = clearPassword;
                    prefs.saveToStore();
                } catch (Exception e) {
                    String message = "Failed creating self-signed certificate in file " + pkcs12FileName + ": " +
                                     e.getMessage();
                    ILog.SEVERE(this.getClass(), message);
                    back.setReturnCode("Self-signed certificate error: " + message);
                    return false;
                }
            }
        }

		// Details are read before submitRegistration and passed on as they were at this point.
		Map<String, String> properties = licenseSystem.getDetails();

        serverPage.submitRegistration();

        // The code-signing principal is cleared unless full registration was chosen.
        licenseSystem.setCodeSigningPrincipal(startPage.performFullRegistration ?
                                              serverPage.codeSigningPrincipal : null);

        // Only -1 (no hardware data) makes this false. A registration error returns 0 but leaves
        // its text as the return code, which finish() then shows.
        return registerLicense(back, properties) >= 0;
    }

    /**
     * Clears the field before aborting, so a second call finds null and does nothing.
     */
    void cancelRegistration() {
    	LicenseRegistration cancelIt = registration;
    	registration = null;
    	if ( cancelIt != null ) {
    		cancelIt.abort();
    	}
    }

    /**
     * Waits for the hardware thread first. A null password means offline mode and returns 0
     * without contacting the license system. Otherwise any error text is prefixed for display and
     * rc is forced to 0. The field is cleared in finally so cancelRegistration cannot abort a
     * finished registration.
     */
    private int registerLicense(UIFeedBack<String> back, Map<String, String> properties) {
        back.updateFeedBack("Waiting for hardware information...");
        if (!isHardwareReady()) {
            back.setReturnCode("Failed retrieving hardware information");
            return -1;
        }

        try {

            String password = userPage.panel.getPassword();
            if (password == null) {
                ILog.INFO(this.getClass(), "You have successfully completed the registration process offline, " +
                                           "but do not forget to activate your installation within a few days...");
                return 0;
            }

            back.updateFeedBack("Registering user with License System...");
            registration = new LicenseRegistration(this, password, properties);
            int rc = registration.register(back);
            String error = back.getReturnCode();
            if (error != null) {
                ILog.WARNING(this.getClass(), "The user registration failed, reason: " + error);
                back.setReturnCode("The user registration failed.\n\nReason: " + error);
                rc = 0;
            }
            if(devMode){
                ILog.INFO(SetupWizard.class, "< registerLicenseUser --> RC = " + rc + " --> [" + error + "]");
            }
            return rc;

        } finally {
			registration = null;
        }
    }

    /**
     * Keeps one indicator at a time by hiding any earlier one. The indicator is excluded from the
     * grid layout and placed by hand to the right of the control.
     */
    void showProgress(final Control control, final String tip) {
        hideProgress();

        Composite parent = control.getParent();
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.exclude = true;
        gd.widthHint = progressWidth;
        gd.heightHint = progressHeight;

        final ProgressIndicator indicator = progressIndicator = new ProgressIndicator(parent);
        indicator.setLayoutData(gd);
        indicator.beginAnimatedTask();
        indicator.setToolTipText(tip);
        indicator.addListener(SWT.Dispose, controlListener);

        // Deferred with asyncExec so the position is read after the control's move or resize has
        // finished.
        progressListener = ev -> Display.getDefault().asyncExec(() -> layoutProgress(control, indicator));

        control.addListener(SWT.Move, progressListener);
        control.addListener(SWT.Resize, progressListener);
        control.addListener(SWT.Dispose, controlListener);
        progressControl = control;

        layoutProgress(control, indicator);
    }

    /**
     * The identity check ignores deferred calls for an indicator that was replaced. Example:
     * bounds x=100, width=200, y=50, height=30, gap 10, height 12 give x=310 and
     * y=50+(30-12)/2=59.
     */
    private void layoutProgress(final Control control, final Control indicator) {
        if (!control.isDisposed() && !indicator.isDisposed()) {
            if (control == progressControl && indicator == progressIndicator) {
                Rectangle bounds = control.getBounds();
                indicator.setBounds(bounds.x + bounds.width + progressGap,
                                    bounds.y + (bounds.height - progressHeight) / 2,
                                    progressWidth, progressHeight);
            }
        }
    }

    /**
     * Can be called repeatedly, including from the dispose listener; each field is nulled after
     * use.
     */
    void hideProgress() {
        if (progressIndicator != null) {
            if (!progressIndicator.isDisposed()) {
                progressIndicator.dispose();
            }
            progressIndicator = null;
        }
        if (progressControl != null) {
            // Listeners are removed only from a control still alive, since a disposed one no
            // longer accepts the call.
            if (!progressControl.isDisposed()) {
                progressControl.removeListener(SWT.Move, progressListener);
                progressControl.removeListener(SWT.Resize, progressListener);
                progressControl.removeListener(SWT.Dispose, controlListener);
            }
            progressControl = null;
        }
        progressListener = null;
    }

}
