/*
 * Abstract base for one property entry field: subclasses build a text, combo or custom control,
 * optionally with a "more" button, and this class keeps colors, tooltip and the defined button in
 * step with an EditedPropController. createControls must run first; it builds the controller, then
 * runs create() with events suppressed and registers focus, tooltip, dispose and theme hooks.
 * Edits reach checkInput through the modify and selection listeners, which validate and then
 * assign, undefine or record an error. onUpdate, onError and onUndefined push state back into the
 * field inside beginOurEvent/endOurEvent, so checkInput returns early and does not loop.
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.IThemeListener;
import com.zaltenex.prop.editor.IEntryValidator;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.IDisposedPart;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Button;
import com.galvedor.swt.widget.IZ_CCombo;
import com.galvedor.swt.widget.IZ_Text;

import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class BaseEditor<PROP extends GProp<?>, PROP_VALUE>
		implements IThemeListener, IEditedPropControllerOwner<PROP, PROP_VALUE>,
		IEditedPropertyEntryMultiProp<PROP, PROP_VALUE>, IPropertyDefined, IDisposedPart {
	/**
	 * Data key under which setupControls stores the editor on its parent composite, so
	 * getBaseEditor can find it from a control.
	 */
	private static final String ownerKey = BaseEditor.class.getName();

	/**
	 *
	 * @param ctl
	 * @return null if not found
	 */
	public static BaseEditor<?, ?> getBaseEditor(Control ctl) {
		// Checks the control itself, then only its direct parent, so both the entry control and
		// the composite tagged by setupControls resolve to the editor.
		var data = ctl.getData(ownerKey);
		var baseEditor = data instanceof BaseEditor ? (BaseEditor<?, ?>) data : null;
		if (baseEditor == null) {
			data = ctl.getParent().getData(ownerKey);
			baseEditor = data instanceof BaseEditor ? (BaseEditor<?, ?>) data : null;
		}
		return baseEditor;
	}

	/* controller window */
	protected Shell shell;
	/* proper display object */
	public Display display;

	/** UI Theme */
	protected ApplicationUI appUI;

	protected PropertyEditor editor;
	protected IPropertyEditorController controller;
	protected PropertyEditorInfo info;
	protected EditedPropController<PROP, PROP_VALUE> propController;
	protected Composite parent;
	protected IEntryValidator validator;
	protected String[] options;

	protected DefinedButton definedButton;

	// fields
	protected IZ_Button more;
	public Control control; // two special controls named 'text' and 'combo',
							// or individual named 'control'
	public IZ_Text text;
	protected IZ_CCombo combo;

	private ModifyListener modifyListener;
	private SelectionListener selectionListener;

	// 0-4
	private int moreClicks = -1;
	/**
	 * Captured when the main control gains focus and cleared when the property is undefined
	 * through onDefine.
	 */
	protected boolean wasDefinedAtFocusGained;
	/**
	 * Set by the modify and selection listeners; reset on focus gain and after onDefine.
	 */
	protected boolean hasBeenModified;
	private boolean disposed;

	/**
	 * Input text that checkInput skips without validating; set by onError when
	 * ignoreMultiPropValues is true, cleared by onUpdate and onUndefined.
	 */
	protected String multipleValueWarningInput;

	// used by MultiPropEditor
	private boolean hasMaster;

	/**
	 * Set only by assignMaster; setColors tints it to mark focus.
	 */
	private PropLabel masterLabel;

	/**
	 * Set only by assignMaster; setToolTipText asks it to describe the collapsed values.
	 */
	private MultiPropCnr masterCnr;

	private IzMenu menu;

	// semaphore
	private boolean suppressEvents;

	/**
	 * Extra controls from the last setColors call; null only before the first call, after which
	 * onThemeChanged reapplies colors to them.
	 */
	private Control[] coloredControls;

	// -------------------------------------------------------------------------------

	@Override
	public MultiPropEditor createControls(PropertyEditor ed, PropertyEditorInfo inf, String[] opt,
			Composite parent2, PropCnr[] cnr, Atom predef, DefinedButton defbut) {
		// propController is built before setupControls because setup and the listeners it installs
		// use it; the return value is always null.
		this.shell = parent2.getShell();
		editor = ed;
		controller = ed.getController();
		info = inf;
		parent = parent2;
		validator = inf.validator;
		options = opt;
		definedButton = defbut;
		propController = new EditedPropController<>(controller, inf, predef, cnr);
		propController.bindButtonOwner(defbut, this);

		// While this flag is set, the modify and selection listeners ignore events raised by
		// create() building and filling controls, so setup neither marks the field modified nor
		// validates it.
		suppressEvents = true;
		setupControls();
		suppressEvents = false;

		return null;
	}

	@Override
	public EditedPropController<PROP, PROP_VALUE> assignMaster(MultiPropCnr dataCnr,
			Class<PROP> actualOneClass, PropLabel label) {
		// hasMaster makes setColors also recolor the defined button label and the master label.
		hasMaster = true;
		masterLabel = label;
		masterCnr = dataCnr;

		// setup dataContainer for editor
		propController.setMultiContainer(masterCnr, actualOneClass);
		return propController;
	}

	public Shell getShell() {
		return shell;
	}

	// --------------------------------------------------------------------------------------

	// called from createControls
	private void setupControls() {
		display = parent.getDisplay();
		appUI = ApplicationUI.getInstance();

		parent.setBackground(appUI.propEditorBackground);

		create();

		{
			// main control
			var c = control != null ? control : text != null ? text : combo != null ? combo : more;
			editor.addFocusInfo(c);

			// more button
			if (more != null)
				more.addListener(SWT.MouseEnter, ev -> updateTooltip());
			// control
			if (c != null && c != more)
				c.addListener(SWT.MouseEnter, ev -> updateTooltip());
		}

		definedButton.setListener(this);
		propController.onContainerUpdated(true);

		// Disposing the parent disposes this editor; dispose itself runs its body only once.
		parent.addListener(SWT.Dispose, ev -> dispose());
		parent.setData(ownerKey, this);

		ApplicationUI.addThemeListener(this);
	}

	@Override
	public final void onThemeChanged(ApplicationUI ui) {
		// coloredControls is null only if setColors never ran; then colors are applied with no
		// extra controls.
		appUI = ui;

		if (coloredControls == null)
			setColors();
		else
			setColors(coloredControls);
	}

	@Override
	public final void dispose() {
		// The disposed flag makes repeated calls, from the Dispose listener and elsewhere, do
		// nothing.
		if (!disposed) {
			disposed = true;

			ApplicationUI.removeThemeListener(this);

			if (propController != null)
				propController.dispose();

			onDispose();
		}
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	protected void onDispose() {
	}

	protected boolean isPropReadOnly() {
		return propController.isPropReadOnly();
	}

	// ----------------------------------------------------------

	protected GridLayout createGridLayout(int colCount, int horizontalSpacing) {
		// Installs the layout on parent as a side effect, with zero margins and vertical spacing.
		GridLayout layout = new GridLayout(colCount, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.horizontalSpacing = horizontalSpacing;
		parent.setLayout(layout);
		return layout;
	}

	protected void createMoreButton(String tip) {
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// The button is a square one property row high, in its own composite, so setBounds places
		// it by hand.
		int mark = appUI.cyProperty();
		gd.heightHint = gd.widthHint = mark;

		Composite comp = new Composite(parent, 0);
		comp.setLayoutData(gd);
		more = new IZ_Button(comp, SWT.PUSH | SWT.FLAT);
		more.setBackground(appUI.propEditorBackground);
		more.addFocusListener(focusListener);
		more.setImage(appUI.imageMore);
		more.setBounds(0, 0, mark, mark);
		more.setToolTipText(tip);

		// Mouse down polls until the button has the focus (at most five rounds)
		// before opening the menu; selection opens it at once.
		more.addListener(SWT.MouseDown, ev -> {
			moreClicks = 0;
			pollMoreButton();
		});
		more.addListener(SWT.Selection, ev -> {
			moreClicks = -1;
			pollMoreButton();
		});
	}

	/**
	 * @apiNote call onMore after
	 */
	private void pollMoreButton() {
		// Trace from a mouse down: moreClicks starts at 0; calls without focus raise it to 1
		// through 4, request focus and re-queue themselves; the fifth raises it to 5 and opens the
		// menu anyway. A selection sets -1, so the first branch opens at once.
		if (moreClicks < 0 || more.isFocusControl()) {
			more.setCapture(false);

			moreClicks = -1;
			onMore();
		} else if (++moreClicks == 5) {
			moreClicks = -1;
			onMore();
		} else {
			more.setFocus();
			display.asyncExec(() -> pollMoreButton());
		}
	}

	protected IzMenu createMoreIzMenu() {
		// Attaches to the more button, so createMoreButton must have run first.
		return createIzMenu(this.more);
	}

	protected IzMenu createIzMenu(Control ctl) {
		// Only one menu is kept; a later call replaces the menu that showMenu opens.
		menu = new IzMenu(ctl);
		menu.setMenu(ctl, true);
		return menu;
	}

	/**
	 * button event
	 */
	public void onMore() {
		showMenu();
	}

	public void showMenu() {
		// Does nothing when no menu was created.
		if (menu != null)
			SWTHelper.showPopupMenu(menu, menu.getControl());
	}

	/** F4 key event for list fields */
	public void onF4List() {
		onMore();
	}

	@SuppressWarnings("serial")
	protected Text createText() {
		// Sets both control and text; computeSize caps the preferred size so long text cannot
		// stretch the layout, e.g. a 1200-pixel width becomes 800.
		control = text = new IZ_Text(parent, SWT.SINGLE) {
			@Override
			public void checkSubclass() { }

			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				Point size = super.computeSize(wHint, hHint, changed);
				if (size.x > 800)
					size.x = 800;
				if (size.y > 600)
					size.y = 600;
				return size;
			}
		};

		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.addFocusListener(focusListener);
		text.addListener(SWT.MouseDoubleClick, ev -> onDoubleClick(ev));
		text.addModifyListener(getModifyListener());
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent ev) {
				// F4 runs onF4List, which by default opens the menu; ignored for read-only
				// properties.
				if (ev.keyCode == SWT.F4) {
					if (!isPropReadOnly())
						onF4List();
				}
			}
		});
		return text;
	}

	/**
	 * create a controller/list
	 * 
	 * @param items
	 * @return
	 */
	protected IZ_CCombo createCCombo(String[] items) {
		// Sets both control and combo; a null items array leaves the list empty.
		control = combo = new IZ_CCombo(parent, SWT.NONE);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		combo.addFocusListener(focusListener);
		combo.addListener(SWT.MouseDoubleClick, ev -> onDoubleClick(ev));

		if (items != null)
			for (String item : items)
				combo.add(item);

		combo.addModifyListener(getModifyListener());
		combo.addSelectionListener(getSelectionListener());
		SWTHelper.fixComboMWScroll(combo);
		return combo;
	}

	protected void onDoubleClick(Event ev) {
		// NOP
	}

	// --------------------------------------------------------

	@Override
	public String getCurrentInput() {
		// Text wins over combo; returns null for a custom control, and checkInput then does
		// nothing.
		String inp = null;
		if (text != null)
			inp = text.getText();
		else if (combo != null)
			inp = combo.getText();
		return inp;
	}

	protected final FocusListener focusListener = new FocusListener() {
		@Override
		public void focusGained(FocusEvent ev) {
			// Only the main control's focus changes the edit state; focus on the more button just
			// recolors.
			if (ev.widget == control) {
				wasDefinedAtFocusGained = definedButton.isDefined();
				hasBeenModified = false;
				onFocusGained();
			}
			setColors();
		}

		@Override
		public void focusLost(FocusEvent ev) {
			if (ev.widget == control) {
				checkInput(true);
				onFocusLost();
			}

			// Recolors later on the UI thread, guarded because the editor or parent may be gone by
			// then.
			if (!disposed) {
				display.asyncExec(() -> {
					// parent can have been disposed already
					if (!disposed && !parent.isDisposed()) {
						setColors();
					}
				});
			}
		}
	};

	protected void onFocusGained() {
		if (text != null) {
			text.setSelection(text.getText().length(), 0);
		} else if (combo != null) {
			combo.setSelection(new Point(0, 0));
		}
	}

	protected void onFocusLost() {
		if (combo != null) {
			combo.setSelection(new Point(0, 0)); // reset selection
		}
	}

	// -----------------------------------------------------------------------------------

	void refreshToolTip(boolean extended) {
		updateTooltip();
	}

	private String toolTipText; // warning/errors

	/**
	 * Non-null text is stored as the current warning or error. Null means help text from
	 * getToolTipText2, plus the collapsed multi-value description when the multi-prop label is
	 * collapsed. Nothing is set while a native tooltip exists.
	 */
	protected void setToolTipText(String text) {
		if (text != null) {
			toolTipText = text;
		}

		if (getNativeToolTip() == null) {
			if (text == null) {
				text = getToolTipText2();

				if (definedButton.hasMultiPropLabel()) {
					if (!definedButton.isMainMultiPropExpanded()) {
						String add = masterCnr.describeCollapsedValues();
						text = text == null ? add : text + "\n\n" + add;
					}
				}
			}

			if (getNativeToolTip() == null) {
				if (control != null)
					control.setToolTipText(text);
				else
					parent.setToolTipText(text);
			}
		}
	}

	public void updateTooltip() {
		// Severity 0 shows the help text; otherwise the last stored message is shown again.
		setToolTipText(getSeverity() == 0 ? null : toolTipText);
	}

	public IzToolTip getNativeToolTip() {
		return null;
	}

	// set context help text/ edit hints
	protected String getToolTipText2() {
		// With a validator the help reads "Enter " plus its description; otherwise the subclass
		// text is used.
		return validator == null ? getToolTipText()
				: "Enter " + validator.getDescription(controller, info,
						propController.getParents(), options);
	}

	protected void setFocus() {
		Control c = control != null ? control : more;
		if (c != null)
			c.setFocus();
	}

	@Override
	public void onDefine(boolean defined) {
		// For a read-only property the defined button is reset to undefined with severity 0.
		// Otherwise the work runs inside an event bracket, so the text written by setInput does
		// not re-enter checkInput.
		if (propController.isPropReadOnly()) {
			// cancel
			definedButton.setUndefined(0);
			setFocus();
			setColors();
		}
		else {
			propController.beginOurEvent();

			if (defined) {
				// Defining assigns the default value, shows its formatted text and refreshes state
				// through onUpdate.
				PROP_VALUE defaultValue = getDefaultValue();
				setToolTipText(null); // reset to defined

				propController.assignValue(defaultValue);
				setInput(formatValue(defaultValue));
				onUpdate(defaultValue);

				setFocus();
			} else {
				propController.undefineProperty();
				setToolTipText(null); // reset to undefined
				onUndefined();
				wasDefinedAtFocusGained = false;
			}

			hasBeenModified = false;
			setColors();

			propController.endOurEvent();
		}
	}

	/**
	 * disable editor and "extension" buttons
	 * 
	 * @param set
	 */
	protected void setEditable(boolean set) {
		// Text and IZ_CCombo children stay enabled but become read-only; any other direct child of
		// parent, such as the more button's composite, is enabled or disabled.
		definedButton.setEnabled(set);
		for (Control control : parent.getChildren())
			if (control instanceof Text) {
				Text text = (Text) control;
				text.setEditable(set);
			} else if (control instanceof IZ_CCombo) {
				IZ_CCombo rel = (IZ_CCombo) control;
				rel.setEditable(set);
			} else
				control.setEnabled(set);
	}

	// ---------------------------------------------------------

	protected boolean setInput(String input) {
		// A null input leaves the field untouched. Text is written only when it differs, and the
		// result says whether it was. Other control types are left unchanged and give false.
		boolean changed = false;

		if (input != null) {
			if (control instanceof Text) {
				Text text = (Text) control;
				if (!text.getText().equals(input)) {
					changed = true;
					text.setText(input);
				}
			} else if (control instanceof IZ_CCombo) {
				IZ_CCombo cmb = (IZ_CCombo) control;
				if (!cmb.getText().equals(input)) {
					changed = true;
					cmb.setText(input);
				}
			} else if (control instanceof CCombo) {
				CCombo cmb = (CCombo) control;
				if (!cmb.getText().equals(input)) {
					changed = true;
					cmb.setText(input);
				}
			}
		}

		return changed;
	}

	protected boolean doValueChangeConversion() {
		// True only when a text or combo field exists, since only those have input to parse.
		return text == null && combo == null ? false : true;
	}

	/**
	 * 
	 * @param value
	 */
	@SuppressWarnings("empty-statement")
	protected void setInputValueFromProp(PROP_VALUE value) {
		// Skips rewriting when parsing the current input already gives an equal value, keeping the
		// user's formatting; parse failures fall through to overwrite. The shortcut is skipped
		// while suppressEvents is set or the value is null.
		if (value != null && !suppressEvents)
			if (doValueChangeConversion())
				try {
					PROP_VALUE old = getValue(getCurrentInput());
					// already displayed correctly?
					if (value.equals(old))
						return;
				} catch (Exception ex) /* wrong value */ {
			;
		}

		setInputValue(value);
	}

	protected void setInputValue(PROP_VALUE value) {
		// A null value is shown as an empty field.
		setInput(value != null ? formatValue(value) : "");
	}

	public boolean hasFocus() {
		return hasFocusIn(parent);
	}

	/**
	 * Depth-first search of the whole subtree, so focus on the more button inside its own
	 * composite also counts.
	 */
	private static boolean hasFocusIn(Control comp) {
		if (comp.isFocusControl())
			return true;

		if (comp instanceof Composite)
			for (Control ctl : ((Composite) comp).getChildren())
				if (hasFocusIn(ctl))
					return true;

		return false;
	}

	@SuppressWarnings("static-access")
	protected void setColors(Control... ctlsArray) {
		// Severity 2 uses the error colors, 1 the warning colors, and anything else the focus and
		// defined scheme. Example: unfocused, undefined, not extended gives propEditorBackground
		// with propertyValueUndefined.
		boolean defined = definedButton.isDefined();
		boolean hasFocus = hasFocus();
		boolean bold = hasFocus || defined;

		Color back = null, fore = null;

		switch (propController.getSeverity()) {
		case 2:
			back = appUI.errorBackground;
			fore = appUI.errorForeground;
			break;
		case 1:
			back = appUI.warningBackground;
			fore = appUI.warningForeground;
			break;
		default:
			// main entry field
			back = hasFocus ? appUI.entryFieldFocusBackground
					: defined ? appUI.entryFieldBackground : appUI.propEditorBackground;
			fore = propController.isExtended() ? defined ? appUI.propertyValueOverridden
					: appUI.propertyValueInherited
					: bold ? appUI.propertyValueDefined : appUI.propertyValueUndefined;
			break;
		}

		// apply for active input control(s)
		if (combo != null) {
			combo.setForeground(fore);
			combo.setBackground(back);
		}

		if (text != null) {
			text.setForeground(fore);
			text.setBackground(back);
		}
		// control covers subclasses whose main control is neither text nor combo.
		if (control != null) {
			control.setForeground(fore);
			control.setBackground(back);
		}

		// apply for "..." button
		if (more != null) {
			more.setBackground(back);
		}

		// apply for additions
		coloredControls = ctlsArray;
		for (Control ctl : ctlsArray) {
			ctl.setForeground(fore);
			ctl.setBackground(back);
		}

		// apply for all entry field
		parent.setBackground(back);

		// apply for tiny label situated above left
		if (hasMaster) {
			// fore is reused here as the label background.
			fore = hasFocus ? appUI.selectedPropBackground : appUI.propEditorBackground;
			definedButton.setLabelBackground(fore);

			if (masterLabel != null)
				masterLabel.setBackground(fore);
		}
	}

	// ---------------------------------------------------------

	protected ModifyListener getModifyListener() {
		// Created once and shared, so every field gets the same listener instance.
		if (modifyListener == null) {
			modifyListener = ev -> {
				if (!suppressEvents) {
					hasBeenModified = true;
					checkInput(false);
				}
			};
		}

		return modifyListener;
	}

	protected SelectionListener getSelectionListener() {
		if (selectionListener == null) {
			selectionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent ev) {
					if (!suppressEvents) {
						hasBeenModified = true;
						checkInput(false);
					}
				}
			};
		}

		return selectionListener;
	}

	public boolean canProcessEvents() {
		return !propController.hasEventProcessing();
	}

	public void beginProcessEvent() {
		propController.beginOurEvent();
	}

	public void endProcessEvent() {
		propController.endOurEvent();
	}

	/**
	 * force is true on focus loss. Example: empty input with the default doUndefineIfEmpty gives a
	 * null value, so the field is cleared and the property undefined. Input that getValue rejects
	 * goes to the catch block and is shown with severity 2.
	 */
	protected void checkInput(boolean force) {
		// Returns while any bracketed event runs, including this editor's own writes to the field.
		if (propController.hasEventProcessing())
			return;

		String input = getCurrentInput();
		if (input == null)
			return;

		// the multiple-value warning text is not validated
		if (input.equals(multipleValueWarningInput)) {
			return;
		}

		propController.beginOurEvent();
		try {
			PROP_VALUE value = null;
			if (!input.isEmpty() || !doUndefineIfEmpty(force))
				value = validate(input, force);

			// reformat the input from the value when forced
			if (force)
				setInputValue(value);

			if (value == null) {
				propController.undefineProperty();
				onUndefined();
				definedButton.setUndefined(propController.getSeverity());
			} else {
				propController.assignValue(value);
				int severity = propController.getSeverity();
				definedButton.setDefined(severity);
				setColors();

				if (severity == 0)
					setToolTipText(null);
			}
		} catch (Exception ex) {
			// store error to prop
			String txt = ex.getMessage();
			definedButton.setDefinedError();

			if (txt == null)
				txt = "Value error";

			propController.assignError(input, txt);
			onError(input, txt, 2, false, false);
		}
		propController.endOurEvent();
	}

	public PROP_VALUE getCurrentValue() {
		return propController.getCurrentValue();
	}

	public HashSet<PROP_VALUE> getCurrentValues() {
		return propController.getCurrentValues();
	}

	// ---------------------------------------------------------
	// errors
	// ---------------------------------------------------------

	public void setCurrentValue(PROP_VALUE value) {
		propController.assignValue(value);
		updateTooltip();
	}

	/**
	 * A validator message becomes the exception message, which checkInput shows as the error.
	 */
	protected PROP_VALUE validate(String input, boolean force) throws Exception {
		PROP_VALUE value;
		if (validator == null)
			value = getValue(input);
		else {
			String error;
			error = validator.validate(controller, info, propController.getParents(), input,
					options);
			if (error != null)
				throw new Exception(error);

			value = getValue(input);
		}
		return value;
	}

	/**
	 * 
	 * @param force
	 *            an unused param
	 * @return true if empty input undefines the property
	 */
	protected boolean doUndefineIfEmpty(boolean force) {
		// override if empty is special
		return true;
	}

	/**
	 * Redraw for a new value updated from an external source.
	 */
	@Override
	public void onUpdate(PROP_VALUE value) {
		// The multiple-value marker is cleared because a real value now arrived.
		propController.beginOurEvent();
		multipleValueWarningInput = null; // reset the error because the value is fine now

		int severity = propController.getSeverity();
		definedButton.setDefined(severity);

		updateTooltip();
		setInputValueFromProp(value);
		propController.endOurEvent();
		setColors();
	}

	/**
	 * Called when an error is set to an entry field.
	 */
	@Override
	public void onError(String input, String message, int severity, boolean ignoreMultiPropValues,
			boolean resetInput) {
		// Stored so updateTooltip can show the message again while severity is non-zero.
		toolTipText = message;

		propController.beginOurEvent();
		multipleValueWarningInput = ignoreMultiPropValues ? input : null;

		// resetInput chooses undefined or defined, with the severity mapped by the controller; the
		// failing input stays visible.
		if (resetInput)
			definedButton.setUndefined(propController.getSeverity(severity));
		else
			definedButton.setDefined(propController.getSeverity(severity));
		setInput(input);
		propController.endOurEvent();

		setColors();
		setToolTipText(message);
	}

	@Override
	public void onUndefined() {
		propController.beginOurEvent();
		multipleValueWarningInput = null;
		int severity = propController.getSeverity();
		definedButton.setUndefined(severity);
		// Empties the field; the bracket keeps that from reaching checkInput.
		setInputValue(null); // empty internal entry field
		propController.endOurEvent();
		setColors();
		setToolTipText(null);
	}

	public int getSeverity() {
		return propController.getSeverity();
	}

	// ---------------------------------------------------------

	@Override
	public void onReadOnly(boolean set) {
		setEditable(!set);
	}

	@Override
	public void initialize(PROP prop) throws PropException {
	}

	/**
	 * Options are "key=value" strings; the first match wins. Example: {"max=10"} gives "10" for
	 * "max"; null when absent or options is null.
	 */
	public String getOption(final String option) {
		String val = null;
		if (options != null) {
			String prefix = option + "=";
			for (String item : options)
				if (item.startsWith(prefix)) {
					val = item.substring(prefix.length());
					break;
				}
		}

		return val;
	}

	/**
	 * Must create the field controls, e.g. through createText or createCCombo; runs with events
	 * suppressed.
	 */
	protected abstract void create();

	protected abstract String getToolTipText();

	@Override
	public abstract PROP_VALUE getDefaultValue();

	/**
	 * Parses the input; an exception marks the field as an error and its message is shown.
	 */
	protected abstract PROP_VALUE getValue(String input) throws Exception;

	@Override
	public abstract String formatValue(PROP_VALUE value);
}
