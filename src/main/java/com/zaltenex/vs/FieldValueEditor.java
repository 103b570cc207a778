/*
 * Builds an SWT panel that edits the raw value of one bound field. Users pick a value type with
 * radio buttons, or with a combo in compact mode, and edit null handling, the value text and
 * either the pattern and locale or the field's state flags. Each user edit is packed into a
 * ComplexOperation and run through PropHelper.executeOperation. Prop events from the field come
 * back through propListener and lead to refresh, which copies the field's props into the widgets.
 * The shared suppressDepth counter keeps the editor's own writes and programmatic widget updates
 * from being committed again. A field is bound only by setField; the constructor uses its field
 * argument just to choose the first value editor.
 */
package com.zaltenex.vs;

import com.ibm.icu.text.DateFormat;
import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.dialog.CustomPatternDialog;
import com.zaltenex.prop.editor.dialog.RawTextEditorComposite;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.IzCCombo;
import com.zaltenex.swt.IzCCombo0;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVSField;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.Utilities;
import com.galvedor.Value;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PatternProp;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueProp;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_CLabel;
import com.galvedor.swt.widget.IZ_Text;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.PlainKString;

import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * Lays its widgets out in a three-column grid, row by row, so the creation order in the
 * constructor fixes where each control appears.
 */
class FieldValueEditor extends Composite {

	/**
	 * Pairs a locale with its display name, computed once in the default locale, so the name can
	 * serve both as combo text and as the sort key.
	 */
	static class LocaleEntry {
		final Locale locale;
		final String displayName;

		LocaleEntry(Locale locale) {
			this.locale = locale;
			this.displayName = locale.getDisplayName();
		}
	}

	/**
	 * Shared by all instances and filled once when the class loads. The locale combo is filled in
	 * this same order, so a combo index is also an index into this list, which commitLocale relies
	 * on.
	 */
	final static ArrayList<LocaleEntry> locales = new ArrayList<>();

	static {
		// Set.of gives no iteration order, so the collator sort below is what fixes the final
		// order of the list.
		for (Locale locale : Set.<Locale> of(DateFormat.getAvailableLocales())) {
			locales.add(new LocaleEntry(locale));
		}
		Collator collator = Utilities.COLLATOR;
		locales.sort((a, b) -> {
			return collator.compare(a.displayName, b.displayName);
		});
	}

	private final VirtualSpaceEditor virtualSpaceEditor;
	private final ApplicationUI appUI;
	private final Button allowNullButton;
	private final Button previewButton;
	private final Link nullLink;
	private final Link valueLink;
	/**
	 * Chooses between two layouts: type radio buttons with pattern and locale rows, or a type
	 * combo with state checkboxes.
	 */
	private final boolean compact;
	/**
	 * When non-null, a plain Return in the text field runs this action instead of inserting a line
	 * break.
	 */
	private final Runnable enterAction;
	private Button[] typeButtons;
	private Combo typeCombo;
	private Button useTagsButton;
	private Button customPatternButton;
	private Label patternLabel;
	private IZ_Text textField;
	private IzCCombo patternCombo;
	private IzCCombo0 localeCombo;
	/**
	 * Type shown in the type selectors; null when the field has no value.
	 */
	private Value.Type currentType;
	private IZ_CLabel messageLabel;
	private IZ_CLabel previewLabel;
	private Button selectedButton;
	private Button readOnlyButton;
	private Button enabledButton;
	private Button visibleButton;
	private Locale locale = Locale.getDefault();
	private PatternHelper patternHelper;
	private IzToolTip tooltip;
	protected EditorVSField field;
	/**
	 * Re-entrancy counter. While it is above zero, commit and toggle methods do nothing and
	 * propListener only calls onRefreshed, so widget changes made by refresh or by an ongoing
	 * commit are not written back.
	 */
	int suppressDepth;
	/**
	 * Type for which applyValue last chose an editor; it starts as null, so the first call always
	 * builds one.
	 */
	private Value.Type lastType;
	private RawTextEditorComposite rawTextEditor;
	/**
	 * Field the prop listener was attached to; getBoundField compares it with field before
	 * rich-text edits are committed.
	 */
	private EditorVSField boundField;

	FieldValueEditor(VirtualSpaceEditor virtualSpaceEditor, EditorVSField field, ApplicationUI appUI, Composite parent,
			boolean compact, Runnable enterAction) {
		// Widgets must be created in grid order. The value editor is built by applyValue before
		// previewButton exists, which puts it in the middle column of the Value row.
		super(parent, SWT.NONE);

		this.virtualSpaceEditor = virtualSpaceEditor;
		this.appUI = appUI;
		this.compact = compact;
		this.enterAction = enterAction;

		if (appUI.getTheme() == ApplicationUI.Theme.DARK) {
			setBackground(appUI.background);
		}

		addDisposeListener(disposeListener);

		final int xOffs = appUI.s2();
		final int yOffs = appUI.s4();
		final int vOffs = appUI.s5();
		final int xMarg = appUI.cx(6);
		final int yMarg = appUI.cx(8);

		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = vOffs;
		gridLayout.horizontalSpacing = vOffs;
		gridLayout.marginHeight = vOffs;
		gridLayout.marginWidth = xMarg;
		gridLayout.marginRight = xOffs;
		if (compact) {
			gridLayout.marginHeight = 0;
			gridLayout.marginTop = xOffs;
		}
		setLayout(gridLayout);

		GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);

		Label typeLabel = new Label(this, SWT.NONE);
		typeLabel.setText("Type:");
		typeLabel.setLayoutData(gridData);

		if (compact) {
			// Changes the GridData already set on typeLabel, so in compact mode the label is
			// centred against the combo.
			gridData.verticalAlignment = SWT.CENTER;
			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			typeCombo = new Combo(this, SWT.READ_ONLY | SWT.BORDER);
			typeCombo.setLayoutData(gridData);
			// Combo item indexes equal Value.Type ordinals because the items are added below in
			// values() order.
			typeCombo.addListener(SWT.Selection, (event) -> {
				int index = typeCombo.getSelectionIndex();
				if (index >= 0) {
					Value.Type newType = Value.Type.values()[index];
					if (newType != currentType) {
						// Set before changeType so that its applyType call leaves the selectors as
						// the user set them; changeType's finally block clears it again.
						updatingType = true;
						changeType(newType);
					}
				}
			});
			for (Value.Type type : Value.Type.values()) {
				typeCombo.add(type.name());
			}
		}
		else {
			RowLayout rowLayout = new RowLayout();
			rowLayout.marginRight = 0;
			rowLayout.marginLeft = 0;
			rowLayout.marginTop = 0;
			rowLayout.marginBottom = vOffs;
			rowLayout.pack = false;
			rowLayout.type = SWT.HORIZONTAL;

			typeButtons = new Button[Value.Type.values().length];

			Composite rowComposite = new Composite(this, SWT.NONE);
			rowComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			rowComposite.setLayout(rowLayout);

			// Selection events arrive from radio buttons being turned off as well as on, so only
			// the button that is now selected is acted on. Events are ignored while a type change
			// or a suppressed update is in progress.
			Listener listener = (event) -> {
				if (!updatingType && suppressDepth == 0) {
					Button button = (Button)event.widget;
					if (button.getSelection()) {
						// Scans for the clicked button; its array index is the ordinal of the
						// chosen Value.Type.
						for (int i = typeButtons.length; --i >= 0;) {
							if (button == typeButtons[i]) {
								Value.Type newType = Value.Type.values()[i];
								if (newType != currentType) {
									updatingType = true;
									changeType(newType);
								}
								break;
							}
						}
					}
				}
			};

			for (int i = 0; i < typeButtons.length; i++) {
				Button button = typeButtons[i] = new Button(rowComposite, SWT.RADIO);
				button.setText(Value.Type.values()[i].name());
				button.addListener(SWT.Selection, listener);
			}
		}

		nullLink = new Link(this, SWT.WRAP);
		nullLink.setText("<a>Null</a>:");
		nullLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Sets the value to null after confirmation. refresh enables this link only when the field
		// allows null.
		nullLink.addListener(SWT.Selection, (e) -> setNull());

		allowNullButton = new Button(this, SWT.CHECK);
		allowNullButton.setText("&Allow null value");
		allowNullButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		allowNullButton.addListener(SWT.Selection, (e) -> toggleNullAllowed());

		gridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
		if (!compact) {
			gridData.verticalIndent = yMarg;
		}
		valueLink = new Link(this, SWT.WRAP);
		valueLink.setLayoutData(gridData);
		valueLink.setText("<a>Value</a>:");
		valueLink.addListener(SWT.Selection, (e) -> createDefaultValue());

		// No field is bound yet, so this only creates the editor widget for the passed field's
		// value type (String when there is none); lastType is null here, so a widget is always
		// built.
		applyValue(field != null ? field.getRawValue() : null);

		gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
		if (!compact) {
			gridData.verticalIndent = yOffs;
		}
		previewButton = new Button(this, SWT.PUSH | SWT.FLAT);
		previewButton.setImage(appUI.imageShow);
		previewButton.setToolTipText(
				"Shows the preview of the value string using specified pattern in dialog and selected locale");
		previewButton.setLayoutData(gridData);
		// Toggles the preview row. Besides the visibility, the GridData exclude flag is switched
		// so the hidden label takes no space. When shown, the label is indented to line up with
		// the value editor; for example, an editor at x 80 with a spacing of 5 gives an indent of
		// 75.
		previewButton.addListener(SWT.Selection, (e) -> {
			GridData previewGridData = (GridData)previewLabel.getLayoutData();
			if (previewLabel.isVisible()) {
				previewGridData.exclude = true;

				previewLabel.setVisible(false);
				previewButton.setToolTipText(
						"Shows the preview of the value string using specified pattern in dialog and selected locale");
			}
			else {
				previewGridData.exclude = false;
				if (textField != null) {
					previewGridData.horizontalIndent = textField.getLocation().x - vOffs;
				}
				else if (rawTextEditor != null) {
					previewGridData.horizontalIndent = rawTextEditor.getLocation().x - vOffs;
				}

				previewLabel.setVisible(true);
				previewButton.setToolTipText("Hide the value preview");
			}

			onLayoutChanged();
			onPreviewChanged();
		});

		// Spans all three columns and starts excluded and hidden until the preview button is
		// pressed.
		gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
		gridData.exclude = true;
		previewLabel = new IZ_CLabel(this, SWT.NONE);
		previewLabel.setVisible(false);
		previewLabel.setLayoutData(gridData);
		if (!compact) {
			patternLabel = new Label(this, SWT.NONE);
			patternLabel.setText("Pattern:");
			patternLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

			patternCombo = new IzCCombo(this, SWT.FLAT | SWT.BORDER);
			patternCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// Each edit commits the pattern in its own operation; commitPattern ignores these
			// events while suppressDepth is raised.
			patternCombo.addListener(SWT.Modify, (e) -> commitPattern(null));
			patternCombo.setForeground(appUI.entryFieldForeground);
			patternCombo.setBackground(appUI.entryFieldBackground);

			patternHelper = new PatternHelper(patternCombo);

			customPatternButton = new Button(this, SWT.PUSH | SWT.FLAT);
			customPatternButton.setImage(appUI.imageMore);
			customPatternButton.setToolTipText("Customized patterns");
			customPatternButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			customPatternButton.addListener(SWT.Selection, (e) -> openCustomPatterns());

			// Takes the first column so the tag checkbox lines up under the pattern combo.
			new Label(this, SWT.NONE); // Filler

			useTagsButton = new Button(this, SWT.CHECK);
			useTagsButton.setText("Use tag processing");
			useTagsButton.setToolTipText(
					"Enables using tags in the pattern string that e.g. can refer to localized texts");
			useTagsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			useTagsButton.addListener(SWT.Selection, (e) -> commitPattern(null));
		}

		Label messageTitleLabel = new Label(this, SWT.NONE);
		messageTitleLabel.setText("Message:");
		messageTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		messageLabel = new IZ_CLabel(this, SWT.NONE);
		messageLabel.setText("(No message)");
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		messageLabel.setForeground(appUI.entryFieldForeground);

		if (!compact) {
			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gridData.verticalIndent = vOffs;
			Label label = new Label(this, SWT.NONE);
			label.setText("Locale:");
			label.setLayoutData(gridData);

			gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gridData.verticalIndent = vOffs;
			localeCombo = new IzCCombo0(this, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
			localeCombo.setLayoutData(gridData);
			localeCombo.setForeground(appUI.entryFieldForeground);
			localeCombo.setBackground(appUI.entryFieldBackground);
			localeCombo.setToolTipText("This Locale is only used for testing purposes and is not saved");

			// Preselects the entry equal to the editor's current locale. If none matches, the
			// combo stays unselected, but the preview still uses that locale.
			locale = virtualSpaceEditor.getLocale();
			int selection = -1;
			int index = 0;
			for (LocaleEntry entry : locales) {
				localeCombo.add(entry.displayName);
				if (entry.locale.equals(locale)) {
					selection = index;
				}
				index++;
			}
			if (selection >= 0) {
				localeCombo.select(selection);
			}

			// Picking a locale only changes the preview; the save button beside it passes save as
			// true.
			localeCombo.addListener(SWT.Selection, (e) -> commitLocale(false));

			gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gridData.verticalIndent = vOffs;
			Button localeButton = new Button(this, SWT.PUSH | SWT.FLAT);
			localeButton.setImage(appUI.getWorkBenchImage("IMG_ETOOL_SAVE_EDIT"));
			localeButton.setToolTipText("Saves current locale as the Default locale");
			localeButton.setLayoutData(gridData);

			localeButton.addListener(SWT.Selection, (e) -> {
				commitLocale(true);
			});
		}
		else {
			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			if (!compact) {
				gridData.verticalIndent = vOffs;
			}
			Label label = new Label(this, SWT.NONE);
			label.setText("States:");
			label.setLayoutData(gridData);

			gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			if (!compact) {
				gridData.verticalIndent = vOffs;
			}

			gridLayout = new GridLayout(2, false);
			gridLayout.marginWidth = 0;
			if (compact) {
				gridLayout.marginHeight = 0;
			}
			gridLayout.horizontalSpacing = appUI.cx(20);
			gridLayout.verticalSpacing = compact ? 0 : xOffs;

			Composite rowComposite = new Composite(this, SWT.NONE);
			rowComposite.setLayout(gridLayout);
			rowComposite.setLayoutData(gridData);

			enabledButton = new Button(rowComposite, SWT.CHECK);
			enabledButton.setText("Enabled");
			enabledButton.addListener(SWT.Selection, (e) -> toggleEnabled());

			visibleButton = new Button(rowComposite, SWT.CHECK);
			visibleButton.setText("Visible");
			visibleButton.addListener(SWT.Selection, (e) -> toggleVisible());

			readOnlyButton = new Button(rowComposite, SWT.CHECK);
			readOnlyButton.setText("Read only");
			readOnlyButton.addListener(SWT.Selection, (e) -> toggleReadOnly());

			selectedButton = new Button(rowComposite, SWT.CHECK);
			selectedButton.setText("Selected");
			selectedButton.addListener(SWT.Selection, (e) -> toggleSelected());
		}
	}

	/**
	 * Makes the value editor widget match the value's type, treating a null value as String.
	 * KString values get a rich text editor and every other type gets a plain text field. It
	 * returns at once when the type equals the previous call's type. Switching between two
	 * non-KString types keeps the existing text field, so a widget is only created or disposed
	 * when moving into or out of KString.
	 */
	private void applyValue(Value value) {
		final Value.Type type = value != null ? value.type : Value.Type.String;
		if (type.equals(lastType)) {
			return;
		}
		lastType = type;

		boolean doLayout = false;

		switch (type) {
		case KString: {
			if (textField != null) {
				// The tooltip is attached to the text field, so it is disposed together with it.
				tooltip.dispose();
				tooltip = null;

				textField.dispose();
				textField = null;
			}
			if (rawTextEditor == null) {
				doLayout = true;

				KString text = value != null ? value.toKString() : null;
				if (text == null) {
					text = KString.DEFAULT;
				}

				GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
				if (!compact) {
					gridData.verticalIndent = appUI.s5();
				}
				gridData.heightHint = appUI.cy(110);

				ModuleModel moduleModel = virtualSpaceEditor.getModuleModel();
				// The callback commits only while getBoundField returns the current field, that
				// is, while the listener is attached to it; the preview is updated in either case.
				rawTextEditor = new RawTextEditorComposite(this, SWT.NONE, text, text.usesTagProcessing(), false,
						moduleModel, //
						null, //
						(EditorTextTable)moduleModel.getSettings().getModuleApp().getTextTable(), //
						() -> {
							if (getBoundField() != null) {
								commitRawText(rawTextEditor.getKString(), rawTextEditor.getError());
							}
							updatePreview();
						});
				rawTextEditor.setLayoutData(gridData);
				// Widgets created after the constructor would otherwise be placed at the end of
				// the grid; moving them above previewButton puts them back in the Value row.
				if (previewButton != null) {
					rawTextEditor.moveAbove(previewButton);
				}
			}
			break;
		}
		default: {
			if (rawTextEditor != null) {
				rawTextEditor.dispose();
				rawTextEditor = null;
			}
			if (textField == null) {
				doLayout = true;

				GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
				if (!compact) {
					gridData.verticalIndent = appUI.s5();
				}
				gridData.heightHint = appUI.cy(35);

				textField = new IZ_Text(this, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
				textField.setForeground(appUI.entryFieldForeground);
				textField.setBackground(appUI.entryFieldBackground);
				textField.setLayoutData(gridData);
				// Every keystroke is parsed and committed. On focus loss, restoreText rewrites the
				// text from the last parsed value, unless there is a parse error.
				textField.addListener(SWT.Modify, (e) -> commitTextField());
				textField.addListener(SWT.FocusOut, (e) -> restoreText());
				// A multi-line text consumes Tab by default; allowing doit lets Tab and Shift+Tab
				// move focus instead.
				textField.addListener(SWT.Traverse, (e) -> {
					if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
						e.doit = true;
					}
				});

				tooltip = new IzToolTip(textField);
				tooltip.setHideTimeout(false);
				tooltip.setUseSystem(false);

				if (previewButton != null) {
					textField.moveAbove(previewButton);
				}

				if (enterAction != null) {
					// Cancels the traversal and runs the action for Return with no modifier; the
					// KeyDown listener below stops the same key from inserting a line break.
					// Return with a modifier held keeps its default handling.
					textField.addListener(SWT.Traverse, (e) -> {
						if (e.detail == SWT.TRAVERSE_RETURN && (e.stateMask & SWT.MODIFIER_MASK) == 0) {
							e.doit = false;
							enterAction.run();
						}
					});
					textField.addListener(SWT.KeyDown, (e) -> {
						if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
								&& (e.stateMask & SWT.MODIFIER_MASK) == 0) {
							e.doit = false;
						}
					});
				}
			}
			break;
		}
		}
		if (doLayout) {
			onLayoutChanged();
		}
	}

	/**
	 * Rebinding detaches the listener from the old field and clears currentValue, so the next text
	 * update always rewrites the editor. The refresh runs with suppressDepth raised, so Modify
	 * events it causes are not committed. Passing null disables every child widget; passing the
	 * bound field does nothing.
	 */
	void setField(EditorVSField vsField) {
		if (vsField != field) {
			detachListener();

			field = vsField;
			currentValue = null;

			suppressDepth++;
			try {
				if (vsField != null) {
					SWTHelper.setEnabledRecursive(this, true);
					refresh();

					attachListener();
				}
				else {
					SWTHelper.setEnabledRecursive(this, false);
				}
			}
			finally {
				suppressDepth--;
			}
		}
	}

	/**
	 * Gives focus to whichever value editor exists and is enabled, and falls back to the
	 * composite.
	 */
	@Override
	public boolean setFocus() {
		if (textField != null && textField.isEnabled()) {
			return textField.setFocus();
		}
		if (rawTextEditor != null && rawTextEditor.isEnabled()) {
			return rawTextEditor.setFocus();
		}
		return super.setFocus();
	}

	/**
	 * Triggered by propListener. It refreshes with suppressDepth raised, so widget events from the
	 * refresh are not committed, and then calls onRefreshed.
	 */
	private final InvokeSWTLater refreshLater = new InvokeSWTLater(50, () -> {
		suppressDepth++;
		try {
			scheduleRefresh();
		}
		finally {
			suppressDepth--;
		}
		onRefreshed();
	});

	/**
	 * Events caused by this editor's own operations only notify onRefreshed. Other events lead to
	 * a delayed refresh, but only when their source lies under the field and not under its actors.
	 * The listener is attached only while field is non-null.
	 */
	private final EventListener propListener = (event) -> {
		if (suppressDepth > 0) {
			onRefreshed();
			return;
		}

		GProp source = event.getSource();
		if (!field.getActors().isChild(source) && field.isChild(source)) {
			refreshLater.trigger();
		}
	};

	/**
	 * Detaches on disposal so the field no longer calls into a disposed widget tree.
	 */
	private final DisposeListener disposeListener = (e) -> {
		detachListener();
	};

	protected void attachListener() {
		boundField = field;
		field.addPropListener(propListener);
	}

	protected void detachListener() {
		boundField = null;
		if (field != null) {
			field.removePropListener(propListener);
		}
	}

	/**
	 * Returns null between detachListener and the next attachListener, for example in the middle
	 * of setField.
	 */
	private EditorVSField getBoundField() {
		return field == boundField ? boundField : null;
	}

	/**
	 * Hook for subclasses, called after the preview row is shown or hidden; the base class does
	 * nothing.
	 */
	protected void onPreviewChanged() {

	}

	/**
	 * Hook for subclasses, called when an editor widget is created, the preview is toggled or the
	 * message text changes, so the container can lay out again.
	 */
	protected void onLayoutChanged() {
	}

	protected void onRefreshed() {
	}

	/**
	 * True while a refreshTask is queued, so calls from other threads queue at most one at a time.
	 */
	private boolean refreshPending;
	private final Runnable refreshTask = () -> {
		refreshPending = false;
		refresh();
	};

	/**
	 * Refreshes at once on the display thread. From any other thread it posts an asyncExec, and
	 * further calls are dropped until that task has run.
	 */
	private void scheduleRefresh() {
		if (isDisposed()) {
			return;
		}
		Display display = getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			refresh();
		}
		else if (!refreshPending) {
			refreshPending = true;
			display.asyncExec(refreshTask);
		}
	}

	/**
	 * Copies the field's state into the widgets. It reads the RAW ValueProp's value and error,
	 * picks the editor widget and type selection, and updates the text, the enabled states,
	 * pattern controls, preview, message and state checkboxes. Most controls are enabled only when
	 * a value exists, while the null link follows the field's allow-null flag.
	 */
	private void refresh() {
		if (field == null || isDisposed()) {
			return;
		}

		String errorText = "";

		ValueProp valueProp = field.getProp(Atom.RAW, ValueProp.class);
		Value value = null;
		// Cleared on every refresh and set again only from a stored prop error, so errorMessage
		// always follows the field's state after a refresh.
		errorMessage = null;

		IPropErrorItem propError = null;
		if (valueProp != null) {
			value = valueProp.getPropValue();
			propError = valueProp.getPropError(null);
			if (propError != null) {
				if (textField != null) {
					textField.setForeground(appUI.errorForeground);
					textField.setBackground(appUI.errorBackground);
				}
				errorMessage = propError.getMessage();
				// For a parse error the failed input text is shown again instead of the last valid
				// value.
				if (propError instanceof PropErrorItemValue) {
					errorText = ((PropErrorItemValue)propError).getInput();
				}
			}
			else if (value != null) {
				errorText = value.getString(null, null);
			}
		}

		applyValue(value);

		boolean allowNull = field.isNullAllowed();
		allowNullButton.setSelection(allowNull);

		boolean hasValue = value != null;

		// A missing value gives currentType null, which clears every radio button or deselects the
		// combo.
		applyType(currentType = value != null ? value.type : null);

		updateText2(errorText, value, propError);

		nullLink.setEnabled(allowNull);
		allowNullButton.setEnabled(hasValue);
		valueLink.setEnabled(hasValue);

		if (textField != null) {
			textField.setEnabled(hasValue);
		}
		if (rawTextEditor != null) {
			SWTHelper.setEnabledRecursive(rawTextEditor, hasValue);
			if (hasValue) {
				rawTextEditor.updateStates();
			}
		}

		if (patternLabel != null) {
			patternLabel.setEnabled(hasValue);
			patternCombo.setEnabled(hasValue);
			useTagsButton.setEnabled(hasValue);
			customPatternButton.setEnabled(hasValue);
		}

		boolean onLayoutChanged = false;
		String text = previewLabel.getText();
		if (previewLabel.isVisible()) {
			if (!text.equals(previewLabel.getText())) {
				onLayoutChanged = true;
			}
		}
		updatePatternControls();
		updatePreview();

		String messageText;

		Image image = null;
		Color color = null;
		// With no message, a placeholder is shown in the disabled colour. Otherwise the raw plain
		// text is shown, a note is added when it contains tags, and an image for the message
		// category is set.
		String message = field.getMessageString();
		if (message == null) {
			message = "(No message)";
			messageText = message;
			color = appUI.disabledForeground;
		}
		else {
			PlainKString msg = field.getMessage();
			messageText = null;
			if (msg != null) {
				messageText = msg.getRawPLAINString();
				if (msg.hasTags()) {
					messageText += "\nMessage contains tags";
				}
			}

			image = appUI.getErrorImage(field.getMessageCategory());
		}
		messageLabel.setImage(image);
		messageLabel.setForeground(color);
		String oldMessage = messageLabel.getText();
		messageLabel.setText(messageText);

		// The state checkboxes exist only in compact mode.
		if (enabledButton != null) {
			enabledButton.setSelection(field.isEnabled());
			visibleButton.setSelection(field.isVisible());
			readOnlyButton.setSelection(field.isReadOnly());
			selectedButton.setSelection(field.isSelected());
		}

		// The message label may need a different height when its text changes, so the container is
		// asked to lay out again.
		if (onLayoutChanged || !oldMessage.equals(messageText)) {
			onLayoutChanged();
		}
	}

	/**
	 * True while a type change is underway; applyType then leaves the selectors alone and their
	 * listeners ignore events.
	 */
	private boolean updatingType;
	/**
	 * Message of the current parse or prop error; non-null means the editor shows rejected input
	 * rather than a stored value.
	 */
	private String errorMessage;
	/**
	 * Last value shown or committed; updateText2 compares new values against it so text that still
	 * matches is not rewritten.
	 */
	private Value currentValue;

	/**
	 * Selects the radio button or combo item whose index is the type's ordinal, or clears the
	 * selection when the type is null. During a change started from a selector, updatingType is
	 * already true, so the user's selection is kept. The cancel paths in changeType clear the flag
	 * first, so the old type is selected again.
	 */
	private void applyType(Value.Type type) {
		int index = type != null ? type.ordinal() : -1;

		if (!updatingType) {
			updatingType = true;

			if (typeButtons != null) {
				for (int i = typeButtons.length; --i >= 0;) {
					typeButtons[i].setSelection(false);
				}
				if (index >= 0) {
					typeButtons[index].setSelection(true);
				}
			}
			else {
				typeCombo.select(index);
			}
			updatingType = false;
		}
	}

	/**
	 * Enabled defaults to true, so true is stored as no ENABLED prop. Checking removes the prop,
	 * while unchecking adds a FALSE prop or sets an existing true one to false. The operation runs
	 * only if it recorded a step.
	 */
	private void toggleEnabled() {
		if (suppressDepth <= 0 && field != null) {
			suppressDepth++;
			try {
				boolean value = enabledButton.getSelection();
				ComplexOperation operation = new ComplexOperation("Set enabled state to " + value, null,
						virtualSpaceEditor);
				BoolProp boolProp = field.getProp(Atom.ENABLED, BoolProp.class);
				if (value) {
					if (boolProp != null) {
						operation.removeProp(boolProp);
					}
				}
				else if (boolProp == null) {
					operation.addProp(field, new BoolProp(Atom.ENABLED, Boolean.FALSE));
				}
				else if (boolProp.getBool()) {
					operation.setPropValue(boolProp, Boolean.FALSE);
				}

				if (operation.hasPerformedAnOperation()) {
					PropHelper.executeOperation(getShell(), operation);
				}
			}
			finally {
				suppressDepth--;
			}
		}
	}

	/**
	 * Uses the same encoding as toggleEnabled: a visible field has no VISIBLE prop, and a hidden
	 * one has a FALSE prop.
	 */
	private void toggleVisible() {
		if (suppressDepth <= 0 && field != null) {
			suppressDepth++;
			try {
				boolean value = visibleButton.getSelection();
				ComplexOperation operation = new ComplexOperation("Set visible state to " + value, null,
						virtualSpaceEditor);
				BoolProp boolProp = field.getProp(Atom.VISIBLE, BoolProp.class);
				if (value) {
					if (boolProp != null) {
						operation.removeProp(boolProp);
					}
				}
				else if (boolProp == null) {
					operation.addProp(field, new BoolProp(Atom.VISIBLE, Boolean.FALSE));
				}
				else if (boolProp.getBool()) {
					operation.setPropValue(boolProp, Boolean.FALSE);
				}
				if (operation.hasPerformedAnOperation()) {
					PropHelper.executeOperation(getShell(), operation);
				}
			}
			finally {
				suppressDepth--;
			}
		}
	}

	/**
	 * Read-only defaults to false, so checking adds or sets a TRUE prop and unchecking removes the
	 * prop.
	 */
	private void toggleReadOnly() {
		if (suppressDepth <= 0 && field != null) {
			suppressDepth++;
			try {
				boolean value = readOnlyButton.getSelection();
				ComplexOperation operation = new ComplexOperation("Set read only state to " + value, null,
						virtualSpaceEditor);
				BoolProp boolProp = field.getProp(Atom.READONLY, BoolProp.class);
				if (value) {
					if (boolProp == null) {
						operation.addProp(field, new BoolProp(Atom.READONLY, Boolean.TRUE));
					}
					else if (!boolProp.getBool()) {
						operation.setPropValue(boolProp, Boolean.TRUE);
					}
				}
				else if (boolProp != null) {
					operation.removeProp(boolProp);
				}
				if (operation.hasPerformedAnOperation()) {
					PropHelper.executeOperation(getShell(), operation);
				}
			}
			finally {
				suppressDepth--;
			}
		}
	}

	/**
	 * Uses the same encoding as toggleReadOnly: selected means a TRUE SELECTED prop, and not
	 * selected means no prop.
	 */
	private void toggleSelected() {
		if (suppressDepth <= 0 && field != null) {
			suppressDepth++;
			try {
				boolean value = selectedButton.getSelection();
				ComplexOperation operation = new ComplexOperation("Set selected state to " + value, null,
						virtualSpaceEditor);
				BoolProp boolProp = field.getProp(Atom.SELECTED, BoolProp.class);
				if (value) {
					if (boolProp == null) {
						operation.addProp(field, new BoolProp(Atom.SELECTED, Boolean.TRUE));
					}
					else if (!boolProp.getBool()) {
						operation.setPropValue(boolProp, Boolean.TRUE);
					}
				}
				else if (boolProp != null) {
					operation.removeProp(boolProp);
				}
				if (operation.hasPerformedAnOperation()) {
					PropHelper.executeOperation(getShell(), operation);
				}
			}
			finally {
				suppressDepth--;
			}
		}
	}

	/**
	 * Changes the field's value type in one operation. It builds the new value, by conversion,
	 * parsing or a confirmed fallback, and may clear the pattern. It then writes the value and
	 * pattern, puts the new text into the editor, and in the finally block refreshes and focuses
	 * the editor. Answering No in a prompt returns early; the finally block still refreshes.
	 */
	private void changeType(Value.Type newType) {
		if (field == null) {
			return;
		}

		boolean setFocus = false;
		suppressDepth++;
		try {
			// Save old type before storing the value

			Value.Type oldType = patternHelper != null ? patternHelper.getValueType() : null;
			applyType(newType);

			Value value = field.getRawValue();

			String newValueString = null;
			boolean allowNull = field.isNullAllowed();
			Value newValue = newType.nullValue;
			// With no stored value and no error, the typed null of the new type is used as is.
			if (value != null || errorMessage != null) {
				String valueText = textField != null
						? textField.getText()
						: rawTextEditor != null ? rawTextEditor.getKString().getSource() : "";
				// Empty text with null allowed also keeps the null value of the new type.
				if (!valueText.isEmpty() || !allowNull) {
					boolean converted = false;
					// Direct conversion is tried only on a valid stored value; any failure falls
					// through to parsing the editor text.
					if (errorMessage == null && value != null) {
						// Try convert other type to new type
						try {	// Try simple type conversion
							newValue = value.convert(newType);
							converted = true;
						}
						catch (Exception e) {
						}
					}
					if (!converted) {
						try {	// Last try is to parse the string into the new type
							newValue = Value.parseValue(valueText, newType, null, null);
						}
						catch (ParseException e) {
							String newMsg = newType + " value conversion failed";
							if (allowNull) {
								int result = Activator.messageBox(getShell(), newMsg,
										"The current entry \"" + valueText + "\" cannot be used to change " + newType.name()
												+ ". A null " + newType.name()
												+ " value will be used.\n\nDo you wish to continue?",
										SWT.ICON_WARNING | SWT.NO | SWT.YES);
								if (result != SWT.YES) {
									updatingType = false;
									// Restores the selector to the type still stored, since
									// updatingType was cleared just before.
									applyType(currentType);
									setFocus = true;
									return;
								}
								newValue = newType.nullValue;
							}
							else {
								newValue = newType.createDefault();
								String defText = newValue.getString(null, null);
								int result = Activator.messageBox(getShell(), newMsg,
										"The current entry \"" + valueText + "\" cannot be used to change " + newType.name()
												+ "\". A default value \"" + defText
												+ "\" will be used.\n\nDo you wish to continue?",
										SWT.ICON_WARNING | SWT.NO | SWT.YES);
								if (result != SWT.YES) {
									updatingType = false;
									applyType(currentType);
									setFocus = true;
									return;
								}
							}
						}
					}
				}
			}
			boolean clearPattern = false;
			if (oldType != null) {
				// Real and Integer count as one family. For example, Integer to Real keeps the
				// pattern, while Integer to String clears it.
				boolean newRealInt = newType.category.equals(Value.Category.Real)
						|| newType.category.equals(Value.Category.Integer);
				boolean oldRealInt = oldType.category.equals(Value.Category.Real)
						|| oldType.category.equals(Value.Category.Integer);
				if (!oldType.category.equals(newType.category) && (!newRealInt || !oldRealInt)) {
					// The category has changed and it's not between real and integer,
					// clear the entered pattern
					clearPattern = true;
					// The Modify event this causes is ignored because suppressDepth is raised; the
					// empty pattern is instead committed into the type-change operation below.
					patternCombo.setText("");
				}
			}
			currentType = newType;
			applyValue(newValue);

			ComplexOperation operation = new ComplexOperation("Set field type to " + newType.name(), null,
					virtualSpaceEditor);

			// When clearing, the empty pattern is recorded before the new value; otherwise the
			// combo's current pattern is recommitted after it. Both go into the same operation,
			// since commitPattern with a non-null operation ignores suppressDepth.
			if (clearPattern) {
				commitPattern(operation);
			}
			field.setRawValue(newValue, operation);
			if (!clearPattern) {
				commitPattern(operation);
			}
			PropHelper.executeOperation(getShell(), operation);

			newValueString = newValue.getString(null, null);

			// The editor is filled and enabled only when the new value has a string form;
			// otherwise it is emptied and disabled.
			setFocus = newValueString != null;
			if (textField != null) {
				textField.setText(setFocus ? newValueString : "");
				textField.setEnabled(setFocus);
			}
			else if (rawTextEditor != null) {
				rawTextEditor.getStyledText().setText(setFocus ? newValueString : "");
				SWTHelper.setEnabledRecursive(rawTextEditor, setFocus);
				if (setFocus) {
					rawTextEditor.updateStates();
				}
			}
		}
		finally {
			updatingType = false;
			suppressDepth--;

			refresh();

			if (setFocus) {
				if (textField != null) {
					textField.setFocus();
				}
				else if (rawTextEditor != null) {
					rawTextEditor.setFocus();
				}
			}
		}
	}

	/**
	 * Turning allow-null off while the value is null needs a default value, so the user is asked
	 * first. Answering No checks the box again. The flag change and the default value share one
	 * operation, and the finally block always refreshes.
	 */
	private void toggleNullAllowed() {
		if (suppressDepth <= 0 && field != null) {
			suppressDepth++;
			try {
				boolean value = allowNullButton.getSelection();

				Value valueToSet = null;
				String summaryAddText = "";

				if (!value) {	// Prune allow null
					Value oldValue = field.getRawValue();
					if (oldValue != null && oldValue.isNull()) {
						valueToSet = currentType.createDefault();
						int result = Activator.messageBox(getShell(), "Do not allow null value",
								"Turning off \"Allow null value\" for the " + currentType.name()
										+ " value type requires creating a default value \""
										+ valueToSet.getString(null, null)
										+ "\" as it is currently null.\n\nDo you wish to continue?",
								SWT.ICON_WARNING | SWT.NO | SWT.YES);
						if (result != SWT.YES) {
							allowNullButton.setSelection(true);
							return;
						}
						summaryAddText = " and set default value";
					}
				}
				ComplexOperation operation = new ComplexOperation(
						value ? "Set Allow null value" : "Remove Allow null value" + summaryAddText, null,
						virtualSpaceEditor);

				field.setNullAllowed(value, operation);

				if (valueToSet != null) {
					field.setRawValue(valueToSet, operation);
				}
				PropHelper.executeOperation(getShell(), operation);
			}
			finally {
				suppressDepth--;
				refresh();
			}
		}
	}

	/**
	 * Rewrites the editor text only when needed. With an error pending, it compares the text.
	 * Without an error, a null value is compared by text and a non-null value against
	 * currentValue, so typed text that already gave this value stays as typed. KString values go
	 * to the rich editor together with the error item.
	 */
	private void updateText2(String text, Value value, IPropErrorItem errorItem) {
		String currentText = textField != null
				? textField.getText()
				: rawTextEditor != null ? rawTextEditor.getStyledText().getText() : "";
		if (text == null) {
			text = "";
		}

		boolean update = false;

		if (errorMessage != null) {
			if (!currentText.equals(text)) {
				update = true;
			}
		}
		else if (value == null && !currentText.equals(text) || value != null && !value.equals(currentValue)) {
			update = true;
		}

		if (update) {
			if (textField != null) {

				textField.setText(text);
			}
			if (rawTextEditor != null) {
				if (value != null && value.value instanceof KString) {
					rawTextEditor.getStyledText().updateText((KString)value.value, errorItem);
				}
				else {
					rawTextEditor.getStyledText().setText(text);
				}
			}
		}
		currentValue = value;

		updateTextColors();
	}

	/**
	 * On focus loss, replaces the typed text with the string form of the last parsed value; with a
	 * parse error pending, the input is left as typed.
	 */
	private void restoreText() {
		if (textField != null && errorMessage == null) {
			if (currentValue != null) {
				String text = currentValue.toString();
				textField.setText(text != null ? text : "");
			}
		}
	}

	/**
	 * Parses the text with the current type on each modification. On success the value is written.
	 * On failure a severity 2 error item holding the typed text is attached to the RAW prop, which
	 * is created if missing, so refresh can show the input again together with the message.
	 */
	private void commitTextField() {
		if (suppressDepth <= 0 && textField != null && field != null) {
			suppressDepth++;
			try {
				String valueString = textField.getText();
				Value value = null;
				errorMessage = null;
				int severity = 0;
				ComplexOperation operation = new ComplexOperation("Set field value", null, virtualSpaceEditor);
				try {
					value = Value.parseValue(valueString, currentType, null, null);
					currentValue = value;
					field.setRawValue(value, operation);
				}
				catch (ParseException e) {
					currentValue = null;
					severity = 2;
					errorMessage = currentType.name() + " value error: " + e.getMessage();

					PropErrorItemValue errorItem = new PropErrorItemValue("", valueString, errorMessage, severity);

					ValueProp valueProp = field.getProp(Atom.RAW, ValueProp.class);
					if (valueProp == null) {
						valueProp = new ValueProp(Atom.RAW);
						valueProp.addPropError(errorItem);
						operation.addProp(field, valueProp);
					}
					else {
						operation.addPropError(valueProp, errorItem);
					}
				}

				updateTextColors();

				PropHelper.executeOperation(getShell(), operation);

				updatePreview();
			}
			finally {
				suppressDepth--;
			}
		}
	}

	/**
	 * Always wraps the KString in a Value, even when the rich editor reports an error. A missing
	 * RAW prop is created holding the value and the error. On an existing prop the value is set,
	 * and the error item is replaced only when it differs from the stored one.
	 */
	private void commitRawText(KString text, IPropErrorItem errorItem) {
		if (suppressDepth <= 0 && field != null) {
			suppressDepth++;
			try {
				Value value = new Value(text);
				errorMessage = errorItem != null ? errorItem.getMessage() : null;

				ComplexOperation operation = new ComplexOperation("Set field value", null, virtualSpaceEditor);

				ValueProp valueProp = field.getProp(Atom.RAW, ValueProp.class);
				if (valueProp == null) {
					valueProp = new ValueProp(Atom.RAW);
					try {
						valueProp.setPropValue(value);
					}
					catch (PropException e) {
						ILog.SEVERE(getClass(), "Failed setting KString as VSField value: " + field, e);
					}
					if (errorItem != null) {
						valueProp.addPropError(errorItem);
					}
					operation.addProp(field, valueProp);
				}
				else {
					operation.setPropValue(valueProp, value);
					IPropErrorItem oldItem = valueProp.getPropError(null);
					if (errorItem != null ? !errorItem.equals(oldItem) : oldItem != null) {
						if (oldItem != null) {
							operation.removePropError(valueProp, "");
						}
						if (errorItem != null) {
							operation.addPropError(valueProp, errorItem);
						}
					}
				}

				updateTextColors();

				PropHelper.executeOperation(getShell(), operation);

				updatePreview();
			}
			finally {
				suppressDepth--;
			}
		}
	}

	/**
	 * Only the plain text field is recoloured; with the rich editor this returns at once.
	 */
	private void updateTextColors() {
		if (textField == null) {
			return;
		}
		Color foreground;
		Color background;
		ValueProp valueProp = field.getProp(Atom.RAW, ValueProp.class);
		// Severity 1 is a warning, 2 an error
		switch (valueProp != null ? valueProp.getPropErrorSeverity() : 0) {
		case 1:
			foreground = appUI.warningForeground;
			background = appUI.warningBackground;
			break;
		case 2:
			foreground = appUI.errorForeground;
			background = appUI.errorBackground;
			break;
		default:
			foreground = appUI.entryFieldForeground;
			background = appUI.entryFieldBackground;
			break;
		}
		textField.setForeground(foreground);
		textField.setBackground(background);
	}

	/**
	 * Works only when a type is known, null is allowed and no update is in progress. The prompt
	 * appears only if there is something to clear: a non-null value or a pending error. The typed
	 * null of the current type is stored.
	 */
	private void setNull() {
		if (field == null) {
			return;
		}
		if (currentType != null && field.isNullAllowed() && suppressDepth == 0) {
			if (errorMessage != null || !field.isNull()) {
				int result = Activator.messageBox(getShell(), "Set value to null",
						"Do you wish to set a the " + currentType.name() + " value to null?", SWT.ICON_QUESTION | SWT.YES | SWT.NO);

				if (result == SWT.YES) {
					suppressDepth++;
					try {
						ComplexOperation operation = new ComplexOperation("Set field value to null", null, virtualSpaceEditor);
						field.setRawValue(currentType.nullValue, operation);
						PropHelper.executeOperation(getShell(), operation);
						refresh();
					}
					finally {
						suppressDepth--;
					}
				}
			}
		}
	}

	/**
	 * Only for the plain text field. Setting the text fires Modify, so the default value is parsed
	 * and committed through commitTextField. An empty default is shown as a placeholder in the
	 * prompt.
	 */
	private void createDefaultValue() {
		if (currentType == null || textField == null || field == null) {
			return;
		}

		String text = currentType.createDefault().getString(null, null);
		String showText = text;
		if (text.isEmpty()) {
			showText = "(empty string)";
		}
		int result = Activator.messageBox(getShell(), "Create default value",
				"Do you wish to set a default value \"" + showText + "\"?",
				SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		if (result == SWT.YES) {
			textField.setText(text);
		}
	}

	/**
	 * Builds the tooltip text and the preview label from the error, from the missing or null
	 * value, or from the value formatted with the pattern and locale. Error items with non-empty
	 * IDs are appended to the tooltip. The tooltip uses its info style only for a formatted value.
	 */
	private void updatePreview() {
		if (field == null) {
			return;
		}
		boolean showInfoToolTip = false;

		String previewText;
		String labelText;

		if (errorMessage != null) {
			previewText = errorMessage + ".\nEnter a value parsable for the value type.";
			labelText = errorMessage;
		}
		else {
			Value value = field.getRawValue();
			if (value == null) {
				previewText = "No value type is set: select field value type.\nEnter a value parsable for the value type.";
				labelText = previewText;
			}
			else if (!value.isNull()) {
				String inputPattern = null;
				String usedPattern = "(No pattern)";
				// The pattern comes from the pattern combo when it exists, and in compact mode
				// from the field's column header.
				if (patternHelper != null) {
					inputPattern = patternHelper.getResolvedPattern();
					usedPattern = patternCombo.getText();
				}
				else {
					EditorVSColumnHeader columnHeader = field.getColumn();
					if (columnHeader != null) {
						PlainKString patternString = columnHeader.getPatternPlainKString();
						if (patternString != null) {
							usedPattern = patternString.getRawPLAINString();
							inputPattern = patternString.getPLAINString(null);
						}
					}
				}
				if (inputPattern == null || inputPattern.isEmpty()) {
					inputPattern = null;
					usedPattern = "(No pattern)";
				}
				String text;
				String errorText = null;
				LocaleInfo localeInfo = LocaleInfo.getLocaleInfo(locale);
				try {
					// Builds the formatter first so that a bad pattern fails here; the value is
					// then formatted again without a pattern and the error is appended to the
					// label.
					value.type.valueObject.getFormatter(inputPattern, localeInfo);
					text = value.getString(inputPattern, localeInfo);
					labelText = text;
				}
				catch (Exception e) {
					errorText = e.getMessage() + ", omitting";
					inputPattern = null;
					text = value.getString(inputPattern, localeInfo);
					labelText = text;
				}
				StringBuilder dashes = new StringBuilder();
				for (int i = text.length(); --i >= 0;) {
					dashes.append('-');
				}
				if (errorText != null) {
					labelText = text + " - " + errorText;
				}
				String titleText = value.type.name() + " value with locale pattern \"" + usedPattern + "\"";
				int titleLength = titleText.length();
				// Centres the title over the boxed value. For example, text "12" gives a box width
				// of 4; with a 40-character title the box is indented by (40 - 4) / 2 = 18 spaces
				// and the title by 0.
				int textLength = text.length() + 2;
				int len = Math.max(titleLength, textLength);
				StringBuilder title = new StringBuilder();
				for (int i = (len - titleLength) / 2; --i >= 0;) {
					title.append(' ');
				}
				StringBuilder filler = new StringBuilder();
				for (int i = (len - textLength) / 2; --i >= 0;) {
					filler.append(' ');
				}
				previewText = title + titleText + "\n\n" //
						+ filler + "+" + dashes + "+\n" //
						+ filler + "|" + text + "|\n" //
						+ filler + "+" + dashes + "+";
				showInfoToolTip = true;
			}
			else {
				previewText = "(Null " + value.type.name() + " value)";
				labelText = previewText;
			}
		}

		ValueProp valueProp = field.getProp(Atom.RAW, ValueProp.class);
		if (valueProp != null) {
			PropError propError = valueProp.getPropError();
			if (propError != null) {
				boolean first = true;
				for (IPropErrorItem item : propError.getAll()) {
					if (item.getID().isEmpty()) {
						continue;
					}
					if (first) {
						previewText += "\n\n---\n";
						first = false;
					}
					previewText += "\n" + item.getText(false);
				}
			}
		}
		if (tooltip != null) {
			tooltip.setText(previewText, showInfoToolTip);
		}
		previewLabel.setText(labelText);
	}

	/**
	 * Runs only in the non-compact layout. It aligns the tag checkbox with the stored pattern and
	 * lets patternHelper refresh the combo for the current type.
	 */
	private void updatePatternControls() {
		if (field == null || patternHelper == null) {
			return;
		}
		boolean usesTagProcessing = false;
		PatternProp patternProp = field.getPatternProp();
		if (patternProp != null) {
			PlainKString patternString = patternProp.getPlainKString();
			if (patternString != null) {
				usesTagProcessing = patternString.usesTagProcessing();
				if (useTagsButton.getSelection() != usesTagProcessing) {
					useTagsButton.setSelection(usesTagProcessing);
				}
			}
		}
		patternHelper.update(patternProp, currentType, true);
	}

	/**
	 * With a null operation, it commits in its own operation, then executes and refreshes, and
	 * does nothing while suppressed. Otherwise it only adds to the caller's operation. Empty text
	 * clears the pattern. Invalid text stores a severity 2 error item and marks the combo in error
	 * colours.
	 */
	private void commitPattern(ComplexOperation composite) {
		if (field == null || patternCombo == null) {
			return;
		}
		if (composite == null && suppressDepth > 0) {
			return;
		}

		suppressDepth++;
		try {
			PlainKString pattern = null;
			String errorString = null;
			boolean usesTags = false;
			String value = patternCombo.getText();
			if (!value.isEmpty()) {
				try {
					usesTags = useTagsButton.getSelection();
					pattern = new PlainKString(value, usesTags);
				}
				catch (KStringException e) {
					errorString = e.getMessage();
				}
			}
			ComplexOperation compound = composite != null ? composite
					: new ComplexOperation("Set field value pattern", null, virtualSpaceEditor);
			if (errorString == null) {
				field.setPattern(pattern, compound);
				patternCombo.setForeground(appUI.entryFieldForeground);
				patternCombo.setBackground(appUI.entryFieldBackground);
			}
			else {
				PropErrorItemValue errorItem = new PropErrorItemValue("", value, errorString,
						2, new String[] { "DeleteProperty" });

				PatternProp patternProp = field.getPatternProp();
				// With no pattern prop to carry the error, one is created with an empty pattern
				// and the error item attached.
				if (patternProp == null) {
					try {
						pattern = new PlainKString("", usesTags);
					}
					catch (KStringException e) { // Can never happen...
						throw new InternalError("Shouldn't be", e);
					}
					patternProp = new PatternProp(Atom.PATTERN, pattern);
					patternProp.addPropError(errorItem);
					compound.addProp(field, patternProp);
				}
				else {
					compound.addPropError(patternProp, errorItem);
				}
				patternCombo.setForeground(appUI.errorForeground);
				patternCombo.setBackground(appUI.errorBackground);
			}
			patternHelper.update(field.getPatternProp(), currentType, true);

			if (composite == null) {
				PropHelper.executeOperation(getShell(), compound);

				refresh();
			}

			updatePreview();
		}
		finally {
			suppressDepth--;
		}
	}

	private void openCustomPatterns() {
		CustomPatternDialog dialog = new CustomPatternDialog(getShell());

		dialog.open();

		// Reloads the combo items after the dialog's open call returns, so custom pattern changes
		// appear.
		patternHelper.populateCombo();
	}

	/**
	 * Maps the combo index into locales and passes the save flag on to the editor; with no
	 * selection the locale stays as it was. The preview is updated only when not saving.
	 */
	private void commitLocale(boolean save) {
		int index = localeCombo.getSelectionIndex();
		if (index >= 0) {
			locale = locales.get(index).locale;
			virtualSpaceEditor.setLocale(locale, save);
		}
		if (!save) {
			updatePreview();
		}
	}
}
