/*
 * Shows a modal dialog where the user picks or types a device-match name; showDialog returns that
 * name, or null on cancel or close. createShell builds a name field, a filter field and a
 * two-column table filled from DeviceMatch.getMap(). Selecting a row copies its Name cell into the
 * name field. Every edit of that field enables OK only while the text differs from the name the
 * dialog was opened with. OK, Enter through the default button and a double-click on a row all go
 * through accept, which stores the text and disposes the shell, ending the event loop in
 * showDialog.
 */
package com.zaltenex.selector;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.EndNodeTextFilter;
import com.zaltenex.navigator.StringMapPropContentProvider;
import com.zaltenex.navigator.StringMapPropLabelProvider;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.Atom;
import com.galvedor.prop.StringMapProp;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.WidgetSelected;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class DeviceMatchDialog extends Dialog implements ModifyListener {
    /**
     * Name selected and shown at open, and also the baseline that modifyText compares against, so
     * OK stays disabled until the text differs from it.
     */
    private final String initialName;

    private Shell shell;
    private Button okButton;
    /**
     * Only accept assigns a value, so Cancel and the window close box both make showDialog return
     * null.
     */
    private String result;

    private Text nameText;
    private TableViewer deviceViewer;
    private Composite contentComposite;

    DeviceMatchDialog(Shell parent, String initialName) {
        super(parent, SWT.NONE);

        this.initialName = initialName;
    }

    /**
     * Builds the shell, then runs a nested event loop that blocks the caller until the shell is
     * disposed; result is read only after that.
     */
    String showDialog() {
        createShell();

        shell.open();
        shell.layout();

        Display display = getParent().getDisplay();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

        return result;
    }

    private void createShell() {
        ApplicationUI applicationUI = ApplicationUI.getInstance();

        shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("Device match");
        shell.setImage(applicationUI.getImage("devices.gif"));
        applicationUI.center(shell, 600, 800);

        // The shell is a single zero-margin column stacking the content area, a separator line and
        // the right-aligned button row.
        GridLayout layout = new GridLayout(1, true);
        layout.marginTop = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);

        contentComposite = new Composite(shell, SWT.NONE);
        // Three columns: each label takes one cell and its field spans the other two, while the
        // table spans all three.
        layout = new GridLayout(3, false);
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        contentComposite.setLayout(layout);
        contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label nameLabel = new Label(contentComposite, SWT.NONE);
        nameLabel.setText("&Name:");
        nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);

        // The bordered wrapper gives the borderless Text a frame, and FillLayout stretches the
        // text over it.
        Composite stackComposite = new Composite(contentComposite, SWT.BORDER);
        stackComposite.setLayoutData(gridData);
        stackComposite.setLayout(new FillLayout());

        nameText = new Text(stackComposite, SWT.NONE);
        nameText.setMessage("type \"name\" from list below for device match");

        Label filterLabel = new Label(contentComposite, SWT.NONE);
        filterLabel.setText("&Filter:");
        filterLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        IzFilter filter = new IzFilter(contentComposite, null);
        filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        gridData2.verticalIndent = 10;

        Composite tableComposite = new Composite(contentComposite, SWT.NONE);
        tableComposite.setLayoutData(gridData2);

        deviceViewer = new TableViewer(tableComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
        Table deviceTable = deviceViewer.getTable();

        // Columns are sized by weight as the table resizes, so Name gets 20 of 100 parts and Value
        // 80, e.g. 120 and 480 pixels of a 600-pixel-wide table.
        TableColumnLayout tcl = new TableColumnLayout();
        tableComposite.setLayout(tcl);

        TableColumn nameCol = new TableColumn(deviceTable, SWT.NONE);
        nameCol.setAlignment(SWT.LEFT);
        nameCol.setText("Name");
        tcl.setColumnData(nameCol, new ColumnWeightData(20));

        TableColumn valueCol = new TableColumn(deviceTable, SWT.LEFT);
        valueCol.setAlignment(SWT.LEFT);
        valueCol.setText("Value");
        tcl.setColumnData(valueCol, new ColumnWeightData(80));

        deviceTable.setHeaderVisible(true);
        deviceTable.setLinesVisible(true);
        SWTHelper.addTableSorter(deviceTable);

        // Start sorted ascending on the Name column.
        deviceTable.setSortColumn(nameCol);
        deviceTable.setSortDirection(SWT.UP);

        // The same map property serves as viewer input and as the label provider's source, holding
        // the entries from DeviceMatch.getMap().
        StringMapProp devices = new StringMapProp(Atom.SYSTEM);
        devices.getHashMap().putAll(DeviceMatch.getMap());

        // The clicks of a double-click first select the row, which copies its name into nameText
        // and so enables OK unless it equals initialName; accept then closes only if OK is
        // enabled.
        deviceViewer.addDoubleClickListener((event) -> {
            accept();
        });

        deviceViewer.setContentProvider(new StringMapPropContentProvider());
        deviceViewer.setLabelProvider(new StringMapPropLabelProvider(devices));

        final EndNodeTextFilter filterNameAndValue = new EndNodeTextFilter(deviceViewer, filter);
        filterNameAndValue.setFilterColumn(1);
        // A row is shown only if this filter, bound to the IzFilter field, accepts it.
        deviceViewer.setFilters(new ViewerFilter[] {
                filterNameAndValue
        });
        deviceViewer.setInput(devices);

        // With SWT.SINGLE at most one row is selected; index -1 means the selection was cleared,
        // and the name field then keeps its text.
        deviceViewer.addSelectionChangedListener(event -> {
            int row = deviceTable.getSelectionIndex();
            if (row >= 0) {
                TableItem ti = deviceTable.getItem(row);
                nameText.setText(ti.getText(0));
            }
        });

        deviceTable.setFocus();

        LineWidget lineWidget = new LineWidget(shell, true, 0, 1);
        lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite buttonComposite = new Composite(shell, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        layout = new GridLayout(2, true);
        layout.marginTop = 10;
        layout.marginBottom = 10;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        layout.marginRight = 5;
        buttonComposite.setLayout(layout);

        okButton = new Button(buttonComposite, SWT.PUSH);
        // OK starts disabled and only modifyText enables it, so the dialog cannot be confirmed
        // with the unchanged name.
        okButton.setEnabled(false);
        // As default button, Enter in the dialog fires OK's selection listener and thus accept.
        shell.setDefaultButton(okButton);
        GridData gridData4 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gridData4.widthHint = 80;
        okButton.setLayoutData(gridData4);
        okButton.setText("OK");
        okButton.addSelectionListener(new WidgetSelected(event -> {
            accept();
        }));

        Button cancelButton = new Button(buttonComposite, SWT.PUSH);
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new WidgetSelected(event -> {
            result = null;

            shell.dispose();
        }));

        // Selecting the initial name reveals its row and fires the selection listener, which
        // writes the row's Name cell into nameText while no modify listener is registered yet.
        if (initialName != null && deviceViewer != null) {
            deviceViewer.setSelection(new StructuredSelection(initialName), true);
        }

        // The text is also set directly, since the selection fills it only when a row for
        // initialName exists.
        if (initialName != null) {
            nameText.setText(initialName);
        }

        // Registered last so the programmatic text changes above do not enable OK; from here on
        // every edit re-evaluates it.
        nameText.addModifyListener(this);
    }

    /**
     * The isEnabled guard makes double-click and Enter do nothing while the text still equals
     * initialName.
     */
    protected void accept() {
        if (okButton.isEnabled()) {
            result = nameText.getText();

            shell.dispose();
        }
    }

    @Override
    public void modifyText(ModifyEvent event) {
        // Compares with equals, so with initialName "abc" OK turns off again when the user retypes
        // exactly "abc"; with a null initialName any edit, even clearing to "", enables it.
        okButton.setEnabled(!nameText.getText().equals(initialName));
    }
}
