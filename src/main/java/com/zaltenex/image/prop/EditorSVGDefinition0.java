/*
 * Supplies the fixed list of properties the editor shows for an SVG definition; one static
 * instance is shared and returned for every container, whatever container is passed in.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorSVGDefinition0 implements IPropCnrEditorProperties {
    /**
     * Entries written as name=other are handed unchanged to PropCnrEditorProperties, which
     * interprets them.
     */
    private static final Object[] propertyNames = { Atom.DESCR, "fileName=svgFileName", "cx=svgCX", "cy=svgCY", "addViewBox", "removeXY" };
    private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupImage, propertyNames);

    @Override
    public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
        return editProperties;
    }
}
