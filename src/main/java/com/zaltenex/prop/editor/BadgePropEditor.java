package com.zaltenex.prop.editor;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.RawTextEditorDialog;
import com.zaltenex.prop.editor.dialog.RichTextEditorDialog;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.BadgeProp;
import com.galvedor.prop.GBadge;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;
import com.galvedor.text.ITextExternalizableProp;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringTag;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Badge editor with HTML text or plain text.
 * <p>
 * CURRENTLY HANDLES:
 * <ul>
 * <li>{@link GBadge}</li>
 * </ul>
 * </p>
 */
public class BadgePropEditor extends BaseEditor<BadgeProp, GBadge> {

    /** The icons for the badge colors. */
    private final Image[] icons = { null, null, null };

    /** The tool tip for the editor text. */
    private IzToolTip toolTip;

    /** The info provider for the k-string, used for the HTML text in the tool tip. */
    private KStringInfoProviderAdapter infoProvider;

    /** The label for the context menu for the badge. */
    private IZ_Label menuLabel;

    /** The label showing the text type icon in the editor. */
    IZ_Label badgeLabel;

    /** Caches the hover state of the editor. */
    private boolean hovered;

    /** The context menu for the badge. */
    IzMenu contextMenu;

    /** The current font size, or 0 if not defined. */
    private int fontSize = 0;
    /** The menu items to define the font size. */
    private final ArrayList<IzMenuItem> fontSizeItems = new ArrayList<>();

    /** The menu items with the colors for the badge. */
    private final IzMenuItem[] colorItems = { null, null, null };

    /** The menu items with the possible locations for the badge. */
    private final IzMenuItem[] locationItems = { null, null, null, null };

    /** The current color of the badge, or {@code null} if not defined. */
    private GBadge.Color color;

    /** The current location of the badge, or {@code null} if not defined. */
    private GBadge.Location location;

    /** Indicates that the text in the editor is HTML. */
    private boolean html;

    /** Indicates that the text in the editor is enabled for tag processing. */
    private boolean tagProcessing;

    /**
     * Indicates that the text in the editor must be plain text.
     *
     * @see BaseEditor#options
     */
    private boolean plain;

    /** The tag processing menu item in the context menu. */
    private IzMenuItem tagProcessingItem;

    /** The menu item for converting the text into HTML or plain text. The value is null in plain mode. */
    private IzMenuItem convertItem;

    /** The menu item for editing the HTML text using the RTE. Is disabled for plain text. */
    private IzMenuItem richTextItem;

    /** The menu item for externalizing the text to the text table. */
    private IzMenuItem externalizeItem;

    /** The menu item to show the referenced property in its editor. */
    private IzMenuItem gotoItem;

    /** The pre-defined image for the disabled RTE menu item. */
    private Image richTextDisabledImage;

    /** The text table for the external text, used for externalizing texts. */
    private EditorTextTable textTable;

    /** Listener that updates the go to menu item when the caret may have moved. */
    protected final Listener caretListener = event -> checkGoto();

    /**
     * Abstract base class for runnable tasks.
     */
    abstract class BadgeTask implements Runnable {

        /** The pending state of the task. */
        boolean pending;
    }

    /**
     * Caches icons, parses the "plain" option and builds the icon label, the context menu, the
     * menu label, the optional externalize item and the go to item. The menu items must exist
     * before any value is set, because updateEditor writes to all of them.
     */
    @Override
    protected void create() {
        // Cache the info provider, used for the HTML string in the tool tip
        infoProvider = editor.getKStringInfoProviderAdapter();

        // Known icons, cache those for performance
        icons[0] = appUI.getImage("badge-red.png");
        // The icon array is indexed by GBadge.Color ordinal, so this order must match the
        // declaration order of the Color values.
        icons[1] = appUI.getImage("badge-blue.png");
        icons[2] = appUI.getImage("badge-green.png");

        // Plain text mode (HTML is the default), which will hide style specific menu items
        plain = (options != null && options.length > 0)
                ? options[0].equalsIgnoreCase("plain") : false;

        // Define the outer grid layout for badge, which is a grid with three columns
        createGridLayout(3, 0);

        // Define the disabled RTE menu item image
        richTextDisabledImage = appUI.getImage("rich_text_disabled.gif");

        // Define the icon label
        GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
        // The icon label is square, one property row high and one property row wide.
        data.heightHint = data.widthHint = appUI.cyProperty();

        // Just create the basic label and add some listeners
        badgeLabel = new IZ_Label(parent, SWT.NONE);
        badgeLabel.setToolTipText("Click for context menu or double-click to show the text editor");
        badgeLabel.setAlignment(SWT.CENTER);
        badgeLabel.setBackground(appUI.propEditorIconBackground);
        badgeLabel.setLayoutData(data);
        badgeLabel.addMouseListener(new BadgePropEditorClosure(this));
        badgeLabel.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                hovered = true;
                updateEditor();
            }

            @Override
            public void mouseExit(MouseEvent e) {
                hovered = false;
                updateEditor();
            }
        });

        // Define the context menu. The layout goes like this:
        //
        // Show rich text editor...
        // Show text editor...
        // --------------------
        // Use tag processing
        // --------------------
        // Convert to plain text
        // --------------------
        // Color >
        // Location >
        // Font size >
        // --------------------
        // Externalize text
        // --------------------
        // Show in editor
        //
        // The plain text editor will show the same but without the entries for the
        // rich text editor and converting to HTML.
        contextMenu = new IzMenu(badgeLabel);
        // Lets the context menu also open from the badge label itself, alongside the separate menu
        // label.
        contextMenu.setMenu(badgeLabel, true);

        // If enabled, add the rich text editor menu item
        boolean plainOnly = true;
        // Without the rich text item, the remaining editor item is labelled as the only text
        // editor rather than the raw one.
        if (!plain && RichTextEditorDialog.isEnabled()) {
            plainOnly = false;
            richTextItem = new IzMenuItem(contextMenu, SWT.PUSH);
            richTextItem.setText("Show &rich text editor...");
            richTextItem.setImage(appUI.imageRichText);
            richTextItem.addListener(SWT.Selection, event -> editText(true));
        }

        // Add the editor menu item
        IzMenuItem item = new IzMenuItem(contextMenu, SWT.PUSH);
        item.setText(plainOnly ? "Show te&xt editor..." : "Show ra&w text editor...");
        item.setImage(appUI.imageRawText);
        item.addListener(SWT.Selection, event -> editText(false));

        // Add an entry to enable tag processing and convert to HTML text, the last one is
        // not used in plain text mode
        new IzMenuItem(contextMenu, SWT.SEPARATOR);
        tagProcessingItem = new IzMenuItem(contextMenu, SWT.CHECK);
        tagProcessingItem.setText("&Use tag processing");
        tagProcessingItem.setImage(appUI.imageTagProcessing);
        tagProcessingItem.addListener(SWT.Selection, event -> enableTagProcessing());
        if (!plain) {
            // The separator is assigned to convertItem only briefly; the next line replaces it
            // with the push item, so convertItem stays null only in plain mode.
            convertItem = new IzMenuItem(contextMenu, SWT.SEPARATOR);
            convertItem = new IzMenuItem(contextMenu, SWT.PUSH);
            convertItem.setImage(appUI.imageConvert);
            convertItem.addListener(SWT.Selection, event -> convertTextType());
        }

        // The context menu adds color, location and font size entries
        new IzMenuItem(contextMenu, SWT.SEPARATOR);
        IzMenuItem colorItem = new IzMenuItem(contextMenu, SWT.CASCADE);
        colorItem.setText("&Color");
        IzMenu colorMenu = new IzMenu(colorItem);
        colorItem.setMenu(colorMenu);
        GBadge.Color[] values = GBadge.Color.values();
        // Only the first three Color values get menu items, matching the three-slot colorItems and
        // icons arrays.
        for (final int c : new int[] { 0, 1, 2 }) {
            final IzMenuItem item0 = colorItems[c] = new IzMenuItem(colorMenu, SWT.RADIO);
            item0.setText(values[c].description);
            item0.addListener(SWT.Selection, event -> {
                // RADIO items also fire Selection when they lose the selection, so only the newly
                // selected item applies its value.
                if (item0.getSelection())
                    setColor(c);
            });
        }

        IzMenuItem locationItem = new IzMenuItem(contextMenu, SWT.CASCADE);
        locationItem.setText("&Location");
        IzMenu locationMenu = new IzMenu(locationItem);
        locationItem.setMenu(locationMenu);
        GBadge.Location[] locationValues = GBadge.Location.values();
        // Only the first four Location values get items, matching the four-slot locationItems
        // array.
        for (final int loc : new int[] { 0, 1, 2, 3 }) {
            final IzMenuItem locItem = locationItems[loc] = new IzMenuItem(locationMenu, SWT.RADIO);
            locItem.setText(locationValues[loc].description);
            locItem.addListener(SWT.Selection, event -> {
                if (locItem.getSelection())
                    setLocation(loc);
            });
        }

        IzMenuItem fontSizeItem = new IzMenuItem(contextMenu, SWT.CASCADE);
        fontSizeItem.setText("&Font size");
        IzMenu fontSizeMenu = new IzMenu(fontSizeItem);
        fontSizeItem.setMenu(fontSizeMenu);
        // The sizes 10 to 20 give eleven items, stored in order so that size fs sits at index fs -
        // 10, which updateFontSizeMenu relies on.
        for (int fs = 10; fs <= 20; fs++) {
            final int fs2 = fs;
            final IzMenuItem item2 = new IzMenuItem(fontSizeMenu, SWT.RADIO);
            fontSizeItems.add(item2);
            item2.setText(Integer.toString(fs));
            item2.addListener(SWT.Selection, event -> {
                if (item2.getSelection())
                    setFontSize(fs2);
            });
        }

        // Add icon label for the badge context menu
        GridData data2 = new GridData(SWT.FILL, SWT.FILL, false, true);
        data2.heightHint = appUI.cyProperty();
        data2.widthHint = appUI.cx(26);

        // Just create the basic label and add a listener that shows the context menu
        menuLabel = new IZ_Label(parent, SWT.NONE);
        menuLabel.setToolTipText("Click for badge context menu");
        menuLabel.setAlignment(SWT.CENTER);
        menuLabel.setBackground(appUI.propEditorIconBackground);
        menuLabel.setLayoutData(data2);
        menuLabel.addListener(SWT.MouseDown, event -> {
            // Focus moves to the editor first, and the popup is shown later because the mouse-down
            // is still being handled; the later task checks for disposal first.
            parent.setFocus();
            display.asyncExec(() -> {
                if (!parent.isDisposed())
                    SWTHelper.showPopupMenu(contextMenu, menuLabel);
            });
        });

        // Add an entry for externalizing text
        PropCnr[] parents = propController.getParents();
        // Externalizing is only offered for a single selected parent.
        if (parents.length == 1) {

            // Track up to get the text table to externalize texts
            for (PropCnr p = parents[0]; p != null; p = p.getParent()) {
                if (p instanceof UIComp) {
                    UIComp uiComp = (UIComp) p;
                    UIPanelBase uiPanel = uiComp.getUIPanel();
                    if (uiPanel != null) {
                        textTable = (EditorTextTable) uiPanel.getDefaultTextTable();
                        if (textTable != null)
                            break;
                    }
                    // A panel or context menu ends the search even when its text table is null.
                    if (p instanceof UIPanelBase) {
                        UIPanelBase uiPanel2 = (UIPanelBase) p;
                        textTable = (EditorTextTable) uiPanel2.getDefaultTextTable();
                        break;
                    }
                    if (p instanceof UIContextMenu) {
                        UIContextMenu context = (UIContextMenu) p;
                        textTable = (EditorTextTable) context.getDefaultTextTable();
                        break;
                    }
                } else {
                    if (p.isPropFile() || p.isPropFolder())
                        break;
                }
            }
            if (textTable != null) {
                contextMenu.addSeparator();
                externalizeItem = new IzMenuItem(contextMenu, "&Externalize text",
                        appUI.getImage("externalize_texts.gif"), (e) -> {
                            externalizeTexts();
                        });
            }
        }
        createTextAndTTCursorChange();

        contextMenu.addSeparator();
        // The label "(goto)" is a placeholder; checkGoto replaces the text and the enabled state.
        gotoItem = new IzMenuItem(contextMenu, SWT.PUSH, "(goto)", appUI.imageShowInEditor, (e) -> {
            openReferencedProp();
        });

    }

    /**
     * Creates the text and its tool tip, and listens to caret changes.
     */
    protected void createTextAndTTCursorChange() {
        // Define the text with a tool tip and update the go to menu item on caret changes
        createText();
        // The tool tip depends on the text widget, so the text has to be created first.
        toolTip = new IzToolTip(text);
        // Focus, mouse and key events can all move the caret, so each of them refreshes the go to
        // item.
        text.addListener(SWT.FocusIn, caretListener);
        text.addListener(SWT.MouseDown, caretListener);
        text.addListener(SWT.MouseUp, caretListener);
        text.addListener(SWT.KeyDown, caretListener);
        text.addListener(SWT.KeyUp, caretListener);
    }

    /**
     * Returns the caret position.
     * 
     * @return the caret position
     */
    protected int getCaretPosition() {
        return text.getCaretPosition();
    }

    /**
     * Returns the prop referenced by the tag at the caret position.
     * 
     * @return the referenced prop or {@code null} if not found
     */
    private GProp<?> findReferencedProp() {
        GBadge badge = getCurrentValue();
        GProp refProp = null;
        KStringTag tag = null;
        // The tag lookup uses the caret position in the text widget. Only a tag with a reference
        // resolves to a prop, and it is resolved relative to the first parent.
        if (badge != null && (tag = badge.text.getTag(getCaretPosition(), true)) != null) {
            String reference = tag.getReference();
            if (reference != null) {
                refProp = propController.getParents()[0].getPropFromReference(reference);
            }
        }
        return refProp;
    }

    /**
     * Checks the tag text and enables the go to prop menu.  
     */
    protected void checkGoto() {
        GProp<?> refProp = findReferencedProp();
        String name = (refProp != null) ? refProp.getReferencePropName() : null;
        // With open set to false, this only reports whether the prop could be opened.
        gotoItem.setEnabled(PropHelper.doOpenAndFocus(false, refProp, -1));
        gotoItem.setText((name != null) ? "&Show in editor (" + name + ")" : "&Show in editor");
    }

    @Override
    protected void onDoubleClick(Event event) {
        // Handles the double-click here and stops any further default handling.
        event.doit = false;
        if (gotoItem.isEnabled()) {
            // Open tag prop reference
            openReferencedProp();
        } else {
            // Open text editor
            editText(false);
        }
    }

    /**
     * Opens the referenced prop in a editor and makes it active editor.
     */
    private void openReferencedProp() {
        GProp<?> refProp = findReferencedProp();
        if (refProp != null) {
            PropHelper.doOpenAndFocus(true, refProp, -1);
        }
    }

    /**
     * Set the font size.
     *
     * @param fs the size of the font in pixels 
     */
    private void setFontSize(int fs) {
        GBadge badge = getCurrentValue();
        if (badge != null) {
            fontSize = fs;
            // GBadge is rebuilt rather than changed, then stored both as the current value and as
            // the input value, so the model and the editor state stay in step.
            badge = new GBadge(badge.text, badge.color, badge.location, fontSize);
            updateFontSizeMenu();
            setCurrentValue(badge);
            setInputValue(badge);
        }
    }

    /**
     * Sets the color of the background of the badge.
     *
     * @param c the color index, defined by the {@code Color} values
     */
    private void setColor(int c) {
        GBadge badge = getCurrentValue();
        if (badge != null) {
            // Converts the menu index to an enum constant through its ordinal.
            color = GBadge.Color.values()[c];
            badge = new GBadge(badge.text, color, badge.location, badge.fontSize);
            updateColorMenu();
            setCurrentValue(badge);
            setInputValue(badge);
        }
    }

    /**
     * Sets the location of the badge.
     *
     * @param l the location index, defined by the {@code Location} values
     */
    private void setLocation(int l) {
        GBadge badge = getCurrentValue();
        if (badge != null) {
            location = GBadge.Location.values()[l];
            badge = new GBadge(badge.text, badge.color, location, badge.fontSize);
            updateLocationMenu();
            setCurrentValue(badge);
            setInputValue(badge);
        }
    }

    /** Updates the font size menu items, where 16 is selected when no size is defined. */
    private void updateFontSizeMenu() {
        // A font size of 0 means none is defined, and the menu then shows 16. For example,
        // fontSize 0 selects the item at index 6.
        int fs = (fontSize == 0) ? 16 : fontSize;
        for (int fs2 = 10; fs2 <= 20; fs2++)
            fontSizeItems.get(fs2 - 10).setSelection(fs == fs2);
    }

    /** Updates the color menu items. */
    private void updateColorMenu() {
        // An undefined color selects the first item, and the same holds for an undefined location.
        int c = (color != null) ? color.ordinal() : 0;
        for (int c2 = 3; --c2 >= 0;)
            colorItems[c2].setSelection(c == c2);
    }

    /** Updates the location menu items. */
    private void updateLocationMenu() {
        int c = (location != null) ? location.ordinal() : 0;
        for (int c2 = 4; --c2 >= 0;)
            locationItems[c2].setSelection(c == c2);
    }

    @Override
    public void onF4List() {
        editText(false);
    }

    @Override
    protected String getToolTipText() {
        // The tool tip is handled by the editor's own tool tip, so always return null
        return null;
    }

    @Override
    protected void setToolTipText(String s) {
        // If the tool tip needs to be the full text tool tip, then the caller passes null
        if (s != null) {
            // Severity 2 selects tool tip kind 1, and any other severity selects kind 0.
            int kind = (getSeverity() == 2) ? 1 : 0;
            toolTip.setText(s, kind);
        } else {
            // The mode follows the text: 2 means an HTML tool tip, 0 means plain.
            int mode = 0;

            // The tool tip uses the HTML value as it will determine if the HTML tool tip
            // is used or just a plain text tool tip
            String text = "";
            GBadge value = getCurrentValue();
            KString kstring = (value != null) ? value.text : null;
            if (kstring != null) {
                if (kstring.isHTML()) {
                    infoProvider.resetFontFace();
                    text = kstring.getRawHTMLStringForEditor(infoProvider);
                    mode = 2;
                } else {
                    text = kstring.getRawPLAINString();
                }
            }
            // Empty text is described by its type instead. A null value falls back to the editor's
            // default k-string: EMPTY in plain mode, DEFAULT otherwise.
            if (text.isEmpty()) {
                // Describe the text type instead and do not show HTML tool tip
                if (kstring == null)
                    kstring = (plain) ? KString.EMPTY : KString.DEFAULT;
                text = kstring.isHTML() ? "HTML text" : "Plain text";
                if (kstring.usesTagProcessing())
                    text += " with dynamic tags";
                mode = 0;
            }

            // Show the color icon in the menu label and append the badge settings
            Image icon = null;
            if (value != null) {
                icon = icons[value.color.ordinal()];
                // Adds the color and location, in lower case, to the tool tip text, and the font
                // size only when it is not 0.
                text += (",\n" + value.color.description.toLowerCase()) + ",\n" + value.location.description.toLowerCase();
                if (value.fontSize != 0)
                    text += (",\nfont size " + value.fontSize + "px");
            }
            menuLabel.setImage(icon);
            toolTip.setText(text, mode, infoProvider);
        }
    }

    @Override
    public GBadge getDefaultValue() {
        // Plain mode starts from an empty k-string, and HTML mode starts from the DEFAULT
        // k-string.
        return new GBadge((plain) ? KString.EMPTY : KString.DEFAULT);
    }

    @Override
    protected GBadge getValue(String text) throws KStringException {
        // The type, tag processing, color, location and size come from the cached editor state,
        // not from the text, so the state must be current before parsing.
        KString k = new KString(html ? KString.Type.HTML : KString.Type.PLAIN, text,
                tagProcessing);
        setToolTipText(null);
        return new GBadge(k, color, location, fontSize);
    }

    /**
     * Fetches the text of the k-string for display. The source text is used if present,
     * otherwise the raw text.
     *
     * @param k the k-string
     * @return a presentable text for the user
     */
    private String formatText(KString k) {

        // The NBSP is replaced by its HTML equivalent in HTML text
        String text = k.getSource();
        if (text == null)
            text = k.getRawString();
        // A non-breaking space is written as &nbsp; in HTML text, so that it stays visible and
        // survives being parsed again.
        if (k.isHTML())
            text = text.replace("\u00a0", "&nbsp;");
        return text;
    }

    @Override
    public String formatValue(GBadge k) {
        // Special formatting for GBadge
        return formatText(k.text);
    }

    @Override
    protected void setInputValue(GBadge value) {
        super.setInputValue(value);

        // Update after a new model value
        if (value == null)
            value = new GBadge(KString.DEFAULT);
        // A null model value falls back to the DEFAULT k-string, so the cached flags are never
        // left unset.
        html = value.text.isHTML();
        tagProcessing = value.text.usesTagProcessing();
        color = value.color;
        location = value.location;
        fontSize = value.fontSize;
        updateEditor();
    }

    /**
     * Enables or disables tag processing according to the menu item selection. Changing
     * the processing will cause the text to be validated.
     */
    private void enableTagProcessing() {
        try {
            // Rebuild the k-string from the source text
            GBadge badge = getCurrentValue();
            if (badge != null) {
                KString text = badge.text;
                // The k-string is rebuilt from its presentable source text with the new tag
                // processing flag. Parsing may fail, and in that case the old value is kept.
                badge = new GBadge(new KString(text.getType(), formatText(text),
                        tagProcessingItem.getSelection()), badge.color, badge.location, badge.fontSize);
                setCurrentValue(badge);
                setInputValue(badge);
            }
        } catch (KStringException e) {
            // Here tagProcessing still holds the previous state, because setInputValue was not
            // reached.
            Activator.openError(badgeLabel.getShell(), "Conversion error",
                    tagProcessing ? "Failed to convert text to use tag processing."
                            : "Failed to convert text to not using tag process.", e);
        }
        // Runs even after a failure, so that the check item goes back to the cached state.
        updateEditor();
    }

    /**
     * Converts the plain text into HTML or vice versa. If converting from HTML to plain
     * text loses information, then the user must confirm the action.
     */
    private void convertTextType() {
        GBadge badge = getCurrentValue();
        if (badge != null) {
            KString text = badge.text;
            Shell shell = badgeLabel.getShell();
            KString newText;
            if (html) {
                // Check whether the new plain text still matches the plain text of the original
                String raw = text.getPLAINString(null);
                try {
                    newText = new KString(KString.Type.PLAIN, raw, text.usesTagProcessing());
                } catch (KStringException e) {
                    Activator.openError(shell, "Conversion error", "Failed converting HTML text to plain text.", e);
                    return;
                }
                if (!newText.getPLAINString(null).equals(raw)) {
                    if (Activator.messageBox(shell, "Text conversion from HTML to plain text", "You will lose "
                            + "formatting and style information if you convert the HTML text into plain text." + "\n\n"
                            + "Do you wish to proceed?", (SWT.YES | SWT.NO)) != SWT.YES)
                        return;
                }
            } else {
                try {
                    String raw = text.getHTMLString(null);
                    newText = new KString(KString.Type.HTML, raw, text.usesTagProcessing());
                } catch (KStringException e) {
                    Activator.openError(shell, "Conversion error", "Failed converting plain text to HTML text.", e);
                    return;
                }
            }
            badge = new GBadge(newText, badge.color, badge.location, badge.fontSize);
            setCurrentValue(badge);
            setInputValue(badge);
            updateEditor();
        }
    }

    /**
     * Show the multi-line editor for the text.
     *
     * @param rte {@code true} if the rich text editor is shown if possible, otherwise {@code false} for the plain text
     *            editor
     */
    private void editText(boolean rte) {
        if (isPropReadOnly())
            return;

        // Invoke the editor to capture the new value
        GBadge value = getCurrentValue();
        // With no single current value, the editor opens on a default text that matches the cached
        // type.
        KString text = (value != null) ? value.text : (html ? KString.DEFAULT : KString.EMPTY);
        IVSParticipant vsParticipant = null;

        // Track up to get the value storage participant
        for (PropCnr p = propController.getParents()[0]; p != null; p = p.getParent()) {
            if (p instanceof IVSParticipant) {
                vsParticipant = (IVSParticipant) p;
                break;
            }
        }
        EditorTextTable textTable = null;
        if (vsParticipant instanceof UIPanelBase)
            textTable = (EditorTextTable) ((UIPanelBase) vsParticipant).getDefaultTextTable();
        ModuleModel model = editor.getController().getModuleModel();
        Shell shell = badgeLabel.getShell();
        // The rich text dialog is used only for HTML text when it is enabled; otherwise the raw
        // dialog is used. A null result means the dialog was cancelled.
        KString newText = (rte && html && RichTextEditorDialog.isEnabled())
                ? new RichTextEditorDialog(shell, model, text, tagProcessing).open()
                : new RawTextEditorDialog(shell, model, text, tagProcessing, plain, vsParticipant, textTable).open();
        if (newText != null)
            setCurrentValue(new GBadge(newText, color, location, fontSize));
    }

    @Override
    public void onUpdate(GBadge value) {
        super.onUpdate(value);
        html = value.text.isHTML();
        tagProcessing = value.text.usesTagProcessing();
        color = value.color;
        location = value.location;
        fontSize = value.fontSize;
        if (convertItem != null) {
            convertItem.setText(html ? "Convert to plain text" : "Convert to HTML text");
            convertItem.setEnabled(true);
        }
        updateEditor();
    }

    @Override
    public void onUndefined() {
        super.onUndefined();
        // When the value is undefined, plain mode forces non-HTML, and the color, location and
        // size are cleared.
        html = !plain && (KString.DEFAULT).isHTML();
        tagProcessing = (KString.DEFAULT).usesTagProcessing();
        color = null;
        location = null;
        fontSize = 0;
        if (convertItem != null) {
            convertItem.setText("(Cannot convert text)");
            convertItem.setEnabled(false);
        }
        updateEditor();
    }

    @Override
    public void onError(String input, String message, int severity, boolean ignoreMultiPropValues, boolean resetInput) {
        super.onError(input, message, severity, ignoreMultiPropValues, resetInput);
        if (convertItem != null) {
            convertItem.setText("(Cannot convert text)");
            convertItem.setEnabled(false);
        }
        GBadge badge = getCurrentValue();
        // The menu is disabled unless there is a single current value.
        contextMenu.setEnabled(badge != null);

        // Update the state from the current values
        if (badge == null) {
            // See if the text attribute in the values have the same state, and if they
            // don't then return to default values.
            int i = 0;
            boolean undefined = true;
            for (GBadge v : getCurrentValues()) {
                if (v == null)
                    continue;
                if (i++ == 0) {
                    undefined = false;
                    html = v.text.isHTML();
                    tagProcessing = v.text.usesTagProcessing();
                } else {
                    if ((html != v.text.isHTML()) || (tagProcessing != v.text.usesTagProcessing())) {
                        undefined = true;
                        break;
                    }
                }
            }
            if (undefined) {
                // Return to default values
                html = !plain && (KString.DEFAULT).isHTML();
                tagProcessing = (KString.DEFAULT).usesTagProcessing();
                color = null;
                location = null;
                fontSize = 0;
            }
        } else {
            html = badge.text.isHTML();
            tagProcessing = badge.text.usesTagProcessing();
            color = badge.color;
            location = badge.location;
            fontSize = badge.fontSize;
        }
        updateEditor();
    }

    /** Updates the editor based on the current text type, tag processing mode, color, location and font size. */
    private void updateEditor() {
        tagProcessingItem.setSelection(tagProcessing);
        badgeLabel.setImage(html
                ? (tagProcessing ? (hovered ? appUI.imageHTMLTagHover : appUI.imageHTMLTag)
                        : (hovered ? appUI.imageHTMLHover : appUI.imageHTML))
                : (tagProcessing ? (hovered ? appUI.imageTextTagHover : appUI.imageTextTag)
                        : (hovered ? appUI.imageTextHover : appUI.imageText)));
        if (richTextItem != null) {
            richTextItem.setEnabled(html);
            richTextItem.setImage(html ? appUI.imageRichText : richTextDisabledImage);
        }
        GBadge badge = null;
        // The color icon comes from the current value, or from the cached color when there is no
        // value; with neither, no icon is shown.
        menuLabel.setImage(((color == null) && (badge = getCurrentValue()) == null) ? null
                : icons[(badge == null) ? color.ordinal() : badge.color.ordinal()]);
        updateFontSizeMenu();
        updateColorMenu();
        updateLocationMenu();
        if (externalizeItem != null) {
            GProp<?>[] props = propController.getCurrentProperties();
            if ((props.length == 1) && (props[0] instanceof ITextExternalizableProp)) {
                ITextExternalizableProp prop = (ITextExternalizableProp) props[0];
                boolean hasChanges = false;
                if (textTable != null) {
                    ArrayList<ITextExternalizableProp> list = new ArrayList<>();
                    list.add(prop);
                    // This is a dry run that changes nothing; the item is enabled only when
                    // exactly one text would be externalized.
                    hasChanges = (textTable.externalizeTexts(false, list, null) == 1);
                }
                externalizeItem.setEnabled(hasChanges);
            }
        }
        checkGoto();
    }

    /** Externalizes the text of the selected prop. */
    private void externalizeTexts() {
        GProp<?>[] props = propController.getCurrentProperties();
        if ((props.length == 1) && (props[0] instanceof ITextExternalizableProp)) {
            ITextExternalizableProp prop = (ITextExternalizableProp) props[0];
            ArrayList<ITextExternalizableProp> list = new ArrayList<>();
            list.add(prop);
            // The externalizing is collected into one undoable operation.
            ComplexOperation op = new ComplexOperation("Externalize text", null, controller.getUndoRedo());
            textTable.externalizeTexts(true, list, op);
            PropHelper.executeOperation(parent.getShell(), op);
        }
    }

}
