/*
 * Supplies one shared PropCnrEditorProperties, built once from Activator.setupSelector with no
 * arguments, for every container passed in; the propCnr argument does not affect the result.
 */
package com.zaltenex.text.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

/** Provides the editor properties for the text table. */
public class EditorTextTable0 implements IPropCnrEditorProperties {
    private static final Object[] EMPTY_ARGS = new Object[0];

    private static final PropCnrEditorProperties properties = new PropCnrEditorProperties(Activator.setupSelector,
            EMPTY_ARGS);

    @Override
    public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
        return properties;
    }
}
