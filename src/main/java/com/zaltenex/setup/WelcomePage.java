/*
 * Builds the first page of a setup wizard as a two-column SWT grid: a heading, a logo beside
 * introductory links, a list of the steps ahead, a privacy notice, an optional template checkbox
 * for new setups and a registration section. The constructor's upgrade flag picks the texts and
 * hides the template option. A license check during createControl decides whether the registration
 * checkbox exists at all. Checkbox handlers write the createTemplate and performFullRegistration
 * fields and ask the wizard to refresh its buttons, and updateConnectionState later keeps the
 * registration checkbox in step with the license system's connection.
 */
package com.zaltenex.setup;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.license.IDesignerLicenseSystem;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

class WelcomePage extends WizardPage {

	private final SetupWizard wizard;
	private final ApplicationUI applicationUI;
	/**
	 * True when setup runs as an upgrade; it chooses the step list text, hides the template
	 * section and sets the default of createTemplate.
	 */
	private final boolean upgrade;
	/**
	 * Package-visible choice to create a template project; it starts true for a new setup and
	 * false for an upgrade, then follows the checkbox.
	 */
	boolean createTemplate;
	/**
	 * Package-visible choice to register fully; it starts false, changes only through the
	 * registration checkbox, and keeps its value while that checkbox is disabled offline.
	 */
	boolean performFullRegistration;
	/**
	 * Stays null when the license validated, because the checkbox is then never created;
	 * updateConnectionState depends on that null check.
	 */
	private Button fullRegistrationButton;

	public WelcomePage(SetupWizard wizard, String title, ImageDescriptor titleImage, boolean upgrade) {
		super("WelcomePage", title, titleImage);
		this.upgrade = upgrade;
		this.wizard = wizard;
		// Fonts and spacing values used throughout createControl come from this UI helper.
		this.applicationUI = wizard.appUi;
		this.setDescription("This wizard creates and configures the zalteNex server database and optionally creates a template project.");
		createTemplate = !upgrade;
	}

	@Override
	public void createControl(Composite parent) {
		Shell shell;
		shell = this.getShell();
		Font boldFont;
		boldFont = applicationUI.getBoldFont();

		GridLayout layout;
		layout = new GridLayout(2, false);
		int indent;
		// indent keeps the s5 value, because the chained assignment on the next line overwrites
		// verticalSpacing with s10, so the grid's row spacing and the indent differ.
		indent = layout.verticalSpacing = applicationUI.s5();
		layout.marginHeight = layout.marginWidth = layout.verticalSpacing = applicationUI.s10();
		// Columns sit twice as far apart as rows, e.g. a row spacing of 10 gives a column spacing
		// of 20.
		layout.horizontalSpacing = layout.verticalSpacing * 2;

		Composite container;
		container = new Composite(parent, SWT.NULL);
		container.setLayout(layout);
		// The container must be registered as the page control, otherwise the wizard has nothing
		// to show for this page.
		setControl(container);

		{
			GridData gd0;
			gd0 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			Label header;
			header = new Label(container, SWT.NULL);
			header.setText("Welcome to the IIZI Setup Wizard");
			header.setLayoutData(gd0);
			header.setFont(applicationUI.getHeadingFont());
		}

		{
			GridData gd0;
			// Spans one column and two rows, so the introduction link and the product list both
			// land in the second column beside the image.
			gd0 = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2);
			gd0.verticalIndent = indent;
			gd0.horizontalIndent = indent / 2;
			Label image;
			image = new Label(container, SWT.NULL);
			image.setLayoutData(gd0);
			image.setToolTipText("IIZI");
			File pngFile;
			// The logo is read from a path below the JS files root; when no such file exists the
			// label simply stays without an image.
			pngFile = new File(JSFiles.getRoot(null), "images/iizi-logo-96x156.png");
			pngFile = Utilities.getCanonicalFile(pngFile);
			if (pngFile.isFile()) {
				Image pngImage;
				pngImage = new Image(image.getDisplay(), pngFile.getPath());
				image.setImage(pngImage);
				// An SWT Image holds native resources that garbage collection does not free, so it
				// is disposed together with the label that shows it.
				image.addListener(SWT.Dispose, (e) -> {
					pngImage.dispose();
				});
			}
		}

		{
			GridData gd0;
			gd0 = new GridData(SWT.LEFT, SWT.TOP, false, false);
			gd0.verticalIndent = indent;
			Link introduction;
			introduction = new Link(container, SWT.NULL);
			introduction.setText("This is <a href=\"I\">IIZI</a>. For documentation, see <a href=\"S\">https://www.product-docs.example</a>.");
			introduction.setLayoutData(gd0);
			introduction.setFont(boldFont);
			// e.text carries the href of the clicked anchor; any href not matched returns without
			// opening anything.
			introduction.addListener(SWT.Selection, (e) -> {
				String uri;
				switch (e.text) {
					case "I":
						uri = "/";
						break;
					case "S":
						uri = "https://www.product-docs.example/";
						break;
					case "P":
						uri = "";
						break;
					default:
						return;
				}
				Activator.openURL(shell, uri);
			});
		}

		{
			GridData gd0;
			gd0 = new GridData(SWT.LEFT, SWT.TOP, false, false);
			// Subtracts a fixed 96 and the margin from the page width, e.g. a page width of 600
			// and a margin of 10 give a hint of 494. SWT.WRAP needs this hint to break lines
			// instead of widening the page.
			gd0.widthHint = wizard.pageWidth - 96 - layout.marginWidth;
			gd0.horizontalIndent = indent;
			Link productsDescription;
			productsDescription = new Link(container, SWT.WRAP);
			productsDescription.setLayoutData(gd0);
			productsDescription.setText("- <a href=\"G\">zalteNex</a>,\t the development tool,\n" + "- <a href=\"S\">iiziServer</a>,\t an integrated server that can take various shapes,\n" + "- <a href=\"R\">iiziRun</a>,\t a software installed on mobile devices such as phones and tablets.");
			productsDescription.addListener(SWT.Selection, (e) -> {
				String uri;
				switch (e.text) {
					case "G":
						uri = "/zalteNex";
						break;
					case "S":
						uri = "/iiziServer";
						break;
					case "R":
						uri = "/iiziRun";
						break;
					default:
						return;
				}
				Activator.openURL(shell, uri);
			});
		}

		{
			GridData gd0;
			gd0 = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
			Label instructions;
			instructions = new Label(container, SWT.NULL);
			instructions.setLayoutData(gd0);
			instructions.setText("On the following pages, you will configure:");
		}

		{
			GridData gd0;
			gd0 = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
			// The width hint is what lets this SWT.WRAP label break lines at the page width rather
			// than grow the page.
			gd0.widthHint = wizard.pageWidth;
			gd0.horizontalIndent = indent;
			Label steps;
			steps = new Label(container, SWT.WRAP);
			steps.setLayoutData(gd0);
			final String NEWUSER;
			NEWUSER = "- your iiziDeveloper account,\n" + "- information for a free Code Signing Certificate required when you distribute iiziApp's; and\n" + "- an optional self-signed SSL certificate.";
			final String UPGRADE;
			UPGRADE = "- your iiziDeveloper account; and\n" + "- update information for your free Code Signing Certificate required when you distribute iiziApp's and retrieve it.";
			steps.setText(upgrade ? UPGRADE : NEWUSER);
		}
		{
			GridData gd0;
			gd0 = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
			gd0.widthHint = wizard.pageWidth;
			Link introduction;
			introduction = new Link(container, SWT.WRAP);
			introduction.setLayoutData(gd0);
			introduction.setFont(applicationUI.getItalicFont());
			introduction.setText("By continuing, you agree that the information you provide will be used for the above items only, in accordance with GDPR regulations as stated in our <a href=\"P\">Privacy Policy</a>. You may at any time change this information or remove your account.");
			// The text has a single anchor, so the handler ignores e.text and always opens the
			// privacy policy address.
			introduction.addListener(SWT.Selection, (e) -> {
				String uri;
				uri = "https://www.vendor-site.example/privacy-policy";
				Activator.openURL(shell, uri);
			});

		}

		{
			GridData gd0;
			gd0 = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
			Label separator;
			separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
			separator.setLayoutData(gd0);
		}

		// The template section exists only for a new setup, so on an upgrade createTemplate keeps
		// its false default.
		if (!upgrade) {
			{
				GridData gd0;
				gd0 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				Label text;
				text = new Label(container, SWT.NULL);
				text.setLayoutData(gd0);
				// The ampersand marks the following letter as the label's mnemonic.
				text.setText("&Create an iiziApp");
				text.setFont(boldFont);
			}

			{
				GridData gd0;
				gd0 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				Label info;
				info = new Label(container, SWT.NULL);
				info.setLayoutData(gd0);
				info.setText("Get started with your first iiziApp quicker using a template application.");

			}

			{
				GridData gd0;
				gd0 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				gd0.horizontalIndent = applicationUI.s20();
				Button includeSSL;
				includeSSL = new Button(container, SWT.CHECK);
				includeSSL.setLayoutData(gd0);
				includeSSL.setText(" Create a template iiziApp");
				// Starts from the constructor's default; every toggle then writes back to
				// createTemplate before the wizard refreshes its buttons.
				includeSSL.setSelection(createTemplate);
				includeSSL.addListener(SWT.Selection, (e) -> {
					createTemplate = includeSSL.getSelection();
					wizard.refreshButtons();
				});
			}

			{
				GridData gd0;
				gd0 = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
				Label separator;
				separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
				separator.setLayoutData(gd0);
			}
		}

		// 0 means the license validated and 1 means it did not; a nonzero value selects the longer
		// registration text and adds the full registration checkbox.
		int availability;
		availability = 0;
		{
			IDesignerLicenseSystem licenseSystem;
			licenseSystem = wizard.licenseSystem;
			// The feedback object bound to this page's shell is attached before validate() runs.
			licenseSystem.assignFeedBack(new UIFeedBack<>(getShell(), null));
			if (!licenseSystem.validate().isValid()) {
				availability = 1;
			}
		}

		{
			GridData gd0;
			gd0 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			gd0.widthHint = wizard.pageWidth;
			Label text;
			text = new Label(container, SWT.NULL);
			text.setLayoutData(gd0);
			text.setText("Registration");
			text.setFont(boldFont);
		}

		{
			final String REGISTRATION0, REGISTRATION1;
			REGISTRATION0 = "You already have a valid zalteNex license. If you complete this wizard, any information in your profile will be updated.\n" + "This is a free registration and does not require you to take part of anything you do not actively accept.\n" + "<a href=\"R\">Learn more of the registration</a>.";
			REGISTRATION1 = "A registration is required in order to produce a distributable iiziApp. It can be either on- or off-line." + " This is a free registration and does not require to you take part of anything you do not actively accept." + " You may however choose to perform the full registration when you are ready to distribute your iiziApp.\n" + "<a href=\"R\">Learn more of the registration</a>.";
			GridData gd0;
			gd0 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			gd0.widthHint = wizard.pageWidth;
			Link registrationDescription;
			registrationDescription = new Link(container, SWT.WRAP);
			registrationDescription.setLayoutData(gd0);
			registrationDescription.setText(availability != 0 ? REGISTRATION1 : REGISTRATION0);
			registrationDescription.addListener(SWT.Selection, (e) -> {
				final String REGISTRATION;
				REGISTRATION = "/registration";
				Activator.openURL(shell, REGISTRATION);
			});
		}

		if (availability != 0) {
			{
				GridData gd0;
				gd0 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				gd0.horizontalIndent = applicationUI.s20();
				fullRegistrationButton = new Button(container, SWT.CHECK);
				fullRegistrationButton.setLayoutData(gd0);
				fullRegistrationButton.setText(" &Perform full registration now");
				fullRegistrationButton.setToolTipText("If you do not select this option, you will not be able to distribute your iiziApp.\n" + "You may always perform the full registration at a later stage.");
				boolean isConnected;
				isConnected = wizard.licenseSystem.isConnected();
				// The box starts checked only if the choice was already made and the license
				// system is connected, and it is disabled while offline.
				fullRegistrationButton.setSelection(performFullRegistration && isConnected);
				fullRegistrationButton.setEnabled(isConnected);
				fullRegistrationButton.addListener(SWT.Selection, (e) -> {
					performFullRegistration = fullRegistrationButton.getSelection();
					wizard.refreshButtons();
				});
			}
		}

		// The page counts as complete from the start, since every choice on it has a default.
		setPageComplete(true);

	}

	/**
	 * Called with the license system's connection state; it does nothing when the registration
	 * checkbox was never created.
	 */
	void updateConnectionState(boolean isConnected) {
		if (fullRegistrationButton != null) {
			if (isConnected) {
				fullRegistrationButton.setEnabled(true);
				fullRegistrationButton.setSelection(performFullRegistration);
				// Clearing the tooltip also removes the explanatory tooltip that createControl
				// set.
				fullRegistrationButton.setToolTipText(null);
			} else {
				// Keep the user's choice so it can be restored when back online
				boolean selection;
				selection = performFullRegistration;
				fullRegistrationButton.setEnabled(false);
				fullRegistrationButton.setSelection(false);
				fullRegistrationButton.setToolTipText("Cannot perform full registration when offline");
				// The field is written back after the widget calls, so the later online branch can
				// show the saved choice again.
				performFullRegistration = selection;
			}
		}

	}

}
