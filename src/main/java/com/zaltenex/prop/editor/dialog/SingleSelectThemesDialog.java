/*
 * Modal dialog that asks for one desktop theme and one mobile theme and returns them as a GThemes.
 * open builds the shell, runs the event loop until the shell is disposed, then returns result,
 * which stays null unless OK was pressed. Each Name gets a radio button in the desktop or mobile
 * group according to isMobile. A button is preselected from initialThemes and enabled only when
 * allowedThemes permits it. updateSelection reads the enabled, selected buttons into selection and
 * enables OK only when both a desktop and a mobile theme are picked.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.ui.device.UIThemes.Name;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SingleSelectThemesDialog extends Dialog
{
	private final ArrayList<Button> desktopButtons = new ArrayList<>();
	private final ArrayList<Button> mobileButtons = new ArrayList<>();
	private final GThemes initialThemes;
	private final GThemes allowedThemes;
	private final String prompt;
	/**
	 * Null after Cancel or closing the window; assigned from selection only by the OK handler.
	 */
	private GThemes result;
	/**
	 * Rebuilt by every updateSelection call; either of its two names may be null while OK is
	 * disabled.
	 */
	private GThemes selection;
	private CLabel errorLabel;
	private Button okButton;
	private Shell shell;

	public SingleSelectThemesDialog(Shell parent, String text, String prompt, GThemes initialThemes, GThemes allowedThemes)
	{
		super(parent, SWT.NONE);
		setText(text != null ? text : "Theme chooser");
		this.prompt = prompt;
		this.initialThemes = initialThemes;
		this.allowedThemes = allowedThemes;
	}

	public GThemes open()
	{
		createControls();

		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();

		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();

		return result;
	}

	private void createControls()
	{
		ApplicationUI ui = ApplicationUI.getInstance();
		// PRIMARY_MODAL blocks input to the parent shell while the nested event loop in open runs.
		shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.TITLE | SWT.DIALOG_TRIM);
		shell.setText(getText());
		shell.setImage(ui.imageThemes);

		GridLayout layout = new GridLayout();

		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		shell.setLayout(layout);

		GridLayout contentGrid = new GridLayout();

		contentGrid.marginWidth = 10;
		contentGrid.marginHeight = 10;
		contentGrid.verticalSpacing = 15;
		contentGrid.marginBottom = 15;

		Composite composite = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);
		composite.setLayout(contentGrid);

		Label label = new Label(composite, SWT.NONE);
		// Ampersands are doubled so the label shows them literally instead of treating them as
		// mnemonic markers.
		label.setText(prompt != null ? prompt.replace("&", "&&") : "Select a desktop and mobile theme:");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(gridData);

		GridLayout groupLayout = new GridLayout();

		groupLayout.marginWidth = 10;
		groupLayout.marginHeight = 10;

		Group group = new Group(composite, SWT.NONE);
		group.setText("Desktop");
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		group.setLayoutData(gridData);
		group.setLayout(groupLayout);

		boolean desktopInitialized = false;

		for (Name name : Name.values())
			if (!name.isMobile)
			{
				Button button = new Button(group, SWT.RADIO);

				button.setText(name.description);
				button.setData(name);
				desktopButtons.add(button);

				// Only the first name in Name order that initialThemes contains is selected, so
				// the group never starts with two radios checked.
				if (!desktopInitialized && initialThemes.contains(name))
				{
					desktopInitialized = true;
					button.setSelection(true);
				}

				// Disabled buttons get no listener, and updateSelection skips them even when
				// preselected. So if the initial desktop theme is not allowed, desktop stays null
				// and OK stays disabled until the user picks an allowed one.
				if (allowedThemes.isDesktop() && allowedThemes.contains(name))
					button.addListener(SWT.Selection, event -> updateSelection());
				else
					button.setEnabled(false);
			}

		groupLayout = new GridLayout();
		groupLayout.marginWidth = 10;
		groupLayout.marginHeight = 10;

		group = new Group(composite, SWT.NONE);
		group.setText("Mobile");
		gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		group.setLayoutData(gridData);
		group.setLayout(groupLayout);

		boolean mobileInitialized = false;

		for (Name name : Name.values())
			if (name.isMobile)
			{
				Button button = new Button(group, SWT.RADIO);

				button.setText(name.description);
				button.setData(name);
				mobileButtons.add(button);

				if (!mobileInitialized && initialThemes.contains(name))
				{
					mobileInitialized = true;
					button.setSelection(true);
				}

				// Same rule as the desktop group, gated by allowedThemes.isMobile instead.
				if (allowedThemes.isMobile() && allowedThemes.contains(name))
					button.addListener(SWT.Selection, event -> updateSelection());
				else
					button.setEnabled(false);
			}

		// Add line before button bar
		LineWidget lw = new LineWidget(shell, true, SWT.NONE, 1);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		lw.setLayoutData(gridData);

		GridLayout buttonLayout = new GridLayout(3, false);

		buttonLayout.marginTop = 10;
		buttonLayout.marginBottom = 10;
		buttonLayout.marginHeight = 0;
		buttonLayout.verticalSpacing = 0;
		buttonLayout.marginRight = 5;

		composite = new Composite(shell, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		composite.setLayoutData(gridData);
		composite.setLayout(buttonLayout);

		errorLabel = new CLabel(composite, SWT.NONE);
		errorLabel.setImage(ApplicationUI.getInstance().imageError);
		errorLabel.setVisible(false);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		errorLabel.setLayoutData(gridData);

		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = ui.cx(80);

		okButton = new Button(composite, SWT.PUSH);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event ->
		{
			// OK can only be clicked when updateSelection found both names, so result never
			// receives a half-filled selection.
			result = selection;

			shell.dispose();
		});

		shell.setDefaultButton(okButton);

		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = 80;

		Button button = new Button(composite, SWT.PUSH);
		button.setLayoutData(gridData);
		button.setText("Cancel");
		button.addListener(SWT.Selection, event -> shell.dispose());

		shell.pack();
		ui.center(shell, 320, -shell.getSize().y);

		// Runs once after okButton exists, because it calls okButton.setEnabled; this makes
		// selection and the OK state reflect the preselected radios before any click.
		updateSelection();
	}

	private void updateSelection()
	{
		Name desktop = null;
		Name mobile = null;

		// Radios in one group are mutually exclusive, so at most one enabled button is selected
		// and the loop stops at it.
		for (Button button : desktopButtons)
			if (button.isEnabled() && button.getSelection())
			{
				desktop = (UIThemes.Name) button.getData();
				break;
			}

		for (Button button : mobileButtons)
			if (button.isEnabled() && button.getSelection())
			{
				mobile = (UIThemes.Name) button.getData();
				break;
			}
		// Each array holds a single name; the first argument is passed through unchanged.
		selection = GThemes.from(-1, new Name[] { desktop }, new Name[] { mobile });
		okButton.setEnabled(mobile != null && desktop != null);
	}
}
