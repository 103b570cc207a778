/*
 * Variant of the raw text dialog for editing a pattern string of a given Value.Type, always in
 * plain mode. After the base contents are built, the type's category can supply a context menu of
 * prompts that insert text at the caret. It can also supply a toolbar drop-down of predefined
 * patterns. The drop-down opens a borderless on-top shell holding a two-column table, and one
 * shared listener routes popup and table events to their handlers. Those handlers copy a chosen
 * pattern into the editor or close the popup and return focus to the text. popup and table are
 * created on show and nulled on hide, so events arriving after hiding are ignored.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.text.KStringStyledText;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.Value;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.text.KString;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RawTextEditorPatternDialog extends RawTextEditorDialog {
	private final Value.Type type;
	private Value.Category category;
	private KStringStyledText styledText;
	private Shell popup;
	private Table table;
	private ToolItem patternItem;
	/**
	 * Drops events once the dialog shell or popup is gone, then dispatches by source widget.
	 */
	private Listener popupListener = e -> {
		if (shell.isDisposed() || popup == null || popup.isDisposed()) return;
		if (popup == e.widget) handlePopupEvent(e);
		else if (table == e.widget) handleTableEvent(e);
	};

	public RawTextEditorPatternDialog(Shell shell, ModuleModel module, KString kString, Boolean tagProcessing, IVSParticipant participant, EditorTextTable textTable, Value.Type type) {
		// plainMode is fixed to true, so only plain text and plain entry actions are offered.
		super(shell, module, kString, tagProcessing, true, participant, textTable);
		this.type = type;
	}

	@Override
	protected void createContents() {
		super.createContents();
		Image image = applicationUI.getImage("pattern.gif");
		shell.setText("Pattern editor");
		shell.setImage(image);
		styledText = editor.getStyledText();
		category = type.category;
		// A prompt of "-" becomes a separator and prompts starting with "\0" get no item; a prompt
		// such as "abc\tdigits" shows as "abc   –  digits" and inserts only "abc", the part before
		// the first tab.
		if (category.prompts != null) {
			Menu menu = new Menu(styledText);
			for (final String prompt: category.prompts) {
				if (prompt.equals("-")) new MenuItem(menu, SWT.SEPARATOR);
				else if (!prompt.startsWith("\0")) {
					MenuItem item = new MenuItem(menu, SWT.NONE);
					item.setText(prompt.replace("\t", "   \u2013  "));	// separator: &#8211;
					item.addListener(SWT.Selection, e -> {
						int sep = prompt.indexOf('\t');
						String insert = sep < 0 ? prompt : prompt.substring(0, sep);
						String value = styledText.getText();
						Point selection = styledText.getSelection();
						// The selection is normalized and replaced by the insert, with the caret
						// left after it: value "hello", selection (1,3) and insert "XY" give
						// "hXYlo" with the caret at 3.
						int start = Math.min(selection.x, selection.y);
						int end = Math.max(selection.x, selection.y);
						String text = value.substring(0, start) + insert + value.substring(end);
						start += insert.length();
						styledText.setText(text);
						styledText.setSelection(new Point(start, start));
					});
				}
			}
			// When every prompt was skipped, the empty menu is disposed instead of being attached.
			if (menu.getItemCount() == 0) menu.dispose();
			else styledText.setMenu(menu);
		}
		if (category.patterns.length > 0) {
			ToolBar bar = editor.getToolBar();
			// The separator divides the pattern button from earlier tools; the field then holds
			// the drop-down item, which the popup is positioned under.
			patternItem = new ToolItem(bar, SWT.SEPARATOR);
			patternItem = new ToolItem(bar, SWT.DROP_DOWN);
			patternItem.setImage(image);
			patternItem.setToolTipText("Predefined patterns");
			patternItem.addListener(SWT.Selection, e -> showPatternPopup());
		}
	}

	private void handlePopupEvent(Event e) {
		switch(e.type) {
		// The table sits at (1,1) inside a popup two pixels larger, so this draws a one-pixel
		// black frame around it.
		case SWT.Paint: {
				Rectangle rect = table.getBounds();
				Color c = popup.getDisplay().getSystemColor(SWT.COLOR_BLACK);
				e.gc.setForeground(c);
				e.gc.drawRectangle(0, 0, rect.width + 1, rect.height + 1);
			}   break;
		// Closing is vetoed and turned into hidePopup, so the fields are nulled and focus returns
		// to the text.
		case SWT.Close:
			e.doit = false;
			hidePopup(true);
			break;
		}
	}

	private void showPatternPopup() {
		popup = new Shell(shell, SWT.ON_TOP | SWT.NO_TRIM);
		table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FLAT);
		new TableColumn(table, SWT.LEAD);
		new TableColumn(table, SWT.LEAD);
		for (int event:new int[]{ SWT.Close, SWT.Paint }) popup.addListener(event, popupListener);
		for (int event:new int[]{ SWT.MouseUp, SWT.Selection, SWT.DefaultSelection, SWT.Traverse, SWT.KeyDown, SWT.KeyUp, SWT.FocusOut }) table.addListener(event, popupListener);
		int count = category.patterns.length;
		// patterns and patternDescriptions are read at the same index, so the descriptions array
		// must be at least as long as the patterns array.
		for (int i=0; i<count; i++) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, category.patterns[i]);
			item.setText(1, category.patternDescriptions[i]);
		}
		table.getColumn(0).pack();
		table.getColumn(1).pack();
		int width = table.getColumn(0).getWidth() + table.getColumn(1).getWidth();
		// Height is row height times row count, at least 20 pixels: five rows of 18 pixels give
		// 90.
		int height = table.getItemHeight() * table.getItemCount();
		height = Math.max(20, height);
		table.setBounds(1, 1, width, height);
		int index = table.getSelectionIndex();
		if (index != -1) table.setTopIndex(index);
		Rectangle rect = patternItem.getBounds();
		Point pt = patternItem.getParent().toDisplay(new Point(rect.x, rect.y));
		// The popup opens just below the drop-down item, converted to display coordinates, with
		// one extra pixel of border on each side.
		popup.setBounds(pt.x, pt.y + rect.height, width + 2, height + 2);
		popup.setVisible(true);
		table.setFocus();
	}

	/**
	 * Safe to call when the popup is already gone; focus chooses whether the text widget regains
	 * focus.
	 */
	private void hidePopup(boolean focus) {
		if (popup != null) {
			popup.dispose();
			popup = null;
			table = null;
		}
		if (focus) styledText.setFocus();
	}

	void handleTableEvent(Event e) {
		switch (e.type) {
		// On focus loss the popup closes without refocusing the text, since focus is already
		// moving elsewhere.
		case SWT.FocusOut: hidePopup(false); break;
		case SWT.Selection:
		// Selecting a row copies its pattern into the editor and closes the popup.
		case SWT.DefaultSelection: applySelectedPattern(); break;
		// Only a left-button release closes the popup; hidePopup tolerates the popup already
		// having been closed by a selection.
		case SWT.MouseUp: if (e.button != 1) return; hidePopup(true); break;
		case SWT.Traverse:
			switch (e.detail) {
			case SWT.TRAVERSE_RETURN:
			case SWT.TRAVERSE_ESCAPE:
			case SWT.TRAVERSE_ARROW_PREVIOUS:
			// These traversals are vetoed so Return, Escape and the arrows stay with the table as
			// key events.
			case SWT.TRAVERSE_ARROW_NEXT: e.doit = false; return;
			case SWT.TRAVERSE_TAB_PREVIOUS:
			case SWT.TRAVERSE_TAB_NEXT:
				// Tab traversal is attempted from the text widget instead, and the popup closes
				// only when that traversal succeeds.
				e.doit = styledText.traverse(e.detail);
				e.detail = SWT.TRAVERSE_NONE;
				if (!e.doit) return;
				hidePopup(true);
				return;
			}
			break;
		case SWT.KeyDown:
			// Escape or Alt with Up or Down closes the popup; Enter applies the selected row.
			if (e.character == SWT.ESC) hidePopup(true);
			else if ((e.stateMask & SWT.ALT) != 0 && (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN)) hidePopup(true);
			else if (e.character == SWT.CR) applySelectedPattern();
			break;
		}
	}

	/**
	 * The chosen pattern replaces the whole text and is selected, so typing replaces it; the popup
	 * closes even when nothing is selected.
	 */
	private void applySelectedPattern() {
		int index = table.getSelectionIndex();
		if (index >= 0) {
			styledText.setText(table.getItem(index).getText(0));
			styledText.selectAll();
		}
		hidePopup(true);
	}
}
