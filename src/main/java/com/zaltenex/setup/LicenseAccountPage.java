/*
 * Runs the account page of a setup wizard, where the user signs up, signs in, or enters emails for
 * offline registration with a license system. The page keeps a fixed intro link and rebuilds
 * everything below it. clearPage disposes the form controls and nulls their references, then
 * buildSignUpForm, buildSignInForm or buildOfflineForm recreates them and sets mode. Modify
 * listeners copy each field into a String field and call refreshValidation, which recomputes
 * colours, enabled states and the single message passed to the wizard. Server requests either
 * return an immediate error or answer later through a callback that is re-posted to the display
 * thread. License server connect and close events switch between the online forms and the offline
 * form.
 */
package com.zaltenex.setup;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.validator.IValidationMessage;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ILicenceSystemComm;
import com.galvedor.license.ILicenseServerListener;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;
import com.galvedor.swt.widget.IZ_Text;
import com.galvedor.user.IBasicUserInfoDetailNames;
import com.galvedor.user.SigninResult;

import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/*
 * Account page of the setup wizard: sign up, sign in or offline registration with the License Server.
 * Only valid email characters are accepted in the email fields.
 * Levels (mode):
 *  Register: 0 (Sign Up)
 *  Login: 1 (Sign In)
 *  Offline: 2
 */
final class LicenseAccountPage extends Composite implements IBasicUserInfoDetailNames
{
	/**
	 * The wizard supplies the start page read by refreshValidation, the progress overlay and
	 * advance/refresh calls; several callbacks reach it without further checks.
	 */
	private final SetupWizard wizard;
	private final ApplicationUI appUI = ApplicationUI.getInstance();
	private final Shell shell;
	private final Display display;
	private final IDesignerLicenseSystem licenseSystem;
	private final IValidationMessage validationMessage;
	/**
	 * Width hint for every wrapping text that spans both grid columns, so long sentences wrap
	 * instead of widening the page.
	 */
	private final int wrapWidth;
	private final int buttonWidth = appUI.cx(80);
	private final int verticalSpacing = appUI.s5();
	private final int horizontalSpacing = appUI.s10();
	private final int fieldWidth = appUI.cx(250);
	/**
	 * Boundary marker for clearPage: only children created after this link are disposed, so the
	 * intro text survives every form switch.
	 */
	private Control introLink;
	/**
	 * Reset to false at the start of buildEmailFields and set true at the end of each build
	 * method. While it is false, refreshValidation returns at once, so Modify events fired by
	 * prefill or setText during construction never reach controls that don't exist yet.
	 */
	private boolean built;
	/**
	 * Written from the license listener on whatever thread delivers the event; the UI work for
	 * that event is posted separately with asyncExec.
	 */
	boolean licenseServerConnected;
	/**
	 * Set only by the three build methods; every callback re-checks it so that a result arriving
	 * after a form switch is ignored.
	 */
	private int mode;
	/**
	 * Set by the offline button and cleared by clearPage; in mode 2 refreshValidation reports the
	 * page as valid only once this is true.
	 */
	boolean offlineContinued;
	/**
	 * Last online mode (0 or 1), recorded by clearPage and onLicenseServerClosed, so
	 * onLicenseServerConnected can rebuild the form the user had before going offline.
	 */
	private int previousMode;
	/**
	 * Trimmed, lower-cased copy of the email field; kept across rebuilds so prefill can put it
	 * back into the new field.
	 */
	String email;
	private String recoveryEmail;
	private String password;
	private String confirmPassword;
	private String validationCode;
	/**
	 * Code sent by the last Validate now or Validate later click; onCodeVerified applies a result
	 * only while this still equals validationCode.
	 */
	private String submittedCode;
	boolean changingPassword;
	private String newPassword, confirmNewPassword;
	// Taken state
	private String checkedEmail;
	/**
	 * 0 not checked, 1 check running, 2 taken, 3 free; used only in sign-up mode and reset to 0
	 * whenever the email text differs from checkedEmail.
	 */
	private int emailCheckState;
	/** The registration process has already been completed */
	private boolean registrationComplete;
	// SignIn state
	private String signInEmail;
	private String signInPassword;
	// Code verification state
	private String codeEmail;
	/**
	 * 0 not verified, 1 verifying, 2 rejected, 3 valid, 4 validate later; refreshValidation forces
	 * it back to 0 when codeEmail no longer matches email.
	 */
	private int codeState;
	/**
	 * Email a validation mail was requested for; code entry is enabled only while this equals the
	 * current email, so editing the email locks the code field again.
	 */
	private String pendingCodeEmail;
	// Sign up state
	private String signUpEmail;
	private String signUpPassword;
	/**
	 * signedUp and signedIn are package-visible outcomes; either one enables sign-out, and each
	 * one unlocks the page's valid state in its own mode.
	 */
	boolean signedUp;
	boolean signedIn;
	// Control references
	private IZ_Text emailText;
	private IZ_Text recoveryEmailText;
	private IZ_Text passwordText;
	private IZ_Text confirmPasswordText;
	private IZ_Text codeText;
	// Changing password
	private IZ_Text newPasswordText;
	private IZ_Text confirmNewPasswordText;
	private IZ_Label newPasswordLabel;
	private IZ_Label confirmNewPasswordLabel;
	private Composite buttonBar;
	private Button sendCodeButton;
	private Button validateButton;
	private Button validateLaterButton;
	private Button changePasswordButton;
	private Button offlineButton;
	private Button signUpButton, signInButton, signOutButton;
	private Link resetLink;

	/**
	 * check returns null for an acceptable password and otherwise a message, which
	 * refreshValidation appends to its own warning text.
	 */
	private final PasswordPolicy passwordPolicy = PasswordPolicy.createAdminPolicyWithAdvancedEntropyChecking();
	private static String emailSpecialChars = "!#$%&'*+-/=?^_`{|}~.(),:;<>@[\\]"; // Excluding white-space and double quote
	private final VerifyListener emailFilter = e ->
	{
		StringBuilder sb = new StringBuilder();
		char c;
		// Lower-casing comes before the filter so that capital letters pass the a–z test;
		// Locale.ENGLISH keeps the mapping the same in every default locale, for example for the
		// Turkish dotted and dotless i.
		final String oldText = e.text.toLowerCase(Locale.ENGLISH);
		final int length = oldText.length();
		for (int lpIdx = 0; lpIdx < length; lpIdx++)
		{
			c = oldText.charAt(lpIdx);
			if (((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9')) || (emailSpecialChars.indexOf(c) >= 0))
			{
				sb.append(c);
			}
		}
		// Replacing e.text changes what is inserted; if nothing passes the filter, the edit
		// inserts nothing.
		e.text = sb.toString();
	};
	/**
	 * Events may arrive off the UI thread, so the flag is updated at once and the form switch is
	 * queued on the display.
	 */
	private final ILicenseServerListener licenseListener = new ILicenseServerListener()
	{
		@Override
		public void onConnected(ILicenceSystemComm connection)
		{
			licenseServerConnected = true;
			display.asyncExec(() -> onLicenseServerConnected());
		}

		@Override
		public void onClosed(ILicenceSystemComm connection)
		{
			licenseServerConnected = false;
			display.asyncExec(() -> onLicenseServerClosed());
		}
	};

	/**
	 * Negative margins keep GridLayout's defaults. The page registers the license listener,
	 * records the current connection state and always starts in sign-up mode below the intro link.
	 */
	LicenseAccountPage(SetupWizard wizard, Composite composite, int horizontalMargins, int verticalMargins, IDesignerLicenseSystem licenseSystem, IValidationMessage validationMessage, int wrapWidth)
	{
		super(composite, SWT.NONE);
		this.wizard = wizard;
		shell = composite.getShell();
		display = shell.getDisplay();
		this.licenseSystem = licenseSystem;
		this.wrapWidth = wrapWidth;
		this.validationMessage = validationMessage;
		GridLayout layout = new GridLayout(2, false);
		if (horizontalMargins >= 0)
		{
			layout.marginWidth = horizontalMargins;
		}
		if (verticalMargins >= 0)
		{
			layout.marginHeight = verticalMargins;
		}
		layout.verticalSpacing = verticalSpacing;
		layout.horizontalSpacing = horizontalSpacing;
		setLayout(layout);
		licenseSystem.addListener(licenseListener);
		licenseServerConnected = licenseSystem.isConnected();
		// Unregisters on dispose so the license system stops calling back into a disposed page.
		addListener(SWT.Dispose, e -> licenseSystem.removeListener(this.licenseListener));
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.widthHint = wrapWidth;
		Link text = new Link(this, SWT.WRAP);
		text.setLayoutData(gridData);
		text.setText(
				"With an IIZI Developer ID, you can open the <a href=\"K\">iiziDeveloper App</a> to sign up or update your developer information. This app also provides you with information on how your apps are doing in regards to its usage status, etc.");
		// mode is read when the link is clicked, so the query flag is '0' while the sign-in form
		// is shown and '1' otherwise.
		text.addListener(SWT.Selection, e -> Activator.openURL(shell, "https://licenses.example/devapp/?signup=" + (mode == 1 ? '0' : '1')));
		introLink = text;
		// Every page starts with the sign-up form; switching to sign-in or offline happens later
		// through clearPage.
		buildSignUpForm();
	}

	/**
	 * Fills the email fields from a detail map, using the keys "IZS-Email" and
	 * "IZS-AdditionalEmail". A value is taken only when the matching field is still null or empty,
	 * so typed input wins over stored details. With a null map it only writes the kept values back
	 * into the freshly built fields. The recovery email is skipped in sign-in mode, which has no
	 * recovery field.
	 */
	void prefill(Map<String, String> details)
	{
		if (recoveryEmailText != null)
		{
			if ((details != null) && ((recoveryEmail == null) || (recoveryEmail.isEmpty())))
			{
				String val = details.get("IZS-AdditionalEmail");
				if (val != null)
				{
					recoveryEmail = val;
				}
			}
			if ((recoveryEmail != null) && (recoveryEmailText != null))
			{
				recoveryEmailText.setText(recoveryEmail);
			}
		}
		if ((details != null) && ((email == null) || (email.isEmpty())))
		{
			String val = details.get("IZS-Email");
			if (val != null)
			{
				email = val;
			}
		}
		if ((email != null) && (emailText != null))
		{
			emailText.setText(email);
		}
		// Focus ends on the email field whenever one exists, including on the call from
		// buildEmailFields.
		if (emailText != null)
		{
			emailText.setFocus();
		}
	}

	/**
	 * Disposes every control after introLink and nulls all control references, so stale async
	 * callbacks that compare a captured control against the current one drop their result. Entered
	 * values such as email, password and validationCode are kept for the next form. The per-form
	 * flags are reset, and previousMode is updated unless the page is leaving offline mode.
	 */
	private void clearPage()
	{
		boolean found = false;
		for (Control c : getChildren())
		{
			if (c == introLink)
			{
				found = true;
			} else
			{
				if (found)
				{
					c.dispose();
				}
			}
		}
		// Sign-up, sign-in and reset disable the whole page while waiting, so a rebuild must
		// re-enable what remains.
		SWTHelper.setEnabledRecursive(this, true);
		if (mode != 2)
		{
			previousMode = mode;
		}
		emailText = null;
		recoveryEmailText = null;
		offlineButton = null;
		passwordText = null;
		confirmPasswordText = null;
		sendCodeButton = null;
		codeText = null;
		validateButton = null;
		validateLaterButton = null;
		changePasswordButton = null;
		signUpButton = null;
		newPasswordLabel = null;
		confirmNewPasswordLabel = null;
		newPasswordText = null;
		confirmNewPasswordText = null;
		signInButton = null;
		signOutButton = null;
		resetLink = null;
		buttonBar = null;
		changingPassword = false;
		registrationComplete = false;
		offlineContinued = false;
	}

	@Override
	public boolean setFocus()
	{
		return (emailText != null) ? emailText.setFocus() : super.setFocus();
	}

	/**
	 * Adds the email row and, except in sign-in mode, the recovery email row. mode must already be
	 * set, because the Modify logic and the recovery row depend on it.
	 */
	private void buildEmailFields()
	{
		built = false;
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = horizontalSpacing;
		gridData.verticalIndent = verticalSpacing;
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("&Email:");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = fieldWidth;
		emailText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE);
		emailText.setLayoutData(gridData);
		emailText.setMessage("required");
		// 254 characters is the usual upper limit for an email address.
		emailText.setTextLimit(254);
		emailText.addVerifyListener(emailFilter);
		// In sign-up mode, any change away from checkedEmail discards the taken check and all code
		// verification state, re-enables the validate buttons and empties the code field. A new,
		// syntactically valid email then starts an asynchronous taken check. In sign-in mode, a
		// changed email cancels the sign-in.
		emailText.addListener(SWT.Modify, e ->
		{
			email = emailText.getText().trim().toLowerCase(Locale.ENGLISH);
			if (mode == 0)
			{
				if (!email.equals(checkedEmail))
				{
					checkedEmail = null;
					emailCheckState = 0;
					pendingCodeEmail = null;
					codeState = 0;
					codeEmail = null;
					if (codeText != null)
					{
						validateButton.setEnabled(true);
						if (validateLaterButton != null)
						{
							validateLaterButton.setEnabled(true);
						}
						codeText.setText("");
					}
				}
				if (!email.isEmpty() && Utilities.isValidEmail(email))
				{
					// After the reset above, emailCheckState is 0 for any new email, so each
					// distinct valid email is checked once; retyping the already checked email
					// doesn't start a new request.
					if (!email.equals(checkedEmail) && (emailCheckState < 2))
					{
						emailCheckState = 0;
						checkedEmail = email;
						// The field is captured so the callback can tell whether the form was
						// rebuilt: after clearPage, emailText is a different object or null, and
						// the result is dropped.
						IZ_Text t = emailText;
						// A non-null return is an immediate failure and no callback result is
						// applied; otherwise the state becomes 1 and the progress overlay covers
						// the field until the callback hides it.
						String err = licenseSystem.verifyEmailTaken(email, (taken) -> // Callback from another thread
						{
							display.asyncExec(() ->
							{
								if (t == emailText)
								{
									wizard.hideProgress();
									onEmailCheckResult(taken);
								}
							});
							return null;
						});
						if (validateLaterButton != null)
						{
							validateLaterButton.setEnabled(true);
						}
						if (err != null)
						{
							MessageDialog.openError(shell, "Verify Email error", err);
						} else
						{
							emailCheckState = 1;
							wizard.showProgress(emailText, "Checking if email is free for registration\nof a new account, please wait...");
						}
					}
				}
			} else if (mode == 1)
			{
				// Changing the email after a sign-in invalidates it, which disables the
				// Next/Finish path again through refreshValidation.
				if (!email.equals(signInEmail))
				{
					signInEmail = null;
					signInPassword = null;
					signedIn = false;
				}
			}
			refreshValidation();
		});
		// The sign-in form has no recovery email, so recoveryEmailText stays null there and every
		// later use is null-guarded.
		if (mode != 1)
		{
			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gridData.horizontalIndent = horizontalSpacing;
			label = new Label(this, SWT.NONE);
			label.setLayoutData(gridData);
			label.setText("&Recovery email:");
			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gridData.widthHint = fieldWidth;
			recoveryEmailText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE);
			recoveryEmailText.addVerifyListener(emailFilter);
			recoveryEmailText.setMessage("optional, but highly recommended");
			recoveryEmailText.setTextLimit(254);
			recoveryEmailText.setLayoutData(gridData);
			recoveryEmailText.addListener(SWT.Modify, e ->
			{
				recoveryEmail = recoveryEmailText.getText().trim().toLowerCase(Locale.ENGLISH);
				refreshValidation();
			});
		}
		// Restoring the kept email fires the Modify listener above, so in sign-up mode an email
		// that differs from checkedEmail starts a taken check here; refreshValidation itself still
		// returns early because built is false.
		prefill(null);
	}

	/**
	 * @param err Non-null if the email is taken, otherwise the email is free
	 */
	private void onEmailCheckResult(String err)
	{
		// err non-null gives state 2 (taken), null gives 3 (free), and only state 3 enables
		// sending the validation mail.
		if (!isDisposed() && (mode == 0) && (checkedEmail != null) && checkedEmail.equals(email))
		{
			emailCheckState = (err != null) ? 2 : 3;
			refreshValidation();
		}
	}

	/**
	 * Builds the sign-up steps top to bottom: email fields, send-mail button, code entry with
	 * validate buttons, password and confirmation, and the Sign Up/Sign out bar. It ends by
	 * marking the form built, validating once and letting the wizard refresh its connection
	 * display.
	 */
	private void buildSignUpForm()
	{
		mode = 0;
		licenseSystem.addListener(licenseListener);
		// Start form
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		Label text = new Label(this, SWT.NONE);
		text.setLayoutData(gridData);
		text.setFont(appUI.getHeadingFont());
		text.setText("Sign Up:");
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		Link panelLink = new Link(this, SWT.WRAP);
		panelLink.setLayoutData(gridData);
		panelLink.addListener(SWT.Selection, e -> showSignIn());
		panelLink.setText(
				"If you already have an iiziDeveloper account: click <a href=\"L\">choose to Sign In</a> instead.\n\nFill in the information below to sign up with your account information.");
		buildEmailFields();
		// Empty label fills the left column of the two-column grid, so the button lines up under
		// the input fields.
		new Label(this, SWT.NONE);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		sendCodeButton = new Button(this, SWT.PUSH);
		sendCodeButton.setLayoutData(gridData);
		sendCodeButton.setText("    Send email validation &mail    ");
		// pendingCodeEmail is set before the request so that refreshValidation unlocks the code
		// field for this email. On an immediate error it is cleared again; a callback error clears
		// it later in onCodeEmailSent.
		sendCodeButton.addListener(SWT.Selection, e ->
		{
			pendingCodeEmail = email;
			// Progress is shown on the code text:
			IZ_Text t = codeText;
			String err = licenseSystem.requestEmailVerification(email, (errCallback) ->
			{
				display.asyncExec(() ->
				{
					if (t == codeText)
					{
						wizard.hideProgress();
						onCodeEmailSent(errCallback);
					}
				});
				return null;
			});
			if (err != null)
			{
				pendingCodeEmail = null;
				refreshValidation();
				MessageDialog.openError(shell, "Send Email error", err);
			} else
			{
				refreshValidation();
				if (codeText != null)
				{
					codeText.setFocus();
					wizard.showProgress(codeText, "Sending a mail to \"" + pendingCodeEmail + "\"\nwith a validation code that you must enter to proceed.\nPlease wait...");
				}
			}
		});
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		text = new Label(this, SWT.WRAP);
		text.setLayoutData(gridData);
		text.setText("Fill in the code you received from the mail sent to your email.");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.horizontalIndent = horizontalSpacing;
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Validation &code:");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = appUI.cx(120);
		codeText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE);
		codeText.setLayoutData(gridData);
		codeText.setMessage("code from mail");
		// Puts back a code typed before the form was rebuilt; this setText fires the Modify
		// listener added just below only if it were already registered, which it isn't yet.
		if (validationCode != null)
		{
			codeText.setText(validationCode);
		}
		// Any edit invalidates the previous submission, so the code has to be validated again
		// before the password fields unlock.
		codeText.addListener(SWT.Modify, e ->
		{
			validationCode = codeText.getText().trim();
			codeEmail = null;
			submittedCode = null;
			codeState = 0;
			refreshValidation();
		});
		new Label(this, SWT.NONE);
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gridData.verticalIndent = verticalSpacing;
		GridLayout subLayout = new GridLayout(2, false);
		subLayout.verticalSpacing = subLayout.horizontalSpacing = verticalSpacing;
		subLayout.marginWidth = 0;
		subLayout.marginHeight = 0;
		Composite comp = new Composite(this, SWT.NONE);
		comp.setLayout(subLayout);
		comp.setLayoutData(gridData);
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		validateButton = new Button(comp, SWT.PUSH);
		validateButton.setLayoutData(gridData);
		validateButton.setText("    &Validate now     ");
		// Snapshots the email and code so onCodeVerified can ignore an answer for values the user
		// has since changed. codeState becomes 1 (verifying) only after the request has been
		// accepted.
		validateButton.addListener(SWT.Selection, e ->
		{
			codeEmail = email;
			submittedCode = validationCode;
			codeState = 0;
			IZ_Text t = codeText;
			String err = licenseSystem.verifyEmailCode(email, validationCode, (errCallback) ->
			{
				display.asyncExec(() ->
				{
					if (t == codeText)
					{
						wizard.hideProgress();
						onCodeVerified(errCallback);
					}
				});
				return null;
			});
			if (err != null)
			{ // Immediate validation fail
				refreshValidation();
				MessageDialog.openError(shell, "Validate Code error", err);
			} else
			{
				codeState = 1;
				refreshValidation();
				wizard.showProgress(codeText, "Validating the code you entered, please wait...");
			}
		});
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		validateLaterButton = new Button(comp, SWT.PUSH);
		// Created hidden; refreshValidation still sets its enabled state on every pass.
		validateLaterButton.setVisible(false);
		validateLaterButton.setLayoutData(gridData);
		validateLaterButton.setText("     Validate &later    ");
		// Marks the code as deferred (state 4) without any server call; refreshValidation then
		// shows the one-week notice on the code field.
		validateLaterButton.addListener(SWT.Selection, e ->
		{
			codeEmail = email;
			submittedCode = validationCode;
			codeState = 4;
			refreshValidation();
		});
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);
		// -- Fill in password form --
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.widthHint = wrapWidth;
		text = new Label(this, SWT.WRAP);
		text.setLayoutData(gridData);
		text.setText("The password below is used for the sign in to the License Server.");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = horizontalSpacing;
		label = new Label(this, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("&Password:");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = fieldWidth;
		passwordText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		passwordText.setLayoutData(gridData);
		passwordText.setMessage("enter password");
		if (password != null)
		{
			passwordText.setText(password);
		}
		SWTHelper.addCapsLockWarning(passwordText);
		passwordText.addListener(SWT.Modify, e ->
		{
			// Passwords are trimmed, so leading or trailing spaces never count as part of the
			// password.
			password = passwordText.getText().trim();
			refreshValidation();
		});
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = horizontalSpacing;
		label = new Label(this, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("&Again:");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = fieldWidth;
		confirmPasswordText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		confirmPasswordText.setLayoutData(gridData);
		confirmPasswordText.setMessage("confirm password");
		if (confirmPassword != null)
		{
			confirmPasswordText.setText(confirmPassword);
		}
		SWTHelper.addCapsLockWarning(confirmPasswordText);
		confirmPasswordText.addListener(SWT.Modify, e ->
		{
			confirmPassword = confirmPasswordText.getText().trim();
			refreshValidation();
		});
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		text = new Label(this, SWT.WRAP);
		text.setLayoutData(gridData);
		text.setText("When you are ready, press \"Sign Up\", and the setup process will continue.");
		new Label(this, SWT.NONE);
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gridData.verticalIndent = verticalSpacing;
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = verticalSpacing;
		layout.horizontalSpacing = horizontalSpacing;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonBar = new Composite(this, SWT.NONE);
		buttonBar.setLayout(layout);
		buttonBar.setLayoutData(gridData);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = buttonWidth;
		// The local alias is captured by the callback; after a rebuild this.signUpButton is a new
		// button or null, so a late result from the old form is ignored.
		Button signUpButton = (this.signUpButton = new Button(buttonBar, SWT.PUSH));
		signUpButton.setLayoutData(gridData);
		signUpButton.setText("&Sign Up");
		// Disables the page and repaints it at once, snapshots the credentials for onSignUpResult,
		// and sends the collected details. An immediate error re-enables the page; otherwise it
		// stays disabled until the callback.
		signUpButton.addListener(SWT.Selection, e ->
		{
			SWTHelper.setEnabledRecursive(this, false);
			update();
			signedUp = false;
			signUpEmail = email;
			signUpPassword = password;
			// Collect the details
			Map<String, String> map = collectDetails(true);
			String err = licenseSystem.signUp(email, password, map, (errCallback) ->
			{
				display.asyncExec(() ->
				{
					if (signUpButton == this.signUpButton)
					{
						wizard.hideProgress();
						onSignUpResult(errCallback);
					}
				});
				return null;
			});
			if (err != null)
			{ // Immediate signup fail
				SWTHelper.setEnabledRecursive(this, true);
				refreshValidation();
				MessageDialog.openError(shell, "Sign Up Error", err);
			} else
			{
				wizard.showProgress(confirmPasswordText, "Signing up, please wait...");
			}
		});
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = buttonWidth;
		signOutButton = new Button(buttonBar, SWT.PUSH);
		signOutButton.setLayoutData(gridData);
		signOutButton.setText("Sign &out");
		// The sign-out button is enabled only after a successful sign-up or sign-in; see the end
		// of refreshValidation.
		signOutButton.addListener(SWT.Selection, e -> signOut());
		built = true;
		refreshValidation();
		wizard.updateConnection();
	}

	/**
	 * Acts only on errors: a successful send leaves pendingCodeEmail set, so the code field stays
	 * open for input.
	 */
	private void onCodeEmailSent(String err)
	{
		if (!isDisposed() && isVisible() && (mode == 0))
		{
			if (err != null)
			{ // Send email error
				pendingCodeEmail = null;
				refreshValidation();
				MessageDialog.openError(shell, "Send Email error", err);
			}
		}
	}

	/**
	 * The validate button is re-enabled whatever the outcome. The result is applied only while the
	 * page is in sign-up mode and both the submitted code and its email are unchanged. A failure
	 * sets state 2 and puts focus back on the code field. Success sets state 3, which unlocks the
	 * password fields, and moves focus there.
	 */
	private void onCodeVerified(String err)
	{
		if (!isDisposed())
		{
			if ((validateButton != null) && !validateButton.isDisposed())
			{
				validateButton.setEnabled(true);
			}
			if ((mode == 0) && (submittedCode != null) && submittedCode.equals(validationCode) && (codeEmail != null) && codeEmail.equals(email))
			{
				if (err != null)
				{
					codeState = 2;
					ILog.WARNING(getClass(), err);
					if (isVisible() && (mode == 0))
					{
						MessageDialog.openError(shell, "Email Validation Code error", err);
					}
					refreshValidation();
					codeText.setFocus();
					codeText.setSelection(codeText.getText().length(), 0);
				} else
				{
					codeState = 3;
					refreshValidation();
					MessageDialog.openInformation(shell, "Email Validation", "Email " + email + " successfully validated.");
					if (passwordText != null)
					{
						passwordText.setFocus();
					}
				}
			}
		}
	}

	/**
	 * Applies the result only if the credentials still match the snapshot; otherwise it just
	 * re-enables the page. On success, refreshValidation with signedUp set disables the page again
	 * and shows the continue hint, and the wizard advances only while the page is visible.
	 */
	private void onSignUpResult(String err)
	{
		if (!isDisposed() && (mode == 0))
		{
			if ((signUpEmail != null) && signUpEmail.equals(email) && (signUpPassword != null) && signUpPassword.equals(password))
			{
				if (err != null)
				{ // Signup fail
					signedUp = false;
					SWTHelper.setEnabledRecursive(this, true);
					refreshValidation();
					String s = "Sign up failed: " + err;
					ILog.WARNING(getClass(), s);
					if (isVisible())
					{
						MessageDialog.openError(shell, "Sign Up failed", s);
					}
				} else
				{
					signedUp = true;
					refreshValidation();
					ILog.INFO(getClass(), "Successfully signed up as " + signUpEmail + " with the IIZI License System");
					if (isVisible())
					{
						MessageDialog.openInformation(shell, "Sign Up", "You have successfully signed up with the IIZI License System.");
						wizard.advance(false);
					}
				}
			} else
			{
				SWTHelper.setEnabledRecursive(this, true);
				refreshValidation();
			}
		}
	}

	/**
	 * A full rebuild: the sign-in form reuses the kept email and password values, and focus goes
	 * to the email field.
	 */
	private void showSignIn()
	{
		clearPage();
		buildSignInForm();
		layout(true, true);
		emailText.setFocus();
		refreshValidation();
	}

	/**
	 * Builds the sign-in form: email without recovery, password, a Change password checkbox with
	 * hidden new-password rows, the Sign In/Sign out bar and the reset link.
	 */
	private void buildSignInForm()
	{
		mode = 1;
		licenseSystem.addListener(licenseListener);
		// Start form
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		Label text = new Label(this, SWT.NONE);
		text.setLayoutData(gridData);
		text.setFont(appUI.getHeadingFont());
		text.setText("Sign In:");
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		Link panelLink = new Link(this, SWT.WRAP);
		panelLink.setLayoutData(gridData);
		panelLink.setText(
				"If you do not have an iiziDeveloper account: click <a href=\"S\">choose to Sign Up</a> instead.\n\nFill in the information below to sign in to the License Server.");
		panelLink.addListener(SWT.Selection, e ->
		{
			// Dispatches on the href id of the clicked anchor, not on its visible text.
			switch (e.text)
			{
			case "S":
				showSignUp();
				break;
			case "L":
				Activator.openURL(shell, "https://licenses.example/devapp/&signIn=1");
				break;
			}
		});
		buildEmailFields();
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		text = new Label(this, SWT.WRAP);
		text.setLayoutData(gridData);
		text.setText("The password below is used for the sign in to the License Server.");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.horizontalIndent = horizontalSpacing;
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("&Password:");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = fieldWidth;
		passwordText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		passwordText.setLayoutData(gridData);
		passwordText.setMessage("enter password");
		if (password != null)
		{
			passwordText.setText(password);
		}
		SWTHelper.addCapsLockWarning(passwordText);
		passwordText.addListener(SWT.Modify, e ->
		{
			// Editing the password cancels a previous sign-in and its snapshot, so the next result
			// must come from a new attempt.
			signInPassword = null;
			signedIn = false;
			password = passwordText.getText().trim();
			refreshValidation();
		});
		// A fresh sign-in form always starts with password change off and no new-password values.
		changingPassword = false;
		newPassword = confirmNewPassword = null;
		new Label(this, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.horizontalIndent = horizontalSpacing;
		gridData.widthHint = buttonWidth;
		changePasswordButton = new Button(this, SWT.CHECK);
		changePasswordButton.setLayoutData(gridData);
		changePasswordButton.setText("&Change password");
		changePasswordButton.addListener(SWT.Selection, e -> togglePasswordChange());
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.horizontalIndent = horizontalSpacing;
		// exclude together with setVisible(false) hides the row without reserving grid space;
		// togglePasswordChange flips both for all four new-password controls.
		gridData.exclude = true;
		newPasswordLabel = new IZ_Label(this, SWT.NONE);
		newPasswordLabel.setLayoutData(gridData);
		newPasswordLabel.setText("&New password:");
		newPasswordLabel.setVisible(false);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = fieldWidth;
		gridData.exclude = true;
		newPasswordText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		newPasswordText.setLayoutData(gridData);
		newPasswordText.setMessage("enter password");
		SWTHelper.addCapsLockWarning(newPasswordText);
		newPasswordText.addListener(SWT.Modify, e ->
		{
			newPassword = newPasswordText.getText().trim();
			refreshValidation();
		});
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.horizontalIndent = horizontalSpacing;
		gridData.exclude = true;
		confirmNewPasswordLabel = new IZ_Label(this, SWT.NONE);
		confirmNewPasswordLabel.setLayoutData(gridData);
		confirmNewPasswordLabel.setText("&Again:");
		confirmNewPasswordLabel.setVisible(false);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = fieldWidth;
		gridData.exclude = true;
		confirmNewPasswordText = new IZ_Text(this, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		confirmNewPasswordText.setLayoutData(gridData);
		confirmNewPasswordText.setMessage("repeat password");
		SWTHelper.addCapsLockWarning(confirmNewPasswordText);
		confirmNewPasswordText.addListener(SWT.Modify, e ->
		{
			confirmNewPassword = confirmNewPasswordText.getText().trim();
			refreshValidation();
		});
		new Label(this, SWT.NONE);
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gridData.verticalIndent = verticalSpacing;
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = verticalSpacing;
		layout.horizontalSpacing = verticalSpacing;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonBar = new Composite(this, SWT.NONE);
		buttonBar.setLayout(layout);
		buttonBar.setLayoutData(gridData);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = buttonWidth;
		// The local alias keeps the captured value stable for the lambda, as in the sign-up form.
		Button signInButton = (this.signInButton = new Button(buttonBar, SWT.PUSH));
		signInButton.setLayoutData(gridData);
		signInButton.setText("&Sign In");
		signInButton.addListener(SWT.Selection, e ->
		{
			SWTHelper.setEnabledRecursive(this, false);
			update();
			signedIn = false;
			signInEmail = email;
			signInPassword = password;
			// The returned map is not used here, and with false the recovery email is not stored;
			// the call still passes the details to performOfflineRegistration.
			collectDetails(false);
			// The progress field depends on whether a password change is requested. The callback
			// re-evaluates the same choice and drops the result if the form was rebuilt or the
			// checkbox toggled since the click.
			IZ_Text t = changingPassword ? confirmNewPasswordText : passwordText;
			// The new password is sent only while changing the password; otherwise null is passed.
			String err = licenseSystem.signIn(email, password, changingPassword ? newPassword : null, (result, errCallback) ->
			{
				display.asyncExec(() ->
				{
					if (t == (changingPassword ? confirmNewPasswordText : passwordText))
					{
						wizard.hideProgress();
						onSignInResult(result, errCallback);
					}
				});
				return null;
			});
			if (err != null)
			{ // Immediate login fail
				SWTHelper.setEnabledRecursive(this, true);
				refreshValidation();
				MessageDialog.openError(shell, "Sign In error", err);
			} else if (changingPassword)
			{
				wizard.showProgress(confirmNewPasswordText, "Changing password, please wait...");
			} else
			{
				wizard.showProgress(passwordText, "Sign in progress, please wait...");
			}
		});
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = buttonWidth;
		signOutButton = new Button(buttonBar, SWT.PUSH);
		signOutButton.setLayoutData(gridData);
		signOutButton.setText("Sign &out");
		signOutButton.addListener(SWT.Selection, e -> signOut());
		// Reset password link
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = horizontalSpacing;
		resetLink = new Link(this, SWT.NONE);
		resetLink.setLayoutData(gridData);
		resetLink.setText("Forgotten your password? <a href=\"F\">Click here to reset it</a>.");
		resetLink.addListener(SWT.Selection, e -> resetPassword());
		built = true;
		refreshValidation();
		wizard.updateConnection();
	}

	/**
	 * Syncs the new-password rows with the checkbox and does nothing if the state already matches.
	 * Clearing both fields fires their Modify listeners. layout(true, true) is required, because
	 * changing exclude has no effect until the grid is laid out again.
	 */
	private void togglePasswordChange()
	{
		boolean newValue = changePasswordButton.getSelection();
		if (newValue != changingPassword)
		{
			changingPassword = newValue;
			newPasswordText.setText("");
			confirmNewPasswordText.setText("");
			GridData newPasswordLabelData = (GridData) newPasswordLabel.getLayoutData();
			GridData confirmNewPasswordLabelData = (GridData) confirmNewPasswordLabel.getLayoutData();
			GridData newPasswordData = (GridData) newPasswordText.getLayoutData();
			GridData confirmNewPasswordData = (GridData) confirmNewPasswordText.getLayoutData();
			boolean exclude = !newValue;
			confirmNewPasswordData.exclude = exclude;
			newPasswordData.exclude = exclude;
			confirmNewPasswordLabelData.exclude = exclude;
			newPasswordLabelData.exclude = exclude;
			newPasswordLabel.setVisible(newValue);
			confirmNewPasswordLabel.setVisible(newValue);
			newPasswordText.setVisible(newValue);
			confirmNewPasswordText.setVisible(newValue);
			layout(true, true);
			refreshValidation();
			if (newValue)
			{
				newPasswordText.setFocus();
			}
		}
	}

	/**
	 * Runs only after a sign-up or sign-in and a confirmed question. It signs out of the license
	 * system, forgets the email, recovery email and password, and rebuilds an empty sign-up form.
	 */
	private void signOut()
	{
		if ((signedUp || signedIn) && MessageDialog.openQuestion(shell, "Sign Out", "Are you sure that you wish to sign out?"))
		{
			SWTHelper.setEnabledRecursive(this, false);
			update();
			licenseSystem.signOut();
			registrationComplete = false;
			signedIn = false;
			signedUp = false;
			password = null;
			signInPassword = null;
			signInEmail = null;
			recoveryEmail = null;
			email = null;
			// Enables the composite itself; showSignUp then calls clearPage, which re-enables all
			// remaining children.
			setEnabled(true);
			showSignUp();
		}
	}

	/**
	 * result must be non-null, because it is dereferenced before err is checked. A failed result
	 * without err uses the result's English message. registrationComplete is true only for plain
	 * SUCCESS. SUCCESS_CHANGE_PASSWORD leaves signedIn false and opens the new-password rows.
	 * Every other success signs the user in and advances the wizard while the page is visible.
	 */
	private void onSignInResult(SigninResult result, String err)
	{
		if (!isDisposed())
		{
			if ((mode == 1))
			{
				// A mismatch means the user edited the email or password during the request, so
				// the outcome no longer applies and the page is just re-enabled.
				if ((signInEmail != null) && signInEmail.equals(email) && (signInPassword != null) && signInPassword.equals(password))
				{
					if (!result.isSuccessful())
					{
						if (err == null)
						{
							err = result.englishMessage;
						}
					}
					registrationComplete = result.equals(SigninResult.SUCCESS);
					if (err != null)
					{
						signedIn = false;
						SWTHelper.setEnabledRecursive(this, true);
						refreshValidation();
						String s = "Sign in failed: " + err;
						ILog.WARNING(getClass(), s);
						if (isVisible())
						{
							MessageDialog.openError(shell, "Sign In failed", s);
						}
					} else
					{
						if (result.equals(SigninResult.SUCCESS_CHANGE_PASSWORD)) // Password must be changed
						{
							SWTHelper.setEnabledRecursive(this, true);
							refreshValidation();
							ILog.INFO(getClass(),
									"Successfully signed in as \"+email+\", but you must change password now to proceed.\n\nIf you cannot find the email sent to you with the new reset password, click on the Reset Password link again.");
							if (isVisible())
							{
								// The checkbox must be set before togglePasswordChange, which
								// reads its selection to decide whether to show the rows.
								changePasswordButton.setSelection(true);
								MessageDialog.openInformation(shell, "Login",
										"You have successfully signed in, but you must change your password now.\n\nIf you cannot find the email sent to you with the new reset password, click on the Reset Password link again.");
								togglePasswordChange();
							}
						} else
						{
							signedIn = true;
							SWTHelper.setEnabledRecursive(this, true);
							refreshValidation();
							ILog.INFO(getClass(),
									registrationComplete
											? "Successfully signed in as " + email + ", you have already completed the registration process previously so it will be skipped in the setup wizard"
											: "Successfully signed in as " + email);
							if (isVisible())
							{
								MessageDialog.openInformation(shell, "Sign In", "You have successfully signed in.");
								wizard.advance(false);
							}
						}
					}
				} else
				{
					SWTHelper.setEnabledRecursive(this, true);
					refreshValidation();
				}
			}
		}
	}

	/**
	 * Counterpart of showSignIn; the rebuild restores the kept email and may start a new taken
	 * check for it.
	 */
	private void showSignUp()
	{
		clearPage();
		buildSignUpForm();
		layout(true, true);
		refreshValidation();
		emailText.setFocus();
	}

	/**
	 * After confirmation, requests a password reset for the current email. When the request is
	 * accepted, the password fields are cleared and the password change is closed through the
	 * checkbox. Validation runs before the whole page is disabled, so the disabled state is what
	 * stays while the callback is pending.
	 */
	private void resetPassword()
	{
		if (MessageDialog.openQuestion(shell, "Forgotten password",
				"If you reset your password, an email will be sent with instructions on how to reset your password.\n\nAre you sure that you wish to reset your password?"))
		{
			String err = licenseSystem.resetPassword(email, (errCallback) ->
			{
				display.asyncExec(() ->
				{
					wizard.hideProgress();
					onResetResult(errCallback);
				});
				return null;
			});
			if (err != null)
			{ // Immediate reset fail
				SWTHelper.setEnabledRecursive(this, true);
				refreshValidation();
				MessageDialog.openError(shell, "Sign Up Error", err);
			} else
			{
				passwordText.setText("");
				newPasswordText.setText("");
				confirmNewPasswordText.setText("");
				changePasswordButton.setSelection(false);
				togglePasswordChange();
				refreshValidation();
				SWTHelper.setEnabledRecursive(this, false);
				wizard.showProgress(resetLink, "Resetting your password.\nYou will receive an email.\nPlease wait...");
				update();
			}
		}
	}

	/**
	 * A missing final period is added so the reason reads as a sentence, for example "unknown
	 * user" becomes "unknown user.". On success the page shows the new-password rows with empty
	 * fields and focuses the current-password field, for the password from the reset email.
	 */
	private void onResetResult(String err)
	{
		if (err == null)
		{
			MessageDialog.openInformation(shell, "Forgotten password",
					"The password has successfully been reset.\n\nYou will shortly receive an email with instructions on how to proceed with changing your password.");
		} else
		{
			if (!err.endsWith("."))
			{
				err += ".";
			}
			MessageDialog.openError(shell, "Forgotten password", "Failed resetting your password.\n\nReason: " + err);
		}
		SWTHelper.setEnabledRecursive(this, true);
		if (err == null)
		{
			changePasswordButton.setSelection(true);
			togglePasswordChange();
			passwordText.setText("");
			passwordText.setFocus();
			newPasswordText.setText("");
			confirmNewPasswordText.setText("");
		}
		refreshValidation();
	}

	/** Alternative panel (to login) for offline mode */
	private void buildOfflineForm()
	{
		mode = 2;
		licenseSystem.addListener(licenseListener);
		// Start form
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		Label text = new Label(this, SWT.NONE);
		text.setLayoutData(gridData);
		text.setFont(appUI.getHeadingFont());
		text.setText("Offline:");
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		text = new Label(this, SWT.WRAP);
		text.setLayoutData(gridData);
		text.setText(
				"Attempting to connect to the IIZI License System server. In the mean time, you can start to fill in your email(s).\n\nYou can also choose to continue the registration process offline, but you will be required to register in a few days.");
		buildEmailFields();
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridData);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = verticalSpacing;
		gridData.widthHint = wrapWidth;
		text = new Label(this, SWT.WRAP);
		text.setLayoutData(gridData);
		text.setText(
				"To continue offline registration, click below once you have filled your email and optionally a recovery mail in case you forget your password.");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = horizontalSpacing;
		offlineButton = new Button(this, SWT.PUSH);
		offlineButton.setLayoutData(gridData);
		offlineButton.setText("      &Continue offline registration >      ");
		// Stores the details for offline registration and unregisters the listener, so a later
		// connect no longer swaps this form out, then lets the wizard advance with the offline
		// flag.
		offlineButton.addListener(SWT.Selection, e ->
		{
			offlineContinued = true;
			collectDetails(true);
			refreshValidation();
			licenseSystem.removeListener(licenseListener);
			wizard.advance(true);
		});
		built = true;
		refreshValidation();
		wizard.updateConnection();
	}

	boolean isOfflineMode()
	{
		return (mode == 2) ? true : false;
	}

	/**
	 * Recomputes the page state from the String fields. At most one error, warning and info
	 * message is kept. The first one set generally wins because of null guards, although a
	 * password policy warning replaces an earlier warning. The highest severity is passed to the
	 * wizard: 3 error, 2 warning, 1 info, 0 none. Button enabling follows the same checks, and
	 * every control access is null-guarded or limited to the mode that creates the control.
	 */
	void refreshValidation()
	{
		// Returns while a form is under construction, so partly built forms are never read.
		if (!built && !isDisposed())
		{
			return;
		}
		WelcomePage welcomePage = this.wizard.startPage;
		boolean showValidation = false;
		String errorMessage = null;
		String warningMessage = null;
		String infoMessage = null;
		if (this.mode == 0) // Sign up mode
		{
			// A successful sign-up sets an info message, which skips all field checks below, and
			// locks the whole page.
			if (this.signedUp)
			{
				showValidation = true;
				infoMessage = "You have successfully signed up. Click on " + (welcomePage.createTemplate ? "\"Next >\" to continue." : "\"Finish\" to continue.");
				SWTHelper.setEnabledRecursive(this, false);
			}
		} else if ((this.mode == 1) && this.signedIn) // In sign in mode
		{
			showValidation = true;
			infoMessage = "You are successfully signed in. Click on " + (welcomePage.createTemplate ? "\"Next >\" to continue." : "\"Finish\" to continue.");
			SWTHelper.setEnabledRecursive(this, false);
			// The page and the button bar are re-enabled so that the sign-out button, enabled at
			// the end of this method, can still be clicked after a sign-in.
			this.setEnabled(true);
			this.buttonBar.setEnabled(true);
		}
		if (infoMessage == null)
		{
			// Email
			Color fg = null, bg = null;
			boolean sendCodeButtonEnabled = false;
			if ((this.email == null) || this.email.isEmpty())
			{
				warningMessage = "You must specify your email.";
				fg = appUI.warningForeground;
				bg = appUI.warningBackground;
			} else if (!Utilities.isValidEmail(this.email))
			{
				errorMessage = "Email address \"" + this.email + "\" is invalid.";
				fg = appUI.errorForeground;
				bg = appUI.errorBackground;
			} else
			{
				// In offline mode a valid email is enough to be shown as valid; no server check
				// applies.
				if (this.mode == 2) // Offline mode is valid (and can proceed)
				{
					showValidation = true;
				} else if (this.mode == 0)
				{
					String tipText = null;
					switch (this.emailCheckState)
					{
					case 0: // Email not checked to be free
						tipText = "Email has not yet been checked to be free";
						fg = appUI.warningForeground;
						bg = appUI.warningBackground;
						break;
					case 1: // Email being checked
						tipText = "Checking if email is free";
						fg = appUI.infoForeground;
						bg = appUI.infoBackground;
						break;
					case 2: // Taken
						// The taken message is both the tooltip and the page error, so the user
						// sees why sign-up is blocked.
						tipText = errorMessage = "Email \"" + this.checkedEmail + "\" is taken. If this email is yours, click \"choose to Sign In\" instead.";
						fg = appUI.errorForeground;
						bg = appUI.errorBackground;
						break;
					case 3: // Free
						// Sending the validation mail requires a confirmed free email, which only
						// state 3 gives.
						sendCodeButtonEnabled = true;
						tipText = "Email \"" + this.checkedEmail + "\" is free";
						fg = appUI.greenForeground;
						bg = appUI.greenBackground;
						break;
					}
					this.emailText.setToolTipText(tipText);
				}
			}
			if (this.mode == 1)
			{
				// Resetting needs a syntactically valid email to send the reset mail to.
				this.resetLink.setEnabled((warningMessage == null) && (errorMessage == null));
			}
			if (this.sendCodeButton != null)
			{
				this.sendCodeButton.setEnabled(sendCodeButtonEnabled);
				this.sendCodeButton.setToolTipText(sendCodeButtonEnabled ? "Sends an email to \"" + this.email + "\" with a validation code to input below" : null);
			}
			this.emailText.setForeground(fg);
			this.emailText.setBackground(bg);
			// An empty recovery email only adds an info hint when nothing else is wrong; the same
			// address as the email gives a warning, and an invalid address gives an error.
			if (this.recoveryEmailText != null)
			{
				bg = fg = null;
				if ((this.recoveryEmail != null) && !this.recoveryEmail.isEmpty())
				{
					if (Utilities.isValidEmail(this.recoveryEmail))
					{
						if (this.recoveryEmail.equals(this.email))
						{
							if (warningMessage == null)
							{
								warningMessage = "Email and Recovery email are the same";
							}
							fg = appUI.warningForeground;
							bg = appUI.warningBackground;
						}
					} else
					{
						if (errorMessage == null)
						{
							errorMessage = "Recovery email address \"" + this.recoveryEmail + "\" is invalid.";
						}
						fg = appUI.errorForeground;
						bg = appUI.errorBackground;
					}
				} else if ((this.email != null) && (warningMessage == null) && (errorMessage == null))
				{
					infoMessage = "Recovery email is highly recommended and can be used when you have forgotten your password.";
					fg = appUI.infoForeground;
					bg = appUI.infoBackground;
				}
				this.recoveryEmailText.setForeground(fg);
				this.recoveryEmailText.setBackground(bg);
			}
			if ((this.mode == 0) && (this.codeText != null)) // Validation code state
			{
				boolean codeIsEnabled = false;
				boolean verifyEnabled = false;
				bg = null;
				String message = null;
				if ((this.emailCheckState == 3) && sendCodeButtonEnabled) // Free
				{
					// Code state belongs to one email, so a change of email drops back to 0 (not
					// verified).
					if (!this.email.equals(this.codeEmail))
					{
						this.codeState = 0;
					}
					switch (this.codeState)
					{
					case 0: // Not yet verified
						// Code entry opens only after a mail was requested for exactly this email;
						// before that, case 0 leaves the code field disabled.
						if (this.email.equals(this.pendingCodeEmail)) // Pending code request
						{
							message = "Verification code must be filled in and verified";
							fg = appUI.warningForeground;
							bg = appUI.warningBackground;
							codeIsEnabled = true;
							verifyEnabled = true;
							if (warningMessage == null)
							{
								warningMessage = message;
							}
						}
						break;
					case 1: // Validation code verifying
						message = "Verification code is being verified";
						fg = appUI.infoForeground;
						bg = appUI.infoBackground;
						verifyEnabled = false;
						codeIsEnabled = false;
						if (warningMessage == null)
						{
							warningMessage = message;
						}
						break;
					case 2: // Validation failure
						message = "Verification code does not match (you can always re-send a new mail)";
						fg = appUI.errorForeground;
						bg = appUI.errorBackground;
						verifyEnabled = true;
						codeIsEnabled = true;
						if (errorMessage == null)
						{
							errorMessage = message;
						}
						break;
					case 3: // Valid
						message = "Verification code " + this.submittedCode + " is valid for email " + this.codeEmail;
						fg = appUI.greenForeground;
						bg = appUI.greenBackground;
						codeIsEnabled = true;
						break;
					case 4: // Validate later
						message = "Verification of email must be done within one week";
						fg = null;
						codeIsEnabled = true;
						break;
					}
				}
				// With an open code field but no code typed, Validate now stays disabled while
				// Validate later follows verifyEnabled. For example, just after the mail is sent:
				// code open, verify true, so later is enabled and now is disabled.
				if (codeIsEnabled && ((this.validationCode == null) || this.validationCode.isEmpty())) // No code entered
				{
					if (this.validateLaterButton != null)
					{
						this.validateLaterButton.setEnabled(verifyEnabled);
					}
					verifyEnabled = false;
				} else if (this.validateLaterButton != null)
				{
					this.validateLaterButton.setEnabled(verifyEnabled);
				}
				this.codeText.setForeground(fg);
				this.codeText.setBackground(bg);
				this.codeText.setEnabled(codeIsEnabled);
				this.codeText.setToolTipText(message);
				this.validateButton.setEnabled(verifyEnabled);
			}
			boolean signEnabled = false;
			boolean passwordEnabled = false;
			// The password checks apply after the email code is verified (state 3) in sign-up
			// mode, and always in sign-in mode.
			if (((this.mode == 0) && sendCodeButtonEnabled && (this.codeState == 3)) || (this.mode == 1))
			{ // Code verified
				passwordEnabled = true;
				bg = null;
				if ((this.password == null) || this.password.isEmpty())
				{
					passwordEnabled = false;
					fg = appUI.warningForeground;
					bg = appUI.warningBackground;
					if (warningMessage == null)
					{
						warningMessage = "Password must be filled in";
					}
				} else if (!this.changingPassword) // Check against the password policy
				{
					String policyMessage = this.passwordPolicy.check(this.password);
					if (policyMessage != null)
					{
						passwordEnabled = false;
						// This assignment replaces any earlier warning, so the policy message
						// takes priority over, for example, the recovery email warning.
						warningMessage = "Password policy requires a strong password. " + policyMessage;
						fg = appUI.warningForeground;
						bg = appUI.warningBackground;
					}
				}
				this.passwordText.setForeground(fg);
				this.passwordText.setBackground(bg);
				if (this.mode == 0)
				{
					bg = null;
					if (passwordEnabled)
					{ // Check password confirmation
						if ((this.confirmPassword == null) || !this.confirmPassword.equals(this.password))
						{
							fg = appUI.errorForeground;
							bg = appUI.errorBackground;
							if (errorMessage == null)
							{
								errorMessage = "The two passwords do not match";
							}
						}
					}
					this.confirmPasswordText.setForeground(fg);
					this.confirmPasswordText.setBackground(bg);
					// Sign Up is enabled only when no error or warning remains and the user isn't
					// already signed up.
					if (((errorMessage == null) && (warningMessage == null)) && !this.signedUp)
					{
						warningMessage = "Please Sign Up to continue";
						signEnabled = true;
					}
				} else
				{
					if ((this.mode == 1) && this.changingPassword)
					{
						// fgx/bgx colour the new-password field, while fg/bg colour its
						// confirmation field, which also gets the match and same-as-old errors.
						Color fgx = null, bgx = null;
						passwordEnabled = true;
						bg = null;
						if ((this.newPassword == null) || this.newPassword.isEmpty())
						{
							passwordEnabled = false;
							fgx = appUI.warningForeground;
							bgx = appUI.warningBackground;
							if (warningMessage == null)
							{
								warningMessage = "Password must be filled in";
							}
						} else
						{
							String policyMessage = this.passwordPolicy.check(this.newPassword);
							if (policyMessage != null)
							{
								passwordEnabled = false;
								fgx = appUI.warningForeground;
								bgx = appUI.warningBackground;
								if (warningMessage == null)
								{
									warningMessage = "Password policy requires a strong password. " + policyMessage;
								}
							}
						}
						if (passwordEnabled)
						{
							if ((this.confirmNewPassword == null) || !this.confirmNewPassword.equals(this.newPassword))
							{
								fg = appUI.errorForeground;
								bg = appUI.errorBackground;
								if (errorMessage == null)
								{
									errorMessage = "The two passwords do not match";
								}
							} else if (this.newPassword.equals(this.password))
							{
								fg = appUI.errorForeground;
								bg = appUI.errorBackground;
								if (errorMessage == null)
								{
									errorMessage = "The new password is the same as the old one";
								}
							}
						}
						this.newPasswordText.setForeground(fgx);
						this.newPasswordText.setBackground(bgx);
						this.confirmNewPasswordText.setForeground(fg);
						this.confirmNewPasswordText.setBackground(bg);
					}
					if (!this.signedIn && (warningMessage == null) && (errorMessage == null))
					{
						warningMessage = "Please sign in to continue";
						signEnabled = true;
					}
				}
			}
			// When any error is present, both sign buttons keep the enabled state they already
			// had.
			if (errorMessage == null)
			{
				if (this.signUpButton != null)
				{
					this.signUpButton.setEnabled(signEnabled);
				}
				if (this.signInButton != null)
				{
					this.signInButton.setEnabled(signEnabled);
				}
			}
			if (this.offlineButton != null)
			{
				// Offline continuation needs a valid email with no warning; the recovery email
				// hint is only info and doesn't block it.
				this.offlineButton.setEnabled((errorMessage == null) && (warningMessage == null));
			}
		} else
		{
			if (this.mode == 1) // When signed in
			{
				this.resetLink.setEnabled(false);
			}
		}
		String text = null;
		int severity = 0;
		if (errorMessage != null)
		{
			severity = 3;
			text = errorMessage;
		} else if (warningMessage != null)
		{
			severity = 2;
			text = warningMessage;
		} else if (infoMessage != null)
		{
			severity = 1;
			text = infoMessage;
		}
		// Valid requires a shown validation and no warning or error, and then also a completed
		// sign-in or sign-up for the online modes.
		boolean valid = showValidation && (severity <= 1);
		if (valid)
		{
			if ((this.mode == 1) && !this.signedIn)
			{
				text = "Please sign in.";
				severity = 2;
				valid = false;
			} else if ((this.mode == 0) && !this.signedUp)
			{
				text = "Please sign up.";
				severity = 2;
				valid = false;
			}
		}
		this.validationMessage.setMessage(text, severity);
		// && binds before ||: online modes report valid, while offline mode reports valid only
		// after Continue was pressed.
		this.validationMessage.onValidate(valid && (this.mode != 2) || ((this.mode == 2) && this.offlineContinued));
		if (this.signOutButton != null)
		{
			this.signOutButton.setEnabled(this.signedUp || this.signedIn);
		}
	}

	/**
	 * Runs on the display thread. Only the offline form reacts: it tells the user, notes whether
	 * this page is the wizard's current page, rebuilds the online form used before going offline
	 * and shows the page again if it was current.
	 */
	private void onLicenseServerConnected()
	{
		if (mode == 2)
		{
			boolean isVisible = false;
			if (wizard != null)
			{
				MessageDialog.openConfirm(shell, "License Server Connected",
						"The License Server is connected and the normal Sign up or Sign in procedure will continue.");
				// Read before the rebuild, because clearPage and the build methods change the
				// page's children.
				isVisible = wizard.getContainer().getCurrentPage() == wizard.userPage;
			}
			clearPage();
			if (previousMode == 1)
			{
				buildSignInForm();
			} else
			{
				buildSignUpForm();
			}
			if (isVisible)
			{
				wizard.getContainer().showPage(wizard.userPage);
			}
			layout(true, true);
			if (isVisible && (emailText != null))
			{
				emailText.setFocus();
			}
			refreshValidation();
			wizard.refreshButtons();
		}
	}

	/**
	 * Always cancels the wizard's registration. The form is kept when it is already offline or
	 * when the user has already signed up or in; otherwise the page switches to the offline form
	 * and remembers the online mode for the reconnect.
	 */
	private void onLicenseServerClosed()
	{
		wizard.cancelRegistration();
		if (mode == 2)
		{
			return;
		}
		if (((mode == 0) && signedUp) || ((mode == 1) && signedIn))
		{
			return;
		}
		previousMode = mode;
		clearPage();
		buildOfflineForm();
		layout(true, true);
		if (emailText != null)
		{
			emailText.setFocus();
		}
		refreshValidation();
		wizard.refreshButtons();
	}

	/**
	 * Lets the wizard force the offline form on demand when the license system reports no
	 * connection.
	 */
	void checkLicenseConnection()
	{
		if (!licenseSystem.isConnected())
		{
			onLicenseServerClosed();
		}
	}

	/** @param setEmail also set the recovery email when collecting details */
	private Map<String, String> collectDetails(boolean setEmail)
	{
		Map<String, String> map = licenseSystem.getDetails();
		map.put("IZS-Email", email);
		if (setEmail)
		{
			licenseSystem.setRecoveryEmail(recoveryEmail);
		}
		licenseSystem.performOfflineRegistration(map, this);
		return map;
	}

	/**
	 * Offline mode collects no password, so null is returned there even if a password was typed on
	 * an earlier form.
	 */
	String getPassword()
	{
		return (mode != 2) ? password : null;
	}
}
