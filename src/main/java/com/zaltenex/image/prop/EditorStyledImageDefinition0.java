/*
 * Supplies the fixed list of properties the editor shows for a styled image definition; one static
 * instance is shared and returned for every container, whatever container is passed in.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorStyledImageDefinition0 implements IPropCnrEditorProperties {
    private static final Object[] propertyNames = { Atom.DESCR, "fileName", "alt", "imageWidth", "imageHeight" };
    private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupImage, propertyNames);

    @Override
    public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
        return editProperties;
    }
}
