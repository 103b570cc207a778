/*
 * Shows a modal SWT dialog for picking a date/time value of one of the GDateTime types and returns
 * the chosen value. buildUi creates a radio button for each allowed type, linked calendar and date
 * pickers, a time picker, offset spinners and a zone combo, then loads the initial value into them
 * while the updating flag is set. Every user change leads to validate, which reads the selected
 * type and the widgets, rebuilds value, and enables OK only for a well-formed value. open builds
 * the UI, runs the event loop until the shell is disposed, and returns result, which only the OK
 * button sets.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.Utilities;
import com.galvedor.prop.GDateTime;
import com.galvedor.prop.GDateTime.Type;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Combo;
import com.galvedor.swt.widget.IZ_Label;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class DateTimeDialog extends org.eclipse.swt.widgets.Dialog {

	/**
	 * Singleton that supplies scaled widths through cx and the disabled-foreground and
	 * error-background colors used below.
	 */
	private final ApplicationUI applicationUI = ApplicationUI.getInstance();

	private final Type[] types = Type.values();
	/**
	 * Indexed by Type ordinal; slots for types filtered out by allowedTypes stay null, so every
	 * lookup must check for null.
	 */
	private final Button[] typeButtons = new Button[types.length];

	/**
	 * An empty set means every type is offered; the constructor stores the reference as given and
	 * buildUi reads it.
	 */
	private final HashSet<Type> allowedTypes;

	private Shell shell;
	private Button okButton, cancelButton;

	private Composite dateComposite, timeComposite, offsetComposite, zoneComposite;
	private GridData dateLayoutData, timeLayoutData, offsetLayoutData, zoneLayoutData;
	private DateTime calendarPicker, datePicker, timePicker;
	private Spinner offsetHours, offsetMinutes;
	private IZ_Label offsetHint;
	private IZ_Combo zoneCombo;

	/**
	 * initialValue is kept for comparison, value is the working value that validate rebuilds on
	 * each change, and result stays null unless OK is pressed.
	 */
	private final GDateTime initialValue;
	private GDateTime value;
	private GDateTime result;
	private GDateTime.Type initialType;
	/**
	 * Set while widgets are changed from code, so their listeners do not re-enter validate or
	 * mirror the change back.
	 */
	private boolean updating;

	/**
	 * SWT pickers resolve only to seconds, so the nanosecond part of the initial value is carried
	 * into every value that validate builds.
	 */
	private int nanos = 0;

	private final Listener refreshListener = event -> validate();

	/**
	 * Date/time dialog constructor.
	 *
	 * @param parent          dialog's owner
	 * @param initialValue   initial dialog content
	 * @param initialType  initial date/time type selection
	 * @param allowedTypes  dialog's date/time types filter
	 */
	public DateTimeDialog(Shell parent, GDateTime initialValue, Type initialType, HashSet<Type> allowedTypes) {
		super(parent, 0);
		this.allowedTypes = allowedTypes;
		value = initialValue;
		// The type of an existing value takes priority over the initialType argument.
		this.initialType = initialValue != null ? initialValue.getType() : initialType;
		this.initialValue = initialValue;
		try {
			// get(NANO_OF_SECOND) throws for temporals without that field, such as LocalDate, and
			// any exception is swallowed, leaving nanos at 0.
			if (initialValue != null) nanos = initialValue.getValue().get(ChronoField.NANO_OF_SECOND);
		}
		catch (Exception ignored) {
		}
		setText("Date/time chooser");
	}

	/**
	 * Displays the dialog and returns an updated {@link GDateTime} when the user
	 * clicks 'OK' or null when the user clicks 'Cancel'.
	 *
	 * @return updated value or null when cancelled
	 */
	public GDateTime open() {

		// Each call builds a fresh shell; the widget fields are assigned here, so no other method
		// may run before this.
		buildUi();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		// Blocks until OK, Cancel or the title-bar close button disposes the shell; closing
		// through the title bar leaves result null, as Cancel does.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	private void buildUi() {

		// PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
		shell = new Shell(getParent(), SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setText(getText());
		GridLayout shellLayout = new GridLayout();
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shellLayout.verticalSpacing = 0;
		shell.setLayout(shellLayout);

		GridLayout compositeLayout = new GridLayout();
		compositeLayout.marginWidth = 10;
		compositeLayout.marginHeight = 10;
		compositeLayout.verticalSpacing = 10;

		Composite contentComposite = new Composite(shell, SWT.NONE);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		contentComposite.setLayout(compositeLayout);

		GridLayout groupLayout = new GridLayout();
		groupLayout.marginWidth = 10;
		groupLayout.marginHeight = 10;

		GridData groupData = new GridData(SWT.FILL, SWT.TOP, true, false);
		Group group = new Group(contentComposite, SWT.NONE);
		group.setText("Date/time value type");
		group.setLayout(groupLayout);
		group.setLayoutData(groupData);

		for (Type type : Type.values()) {
			// Types outside a non-empty allowedTypes get no button.
			if (allowedTypes.isEmpty() || allowedTypes.contains(type)) {
				typeButtons[type.ordinal()] = new Button(group, SWT.RADIO);
				Button button = typeButtons[type.ordinal()];
				button.setText(type.toString());
				button.addListener(SWT.Selection, event -> {
					// SWT sends Selection both to the radio that gains the selection and to the
					// one that loses it, so only the newly selected button acts; programmatic
					// selections are skipped through the updating check.
					if (updating || !button.getSelection()) return;
					selectType(type);
				});
			}
		}

		dateLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		GridLayout dateLayout = new GridLayout(2, false);
		dateLayout.marginWidth = 0;
		dateLayout.marginHeight = 0;
		dateLayout.verticalSpacing = 10;
		dateLayout.horizontalSpacing = 10;

		dateComposite = new Composite(contentComposite, SWT.NONE);
		dateComposite.setLayout(dateLayout);
		dateComposite.setLayoutData(dateLayoutData);

		// SWT months are zero-based
		LocalDate date = LocalDate.now();
		// Defaults both date widgets to today; for example, March 5 is passed as month 2.
		int year = date.getYear(), month = date.getMonthValue() - 1, day = date.getDayOfMonth();

		calendarPicker = new DateTime(dateComposite, SWT.CALENDAR);
		calendarPicker.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		calendarPicker.setDate(year, month, day);
		// The calendar and the compact date picker mirror each other, and setting updating around
		// the copy stops the other picker's listener from copying it back.
		calendarPicker.addListener(SWT.Selection, event -> {
			if (!updating) {
				updating = true;
				datePicker.setDate(calendarPicker.getYear(), calendarPicker.getMonth(), calendarPicker.getDay());
				updating = false;
				validate();
			}
		});
		// Makes the date section twice the calendar's natural width less 2 pixels; a 220-pixel
		// calendar gives a hint of 438.
		dateLayoutData.widthHint = (calendarPicker.computeSize(SWT.DEFAULT, SWT.DEFAULT).x * 2) - 2;

		GridData dateLabelData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		// The same width is reused for the time label so that the Date and Time fields line up.
		int dateLabelWidth = dateLabelData.widthHint = applicationUI.cx(40);

		Label dateLabel = new Label(dateComposite, SWT.NONE);
		dateLabel.setText("Date:");
		dateLabel.setLayoutData(dateLabelData);

		datePicker = new DateTime(dateComposite, SWT.DATE);
		datePicker.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		datePicker.setDate(year, month, day);
		datePicker.addListener(SWT.Selection, event -> {
			if (!updating) {
				updating = true;
				calendarPicker.setDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDay());
				updating = false;
				validate();
			}
		});

		timeLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		GridLayout timeLayout = new GridLayout(2, false);
		timeLayout.marginWidth = 0;
		timeLayout.marginHeight = 0;
		timeLayout.verticalSpacing = 10;
		timeLayout.horizontalSpacing = 10;

		timeComposite = new Composite(contentComposite, SWT.NONE);
		timeComposite.setLayout(timeLayout);
		timeComposite.setLayoutData(timeLayoutData);

		GridData timeLabelData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		timeLabelData.widthHint = dateLabelWidth;

		Label timeLabel = new Label(timeComposite, SWT.NONE);
		timeLabel.setText("Time:");
		timeLabel.setLayoutData(timeLabelData);

		timePicker = new DateTime(timeComposite, SWT.TIME);
		timePicker.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		timePicker.addListener(SWT.Selection, refreshListener);

		offsetLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		GridLayout offsetLayout = new GridLayout(5, false);
		offsetLayout.marginWidth = 0;
		offsetLayout.marginHeight = 0;
		offsetLayout.horizontalSpacing = 0;

		offsetComposite = new Composite(contentComposite, SWT.NONE);
		offsetComposite.setLayout(offsetLayout);
		offsetComposite.setLayoutData(offsetLayoutData);

		GridData offsetLabelData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		// Shared with the zone label so the Offset and Zone ID fields line up.
		int offsetLabelWidth = offsetLabelData.widthHint = applicationUI.cx(50);

		Label offsetLabel = new Label(offsetComposite, SWT.NONE);
		offsetLabel.setText("Offset:");
		offsetLabel.setLayoutData(offsetLabelData);

		offsetHours = new Spinner(offsetComposite, SWT.BORDER | SWT.RIGHT);
		// The range matches ZoneOffset's limit of ±18 hours; the sign of the whole offset is
		// carried only by the hours spinner.
		offsetHours.setMinimum(-18);
		offsetHours.setMaximum(18);
		offsetHours.setTextLimit(3);
		offsetHours.addListener(SWT.Selection, refreshListener);

		new Label(offsetComposite, SWT.NONE).setText(" : ");

		offsetMinutes = new Spinner(offsetComposite, SWT.BORDER | SWT.RIGHT);
		// Minutes are entered unsigned; validate gives them the sign of the hours.
		offsetMinutes.setMinimum(0);
		offsetMinutes.setMaximum(59);
		offsetMinutes.setTextLimit(2);
		offsetMinutes.addListener(SWT.Selection, refreshListener);

		offsetHint = new IZ_Label(offsetComposite, 0);
		offsetHint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		offsetHint.setText("   (-18:00 to 18:00)");
		offsetHint.setForeground(applicationUI.disabledForeground);

		zoneLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		GridLayout zoneLayout = new GridLayout(2, false);
		zoneLayout.marginWidth = 0;
		zoneLayout.marginHeight = 0;
		zoneLayout.horizontalSpacing = 0;

		zoneComposite = new Composite(contentComposite, SWT.NONE);
		zoneComposite.setLayout(zoneLayout);
		zoneComposite.setLayoutData(zoneLayoutData);

		GridData zoneLabelData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		zoneLabelData.widthHint = offsetLabelWidth;

		Label zoneLabel = new Label(zoneComposite, SWT.NONE);
		zoneLabel.setText("Zone ID:");
		zoneLabel.setLayoutData(zoneLabelData);

		int zoneIndex = 0;
		// Used only to preselect the initial value's zone in the combo below.
		ZoneId id = initialValue != null ? initialValue.getZone() : null;
		String s = id != null ? id.getId() : null;

		zoneCombo = new IZ_Combo(zoneComposite, SWT.BORDER | SWT.RIGHT);
		zoneCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		ArrayList<String> list = new ArrayList<>(ZoneId.getAvailableZoneIds());
		// Zone IDs are listed in collator order.
		list.sort(Utilities.COLLATOR);

		zoneCombo.add("<select zone ID>");
		for (String zone : list) {
			zoneCombo.add(zone);
			// The placeholder sits at index 0, so the item just added is at getItemCount() - 1;
			// with no match, zoneIndex stays 0 and the placeholder is shown.
			if (zone.equals(s)) zoneIndex = zoneCombo.getItemCount() - 1;
		}
		zoneCombo.select(zoneIndex);
		zoneCombo.addListener(SWT.Selection, refreshListener);
	
		new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	
		GridLayout buttonLayout = new GridLayout(2, true);
		buttonLayout.marginTop = 10;
		buttonLayout.marginBottom = 10;
		buttonLayout.marginHeight = 0;
		buttonLayout.verticalSpacing = 0;
		buttonLayout.marginRight = 5;

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		buttonComposite.setLayout(buttonLayout);

		okButton = new Button(buttonComposite, SWT.PUSH);
		shell.setDefaultButton(okButton);
		GridData okData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		okData.widthHint = applicationUI.cx(80);
		okButton.setLayoutData(okData);
		okButton.setText("OK");
		// Stays disabled until validate accepts a value.
		okButton.setEnabled(false);
		okButton.addListener(SWT.Selection, event -> {
			// Takes the last value built by validate, which is current only because every widget
			// listener ends in validate.
			result = value;
			shell.dispose();
		});

		cancelButton = new Button(buttonComposite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> shell.dispose());

		shell.pack();
		Activator.centerDialog(shell);

		// Guards the loading below so that the setDate, setTime and setSelection calls do not
		// trigger validate on half-loaded widgets.
		updating = true;
		if (initialType != null) {
			// If the initial type's button was filtered out, updateEnabled(null) disables every
			// section and no radio is selected.
			Button button = typeButtons[initialType.ordinal()];
			if (button != null) {
				button.setSelection(true);
				updateEnabled(initialType);
			}
			else {
				updateEnabled(null);
			}
		}

		if (value != null) {
			ZoneOffset offset = null;
			Temporal temporal = value.getValue();
			// A ZoneId value matches no case; its zone was already selected in the combo above.
			switch (value.getType()) {
				case LocalTime -> {
					LocalTime t = (LocalTime) temporal;
					timePicker.setTime(t.getHour(), t.getMinute(), t.getSecond());
				}
				case OffsetTime -> {
					OffsetTime t = (OffsetTime) temporal;
					timePicker.setTime(t.getHour(), t.getMinute(), t.getSecond());
					offset = t.getOffset();
				}
				case LocalDate -> {
					LocalDate d = (LocalDate) temporal;
					datePicker.setDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
					calendarPicker.setDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
				}
				case LocalDateTime -> {
					LocalDateTime dt = (LocalDateTime) temporal;
					datePicker.setDate(dt.getYear(), dt.getMonthValue() - 1, dt.getDayOfMonth());
					calendarPicker.setDate(dt.getYear(), dt.getMonthValue() - 1, dt.getDayOfMonth());
					timePicker.setTime(dt.getHour(), dt.getMinute(), dt.getSecond());
				}
				case OffsetDateTime -> {
					OffsetDateTime dt = (OffsetDateTime) temporal;
					datePicker.setDate(dt.getYear(), dt.getMonthValue() - 1, dt.getDayOfMonth());
					calendarPicker.setDate(dt.getYear(), dt.getMonthValue() - 1, dt.getDayOfMonth());
					timePicker.setTime(dt.getHour(), dt.getMinute(), dt.getSecond());
					offset = dt.getOffset();
				}
				case ZonedDateTime -> {
					ZonedDateTime dt = (ZonedDateTime) temporal;
					datePicker.setDate(dt.getYear(), dt.getMonthValue() - 1, dt.getDayOfMonth());
					calendarPicker.setDate(dt.getYear(), dt.getMonthValue() - 1, dt.getDayOfMonth());
					timePicker.setTime(dt.getHour(), dt.getMinute(), dt.getSecond());
					offset = dt.getOffset();
				}
			}
			if (offset != null) {
				// Splits the offset into signed hours and unsigned minutes: -05:30 is -19800
				// seconds, giving -330 minutes, hours -5 (division truncates toward zero) and
				// minutes 330 % 60 = 30.
				int minutes = (offset.getTotalSeconds() / 60);
				offsetHours.setSelection(minutes / 60);
				offsetMinutes.setSelection(Math.abs(minutes) % 60);
			}
		}
		updating = false;
		// With an initial value, validate is not run here, so OK stays disabled until the user
		// changes something; without one, validate runs once and returns early if no type is
		// selected.
		if (initialValue == null) validate();
	}

	private void selectType(Type type) {
		updateEnabled(type);
		validate();
	}

	/**
	 * A null type disables all four sections. The date section applies to types with a date, the
	 * time section to types with a time, and the offset section only to the two Offset types. The
	 * zone section applies to ZonedDateTime and ZoneId. Comparing with isEnabled skips recursive
	 * updates when nothing changes, and error backgrounds are cleared on sections that become
	 * disabled.
	 */
	private void updateEnabled(Type type) {

		// -- if changed, manage date section's widgets enabled status

		boolean enabled = type != null && (type != Type.LocalTime && type != Type.OffsetTime && type != Type.ZoneId);
		if (enabled != dateComposite.isEnabled()) {
			SWTHelper.setEnabledRecursive(dateComposite, enabled);
		}

		// -- if changed, manage time section's widgets enabled status

		enabled = type != null && (type != Type.LocalDate && type != Type.ZoneId);
		if (enabled != timeComposite.isEnabled()) {
			SWTHelper.setEnabledRecursive(timeComposite, enabled);
		}

		// -- if changed, manage offset section's widgets enabled status

		enabled = type != null && (type == Type.OffsetTime || type == Type.OffsetDateTime);
		if (enabled != offsetComposite.isEnabled()) {
			SWTHelper.setEnabledRecursive(offsetComposite, enabled);
		}
		if (!enabled) offsetHint.setBackground(null);

		// -- if changed, manage zone section's widgets enabled status

		enabled = type != null && (type == Type.ZonedDateTime || type == Type.ZoneId);
		if (enabled != zoneComposite.isEnabled()) {
			SWTHelper.setEnabledRecursive(zoneComposite, enabled);
		}
		if (!enabled) zoneCombo.setBackground(null);
	}

	private void validate() {

		if (updating) return;

		Type type = null;
		// The first selected radio in enum order gives the type; filtered-out types have null
		// buttons and are skipped.
		for (Type t : Type.values()) {
			if (typeButtons[t.ordinal()] != null && typeButtons[t.ordinal()].getSelection()) {
				type = t;
				break;
			}
		}

		// With no type selected, the error markers are cleared and the OK button is left as it
		// was.
		if (type == null) {
			offsetHint.setBackground(null);
			zoneCombo.setBackground(null);
			return;
		}

		ZoneOffset offset;
		try {
			// The minutes take the sign of the hours, so -5 and 30 become ofHoursMinutes(-5, -30)
			// = -05:30, while 0 and 30 give +00:30; a result beyond ±18:00, such as 18 and 30,
			// throws DateTimeException.
			offset = (type == Type.OffsetTime || type == Type.OffsetDateTime) ?
				ZoneOffset.ofHoursMinutes(offsetHours.getSelection(), offsetHours.getSelection() < 0 ?
					-offsetMinutes.getSelection() : offsetMinutes.getSelection()) : null;
			offsetHint.setBackground(null);
		}
		catch (DateTimeException e) {
			// Errors are shown as the Cancel button's tooltip, and the offset hint is marked with
			// the error background.
			cancelButton.setToolTipText("Offset error: " + e.getMessage());
			offsetHint.setBackground(applicationUI.errorBackground);
			okButton.setEnabled(false);
			return;
		}

		ZoneId zone = null;
		if (type == Type.ZonedDateTime || type == Type.ZoneId) {
			// Index 0 is the placeholder, so no real zone is selected yet.
			if (zoneCombo.getSelectionIndex() == 0) {
				cancelButton.setToolTipText("Select zone ID");
				zoneCombo.setBackground(applicationUI.errorBackground);
				okButton.setEnabled(false);
				return;
			}
			zone = ZoneId.of(zoneCombo.getText());
			// A ZoneId value needs no date or time, so it is accepted as soon as a real zone is
			// chosen.
			if (type == Type.ZoneId) {
				value = new GDateTime(zone);
				zoneCombo.setBackground(null);
				cancelButton.setToolTipText(null);
				okButton.setEnabled(true);
				return;
			}
		}
		zoneCombo.setBackground(null);

		// Converts SWT's zero-based month back to the 1-based month that java.time expects.
		int year = datePicker.getYear(), month = datePicker.getMonth() + 1, day = datePicker.getDay();
		int hour = timePicker.getHours(), minute = timePicker.getMinutes(), second = timePicker.getSeconds();

		try {
			switch (type) {
				case LocalTime -> value = new GDateTime(LocalTime.of(hour, minute, second, nanos));
				case OffsetTime -> value = new GDateTime(OffsetTime.of(hour, minute, second, nanos, offset));
				case LocalDate -> value = new GDateTime(LocalDate.of(year, month, day));
				case LocalDateTime -> value = new GDateTime(LocalDateTime.of(year, month, day, hour, minute, second, nanos));
				case OffsetDateTime -> value = new GDateTime(OffsetDateTime.of(year, month, day, hour, minute, second, nanos, offset));
				case ZonedDateTime -> {
					// The offset comes from the zone's rules for that local date and time and is
					// copied into the disabled offset spinners, with updating set so their
					// listeners do not re-run validate.
					ZonedDateTime ldt = ZonedDateTime.of(year, month, day, hour, minute, second, nanos, zone);
					value = new GDateTime(ldt);
					int minutes = ldt.getOffset().getTotalSeconds() / 60;
					updating = true;
					offsetHours.setSelection(minutes / 60);
					offsetMinutes.setSelection(Math.abs(minutes) % 60);
					updating = false;
				}
			}
			cancelButton.setToolTipText(null);
			// OK is enabled only when the rebuilt value differs from the initial one according to
			// GDateTime.equals.
			okButton.setEnabled(value != null && !value.equals(initialValue));
		}
		catch (DateTimeException e) {
			cancelButton.setToolTipText("Value error: " + e.getMessage());
			okButton.setEnabled(false);
		}
	}
}
