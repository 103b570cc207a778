/*
 * Modal, resizable editor for a string-to-string map written as one name=value pair per line. The
 * initial map is rendered into a StyledText, after which the entries field is set to null. Every
 * edit re-parses the text, which colours keys, equals signs, values and errors and attaches hover
 * messages; OK and the sort/format links are enabled only when parsing succeeds. OK stores the
 * parsed map in entries and closes, so open returns that map, or null after Cancel or closing. A
 * small undo/redo records inserted text chunks together with their offsets.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.EditorStyleRange;
import com.zaltenex.swt.LineWidget;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class StringMapPropDialog extends Dialog
{
	/**
	 * Insertion-ordered: holds the initial map until the controls are built, is null while
	 * editing, and holds the parsed map after OK.
	 */
	private LinkedHashMap<String, String> entries = new LinkedHashMap<>();
	/**
	 * Parallel with undoOffsets, newest first: the chunk at index i was inserted at offset i of
	 * the other list.
	 */
	private final LinkedList<String> undoStack = new LinkedList<>();
	private final LinkedList<Integer> undoOffsets = new LinkedList<>();
	/**
	 * Chunks removed by undo, newest first; redo appends them at the end of the text.
	 */
	private final LinkedList<String> redoStack = new LinkedList<>();
	private Button okButton;
	private Shell shell;
	private StyledText textEditor;
	private Link operationsLink;

	public StringMapPropDialog(Shell parent, Map<String, String> entries)
	{
		super(parent, SWT.NONE);

		if (entries != null)
			this.entries.putAll(entries);
		
		setText("String map editor");
	}

	public LinkedHashMap<String, String> open()
	{
		createControls();

		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();

		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();

		return entries;
	}

	private void createControls()
	{
		shell = new Shell(getParent(), SWT.TITLE | SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setText(getText());

		var ui = ApplicationUI.getInstance();
		
		ui.center(shell, 650, 500);
		
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		shell.setLayout(layout);

		GridData gridData;

		gridData = new GridData(SWT.TOP, SWT.TOP, false, false);
		gridData.verticalIndent = 10;
		gridData.horizontalIndent = 10;
		operationsLink = new Link(shell, SWT.NONE);
		operationsLink.setLayoutData(gridData);
		operationsLink.setText("Specify properties as \"name=value\". Map entries operations: <a href=\"s\">sort</a>, <a href=\"f\">format</a>.");
		operationsLink.addListener(SWT.Selection, e ->
		{
			// Sort re-parses, orders the keys with Utilities.COLLATOR and rewrites the text; it
			// does nothing while the text has errors because parseEntries then returns null.
			if ("s".equals(e.text))
			{
				LinkedHashMap<String, String> properties = parseEntries();

				if (properties != null)
				{
					ArrayList<String> keys = new ArrayList<>(properties.keySet());

					keys.sort(Utilities.COLLATOR);
					LinkedHashMap<String, String> sorted = new LinkedHashMap<>();
					keys.forEach(k -> sorted.put(k, properties.get(k)));
					writeEntries(sorted);
				}
			}
			else if ("f".equals(e.text))
			{
				// Format rewrites the parsed map, which trims keys and values and drops blank
				// lines; for example, "  a = 1 " becomes "a=1".
				LinkedHashMap<String, String> properties = parseEntries();

				if (properties != null)
					writeEntries(properties);
			}

		});
		
		Composite managerComposite = new Composite(shell, SWT.NONE);
		managerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		GridLayout managerLayout = new GridLayout();
		managerLayout.marginWidth = 10;
		managerLayout.marginHeight = 10;
		managerLayout.marginTop = 10;
		managerComposite.setLayout(managerLayout);

		textEditor = new StyledText(managerComposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		textEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		textEditor.setFont(ui.getFixedFont());
		textEditor.setMargins(3, 3, 3, 3);
		textEditor.addListener(SWT.MouseMove, e ->
		{
			String tooltip = null;

			try
			{
				// Pointing where there is no character makes getOffsetAtLocation throw, and a null
				// style range makes the cast below throw; both are swallowed, so the tooltip is
				// cleared.
				int offset = textEditor.getOffsetAtLocation(new Point(e.x, e.y));
				StyleRange sr = textEditor.getStyleRangeAtOffset(offset);

				tooltip = (String) sr.data;
			}
			catch (Exception ex)
			{}
			textEditor.setToolTipText(tooltip);
		});
		
		if (entries != null)
		{
			// Written before the Modify and ExtendedModify listeners are attached. This keeps the
			// Modify listener from touching okButton, which does not exist yet, and keeps the
			// initial text out of the undo stack.
			writeEntries(this.entries);
			entries = null;
		}
		
		textEditor.addListener(SWT.Modify, event ->
		{
			boolean good = parseEntries() != null;
			
			operationsLink.setEnabled(good);
			okButton.setEnabled(good);
		});

		// Add line before button bar
		LineWidget lw = new LineWidget(shell, true, SWT.NONE, 1);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		lw.setLayoutData(gridData);

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		GridLayout buttonLayout = new GridLayout(2, true);

		buttonLayout.marginTop = 10;
		buttonLayout.marginBottom = 10;
		buttonLayout.marginHeight = 0;
		buttonLayout.verticalSpacing = 0;
		buttonLayout.marginRight = 5;
		buttonComposite.setLayout(buttonLayout);

		okButton = new Button(buttonComposite, SWT.PUSH);
		shell.setDefaultButton(okButton);

		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = ui.cx(80);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, e ->
		{
			entries = parseEntries();
			
			if (entries != null)
				shell.dispose();
		});
		
		Button button = new Button(buttonComposite, SWT.PUSH);

		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		button.setLayoutData(gridData);
		button.setText("Cancel");
		button.addListener(SWT.Selection, e -> shell.dispose());
		
		// Parses once to colour the initial text; OK starts disabled regardless, and the Modify
		// listener enables it after an edit that parses cleanly.
		parseEntries();
		okButton.setEnabled(false);
		textEditor.setFocus();

		// Undo and redo
		textEditor.addExtendedModifyListener(new ExtendedModifyListener()
		{
			@Override
			public void modifyText(ExtendedModifyEvent event)
			{
				// text is what was inserted, delta is the net length change, and end is where the
				// replaced text ended. Recorded chunks at or after end shift by delta: a chunk at
				// 10, after 3 characters are typed at 5, moves to 13.
				String text = textEditor.getText().substring(event.start, event.start + event.length);
				int delta = event.length - event.replacedText.length();
				int end = event.start + event.replacedText.length();

				for (int i = 0; i < undoOffsets.size(); i++)
					if (undoOffsets.get(i) >= end)
						undoOffsets.set(i, undoOffsets.get(i) + delta);

				// Pure deletions record nothing. At 400 chunks the oldest is dropped from the tail
				// before the new one goes on the head.
				if (!text.isEmpty())
				{
					if (undoStack.size() == 400)
					{
						undoStack.remove(undoStack.size() - 1);
						undoOffsets.remove(undoOffsets.size() - 1);
					}

					undoStack.add(0, text);
					undoOffsets.add(0, event.start);
				}
			}
		});

		textEditor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent event)
			{
				if ((event.stateMask & SWT.CTRL) == SWT.CTRL)
				{
					// With Ctrl held, SWT reports the control code: Ctrl+Z gives 26, and 26 + 64 =
					// 90 ('Z'); Ctrl+Y gives 25 and maps to 89 ('Y').
					int character = event.character + 65 - 1;
					
					if (character == 90)
						undo();
					else if (character == 89)
						redo();
				}
			}
		});
	}

	/**
	 * Removes the latest recorded chunk from the position where it was inserted, and keeps that
	 * chunk for redo.
	 */
	private void undo()
	{
		if (undoStack.size() > 0)
		{
			String text = undoStack.remove(0);
			int start = undoOffsets.remove(0);
			int length = text.length();
			
			// The chunk is removed only if it still sits at its recorded offset unchanged;
			// otherwise the text is left alone, but the chunk still moves to redo. The removal
			// itself records nothing, though it shifts later offsets.
			if (start + length <= textEditor.getCharCount() && text.equals(textEditor.getTextRange(start, length)))
				textEditor.replaceTextRange(start, length, "");
			redoStack.add(0, text);
		}
	}
	
	/**
	 * Redo appends at the end of the text rather than at the original offset, and the append is
	 * recorded again as a new undo chunk.
	 */
	private void redo()
	{
		if (redoStack.size() > 0)
		{
			String text = redoStack.remove(0);
			
			moveCaretToEnd();
			textEditor.append(text);
			moveCaretToEnd();
		}
	}
	
	private void moveCaretToEnd()
	{
		textEditor.setCaretOffset(textEditor.getText().length());
	}
	
	/**
	 * Pairs are joined with '\n' and no trailing newline; once the listeners are attached, setText
	 * makes the whole rewritten text a single undo chunk at offset 0.
	 */
	private void writeEntries(LinkedHashMap<String, String> entries)
	{
		StringBuilder sb = new StringBuilder();
		boolean newLine = false;

		for (Map.Entry<String, String> set : entries.entrySet())
		{
			if (newLine)
				sb.append('\n');
			else
				newLine = true;

			sb.append(set.getKey()).append('=').append(set.getValue());
		}

		textEditor.setText(sb.toString());
	}
	
	/**
	 * Returns null if any non-blank line is bad; otherwise returns the map in line order. A line
	 * is split at its first '=', so values may contain '='. Keys must pass Atom.validateName and
	 * must not repeat.
	 */
	private LinkedHashMap<String, String> parseEntries()
	{
		boolean anyErrors = false;
		List<StyleRange> styleRanges = new ArrayList<>();
		LinkedHashMap<String, String> properties = new LinkedHashMap<>();
		int lineCount = textEditor.getLineCount();

		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++)
		{
			String line = textEditor.getLine(lineIndex);

			if (!line.trim().isEmpty())
			{
				int offSet = textEditor.getOffsetAtLine(lineIndex);
				int equalPos = line.indexOf('=');

				if (equalPos < 0)
				{
					StyleRange error = EditorStyleRange.createStyleRange(EditorStyleRange.SR_ERROR);

					anyErrors = true;
					error.data = "Missing '=' equal sign after key '" + line.trim() + "'";
					error.start = offSet;
					error.length = line.length();
					styleRanges.add(error);
				}
				else
				{
					String key = line.substring(0, equalPos).trim();
					String value = line.substring(equalPos + 1).trim();
					String atomError = Atom.validateName(key, false);

					if (atomError == null && !properties.containsKey(key))
					{
						properties.put(key, value);

						StyleRange keyText = EditorStyleRange.createStyleRange(EditorStyleRange.SR_KEYWORD);

						keyText.start = offSet;
						// The key range covers the raw text before '=', including any surrounding
						// spaces that were trimmed from the key.
						keyText.length = equalPos;
						styleRanges.add(keyText);

						StyleRange equals = EditorStyleRange.createStyleRange(EditorStyleRange.SR_COLON_EQUALS);

						equals.start = offSet + equalPos;
						equals.length = 1;
						styleRanges.add(equals);

						// Length of the raw text after '='; for "a=" it is 0, and no value range
						// is added.
						int temp = line.length() - equalPos - 1;

						if (temp > 0)
						{
							StyleRange valueText = EditorStyleRange.createStyleRange(EditorStyleRange.SR_STRING);

							valueText.start = offSet + equalPos + 1;
							valueText.length = temp;
							styleRanges.add(valueText);
						}
					}
					else
					{
						StyleRange error = EditorStyleRange.createStyleRange(EditorStyleRange.SR_ERROR);

						anyErrors = true;
						error.data = atomError != null ? "Key '" + key + "' " + atomError : "Duplicate key '" + key + "'";
						error.start = offSet;
						// An empty key, as in "=x", highlights the whole line, because a
						// zero-length range would show nothing.
						error.length = equalPos == 0 ? line.length() : equalPos;
						styleRanges.add(error);
					}

				}
			}
		}

		// Replaces every range on each parse, so highlighting from earlier text is cleared.
		textEditor.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
		return anyErrors ? null : properties;
	}
}
