/*
 * Lets the user pick a duration with day, hour, minute, second and millisecond spinners, showing
 * only the units that the unit level and the min and max limits call for, plus an optional
 * infinite checkbox. The constructor settles the starting value, and buildShell splits it across
 * the visible spinners. Every spinner or checkbox change runs computeDuration, which sums the
 * spinners back to milliseconds, checks the limits, shows any error and enables or disables OK.
 * open runs the modal loop and returns the stored result: the total on OK, -1 for infinite, or -2
 * when the shell is closed without OK.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.LocaleInfo;
import com.galvedor.Value;

import java.time.Duration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/** Dialog to choose a duration. */
public class DurationDialog extends Dialog {

	/**
	 * Unit sizes in milliseconds, used both to split the start value across spinners and to sum
	 * the spinners back.
	 */
	private static long secondMillis = 1000;
	private static long minuteMillis = 60000;
	private static long hourMillis = 3600000;
	private static long dayMillis = 86400000;

	private Shell shell;
	private final int unitLevel;
	private final boolean allowInfinite;
	private final long minMillis;
	private final long maxMillis;
	private long currentMillis;
	/**
	 * Stays -2 unless OK succeeds, and that is what open reports for Cancel or the close button.
	 */
	private long result = -2;
	private Spinner daySpinner;
	private Spinner hourSpinner;
	private Spinner minuteSpinner;
	private Spinner secondSpinner;
	private Spinner milliSpinner;
	private String errorMessage;
	private CLabel errorLabel;
	/**
	 * True while the infinite checkbox is ticked; the spinners are then disabled and
	 * computeDuration returns -1 without checking the limits.
	 */
	private boolean infinite;
	private Composite spinnerPanel;
	private Button okButton;

	/**
	 * Shared by every spinner's Modify event, so any edit sums the duration again and refreshes
	 * the error label and OK state.
	 */
	private final Listener valueListener = (e) -> {
		this.computeDuration();
	};

	/**
	 * Creates the dialog with appropriate limits.
	 * @param parentShell parent shell
	 * @param unitLevel level of the smallest unit: 0=milliseconds, 1=seconds, 2=minutes, 3=hours
	 * @param initialDurationMillis initial duration in milliseconds, -1 for infinite, other negative values for the default
	 * @param allowInfinite allow infinite duration
	 * @param minMillis minimum duration in milliseconds, -1 for no min
	 * @param maxMillis maximum duration in milliseconds, -1 for no max
	 * @param defaultMillis default duration in milliseconds
	 */
	public DurationDialog(Shell parentShell, int unitLevel, long initialDurationMillis, boolean allowInfinite,
			long minMillis, long maxMillis, long defaultMillis) {
		super(parentShell, SWT.NONE);
		// Clamped to 0..3, so 5 behaves as hours and -1 as milliseconds.
		this.unitLevel = Math.max(Math.min(unitLevel, 3), 0);
		this.allowInfinite = allowInfinite;
		this.minMillis = minMillis;
		this.maxMillis = maxMillis;
		this.infinite = initialDurationMillis == -1;
		// An infinite start leaves the spinners at the minimum, or at 0 when there is no minimum,
		// for when the checkbox is cleared; any other negative start such as -2 uses
		// defaultMillis.
		this.currentMillis = this.infinite ? Math.max(minMillis, 0) : initialDurationMillis >= 0 ? initialDurationMillis
				: defaultMillis;
		this.setText("Duration chooser");
	}

	/**
	 * Opens the dialog.
	 * @return selected duration in milliseconds, {@code -1} for infinite, or {@code -2} if cancelled
	 */
	public long open() {
		this.buildShell();
		this.shell.open();
		this.shell.layout();

		Display display = this.getParent().getDisplay();
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return this.result;
	}

	private void buildShell() {
		this.shell = new Shell(this.getParent(),
				SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL | SWT.BORDER | SWT.RESIZE);
		this.shell.setText(this.getText());

		ApplicationUI application = ApplicationUI.getInstance();
		GridLayout shellLayout = new GridLayout();
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shellLayout.horizontalSpacing = 0;
		this.shell.setLayout(shellLayout);

		this.spinnerPanel = new Composite(this.shell, SWT.NONE);
		this.spinnerPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout panelLayout = new GridLayout();
		panelLayout.verticalSpacing = 10;
		panelLayout.horizontalSpacing = 10;
		panelLayout.marginWidth = 10;
		panelLayout.marginHeight = 10;
		panelLayout.marginTop = 15;
		this.spinnerPanel.setLayout(panelLayout);

		GridData layoutData = new GridData(SWT.TOP, SWT.TOP, false, false);
		Label infoLabel = new Label(this.spinnerPanel, SWT.NONE);
		infoLabel.setLayoutData(layoutData);
		infoLabel.setText("Choose the duration.");

		int numColumns = 0;
		// A unit is shown when there is no max, or when the max or the min reaches one such unit.
		// For example, maxMillis 5000 with minMillis -1 and unitLevel 0 hides days, hours and
		// minutes and shows seconds and milliseconds. Hours ignore unitLevel, while minutes and
		// seconds are also dropped once unitLevel reaches 3 and 2.
		boolean useDay = this.maxMillis < 0 || this.maxMillis >= dayMillis
				|| (this.minMillis >= 0 && this.minMillis >= dayMillis);
		boolean useHour = this.maxMillis < 0 || this.maxMillis >= hourMillis
				|| (this.minMillis >= 0 && this.minMillis >= hourMillis);
		boolean useMinute = this.unitLevel < 3
				&& (this.maxMillis < 0 || this.maxMillis >= minuteMillis || (this.minMillis >= 0 && this.minMillis >= minuteMillis));
		boolean useSecond = this.unitLevel < 2
				&& (this.maxMillis < 0 || this.maxMillis >= secondMillis || (this.minMillis >= 0 && this.minMillis >= secondMillis));
		boolean useMilli = this.unitLevel == 0;
		// Headers are added first and spinners second, so with numColumns columns each spinner
		// lands under its header in the next grid row.
		if (useDay) {
			numColumns++;
			new Label(this.spinnerPanel, SWT.NONE).setText("Day");
		}
		if (useHour) {
			numColumns++;
			new Label(this.spinnerPanel, SWT.NONE).setText("Hour");
		}
		if (useMinute) {
			numColumns++;
			new Label(this.spinnerPanel, SWT.NONE).setText("Min");
		}
		if (useSecond) {
			numColumns++;
			new Label(this.spinnerPanel, SWT.NONE).setText("Sec");
		}
		if (useMilli) {
			numColumns++;
			new Label(this.spinnerPanel, SWT.NONE).setText("Milli");
		}

		if (useDay) {
			// Splits currentMillis across the spinners; for example 90061001 ms gives 1 day, 1
			// hour, 1 minute, 1 second and 1 ms. A part that falls in a hidden unit is not carried
			// into a visible one, so it is lost when the spinners are summed again.
			long days = this.currentMillis / dayMillis;
			this.daySpinner = new Spinner(this.spinnerPanel, SWT.BORDER);
			this.daySpinner.setValues((int) days, 0, 9999, 0, 1, 10);
			this.daySpinner.setTextLimit(4);
			this.daySpinner.addListener(SWT.Modify, this.valueListener);
		}
		if (useHour) {
			long hours = (this.currentMillis / hourMillis) % 24;
			this.hourSpinner = new Spinner(this.spinnerPanel, SWT.BORDER);
			this.hourSpinner.setValues((int) hours, 0, 23, 0, 1, 5);
			this.hourSpinner.setTextLimit(2);
			this.hourSpinner.addListener(SWT.Modify, this.valueListener);
		}
		if (useMinute) {
			long minutes = (this.currentMillis / minuteMillis) % 60;
			this.minuteSpinner = new Spinner(this.spinnerPanel, SWT.BORDER);
			this.minuteSpinner.setValues((int) minutes, 0, 59, 0, 1, 5);
			this.minuteSpinner.setTextLimit(2);
			this.minuteSpinner.addListener(SWT.Modify, this.valueListener);
		}
		if (useSecond) {
			long seconds = (this.currentMillis / secondMillis) % 60;
			this.secondSpinner = new Spinner(this.spinnerPanel, SWT.BORDER);
			this.secondSpinner.setValues((int) seconds, 0, 59, 0, 1, 5);
			this.secondSpinner.setTextLimit(2);
			this.secondSpinner.addListener(SWT.Modify, this.valueListener);
		}
		if (useMilli) {
			long millis = this.currentMillis % 1000;
			this.milliSpinner = new Spinner(this.spinnerPanel, SWT.BORDER);
			this.milliSpinner.setValues((int) millis, 0, 999, 0, 1, 100);
			this.milliSpinner.setTextLimit(3);
			this.milliSpinner.addListener(SWT.Modify, this.valueListener);
		}

		// The column count is known only after the unit checks, so the panel layout and the info
		// label's span are set now; both are read when the shell is first laid out.
		panelLayout.numColumns = numColumns;
		layoutData.horizontalSpan = numColumns;

		if (this.allowInfinite) {
			Button infiniteButton = new Button(this.spinnerPanel, SWT.CHECK);
			infiniteButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, numColumns, 1));
			infiniteButton.setText("Infinite duration");
			infiniteButton.setSelection(this.infinite);
			// The new state is stored first so that updateEnabledState and computeDuration both
			// see it.
			infiniteButton.addListener(SWT.Selection, (e) -> {
				this.infinite = infiniteButton.getSelection();
				this.updateEnabledState();
				this.computeDuration();
			});
			// Applies the starting state; the checkbox is the last child at this point, so only
			// the labels and spinners before it are touched.
			this.updateEnabledState();
		}

		this.errorLabel = new CLabel(this.spinnerPanel, SWT.NONE);
		this.errorLabel.setImage(application.imageError);
		this.errorLabel.setVisible(false);
		this.errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, numColumns, 1));

		// Separator line
		// ----------------------------------------------------------------------------------------
		new LineWidget(this.shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// buttons
		// ----------------------------------------------------------------------------------------
		Composite buttonsPanel = new Composite(this.shell, SWT.NONE);
		buttonsPanel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout buttonslayout = new GridLayout(2, true);
		buttonslayout.marginTop = 10;
		buttonslayout.marginBottom = 10;
		buttonslayout.marginHeight = 0;
		buttonslayout.verticalSpacing = 0;
		buttonslayout.marginRight = 5;
		buttonsPanel.setLayout(buttonslayout);

		this.okButton = new Button(buttonsPanel, SWT.PUSH);
		this.shell.setDefaultButton(this.okButton);
		GridData buttonLayout = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttonLayout.widthHint = application.cx(80);
		this.okButton.setLayoutData(buttonLayout);
		this.okButton.setText("OK");
		// Sums the spinners again rather than relying on the last Modify event, and closes only
		// when the limits are met; otherwise result stays -2 and the shell stays open.
		this.okButton.addListener(SWT.Selection, (e) -> {
			long dur = this.computeDuration();
			if (this.errorMessage == null) {
				this.result = dur;
				this.shell.dispose();
			}
		});

		Button cancelButton = new Button(buttonsPanel, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, (e) -> {
			this.shell.dispose();
		});

		// Shows any limit error for the starting value and sets OK before pack sizes the shell.
		this.computeDuration();
		this.shell.pack();

		application.center(this.shell, 350, -this.shell.getSize().y);
	}

	private void updateEnabledState() {
		Control[] children = this.spinnerPanel.getChildren();
		// Sets every child before the first Button, which is the infinite checkbox: the info
		// label, the unit headers and the spinners. The checkbox and the error label after it keep
		// their state, so the box stays clickable.
		for (int i = 0; !(children[i] instanceof Button); i++) {
			children[i].setEnabled(!this.infinite);
		}
	}

	private long computeDuration() {
		if (this.infinite) {
			// Infinite skips the range check, clears any earlier error message and enables OK.
			this.errorMessage = null;
			this.errorLabel.setVisible(false);
			this.okButton.setEnabled(true);
			return -1;
		}

		// Hidden units have null spinners and count as zero.
		long days = this.daySpinner != null ? this.daySpinner.getSelection() : 0;
		long hours = this.hourSpinner != null ? this.hourSpinner.getSelection() : 0;
		long minutes = this.minuteSpinner != null ? this.minuteSpinner.getSelection() : 0;
		long seconds = this.secondSpinner != null ? this.secondSpinner.getSelection() : 0;
		long milliseconds = this.milliSpinner != null ? this.milliSpinner.getSelection() : 0;

		// Example: 2 hours and 30 minutes with everything else at zero gives 7200000 + 1800000 =
		// 9000000 ms; even 9999 days stays far inside the long range.
		long totalMillis = days * dayMillis + hours * hourMillis + minutes * minuteMillis + seconds * secondMillis
				+ milliseconds;

		this.errorMessage = null;
		// A negative limit means no limit. The minimum is checked first, so at most one message is
		// shown, with the limit formatted as a period through Value.
		if (this.minMillis >= 0 && totalMillis < this.minMillis) {
			this.errorMessage = "Duration too short: minimum "
					+ new Value(Duration.ofMillis(this.minMillis)).getString("period", LocaleInfo.DEFAULT_LOCALEINFO);
		} else if (this.maxMillis >= 0 && totalMillis > this.maxMillis) {
			this.errorMessage = "Duration too long: maximum "
					+ new Value(Duration.ofMillis(this.maxMillis)).getString("period", LocaleInfo.DEFAULT_LOCALEINFO);
		}

		this.errorLabel.setText(this.errorMessage);
		this.errorLabel.setVisible(this.errorMessage != null);

		this.okButton.setEnabled(this.errorMessage == null);
		return totalMillis;
	}
}
