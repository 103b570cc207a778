/*
 * Edits a KString property through a text field with an icon label beside it, whose menu offers
 * the rich or raw text dialogs, tag processing, HTML/plain conversion, text externalizing and
 * jumping to a referenced property. create builds the widgets and a menu whose items depend on the
 * first option ("plain" or "pureHTML"), on whether the rich dialog is enabled and on whether a
 * text table is found among the parents. The fields html, usesTagProcessing and lastSource mirror
 * the current value. setInputValue, onUpdate, onUndefined, onError, the dialogs and the menu
 * actions update them, and each ends in updateStates, which re-syncs the menu items and the icon.
 * Caret and focus events re-run checkGoto so the goto item follows the tag under the caret.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.RawTextEditorDialog;
import com.zaltenex.prop.editor.dialog.RichTextEditorDialog;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.widget.IZ_Label;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.ITextExternalizableProp;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringTag;
import com.galvedor.text.PlainKString;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class KStringPropEditor extends BaseEditor<KStringProp, KString> {

	protected IzToolTip tip;
	private KStringInfoProviderAdapter infoAdapter;

	IZ_Label label;
	/**
	 * Set by the label's enter and exit events; updateStates uses it to pick the hover variant of
	 * the icon.
	 */
	private boolean mouseOver;

	/**
	 * True when the current value is HTML; it picks the parse type in getValue, the convert
	 * direction, the icon and whether the rich text item is enabled.
	 */
	private boolean html;

	/**
	 * With plain mode, values are parsed as PlainKString, the default is KString.EMPTY, and
	 * neither the rich text nor the convert item is created.
	 */
	private boolean plainMode;
	/**
	 * Only suppresses the convert item; parsing is otherwise the same as the normal mode.
	 */
	private boolean pureHtmlMode;

	/**
	 * Passed to every parse of the field text; updateStates shows it as the check state of the tag
	 * processing item.
	 */
	protected boolean usesTagProcessing;

	protected IzMenuItem miTagProcessing;
	protected IzMenuItem miConvert;
	protected IzMenuItem miRichText;
	protected IzMenuItem miRawText;
	protected IzMenuItem miExternalize;
	protected IzMenuItem miGoto;

	private Image richTextDisabledImage;

	/**
	 * Found only when there is exactly one parent; the externalize item exists only when this is
	 * non-null.
	 */
	private EditorTextTable textTable;

	@Override
	protected void create() {
		infoAdapter = editor.getKStringInfoProviderAdapter();
		// Only the first option is examined, compared case-insensitively; any other value leaves
		// both modes false.
		if (options != null && options.length > 0) {
			String option = options[0];
			plainMode = option.equalsIgnoreCase("plain");
			pureHtmlMode = option.equalsIgnoreCase("pureHTML");
		}
		createGridLayout(2, 0);

		richTextDisabledImage = appUI.getImage("rich_text_disabled.gif");

		GridData data;
		data = new GridData(SWT.FILL, SWT.FILL, false, true);
		// The icon cell is square, one property row high in both directions.
		data.heightHint = data.widthHint = appUI.cyProperty();
		label = new IZ_Label(parent, SWT.NONE);
		label.setToolTipText("Click for context menu or double-click to show the text editor");
		label.setAlignment(SWT.CENTER);
		label.setBackground(appUI.propEditorIconBackground);
		label.setLayoutData(data);
		label.addMouseListener(new KStringPropEditorClosure(this));
		label.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				mouseOver = true;
				updateStates();
			}

			@Override
			public void mouseExit(MouseEvent e) {
				mouseOver = false;
				updateStates();
			}
		});
		menu = new IzMenu(label);
		menu.setMenu(label, true).omitDisabled();

		// Only records whether the rich text item was added, which changes the raw item's label
		// from "text editor" to "raw text editor".
		int preferredMiType = 0;

		if (!plainMode && RichTextEditorDialog.isEnabled()) {
			preferredMiType = 1;
			miRichText = new IzMenuItem(menu, "Show &rich text editor...", appUI.imageRichText,
					e -> showDialogBox(true));
		}

		String rawText = preferredMiType != 0 ? "Show ra&w text editor..." : "Show te&xt editor...";
		miRawText = new IzMenuItem(menu, rawText, appUI.imageRawText, e -> showDialogBox(false));

		menu.addSeparator();
		miTagProcessing = new IzMenuItem(menu, SWT.CHECK, "&Use tag processing", appUI.imageTagProcessing,
				e -> toggleTagProcessing());

		if (!plainMode && !pureHtmlMode) {
			menu.addSeparator();
			miConvert = new IzMenuItem(menu, "(convert)", appUI.imageConvert, e -> convertText());
		}

		// check the owning panel
		PropCnr[] cnrs = propController.getParents();
		// With several parents (a multi-selection) no text table is looked up, so there is no
		// externalize item.
		if (cnrs.length == 1) {
			// just one parent, presume it is enough
			for (PropCnr cnr = cnrs[0]; cnr != null; cnr = cnr.getParent()) {
				if (cnr instanceof UIComp) {
					UIComp uiComp = (UIComp) cnr;
					UIPanelBase uiPanel = uiComp.getUIPanel();
					if (uiPanel != null) {
						textTable = (EditorTextTable) uiPanel.getDefaultTextTable();
						if (textTable != null) {
							break;
						}
					}
					// When the component's panel gave no table, the component itself may be a
					// panel or context menu, and its own default table is taken even if null.
					if (cnr instanceof UIPanelBase) {
						UIPanelBase panelBase = (UIPanelBase) cnr;
						textTable = (EditorTextTable) panelBase.getDefaultTextTable();
						break;
					} else if (cnr instanceof UIContextMenu) {
						UIContextMenu uiContext = (UIContextMenu) cnr;
						textTable = (EditorTextTable) uiContext.getDefaultTextTable();
						break;
					}
				} else if (cnr.isPropFile() || cnr.isPropFolder()) {
					break;
				}
			}
			if (textTable != null) {
				menu.addSeparator();
				miExternalize = new IzMenuItem(menu, "&Externalize text", appUI.getImage("externalize_texts.gif"),
						e -> externalizeText());
			}
		}

		createTextAndTTCursorChange();

		menu.addSeparator();
		miGoto = new IzMenuItem(menu, SWT.PUSH, "(goto)", appUI.imageShowInEditor, e -> gotoReference());
	}

	protected void createTextAndTTCursorChange() {
		createText();
		tip = new IzToolTip(text);

		// keep the goto menu item in step with the caret position
		text.addListener(SWT.FocusIn, caretListener);
		text.addListener(SWT.MouseDown, caretListener);
		text.addListener(SWT.MouseUp, caretListener);
		text.addListener(SWT.KeyDown, caretListener);
		text.addListener(SWT.KeyUp, caretListener);
	}

	protected int getCaretPosition() {
		return text.getCaretPosition();
	}

	/**
	 * Each focus, mouse or key event re-resolves the tag under the caret, since a click or key may
	 * move the caret onto or off a reference.
	 */
	protected final Listener caretListener = event -> checkGoto();

	@Override
	public void onF4List() {
		showDialogBox(false);
	}

	@Override
	protected String getToolTipText() {
		return null;
	}

	@Override
	protected void setToolTipText(String string) {
		if (string != null) {
			// An explicit message is shown as tip type 1 when the severity is 2, else as type 0.
			tip.setText(string, getSeverity() == 2 ? 1 : 0);
		} else {
			// With no explicit message the tip is built from the value: for HTML the rendered
			// text, followed after an <hr> by the raw editor form when the two differ, as tip type
			// 2.
			int tipType = 0;

			String tooltip = "";
			KString value = getCurrentValue();
			if (value != null) {
				infoAdapter.resetFontFace();
				if (value.isHTML()) {
					tooltip = value.getHTMLString(infoAdapter);
					String rawvalue = value.getRawHTMLStringForEditor(infoAdapter);
					if (!tooltip.equals(rawvalue)) {
						tooltip = tooltip + "<hr>" + rawvalue;
					}
					tipType = 2;
				} else {
					tooltip = value.getPLAINString(infoAdapter);
					if (value.hasReferenceTags()) {
						String rawvalue = value.getPLAINString(infoAdapter);
						if (!tooltip.equals(rawvalue)) {
							tooltip = HTMLUtilities.escapeTagValueString(rawvalue) + "<hr>"
									+ HTMLUtilities.escapeTagValueString(tooltip);
							tipType = 2;
						}
					}
				}
			}
			// An empty rendering or a missing value falls back to a short type label, for example
			// "HTML text with dynamic tags".
			if (tooltip.isEmpty()) {
				KString val = value != null ? value : getDefaultValue();
				tooltip = val.isHTML() ? "HTML text" : "Plain text";
				if (val.usesTagProcessing()) {
					tooltip += " with dynamic tags";
				}
				tipType = 0;
			}
			tip.setText(tooltip, tipType, infoAdapter);
		}
	}

	@Override
	public KString getDefaultValue() {
		return plainMode ? KString.EMPTY : KString.DEFAULT;
	}

	@Override
	protected boolean doUndefineIfEmpty(boolean force) {
		if (!force) {
			return false;
		}
		// With force, the property is undefined when it was edited and had been defined at focus
		// gain, or left untouched and undefined then; for example edited=true and defined=false
		// gives false.
		return hasBeenModified && wasDefinedAtFocusGained || !hasBeenModified && !wasDefinedAtFocusGained;
	}

	/**
	 * Last formatted source the editor has seen; usesTagProcessing is re-read from a value only
	 * when its source differs, so a flag the user toggled survives refreshes of the same text.
	 */
	private String lastSource;

	@Override
	protected KString getValue(String string) throws KStringException {
		lastSource = string;
		// The tag flag comes from the editor state, not from the text, so the same input parses
		// differently depending on the check item.
		KString kstring = plainMode ? new PlainKString(string, usesTagProcessing)
				: new KString(html ? KString.Type.HTML : KString.Type.PLAIN, string, usesTagProcessing);
		setToolTipText(null);
		return kstring;
	}

	@Override
	public String formatValue(KString val) {
		String source = val.getSource();
		// Values without a stored source are shown in their raw string form.
		if (source == null) {
			source = val.getRawString();
		}
		if (val.isHTML()) {
			// The parsed HTML holds non-breaking spaces as U+00A0; they are written back as &nbsp;
			// so the field shows the entity.
			source = source.replace("\u00A0", "&nbsp;");
		}
		return source;
	}

	@Override
	protected void setInputValue(KString value) {
		super.setInputValue(value);

		if (value == null) {
			value = getDefaultValue();
		}
		html = value.isHTML();
		String current = formatValue(value);
		// Same source as before keeps the current tag flag; a new source adopts the value's own
		// flag.
		if (!current.equals(lastSource)) {
			lastSource = current;
			usesTagProcessing = value.usesTagProcessing();
		}
		if (miConvert != null) {
			miConvert.setText(html ? "Convert to plain text" : "Convert to HTML text");
			miConvert.setEnabled(true);
		}
		updateStates();
	}

	private void toggleTagProcessing() {
		// This runs from the check item's selection event, after the item has toggled, so its
		// selection is the new state. The value is reparsed from its formatted source with the flipped flag.
		boolean newTags = miTagProcessing.getSelection();
		try {
			KString val = getCurrentValue();
			if (val != null) {
				String source = formatValue(val);
				lastSource = source;
				KString nval = plainMode ? new PlainKString(source, newTags)
						: new KString(val.getType(), source, newTags);
				usesTagProcessing = newTags;
				// The new value is stored first, then setInputValue refreshes the field and html
				// from it.
				setCurrentValue(nval);
				setInputValue(nval);
			}
		} catch (KStringException e) {
			Activator.openError(label.getShell(), "Conversion error", newTags
					? "Failed to convert text to use tag processing: " + e.getMessage()
					: "Failed to convert text to not using tag process: " + e.getMessage());
		}
		updateStates();
	}

	private void convertText() {
		KString oldValue = getCurrentValue();
		if (oldValue != null) {
			Shell shell = label.getShell();
			KString newValue;
			if (html) {
				// HTML to plain: the plain rendering is reparsed as PLAIN, and the user is asked
				// to confirm only when that reparse does not give back the same plain text.
				String plain = oldValue.getPLAINString(null);
				try {
					newValue = new KString(KString.Type.PLAIN, plain, oldValue.usesTagProcessing());
				} catch (KStringException e) {
					Activator.openError(shell, "Conversion error", "Failed converting HTML text to plain text.", e);
					return;
				}
				String newPlain = newValue.getPLAINString(null);
				if (!newPlain.equals(plain)) {
					if (Activator.messageBox(shell, "Text conversion from HTML to plain text",
							"You will lose formatting and style information if you convert the HTML text into plain text.\n"
									+ "\n" + "Do you wish to proceed?",
							SWT.YES | SWT.NO) != SWT.YES) {
						return;
					}
				}
			} else {
				try {
					// Plain to HTML keeps the tag flag and uses the value's HTML rendering as the
					// new source.
					newValue = new KString(KString.Type.HTML, oldValue.getHTMLString(null),
							oldValue.usesTagProcessing());
				} catch (KStringException e) {
					Activator.openError(shell, "Conversion error", "Failed converting plain text to HTML text.", e);
					return;
				}
			}
			setCurrentValue(newValue);
			setInputValue(newValue);
			updateStates();
		}
	}

	protected IzMenu menu;

	protected void showDialogBox(boolean richEdit) {
		if (isPropReadOnly()) {
			return;
		}

		KString value = getCurrentValue();
		if (value == null) {
			value = getDefaultValue();
		}
		IVSParticipant component = null;
		// Finds the nearest IVSParticipant above the first parent; its default text table is
		// passed on only when it is also a UIPanelBase.
		for (PropCnr cnr = propController.getParents()[0]; cnr != null; cnr = cnr.getParent()) {
			if (cnr instanceof IVSParticipant) {
				component = (IVSParticipant) cnr;
				break;
			}
		}
		EditorTextTable textTable2 = component instanceof UIPanelBase
				? (EditorTextTable) ((UIPanelBase) component).getDefaultTextTable()
				: null;
		ModuleModel mmodel = editor.getController().getModuleModel();
		Shell shell = label.getShell();

		// The rich dialog is used only when asked for, the value is HTML and the dialog is
		// enabled; otherwise the raw dialog gets the plain mode, component and table too. A null
		// result leaves the value untouched.
		KString nvalue = richEdit && html && RichTextEditorDialog.isEnabled()
				? new RichTextEditorDialog(shell, mmodel, value, usesTagProcessing).open()
				: new RawTextEditorDialog(shell, mmodel, value, usesTagProcessing, plainMode, component,
						textTable2).open();
		if (nvalue != null) {
			setCurrentValue(nvalue);
			// Clearing lastSource makes refreshFromValue take the tag flag from the dialog's
			// result.
			lastSource = null;
			refreshFromValue(nvalue);
		}
	}

	@Override
	public void onUpdate(KString newValue) {
		super.onUpdate(newValue);
		refreshFromValue(newValue);
	}

	private void refreshFromValue(KString value) {
		html = value.isHTML();
		String source = formatValue(value);
		if (!source.equals(lastSource)) {
			usesTagProcessing = value.usesTagProcessing();
			lastSource = source;
		}
		if (miConvert != null) {
			miConvert.setText(html ? "Convert to plain text" : "Convert to HTML text");
			miConvert.setEnabled(true);
		}
		updateStates();
	}

	@Override
	public void onUndefined() {
		// Cleared so that the next value set re-reads its tag flag instead of keeping this one.
		lastSource = null;
		super.onUndefined();
		KString edefault = getDefaultValue();
		html = edefault.isHTML();
		usesTagProcessing = edefault.usesTagProcessing();
		if (miConvert != null) {
			miConvert.setText("(Cannot convert text)");
			miConvert.setEnabled(false);
		}
		updateStates();
	}

	@Override
	public void onError(String input, String message, int severity, boolean ignoreMultiPropValues, boolean resetInput) {
		super.onError(input, message, severity, ignoreMultiPropValues, resetInput);

		if (miConvert != null) {
			miConvert.setText("(Cannot convert text)");
			miConvert.setEnabled(false);
		}
		KString value = getCurrentValue();
		// The menu is available only when there is a single current value.
		menu.setEnabled(value != null);
		if (value == null) {
			lastSource = input;
			// Without a single value, the flags come from the first non-null of the current
			// values; a value that differs in type or tag flag, or no non-null value at all, falls
			// back to the defaults.
			Iterable<KString> values = getCurrentValues();
			boolean first = true;
			boolean failed = true;
			for (KString val : values) {
				if (val == null) {
					continue;
				}
				if (first) {
					failed = false;
					first = false;
					html = val.isHTML();
					usesTagProcessing = val.usesTagProcessing();
				} else {
					if (html != val.isHTML() || usesTagProcessing != val.usesTagProcessing()) {
						failed = true;
						break;
					}
				}
			}
			if (failed) {
				KString edefault = getDefaultValue();
				html = edefault.isHTML();
				usesTagProcessing = edefault.usesTagProcessing();
			}
		} else {
			html = value.isHTML();
			// This is a null-safe comparison of input against lastSource.
			if (input != null ? !input.equals(lastSource) : lastSource != null) {
				lastSource = input;
				usesTagProcessing = value.usesTagProcessing();
			}
		}
		updateStates();
	}

	protected void updateStates() {
		miTagProcessing.setSelection(usesTagProcessing);
		if (html) {
			KString value = getCurrentValue();
			if (value == null) {
				value = getDefaultValue();
			}
			// An HTML value with reference tags cannot have tag processing switched.
			miTagProcessing.setEnabled(!value.hasReferenceTags());
		} else {
			miTagProcessing.setEnabled(true);
		}
		// Eight icons: HTML or text, with or without tags, normal or hover.
		Image image = html ? (usesTagProcessing ? mouseOver ? appUI.imageHTMLTagHover : appUI.imageHTMLTag
				: mouseOver ? appUI.imageHTMLHover : appUI.imageHTML)
				: (usesTagProcessing ? mouseOver ? appUI.imageTextTagHover : appUI.imageTextTag
						: mouseOver ? appUI.imageTextHover : appUI.imageText);
		label.setImage(image);

		if (miRichText != null) {
			miRichText.setEnabled(html);
			miRichText.setImage(html ? appUI.imageRichText : richTextDisabledImage);
		}

		if (miExternalize != null) {
			GProp<?>[] props = propController.getCurrentProperties();
			// Externalizing is offered only for a single selected property.
			GProp<?> prop = props.length == 1 ? props[0] : null;
			if (prop instanceof ITextExternalizableProp) {
				boolean enabled = false;
				ITextExternalizableProp externalizeProp = (ITextExternalizableProp) prop;
				if (textTable != null) {
					ArrayList<ITextExternalizableProp> externProps = new ArrayList<>();
					externProps.add(externalizeProp);
					// A dry run with false and no operation; a result of 1 means this property can
					// be externalized.
					if (textTable.externalizeTexts(false, externProps, null) == 1) {
						enabled = true;
					}
				}
				miExternalize.setEnabled(enabled);
			}
		}
		checkGoto();
	}

	private void externalizeText() {

		GProp<?> prop = null;
		GProp<?>[] props = propController.getCurrentProperties();
		if (props.length == 1) {
			prop = props[0];
			if (prop instanceof ITextExternalizableProp) {
				ITextExternalizableProp externalizeProp = (ITextExternalizableProp) prop;
				ArrayList<ITextExternalizableProp> externProps = new ArrayList<>();
				externProps.add(externalizeProp);
				// The operation collects the changes made by the table and is then executed
				// through PropHelper with the controller's undo/redo.
				ComplexOperation dualOperation = new ComplexOperation("Externalize text", null,
						controller.getUndoRedo());
				textTable.externalizeTexts(true, externProps, dualOperation);
				PropHelper.executeOperation(parent.getShell(), dualOperation);
			}
		}
	}

	private GProp<?> findReferencedProp() {
		String ref = null;

		KString value = getCurrentValue();
		if (value != null) {
			KStringTag tag = value.getTag(getCaretPosition(), true);
			if (tag != null && (ref = tag.getReference()) != null) {
				// The reference is resolved against the first parent only.
				return propController.getParents()[0].getPropFromReference(ref);
			}
		}
		return null;
	}

	protected void checkGoto() {
		GProp<?> prop = findReferencedProp();
		String name = prop != null ? prop.getReferencePropName() : null;
		// Calling doOpenAndFocus with false only tests whether the property can be opened;
		// gotoReference passes true to open it.
		miGoto.setEnabled(PropHelper.doOpenAndFocus(false, prop, -1));
		miGoto.setText(name != null ? "&Show in editor (" + name + ")" : "&Show in editor");
	}

	@Override
	protected void onDoubleClick(Event e) {
		// Clearing doit stops the field's default double-click handling; the double-click goes to
		// the reference when there is one, otherwise to the raw dialog.
		e.doit = false;
		if (miGoto.isEnabled()) {
			gotoReference();
		} else {
			showDialogBox(false);
		}
	}

	private void gotoReference() {
		GProp<?> prop = findReferencedProp();
		if (prop != null) {
			PropHelper.doOpenAndFocus(true, prop, -1);
		}
	}

	private abstract class PendingAction implements Runnable {
		boolean active;
	}
}
