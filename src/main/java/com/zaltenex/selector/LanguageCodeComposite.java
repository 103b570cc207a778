/*
 * Provides a reusable panel for entering a language code: a text field paired with a filterable,
 * sortable table of codes from LanguageMatch.getMap(). Typing a known code selects and reveals its
 * row, clearing the filter if it would hide that row; choosing a row copies its code into the
 * field. The updating flag keeps these two handlers from triggering each other. After each text
 * change the Runnable given to setLanguageCode runs. addValidator hooks the field into a
 * ValidatorManager whose outcome is cached for isValid, and a check box remembered in the
 * preference store hides codes containing a hyphen.
 */
package com.zaltenex.selector;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.EndNodeTextFilter;
import com.zaltenex.navigator.StringMapPropContentProvider;
import com.zaltenex.navigator.StringMapPropLabelProvider;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.validator.ControlValidator;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.StringMapProp;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.WidgetSelected;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class LanguageCodeComposite extends Composite implements ModifyListener {
    private final Text codeText;
    private final Table table;
    private final IzFilter filter;
    private final TableViewer viewer;
    private final StringMapProp languages;
    /**
     * When true, an empty-code entry is added to the table and is selected for a null or empty
     * code.
     */
    private final boolean allowEmpty;
    /**
     * Called after each text modification; null while setLanguageCode runs, so its own setText is
     * not reported.
     */
    private Runnable changeListener;
    /**
     * Re-entrancy guard, raised while one side (text or table) pushes its value to the other, so
     * the resulting event on the other side is ignored.
     */
    private boolean updating;
    /**
     * Outcome of the last validator callback; false until addValidator's callback has run once.
     */
    private boolean valid;

    public LanguageCodeComposite(Composite parent, int style, int marginWidth, int marginHeight, boolean allowEmpty) {
        super(parent, style);

        this.allowEmpty = allowEmpty;

        ApplicationUI applicationUI = ApplicationUI.getInstance();

        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = marginWidth;
        layout.marginHeight = marginHeight;
        setLayout(layout);

        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        Label langLabel = new Label(this, SWT.NONE);
        langLabel.setText("Language:");
        langLabel.setLayoutData(gridData);

        gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gridData.widthHint = applicationUI.cx(200);
        // A one-pixel margin around the text over the border-colored background draws a thin frame
        // around the field.
        layout = new GridLayout();
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        Composite textComposite = new Composite(this, SWT.NONE);
        textComposite.setLayoutData(gridData);
        textComposite.setLayout(layout);
        textComposite.setBackground(ApplicationUI.getInstance().border);

        codeText = new Text(textComposite, SWT.SINGLE);
        codeText.setMessage("type language code");
        codeText.addModifyListener(this);
        codeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        codeText.moveAbove(langLabel);

        Label filterLabel = new Label(this, SWT.NONE);
        filterLabel.setText("&Filter:");
        filterLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        filter = new IzFilter(this, null);
        filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gridData.widthHint = applicationUI.cx(80);
        gridData.verticalIndent = 10;
        Label showLabel = new Label(this, SWT.NONE);
        showLabel.setText("Simple:");
        showLabel.setLayoutData(gridData);

        IPreferenceStore store = Activator.getInstance().getPreferenceStore();
        // Defaults to true, so the simple-only view is on until the user unchecks it.
        store.setDefault("lang.select.simple", true);

        gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gridData.verticalIndent = 10;
        final Button showSimple = new Button(this, SWT.CHECK);
        showSimple.setLayoutData(gridData);
        showSimple.setText("&Show only simple languages (without country or other additions)");
        showSimple.setSelection(store.getBoolean("lang.select.simple"));

        // With the box checked, String elements containing '-' are hidden: "en" stays, "en-US" is
        // dropped. The empty no-language key has no hyphen, so it always stays, and non-String
        // elements always pass.
        ViewerFilter showSimpleFilter = new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof String && showSimple.getSelection()) {
                    int index = ((String) element).indexOf('-');
                    if (index < 0) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
        };

        gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gridData.verticalIndent = 10;

        TableColumnLayout tcl = new TableColumnLayout();
        Composite tableComposite = new Composite(this, SWT.NONE);
        tableComposite.setLayoutData(gridData);
        tableComposite.setLayout(tcl);

        viewer = new TableViewer(tableComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        table = viewer.getTable();

        // Stores the choice and refreshes so both filters run again over all rows.
        showSimple.addSelectionListener(new WidgetSelected(event -> {
            store.setValue("lang.select.simple", showSimple.getSelection());

            viewer.refresh();
        }));

        TableColumn nameCol = new TableColumn(table, SWT.NONE);
        nameCol.setAlignment(SWT.LEFT);
        nameCol.setText("Name");
        tcl.setColumnData(nameCol, new ColumnWeightData(20));

        TableColumn valueCol = new TableColumn(table, SWT.LEFT);
        valueCol.setAlignment(SWT.LEFT);
        valueCol.setText("Value");
        tcl.setColumnData(valueCol, new ColumnWeightData(80));

        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        SWTHelper.addTableSorter(table);

        table.setSortColumn(nameCol);
        table.setSortDirection(SWT.UP);

        languages = new StringMapProp(Atom.SYSTEM);
        languages.getHashMap().putAll(LanguageMatch.getMap());

        // The "" key with a display value lets the user choose no language; a PropTypeException
        // from put is ignored, leaving the table without that row.
        if (allowEmpty) {
            try {
                languages.put("", "<No language>");
            } catch (PropTypeException e) {
            }
        }

        viewer.setContentProvider(new StringMapPropContentProvider());
        viewer.setLabelProvider(new StringMapPropLabelProvider(languages));

        final EndNodeTextFilter filterNameAndValue = new EndNodeTextFilter(viewer, filter);
        filterNameAndValue.setFilterColumn(1);
        // A row appears only if both the text filter and the simple-language filter accept it.
        viewer.setFilters(new ViewerFilter[] {
                filterNameAndValue, showSimpleFilter
        });
        viewer.setInput(languages);

        // Copies the selected row's code (column 0) into the field; updating is raised first so
        // the modifyText call this causes does not push the selection back into the table.
        viewer.addSelectionChangedListener(event -> {
            if (!updating) {
                updating = true;

                int row = table.getSelectionIndex();
                if (row >= 0) {
                    TableItem ti = table.getItem(row);
                    codeText.setText(ti.getText(0));
                }

                updating = false;
            }
        });
    }

    /**
     * Sets field and table together without notifying anyone: the old listener is dropped and
     * updating raised, so modifyText neither reselects nor calls out, and only then is the new
     * listener installed for later edits. Null or "" selects the no-language row when allowEmpty
     * is set and otherwise clears the selection.
     */
    public void setLanguageCode(String newCode, Runnable listener) {
        changeListener = null;

        updating = true;

        if (newCode != null && !newCode.isEmpty()) {
            viewer.setSelection(new StructuredSelection(newCode), true);

            codeText.setText(newCode);
        } else {
            if (allowEmpty) {
                viewer.setSelection(new StructuredSelection(""), true);
            } else {
                viewer.setSelection(StructuredSelection.EMPTY);
            }

            codeText.setText("");
        }

        updating = false;

        changeListener = listener;
    }

    public void addDoubleClickListener(Runnable runnable) {
        viewer.addDoubleClickListener((event) -> {
            runnable.run();
        });
    }

    /**
     * Returns the field text as typed, which need not be a code present in the table.
     */
    public String getLanguageCode() {
        return codeText.getText();
    }

    @Override
    public void modifyText(ModifyEvent event) {
        // For a typed change, looks the code up: a known code gets its row selected and revealed,
        // but first the filter is cleared if relaxedSearchIndexOf does not find the filter text in
        // that code's value, since the row would stay hidden. Unknown text clears the selection.
        if (!updating) {
            updating = true;

            String language = codeText.getText();
            String value = languages.getValue(language);
            if (value != null) {
                String filterText = filter.getText();

                if (!filterText.isEmpty()) {
                    int i = Utilities.relaxedSearchIndexOf(value, filterText);
                    if (i < 0) {
                        filter.clear();
                    }
                }

                viewer.setSelection(new StructuredSelection(language), true);
            } else {
                viewer.setSelection(StructuredSelection.EMPTY);
            }

            updating = false;
        }

        // Runs outside the guard, so the listener also hears changes made by picking a table row.
        if (changeListener != null) {
            changeListener.run();
        }
    }

    public void addValidator(ValidatorManager validatorManager, final boolean strict) {
        ControlValidator validator = validatorManager.newValidator(codeText, "Language", false);
        validator.setDecoratedControl(codeText.getParent());
        // Caches the outcome in valid; a disabled field always counts as valid.
        validator.setValidatorCallback((checker, text) -> {
            valid = !codeText.isEnabled() || languages.getValue(text) != null;

            if (valid) {
                return true;
            }

            // strict turns an unknown code into a blocking error; otherwise non-empty unknown text
            // only warns and empty text passes silently.
            if (strict) {
                checker.setErrorMessage("Language code not in list");
                return false;
            }

            if (!text.isEmpty()) {
                checker.setWarningMessage("Language code not in list");
            }

            return true;
        });
    }

    public Table getTable() {
        return table;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isLanguageValid(String language) {
        // Unlike the validator, this never accepts an empty code, even when allowEmpty added an ""
        // entry.
        if (!language.isEmpty() && languages.getValue(language) != null) {
            return true;
        }

        return false;
    }
}
