/*
 * Shows the license state of one license system as a two-column settings page, with signed-in user
 * details, validity and trial dates, a profile picture and Activate and Change user buttons. The
 * constructor registers a server listener and builds the controls through createControls.
 * createControls ends by calling refreshDetails, which fills the fields from the license system
 * and then calls updateStatus to set the state text, the connection label and which actions are
 * enabled. Activation and trial extension finish through callbacks that re-enable the page and
 * refresh it. Changing user disposes every child control and rebuilds the page.
 */
package com.zaltenex.setup;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropEditorPart;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ILicenceSystemComm;
import com.galvedor.license.ILicenseServerListener;
import com.galvedor.license.ProfilePicture;
import com.galvedor.license.ValidateReply;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.user.IBasicUserInfoDetailNames;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.coobird.thumbnailator.Thumbnails;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class LicenseSystemPageComposite extends Composite implements IBasicUserInfoDetailNames {
	
	/**
	 * May be null; in that case the constructor shows only an error composite, and no other member
	 * touches the controls.
	 */
	private final IDesignerLicenseSystem licenseSystem;
	
	private final ApplicationUI application = ApplicationUI.getInstance();
	private final Display display;
	private final int spacing;
	
	/**
	 * Mirrors the server connection as reported by serverListener; updateStatus reads it to choose
	 * the label and the enabled buttons.
	 */
	private boolean connected;
	/**
	 * True when getDetails returned null on the last refresh; updateStatus then enables only
	 * Change user.
	 */
	private boolean noDetails;
	
	private Text emailText;
	private Text recoveryEmailText;
	private Text developerIdText;
	private Text developerGroupIdText;
	private Text informationText;
	
	/**
	 * The three trial fields and trialExtendedLink are created only when isTrialMode() is true, so
	 * code that uses them checks for null first.
	 */
	private Text trialStartText;
	private Text trialExtensionText;
	private Text trialEndText;
	
	private int pictureSize;
	private Link profilePictureLink;
	private Label pictureLabel;
	/**
	 * Layout data for the picture link and the bordered picture label; their exclude flags are set
	 * together with the controls' visibility so a hidden picture takes no space.
	 */
	private GridData pictureLayoutData;
	private GridData informationLayoutData;
	/**
	 * Picture chosen by the user on this page; while set, refreshDetails keeps it instead of
	 * fetching the one stored in the license system.
	 */
	private File pictureFile;
	private File temporaryPictureFile;
	/**
	 * Last path chosen in the file dialog, used as the default the next time the dialog opens.
	 */
	private String lastPicturePath;
	/**
	 * Picture obtained from the license system; its temporary files are deleted when it is
	 * replaced or the page is disposed.
	 */
	private ProfilePicture profilePicture;
	
	private Label validFromLabel;
	private Label validToLabel;
	private Text validFromText;
	private Text validToText;
	/**
	 * The four layout data objects of the validity rows, whose exclude flags are switched together
	 * in refreshDetails.
	 */
	private GridData validFromLayoutData;
	private GridData validFromLabelLayoutData;
	private GridData validFromTextLayoutData;
	private GridData validToTextLayoutData;
	
	private Text installIdText;
	private Text licenseStateText;
	private Link trialExtendedLink;
	private Button activateButton;
	private Button changeUserButton;
	private Label connectionLabel;
	/**
	 * Canonical file of the image currently shown; loadProfilePicture skips reloading when asked
	 * for the same file again.
	 */
	private File lastCanonicalFile;
	
	/**
	 * The connected flag filters out repeated notifications, so each change of state queues only
	 * one refresh. asyncExec runs updateStatus later on the display's UI thread, where the widgets
	 * may be touched.
	 */
	private final ILicenseServerListener serverListener = new ILicenseServerListener() {
	    
	    @Override
	    public void onConnected(final ILicenceSystemComm comm) {
	        if (!connected) {
	            connected = true;
                display.asyncExec(() -> updateStatus());
	        }
	    }
	    
	    @Override
	    public void onClosed(final ILicenceSystemComm comm) {
	        if (connected) {
	            connected = false;
                display.asyncExec(() -> updateStatus());
	        }
	    }
	};

	/**
	 * Construct the composite.
	 * 
	 * @param parent The parent of the composite.
	 * @param licenseSystem The license system for which this composite is for.
	 */
	public LicenseSystemPageComposite(final Composite parent, final IDesignerLicenseSystem licenseSystem) {
		// Calls preOpen before asking isConnected and adding the listener, and the dispose handler
		// undoes these steps in reverse: it removes the listener, calls preClose and deletes the
		// picture temporaries.
		super(parent, 0);
		
		this.licenseSystem = licenseSystem;
		
		display = parent.getDisplay();
		
		// Column 1 holds the labels and column 2 the values. The horizontal spacing is also stored
		// in spacing and reused as the vertical indent that separates groups of rows.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		spacing = layout.horizontalSpacing = application.s10();
		setLayout(layout);
		
		if (licenseSystem != null) {
			licenseSystem.preOpen();
			connected = licenseSystem.isConnected();
            licenseSystem.addListener(serverListener);
			addListener(SWT.Dispose, event -> {
				licenseSystem.removeListener(serverListener);
				licenseSystem.preClose();
				clearProfilePicture(true);
			});
			createControls();
		} else {
			// Spans both columns and fills the page when no license system is present.
			PropEditorPart.createLicenseExceptionComposite(this, "License System is not loaded").setLayoutData(
																		new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		}
	}
	
	private void createControls() {
		// Heading row spanning both columns. In each group the first label and its value get the
		// same verticalIndent so the two columns stay aligned.
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1);
		Label label = new Label(this, 0);
		label.setLayoutData(layoutData);
		label.setFont(application.getBoldFont());
		
		if (licenseSystem == null) {
			label.setText("License System failed to load.");
			
			return;
		}
		
		label.setText("zalteNex Licensee:");
		
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.verticalIndent = spacing;
		label = new Label(this, 0);
		label.setLayoutData(layoutData);
		label.setText("Email:");
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.verticalIndent = spacing;
		emailText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
		emailText.setLayoutData(layoutData);
		emailText.setMessage("(no signed in user)");
		
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		label = new Label(this, 0);
		label.setLayoutData(layoutData);
		label.setText("Recovery email:");
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		recoveryEmailText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
		recoveryEmailText.setLayoutData(layoutData);
		recoveryEmailText.setMessage("(n/a)");
		
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.verticalIndent = spacing;
		label = new Label(this, 0);
		label.setLayoutData(layoutData);
		label.setText("Developer ID:");
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.verticalIndent = spacing;
		developerIdText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
		developerIdText.setLayoutData(layoutData);
		developerIdText.setMessage("(n/a)");
		
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		label = new Label(this, 0);
		label.setLayoutData(layoutData);
		label.setText("Developer Group ID:");
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		developerGroupIdText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
		developerGroupIdText.setLayoutData(layoutData);
		developerGroupIdText.setMessage("(no group)");
		
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.verticalIndent = spacing;
		label = new Label(this, 0);
		label.setLayoutData(layoutData);
		label.setText("Install ID:");
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.verticalIndent = spacing;
		installIdText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
		installIdText.setLayoutData(layoutData);
		installIdText.setMessage("(n/a)");

		layoutData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		label = new Label(this, SWT.WRAP);
		label.setLayoutData(layoutData);
		label.setText("License state:");
		
		layoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// Keeps the state text at least 400 pixels wide: for a parent 900 wide the hint is 700,
		// and for a parent not yet sized (width 0) it is 400.
		layoutData.widthHint = Math.max(400, getParent().getSize().x - 200);
		licenseStateText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
		licenseStateText.setLayoutData(layoutData);
		licenseStateText.setMessage("(n/a)");
		
		// The validity rows are built hidden or shown later by refreshDetails, depending on
		// whether the license has a validity period.
		this.validFromLayoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		this.validFromLayoutData.verticalIndent = spacing;
		validFromLabel = new Label(this, 0);
		this.validFromLabel.setLayoutData(validFromLayoutData);
		validFromLabel.setText("Valid from:");
		
		this.validFromTextLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		validFromTextLayoutData.verticalIndent = spacing;
		this.validFromText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
		this.validFromText.setLayoutData(validFromTextLayoutData);
		this.validFromText.setMessage("(no limitation)");

		this.validFromLabelLayoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		validToLabel = new Label(this, 0);
		this.validToLabel.setLayoutData(this.validFromLabelLayoutData);
		validToLabel.setText("Valid to:");
		
		this.validToTextLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		validToText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
		validToText.setLayoutData(validToTextLayoutData);
		validToText.setMessage("(no limitation)");

		// The trial rows exist only if the license system was in trial mode when the controls were
		// built; changeUser rebuilds the controls, so a new mode takes effect there.
		if (licenseSystem.isTrialMode()) {
			layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			layoutData.verticalIndent = spacing;
			label = new Label(this, 0);
			label.setLayoutData(layoutData);
			label.setText("Trial start:");
			
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.verticalIndent = spacing;
			trialStartText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
			trialStartText.setLayoutData(layoutData);
			trialStartText.setMessage("n/a");
			
			layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			label = new Label(this, 0);
			label.setLayoutData(layoutData);
			label.setText("Trial end:");
			
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			trialEndText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
			trialEndText.setLayoutData(layoutData);
			trialEndText.setMessage("n/a");
			
			layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			trialExtendedLink = new Link(this, 0);
			trialExtendedLink.setLayoutData(layoutData);
			trialExtendedLink.setText("<a href=\"E\">Trial extended by</a>:");
			trialExtendedLink.setToolTipText("Click to extend trial when less than one week remains");
			// The link is enabled only for VALID_TRIAL and TRAIL_EXPIRED replies, as set in
			// updateStatus.
			trialExtendedLink.addListener(SWT.Selection, event -> extendTrial());
	        
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			trialExtensionText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
			trialExtensionText.setMessage("(no extension)");
			trialExtensionText.setLayoutData(layoutData);
		}
		
		pictureLayoutData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		pictureLayoutData.verticalIndent = spacing;
		profilePictureLink = new Link(this, 0);
		profilePictureLink.setLayoutData(pictureLayoutData);
		profilePictureLink.setText("<a href=\"C\">Profile picture</a>:");
		profilePictureLink.addListener(SWT.Selection, event -> changeProfilePicture());
		profilePictureLink.setToolTipText("Click to change profile picture.\n\nThe image file must be smaller than 1 MB and its\nsize 250x250 pixels or larger, preferably square.");
		
		layoutData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		layoutData.verticalIndent = spacing;
		label = new Label(this, 0);
		label.setLayoutData(layoutData);
		label.setText("Licensee information:");
		label.setFont(application.getBoldFont());
		
		// Thumbnail edge in pixels, scaled from 130 by application.cx. The picture label is fixed
		// to a square 4 pixels larger, for example 134x134 when cx returns 130.
		pictureSize = application.cx(130);
		this.informationLayoutData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		this.informationLayoutData.verticalIndent = spacing;
		this.informationLayoutData.heightHint =
		this.informationLayoutData.widthHint =
		this.informationLayoutData.minimumHeight =
		this.informationLayoutData.minimumWidth = pictureSize + 4;
		pictureLabel = new Label(this, SWT.BORDER);
		pictureLabel.setLayoutData(informationLayoutData);
		pictureLabel.setAlignment(SWT.CENTER);
		
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.verticalIndent = spacing;
		informationText = new Text(this, SWT.H_SCROLL|SWT.V_SCROLL|SWT.MULTI|SWT.READ_ONLY);
		informationText.setLayoutData(layoutData);
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		layoutData.verticalIndent = spacing;
		label = new Label(this, SWT.SEPARATOR|SWT.HORIZONTAL);
		label.setLayoutData(layoutData);
		
		// Nested three-column row for the two buttons and the connection label, spanning both
		// columns of the page.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = spacing;
		layout.marginBottom = spacing;
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 2, 1);
		layoutData.verticalIndent = spacing;
		Composite composite = new Composite(this, 0);
		composite.setLayout(layout);
		composite.setLayoutData(layoutData);
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// Both buttons share this width hint so they have the same size.
		int width = layoutData.widthHint = application.cx(100);
		activateButton = new Button(composite, SWT.PUSH);
		activateButton.setLayoutData(layoutData);
		activateButton.setText("&Activate");
		activateButton.addListener(SWT.Selection, event -> activate());
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		layoutData.widthHint = width;
		changeUserButton = new Button(composite, SWT.PUSH);
		changeUserButton.setLayoutData(layoutData);
		changeUserButton.setText("&Change user");
		changeUserButton.setToolTipText("Enables you to sign in, optionally with another user");
		changeUserButton.addListener(SWT.Selection, event -> changeUser());
		
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalIndent = spacing;
		connectionLabel = new Label(composite, 0);
		connectionLabel.setLayoutData(layoutData);
		
		refreshDetails();
	}
	
	private void refreshDetails() {
		// May run from a callback after the page is closed, so it returns when disposed.
		if (isDisposed()) {
			return;
		}
		
		String name;
		
		noDetails = false;
		// A null map becomes an empty map, so every later lookup yields null and the page shows
		// its signed-out state.
		Map details = licenseSystem.getDetails();
		if (details == null) {
			details = new HashMap();
			noDetails = true;
		}
		
		String email = (String)details.get("IZS-Email");
		emailText.setText(email != null ? email : "");
		
		installIdText.setText(licenseSystem.getInstallationID());
		
		long[] periods = licenseSystem.getValidityPeriod();
		// Validity rows show only for a signed-in user when the start or end is positive; for
		// example, periods {0, end} shows an empty Valid from and a formatted Valid to.
		boolean visible = email != null && (periods[0] > 0 || periods[1] > 0);
		validFromLabel.setVisible(visible);
		validToLabel.setVisible(visible);
		validFromText.setVisible(visible);
		validToText.setVisible(visible);
		validFromLayoutData.exclude = validFromLabelLayoutData.exclude = 
		validFromTextLayoutData.exclude = validToTextLayoutData.exclude = !visible;
		
		if (visible) {
			validFromText.setText(periods[0] > 0 ? Utilities.formatDate(periods[0]) : "");
			validToText.setText(periods[1] > 0 ? Utilities.formatDate(periods[1]) : "");
		}

		// Non-null only in trial mode. The end date is start + duration + extension: with a start
		// S, 30 days of duration and 7 days of extension, the end shows S plus 37 days. The
		// extension is divided by 1000 before decorateDuration formats it.
		if (trialStartText != null) {
			long start = licenseSystem.getTrialStarted();
			long duration = licenseSystem.getTrialDuration();
			long extension = licenseSystem.getTrialExtension();
			String startStr = "";
			String endStr = "";
			String extensionStr = "";
			
			if (start > 0) {
				startStr = Utilities.formatDate(start);
				endStr = Utilities.formatDate(start + duration + extension);
				extensionStr = extension > 0 ? PrettyLocaledTexts.getDefault().decorateDuration(
																extension / 1000, 5, 1, 3) : "";
			}
			
			trialStartText.setText(startStr);
			trialEndText.setText(endStr);
			trialExtensionText.setText(extensionStr);
		}
		
		// An email in the details marks a signed-in user; without it the else branch clears the
		// user fields and hides the picture.
		if (email != null) {
			email = (String)details.get("IZS-AdditionalEmail");
			recoveryEmailText.setText(email != null ? email : "");
			
			name = licenseSystem.getDeveloperID();
			developerIdText.setText(name != null ? name : "");
			
			name = licenseSystem.getDeveloperGroupID();
			developerGroupIdText.setText(name != null ? name : "");
			
			boolean haveProfilePicture = false;
			// A picture chosen on this page wins. Otherwise the stored picture is loaded, and when
			// none exists the earlier one's temporaries are deleted. An IOException is only
			// logged, so the picture stays hidden.
			if (pictureFile != null) {
				haveProfilePicture = true;
			} else {
				try {
					ProfilePicture picture = licenseSystem.getProfilePicture();
					if (picture != null) {
						loadProfilePicture(picture.getFile(), picture.getName());
						profilePicture = picture;
						haveProfilePicture = true;
					} else {
						clearProfilePicture(true);
					}
				} catch (IOException e) {
					ILog.WARNING(getClass(), "Failed creating profile picture file: " + e.getMessage());
				}
			}
			
			if (!haveProfilePicture) {
				// Passing null only resets lastCanonicalFile, so the next real picture is loaded
				// again instead of being skipped as unchanged.
				loadProfilePicture(null, null);
			}
			
			profilePictureLink.setVisible(haveProfilePicture);
			pictureLabel.setVisible(haveProfilePicture);
			pictureLayoutData.exclude = informationLayoutData.exclude = !haveProfilePicture;
			
			String prefix = "";
			StringBuilder builder = new StringBuilder();
			name = (String)details.get("IZS-FullName");
			
			// FullName is used as is. Otherwise the first, middle and last names are joined by
			// single spaces; for example, First "Ada" and Last "Lee" with no middle name give "Ada
			// Lee".
			if (name != null && !name.isEmpty()) {
				builder.append(prefix).append(name);
			} else {
				name = (String)details.get("IZS-FirstName");
				if (name != null && !name.isEmpty()) {
					builder.append(prefix).append(name);
					prefix = " ";
				}
				
				name = (String)details.get("IZS-MiddleName");
				if (name != null && !name.isEmpty()) {
					builder.append(prefix).append(name);
					prefix = " ";
				}
				
				name = (String)details.get("IZS-LastName");
				if (name != null && !name.isEmpty()) {
					builder.append(prefix).append(name);
				}
			}
			
			name = (String)details.get("IZS-JobTitle");
			if (name != null && !name.isEmpty()) {
				builder.append('\n').append(name);
			}

			// The company starts after a blank line, and each address part that follows goes on
			// its own line.
			name = (String)details.get("IZS-CompanyName");
			if (name != null && !name.isEmpty()) {
				builder.append("\n\n").append(name);
			}
			
			name = (String)details.get("IZS-Address");
			if (name != null && !name.isEmpty()) {
				builder.append('\n').append(name);
			}

			name = (String)details.get("IZS-Address-2");
			if (name != null && !name.isEmpty()) {
				builder.append('\n').append(name);
			}

			name = (String)details.get("IZS-Address-3");
			if (name != null && !name.isEmpty()) {
				builder.append('\n').append(name);
			}

			name = (String)details.get("IZS-StateProvince");
			if (name != null && !name.isEmpty()) {
				builder.append('\n').append(name);
			}

			// The zip code and city share a line, as in "12345 Springfield". Without a zip code,
			// prefix stays a newline and the city gets its own line.
			prefix = "\n";
			name = (String)details.get("IZS-ZipCode");
			if (name != null && !name.isEmpty()) {
				builder.append('\n').append(name);
				prefix = " ";
			}
			
			name = (String)details.get("IZS-City");
			if (name != null && !name.isEmpty()) {
				builder.append(prefix).append(name);
			}

			name = (String)details.get("IZS-Country");
			if (name != null && !name.isEmpty()) {
				builder.append('\n').append(name);
			}

			// Phones start after a blank line, and a second phone goes on the next line.
			prefix = "\n\n";
			name = (String)details.get("IZS-WorkPhone");
			if (name != null && !name.isEmpty()) {
				builder.append(prefix).append("Work phone: ").append(name);
				prefix = "\n";
			}

			name = (String)details.get("IZS-WorkMobile");
			if (name != null && !name.isEmpty()) {
				builder.append(prefix).append("Work mobile: ").append(name);
				prefix = "\n";
			}
			
			// trim drops the leading newlines left when earlier parts are missing; for example,
			// only a company name gives "\n\nAcme", which becomes "Acme".
			name = builder.toString().trim();
			informationText.setText(name.isEmpty() ? "(No information available)" : name);
			
			GC gc = new GC(informationText);
			gc.setFont(informationText.getFont());
			Point pt = new Point(0, 4);
			
			for (String line : name.split("\n")) {
				Point pt2 = gc.stringExtent(line + " ");
				pt.x = Math.max(pt.x, pt2.x);
				pt.y += pt2.y;
			}
			
			gc.dispose();
			
			// Let Text control compute it's own size:
			Point pt2 = informationText.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			GridData layoutData = (GridData)informationText.getLayoutData();
			layoutData.widthHint = Math.max(pt.x, pt2.x);
			layoutData.heightHint = Math.max(pt.y, pt2.y);
		} else {
			developerIdText.setText("");
			developerGroupIdText.setText("");
			informationText.setText("");
			
			// A signed-out user has no picture, so the link and label are hidden and excluded from
			// the layout.
			profilePictureLink.setVisible(false);
			pictureLabel.setVisible(false);
			pictureLayoutData.exclude = informationLayoutData.exclude = true;
		}
		
		updateStatus();
	}
	
	private void updateStatus() {
		if (isDisposed()) {
			return;
		}
		
		boolean activateEnabled = false;
		boolean changeUserEnabled = false;
		boolean extendLinkEnabled = false;
		
		// Revalidates on every call; the reply's description becomes the state text, whatever the
		// connection state.
		ValidateReply reply = licenseSystem.validate();
		licenseStateText.setText(reply.description);
		
		// While connected and without details, only Change user is enabled. With details, the
		// reply selects the actions; for example, REGISTERED_VALID_OFFLINE enables Activate but
		// not Change user. Replies not listed leave all three disabled.
		if (connected) {
			connectionLabel.setText("Connected to License Server");
			connectionLabel.setForeground(application.greenForeground);
			if (noDetails) {
				changeUserEnabled = true;
			} else {
				switch (reply) {
					case NOT_INITIALIZED:
					case LICENSEE_MISSING:
					case BROKEN:
						activateEnabled = false;
						changeUserEnabled = true;
						extendLinkEnabled = false;
						break;
					case NOT_REGISTERED:
					case VALID:
						activateEnabled = true;
						changeUserEnabled = true;
						extendLinkEnabled = false;
						break;
					case REGISTERED_VALID_OFFLINE:
						activateEnabled = true;
						changeUserEnabled = false;
						extendLinkEnabled = false;
						break;
					case VALID_TRIAL:
					case TRAIL_EXPIRED:
						activateEnabled = true;
						changeUserEnabled = true;
						extendLinkEnabled = true;
						break;
					case VALID_ACTIVATION_REQUIRED:
					case ACTIVATION_PERIOD_EXHAUSTED:
						activateEnabled = true;
						changeUserEnabled = true;
						extendLinkEnabled = false;
						break;
					case BEFORE_VALIDITY_PERIOD:
					case AFTER_VALIDITY_PERIOD:
						activateEnabled = false;
						changeUserEnabled = true;
						extendLinkEnabled = false;
						break;
					default:
						break;
				}
			}
		} else {
			// While disconnected, all actions stay disabled.
			connectionLabel.setText("Connecting to License Server...");
			connectionLabel.setForeground(application.errorForeground);
		}
		
		if (trialExtendedLink != null) {
			trialExtendedLink.setEnabled(extendLinkEnabled);
		}
		
		changeUserButton.setEnabled(changeUserEnabled);
		activateButton.setEnabled(activateEnabled);
		
		// Relayout is needed because the texts and the exclude flags set by refreshDetails change
		// the sizes of the rows.
		layout(true);
	}
	
	private void clearProfilePicture(boolean deleteProfile) {
		Image image = pictureLabel.getImage();
		// The shared error image belongs to the application and is reused, so only images created
		// for this label are disposed.
		if (image != null && image != application.imageError) {
			pictureLabel.setImage(null);
			image.dispose();
		}
		
		if (temporaryPictureFile != null) {
			temporaryPictureFile.delete();
			temporaryPictureFile = null;
		}
		
		// deleteProfile is false when only the displayed image is being replaced, which keeps the
		// stored picture and its temporaries.
		if (profilePicture != null && deleteProfile) {
			profilePicture.deleteTemporaries();
			profilePicture = null;
		}
	}
	
	private void changeProfilePicture() {
		Shell shell = getShell();
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		if (lastPicturePath != null) {
			dialog.setFileName(lastPicturePath);
		}
		// A single filter entry accepts .jpg, .jpeg and .png files together.
		dialog.setFilterExtensions(new String[] {"*.jpg" + ";" + "*.jpeg" +
												 ";" + "*.png"});
		String filePath = dialog.open();
		// A cancelled dialog returns null, which leaves the current picture unchanged.
		if (filePath == null || filePath.isEmpty()) {
			return;
		}

		lastPicturePath = filePath;
		File file = Utilities.getCanonicalFile(new File(filePath));
		
		try {
			// The current picture is cleared and the stored pictures are removed before the new
			// file is loaded. If loading fails, the label already shows the error image with the
			// message as its tooltip, so the method just returns.
			clearProfilePicture(true);
			licenseSystem.removeProfilePictures();
			String error = loadProfilePicture(file, file.getPath());
			if (error != null) {
				return;
			}
			
			licenseSystem.setProfilePicture(new ProfilePicture(file));
			// Recording the chosen file makes refreshDetails keep it instead of fetching the
			// stored picture again.
			pictureFile = file;
			refreshDetails();
		} catch (Exception e) {
			MessageDialog.openError(shell, "Profile Picture", "Failed changing profile picture: " + e.getMessage());
		}
	}
	
	/**
	 * Returns null on success, for a null file, or when the file is already shown; otherwise
	 * returns the error text. A null file only forgets the cached file.
	 */
	private String loadProfilePicture(File file, String name) {
		if (file == null) {
			lastCanonicalFile = null;
			return null;
		}
		
		File canonical = Utilities.getCanonicalFile(file);
		if (canonical.equals(lastCanonicalFile)) {
			return null;
		}
		
		lastCanonicalFile = canonical;
		clearProfilePicture(false);
		// A one-element array, because the lambda below cannot assign to a local variable.
		final String[] error = new String[1];
		
		// BusyIndicator runs the block on the calling thread and shows a busy cursor while it
		// runs.
		BusyIndicator.showWhile(display, () -> {
		    try {
                // Any name not ending in .png, including .jpeg, is re-encoded as jpg.
                String extension = canonical.getName().toLowerCase().endsWith(".png") ? ".png" : ".jpg";
                // The first pass decodes at full scale with EXIF rotation applied, only to learn
                // the real dimensions. Size problems are reported in the tooltip but do not reject
                // the image: 200x200 gets the size note, and 300x200 gets only the square warning.
                BufferedImage img = Thumbnails.of(canonical).useExifOrientation(true).scale(1.0).asBufferedImage();
                int width = img.getWidth();
                int height = img.getHeight();
                img.flush();
                String tooltip = "File " + name;
                
                if (width < 250 || height < 250) {
                    tooltip += "\nImage size must be at least 250x250 pixels and is " + width + 'x' + height + " pixels";
                }
                
                if (width != height) {
                    tooltip += "\nWarning: image is not square, its size is " + width + 'x' + height + " pixels";
                }
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream(64_000);
                // The second pass scales the image to fit within pictureSize on both sides and
                // encodes it into memory, which SWT then decodes into the label's image.
                Thumbnails.of(canonical).useExifOrientation(true).size(pictureSize, pictureSize).
                    outputQuality(1.0).outputFormat(extension.substring(1)).toOutputStream(baos);

                Image image = new Image(display, new ByteArrayInputStream(baos.toByteArray()));
                pictureLabel.setImage(image);
                pictureLabel.setToolTipText(tooltip);
            } catch (Exception e) {
                // Any failure replaces the picture with the shared error image and returns the
                // message through error.
                clearProfilePicture(false);
                pictureLabel.setImage(application.imageError);
                error[0] = "Failed loading image:\n" + e.getMessage();
                pictureLabel.setToolTipText(error[0]);
            }
            layout(true);
		});
		
		return error[0];
	}
	
	private void extendTrial() {
		// A null result means the request has started. The page is disabled until the callback
		// runs afterExtendTrial on the UI thread through syncExec and re-enables it. A non-null
		// result is an error shown at once.
		String error = licenseSystem.extendTrial((message) -> 	{
																	display.syncExec(() -> afterExtendTrial((String)message));
																	return null;
																});
		if (error == null) {
			SWTHelper.setEnabledRecursive(this, false);
		} else {
			MessageDialog.openError(getShell(), "Extend Trial Error", error);
		}										
	}
	
	/**
	 * Runs on the UI thread once the extension request ends. It shows any error, then re-enables
	 * the page and refreshes it so the new end date appears.
	 */
	private void afterExtendTrial(String error) {
		if (error != null) {
			MessageDialog.openError(getShell(), "Extend Trial Error", error);
		}
		
		SWTHelper.setEnabledRecursive(this, true);
		refreshDetails();
	}
	
	private void activate() {
		// Like extendTrial, a null result means the request is pending. An empty string means the
		// license is already activated, and any other text is an error.
		String error = licenseSystem.activate((message) -> 	{
																display.syncExec(() -> afterActivate((String)message));
																return null;
															});
		if (error == null) {
			SWTHelper.setEnabledRecursive(this, false);
		} else if (!error.isEmpty()) {
			MessageDialog.openError(getShell(), "License Activation Error", error);
		} else {
			MessageDialog.openInformation(getShell(), "License Activation", "The license is already activated.");
		}
	}
	
	/**
	 * Completion callback for activate, run on the UI thread: it reports any error, re-enables the
	 * page and refreshes it.
	 */
	private void afterActivate(String error) {
		if (error != null) {
			MessageDialog.openError(getShell(), "License Activation Error", error);
		}
		
		SWTHelper.setEnabledRecursive(this, true);
		refreshDetails();
	}

	private void changeUser() {
		Shell shell = getShell();
		String developerID = licenseSystem.getDeveloperID();
		
		// Confirmation is asked only when a developer ID exists, since only then is there a
		// license to lose.
		if (developerID != null && !developerID.isEmpty() && !MessageDialog.openQuestion(
																	shell, 
																	"Change User", 
																	"Are you sure that you wish to change user?\n\n" +
																	"This will invalidate the current license " + 
																	"and you will be signed out.\n\n" +
																	"Please confirm that you understand what you " +
																	"are about to do.")) {
			return;
		}
		
		// After sign-out, the page is refreshed to its signed-out state, disabled, and repainted
		// before the modal setup wizard opens.
		licenseSystem.signOut();
		refreshDetails();
		SWTHelper.setEnabledRecursive(this, false);
		getParent().update();
		String error = SetupWizard.showSetup(shell, licenseSystem);
		
		if (error != null) {
			// An error containing "*LOGOFF*" closes the workbench instead of being shown.
			if (error.contains("*LOGOFF*")) {
				PlatformUI.getWorkbench().close();
				
				return;
			}
			
			MessageDialog.openError(shell, "Change User Error", error);
		}
		
		// Every child is disposed and the controls are rebuilt, so rows that depend on isTrialMode
		// match the new user. Both picture fields are reset so the new user's stored picture is
		// fetched and loaded.
		for (Control child : getChildren()) {
			child.dispose();
		}
		
		setEnabled(true);
		pictureFile = lastCanonicalFile = null;
		createControls();
	}	
}
