package com.zaltenex.text.prop;

import com.zaltenex.project.IFilePropChangeListener;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.MementoPropCnr;
import com.zaltenex.text.TextTableEditor;
import com.galvedor.CircularReferenceFinder;
import com.galvedor.ICircularReference;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.text.ITextExternalizableProp;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.PlainKString;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

/** Text table used in the editor, with a designer and an undo context. */
public class EditorTextTable extends TextTable implements IFilePropChangeListener, IPropDesigner, IPropUndoContext {
    public static final EditorTextTable[] EMPTY_ARRAY = new EditorTextTable[0];

    private TextTableDesignerProp designer;
    private UndoContext undoContext = new UndoContext();
    private boolean fileChanging;

    public EditorTextTable() {
        designer = new TextTableDesignerProp(this);
    }

    public EditorTextTable(final Atom propName) {
        super(propName);
        designer = new TextTableDesignerProp(this);
    }

    @Override
    public TextTableDesignerProp getDesigner() {
        return designer;
    }

    @Override
    public IUndoContext getUndoContext() {
        return undoContext;
    }

    /** Overridden to clone the designer. */
    @Override
    public EditorTextTable clone() {
        EditorTextTable clone = (EditorTextTable) super.clone();
        // The designer holds a reference to its table, so the clone gets its own designer instead
        // of sharing the original's.
        clone.designer = new TextTableDesignerProp(clone);
        clone.undoContext = new UndoContext();
        return clone;
    }

    /** Returns the memento container, creating it if requested and missing. */
    public MementoPropCnr getPersistentMemento(boolean create) {
        // A disposed table returns null even when create is true.
        if (isDisposed())
            return null;
        MementoPropCnr memento = getProp("memento", MementoPropCnr.class);
        if (create && memento == null) {
            memento = new MementoPropCnr(Atom.get("memento"));
            addProp2(memento);
        }
        return memento;
    }

    /** Overridden to return EditorTextTable. */
    @Override
    public EditorTextTable getDerives() {
        return (EditorTextTable) super.getDerives();
    }

    public String getBaseID() {
        return getString("baseID", "");
    }

    /** Externalizes the text to this table and returns the name of its entry. */
    public String externalizeText(final String text, final IComplexOperation operation) {
        return externalizeText(KString.newPlainKString(text), operation);
    }

    /** Externalizes the text to this table and returns the name of its entry. */
    public String externalizeText(final KString kstring, final IComplexOperation operation) {
        // See if a KStringProp with same value already exists.
        for (GProp prop : getProps()) {
            if (prop instanceof KStringProp) {
                KStringProp kstringProp = (KStringProp) prop;
                if (kstringProp.getKString().equals(kstring)) {
                    return prop.getPropName();
                }
            }
        }

        // Create new KStringProp entry with a unique identifier using baseID.
        final Atom atom = createUniqueAtom(getBaseID());
        KStringProp kstringProp = new KStringProp(atom, kstring);

        // Add prop through IComplexOperation.
        IComplexOperation.addProp(operation, this, (IGProp) kstringProp);

        return atom.getAtomName();
    }

    /**
     * Externalizes the texts of the props to this table when requested, and returns the number of props with
     * externalizable texts.
     */
    public int externalizeTexts(final boolean externalize, List<? extends ITextExternalizableProp> props,
            final IComplexOperation operation) {
        int count = 0;
        if (externalize) {
            // The reference takes the form "tablename/entry", so an entry "t1" in table "Texts" is
            // referenced as "Texts/t1".
            final String ttprefix = this.getReferencePropName() + "/";
            for (ITextExternalizableProp<?> prop : props) {
                final KString defaultText = prop.getExternalizableKString();
                if (defaultText != null) {
                    final String refid = externalizeText(defaultText, operation);

                    // Replace the text with a reference to the text table entry.
                    KString value;
                    try {
                        if (defaultText.isHTML()) {
                            value = new KString(KString.Type.HTML, "<IZ type=\"tt\" ref=\"" + ttprefix + refid + "\">",
                                    true);
                        } else {
                            value = new PlainKString("{tt=\"" + ttprefix + refid + "\"}", true);
                        }
                    } catch (KStringException e) {
                        ILog.SEVERE(getClass(), "Failed externalizing text: " + defaultText, e);
                        // A text that cannot be turned into a reference stays as it is and is not
                        // counted.
                        continue;
                    }

                    // Set value through IComplexOperation.
                    IComplexOperation.setPropValue(operation, prop, value);
                    count++;
                }
            }
        } else {
            // When not externalizing, this only counts the props that have a text to externalize.
            for (ITextExternalizableProp<?> prop : props) {
                final KString defaultText = prop.getExternalizableKString();
                if (defaultText != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /** {@link IFilePropChangeListener} implementation. */
    @Override
    public Object onFileAboutToChange() {
        fileChanging = true;
        return null;
    }

    /** {@link IFilePropChangeListener} implementation. */
    @Override
    public void onFileChangesCompleted(Object arg) {
        fileChanging = false;
    }

    /** Overridden for KStringProp change event to inform {@code TextTableEditor}. */
    @Override
    public void onEventSelf(final GEvent event) {
        super.onEventSelf(event);

        // Changes made while the file itself is changing are not passed on to the editor.
        if (fileChanging)
            return; // Skipped while the file is changing.

        switch (event.getEventID()) {
        case 1:
            // Only events of a table attached to a parent are passed on.
            if (getParent() != null) {
                // Event from a KStringProp of this table.
                GProp prop = event.getSource();
                if (prop.getParent() == this && prop instanceof KStringProp) {
                    TextTableEditor.onKStringPropChanged(this, (KStringProp) prop);
                }
            }
            break;

        case 2:
            if (getParent() != null) {
                // Container event for a KStringProp of this table.
                PropCnrEvent event2 = (PropCnrEvent) event;
                if (event2.getContainer() == this) {
                    GProp prop = event2.getProperty();
                    if (prop instanceof KStringProp) {
                        TextTableEditor.onKStringPropChanged(this, (KStringProp) prop);
                    }
                }
            }
            break;
        }
    }

    public static boolean hasCircularReference(EditorTextTable start, GProp<?> process, String startChain) {
        return !(new CircularReferenceFinder<EditorTextTable, EditorTextTable>(start,
                new ICircularReference<EditorTextTable, EditorTextTable>() {
                    @Override
                    public boolean isValid(EditorTextTable current) {
                        return true;
                    }

                    @Override
                    public EditorTextTable[] getReferences(EditorTextTable current) {
                        EditorTextTable refProp = current.getDerives();
                        // Each table derives from at most one table, so the chain is followed one
                        // link at a time.
                        return refProp != null ? new EditorTextTable[] { refProp } : null;
                    }

                    @Override
                    public EditorTextTable getNext(EditorTextTable current) {
                        return current;
                    }
                })).isValid();
    }
}
