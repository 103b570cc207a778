/*
 * Supplies the navigator presentation and hover tooltips for an EditorTextTable. This covers the
 * child list, icons, labels, and a two-column grid of labels that describes either the whole table
 * or one of its KStringProp entries. When the 0x20000 flag bit is set, getCNChildren adds the
 * table's KStringProp entries, sorted by name, after the base children. Tooltips go through
 * createCNToolTipHelper, which builds the header, and appendKStringInfo, which adds rows for one
 * entry. createCNToolTip then repeats an entry block for the derives table or for each derived
 * table. Every row is a pair of labels, so the order in which labels are created decides the
 * layout.
 */
package com.zaltenex.text.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.swt.IzToolTipImpl;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.zaltenex.text.TextTableEditor;
import com.zaltenex.text.TextTableLabelProvider;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * Several methods cast propertyContainer to EditorTextTable, so an instance only works when its
 * container is of that type.
 */
public class TextTableDesignerProp extends DesignerProp {

    TextTableDesignerProp(EditorTextTable textTable) {
        super(textTable);
    }

    @Override
    protected PropertyEditorSetup getPropertyEditorSetup() {
        return Activator.setupTextTable;
    }

    /**
     * Reports children when the base class does. With the 0x20000 bit set, it also does so when at
     * least one prop of the container is a KStringProp, and it stops at the first match.
     */
    @Override
    public boolean hasCNChildren(int flags) {
        if (super.hasCNChildren(flags)) {
            return true;
        }

        if ((flags & 0x20000) != 0) {
            // show sub level
            for (GProp<?> prop : propertyContainer.getProps()) {
                if (prop instanceof KStringProp) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without the 0x20000 bit only the base children are returned. With it, the result is the base
     * children followed by the KStringProp entries; for example, base [A] plus entries named "b"
     * and "a" gives [A, a, b].
     */
    @Override
    public Object[] getCNChildren(int flags) {
        Object[] objects = super.getCNChildren(flags);
        if ((flags & 0x20000) != 0) {
            // show children
            KStringProp[] props = propertyContainer.getProps(KStringProp.class);
            // Arrays of zero or one entry need no sort. The comparator uses Utilities.COLLATOR, so
            // the order follows that collator's rules rather than plain String.compareTo.
            if (props.length > 1) {
                // sort alphabetically by name
                final Collator cmp = Utilities.COLLATOR;
                Arrays.sort(props, (KStringProp entry1, KStringProp entry2) -> {
                    return cmp.compare(entry1.getPropName(), entry2.getPropName());
                });
            }
            // A fresh list joins the two arrays and keeps the base children in front of the
            // entries.
            List<Object> list = new ArrayList<>();
            for (Object o : objects) {
                list.add(o);
            }
            for (Object o : props) {
                list.add(o);
            }
            return list.toArray();
        }
        return objects;
    }

    /**
     * Entry nodes take their icon from their KString through TextTableLabelProvider; other props
     * fall back to the base image.
     */
    @Override
    protected Image getCNImage0(GProp<?> prop, int flags) {
        if (prop instanceof KStringProp) {
            return TextTableLabelProvider.getImage(((KStringProp) prop).getKString());
        }
        return super.getCNImage0(prop, flags);
    }

    /**
     * Entry nodes show their prop name with no styling; every other prop gives null here.
     */
    @Override
    protected StyledString getCNStyledText0(GProp<?> prop, int flags) {
        if (prop instanceof KStringProp) {
            return new StyledString(prop.getPropName());
        }
        return null;
    }

    @Override
    protected String getCNText0(GProp<?> prop, int flags) {
        if (prop instanceof KStringProp) {
            return prop.getPropName();
        }
        return super.getCNText0(prop, flags);
    }

    @Override
    public Image getCNImage(int flags) {
        return ApplicationUI.getInstance().imageTextTable;
    }

    /**
     * When the table sits directly in a FilePropCnr, the label comes from the parent designer, so
     * the node shows the parent's text instead of its own.
     */
    @Override
    public String getCNText(int flags) {
        if (propertyContainer.getParent() instanceof FilePropCnr) {
            return getParent().getCNText(flags);
        }
        return super.getCNText(flags);
    }

    /**
     * If getCNText(0) yields text, that text is used as is, with no language suffix. Only when it
     * is null is the base styled text extended with " - code" and " - description"; for example,
     * code "de" and description "German" give "... - de - German".
     */
    @Override
    public StyledString getCNStyledText(int flags) {
        String text = getCNText(0);
        if (text != null) {
            return new StyledString(text);
        }

        StyledString styledText = super.getCNStyledText(flags);

        EditorTextTable textTable = (EditorTextTable) propertyContainer;
        String languageCode = textTable.getLanguageCode();
        if (languageCode != null) {
            styledText.append(" - ", StyledString.DECORATIONS_STYLER);
            styledText.append(languageCode, StyledString.QUALIFIER_STYLER);
        }
        String languageDesc = textTable.getLanguageDescription();
        if (languageDesc != null) {
            styledText.append(" - " + languageDesc, StyledString.DECORATIONS_STYLER);
        }
        return styledText;
    }

    @Override
    public String getCNDescriptionType() {
        return "Text table";
    }

    /**
     * Any table that is not disposed offers a tooltip.
     */
    @Override
    public boolean hasCNToolTip(ViewerCell cell) {
        if (propertyContainer.isDisposed()) {
            return false;
        }
        return true;
    }

    @Override
    public Point getCNToolTipShift(ViewerCell cell) {
        return null;
    }

    @Override
    public int getCNToolTipTimeDisplayed(ViewerCell cell) {
        return -1;
    }

    /**
     * The row's own tooltip describes the whole table, so it passes neither an entry prop nor a
     * name.
     */
    @Override
    public Composite createCNToolTip(Event e, ViewerCell cell, Composite parent) {
        return createCNToolTipHelper((EditorTextTable) propertyContainer, parent, null, null);
    }

    /**
     * Builds the common two-column tooltip header; returns null for a disposed table. With
     * propName null the header describes the whole table, labelled by the table designer's text.
     */
    public static Composite createCNToolTipHelper(EditorTextTable textTable, Composite parent, KStringProp prop,
            String propName) {
        if (textTable.isDisposed()) {
            return null; // do nothing
        }

        ApplicationUI applicationUI = ApplicationUI.getInstance();

        final Composite composite = new Composite(parent, 0x0);

        // Each row is a caption label and a value label, so labels must be created in pairs, and
        // any single widget must span both columns.
        GridLayout layout = new GridLayout(/* columns */2, /* heterogeneous */false);
        // Spacings come from ApplicationUI's size helpers. s8 also sets the separator height, and
        // s5 is the top indent for the Derives, Options and Entries rows.
        int s5 = applicationUI.s5();
        int s8 = applicationUI.s8();
        layout.marginWidth = layout.horizontalSpacing = s8;
        int separatorHeight = s8;
        layout.verticalSpacing = applicationUI.s2();
        layout.marginHeight = applicationUI.s4();
        composite.setLayout(layout);

        CLabel label = new CLabel(composite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, /* grab-excess */false, /* grab-excess */false,
                /* horizontal span */2, /* vertical span */1));
        label.setFont(applicationUI.getBoldFont());
        // With a prop name, the header names the entry and shows its image. If the table lacks
        // that entry, it shows the generic text image instead.
        if (propName != null) {
            // l10s
            label.setText(propName + ":");
            label.setImage(prop != null ? TextTableLabelProvider.getImage(prop) : applicationUI.imageText);
        } else {
            // l10s
            label.setText(textTable.getDesigner().getCNText(0) + ":");
            label.setImage(applicationUI.imageTextTable);
        }

        GridData gridData = new GridData(SWT.FILL, SWT.TOP, /* grab-excess */true, /* grab-excess */false,
                /* horizontal span */2, /* vertical span */1);
        gridData.heightHint = separatorHeight;
        Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(gridData);

        // The Reference row appears only when no entry prop is known: for the whole table, or for
        // a name this table lacks. In the second case the name is appended, so reference "texts"
        // with name "title" shows "texts/title".
        if (prop == null) {
            // <reference property name> [/ <name inside table>]
            String ref = textTable.getReferencePropName();
            if (propName != null) {
                ref += "/" + propName;
            }

            // l10s
            new Label(composite, SWT.NONE).setText("Reference:");
            new Label(composite, SWT.NONE).setText(ref);// <property name in parent>
        }

        String description = textTable.getDescription();
        if (description != null && !description.isEmpty()) {
            // l10s
            new Label(composite, SWT.NONE).setText("Description:");
            new Label(composite, SWT.NONE).setText(description);
        }

        // A null code hides the language rows, and an empty code shows only "Language: <None>". A
        // non-empty code adds a "Language code" row plus its LanguageMatch description, or
        // "<Unknown>" when none is found.
        String languageCode = textTable.getLanguageCode();
        if (languageCode != null) {
            String text;
            if (languageCode.isEmpty()) {
                // l10s
                text = "<None>";
            } else {
                text = LanguageMatch.getDescription(languageCode);
                if (text == null) {
                    // l10s
                    text = "<Unknown>";
                }
                // l10s
                new Label(composite, SWT.NONE).setText("Language code:");
                new Label(composite, SWT.NONE).setText(languageCode);
            }
            // l10s
            new Label(composite, SWT.NONE).setText("Language:");
            new Label(composite, SWT.NONE).setText(text);
        }

        String derivesReference = textTable.getDerivesReference();
        if (derivesReference != null) {
            // l10s
            GridData gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
            gridData2.verticalIndent = s5;
            final Label label1a = new Label(composite, SWT.NONE);
            label1a.setText("Derives:");
            label1a.setLayoutData(gridData2);

            gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
            gridData2.verticalIndent = s5;
            final Label label1b = new Label(composite, SWT.NONE);
            label1b.setText(derivesReference);
            label1b.setLayoutData(gridData2);
            // The Options row appears only in the whole-table tooltip. Each enabled option goes on
            // its own line, and "translation to this table" also requires hasLanguageCode(). With
            // no option enabled the value reads "None".
            if (propName == null) {
                // l10s_begin
                String text = "";
                if (textTable.mustDefineDerivedEntries()) {
                    text = "All entries from derived text table must be defined";
                }
                if (textTable.isAutomaticTranslationFromTableEnabled()) {
                    if (!text.isEmpty()) {
                        text += "\n";
                    }
                    text += "Automatic translation from this table";
                }
                if (textTable.isAutomaticTranslationToTableEnabled() && textTable.hasLanguageCode()) {
                    if (!text.isEmpty()) {
                        text += "\n";
                    }
                    text += "Automatic translation to this table";
                }
                if (textTable.isEntryVerificationEnabled()) {
                    if (!text.isEmpty()) {
                        text += "\n";
                    }
                    text += "Derived entry verification enabled";
                }
                // l10s_end
                gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
                gridData2.verticalIndent = s5;
                final Label label2a = new Label(composite, SWT.NONE);
                label2a.setText("Options:");
                label2a.setLayoutData(gridData2);

                gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
                gridData2.verticalIndent = s5;
                final Label label2b = new Label(composite, SWT.NONE);
                label2b.setText(text.isEmpty() ? "None" : text);
                label2b.setLayoutData(gridData2);
            }
        }

        // For the whole-table tooltip, only KStringProp entries are counted for the Entries row;
        // the designer then appends its prop error rows below.
        if (propName == null) {
            int count = 0;
            for (GProp<?> prop2 : textTable.getProps()) {
                if (prop2 instanceof KStringProp) {
                    ++count;
                }
            }

            // l10s
            GridData gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
            gridData2.verticalIndent = s5;
            final Label label1a = new Label(composite, SWT.NONE);
            label1a.setText("Entries:");
            label1a.setLayoutData(gridData2);

            gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
            gridData2.verticalIndent = s5;
            final Label label1b = new Label(composite, SWT.NONE);
            label1b.setText(Integer.toString(count));
            label1b.setLayoutData(gridData2);

            textTable.getDesigner().appendTooltipPropErrors(composite);
            return composite;
        }
        return composite;
    }

    /**
     * For entry cells in column 2 or later, the tooltip describes the table edited in that column,
     * found through the control's "com.zaltenex.textEditor" data; the prop may then be null if that
     * table lacks the entry.
     */
    @Override
    public Composite createCNToolTip0(GProp<?> goalProp, Event e, ViewerCell cell, Composite parent) {
        String propName = null;
        EditorTextTable textTable = null;
        KStringProp prop = null;
        // Only entry props that have a cell and an EditorTextTable parent get the entry tooltip;
        // everything else goes to the base implementation.
        if (goalProp instanceof KStringProp && cell != null) {
            prop = (KStringProp) goalProp;
            if (prop.getParent() instanceof EditorTextTable) {
                textTable = ((EditorTextTable) prop.getParent());
                propName = prop.getPropName();

                int columnIndex = cell.getColumnIndex();
                // Columns 0 and 1 describe the entry's own table, while later columns switch to
                // the table shown in that column.
                if (columnIndex >= 2) {
                    Object data = cell.getViewerRow().getControl().getData("com.zaltenex.textEditor");
                    if (data instanceof TextTableEditor) {
                        textTable = ((TextTableEditor) data).getEditedTextTable(columnIndex);

                        prop = textTable.getProp(propName, KStringProp.class);
                    }
                }
                return createCNToolTip(textTable, parent, prop, propName);
            }
        }
        return super.createCNToolTip0(goalProp, e, cell, parent);
    }

    /**
     * Builds the header, then the entry info, then comparison blocks. When prop is non-null and
     * appendTooltipPropErrors returns true, the tooltip stops there and the derived blocks are
     * skipped. A null prop skips that check.
     */
    public static Composite createCNToolTip(EditorTextTable textTable, Composite parent, KStringProp prop,
            String propName) {
        final Composite composite = createCNToolTipHelper(textTable, parent, prop, propName);
        appendKStringInfo(parent, composite, prop, propName);
        if (prop != null) {
            if (appendTooltipPropErrors(composite, prop)) {
                return composite;
            }
        }

        // With no single derives table, one block is added for each table from
        // getDerivedTextTables(), which may be none. Each block looks up the same entry name in
        // that table, and a missing entry shows "<undefined>".
        EditorTextTable derives = textTable.getDerives();
        if (derives == null) {
            // can be multiple tables ...
            for (TextTable derivedTable : textTable.getDerivedTextTables()) {
                GridData gridData = new GridData(SWT.FILL, SWT.TOP, /* grab-excess */true, /* grab-excess */false,
                        /* horizontal span */2, /* vertical span */1);
                // These separators use fixed sizes of 6 and 4 rather than the scaled spacing
                // values used in the header.
                gridData.heightHint = 6;
                gridData.verticalIndent = 4;
                Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
                separator.setLayoutData(gridData);

                // l10s
                new Label(composite, SWT.NONE).setText("Derived:");
                new Label(composite, SWT.NONE).setText(derivedTable.getReferencePropName());

                String description = derivedTable.getDescription();
                if (description != null && !description.isEmpty()) {
                    // l10s
                    new Label(composite, SWT.NONE).setText("Description:");
                    new Label(composite, SWT.NONE).setText(description);
                }

                KStringProp newProp = derivedTable.getProp(propName, KStringProp.class);
                appendKStringInfo(parent, composite, newProp, propName);
            }
            return composite;
        }

        // With a single derives table, one block shows its reference, its description and the
        // entry of the same name in that table.
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, /* grab-excess */true, /* grab-excess */false,
                /* horizontal span */2, /* vertical span */1);
        gridData.heightHint = 6;
        gridData.verticalIndent = 4;
        Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(gridData);

        // l10s
        new Label(composite, SWT.NONE).setText("Derives:");
        new Label(composite, SWT.NONE).setText(derives.getReferencePropName());

        String description = derives.getDescription();
        if (description != null && !description.isEmpty()) {
            // l10s
            new Label(composite, SWT.NONE).setText("Description:");
            new Label(composite, SWT.NONE).setText(description);
        }

        KStringProp newProp = derives.getProp(propName, KStringProp.class);
        appendKStringInfo(parent, composite, newProp, propName);
        return composite;
    }

    /**
     * Adds rows for one entry. A null prop gives a single italic "Entry: <undefined>" row.
     * Otherwise it adds Type and "Use tags" rows, followed by either an HTML composite spanning
     * both columns or a plain "Entry" row.
     */
    private static void appendKStringInfo(Composite parent, Composite composite, KStringProp prop,
            String propName) {
        ApplicationUI applicationUI = ApplicationUI.getInstance();
        int s8 = applicationUI.s8();

        if (prop == null) {
            // l10s
            GridData gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
            gridData2.verticalIndent = s8;
            final Label label1a = new Label(composite, SWT.NONE);
            label1a.setText("Entry:");
            label1a.setLayoutData(gridData2);

            gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
            gridData2.verticalIndent = s8;
            final Label label1b = new Label(composite, SWT.NONE);
            label1b.setText("<undefined>");
            label1b.setLayoutData(gridData2);
            label1b.setFont(applicationUI.getItalicFont());
            return;
        }

        KString kstring = prop.getKString();

        // l10s
        GridData gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
        gridData2.verticalIndent = s8;
        final Label label1a = new Label(composite, SWT.NONE);
        label1a.setText("Type:");
        label1a.setLayoutData(gridData2);

        gridData2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
        gridData2.verticalIndent = s8;
        final Label label1b = new Label(composite, SWT.NONE);
        label1b.setText(kstring.isHTML() ? "HTML" : "Plain");
        label1b.setLayoutData(gridData2);

        final Label label2a = new Label(composite, SWT.NONE);
        label2a.setText("Use tags:");
        label2a.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        final Label label2b = new Label(composite, SWT.NONE);
        label2b.setText(Boolean.toString(kstring.usesTagProcessing()));
        label2b.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        // The info provider is built from the prop's root parent and is passed both to the HTML
        // composite and to getPLAINString.
        KStringInfoProviderAdapter adapter = Activator.getInstance()
                .createKStringInfoProvider((GProp<?>) prop.getRootParent(), true);

        if (kstring.isHTML()) {
            GridData gridData = new GridData(SWT.LEFT, SWT.TOP, /* grab-excess */false,
                    /* grab-excess */false, /* horizontal span */2, /* vertical span */1);
            gridData.verticalIndent = s8;

            // An empty HTML entry is replaced by an italic "empty" placeholder so the composite is
            // not blank. If building the placeholder throws, the empty KString is kept.
            if (kstring.isEmpty()) {
                try {
                    kstring = new KString(KString.Type.HTML, "<i>empty</i>");
                } catch (KStringException ex) {
                }
            }
            IzToolTipImpl.createHTMLComposite(parent, composite, kstring, adapter).setLayoutData(gridData);
        } else {
            GridData gridData = new GridData(SWT.LEFT, SWT.TOP, /* grab-excess */false,
                    /* grab-excess */false, /* horizontal span */1, /* vertical span */1);
            gridData.verticalIndent = s8;

            // l10s
            final Label label2c = new Label(composite, SWT.NONE);
            label2c.setText("Entry:");
            label2c.setLayoutData(gridData);

            Label label;
            // The plain form is produced through the adapter. An empty result shows an italic
            // "<empty>" label; otherwise the text appears in a bordered, fixed-width label.
            String s = kstring.getPLAINString(adapter);
            if (s.isEmpty()) {
                label = new Label(composite, SWT.NONE);
                label.setText("<empty>");
                label.setFont(applicationUI.getItalicFont());
            } else {
                label = new Label(composite, SWT.BORDER);
                label.setText(s);
                label.setFont(applicationUI.getFixedFont());
            }
            gridData = new GridData(SWT.LEFT, SWT.TOP, /* grab-excess */false, /* grab-excess */false,
                    /* horizontal span */1, /* vertical span */1);
            gridData.verticalIndent = s8;
            label.setLayoutData(gridData);
        }
    }

}
