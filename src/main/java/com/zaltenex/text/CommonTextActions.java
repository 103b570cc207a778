/*
 * Drives the text-entry actions shared by a styled rich-text editor and a table cell's Text
 * editor: a rich text dialog, image, hyperlink, text-table and VirtualSpace tags, and switching an
 * entry between plain and HTML with or without tag processing. One control is attached through
 * assignTextControl, and its caret, mouse and key events update caretPosition and call
 * updateStates. updateStates sets each action's enabled state by calling the handle methods with
 * apply false. Running an action calls the same method with apply true, which opens a dialog and
 * writes the result as editor text or as an undoable ComplexOperation on the KStringProp.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.PartAction;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.ImageReferencePropEditor;
import com.zaltenex.prop.editor.dialog.HyperlinkDialog;
import com.zaltenex.prop.editor.dialog.ImageDefinitionFilter;
import com.zaltenex.prop.editor.dialog.InsertTextIDDialog;
import com.zaltenex.prop.editor.dialog.InsertTextVSDialog;
import com.zaltenex.prop.editor.dialog.RichTextEditorDialog;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.VSHelper;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.vs.IVSAccessor;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.IKStringHTMLHyperlink;
import com.galvedor.text.IKStringTextTag;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringHTMLImageTag;
import com.galvedor.text.KStringTag;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Registered as a CaretListener only on the styled text; for the plain Text widget,
 * caretUpdateListener instead polls the caret position on mouse, key and focus events.
 */
public class CommonTextActions implements CaretListener {

	private final Shell shell;
	private final ModuleModel module;
	/**
	 * May be null, in which case the actions take undoRedo as their source and replaceEditorText
	 * leaves a Text cell unchanged.
	 */
	private final TextTableEditor textTableEditor;
	private final IVSAccessor virtualSpaceAccessor;
	private final EditorTextTable textTable;
	private final IPropUndoRedo undoRedo;

	public final PartAction showRichText;
	public final PartAction insertImage;
	public final PartAction insertHyperlink;
	public final PartAction insertTextIDTag;
	public final PartAction insertTextVSTag;
	public final PartAction entryText;
	public final PartAction entryTextTag;
	public final PartAction entryHTML;
	public final PartAction entryHTMLTag;

	private KStringStyledText styledText;
	private Text textControl;
	/**
	 * Cell handed to textTableEditor.editCell before the Text control's content is replaced.
	 */
	private ViewerCell viewerCell;
	private KStringProp kStringProp;

	/**
	 * Last known caret offset; caretUpdateListener compares against it so updateStates runs only
	 * when the caret really moved.
	 */
	private int caretPosition;
	private boolean tagFound;
	/**
	 * Set by a double-click, cleared by every mouse-down and consumed by the next mouse-up.
	 */
	private boolean doubleClicked;
	private final Listener mouseUpListener;

	/**
	 * Tri-state: null means not yet known, and updateStates then takes it from the KString; once
	 * set, it overrides the KString's own flag in getCurrentNonErroredKString and is forced onto
	 * the styled text.
	 */
	private Boolean tagProcessing;

	public CommonTextActions(Shell shell, ModuleModel module, TextTableEditor textTableEditor, IVSAccessor virtualSpaceAccessor, EditorTextTable textTable, IPropUndoRedo undoRedo, Boolean tagProcessing) {
		this.shell = shell;
		this.module = module;
		this.textTableEditor = textTableEditor;
		this.virtualSpaceAccessor = virtualSpaceAccessor;
		this.textTable = textTable;
		this.undoRedo = undoRedo;
		this.tagProcessing = tagProcessing;

		ImageRegistry imageReg = ImageRegistry.getInstance();
		// The table editor is preferred as the actions' undo/redo source when one is present.
		IPropUndoRedo actionSource = (textTableEditor != null ? textTableEditor : undoRedo);
		showRichText = new PartAction(actionSource, "Show &rich text editor...", "Shows the rich text editor for HTML text input", imageReg.get("rich_text.gif"), imageReg.get("rich_text_disabled.gif")) //$NON-NLS-1$
			.with(() -> openRichTextEditor(getCurrentNonErroredKString(), true));
		insertTextIDTag = new PartAction(actionSource, "Insert text ID tag...", "Inserts a tag with references to a text table", imageReg.get("insert_textid.png"), imageReg.get("insert_textid_disabled.png")) //$NON-NLS-1$
			.with(() -> handleTextTag(true, getCurrentNonErroredKString(), true));
		insertTextVSTag = new PartAction(actionSource, "Insert VirtualSpace Field tag...", "Inserts a tag with references to a VirtualSpace Field", imageReg.get("insert_textvs.png"), imageReg.get("insert_textvs_disabled.png")) //$NON-NLS-1$
			.with(() -> handleTextTag(false, getCurrentNonErroredKString(), true));
		insertHyperlink = new PartAction(actionSource, "Insert hyperlink...", "Inserts a hyperlink to an Action, UI component, resource or external site", imageReg.get("hyperlink.png"), imageReg.get("hyperlink_disabled.png")) //$NON-NLS-1$
			.with(() -> handleHyperlinkTag(getCurrentNonErroredKString(), true));
		insertImage = new PartAction(actionSource, "Insert image...", "Inserts an image from the Assets folder", imageReg.get("insert_image.png"), imageReg.get("insert_image_disabled.png"))
			.with(() -> handleImageTag(getCurrentNonErroredKString(), true));
		entryText = new PartAction(actionSource, "Plain text", "Sets the entry to plain text type", imageReg.get("text_text.gif"), 2)
			.with(() -> convertEntryType(false, false));
		entryTextTag = new PartAction(actionSource, "Plain text with tags", "Sets the entry to plain text type with tag processing", imageReg.get("text_text_tag.gif"), 2)
			.with(() -> convertEntryType(false, true));
		entryHTML = new PartAction(actionSource, "HTML text", "Sets the entry to HTML text type", imageReg.get("text_html.gif"), 2)
			.with(() -> convertEntryType(true, false));
		entryHTMLTag = new PartAction(actionSource, "HTML text with tags", "Sets the entry to HTML text type with tag processing", imageReg.get("text_html_tag.gif"), 2)
			.with(() -> convertEntryType(true, true));
		// Acts on mouse-up so the caret already sits at the click point; a styled text reports
		// that through caretMoved, while a Text cell is polled here first.
		mouseUpListener = (Event event) -> {
			if (textControl != null) {
				caretUpdateListener.handleEvent(event);
			}
			// After a double-click, the first enabled tag action is run in the order image,
			// hyperlink, text ID, VirtualSpace, and only if the caret is on a matching tag.
			if (doubleClicked) {
				doubleClicked = false;
				// tagFound is set as a side effect of the enable checks in updateStates, which the
				// caret update above triggers. It is reset there before each evaluation, so it
				// reflects the tag at the current caret.
				if (tagFound) {
					if (insertImage.isEnabled()) {
						insertImage.run();
						return;
					}
					if (insertHyperlink.isEnabled()) {
						insertHyperlink.run();
						return;
					}
					if (insertTextIDTag.isEnabled()) {
						insertTextIDTag.run();
						return;
					}
					if (insertTextVSTag.isEnabled()) {
						insertTextVSTag.run();
						return;
					}
				}
				// With only a Text cell attached, a double-click that hits no editable tag opens
				// the rich text editor, which does nothing unless the value is HTML.
				if (styledText == null) {
					openRichTextDialog();
				}
			}
		};
	}

	public void dispose() {
		showRichText.dispose();
		insertImage.dispose();
		insertHyperlink.dispose();
		insertTextIDTag.dispose();
		insertTextVSTag.dispose();
		entryText.dispose();
		entryTextTag.dispose();
		entryHTML.dispose();
		entryHTMLTag.dispose();
	}

	/**
	 * Passing null only clears the field; a non-null control gets the forced tag setting, all
	 * listeners, and its current caret offset as the starting position.
	 */
	public void assignTextControl(KStringStyledText styledText) {
		this.styledText = styledText;
		if (styledText != null) {
			styledText.tagsForced = tagProcessing;
			styledText.addCaretListener(this);
			caretPosition = styledText.getCaretOffset();
			styledText.addListener(SWT.MouseDown, mouseDownListener);
			styledText.addListener(SWT.MouseUp, mouseUpListener);
			styledText.addListener(SWT.MouseDoubleClick, doubleClickListener);
		}
	}

	/**
	 * Listeners move only when a different widget arrives, so repeated calls for the same cell
	 * don't register them twice; the caret is re-read and the states refreshed on every call, so
	 * textControl must not be null.
	 */
	public void assignTextControl(Text textControl, ViewerCell cell) {
		if (textControl != this.textControl) {
			Text oldText = this.textControl;
			if (oldText != null) {
				oldText.removeListener(SWT.MouseDown, mouseDownListener);
				oldText.removeListener(SWT.MouseUp, mouseUpListener);
				oldText.removeListener(SWT.MouseDoubleClick, doubleClickListener);
				// Caret changes in a Text come from keys, clicks, drags, scrolling and focus, so
				// each of these is polled.
				oldText.removeListener(SWT.MouseMove, caretUpdateListener);
				oldText.removeListener(SWT.MouseVerticalWheel, caretUpdateListener);
				oldText.removeListener(SWT.MouseHorizontalWheel, caretUpdateListener);
				oldText.removeListener(SWT.KeyDown, caretUpdateListener);
				oldText.removeListener(SWT.KeyUp, caretUpdateListener);
				oldText.removeListener(SWT.FocusIn, caretUpdateListener);
				oldText.removeListener(SWT.Dispose, disposeListener);
			}
			this.textControl = textControl;
			textControl.addListener(SWT.MouseDown, mouseDownListener);
			textControl.addListener(SWT.MouseUp, mouseUpListener);
			textControl.addListener(SWT.MouseDoubleClick, doubleClickListener);
			textControl.addListener(SWT.MouseMove, caretUpdateListener);
			textControl.addListener(SWT.MouseVerticalWheel, caretUpdateListener);
			textControl.addListener(SWT.MouseHorizontalWheel, caretUpdateListener);
			textControl.addListener(SWT.KeyDown, caretUpdateListener);
			textControl.addListener(SWT.KeyUp, caretUpdateListener);
			textControl.addListener(SWT.FocusIn, caretUpdateListener);
			// Clearing textControl on dispose keeps later reads in getCurrentNonErroredKString and
			// the mouse listeners off a dead widget.
			textControl.addListener(SWT.Dispose, disposeListener);
		}
		caretPosition = textControl.getCaretPosition();
		// Re-evaluates with the prop already held and without rechecking its tag mode.
		updateStates(kStringProp, false);
		this.viewerCell = cell;
	}

	/**
	 * Reads textControl directly; it is registered only on that widget and is called from the
	 * mouse listeners after their null check.
	 */
	private final Listener caretUpdateListener = (Event event) -> {
		int newCaretPos = textControl.getCaretPosition();
		if (newCaretPos != caretPosition) {
			caretPosition = newCaretPos;
			updateStates(kStringProp, false);
		}
	};

	/**
	 * Clearing here means a double-click flag is consumed only by a mouse-up that follows it with
	 * no further press in between.
	 */
	private Listener mouseDownListener = (Event event) -> {
		if (textControl != null) {
			caretUpdateListener.handleEvent(event);
		}
		doubleClicked = false;
	};
	private Listener doubleClickListener = (Event event) -> doubleClicked = true;
	private Listener disposeListener = (Event event) -> textControl = null;

	/**
	 * Returns null when there is no prop or the prop holds an error. While a Text cell is shown,
	 * its live text is parsed again with the stored type and tag mode, so tag positions match the
	 * caret in the text being typed; a parse failure also gives null, which disables the tag
	 * actions.
	 */
	public KString getCurrentNonErroredKString() {
		KString kString = (kStringProp != null && !kStringProp.hasPropError() ? kStringProp.getKString() : null);
		if (kString != null && textControl != null && !textControl.isDisposed() && textControl.isVisible()) {
			try {
				boolean tagging = (tagProcessing != null ? tagProcessing : kString.usesTagProcessing());
				kString = new KString(kString.getType(), textControl.getText(), tagging);
			} catch (KStringException ex1) {
				kString = null;
			}
		}
		return kString;
	}

	/**
	 * tagProcessing is taken from the prop's KString when still unset, or when a recheck is asked
	 * for and a different prop arrives; a prop without a KString gives false. tagFound is reset
	 * before the handle methods run, because they set it.
	 */
	public void updateStates(KStringProp kStringProp, boolean recheckTagging) {
		if (kStringProp != null && (tagProcessing == null || (recheckTagging && kStringProp != this.kStringProp))) {
			KString kString = kStringProp.getKString();
			tagProcessing = (kString != null && kString.usesTagProcessing());
		}
		this.kStringProp = kStringProp;
		updateEntryAction(false, false, entryText);
		updateEntryAction(false, true, entryTextTag);
		updateEntryAction(true, false, entryHTML);
		updateEntryAction(true, true, entryHTMLTag);
		KString kString = getCurrentNonErroredKString();
		tagFound = false;
		showRichText.setEnabled(openRichTextEditor(kString, false));
		insertImage.setEnabled(handleImageTag(kString, false));
		insertHyperlink.setEnabled(handleHyperlinkTag(kString, false));
		insertTextIDTag.setEnabled(handleTextTag(true, kString, false));
		insertTextVSTag.setEnabled(handleTextTag(false, kString, false));
	}

	/**
	 * Status -1 (no prop) disables the action, 0 enables it unchecked, and 1 enables and checks
	 * it, so only the action matching both the current type and tag mode is shown as checked.
	 */
	private void updateEntryAction(boolean html, boolean tagged, PartAction entryAction) {
		int status = checkEntryType(false, html, tagged);
		entryAction.setEnabled(status >= 0);
		entryAction.setChecked(status > 0);
	}

	private void convertEntryType(boolean html, boolean tagged) {
		checkEntryType(true, html, tagged);
	}

	/**
	 * Without convert this only reports a status. With the same HTML kind, or no KString, only the
	 * tag mode changes, and the result is 1 when tagged equals tagProcessing. A different kind
	 * converts the value and always returns 0.
	 */
	private int checkEntryType(boolean convert, boolean html, boolean tagged) {
		if (kStringProp == null) {
			return -1;
		}
		KString kString = kStringProp.getKString();
		// Evaluates as (kString present and of the same kind) or kString absent, because && binds
		// tighter than ||.
		if (kString != null && kString.isHTML() == html || kString == null) {
			if (convert) {
				tagProcessing = tagged;
				if (styledText != null) {
					styledText.tagsForced = tagProcessing;
				}
				if (kString != null) {
					try {
						IPropErrorItem error = null;
						String sugValue = null;
						// A value error's raw input is preferred to the stored value, so text that
						// was typed but failed to parse is carried into the conversion.
						error = kStringProp.getPropError(null);
						if (error instanceof PropErrorItemValue) {
							sugValue = ((PropErrorItemValue) error).getInput();
						} else {
							sugValue = kString.getRawString();
						}
						// Braces are escaped only for plain text whose tag mode changes; for
						// example "Cost {5}" becomes "Cost {{5}" when tags are turned on, and "{{"
						// turns back into "{" when they are turned off.
						if (!kString.isHTML() && kString.usesTagProcessing() != tagged) {
							if (tagged) { // escape brackets
								sugValue = sugValue.replace("{", "{{");
							} else { // unescape brackets
								sugValue = sugValue.replace("{{", "{");
							}
						}
						KString newKString = new KString(kString.isHTML() ? KString.Type.HTML : KString.Type.PLAIN, sugValue, tagged);
						ComplexOperation cop = new ComplexOperation("Convert value", null, undoRedo);
						// The rebuilt value parsed, so any pending value error is dropped in the
						// same undoable operation.
						if (error != null) {
							cop.removePropError((GProp) kStringProp, null);
						}
						cop.setPropValue((GProp) kStringProp, newKString);
						PropHelper.executeOperation(shell, cop);
					} catch (KStringException ex1) {
						Activator.messageBox(shell, "KString type conversion error", "Failed conversion of KString: " + ex1.getMessage(), SWT.ICON_ERROR | SWT.OK); //$NON-NLS-1$ $NON-NLS-2$ 
					}
					// Refreshes the actions after the change; on a parse failure the value is left
					// as it was and only the message box is shown.
					updateStates(kStringProp, false);
				}
			}
			return (Boolean.valueOf(tagged).equals(tagProcessing) ? 1 : 0);
		}
		// Kind change: the source text comes from the error input if there is one, otherwise from
		// the plain rendering or the raw HTML of the current value.
		if (convert) {
			KString newKString = null;
			String fail = null;
			String sugValue = null;
			IPropErrorItem error = kStringProp.getPropError(null);
			if (error instanceof PropErrorItemValue) {
				sugValue = ((PropErrorItemValue) error).getInput();
				try {
					newKString = new KString(html ? KString.Type.HTML : KString.Type.PLAIN, sugValue, tagged);
				} catch (KStringException ex2) {
					fail = ex2.getMessage();
				}
			} else if (!html) {
				// The plain rendering is parsed in the new tag mode; if its plain output differs
				// from the input, the user is asked first, and declining returns 0 with nothing
				// changed.
				sugValue = kString.getPLAINString(null);
				try {
					newKString = new KString(KString.Type.PLAIN, sugValue, tagged);
					if (!newKString.getPLAINString(null).equals(sugValue)) {
						int choice = Activator.messageBox(shell, "Text conversion from HTML to plain text", "You will lose formatting and style information if you convert the HTML text into plain text.\n\nDo you wish to proceed?", SWT.YES | SWT.NO);
						if (choice != SWT.YES) {
							return 0;
						}
					}
				} catch (KStringException ex2) {
					fail = ex2.getMessage();
				}
			} else {
				sugValue = kString.getRawHTMLString();
				try {
					newKString = new KString(KString.Type.HTML, sugValue, tagged);
				} catch (KStringException ex2) {
					fail = ex2.getMessage();
				}
			}
			// On a parse failure an empty value of the target kind is written so the prop still
			// changes kind; if even that fails, null is written.
			if (newKString == null) {
				try {
					newKString = new KString(html ? KString.Type.HTML : KString.Type.PLAIN, "", tagged);
				} catch (KStringException ex1) {
					// ignore
				}
			}
			ComplexOperation op = new ComplexOperation("Convert value", null, undoRedo);
			op.setPropValue((GProp) kStringProp, newKString);
			// A failure is stored as a value error holding the source text, so the text stays
			// available for correction; otherwise any earlier error is removed.
			if (fail != null) {
				error = new PropErrorItemValue(sugValue, fail);
				op.addPropError((GProp) kStringProp, error);
			} else if (error != null) {
				op.removePropError((GProp) kStringProp, null);
			}
			// Set before the operation runs so that the updateStates call that follows sees the
			// chosen mode.
			tagProcessing = tagged;
			PropHelper.executeOperation(shell, op);
			updateStates(kStringProp, false);
		}
		return 0;
	}

	/**
	 * Replaces the whole value in one undoable operation; used when an existing tag was edited on
	 * a cloned KString.
	 */
	private void applyKStringEdit(KString newKString, String label) {
		ComplexOperation op = new ComplexOperation(label, null, undoRedo);
		op.setPropValue((GProp) kStringProp, newKString);
		PropHelper.executeOperation(shell, op);
	}

	@SuppressWarnings("null")
	public void openRichTextDialog() {
		openRichTextEditor(getCurrentNonErroredKString(), true);
	}

	/**
	 * With show false this only reports whether the action is available: the dialog must be
	 * enabled and the value must be HTML.
	 */
	private boolean openRichTextEditor(KString kString, boolean show) {
		if (RichTextEditorDialog.isEnabled() && kString != null && kString.isHTML()) {
			if (show) {
				// A null result leaves the value untouched.
				KString newKString = (new RichTextEditorDialog(shell, module, kString, tagProcessing)).open();
				if (newKString != null) {
					applyKStringEdit(newKString, "Edit rich text");
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void caretMoved(CaretEvent e) {
		caretPosition = e.caretOffset;
		updateStates(kStringProp, false);
	}

	private int getCaretOffset() {
		return caretPosition;
	}

	private void selectRange(int start, int end) {
		if (styledText != null) {
			styledText.setSelection(start, end);
		} else if (textControl != null) {
			textControl.setSelection(start, end);
		}
	}

	private String getEditorText() {
		if (styledText != null) {
			return styledText.getText();
		}
		if (textControl != null && !textControl.isDisposed() && textControl.isVisible()) {
			return textControl.getText();
		}
		return null;
	}

	/**
	 * The styled text inserts at its current selection, which selectRange set before the dialog,
	 * so text, start and end are not used there. A Text cell first enters cell editing, then
	 * splices: "abcdef" with start 2, end 4 and "X" becomes "abXef", with 2..3 selected.
	 */
	private void replaceEditorText(String replace, String text, int start, int end) {
		if (styledText != null) {
			styledText.insert(replace);
			styledText.setSelection(start, start + replace.length());
		} else if (textControl != null && textTableEditor != null) {
			textTableEditor.editCell(viewerCell);
			text = text.substring(0, start) + replace + text.substring(end);
			textControl.setText(text);
			textControl.setSelection(start, start + replace.length());
		}
	}

	private boolean hasSelection() {
		return (styledText != null && styledText.getSelectionCount() > 0) || (textControl != null && textControl.getSelectionCount() > 0);
	}

	@SuppressWarnings("null")
	private boolean handleHyperlinkTag(KString kString, boolean apply) {
		// Hyperlinks exist only in HTML values with tag processing on.
		if (kString == null || !kString.isHTML() || !tagProcessing) {
			return false;
		}
		String text = getEditorText();
		if (text == null) {
			return false;
		}
		KStringTag tag = null;
		IKStringHTMLHyperlink link = null;
		String[] values = new String[4]; // title, type, ref, target
		int caret = getCaretOffset();
		int startOfs = caret, endOfs = caret;
		// A negative caret skips the tag lookup and is treated as an insertion point.
		if (caret >= 0) {
			tag = kString.getTag(caret, true);
		}
		if (tag != null) {
			if (!(tag instanceof IKStringHTMLHyperlink)) {
				// With the caret exactly at the start of another kind of tag and nothing selected,
				// a new link can still be inserted there: the check reports true, and apply drops
				// the found tag. A caret inside such a tag disables the action.
				if (!hasSelection() && tag.getSourcePosition() == caret) {
					if (!apply) {
						return true;
					}
					tag = null;
				} else {
					return false;
				}
			} else {
				link = (IKStringHTMLHyperlink) tag;
				startOfs = link.getSourcePosition();
				endOfs = link.getSourceEndPosition();
				values[0] = tag.getAttribute("title");
				values[1] = tag.getType().typeString;
				values[2] = tag.getReference();
				values[3] = tag.getAttribute("target");
				tagFound = true;
			}
		}
		if (apply) {
			selectRange(startOfs, endOfs);

			HyperlinkDialog dlg = new HyperlinkDialog(shell, module, values);
			int result = dlg.open();

			// Result 0 ends with false, 1 writes the link, and 2 replaces the tag's source range
			// with empty text.
			switch (result) {
			case 0:
				return false;
			case 1:
				String title = values[0];
				String type = values[1];
				String ref = values[2];
				String target = values[3];
				if (link != null) {
					// The clone is edited and the link is found again at the caret, then only that
					// link is serialised and spliced over the old source range.
					KString newKString = kString.clone();
					link = (IKStringHTMLHyperlink) newKString.getTag(caret, true);
					link.setReference(ref);
					link.setAttribute("title", (title == null || title.isEmpty() ? null : title));
					link.setTarget(target.isEmpty() ? null : target);
					String newString = link.getHTMLString(new StringBuilder(), null);
					replaceEditorText(newString, text, startOfs, endOfs);
				} else {
					// A new anchor uses the title as both attribute and link text, or the
					// placeholder TEXT; type "url", ref "x" and title "Home" give <A type="url"
					// ref="x" title="Home">Home</a>.
					String tagStart = "<A type=\"" + type + "\" ref=\"" + HTMLUtilities.escapeTagValueString(ref) + "\"";
					if (title != null && !title.isEmpty()) {
						title = HTMLUtilities.escapeTagValueString(title);
						tagStart += " title=\"" + title + "\">"+title+"</a>";
					} else {
						tagStart += ">TEXT</a>";
					}
					replaceEditorText(tagStart, text, startOfs, endOfs);
				}
				break;
			case 2:
				replaceEditorText("", text, startOfs, endOfs);
				break;
			default:
				break;
			}
		}
		return true;
	}

	@SuppressWarnings("null")
	private boolean handleImageTag(KString kString, boolean apply) {
		if (kString == null || !kString.isHTML() || !tagProcessing) {
			return false;
		}
		String text = getEditorText();
		if (text == null) {
			return false;
		}
		KStringTag tag = null;
		KStringHTMLImageTag img = null;
		String ref = null;
		int caret = getCaretOffset();
		int startOfs = caret, endOfs = caret;
		if (caret >= 0) {
			tag = kString.getTag(caret, true);
		}
		if (tag != null) {
			if (!(tag instanceof KStringHTMLImageTag)) {
				if (!hasSelection() && tag.getSourcePosition() == caret) {
					if (!apply) {
						return true;
					}
					tag = null;
				} else {
					return false;
				}
			} else {
				img = (KStringHTMLImageTag) tag;
				ref = img.getReference();
				tagFound = true;
			}
		}
		if (apply) {
			// Offsets are reset to the caret and widened to the image's source range only when an
			// image tag was found.
			startOfs = caret;
			endOfs = caret;
			if (img != null) {
				startOfs = img.getSourcePosition();
				endOfs = img.getSourceEndPosition();
			}
			selectRange(startOfs, endOfs);

			SelectPropDialog dlg = new SelectPropDialog(shell, "Select Single Image Definition", ApplicationUI.getInstance().imageSingleImage, module, null, new ImageDefinitionFilter(true, false, true),
				ImageReferencePropEditor.CLASSES, ref, 6);

			// Null means no image definition was chosen, so nothing is written.
			ref = dlg.open();

			if (ref != null) {
				// An existing image gets its reference changed on a clone and applied as an
				// operation; otherwise an IMG tag is inserted as text.
				if (img != null) {
					KString newKString = kString.clone();
					img = (KStringHTMLImageTag) newKString.getTag(caret, true);
					img.setReference(ref);
					applyKStringEdit(newKString, (tag != null ? "Edit image reference" : "Insert image"));
				} else {
					replaceEditorText("<IMG src=\"" + ref + "\">", text, startOfs, endOfs);
				}
			}
		}
		return true;
	}

	@SuppressWarnings("null")
	private boolean handleTextTag(boolean textID, KString kString, boolean apply) {
		// Text tags work in both plain and HTML values, provided tag processing is on.
		if (kString == null || !tagProcessing) {
			return false;
		}
		String text = getEditorText();
		if (text == null) {
			return false;
		}
		KStringTag tag = null;
		IKStringTextTag txt = null;
		EditorVirtualSpace virtualSpace = null;
		String ref = null;
		int caret = getCaretOffset();
		int startOfs = caret, endOfs = caret;
		if (caret >= 0) {
			tag = kString.getTag(caret, true);
		}
		if (tag != null) {
			if (!(tag instanceof IKStringTextTag)) {
				if (!hasSelection() && tag.getSourcePosition() == caret) {
					if (!apply) {
						return true;
					}
					tag = null;
				} else {
					return false;
				}
			} else {
				txt = (IKStringTextTag) tag;
				// The text ID action accepts only TEXT_TABLE tags, and the VirtualSpace action
				// only VIRTUAL_SPACE tags, and only when an accessor exists.
				if (textID) {
					if (txt.getType() != KStringTag.Type.TEXT_TABLE) {
						return false;
					}
				} else {
					if (txt.getType() == KStringTag.Type.VIRTUAL_SPACE) {
						if (virtualSpaceAccessor != null) {
							virtualSpace = (EditorVirtualSpace) virtualSpaceAccessor.getVirtualSpace();
						} else {
							return false;
						}
					} else {
						return false;
					}
				}
				ref = txt.getReference();
				tagFound = true;
			}
		}
		// For a new tag, a text ID defaults to the reference name of the text table's first
		// KStringProp. A VirtualSpace tag needs a virtual space: the check stays enabled without
		// one, and apply asks VSHelper and aborts if that still yields none.
		if (tag == null) {
			if (textID) {
				if (textTable != null) {
					for (GProp p : textTable.getProps()) {
						if (p instanceof KStringProp) {
							ref = p.getReferencePropName();
							break;
						}
					}
				}
			} else {
				if (virtualSpaceAccessor != null) {
					virtualSpace = (EditorVirtualSpace) virtualSpaceAccessor.getVirtualSpace();
					if (virtualSpace == null) {
						if (apply) {
							virtualSpace = VSHelper.getVirtualSpace(shell, module, virtualSpaceAccessor, undoRedo);
							if (virtualSpace == null) {
								return false;
							}
						} else {
							return true;
						}
					}
				} else {
					return false;
				}
			}
		}
		if (apply) {
			startOfs = caret;
			endOfs = caret;
			if (txt != null) {
				startOfs = txt.getSourcePosition();
				endOfs = txt.getSourceEndPosition();
			}
			selectRange(startOfs, endOfs);

			String displayAttr = "";
			int result;
			String ttype;
			String ttag;
			String values[];
			if (textID) {
				ttype = "tt";
				ttag = "IZ type=\"tt\"";
				values = new String[] { ref };
				result = new InsertTextIDDialog(shell, module, values).open();
			} else {
				ttype = "vs";
				ttag = "IZ type=\"VS\"";
				// The display attribute is entity-decoded for the dialog and escaped again when it
				// is written back.
				String display = (tag != null ? tag.getAttribute("display") : null);
				if (display != null) {
					display = HTMLUtilities.replaceCharacterEntities(display);
				}
				values = new String[] { ref, display };
				result = new InsertTextVSDialog(shell, virtualSpace, values).open();
				String newDisplay = values[1];
				displayAttr = (newDisplay != null && !newDisplay.isEmpty()) ? " display=\"" + HTMLUtilities.escapeTagValueString(newDisplay) + "\"" : "";
			}

			switch (result) {
			case 0:
				return false;
			case 1:
				ref = values[0];
				if (txt != null) {
					KString newKString = kString.clone();
					txt = (IKStringTextTag) newKString.getTag(caret, true);
					txt.setReference(ref);
					// Only the VirtualSpace dialog uses a two-element array, so only it carries a
					// display value.
					if (values.length == 2) {
						String display = values[1];
						txt.setAttribute("display", (display == null || display.isEmpty()) ? null : display);
					}
					applyKStringEdit(newKString, tag != null ? "Edit text tag reference" : "Insert text tag");
				} else {
					// HTML values get the element form and plain values the brace form; for
					// example ref "T1" as a text ID in plain text gives {tt="T1"}, while a
					// VirtualSpace tag with display "Name" in HTML gives <IZ type="VS" ref="T1"
					// display="Name">.
					if (kString.isHTML()) {
						replaceEditorText("<" + ttag + " ref=\"" + ref + "\"" + displayAttr + ">", text, startOfs, endOfs);
					} else {
						replaceEditorText("{" + ttype + "=\"" + ref + "\"" + displayAttr + "}", text, startOfs, endOfs);
					}
				}
				break;
			case 2:
				replaceEditorText("", text, startOfs, endOfs);
				break;
			default:
				break;
			}
		}
		return true;
	}

}
