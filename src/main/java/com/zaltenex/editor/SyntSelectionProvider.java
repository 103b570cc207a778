/*
 * Gives SWT text-like widgets one clipboard and selection interface. The abstract base implements
 * selection conversion, enable checks and delete on top of a few widget hooks, and each nested
 * subclass maps those hooks to one widget type. getSelection and setSelection translate between
 * the widget's start/end Point and JFace text selections made of offset and length. The can*
 * methods combine the enabled state, the password style and whether the selection is empty, while
 * copy, cut and paste go straight to the widget. Selection-change listeners are not supported.
 */
package com.zaltenex.editor;

import com.zaltenex.dnd.ClipboardHelper;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

public abstract class SyntSelectionProvider implements IClipboardSelection, ISelectionProvider {
	private final ISelectionProvider provider;

	/**
	 * Both constructors are private, so only the nested classes here can extend the base; those
	 * calling it implicitly store a null provider.
	 */
	private SyntSelectionProvider() {
		this(null);
	}

	private SyntSelectionProvider(ISelectionProvider provider) {
		this.provider = provider;
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Any registration attempt throws InternalError, so no caller can observe selection
		// changes through this provider.
		throw new InternalError("Not used");
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		throw new InternalError("Not used");
	}

	@Override
	public ISelection getSelection() {
		// The widget may report its ends in either order; ordering them gives e.g. Point(7, 3) as
		// offset 3, length 4.
		final Point selection = _getSelection();
		final int start = Math.min(selection.x, selection.y);
		final int end = Math.max(selection.x, selection.y);
		return new TextSelection(start, end - start);
	}

	@Override
	public void setSelection(ISelection sel) {
		// A text selection of offset 2, length 3 becomes _setSelection(2, 5); an empty non-text
		// selection clears to 0..0, and a non-empty non-text one is ignored.
		int start = 0;
		int end = 0;
		if (sel instanceof ITextSelection sel2) {
			start = sel2.getOffset();
			end = sel2.getLength() + start;
		} else if (!sel.isEmpty()) {
			return;
		}
		_setSelection(start, end);
	}

	@Override
	public boolean canPaste() {
		// Paste needs an enabled widget and text on the clipboard; the password style is not
		// consulted here.
		if (isEnabled() && ClipboardHelper.doesClipboardContainText(false)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canCut() {
		// Cut needs what delete needs, an enabled widget and a non-empty selection, and like copy
		// is refused on password fields.
		if (isPassword()) {
			return false;
		}
		return canDelete();
	}

	@Override
	public boolean canCopy() {
		// Copy does not require the widget to be enabled, so selected text in a disabled,
		// non-password widget can still be copied.
		if (isPassword()) {
			return false;
		}
		final Point selection = _getSelection();
		if (selection.x == selection.y) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canDelete() {
		if (!isEnabled()) {
			return false;
		}
		final Point selection = _getSelection();
		if (selection.x == selection.y) {
			return false;
		}
		return true;
	}

	@Override
	public void delete() {
		// Removes the selected range by rebuilding the text: "abcdef" with selection (4, 1) gives
		// start 1, end 4, and "a" + "ef" = "aef". An empty selection leaves the text alone, and an
		// exception from out-of-range ends is dropped with the text unchanged.
		final Point selection = _getSelection();
		if (selection.x != selection.y) {
			final String content = getText();
			try {
				final int start = Math.min(selection.x, selection.y);
				final int end = Math.max(selection.x, selection.y);
				String newText = content.substring(0, start);
				if (content.length() > end) {
					newText += content.substring(end);
				}
				setText(newText);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void selectAll() {
		// Selects from 0 to the text length through the widget hook.
		_setSelection(0, getText().length());
	}

	protected abstract boolean isEnabled();
	protected abstract String getText();
	protected abstract void setText(String text);
	/**
	 * Defaults to false; only the Text and StyledText wrappers test the SWT.PASSWORD style bit.
	 */
	protected boolean isPassword() {
		return false;
	}

	@Override
	public abstract void copy();
	@Override
	public abstract void cut();
	@Override
	public abstract void paste();

	protected abstract void _setSelection(int start, int end);
	/**
	 * Returns the two ends of the selection as x and y; callers in the base order them with min
	 * and max.
	 */
	protected abstract Point _getSelection();

	/**
	 * Wraps a plain SWT Text, mapping each hook one to one onto the widget.
	 */
	public static class Text extends SyntSelectionProvider {
		private final org.eclipse.swt.widgets.Text textWidget;

		public Text(org.eclipse.swt.widgets.Text textWidget) {
			this.textWidget = textWidget;
		}

		@Override
		protected boolean isEnabled() {
			return textWidget.isEnabled();
		}
		@Override
		protected String getText() {
			return textWidget.getText();
		}
		@Override
		protected void setText(String text) {
			textWidget.setText(text);
		}
		@Override
		protected boolean isPassword() {
			if ((textWidget.getStyle() & SWT.PASSWORD) != 0) {
				return true;
			}
			return false;
		}
		@Override
		public void copy() {
			textWidget.copy();
		}

		@Override
		public void cut() {
			textWidget.cut();
		}

		@Override
		public void paste() {
			textWidget.paste();
		}

		@Override
		protected void _setSelection(int start, int end) {
			textWidget.setSelection(start, end);
		}
		@Override
		protected Point _getSelection() {
			return textWidget.getSelection();
		}
	}

	/**
	 * Same mapping for StyledText; the given selection provider is stored in the base field.
	 */
	public static class StyledText extends SyntSelectionProvider {
		private final org.eclipse.swt.custom.StyledText styledTextWidget;

		public StyledText(org.eclipse.swt.custom.StyledText styledTextWidget, ISelectionProvider selectionProvider) {
			super(selectionProvider);
			this.styledTextWidget = styledTextWidget;
		}

		@Override
		protected boolean isEnabled() {
			return styledTextWidget.isEnabled();
		}
		@Override
		protected String getText() {
			return styledTextWidget.getText();
		}
		@Override
		protected void setText(String text) {
			styledTextWidget.setText(text);
		}
		@Override
		protected boolean isPassword() {
			if ((styledTextWidget.getStyle() & SWT.PASSWORD) != 0) {
				return true;
			}
			return false;
		}

		@Override
		public void copy() {
			styledTextWidget.copy();
		}

		@Override
		public void cut() {
			styledTextWidget.cut();
		}

		@Override
		public void paste() {
			styledTextWidget.paste();
		}

		@Override
		protected void _setSelection(int start, int end) {
			styledTextWidget.setSelection(start, end);
		}
		@Override
		protected Point _getSelection() {
			return styledTextWidget.getSelection();
		}
	}

	/**
	 * Here the widget's selection is its numeric value, not a text range.
	 */
	public static class Spinner extends SyntSelectionProvider {
		private final org.eclipse.swt.widgets.Spinner spinnerWidget;

		public Spinner(org.eclipse.swt.widgets.Spinner spinnerWidget) {
			this.spinnerWidget = spinnerWidget;
		}

		@Override
		protected boolean isEnabled() {
			return spinnerWidget.isEnabled();
		}
		@Override
		protected String getText() {
			return spinnerWidget.getText();
		}

		@Override
		public void copy() {
			spinnerWidget.copy();
		}

		@Override
		public void cut() {
			spinnerWidget.cut();
		}

		@Override
		public void paste() {
			spinnerWidget.paste();
		}

		/**
		 * Setting a text range has no effect, so selectAll and setSelection do nothing on a
		 * spinner.
		 */
		@Override
		protected void _setSelection(int start, int end) {
		}
		@Override
		protected Point _getSelection() {
			// Treats the whole number as selected: value 1234 gives "1234" and Point(0, 4), and -5
			// gives Point(0, 2).
			final String selText = Integer.toString(spinnerWidget.getSelection());
			return new Point(0, selText.length());
		}
		@Override
		protected void setText(String text) {
			try {
				// The text is trimmed and parsed as an int, so " 42 " sets 42, while "4.2" fails
				// to parse and the value stays as it was.
				final int val = Integer.parseInt(text.trim());
				spinnerWidget.setSelection(val);
			} catch (Exception e) {
			}
		}
	}

	public static class IZ_CCombo extends SyntSelectionProvider {
		private final com.galvedor.swt.widget.IZ_CCombo comboWidget;

		public IZ_CCombo(com.galvedor.swt.widget.IZ_CCombo comboWidget) {
			this.comboWidget = comboWidget;
		}

		@Override
		protected boolean isEnabled() {
			return comboWidget.isEnabled();
		}
		@Override
		protected String getText() {
			return comboWidget.getText();
		}
		@Override
		protected void setText(String text) {
			comboWidget.setText(text);
		}

		@Override
		public void copy() {
			comboWidget.copy();
		}

		@Override
		public void cut() {
			comboWidget.cut();
		}

		@Override
		public void paste() {
			comboWidget.paste();
		}

		@Override
		protected void _setSelection(int start, int end) {
			// This combo, like Combo and CCombo below, takes the selection as one Point, so start
			// and end are packed into it.
			comboWidget.setSelection(new Point(start, end));
		}
		@Override
		protected Point _getSelection() {
			return comboWidget.getSelection();
		}
	}

	public static class Combo extends SyntSelectionProvider {
		private final org.eclipse.swt.widgets.Combo comboWidget;

		public Combo(org.eclipse.swt.widgets.Combo comboWidget) {
			this.comboWidget = comboWidget;
		}

		@Override
		protected boolean isEnabled() {
			return comboWidget.isEnabled();
		}
		@Override
		protected String getText() {
			return comboWidget.getText();
		}
		@Override
		protected void setText(String text) {
			comboWidget.setText(text);
		}

		@Override
		public void copy() {
			comboWidget.copy();
		}

		@Override
		public void cut() {
			comboWidget.cut();
		}

		@Override
		public void paste() {
			comboWidget.paste();
		}

		@Override
		protected void _setSelection(int start, int end) {
			comboWidget.setSelection(new Point(start, end));
		}
		@Override
		protected Point _getSelection() {
			return comboWidget.getSelection();
		}
	}

	public static class CCombo extends SyntSelectionProvider {
		private final org.eclipse.swt.custom.CCombo ccomboWidget;

		public CCombo(org.eclipse.swt.custom.CCombo ccomboWidget) {
			this.ccomboWidget = ccomboWidget;
		}

		@Override
		protected boolean isEnabled() {
			return ccomboWidget.isEnabled();
		}
		@Override
		protected String getText() {
			return ccomboWidget.getText();
		}
		@Override
		protected void setText(String text) {
			ccomboWidget.setText(text);
		}

		@Override
		public void copy() {
			ccomboWidget.copy();
		}

		@Override
		public void cut() {
			ccomboWidget.cut();
		}

		@Override
		public void paste() {
			ccomboWidget.paste();
		}

		@Override
		protected void _setSelection(int start, int end) {
			ccomboWidget.setSelection(new Point(start, end));
		}
		@Override
		protected Point _getSelection() {
			return ccomboWidget.getSelection();
		}
	}
}
