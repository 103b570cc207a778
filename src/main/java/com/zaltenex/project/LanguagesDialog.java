/*
 * Shows a modal dialog for editing which language codes an application is built for, which extra
 * codes map onto each of them, and which one is the default. The constructor loads the definitions
 * from the AppLanguages into a code-to-list map, and the right-hand table displays that map.
 * Left-table selections and context-menu actions add codes to the map, and edits in the text field
 * are validated and then written back into the selected row. The UI flags noError, dirty and
 * updatingText decide when writes happen and when OK is enabled. Only applyChanges copies the map
 * back into the AppLanguages, and open returns true only in that case.
 */
package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.navigator.StringMapPropContentProvider;
import com.zaltenex.navigator.StringMapPropLabelProvider;
import com.zaltenex.selector.LanguageCodeComposite;
import com.zaltenex.swt.LineWidget;
import com.galvedor.Utilities;
import com.galvedor.prop.AppLanguages;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringArrayProp;
import com.galvedor.prop.StringMapProp;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.swt.SWTHelper;
import com.galvedor.util.WindowsLikeFilenameFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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

/**
 * The dialog where the languages are modified
 */
class LanguagesDialog extends Dialog
{
    // Instance data ========================================================

    private final ApplicationUI         app              = ApplicationUI.getInstance();
    /**
     * Maps each known language code to its display name, used for validation, tooltips and the
     * default-language label.
     */
    private final Map<String, String>   languageNames    = LanguageMatch.getMap();
    /**
     * All known codes in collator order, so wildcard matches are listed alphabetically.
     */
    private final ArrayList<String>     sortedCodes;

    private final AppLanguages          appLanguages;
    private final StringMapProp         languageProp;
    /**
     * Maps each application-defined code to its comma-separated "also used for" list, where ""
     * means none. The viewer shows languageProp, and it is refreshed after every change to this
     * map.
     */
    private final Map<String, String>   definedLanguages;

    private LanguageCodeComposite    languageComposite;
    private ControlDecoration        textDecoration;

    private TableViewer              languageViewer;

    private Shell                    dialogShell;
    private Button                   okButton;
    private boolean                  result;

    private Text                     alsoUsedText;
    private MenuItem                 addNewItem;
    private MenuItem                 addAlsoUsedItem;

    private MenuItem                 removeItem;
    private MenuItem                 setDefaultItem;

    private Table                    definedTable;
    private Table                    codeTable;

    private CLabel                   errorLabel;

    private Label                    defaultLabel;

    /**
     * Code in column 0 of the selected right-hand row, set only by updateSelection.
     */
    private String                   selectedCode;
    /**
     * Code last picked in the left-hand language table, which is the one the add actions use.
     */
    private String                   currentCode;
    /**
     * Also-used list of the selected row, as last read from the table or the text field.
     */
    private String                   alsoUsedCodes;
    /**
     * True while updateSelection fills the text field, so the Modify handler validates without
     * writing back into the map.
     */
    private boolean                  updatingText;

    /**
     * False while the also-used text holds an error. That blocks adding codes, changing rows and
     * pressing OK.
     */
    private boolean                  noError    = true;
    /**
     * Set once the map has been changed in this dialog.
     */
    private boolean                  dirty;
    /**
     * Null when no default is set, for example after the default row is removed.
     */
    private String                   defaultCode;

    //-----------------------------------------------------------------------

    LanguagesDialog (Shell parent, AppLanguages appLanguages)
    {
        super(parent, SWT.NONE);

        this.appLanguages = appLanguages;

        // Copies the keys so that they can be sorted without touching the shared name map.
        sortedCodes = new ArrayList<>(languageNames.keySet());
        Collections.sort(sortedCodes, Utilities.COLLATOR);

        // THis map could be sorted as it is defined... but we do it in LanguagesDialog
        languageProp = new StringMapProp(Atom.LANG);
        definedLanguages = languageProp.getHashMap();

        // Each definition is "code<TAB>list", e.g. "en\tda,no,sv" becomes key "en" with value
        // "da,no,sv". The split is at the first tab, and strings without a tab are skipped.
        for (String s : (List<String>)(List)appLanguages.getLanguageDefinitions().getArrayList())
        {
            int tab = s.indexOf('\t');
            if (tab >=0)
                definedLanguages.put(s.substring(0, tab), s.substring(tab+ 1));
        }

        // Read once here; later changes to this value stay local until applyChanges stores them.
        defaultCode = appLanguages.getDefaultLanguageCode();
    }

    //-----------------------------------------------------------------------

    boolean open ()
    {
        // Runs a local event loop until the shell is disposed, either by OK or by Cancel, so this
        // call blocks the caller.
        createShell();
        dialogShell.open();
        dialogShell.layout();

        Display display = getParent().getDisplay();
        while (!dialogShell.isDisposed())
        {
            if (!display.readAndDispatch())
                display.sleep();
        }

        // Stays false unless applyChanges ran, so Cancel or closing the window returns false.
        return result;
    }

    //-----------------------------------------------------------------------

    private void createShell ()
    {
        // Primary modal, so the parent window gets no input while the dialog is open.
        dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
        dialogShell.setText("Configured application languages");
        dialogShell.setImage(app.imageTranslate);

        GridLayout layout = new GridLayout(1, true);
        layout.marginTop = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        dialogShell.setLayout(layout);

        GridLayout grlayout = new GridLayout(2, false);
        grlayout.marginHeight = 10;
        grlayout.marginWidth = 10;
        grlayout.horizontalSpacing = 10;
        grlayout.verticalSpacing = 10;
        Composite composite = new Composite(dialogShell, SWT.NONE);
        composite.setLayout(grlayout);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // Add labels
        Label label = new Label(composite, SWT.WRAP);
        label.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));
        label.setText("Add all languages that are defined in the application and optionally the languages " +
                        "that also will be shown in that language.\nRight-click in the tables to display a menu for available actions");

        // Default language code label setup
        defaultLabel = new Label(composite, SWT.NONE);
        // Must run after defaultLabel is created, because it sets the label's text and font.
        updateDefaultLabel();

        // Add language composite to the left spanning two rows
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 2);
        languageComposite = new LanguageCodeComposite(composite, SWT.NONE, 0, 0, false);
        languageComposite.setLayoutData(gridData);
        // The callback fires whenever the left-hand selection changes, and it recomputes which add
        // menu items apply.
        languageComposite.setLanguageCode(null, () -> updateAddItems());
        codeTable = languageComposite.getTable();
        // Double-clicking a code runs whichever single add action is currently enabled.
        codeTable.addListener(SWT.DefaultSelection, event -> toggleAdd());

        Menu contextMenu = new Menu(codeTable);
        codeTable.setMenu(contextMenu);

        addNewItem = new MenuItem(contextMenu, SWT.PUSH);
        addNewItem.addListener(SWT.Selection, event -> addNewLanguage());
        addNewItem.setText("Add as new 'Application-defined' entry");
        addNewItem.setImage(app.getNewImage(app.imageTranslate));
        // Both add items start disabled until a code is picked in the left table.
        addNewItem.setEnabled(false);

        SWTHelper.addMenuSeparator(contextMenu);

        addAlsoUsedItem = new MenuItem(contextMenu, SWT.PUSH);
        addAlsoUsedItem.addListener(SWT.Selection, event -> appendAlsoUsed());
        addAlsoUsedItem.setText("Add to 'Also used for' languages");
        addAlsoUsedItem.setImage(app.imageAdd);
        addAlsoUsedItem.setEnabled(false);

        GridData tableData = new GridData(GridData.FILL, GridData.FILL, false, true);
        tableData.widthHint = app.cx(300);

        // SINGLE selection, because updateSelection and the also-used field handle one row at a
        // time.
        languageViewer = new TableViewer(composite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        definedTable = languageViewer.getTable();
        definedTable.setLayoutData(tableData);
        definedTable.setLinesVisible(true);
        definedTable.setHeaderVisible(true);

        Image image = app.getImage("decorator_assist.gif");
        ControlDecoration tableDecorator = new ControlDecoration(definedTable, SWT.TOP | SWT.LEFT);
        tableDecorator.setImage(image);
        tableDecorator.setDescriptionText("The 'Application-defined' column should contain the list of all the languages " +
                "that the application is built for.\n" +
                "The 'Also used for' column maps other language codes that also will use the left column's application-defined language.\n" +
                "This can be used e.g. to defined 'Application-defined' to 'en' (English) that in conjuction with 'Also used for' defined\n" +
                "as 'da,no,sv' to use the English version of the application for Danish, Norwegian and Swedish.");

        TableColumn nameColumn = new TableColumn(definedTable, SWT.NONE);
        nameColumn.setText("Application-defined");
        nameColumn.setWidth(150);
        nameColumn.setToolTipText("Defines the languages that the application can be displayed in");

        TableColumn codeColumn = new TableColumn(definedTable, SWT.LEFT);
        codeColumn.setText("Also used for");
        codeColumn.setToolTipText("Defines the languages also will be shown in the corresponding application-defined language.");

        SWTHelper.addTableSorter(definedTable);
        SWTHelper.addTableColumnResizer(definedTable);
        definedTable.setSortColumn(nameColumn);
        definedTable.setSortDirection(SWT.UP);

        languageViewer.setContentProvider(new StringMapPropContentProvider());
        // The label provider gets the prop so it can render the code in column 0 and its list in
        // column 1.
        languageViewer.setLabelProvider(new StringMapPropLabelProvider(languageProp));
        languageViewer.setInput(languageProp);

        // Each row change reloads the text field and updates the remove and set-default menu
        // items.
        languageViewer.addSelectionChangedListener(event -> updateSelection());

        Menu tableMenu = new Menu(definedTable);
        definedTable.setMenu(tableMenu);

        setDefaultItem = new MenuItem(tableMenu, SWT.PUSH);
        setDefaultItem.addListener(SWT.Selection, event -> setAsDefault());
        setDefaultItem.setText("Set default language");
        setDefaultItem.setImage(app.imageTranslate);
        // Stays disabled until a row other than the current default is selected.
        setDefaultItem.setEnabled(false);

        SWTHelper.addMenuSeparator(tableMenu);

        removeItem = new MenuItem(tableMenu, SWT.PUSH);
        removeItem.addListener(SWT.Selection, event -> removeDefinedLanguage());
        removeItem.setText("Removed defined language");
        removeItem.setImage(app.getWorkBenchImage("IMG_TOOL_DELETE"));
        removeItem.setEnabled(false);

        grlayout = new GridLayout(2, false);
        grlayout.marginWidth = 10;
        grlayout.marginHeight = 0;
        grlayout.marginBottom = 10;
        grlayout.horizontalSpacing = 10;
        composite = new Composite(dialogShell, SWT.NONE);
        composite.setLayout(grlayout);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

        label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText("Also used for:");

        ControlDecoration dec = new ControlDecoration(label, SWT.TOP | SWT.LEFT);
        dec.setImage(image);
        dec.setDescriptionText("The 'Also used for' column maps other language codes that also will use the left column's application-defined language.\n" +
                               "Specify a comma-separated list of valid language codes.\n" +
                               "The wildcard characters '*' and '?' are supported");

        String alsoUsedHint= "Enter comma-separated language codes with optional wildcards ('*' and '?')";
        alsoUsedText = new Text(composite, SWT.BORDER | SWT.SINGLE);
        alsoUsedText.setMessage(alsoUsedHint);

        alsoUsedText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        // Every keystroke revalidates the list and, for user edits, writes it straight into the
        // map.
        alsoUsedText.addListener(SWT.Modify, event -> validateAlsoUsed());
        // Enabled only while a row is selected, because edits are stored under selectedCode.
        alsoUsedText.setEnabled(false);

        textDecoration = new ControlDecoration(alsoUsedText, SWT.TOP | SWT.LEFT);
        textDecoration.setImage(app.getImage("decorator_info.gif"));
        textDecoration.setDescriptionText(alsoUsedHint);

        // Add horizontal line
        LineWidget line = new LineWidget(dialogShell, true, 0, 1);
        line.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        // Add cancel and OK buttons
        GridLayout buttonsLayout = new GridLayout(3, false);
        buttonsLayout.marginTop = 10;
        buttonsLayout.marginBottom = 10;
        buttonsLayout.marginHeight = 0;
        buttonsLayout.verticalSpacing = 0;
        buttonsLayout.marginRight = 5;

        composite = new Composite(dialogShell, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        composite.setLayout(buttonsLayout);

        errorLabel = new CLabel(composite, SWT.NONE);
        errorLabel.setImage(app.imageError);
        // Hidden until updateError reports a problem.
        errorLabel.setVisible(false);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridData buttonData = new GridData(GridData.FILL, SWT.CENTER, false, false);
        // The chained assignment keeps the width so that the Cancel button gets the same width.
        int buttonWidth = buttonData.widthHint = app.cx(80);

        okButton = new Button(composite, SWT.PUSH);
        okButton.setLayoutData(buttonData);
        okButton.setText("OK");
        okButton.addListener(SWT.Selection, event -> applyChanges());
        // Enter triggers OK, which is why applyChanges checks that OK is enabled.
        dialogShell.setDefaultButton(okButton);

        buttonData = new GridData(GridData.FILL, SWT.CENTER, false, false);
        buttonData.widthHint = buttonWidth;
        Button cancelButton = new Button(composite, SWT.PUSH);
        cancelButton.setLayoutData(buttonData);
        cancelButton.setText("Cancel");
        // Disposes the shell without setting result, which discards every change to the local map.
        cancelButton.addListener(SWT.Selection, event -> dialogShell.dispose());

        app.center(dialogShell, 850, 695);
    }

    //------------------------------------------------------------------------

    private void updateError (String errorString)
    {
        // Keeps the previous text when the error clears, because the label is hidden then anyway.
        if (errorString != null)
            errorLabel.setText(errorString);

        boolean isValid = errorString == null;
        // Nothing else changes while validity stays the same, so repeated errors only update the
        // message.
        if (isValid == noError)
            return;

        noError = isValid;

        alsoUsedText.setEnabled(definedTable.getSelectionIndex() >= 0);

        errorLabel.setVisible(!noError);
        // Disables the table during an error, so the user cannot switch rows and leave an invalid
        // list behind.
        definedTable.setEnabled(noError);
        // OK needs both a valid list and a change, e.g. fixing an error without any edit still
        // leaves OK disabled.
        okButton.setEnabled(noError && dirty);
    }

    //------------------------------------------------------------------------

    private void updateSelection ()
    {
        int selectedIndex = definedTable.getSelectionIndex();
        removeItem.setEnabled(selectedIndex >= 0);
        alsoUsedText.setEnabled(definedTable.getSelectionIndex() >= 0);

        boolean enableDefault = false;

        if (selectedIndex >= 0)
        {
            TableItem selectedItem = definedTable.getItem(selectedIndex);
            // Column 0 holds the code and column 1 holds its also-used list, as rendered by the
            // label provider.
            selectedCode = selectedItem.getText(0);
            alsoUsedCodes = selectedItem.getText(1);

            // setText fires Modify synchronously, so the flag stops validateAlsoUsed from writing
            // the unchanged value back as an edit.
            updatingText = true;
            alsoUsedText.setText(alsoUsedCodes);
            updatingText = false;

            // The current default gets no "set default" action.
            enableDefault = !selectedCode.equals(defaultCode);
        }

        setDefaultItem.setEnabled(enableDefault);
    }

    //------------------------------------------------------------------------

    private void validateAlsoUsed ()
    {
        HashSet<String> alreadyUsed = new HashSet<>();

        String errorString = null;
        StringBuilder validCodes = new StringBuilder();
        StringBuilder toolTip = new StringBuilder();

        String alsoUsedString = alsoUsedText.getText().trim();

        // An empty field yields no codes, which leaves alsoUsedCodes as "" and shows the default
        // hint below.
        if (!alsoUsedString.isEmpty())
            for (String code : alsoUsedString.split(","))
            {
                String description;

                // A duplicate is reported but still processed and kept, so the stored list can
                // contain it twice.
                if (alreadyUsed.contains(code))
                {
                    description = "Entry '" + code + "' is defined twice";
                    // Only the first error is shown in the error label, while every code's message
                    // goes into the tooltip.
                    if (errorString == null)
                        errorString = description;
                }
                else
                    alreadyUsed.add(code);

                // A code with '?' or '*' is matched against every known code, and its message
                // lists the matches in sorted order.
                if (code.indexOf('?') >= 0 || code.indexOf('*') >= 0)
                {
                    description = "Wildcard '"+code+"' matches: ";

                    boolean found = false;

                    for (String candidate : sortedCodes)
                        if (WindowsLikeFilenameFilter.isMatching(candidate, code, true, false))
                        {
                            if (found)
                                description += ", ";
                            // Builds "Wildcard 'x*' matches: A (xa), B (xb)", which the tooltip
                            // later splits into one line per match.
                            description += languageNames.get(candidate) + " (" + candidate + ')';
                            found = true;
                        }

                    if (!found)
                    {
                        description = "The wildcard '"+code+"' does not match any language codes";
                        if (errorString == null)
                            errorString = description;
                    }
                }
                else
                {
                    // A plain code must exist in the name map and must not itself be an
                    // application-defined code.
                    description = languageNames.get(code);

                    if (description == null)
                    {
                        description = "Language code '" + code + "' is not found";
                        if (errorString == null)
                            errorString = description;
                    }
                    else if (definedLanguages.containsKey(code))
                    {
                        description = "Language code '" + code + "' is already a defined language code";
                        if (errorString == null)
                            errorString = description;
                    }
                }

                // Each code gets its own tooltip line. validCodes holds every entered code,
                // invalid ones included.
                if (validCodes.length() > 0)
                {
                    validCodes.append(',');
                    toolTip.append('\n');
                }

                validCodes.append(code);
                toolTip.append(description);
            }

        String textBoxHint = toolTip.toString();
        // Example: "Wildcard 'x*' matches: A (xa), B (xb)" becomes a header plus " - A (xa)" and "
        // - B (xb)" on separate lines.
        String tooltip = textBoxHint.replace(": ", ":\n - ").replace(", ", "\n - ");

        // With no codes, the hint says the row's own code is used.
        if (toolTip.length() == 0)
        {
            toolTip.append("Uses the original original clients language code, i.e. '").
                append(selectedCode).append("', ").
                append(languageNames.get(selectedCode));

            textBoxHint = toolTip.toString();
            tooltip = textBoxHint;

            alsoUsedText.setMessage(textBoxHint);
        }

        // Runs before the write-back, so noError already reflects this text when OK is enabled
        // below.
        updateError(errorString);
        alsoUsedCodes = validCodes.toString();
        alsoUsedText.setToolTipText(textBoxHint);
        textDecoration.setDescriptionText(tooltip);

        // The list is stored even when it has errors, and OK then stays disabled through noError.
        if (!updatingText)
        {
            String currentValues = definedLanguages.get(selectedCode);
            // The selected row must exist in the map, because selectedCode comes from that table.
            assert (currentValues != null) : "Defined language not found";

            if (!alsoUsedCodes.equals(currentValues))
            {
                definedLanguages.put(selectedCode, alsoUsedCodes);
                languageViewer.refresh();
                dirty = true;
                okButton.setEnabled(noError);
            }
        }
    }

    //------------------------------------------------------------------------
    // Remove the language that is currently selected (from the right hand table)

    private void removeDefinedLanguage ()
    {
        // Does nothing when no row was selected or the code is already gone.
        if (definedLanguages.remove(selectedCode) != null)
        {
            setDefaultItem.setEnabled(false);
            languageViewer.refresh();
            okButton.setEnabled(true);

            // Removing the default row clears the default, and the label then shows a bold
            // warning.
            if (selectedCode.equals(defaultCode))
            {
                defaultCode = null;
                updateDefaultLabel();
            }
        }
    }

    //------------------------------------------------------------------------

    private void updateAddItems ()
    {
        // Called from the language composite's callback and after each add, so both menu items
        // always match the current state.
        currentCode = languageComposite.getLanguageCode();
        // A code can be added only if it is not already defined and no error is pending.
        boolean enabled = noError && currentCode != null && !currentCode.isEmpty() && !definedLanguages.containsKey(currentCode);
        addNewItem.setEnabled(enabled);

        // Appending needs a selected row, and the code must not already be in its list, e.g. with
        // "da,no" selected, "sv" is allowed and "no" is not.
        if (enabled && definedTable.getSelectionIndex() >= 0 && alsoUsedCodes != null)
        {
            for (String code : alsoUsedCodes.split(","))
                if (code.equals(currentCode))
                {
                    enabled = false;
                    break;
                }
        }
        else
            enabled = false;

        addAlsoUsedItem.setEnabled(enabled);
    }

    private void toggleAdd ()
    {
        boolean addEnabled = addNewItem.isEnabled();
        boolean appendEnabled = addAlsoUsedItem.isEnabled();

        // When both actions are possible the double-click is ambiguous and does nothing.
        if (addEnabled && !appendEnabled)
            addNewLanguage();
        else if (appendEnabled && !addEnabled)
            appendAlsoUsed();
    }

    //------------------------------------------------------------------------
    // Add a language that appears in the left-hand table as a new application-defined (either by double-click or menu item)

    private void addNewLanguage ()
    {
        // The language list itself is sorted alphabetically when the AppLanguages is written
        definedLanguages.put(currentCode, "");
        // Refresh first so that a row exists for the selection below.
        languageViewer.refresh();
        okButton.setEnabled(dirty = true);
        // Selecting the new row fires updateSelection, which loads its empty list into the field.
        languageViewer.setSelection(new StructuredSelection(currentCode));
        // The code is now defined, so both add items turn off.
        updateAddItems();
    }

    //------------------------------------------------------------------------

    private void appendAlsoUsed ()
    {
        // E.g. "da" plus current "sv" gives "da,sv".
        if (alsoUsedCodes.isEmpty())
            alsoUsedCodes = currentCode;
        else
            alsoUsedCodes += ","+currentCode;

        // updatingText is false, so the Modify event validates the new list and stores it in the
        // selected row's entry.
        alsoUsedText.setText(alsoUsedCodes);
        okButton.setEnabled(dirty = true);
    }


    /**
     * Extract the definedLanguages and update the application
     */
    private void applyChanges ()
    {
        // Guards the default-button path, since Enter can reach here while OK should not apply.
        if (okButton.isEnabled())
        {
            try
            {
                StringArrayProp languageDefinitions = appLanguages.getProp(
                        Atom.LANG, StringArrayProp.class);
                // Creates the LANG list if the AppLanguages has none; otherwise it is emptied and
                // rebuilt in full.
                if (languageDefinitions == null)
                    appLanguages.addProp2((IGProp)(languageDefinitions = new StringArrayProp(Atom.LANG)));
                else
                    languageDefinitions.clear();

                ArrayList<String> keys = new ArrayList<String>(definedLanguages.keySet());
                // Sorts the keys so that the stored definitions come out in collator order
                // whatever order the map uses.
                Collections.sort(keys, Utilities.COLLATOR);

                for (String name : keys)
                    languageDefinitions.addString(name + '\t' + definedLanguages.get(name));

                // May store null if no default was chosen.
                appLanguages.setDefaultLanguageCode(defaultCode);
            }
            catch (PropException e)
            {
                // Some big bug
                throw new InternalError("Shouldn't be", e);
            }

            result = true;
            dialogShell.dispose();
        }
    }

    //-----------------------------------------------------------------------

    private void updateDefaultLabel ()
    {
        if (defaultCode == null)
        {
            defaultLabel.setText("Default language not specified!");
            defaultLabel.setFont(app.getBoldFont());
        }
        else
        {
            String name = languageNames.get(defaultCode);
            // A default code missing from the name map still shows its code, with a placeholder
            // name.
            if (name == null)
                name = "Unknown language";

            defaultLabel.setText("Default language: " + name + " (" + defaultCode + ')');
            // Null restores the label's default font after the bold warning.
            defaultLabel.setFont(null);
        }
    }

    //-----------------------------------------------------------------------

    private void setAsDefault ()
    {
        // The chosen row is now the default, so the item is disabled until another row is
        // selected.
        setDefaultItem.setEnabled(false);
        defaultCode = selectedCode;

        updateDefaultLabel();
    }
}
