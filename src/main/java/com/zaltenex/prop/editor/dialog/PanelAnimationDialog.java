/*
 * Lets the user choose a panel animation's type, speed and direction from three groups of radio
 * buttons and returns them packed into one int, or -1 when the dialog is cancelled or closed. The
 * starting value is split into its three parts through each enum's fromCompositeValue, and those
 * parts preselect the buttons. Each radio handler updates one selected field, and selectType also
 * enables or disables the whole direction group. On OK the three selected fields are combined
 * through IUIPanelAnimation.getAnimationValue.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.gyro.IUIPanelAnimation;
import com.galvedor.gyro.IUIPanelAnimation.Direction;
import com.galvedor.gyro.IUIPanelAnimation.Speed;
import com.galvedor.gyro.IUIPanelAnimation.Type;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class PanelAnimationDialog extends Dialog
{
	/**
	 * Each button array is filled in values() order, so a button's index equals its enum
	 * constant's ordinal, which the initial preselection relies on.
	 */
	private final Type[] types = Type.values();
	private final Speed[] speeds = Speed.values();
	private final Direction[] directions = Direction.values();

	private final Button[] typeButtons = new Button[types.length];
	private final Button[] speedButtons = new Button[speeds.length];
	private final Button[] directionButtons = new Button[directions.length];

	private final ApplicationUI applicationUi = ApplicationUI.getInstance();
	private Shell shell;
	private Button okButton;
	private int initialValue;
	/**
	 * Stays -1 unless the OK handler runs, so Cancel and window close both yield -1.
	 */
	private int selectedValue = -1;
	/**
	 * selectedType holds the type's ordinal, while selectedSpeed and selectedDirection hold the
	 * enums' speed and direction fields; these three are what getAnimationValue receives.
	 */
	private int selectedType;
	private int selectedSpeed;
	private int selectedDirection;

	/** Create the dialog */
	public PanelAnimationDialog(Shell parent, int initialValue)
	{
		super(parent, SWT.NONE);
		this.initialValue = initialValue;
		setText("Panel animation chooser");
	}

	/** Open the dialog
	 * @return the selected animation value, or -1 if cancelled */
	public int open()
	{
		createContents();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		return selectedValue;
	}

	/** Create contents of the dialog */
	private void createContents()
	{
		shell = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(applicationUi.getImage("panel_animation.gif"));

		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		shell.setLayout(gridLayout);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.verticalSpacing = 10;
		gl_composite.marginWidth = 10;
		gl_composite.marginHeight = 10;
		gl_composite.horizontalSpacing = 10;
		composite.setLayout(gl_composite);

		GridLayout gl_typeGroup = new GridLayout();
		gl_typeGroup.verticalSpacing = 5;
		gl_typeGroup.marginWidth = 10;
		gl_typeGroup.marginHeight = 10;
		Group typeGroup = new Group(composite, SWT.NONE);
		typeGroup.setLayout(gl_typeGroup);
		typeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		typeGroup.setText("Type");
		for (int i = 0; i < typeButtons.length; i++)
		{
			// Copied into a per-iteration local so each handler captures its own constant.
			Type type = types[i];
			Button button = new Button(typeGroup, SWT.RADIO);
			button.setText(types[i].description);
			button.addListener(SWT.Selection, (e) ->
			{
				// SWT sends Selection both to the radio losing selection and to the one gaining
				// it, so only the newly selected button updates the state.
				if (button.getSelection())
				{
					selectType(type);
				}
			});
			typeButtons[i] = button;
		}

		GridLayout gl_speedGroup = new GridLayout();
		gl_speedGroup.verticalSpacing = 5;
		gl_speedGroup.marginWidth = 10;
		gl_speedGroup.marginHeight = 10;
		Group speedGroup = new Group(composite, SWT.NONE);
		speedGroup.setLayout(gl_speedGroup);
		speedGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		speedGroup.setText("Speed");
		for (int i = 0; i < speedButtons.length; i++)
		{
			Speed speed = speeds[i];
			Button button = new Button(speedGroup, SWT.RADIO);
			button.setText(speeds[i].description);
			button.addListener(SWT.Selection, (e) ->
			{
				if (button.getSelection())
				{
					selectSpeed(speed);
				}
			});
			speedButtons[i] = button;
		}

		GridLayout gl_directionGroup = new GridLayout();
		gl_directionGroup.verticalSpacing = 5;
		gl_directionGroup.marginWidth = 10;
		gl_directionGroup.marginHeight = 10;
		Group directionGroup = new Group(composite, SWT.NONE);
		directionGroup.setLayout(gl_directionGroup);
		directionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		directionGroup.setText("Direction");
		for (int i = 0; i < directionButtons.length; i++)
		{
			Direction direction = directions[i];
			Button button = new Button(directionGroup, SWT.RADIO);
			button.setText(directions[i].description);
			button.addListener(SWT.Selection, (e) ->
			{
				if (button.getSelection())
				{
					selectDirection(direction);
				}
			});
			directionButtons[i] = button;
		}

		// All three parts are decoded from the same packed value.
		Type type = Type.fromCompositeValue(initialValue);
		Speed speed = Speed.fromCompositeValue(initialValue);
		Direction direction = Direction.fromCompositeValue(initialValue);

		// Seeded directly because setSelection below does not fire Selection listeners, so no
		// handler would set these.
		selectedType = type.ordinal();
		selectedSpeed = speed.speed;
		selectedDirection = direction.direction;

		typeButtons[type.ordinal()].setSelection(true);
		speedButtons[speed.ordinal()].setSelection(true);
		directionButtons[direction.ordinal()].setSelection(true);

		// Applies the direction group's enabled state for the initial type, which no radio event
		// would otherwise do.
		selectType(type);

		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		GridLayout gl_buttonComposite = new GridLayout(2, true);
		gl_buttonComposite.marginTop = 10;
		gl_buttonComposite.marginBottom = 10;
		gl_buttonComposite.marginHeight = 0;
		gl_buttonComposite.verticalSpacing = 0;
		gl_buttonComposite.marginRight = 5;

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		buttonComposite.setLayout(gl_buttonComposite);

		GridData gd_button = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_button.widthHint = applicationUi.cx(80);

		okButton = new Button(buttonComposite, SWT.PUSH);
		okButton.setLayoutData(gd_button);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (e) ->
		{
			// The direction is included even when its buttons are disabled, so the last chosen or
			// initial direction is still encoded.
			selectedValue = IUIPanelAnimation.getAnimationValue(selectedType, selectedDirection, selectedSpeed);
			shell.dispose();
		});
		shell.setDefaultButton(okButton);

		Button button2 = new Button(buttonComposite, SWT.PUSH);
		button2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		button2.setText("Cancel");
		button2.addListener(SWT.Selection, (e) ->
		{
			shell.dispose();
		});
		shell.pack();
		Activator.centerDialog(shell);
	}

	private void selectType(Type type)
	{
		selectedType = type.ordinal();
		// Directions are enabled only for the third type onward: ordinals 0 and 1 disable the
		// group, and ordinal 2 enables it.
		boolean directionsAllowed = selectedType > 1;
		for (Button button : directionButtons)
		{
			button.setEnabled(directionsAllowed);
		}
	}

	private void selectSpeed(Speed speed)
	{
		// Stores the enum's speed field rather than its ordinal, matching what getAnimationValue
		// is given.
		selectedSpeed = speed.speed;
	}

	private void selectDirection(Direction direction)
	{
		selectedDirection = direction.direction;
	}
}
