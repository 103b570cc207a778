/*
 * A modal SWT dialog that edits the per-category custom patterns held by PatternManager.
 * buildShell fills a three-column table (category, pattern, description) from the manager. The
 * edit fields below the table feed Add, Change, Delete and Clear, which change only the table
 * rows. Each change to the category or a field runs updateState, which validates the pattern, sets
 * button states and rebuilds the right-click prompt menu when the category changes.
 * loadSelectedRow caches the selected row in selectedRow and the selected* fields, so updateState
 * can tell whether the fields differ from it. Nothing reaches PatternManager until OK calls
 * savePatterns; Cancel discards all table edits.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.PatternManager;
import com.zaltenex.prop.PatternManager.CategoryPatterns;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.swt.LineWidget;
import com.galvedor.LocaleInfo;
import com.galvedor.Value;
import com.galvedor.Value.Category;
import com.galvedor.Value.Type;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Text;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CustomPatternDialog extends Dialog {
	private final ApplicationUI applicationUI = ApplicationUI.getInstance();
	private Shell dialogShell;
	/**
	 * HTML help for the current category's prompts, or null when that category has no help entry;
	 * it persists between updateState calls because it is rebuilt only when the category changes.
	 */
	private String tooltipHtml;

	private Button okButton;
	private Button addButton;
	private Button clearButton;
	private Button deleteButton;
	private Button changeButton;
	/**
	 * Tooltip on the pattern field, created when there is prompt help or a parse error to show and
	 * disposed when there is neither.
	 */
	private IzToolTip tooltip;
	private Combo categoryCombo;
	private Table patternTable;
	private IZ_Text patternText;
	private Text descriptionText;

	/**
	 * Index of the row last copied into the edit fields, or -1 when none is selected; updateState
	 * compares the fields with the selected* values only while this is non-negative.
	 */
	private int selectedRow = -1;
	/**
	 * Combo index the context menu was last built for; starting at -1 makes the first real
	 * category selection build it.
	 */
	private int lastCategoryIndex = -1;
	private Category selectedCategory;
	private String selectedPattern;
	private String selectedDescription;

	/**
	 * Create a dialog window.
	 * @param shell
	 */
	public CustomPatternDialog(final Shell shell) {
		super(shell, SWT.NONE);
		setText("Customized Patterns");
	}

	/**
	 * Display the dialog window.
	 */
	public void open() {
		// The loop below returns only once the shell is disposed by OK, Cancel or closing the
		// window, so open blocks the caller until the dialog ends.
		buildShell();
		dialogShell.open();
		dialogShell.layout();

		Display display = getParent().getDisplay();
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private void buildShell() {
		int width;

		// PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
		dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		dialogShell.setText(getText());

		GridLayout shellLayout = new GridLayout();
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shellLayout.horizontalSpacing = 0;
		dialogShell.setLayout(shellLayout);

		// Two columns: the table spans both, then the edit fields sit on the left and the button
		// column on the right.
		GridLayout shellList = new GridLayout(2, false);
		shellList.verticalSpacing = 15;
		shellList.marginWidth = 10;
		shellList.marginHeight = 10;
		shellList.horizontalSpacing = 15;

		// Content list area.
		Composite content = new Composite(dialogShell, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		content.setLayout(shellList);

		// Pattern table.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		patternTable = new Table(content, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		patternTable.setLayoutData(gd);
		patternTable.addListener(SWT.Selection, e -> loadSelectedRow());

		TableColumn column1 = new TableColumn(patternTable, SWT.LEFT);
		column1.setText("Category");
		column1.setWidth(applicationUI.cx(90));

		TableColumn column2 = new TableColumn(patternTable, SWT.LEFT);
		column2.setText("Pattern");
		column2.setWidth(applicationUI.cx(350));

		TableColumn column3 = new TableColumn(patternTable, SWT.LEFT);
		column3.setText("Description");

		patternTable.setHeaderVisible(true);
		SWTHelper.addTableColumnResizer(patternTable);
		SWTHelper.addTableSorter(patternTable);

		// Show current patterns.
		for (final CategoryPatterns catPat : PatternManager.getInstance().getAllPatterns()) {
			if (!catPat.patterns.isEmpty()) {
				final String category = catPat.category.name();
				for (final String[] pattern : catPat.patterns) {
					final TableItem row = new TableItem(patternTable, SWT.NONE);
					row.setText(0, category);
					row.setText(1, pattern[0]);
					row.setText(2, pattern[1]);
				}
			}
		}
		// Flags duplicates that already exist in the loaded data.
		markDuplicates();

		// Edit controls.
		GridLayout fieldsList = new GridLayout(2, false);
		fieldsList.marginWidth = 0;
		fieldsList.marginHeight = 0;
		fieldsList.horizontalSpacing = 10;
		fieldsList.verticalSpacing = 10;

		Composite compFields = new Composite(content, SWT.NONE);
		compFields.setLayout(fieldsList);
		compFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label propertyLabel = new Label(compFields, SWT.NONE);
		propertyLabel.setText("Right-click Pattern for pattern items.");
		propertyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label categoryLabel = new Label(compFields, SWT.NONE);
		categoryLabel.setText("Category:");

		categoryCombo = new Combo(compFields, SWT.READ_ONLY | SWT.BORDER | SWT.FLAT);
		categoryCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		categoryCombo.addListener(SWT.Selection, e -> updateState());

		// Categories are added in enum order, so a combo index equals a Category ordinal;
		// updateState, addPattern, changePattern and loadSelectedRow all index Category.values()
		// with it.
		for (final Category category : Category.values()) {
			categoryCombo.add(category.name());
		}

		Label patternLabel = new Label(compFields, SWT.NONE);
		patternLabel.setText("Pattern:");
		patternLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		patternText = new IZ_Text(compFields, SWT.BORDER | SWT.SINGLE);
		patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		patternText.addListener(SWT.Modify, e -> updateState());

		Label descriptionLabel = new Label(compFields, SWT.NONE);
		descriptionLabel.setText("Description:");
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		descriptionText = new Text(compFields, SWT.BORDER | SWT.SINGLE);
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		descriptionText.addListener(SWT.Modify, e -> updateState());

		// Button column.
		GridLayout buttonsList = new GridLayout();
		buttonsList.marginWidth = 0;
		buttonsList.marginHeight = 0;
		buttonsList.verticalSpacing = 5;

		GridData gdButtons = new GridData(SWT.FILL, SWT.TOP, false, false);
		// The same width is reused as the OK button's width hint so OK lines up with the button
		// column.
		width = gdButtons.widthHint = applicationUI.cx(80);

		Composite compButtons = new Composite(content, SWT.NONE);
		compButtons.setLayout(buttonsList);
		compButtons.setLayoutData(gdButtons);

		// Button column entries.
		clearButton = new Button(compButtons, SWT.PUSH);
		clearButton.setText("&Clear");
		clearButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		clearButton.setEnabled(false);
		clearButton.addListener(SWT.Selection, e -> clearFields());

		addButton = new Button(compButtons, SWT.PUSH);
		addButton.setText("&Add");
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addButton.setEnabled(false);
		addButton.addListener(SWT.Selection, e -> addPattern());

		deleteButton = new Button(compButtons, SWT.PUSH);
		deleteButton.setText("&Delete");
		deleteButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		deleteButton.setEnabled(false);
		deleteButton.addListener(SWT.Selection, e -> deletePattern());

		changeButton = new Button(compButtons, SWT.PUSH);
		changeButton.setText("C&hange");
		changeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		changeButton.setEnabled(false);
		changeButton.addListener(SWT.Selection, e -> changePattern());

		// Horizontal separator.

		LineWidget labelSepHorizontal = new LineWidget(dialogShell, true, SWT.NONE, 1);
		labelSepHorizontal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Dialog buttons.
		Composite dialogButtons = new Composite(dialogShell, SWT.NONE);
		dialogButtons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		GridLayout buttonGrid = new GridLayout(2, true);
		buttonGrid.marginTop = 10;
		buttonGrid.marginBottom = 10;
		buttonGrid.marginHeight = 0;
		buttonGrid.verticalSpacing = 0;
		buttonGrid.marginRight = 5;
		dialogButtons.setLayout(buttonGrid);

		okButton = new Button(dialogButtons, SWT.PUSH);
		dialogShell.setDefaultButton(okButton);

		GridData okButtonLayout = new GridData(SWT.FILL, SWT.CENTER, false, false);
		okButtonLayout.widthHint = width;
		okButton.setLayoutData(okButtonLayout);
		okButton.setText("OK");
		// OK stays disabled until Add, Change or Delete edits the table; Cancel is always enabled.
		okButton.setEnabled(false);
		okButton.addListener(SWT.Selection, e -> {
			savePatterns();
			dialogShell.dispose();
		});

		Button cancelButton = new Button(dialogButtons, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, e -> dialogShell.dispose());

		// Initialize button states.
		updateState();

		// Locate the dialog.
		applicationUI.center(dialogShell, "pattern.gif", 800, 500);
	}

	/**
	 * Enable add button only if complete pattern entered. Prompt with an error
	 * tooltip if pattern is not valid. Show prompt menu for current category.
	 */
	private void updateState() {
		final int category = categoryCombo.getSelectionIndex();
		final String pattern = patternText.getText();
		final String description = descriptionText.getText();
		String errorText = null;

		// Enable clear button if some text entered.
		clearButton.setEnabled(!pattern.isEmpty() || !description.isEmpty());

		// Enable change button if item selected and data differs.
		boolean enableChange = selectedRow >= 0 && (category != selectedCategory.ordinal()
			|| !pattern.equals(selectedPattern) || !description.equals(selectedDescription));

		// If have pattern text then validate it.
		boolean enableAdd = category >= 0 && !pattern.isEmpty();
		if (enableAdd) {
			// Assume invalid until the pattern parses.
			enableAdd = false;

			// Find type structure based on category selected.
			for (final Type type : Type.values()) {
				// Only the first Type in the selected category is tried, because of the break; if
				// no Type belongs to it, enableAdd stays false and Add and Change stay disabled
				// for any pattern.
				if (type.category.ordinal() == category) {
					try {
						// Parse the current pattern.
						type.getDefaultValue(false).getString(pattern, LocaleInfo.getCurrent(false));

						patternText.setForeground(null);
						patternText.setBackground(null);
						enableAdd = true;
					} catch (Exception e) {
						// Exception, prepare error message.
						errorText = e.getMessage();
						patternText.setForeground(applicationUI.errorForeground);
						patternText.setBackground(applicationUI.errorBackground);
					}
					break;
				}
			}
		}

		addButton.setEnabled(category >= 0 && enableAdd);
		changeButton.setEnabled(enableChange && enableAdd);

		// If category has changed then update context menu.
		if (category >= 0 && category != lastCategoryIndex) {
			// Dispose previous menu.
			Menu oldMenu = patternText.getMenu();
			if (oldMenu != null) {
				oldMenu.dispose();
				patternText.setMenu(null);
			}

			// Get menu items from pattern text data type.
			final Menu menu = new Menu(patternText);
			patternText.setMenu(menu);
			String tooltip = null;

			final Category[] categories = Category.values();

			lastCategoryIndex = category;

			if (categories[category].prompts != null) {
				// Build menu; an entry starting with NUL holds the tooltip text.
				for (final String item : categories[category].prompts) {
					// A "-" entry becomes a separator; other entries are insertable text,
					// optionally followed by a tab and a label.
					if (item.equals("-")) {
						new MenuItem(menu, SWT.SEPARATOR);
					} else if (item.startsWith("\0")) {
						tooltip = item.substring(1);
					} else {
						final MenuItem menuItem = new MenuItem(menu, SWT.NONE);
						// The tab shows as a dash in the label, e.g. "X\tY" reads "X   –  Y", but
						// only "X" is inserted.
						menuItem.setText(item.replace("\t", "   \u2013  "));
						menuItem.addListener(SWT.Selection, e -> {
							int tab = item.indexOf('\t');
							String insert = tab < 0 ? item : item.substring(0, tab);
							String text = patternText.getText();
							Point carat = patternText.getSelection();
							// The inserted text replaces the current selection and the caret moves
							// after it, e.g. text "ab" with caret (1,1) and insert "X" gives "aXb"
							// with caret 2; setText fires Modify, so the result is revalidated.
							int start = Math.min(carat.x, carat.y);
							int end = Math.max(carat.x, carat.y);
							text = text.substring(0, start) + insert + text.substring(end);
							carat.x = carat.y = start + insert.length();

							patternText.setText(text);
							patternText.setSelection(carat);
						});
					}
				}
			}

			// Happens when the category has no prompts or only a help entry.
			if (menu.getItemCount() == 0) {
				// No menu items, create a placeholder.
				final MenuItem menuItem = new MenuItem(menu, SWT.NONE);
				menuItem.setText("(Pattern prompting unavailable)");
				menuItem.setEnabled(false);
			}

			tooltipHtml = tooltip == null ? null
				: "<style>p{margin-top:5px;margin-bottom:3px;}</style><div style='min-width:1000px;'>" + tooltip
					+ "</div>";
		}

		// A parse error takes priority over prompt help and is shown as plain text; the HTML help
		// returns once the pattern parses.
		if (tooltipHtml == null && errorText == null) {
			// Clear the tooltip.
			if (tooltip != null) {
				tooltip.dispose();
				tooltip = null;
			}
		} else {
			// Display the tooltip.
			if (tooltip == null) {
				tooltip = new IzToolTip(patternText);
				tooltip.setHideTimeout(false);
				tooltip.setUseSystem(false);
			}

			if (errorText != null) {
				tooltip.setText(errorText, 0);
			} else {
				tooltip.setHTMLText(tooltipHtml);
			}
		}
	}

	/**
	 * Clear pattern fields.
	 */
	private void clearFields() {
		// Each setText fires Modify, so updateState then disables Clear and Add; the category and
		// table selection are left as they were.
		patternText.setText("");
		descriptionText.setText("");
		patternText.setFocus();
	}

	/**
	 * Add new pattern.
	 */
	private void addPattern() {
		final int category = categoryCombo.getSelectionIndex();
		final String pattern = patternText.getText();

		if (category >= 0 && !pattern.isEmpty()) {
			// The row is appended at the end, then selected and loaded so selectedRow points at it
			// and Change compares against the new values; duplicates are allowed here and only
			// flagged by markDuplicates.
			final TableItem row = new TableItem(patternTable, SWT.NONE);
			row.setText(0, Category.values()[category].name());
			row.setText(1, pattern);
			row.setText(2, descriptionText.getText());
			patternTable.setSelection(row);
			loadSelectedRow();
			okButton.setEnabled(true);
			markDuplicates();
		}
	}

	/**
	 * Delete pattern.
	 */
	private void deletePattern() {
		final int row = patternTable.getSelectionIndex();
		if (row >= 0) {
			// If no row is selected after removal, loadSelectedRow sets selectedRow to -1 and
			// disables Delete, while the fields keep the removed values.
			patternTable.remove(row);
			loadSelectedRow();
			okButton.setEnabled(true);
			markDuplicates();
		}
	}

	/**
	 * Change pattern.
	 */
	private void changePattern() {
		final int category = categoryCombo.getSelectionIndex();
		final String pattern = patternText.getText();

		if (category >= 0 && selectedRow >= 0 && !pattern.isEmpty()) {
			// Rewrites the loaded row in place, so selectedRow still points at it.
			final TableItem row = patternTable.getItem(selectedRow);
			row.setText(0, Category.values()[category].name());
			row.setText(1, patternText.getText());
			row.setText(2, descriptionText.getText());
			okButton.setEnabled(true);
			markDuplicates();
		}
	}

	/**
	 * Highlight duplicate entries and, if duplicates found, display warning.
	 */
	private void markDuplicates() {
		boolean warning = false;
		final TableItem[] rows = patternTable.getItems();
		final int nRows = rows.length;

		// Find and mark duplicates.
		for (int i = 0; i < nRows; i++) {
			final String category = rows[i].getText(0);
			final String pattern = rows[i].getText(1);
			boolean duplicate = false;

			for (int j = 0; j < nRows; j++) {
				if (j != i && category.equals(rows[j].getText(0)) && pattern.equals(rows[j].getText(1))) {
					duplicate = true;
					break;
				}
			}

			if (duplicate) {
				warning = true;
				// Only the Pattern column is coloured, so clearing it on non-duplicates removes
				// marks left by earlier edits.
				rows[i].setBackground(1, applicationUI.warningBackground);
				rows[i].setForeground(1, applicationUI.warningForeground);
			} else {
				rows[i].setBackground(1, null);
				rows[i].setForeground(1, null);
			}
		}

		// Display tooltip if duplicates found.
		patternTable.setToolTipText(
			warning ? "Table contains duplicate pattern definitions,\nonly the first duplicate pattern will be retained"
				: null);
	}

	/**
	 * Copy selected pattern into input fields.
	 */
	private void loadSelectedRow() {
		selectedRow = patternTable.getSelectionIndex();
		deleteButton.setEnabled(selectedRow >= 0);

		if (selectedRow >= 0) {
			TableItem row = patternTable.getItem(selectedRow);
			try {
				// Rows hold the enum name written by buildShell, addPattern or changePattern, so
				// valueOf maps it back; an unknown name leaves selectedCategory null.
				selectedCategory = Value.Category.valueOf(row.getText(0));
			} catch (Exception e) {
				selectedCategory = null;
			}
			selectedPattern = row.getText(1);
			selectedDescription = row.getText(2);

			int category = selectedCategory.ordinal();

			// Each setText fires Modify and a full updateState pass, so only values that differ
			// are written back.
			if (categoryCombo.getSelectionIndex() != category) {
				categoryCombo.select(category);
			}

			if (!patternText.getText().equals(selectedPattern)) {
				patternText.setText(selectedPattern);
			}

			if (!descriptionText.getText().equals(selectedDescription)) {
				descriptionText.setText(selectedDescription);
			}
		}
	}

	/**
	 * Write the pattern table to the pattern manager.
	 */
	private void savePatterns() {
		// Rebuild the category list.
		Map<Category, CategoryPatterns> categories = new HashMap<>();

		// Rows are read in current table order, which decides which duplicate wins.
		for (TableItem row : patternTable.getItems()) {
			Category category = null;
			try {
				// Rows with an unknown category name are skipped rather than saved.
				category = Value.Category.valueOf(row.getText(0));
			} catch (Exception e) {
				// If don't recognize category string then skip.
				continue;
			}

			CategoryPatterns catPat = categories.get(category);
			if (catPat == null) {
				catPat = new CategoryPatterns(category);
				categories.put(category, catPat);
			}

			// Check for duplicate patterns.
			String pattern = row.getText(1);
			boolean duplicate = false;
			// Within a category the first row with a given pattern is kept along with its
			// description, and later rows with the same pattern are dropped.
			for (String[] strings : catPat.patterns) {
				if (strings[0].equals(pattern)) {
					duplicate = true;
					break;
				}
			}

			if (!duplicate) {
				catPat.patterns.add(new String[] { pattern, row.getText(2) });
			}
		}

		// Set the property.
		PatternManager.getInstance().setPatterns(categories.values());
	}
}
