/*
 * Collects a person's name, company, postal address, phone numbers, PIN and an optional profile
 * picture in a JFace wizard page, checks them as they are typed, and builds X.500 principals for a
 * code signing certificate and, when chosen, a self-signed SSL certificate. createControl builds
 * the SWT form inside a scrolled composite, and each modify listener copies its trimmed text into
 * a package-visible field; fields that are checked also call updateValidation, which colours the
 * controls, sets the wizard message and rebuilds sslPrincipal and codeSigningPrincipal. Validation
 * runs only while pageVisible is true, and setVisible sets that flag only once the controls exist.
 * Hiding the page after its controls exist calls submitRegistration, which writes the fields into
 * the license system details and runs an offline registration. populateFromDetails writes a
 * details map back into the fields and widgets, so it needs createControl to have run first.
 */
package com.zaltenex.setup;

import com.zaltenex.ApplicationUI;
import com.zaltenex.server.config.EditorLetsEncryptDomain;
import com.galvedor.Utilities;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ProfilePicture;
import com.galvedor.prop.Atom;
import com.galvedor.security.CertificateHelper;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.swt.widget.IZ_Combo;
import com.galvedor.swt.widget.IZ_Label;
import com.galvedor.swt.widget.IZ_Text;
import com.galvedor.user.IBasicUserInfoDetailNames;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.coobird.thumbnailator.Thumbnails;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page that collects the administrator user, developer account and certificate information.
 */
class AdminUserPage extends WizardPage implements IBasicUserInfoDetailNames
{
    //================================================================================
    // Members.
    //================================================================================

    //--------------------------------------------------------------------------------
    // AdminUserPage members.
    //--------------------------------------------------------------------------------

    private final SetupWizard       wizard;
    /**
     * Source of the fonts, colours, sizes and shared images this page uses, taken from the wizard.
     */
    private final ApplicationUI     appUi;
    /**
     * When true, no SSL checkbox is created and generateSslCertificate starts out false, so only
     * the code signing principal is built.
     */
    private final boolean           codeSigningOnly;
    /**
     * The page's top control; its single content composite is sized explicitly, both in
     * createControl and after each validation, because only horizontal expansion is enabled.
     */
    private ScrolledComposite       scrollComposite;
    private IZ_Combo                countryCombo;
    /**
     * Stays null when codeSigningOnly is true, which setVisible checks before giving it focus.
     */
    private Button                  sslButton;
    /**
     * Holds the picture path; its modify listener loads the file on every edit unless
     * updatingImage is set.
     */
    private IZ_Text                 profileImagePath;
    private IZ_Text                 firstNameText;
    private IZ_Text                 lastNameText;
    private IZ_Text                 companyText;
    private IZ_Text                 jobTitleText;
    private IZ_Text                 addressText;
    private IZ_Text                 address2Text;
    private IZ_Text                 address3Text;
    private IZ_Text                 stateText;
    private IZ_Text                 zipText;
    private IZ_Text                 cityText;
    private IZ_Text                 phoneText;
    private IZ_Text                 mobileText;
    private IZ_Text                 pinText;
    /**
     * Shows the scaled picture, the shared error image or placeholder text; any image here other
     * than appUi.imageError belongs to the label and is disposed by clearProfileImage.
     */
    private IZ_Label                profileImageLabel;
    /**
     * One-line message from the last picture load, reset to null at the start of
     * showProfilePicture; updateValidation reports it as the error when there is no host-name
     * error.
     */
    private String                  pictureError;
    /**
     * Side length of the square box the thumbnail is fitted into; the label's size hint is this
     * value plus 4 so the border does not clip the image.
     */
    private int                     photoSize;
    /**
     * Gate for updateValidation, which returns at once while this is false; setVisible sets it on
     * show and clears it on hide.
     */
    private boolean                 pageVisible;
    /**
     * True while showProfilePicture writes to profileImagePath, so that the path field's modify
     * listener does not start a second load from inside the first.
     */
    private boolean                 updatingImage;
    /**
     * Whether an SSL principal is built; starts as the opposite of codeSigningOnly, is cleared by
     * createControl when no host name can be found, and follows the checkbox afterwards.
     */
    boolean                         generateSslCertificate;
    /**
     * The text fields below start as empty strings, so the isEmpty checks in updateValidation and
     * putOrRemove never see null before the widgets report a value.
     */
    String                          firstName= "";
    String                          lastName= "";
    String                          companyName= "";
    String                          jobTitle= "";
    /**
     * Last picture passed to showProfilePicture, or null; submitRegistration stores it in the
     * license system.
     */
    ProfilePicture                  profilePicture;
    String                          address= "";
    String                          address2= "";
    String                          address3= "";
    String                          stateProvince= "";
    String                          zipCode= "";
    String                          city= "";
    String                          country= "";
    String                          workPhone= "";
    String                          workMobile= "";
    String                          pinCode= "";
    /**
     * Lower-cased local host name, or null when lookup failed; it is the first value given to the
     * SSL principal.
     */
    String                          hostName;
    /**
     * Rebuilt on every validation pass; non-null only when the checks so far found no error, both
     * names are set and SSL generation is selected.
     */
    X500Principal                   sslPrincipal;
    /**
     * Rebuilt on every validation pass from the account panel's email and the same name and place
     * values as the SSL principal.
     */
    X500Principal                   codeSigningPrincipal;

    //================================================================================
    // Constructor.
    //================================================================================

    /**
     * Creates the administrator user page.
     * @param wizard        the {@code SetupWizard} instance.
     * @param codeSigningOnly   true to only ask for the code signing certificate information,
     *                          without the self-signed SSL certificate option.
     */
    public AdminUserPage(SetupWizard wizard, boolean codeSigningOnly)
    {
        // Page name, title and the wizard's new-user image are handed to WizardPage.
        super("CreateUserPage", "Create iiziServer Administrator", wizard.newUserImage);
        this.wizard= wizard;
        this.codeSigningOnly= codeSigningOnly;
        this.appUi= wizard.appUi;

        // The self-signed SSL option starts selected only in the full mode; createControl may
        // still clear it if the host name cannot be read.
        this.generateSslCertificate= !codeSigningOnly;

        setDescription("Create a new administrator user in the iiziServer database.");
    }

    //================================================================================
    // WizardPage overrides.
    //================================================================================

    //--------------------------------------------------------------------------------
    // setVisible
    //--------------------------------------------------------------------------------

    /**
     * Indicates whether this page is the currently visible page. The wizard is responsible
     * for calling this method to show this page and to hide the previously visible page.
     *
     * In practice, page implementers have discovered that they often need to perform some
     * page-specific action, such as setting initial input focus, computing default values,
     * or setting a progress indicator, each time the page is shown.
     * Subclasses may override the <code>setVisible</code> framework method to do this.
     *
     * @param visible   <code>true</code> if this page is the current page,
     *                  and <code>false</code> if this page is not current
     */
    @Override
    public void setVisible(boolean visible)
    {
        // The controls are created only in createControl, and sslButton only when codeSigningOnly
        // is false. Until the controls exist, the page neither updates validation when shown nor
        // submits when hidden.
        super.setVisible(visible);
        if (firstNameText != null)
        {
            // Focus goes to the first input of the form, which is the SSL checkbox when it exists
            // and the first-name field otherwise.
            if (visible)
            {
                if (sslButton != null)
                    sslButton.setFocus();
                else
                    firstNameText.setFocus();
                // The flag must be set before calling updateValidation, which otherwise returns
                // without checking anything.
                pageVisible= true;
                updateValidation();
                return;
            }
            // Each hide after the controls exist pushes the current values to the license system,
            // whichever page the wizard moves to.
            submitRegistration();
        }
        // Reached on hide and also on show before the controls exist, so validation stays off in
        // both cases.
        pageVisible= false;
    }

    //--------------------------------------------------------------------------------
    // createControl
    //--------------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent)
    {
        GridLayout          layout;
        GridData            layoutData;
        Label               label;
        Composite           mainComposite;
        Composite           composite2;
        int                 verticalSpacing;
        int                 spacing;
        int                 horizSpacing;
        int                 textHeight;
        int                 fieldWidth;
        int                 phoneWidth;

        // SWT images are not freed with their widgets, so disposing the parent also disposes the
        // thumbnail held by the picture label.
        parent.addListener(SWT.Dispose, event -> { clearProfileImage(true); });
        InetAddress localHost= null;
        try
        {
            // The canonical name is tried first; lower-casing with Locale.ENGLISH keeps the result
            // free of locale-specific case rules such as the Turkish dotless i.
            localHost= InetAddress.getLocalHost();
            hostName= localHost.getCanonicalHostName().toLowerCase(Locale.ENGLISH);
        }
        catch (Throwable e1)
        {
            // Fallback when the canonical lookup throws: if getLocalHost itself succeeded, the
            // plain host name is used instead; if not, hostName stays null and SSL generation is
            // switched off.
            boolean resolved= false;
            try
            {
                if (localHost != null)
                {
                    hostName= localHost.getHostName().toLowerCase(Locale.ENGLISH);
                    resolved= true;
                }
            }
            catch (Throwable e2) { }
            // With SSL off the missing host name causes no error, but if the user ticks the box
            // again, updateValidation reports that the host name cannot be retrieved.
            if (!resolved)
                generateSslCertificate= false;
        }

        // Only horizontal expansion is enabled, so the content's height comes from the explicit
        // setSize calls, which is what gives the page a vertical scroll range.
        scrollComposite= new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
        scrollComposite.setLayout(new FillLayout());
        scrollComposite.setExpandHorizontal(true);
        scrollComposite.setShowFocusedControl(true);
        this.setControl(scrollComposite);

        // Two columns: a label on the left and its input on the right.
        layout= new GridLayout(2, false);
        layout.verticalSpacing=   verticalSpacing= appUi.s5();
        // Chained assignment gives margins, horizontal spacing and the locals horizSpacing and
        // spacing the same scaled value.
        layout.marginHeight=
        layout.marginWidth=
        layout.horizontalSpacing= horizSpacing= spacing= appUi.s10();

        layoutData= new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        // The width hint makes the wrapping label break into lines at the page width instead of
        // asking for one long line.
        layoutData.widthHint= wizard.pageWidth;

        mainComposite= new Composite(scrollComposite, SWT.NONE);
        mainComposite.setLayout(layout);
        label= new Label(mainComposite, SWT.WRAP);
        label.setLayoutData(layoutData);
        label.setText
        (
            codeSigningOnly?
                "The information below is used to create the Code Signing Certificate used to sign " +
                "iiziApp's you build. The profile image is available in your developer profile.":
                "The information below is used to create the Code Signing Certificate used to sign " +
                "iiziApp's you build and optionally serve some information for a self-signed certificate " +
                "for zalteNex or an SSL Let's Encrypt certificate for zalteNex and iiziServer. The profile image " +
                "is available in your developer profile."
        );

        layoutData= new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        layoutData.widthHint= wizard.pageWidth;
        layoutData.verticalIndent= horizSpacing;
        label= new Label(mainComposite, SWT.WRAP);
        label.setLayoutData(layoutData);
        label.setFont(appUi.getBoldFont());
        label.setText("Note: this information is also used to create or update your Developer Account.");

        // Prepared for the SSL label; in the code-signing-only case it is replaced before any
        // control uses it.
        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.verticalIndent= horizSpacing+verticalSpacing;

        if (!codeSigningOnly)
        {
            label= new Label(mainComposite, SWT.NONE);
            label.setLayoutData(layoutData);
            label.setText("SSL Certificate:");

            layoutData= new GridData(SWT.FILL, SWT.CENTER, true, false);
            layoutData.verticalIndent= horizSpacing+verticalSpacing;
            sslButton= new Button(mainComposite, SWT.CHECK);
            sslButton.setLayoutData(layoutData);
            sslButton.setText("generate a self-signed SSL certificate for zalteNex");
            sslButton.setToolTipText("Let's Encrypt certificate information is also added, but\n" +
                                     "the self-signed certificate is used when communicating with\n" +
                                     "zalteNex over SSL from a client connection. Your Developer Code\n" +
                                     "Signing Certificate will always be created, regardless of this\n" +
                                     "setting.");
            sslButton.setSelection(generateSslCertificate);
            sslButton.addListener
            (
                SWT.Selection,
                event ->
                {
                    // The flag is read from the checkbox and validation reruns, since both the
                    // host-name error and the SSL principal depend on it.
                    generateSslCertificate= sslButton.getSelection();
                    updateValidation();
                }
            );

            layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
            layoutData.verticalIndent= horizSpacing;
        }

        layoutData= new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        layoutData.verticalIndent= horizSpacing;
        label= new Label(mainComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setLayoutData(layoutData);

        //--------------------------------------------------------------------------------
        // Profile information.
        //--------------------------------------------------------------------------------

        layoutData= new GridData(SWT.FILL, SWT.LEFT, true, false, 2, 1);
        // Four columns: the picture box spanning five rows, then a label, then either a field
        // spanning two columns or, in the image row, the path field and the browse button.
        composite2= new Composite(mainComposite, SWT.NONE);
        layout= new GridLayout(4, false);
        layout.marginWidth= 0;
        layout.marginHeight= 0;
        layout.horizontalSpacing= spacing;
        layout.verticalSpacing= verticalSpacing;
        composite2.setLayout(layout);
        composite2.setLayoutData(layoutData);

        photoSize= appUi.cx(130);
        layoutData= new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 5);
        layoutData.verticalIndent= horizSpacing;
        // Minimum and hint are both set so the box keeps its square size even before any picture
        // is loaded.
        layoutData.minimumHeight= layoutData.minimumWidth= photoSize+4;
        layoutData.heightHint= layoutData.widthHint= photoSize+4;
        profileImageLabel= new IZ_Label(composite2, SWT.CENTER | SWT.BORDER | SWT.WRAP);
        profileImageLabel.setLayoutData(layoutData);
        // Leading blank lines push the placeholder text toward the middle of the empty box.
        profileImageLabel.setText("\n\nProfile\npicture\nhere");

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.verticalIndent= horizSpacing;
        label= new Label(composite2, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("First name:");
        layoutData= new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        layoutData.verticalIndent= horizSpacing;
        firstNameText= new IZ_Text(composite2, SWT.BORDER | SWT.SINGLE);
        firstNameText.setLayoutData(layoutData);
        // The message is shown as hint text only while the field is empty.
        firstNameText.setMessage("required");
        firstNameText.setTextLimit(200);
        firstNameText.addListener
        (
            SWT.Modify,
            event ->
            {
                // Trimming means a field holding only spaces counts as empty in validation.
                firstName= firstNameText.getText().trim();
                updateValidation();
            }
        );

        label= new Label(composite2, SWT.None);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText("Last name:");
        lastNameText= new IZ_Text(composite2, SWT.BORDER | SWT.SINGLE);
        lastNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        lastNameText.setMessage("required");
        lastNameText.setTextLimit(150);
        lastNameText.addListener
        (
            SWT.Modify,
            event ->
            {
                lastName= lastNameText.getText().trim();
                updateValidation();
            }
        );

        label= new Label(composite2, SWT.None);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText("Organization/Company:");
        companyText= new IZ_Text(composite2, SWT.BORDER | SWT.SINGLE);
        companyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        companyText.setMessage("required for certificate(s)");
        companyText.setTextLimit(300);
        companyText.addListener
        (
            SWT.Modify,
            event ->
            {
                companyName= companyText.getText().trim();
                updateValidation();
            }
        );

        label= new Label(composite2, SWT.None);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText("Job title:");
        jobTitleText= new IZ_Text(composite2, SWT.BORDER | SWT.SINGLE);
        jobTitleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        jobTitleText.setMessage("optional");
        jobTitleText.setTextLimit(300);
        // Job title is stored but never checked, so it does not call updateValidation.
        jobTitleText.addListener
        (
            SWT.Modify,
            event -> jobTitle= jobTitleText.getText().trim()
        );

        layoutData= new GridData(SWT.LEFT, SWT.TOP, false, true);
        // The measured height of a single-line field is reused for this label and the browse
        // button so the image row lines up.
        layoutData.heightHint= textHeight= jobTitleText.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y;
        label= new Label(composite2, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Profile image:");
        profileImagePath= new IZ_Text(composite2, SWT.BORDER | SWT.SINGLE);
        profileImagePath.setMessage("optional");
        profileImagePath.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        profileImagePath.setTextLimit(600);
        // Each edit to the path tries to load the file at once, so a half-typed path shows the
        // error image until it names a readable file.
        profileImagePath.addListener
        (
            SWT.Modify,
            event ->
            {
                if (!updatingImage)
                    loadProfileImageFile(profileImagePath.getText().trim());
            }
        );

        layoutData= new GridData(SWT.FILL, SWT.TOP, false, true);
        layoutData.heightHint= textHeight;
        // The browse button writes the chosen file into the path field, and that field's modify
        // listener then does the loading.
        final Button button= new Button(composite2, SWT.PUSH);
        button.setLayoutData(layoutData);
        button.setImage(appUi.imageMore);
        button.addListener
        (
            SWT.Selection,
            event ->
            {
                FileDialog      dialog= new FileDialog(getShell(), SWT.OPEN);
                String          fileName;

                dialog.setFileName(profileImagePath.getText());
                // One filter entry with three patterns joined by semicolons, so all three image
                // types are listed together.
                dialog.setFilterExtensions(new String[] { "*.jpg" + ";" +
                                                          "*.jpeg" + ";" +
                                                          "*.png"
                                                        });
                // The dialog returns null when cancelled, which leaves the path field unchanged.
                if ((fileName= dialog.open()) != null && !fileName.isEmpty())
                    profileImagePath.setText(fileName);
            }
        );

        layoutData= new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        layoutData.verticalIndent= horizSpacing;
        label= new Label(mainComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setLayoutData(layoutData);

        //--------------------------------------------------------------------------------
        // Optional info.
        //--------------------------------------------------------------------------------

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
        layoutData.verticalIndent= verticalSpacing;
        label= new Label(mainComposite, SWT.NONE);
        label.setLayoutData(layoutData);
        label.setText
        (
            "Optional account information and SSL certificate information:"
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.verticalIndent= horizSpacing;
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Address:");
        layoutData= new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.verticalIndent= horizSpacing;
        addressText= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        // The address lines are stored but never validated.
        addressText.setMessage("optional");
        addressText.setTextLimit(300);
        addressText.setLayoutData(layoutData);
        addressText.addListener
        (
            SWT.Modify,
            event -> address= addressText.getText().trim()
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Address 2:");
        layoutData= new GridData(SWT.FILL, SWT.CENTER, true, false);
        address2Text= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        address2Text.setMessage("optional");
        address2Text.setTextLimit(300);
        address2Text.setLayoutData(layoutData);
        address2Text.addListener
        (
            SWT.Modify,
            event -> address2= address2Text.getText().trim()
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Address 3:");
        layoutData= new GridData(SWT.FILL, SWT.CENTER, true, false);
        address3Text= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        address3Text.setMessage("optional");
        address3Text.setTextLimit(300);
        address3Text.setLayoutData(layoutData);
        address3Text.addListener
        (
            SWT.Modify,
            event -> address3= address3Text.getText().trim()
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.verticalIndent= horizSpacing+verticalSpacing;
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("State/Province:");
        layoutData= new GridData(SWT.LEFT, SWT.CENTER, true, false);
        layoutData.verticalIndent= horizSpacing+verticalSpacing;
        stateText= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        stateText.setMessage("required for certificate(s)");
        // The same width is reused for the city and country inputs so the three columns line up.
        layoutData.widthHint= fieldWidth= appUi.cx(300);
        stateText.setLayoutData(layoutData);
        stateText.addListener
        (
            SWT.Modify,
            event ->
            {
                stateProvince= stateText.getText().trim();
                updateValidation();
            }
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Zip code:");
        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.widthHint= appUi.cx(90);
        // Zip code is stored but never validated.
        zipText= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        zipText.setMessage("optional");
        zipText.setTextLimit(30);
        zipText.setLayoutData(layoutData);
        zipText.addListener
        (
            SWT.Modify,
            event -> zipCode= zipText.getText().trim()
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("City:");
        layoutData= new GridData(SWT.LEFT, SWT.CENTER, true, false);
        layoutData.widthHint= fieldWidth;
        cityText= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        cityText.setMessage("required for certificate(s)");
        cityText.setTextLimit(100);
        cityText.setLayoutData(layoutData);
        cityText.addListener
        (
            SWT.Modify,
            event ->
            {
                city= cityText.getText().trim();
                updateValidation();
            }
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Country:");
        layoutData= new GridData(SWT.LEFT, SWT.CENTER, true, false);
        layoutData.widthHint= fieldWidth;
        // The combo is editable, so a country can be typed as well as picked; updateValidation
        // checks the text against the country list.
        countryCombo= new IZ_Combo(mainComposite, SWT.BORDER);
        countryCombo.setLayoutData(layoutData);
        // The placeholder item maps to an empty country in the modify listener, so it counts as
        // missing (warning) rather than invalid (error).
        final String requiredText= "(required for certificate(s))";
        countryCombo.add(requiredText);
        countryCombo.select(0);
        countryCombo.addListener
        (
            SWT.Modify,
            event ->
            {
                String s= countryCombo.getText().trim();
                country= s.equals(requiredText)? "": s;
                updateValidation();
            }
        );
        String defaultCountryCode= null;
        // Country names from LanguageMatch.countryNames follow the placeholder in the map's
        // iteration order; updateValidation later finds the code for a name through the same map.
        for (Map.Entry<String,String> entry : LanguageMatch.countryNames.entrySet())
        {
            countryCombo.add((String)entry.getValue());
            if (((String)entry.getValue()).equalsIgnoreCase(country) || ((String)entry.getKey()).equals(defaultCountryCode))
                countryCombo.select(countryCombo.getItemCount()-1);
        }

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.verticalIndent= horizSpacing+verticalSpacing;
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Phone (work):");
        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.verticalIndent= horizSpacing+verticalSpacing;
        // The mobile field reuses this width so both phone inputs have the same size.
        layoutData.widthHint= phoneWidth= appUi.cx(200);
        phoneText= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        phoneText.setMessage("optional");
        phoneText.setTextLimit(100);
        phoneText.setLayoutData(layoutData);
        phoneText.addListener
        (
            SWT.Modify,
            event ->
            {
                workPhone= phoneText.getText().trim();
                // Phone numbers are optional but checked, so an empty value passes and a bad
                // character turns the field red.
                updateValidation();
            }
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Mobile (work):");
        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.widthHint= phoneWidth;
        mobileText= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        mobileText.setMessage("optional");
        mobileText.setTextLimit(100);
        mobileText.setLayoutData(layoutData);
        mobileText.addListener
        (
            SWT.Modify,
            event ->
            {
                workMobile= mobileText.getText().trim();
                updateValidation();
            }
        );

        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.verticalIndent= horizSpacing+verticalSpacing;
        label= new Label(mainComposite, SWT.None);
        label.setLayoutData(layoutData);
        label.setText("Pin code:");
        layoutData= new GridData(SWT.LEFT, SWT.CENTER, false, false);
        layoutData.verticalIndent= horizSpacing+verticalSpacing;
        layoutData.widthHint= appUi.cx(70);
        pinText= new IZ_Text(mainComposite, SWT.BORDER | SWT.SINGLE);
        pinText.setMessage("required");
        // Together with the text limit of 8 and the verify listener below, the field can only ever
        // hold up to eight digits from typing or pasting.
        pinText.setToolTipText("Enter 4 to 8 digits");
        pinText.setTextLimit(8);
        pinText.setLayoutData(layoutData);
        // Strips every non-digit from each insertion, including pasted text: pasting "12-34"
        // inserts "1234".
        pinText.addVerifyListener
        (
            event ->
            {
                final StringBuilder     stringBuilder= new StringBuilder();
                final String            allowed= "0123456789";
                final int               length;
                char                    c;

                length= event.text.length();
                for (int i= 0; i < length; ++i)
                    if (allowed.indexOf(c= event.text.charAt(i)) >= 0)
                        stringBuilder.append(c);
                event.text= stringBuilder.toString();
            }
        );
        pinText.addListener
        (
            SWT.Modify,
            event ->
            {
                pinCode= pinText.getText().trim();
                updateValidation();
            }
        );

        updateValidation();
        // All controls exist at this point, so the content's preferred size is measured and
        // applied before it is set as the scrolled content.
        final Point size= mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        mainComposite.setSize(Math.max(0, size.x),
                              Math.max(0, size.y));
        scrollComposite.setContent(mainComposite);
    }

    /**
     * Shows the given profile picture and/or file name.
     * @param profilePicture    the profile picture.
     * @param filePath          the file path or null.
     */
    private void showProfilePicture(final ProfilePicture profilePicture,
                                    final String filePath)
    {
        // The field is replaced first, even with null, so submitRegistration sees the latest
        // choice; the previous thumbnail is disposed before any new image is set.
        this.profilePicture= profilePicture;
        clearProfileImage(false);
        pictureError= null;
        // Guards the writes to the path field below, which would otherwise make its modify
        // listener load the file again.
        updatingImage= true;
        if (profilePicture == null)
        {
            // Clears the path field unless it already holds the given path; with a null filePath
            // from populateFromDetails the field is always cleared.
            if (!profileImagePath.getText().equals(filePath))
                profileImagePath.setText("");
            profileImageLabel.setImage(null);
            profileImageLabel.setText("\n\nProfile\npicture\nhere");
        }
        else
        {
            // A null path means the picture did not come from a typed file, so its name is shown
            // in parentheses; the guard flag stops that text from being loaded as a path.
            if (filePath == null)
                profileImagePath.setText("(" + profilePicture.getName() + ")");
            final Display display= profileImagePath.getDisplay();
            // Decoding runs on the UI thread, and BusyIndicator shows a busy cursor until it
            // finishes.
            BusyIndicator.showWhile
            (
                display,
                () ->
                {
                    try
                    {
                        loadProfileImage(display, profilePicture);
                    }
                    catch (Exception e)
                    {
                        // Any failure shows the shared error image, puts the full message in the
                        // tooltip and keeps a one-line copy for the wizard's message area.
                        profileImageLabel.setImage(appUi.imageError);
                        String errorString= "Failed loading image:\n" + e.getMessage();
                        profileImageLabel.setToolTipText(errorString);
                        pictureError= errorString.replace('\n', ' ');
                    }
                }
            );
        }
        // The picture box changed its content, so the parent is laid out again.
        profileImageLabel.getParent().layout(true);
        updatingImage= false;
        // Validation reruns so a new pictureError, or its removal, shows up in the wizard message.
        updateValidation();
    }

    /**
     * Loads the given profile picture and shows it scaled in the profile image label.
     * @param display           the {@code Display} instance.
     * @param profilePicture    the profile picture.
     * @throws Exception        if the image cannot be read.
     */
    private void loadProfileImage(final Display display,
                                  final ProfilePicture profilePicture)
        throws Exception
    {
        final BufferedImage     image;

        // First pass decodes at full scale with EXIF orientation applied, so a rotated photo
        // reports its width and height as displayed.
        image= Thumbnails.of(profilePicture.getImageInputStream()).useExifOrientation(true).scale(1.0).asBufferedImage();
        final int width= image.getWidth();
        final int height= image.getHeight();
        // Only the dimensions are needed, so the decoded image's resources are released at once.
        image.flush();
        // Too small is not fatal: the thumbnail is still shown, but a 200 x 400 image sets the
        // error "Image size must be at least 250 x 250 pixels and is 200x400 pixels." and blocks
        // the page.
        if (width < 250 || height < 250)
            this.pictureError= "Image size must be at least 250 x 250 pixels and is " + width + "x" + height + " pixels.";
        ByteArrayOutputStream os= new ByteArrayOutputStream(64*1024);
        // Second pass fits the picture into a photoSize square at full quality in the source's own
        // format, writing into an in-memory buffer that starts at 64 KiB.
        Thumbnails.of(profilePicture.getImageInputStream()).outputFormat(profilePicture.getImageExtension()).useExifOrientation(true).size(photoSize, photoSize).outputQuality(1.0).toOutputStream(os);
        // The SWT image built from those bytes is owned by the label until clearProfileImage
        // disposes it.
        profileImageLabel.setImage(new Image(profileImageLabel.getDisplay(), new ByteArrayInputStream(os.toByteArray())));
        // For an 800 x 600 picture the tooltip reads "Image size 800 x 600 pixels", then the file
        // size, then the not-square warning because 800 differs from 600.
        String tooltip= "Image size " + width + " x " + height + " pixels\n" +
                        "File size " + Utilities.getEnglishSize(profilePicture.getImageDataSize());
        if (width != height)
            tooltip+= "\n\nWarning: image is not square!";
        profileImageLabel.setToolTipText(tooltip);
    }

    /**
     * Loads the image file indicated by the given path and shows it in the profile
     * image label. An empty path clears the profile picture.
     * @param imageUrl      the image file path.
     */
    private void loadProfileImageFile(final String imageUrl)
    {
        // An empty path clears the picture and resets the path field and placeholder.
        if (imageUrl.isEmpty())
            showProfilePicture(null, "");
        else
            try
            {
                // Canonicalising resolves relative paths and dot segments; this call or the
                // ProfilePicture constructor may throw IOException.
                final File file= Utilities.getCanonicalFile(new File(imageUrl));
                final String filePath= file.getPath();
                showProfilePicture(new ProfilePicture(file), filePath);
            }
            catch (IOException e)
            {
                // On an IOException showProfilePicture is never reached, so the profilePicture
                // field keeps its earlier value while the box shows the error image.
                profileImageLabel.setImage(appUi.imageError);
                String errorString= "Failed loading image:\n" + e.getMessage();
                profileImageLabel.setToolTipText(errorString);
                pictureError= errorString.replace('\n', ' ');
                profileImageLabel.getParent().layout(true);
            }
        // Needed for the error path; on success showProfilePicture has already run validation.
        updateValidation();
    }

    /**
     * Cleans the profile image label from the image, if any.
     * @param clearPath     not used.
     */
    private void clearProfileImage(final boolean clearPath)
    {
        Image image= profileImageLabel.getImage();

        // The error image is shared through appUi and reused, so it is never disposed here.
        if (image != null && image != appUi.imageError)
        {
            image.dispose();
            profileImageLabel.setImage(null);
        }
    }

    private void updateValidation()
    {
        // Returns before touching any widget or message until the page has been shown with its
        // controls created.
        if (!pageVisible)
            return;

        boolean     pageComplete= true;
        String      errorMessage= null;
        String      warningMessage= null;

        Color       errorForeground= appUi.errorForeground;
        Color       errorBackground= appUi.errorBackground;
        Color       warningForeground= appUi.warningForeground;
        Color       warningBackground= appUi.warningBackground;
        Color       foreground;
        Color       background;

        //--------------------------------------------------------------------------------
        // The SSL certificate needs the host name.
        //--------------------------------------------------------------------------------

        if (generateSslCertificate && hostName == null)
            errorMessage= "Cannot retrieve host name for this machine, SSL certificate creation is not possible.";
        // The host-name error comes first; after it a picture error, and then field errors, each
        // filling errorMessage only while it is still null.
        if (errorMessage == null)
            errorMessage= pictureError;

        //--------------------------------------------------------------------------------
        // First name.
        //--------------------------------------------------------------------------------

        if (firstName.isEmpty())
        {
            // Only the first missing field sets the warning, so the wizard shows one warning at a
            // time in field order, while every missing field still gets warning colours.
            if (warningMessage == null)
                warningMessage= "First name must be specified.";
            foreground= warningForeground;
            background= warningBackground;
        }
        else
            foreground= background= null;
        // Passing null colours restores the control's default look once the field is filled.
        firstNameText.setForeground(foreground);
        firstNameText.setBackground(background);

        //--------------------------------------------------------------------------------
        // Last name.
        //--------------------------------------------------------------------------------

        if (lastName.isEmpty())
        {
            if (warningMessage == null)
                warningMessage= "Last name must be specified.";
            foreground= warningForeground;
            background= warningBackground;
        }
        else
            foreground= background= null;
        lastNameText.setForeground(foreground);
        lastNameText.setBackground(background);

        //--------------------------------------------------------------------------------
        // Company.
        //--------------------------------------------------------------------------------

        if (companyName.isEmpty())
        {
            if (warningMessage == null)
                warningMessage= "Company must be specified for SSL certificate";
            foreground= warningForeground;
            background= warningBackground;
        }
        else
            foreground= background= null;
        companyText.setForeground(foreground);
        companyText.setBackground(background);

        //--------------------------------------------------------------------------------
        // State/Province.
        //--------------------------------------------------------------------------------

        if (stateProvince.isEmpty())
        {
            if (warningMessage == null)
                warningMessage= "State/Province must be specified for SSL certificate";
            foreground= warningForeground;
            background= warningBackground;
        }
        else
            foreground= background= null;
        stateText.setForeground(foreground);
        stateText.setBackground(background);

        //--------------------------------------------------------------------------------
        // City.
        //--------------------------------------------------------------------------------

        if (city.isEmpty())
        {
            if (warningMessage == null)
                warningMessage= "City must be specified for SSL certificate";
            foreground= warningForeground;
            background= warningBackground;
        }
        else
            foreground= background= null;
        cityText.setForeground(foreground);
        cityText.setBackground(background);

        //--------------------------------------------------------------------------------
        // Country (code for the certificates).
        //--------------------------------------------------------------------------------

        String countryCode= null;

        if (!country.isEmpty())
        {
            foreground= background= null;
            // Linear, case-insensitive search of the country names; the key of the first match
            // becomes the code handed to the certificate principals.
            for (Map.Entry<String,String> entry : LanguageMatch.countryNames.entrySet())
                if (country.equalsIgnoreCase(entry.getValue()))
                {
                    countryCode= entry.getKey();
                    countryCombo.setBackground(null);
                    break;
                }
            // Text that matches no country name is an error with error colours, unlike an empty
            // country, which is only a warning.
            if (countryCode == null)
            {
                if (errorMessage == null)
                    errorMessage= "Country '" + country + "' is not valid";
                foreground= errorForeground;
                background= errorBackground;
            }
        }
        else
        {
            if (warningMessage == null)
                warningMessage= "Country must be specified for SSL certificate creation";
            foreground= warningForeground;
            background= warningBackground;
        }
        countryCombo.setForeground(foreground);
        countryCombo.setBackground(background);

        //--------------------------------------------------------------------------------
        // SSL certificate(s).
        //--------------------------------------------------------------------------------

        sslPrincipal= null;
        // Both principals are cleared on each pass so a value built earlier does not outlive a
        // field that has since become invalid.
        codeSigningPrincipal= null;
        // Warnings for company, state, city or country do not block this step, so those values may
        // be empty and countryCode null here; CertificateHelper decides whether that works, and
        // any exception it throws becomes the error message.
        if (pageComplete && errorMessage == null && !firstName.isEmpty() && !lastName.isEmpty())
        {
            // The common name is the first and last name joined by a single space.
            String commonName= firstName + " " + lastName;
            if (generateSslCertificate && hostName != null)
            {
                try
                {
                    // The SSL subject uses the host name as its first value; the code signing
                    // subject below uses the account email in that place.
                    sslPrincipal= CertificateHelper.createX500Principal(hostName, commonName, companyName, city, stateProvince, countryCode);
                }
                catch (Exception e)
                {
                    errorMessage= "SSL certificate: " + e.getMessage();
                }
            }
            // The code signing principal is only attempted when building the SSL principal did not
            // fail.
            if (errorMessage == null)
            {
                try
                {
                    codeSigningPrincipal= CertificateHelper.createX500Principal(wizard.userPage.panel.email, commonName, companyName, city, stateProvince, countryCode);
                }
                catch (Exception e)
                {
                    errorMessage= "Code signing certificate: " + e.getMessage();
                }
            }
        }

        //--------------------------------------------------------------------------------
        // Phone number (only +, - digits and space allowed).
        //--------------------------------------------------------------------------------

        if (!isValidPhoneNumber(workPhone))
        {
            // An empty number passes, because the check finds nothing to reject; any other
            // character gives an error and error colours.
            if (errorMessage == null)
                errorMessage= "Phone number '" + workPhone + "' is not valid (only 0-9, space and + or - is allowed)";
            foreground= errorForeground;
            background= errorBackground;
        }
        else
            background= foreground= null;
        phoneText.setForeground(foreground);
        phoneText.setBackground(background);

        //--------------------------------------------------------------------------------
        // Mobile number (only +, - digits and space allowed).
        //--------------------------------------------------------------------------------

        if (!isValidPhoneNumber(workMobile))
        {
            if (errorMessage == null)
                errorMessage= "Mobile number '" + workMobile + "' is not valid (only 0-9, space and + or - is allowed)";
            foreground= errorForeground;
            background= errorBackground;
        }
        else
            background= foreground= null;
        mobileText.setForeground(foreground);
        mobileText.setBackground(background);

        //--------------------------------------------------------------------------------
        // Pin code.
        //--------------------------------------------------------------------------------

        int length= pinCode.length();

        // A non-digit sets length to -1, which lands in the under-4 branch below: "12a4" reports
        // "Pin code must be at least 4 digits long".
        if (length > 0)
        {
            //--------------------------------------------------------------------------------
            // Check all numeric.
            //--------------------------------------------------------------------------------

            char        c;

            for (int i= length; --i >= 0;)
            {
                if ((c= pinCode.charAt(i)) < '0' || c > '9')
                {
                    length= -1;
                    break;
                }
            }
        }

        // Empty is a warning, 1 to 3 digits is an error, and 4 to 8 digits passes; the text limit
        // keeps it at 8 or fewer.
        if (length == 0)
        {
            foreground= warningForeground;
            background= warningBackground;
            if (warningMessage == null)
                warningMessage= "Pin code must be specified";
        }
        else if (length < 4)
        {
            foreground= errorForeground;
            background= errorBackground;
            if (errorMessage == null)
                errorMessage= "Pin code must be at least 4 digits long";
        }
        else
            background= foreground= null;

        pinText.setForeground(foreground);
        pinText.setBackground(background);

        //--------------------------------------------------------------------------------
        // Report the result and resize the scrolled content.
        //--------------------------------------------------------------------------------

        setPageComplete(pageComplete && errorMessage == null && warningMessage == null);
        setErrorMessage(errorMessage);
        // With an error present the warning is cleared, so setMessage removes any earlier warning
        // and only the error text remains.
        if (errorMessage != null)
            warningMessage= null;
        setMessage(warningMessage, IMessageProvider.WARNING);
        // The single content composite is measured again and given its preferred size, in the same
        // way as in createControl.
        if (scrollComposite != null)
        {
            final Control[] children= scrollComposite.getChildren();

            if (children.length == 1 && children[0] instanceof Composite)
            {
                Point size= children[0].computeSize(SWT.DEFAULT, SWT.DEFAULT);
                children[0].setSize(Math.max(0, size.x),
                                    Math.max(0, size.y));
            }
        }
    }

    /**
     * Makes sure a phone number is valid (only + - digits and space allowed).
     * @param phoneNumber   the phone number to check.
     * @return true if valid.
     */
    private boolean isValidPhoneNumber(final String phoneNumber)
    {
        int                 length;
        final String        allowedChars= "0123456789 +-";
        char                c;
        // The input is trimmed and scanned from the end; an empty value is valid, "+12 345-678"
        // passes and "(012) 345" fails at the first parenthesis found.
        final String        s= phoneNumber.trim();

        length= s.length();
        for (int i= length; --i >= 0;)
            if (allowedChars.indexOf(c= s.charAt(i)) < 0)
                return false;
        return true;
    }

    /**
     * Sets the description of the given domain.
     * @param domain        the {@code EditorLetsEncryptDomain} instance.
     */
    void describeDomain(final EditorLetsEncryptDomain domain)
    {
        // Writes a fixed description string under the Atom.DESCR key of the given domain.
        domain.setString(Atom.DESCR, "Information set from administrator user domain");
    }

    /**
     * Stores the entered details and profile picture in the license system and performs
     * an offline registration.
     */
    void submitRegistration()
    {
        // The account panel of the user page supplies the email and the server-connection flag.
        final LicenseAccountPage    accountPage= wizard.userPage.panel;
        final IDesignerLicenseSystem licenseSystem= wizard.licenseSystem;
        final Map<String,String>    details= licenseSystem.getDetails();

        // Personal details and the picture are written only when the start page asked for full
        // registration and the account panel reports a connection to the license server; otherwise
        // only the email entries change before the offline registration.
        if (wizard.startPage.performFullRegistration && accountPage.licenseServerConnected)
        {
            // Going through putOrRemove means a cleared field deletes its old key instead of
            // storing an empty string.
            putOrRemove(details, "IZS-FirstName", firstName);
            putOrRemove(details, "IZS-LastName", lastName);
            putOrRemove(details, "IZS-CompanyName", companyName);
            putOrRemove(details, "IZS-JobTitle", jobTitle);
            putOrRemove(details, "IZS-Address", address);
            putOrRemove(details, "IZS-Address-2", address2);
            putOrRemove(details, "IZS-Address-3", address3);
            putOrRemove(details, "IZS-StateProvince", stateProvince);
            putOrRemove(details, "IZS-ZipCode", zipCode);
            putOrRemove(details, "IZS-City", city);
            putOrRemove(details, "IZS-Country", country);
            putOrRemove(details, "IZS-WorkPhone", workPhone);
            putOrRemove(details, "IZS-WorkMobile", workMobile);
            putOrRemove(details, "IZS-PinCode", pinCode);

            //--------------------------------------------------------------------------------
            // Reset profile pictures and set the specified picture if applicable.
            //--------------------------------------------------------------------------------

            licenseSystem.removeProfilePictures();
            // Existing pictures were removed just before, so clearing the picture on this page
            // also clears it in the license system.
            if (profilePicture != null)
                licenseSystem.setProfilePicture(profilePicture);
        }
        // The email is always refreshed, whichever registration mode applies.
        putOrRemove(details, "IZS-Email", accountPage.email);
        final String additionalEmail= details.get("IZS-AdditionalEmail");
        // The recovery email comes from the details map's additional-email entry, and a missing or
        // empty entry becomes null.
        licenseSystem.setRecoveryEmail(additionalEmail != null && !additionalEmail.isEmpty()? additionalEmail: null);

        // Hands the updated details map and this page to the license system's offline
        // registration.
        licenseSystem.performOfflineRegistration(details, this);
    }

    private void putOrRemove(final Map<String,String> details,
                             final String name,
                             final String value)
    {
        // Null or empty removes the key: an empty jobTitle deletes "IZS-JobTitle" instead of
        // storing "".
        if (value == null || value.isEmpty())
            details.remove(name);
        else
            details.put(name, value);
    }

    void populateFromDetails(final Map<String,String> details,
                             final ProfilePicture profilePicture)
    {
        // Each value is assigned directly as well as written to its widget, so the fields are
        // correct even when the widget text is left unchanged.
        firstName= readDetailField(details, "IZS-FirstName", firstNameText);
        lastName= readDetailField(details, "IZS-LastName", lastNameText);
        companyName= readDetailField(details, "IZS-CompanyName", companyText);
        jobTitle= readDetailField(details, "IZS-JobTitle", jobTitleText);

        address= readDetailField(details, "IZS-Address", addressText);
        address2= readDetailField(details, "IZS-Address-2", address2Text);
        address3= readDetailField(details, "IZS-Address-3", address3Text);
        stateProvince= readDetailField(details, "IZS-StateProvince", stateText);
        zipCode= readDetailField(details, "IZS-ZipCode", zipText);
        city= readDetailField(details, "IZS-City", cityText);
        // The country is read with no destination because the combo is not a Text; the combo is
        // set separately below.
        country= readDetailField(details, "IZS-Country", null);
        // An empty country leaves the combo text empty rather than showing the placeholder, and
        // the modify listener treats both as a missing country.
        if (!countryCombo.getText().equals(country))
            countryCombo.setText(country);
        workPhone= readDetailField(details, "IZS-WorkPhone", phoneText);
        workMobile= readDetailField(details, "IZS-WorkMobile", mobileText);
        pinCode= readDetailField(details, "IZS-PinCode", pinText);

        // A null path makes the picture's name appear in the path field, and a null picture clears
        // the box and the field.
        showProfilePicture(profilePicture, null);

        // Runs the checks once on the loaded values; it returns at once while the page is not
        // visible.
        updateValidation();
    }

    private String readDetailField(final Map<String,String> details,
                                   final String property,
                                   final Text destination)
    {
        // A missing key reads as an empty string, matching the fields' starting values.
        String value= details.get(property);
        if (value == null)
            value= "";
        // The widget is written only when its text differs, and a null destination skips the
        // widget entirely.
        if (destination != null && !destination.getText().equals(value))
            destination.setText(value);
        return value;
    }
}
