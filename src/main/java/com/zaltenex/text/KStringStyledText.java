/*
 * Edits a KStringProp as text in a styled text widget. Each modification is parsed into a KString,
 * syntax and errors are highlighted, and the result is written back as an undoable operation.
 * Typing goes through onTextModified, which stores either a pending string or a pending error;
 * commitEdit applies it after a 500 ms delay, on focus loss, on dispose, or before the bound prop
 * changes. Changes to the prop flow back through propListener into refreshFromProp and updateText.
 * The updating flag marks programmatic text changes and in-progress commits, so they neither queue
 * new pending values nor reload the widget from the prop mid-commit.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.EditorStyleRange;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.event.EventListener;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.swt.widget.IZ_StyledText;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringParseException;
import com.galvedor.text.KStringStyleRange;
import com.galvedor.text.KStringStyled;
import com.galvedor.text.KStringTag;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class KStringStyledText extends IZ_StyledText {

	private final ApplicationUI app = ApplicationUI.getInstance();
	private final Display display = app.display;
	private KStringProp prop;
	/**
	 * type and useTags are the parse settings passed to KStringStyled; updateText resets them from
	 * the bound KString or from the last-used preferences.
	 */
	private KString.Type type = KString.Type.HTML;
	private boolean useTags = getLastKStringUseTags();
	private boolean updating;
	private final IzToolTip toolTip;
	private final IPropUndoRedo undoRedo;
	private final Runnable onChange;
	private KStringInfoProviderAdapter infoProvider;
	/**
	 * Each user edit triggers this, so the pending value is committed after a 500 ms delay.
	 */
	private final InvokeSWTLater delayedCheck = new InvokeSWTLater(500, () -> commitEdit());

	/**
	 * These hold the latest parse outcome until commitEdit runs. After a user edit exactly one of
	 * them is non-null, and both are cleared by commitEdit and updateText.
	 */
	private KString pendingString;
	private PropErrorItemValue pendingError;
	/**
	 * When TRUE, updateText turns on tag processing even for a KString that does not use it; null
	 * or FALSE leaves the KString's own setting.
	 */
	Boolean tagsForced;

	/**
	 * Falls back to the type of KString.EMPTY when the stored preference is unset or not a valid
	 * Type name, because valueOf then throws.
	 */
	public static KString.Type getLastKStringType() {
		try {
			return KString.Type.valueOf(Activator.getInstance().getPreferenceStore().getString("last.kstring.type"));
		} catch (Exception e) {
		}
		return KString.EMPTY.getType();
	}

	public static void setLastKStringType(KString.Type type) {
		Activator.getInstance().getPreferenceStore().setValue("last.kstring.type", type.name());
	}

	public static boolean getLastKStringUseTags() {
		return Activator.getInstance().getPreferenceStore().getBoolean("last.kstring.tags");
	}

	public static void setLastKStringUseTags(boolean value) {
		Activator.getInstance().getPreferenceStore().setValue("last.kstring.tags", value);
	}

	public KStringStyledText(Composite parent, int styles, IPropUndoRedo undoRedo, Runnable onChange) {
		super(parent, styles);
		this.undoRedo = undoRedo;
		this.onChange = onChange;
		setFont(JFaceResources.getTextFont());
		setEnabled(false);
		setBackground(app.widgetBackground);

		addListener(SWT.Dispose, event -> onDispose());
		addListener(SWT.Modify, event -> onTextModified());
		addListener(SWT.FocusOut, event -> onFocusLost());
		toolTip = new IzToolTip(this, false);
		toolTip.setHideTimeout(false);
	}

	/**
	 * Replaces every existing Traverse listener so that keys move focus as they do in a dialog.
	 * Return with any modifier is swallowed. Plain Return falls through to the cases below and
	 * traverses like Escape, Tab and the Page keys. Other traversals keep whatever doit the event
	 * already had.
	 */
	public void setDialogMode() {
		for (Listener listener : getListeners(SWT.Traverse)) {
			removeListener(SWT.Traverse, listener);
		}
		addListener(SWT.Traverse, event -> {
			switch (event.detail) {
			case SWT.TRAVERSE_RETURN:
				if ((event.stateMask & SWT.MODIFIER_MASK) != 0) {
					event.doit = false;
					break;
				}
			case SWT.TRAVERSE_ESCAPE:
			case SWT.TRAVERSE_TAB_PREVIOUS:
			case SWT.TRAVERSE_TAB_NEXT:
			case SWT.TRAVERSE_PAGE_PREVIOUS:
			case SWT.TRAVERSE_PAGE_NEXT:
				event.doit = true;
				break;
			}
		});
	}

	public KStringProp getKStringProp() {
		return prop;
	}

	private void onFocusLost() {
		commitEdit();
	}

	/**
	 * Detaches from the prop and flushes any pending edit; commitEdit falls back to another shell
	 * if this one is already disposed.
	 */
	private void onDispose() {
		if (prop != null)
			prop.removePropListener(propListener);
		commitEdit();
	}

	/**
	 * Does nothing when the same prop is passed again. The old prop is detached and its pending
	 * edit committed before the field is replaced, because commitEdit writes to this.prop.
	 * updating is set while the text is reloaded, so the resulting Modify events do not queue a
	 * pending commit. module is read only when prop is non-null.
	 */
	public void setKStringProp(KStringProp prop, ModuleModel module) {
		if (this.prop != prop) {
			if (this.prop != null)
				this.prop.removePropListener(propListener);
			commitEdit();
			this.prop = prop;
			updating = true;
			if (prop != null) {
				infoProvider = Activator.getInstance().createKStringInfoProvider(module.getRootContainer(), true);
				prop.addPropListener(propListener);
				refreshFromProp();
				setEnabled(true);
				setForeground(app.entryFieldForeground);
				setBackground(app.entryFieldBackground);
			} else {
				setText("");
				setStyleRange(null);
				setEnabled(false);
				setBackground(app.widgetBackground);
			}
			updating = false;
			if (onChange != null) {
				onChange.run();
			}
		}
	}

	/**
	 * HTML strings are rendered by the tooltip using the info provider, other types are shown as
	 * their plain string, and null or empty clears the tooltip.
	 */
	private void showTooltip(KString kstring) {
		if (kstring == null || kstring.isEmpty()) {
			toolTip.setText(null, 0);
		} else {
			if (kstring.isHTML())
				toolTip.setText(kstring, infoProvider);
			else
				toolTip.setText(kstring.getPLAINString(infoProvider), 0);
		}
	}

	private void onTextModified() {
		String text = getText();
		ArrayList<KStringStyleRange> styles = new ArrayList<>();
		KString kstring = null;
		String kError = null;
		StyleRange errorRange = null;
		try {
			// Parsing fills styles with highlight ranges; a failure leaves kstring null and
			// produces an error marker instead.
			kstring = new KStringStyled(type, text, useTags, styles);
		} catch (KStringParseException e) {
			kError = e.getMessage();
			toolTip.setText(kError, 1);
			errorRange = EditorStyleRange.createStyleRange(EditorStyleRange.SR_ERROR); // error marker
			int len = text.length();
			// The marker runs from the parse position to the end of the text. At the very end it
			// is moved back one character so it stays visible: text "abc" failing at position 3
			// gives start 2, length 1.
			errorRange.start = e.getParsePosition();
			errorRange.length = len - errorRange.start;
			if (errorRange.length == 0 && len > 0) {
				errorRange.length = 1;
				errorRange.start--;
			}
		} catch (KStringException e) {
			kError = e.getMessage();
			toolTip.setText(kError, 0);
			errorRange = EditorStyleRange.createStyleRange(EditorStyleRange.SR_ERROR); // error marker
			errorRange.start = 0;
			errorRange.length = text.length();
		}

		// Programmatic text changes from updateText skip this block, so only user edits become
		// pending and get committed.
		if (!updating) {
			pendingString = kstring;
			pendingError = kError != null ? new PropErrorItemValue(text, kError) : null;
			delayedCheck.trigger();

			if (kstring != null) {
				// Tags that report a reference error get an extra type 0 range over their source
				// text, which buildStyleRanges maps to the error style.
				KStringTag[] tags = kstring.getTags();
				if (tags != null) {
					for (KStringTag tag : tags) {
						if (tag.getReferenceError() != null)
							styles.add(new KStringStyleRange(0, tag.getSourcePosition(), tag.getSourceLength()));
					}
				}
			}
		}

		applyStyles(styles, errorRange);
		if (onChange != null) {
			onChange.run();
		}
	}

	/**
	 * Returns early when nothing is pending. While updating, the commit is retried later through
	 * asyncExec instead of nesting inside another commit or reload. A valid string replaces the
	 * value and clears any stored error. An invalid one is stored as an error that holds the raw
	 * input, which updateText later shows again instead of the prop's value.
	 */
	private void commitEdit() {
		if (prop == null || prop.isDisposed() || (pendingString == null && pendingError == null))
			return;

		final Shell shell = getShell().isDisposed() ? Activator.getSomeShell() : getShell();
		if (updating) {
			display.asyncExec(() -> {
				if (!isDisposed())
					commitEdit();
			});
			return;
		}

		updating = true;
		ComplexOperation operation = new ComplexOperation("Edit string", null, undoRedo); //$NON-NLS-1$
		if (pendingString != null) {
			showTooltip(pendingString);
			if (prop.getPropError(null) != null)
				operation.removePropError((GProp) prop, null);
			operation.setPropValue((GProp) prop, pendingString);
		} else
			operation.addPropError((GProp) prop, pendingError);

		// Cleared before executing, so any commit re-entered during the operation finds nothing
		// pending.
		pendingString = null;
		pendingError = null;
		PropHelper.executeOperation(shell, operation);
		updating = false;
		if (onChange != null) {
			onChange.run();
		}
	}

	/**
	 * Converts parser ranges to SWT ranges. Zero-length ranges and unknown types are dropped,
	 * duplicates that are equal under StyleRange.equals collapse in the LinkedHashSet, and the
	 * result is sorted by start, then by length.
	 */
	public static ArrayList<StyleRange> buildStyleRanges(ArrayList<KStringStyleRange> styles) {
		LinkedHashSet<StyleRange> styleSet = new LinkedHashSet<>();
		for (KStringStyleRange style : styles) {
			// Filter out empty elements
			if (style.length > 0) {
				// Map the range type to an editor style index
				int index;
				switch (style.type) {
				case 0:
					index = 0; // error marker
					break;
				case 1:
					index = 9;
					break;
				case 2:
					index = 1;
					break;
				case 3:
					index = 3;
					break;
				case 4:
					index = 2;
					break;
				case 5:
					index = 4;
					break;
				case 6:
					index = 5;
					break;
				default:
					continue;
				}

				StyleRange range = EditorStyleRange.createStyleRange(index);
				range.start = style.start;
				range.length = style.length;
				styleSet.add(range);
			}
		}

		ArrayList<StyleRange> styleList = new ArrayList<>(styleSet);
		styleList.sort((range1, range2) -> {
			int diff = range1.start - range2.start;
			return diff == 0 ? range1.length - range2.length : diff;
		});

		// Fix overlapping areas, remove if everything overlapped
		for (int i = 0, count = styleList.size(); i < count - 1; i++) {
			// Each range is cut off where a later range starts, so [0,10) followed by [4,6)
			// becomes [0,4). A range cut down to nothing is removed, and i is stepped back so the
			// element that moves into its slot is checked.
			StyleRange range = styleList.get(i);
			int rangeStart = range.start;
			int rangeEnd = rangeStart + range.length;

			for (int j = i + 1; j < count; j++) {
				StyleRange thisRange = styleList.get(j);
				if (rangeEnd > thisRange.start) {
					range.length -= rangeEnd - thisRange.start;
					rangeEnd = range.start + range.length;
					if (rangeEnd <= rangeStart) {
						styleList.remove(i);
						count--;
						// Examine the element that moved into this position
						i--;
						break;
					}
				}
			}
		}
		return styleList;
	}

	/**
	 * Clears all styles first; the error marker is set last so it overrides any highlight ranges
	 * it overlaps.
	 */
	private void applyStyles(ArrayList<KStringStyleRange> styles, StyleRange errorRange) {
		// Reset style ranges
		setStyleRange(null);

		ArrayList<StyleRange> styleList = buildStyleRanges(styles);
		int count = styleList.size();
		if (count == 1) {
			setStyleRange(styleList.get(0));
		} else if (count > 1) {
			setStyleRanges(styleList.toArray(new StyleRange[count]));
		}

		if (errorRange != null) {
			setStyleRange(errorRange);
		}
	}

	/**
	 * Reacts only to events from the current prop and runs on the display thread through syncExec.
	 * A disposed prop unbinds the widget. Other changes reload the text unless this widget is
	 * itself committing; updating is checked again because it can change before the runnable
	 * executes.
	 */
	private final EventListener propListener = event -> {
		if (event.getSource() != prop)
			return;

		if (prop.isDisposed()) {
			display.syncExec(() -> {
				if (!isDisposed())
					setKStringProp(null, null);
			});
		} else if (!updating) {
			display.syncExec(() -> {
				if (!updating && !isDisposed())
					refreshFromProp();
			});
		}
	};

	private void refreshFromProp() {
		IPropErrorItem kError = prop.getPropError(null);
		updateText(prop.getKString(), kError);
	}

	/**
	 * The text comes from the error's raw input if the prop holds a PropErrorItemValue, otherwise
	 * from the KString's source, otherwise from its raw string. Without a KString the last-used
	 * type and tag setting apply. With one, its settings are adopted and saved as the new
	 * last-used preferences.
	 */
	public void updateText(KString kstring, IPropErrorItem kError) {
		pendingString = null;
		pendingError = null;

		String text = null;
		if (kError instanceof PropErrorItemValue) {
			text = ((PropErrorItemValue) kError).getInput();
		}

		if (kstring == null) {
			type = getLastKStringType();
			useTags = getLastKStringUseTags();
			if (text == null)
				text = ""; //$NON-NLS-1$
		} else {
			if (text == null) {
				text = kstring.getSource();
				if (text == null)
					text = kstring.getRawString();
			}
			type = kstring.getType();
			useTags = kstring.usesTagProcessing() || Boolean.TRUE.equals(tagsForced);
			setLastKStringType(type);
			setLastKStringUseTags(useTags);
		}

		// In HTML mode a non-breaking space is shown as the &nbsp; entity, so it stays visible and
		// survives reparsing.
		if (type == KString.Type.HTML)
			text = text.replace("\u00A0", "&nbsp;");

		ArrayList<KStringStyleRange> styles = new ArrayList<>();
		KString kstring2 = null;
		String kError2 = null;
		StyleRange errorRange = null;
		try {
			// Reparses the displayed text to rebuild highlighting and the tooltip; errors here
			// only mark the text, since nothing is made pending.
			kstring2 = new KStringStyled(type, text, useTags, styles);
			showTooltip(kstring2);
		} catch (KStringParseException e) {
			kError2 = e.getMessage();
			toolTip.setText(kError2, 1);

			errorRange = EditorStyleRange.createStyleRange(EditorStyleRange.SR_ERROR); // error marker
			int len = text.length();
			errorRange.start = e.getParsePosition();
			errorRange.length = len - errorRange.start;
			if (errorRange.length == 0 && len > 0) {
				errorRange.length = 1;
				errorRange.start--;
			}
		} catch (KStringException e) {
			kError2 = e.getMessage();
			toolTip.setText(kError2, 0);

			errorRange = EditorStyleRange.createStyleRange(EditorStyleRange.SR_ERROR); // error marker
			errorRange.start = 0;
			errorRange.length = text.length();
		}

		// setText is skipped when the text is unchanged; otherwise updating suppresses the pending
		// commit its Modify event would queue.
		if (!getText().equals(text)) {
			updating = true;
			setText(text);
			updating = false;
		}
		applyStyles(styles, errorRange);
		if (onChange != null)
			onChange.run();
	}

}
