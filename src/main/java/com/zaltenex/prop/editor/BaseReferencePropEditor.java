package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.ILog;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;

/**
 * Reference prop editor that limits the selection to the base reference of the selected properties, when they
 * share one.
 *
 * <p>
 * CURRENTLY HANDLES:
 * <ul>
 * <li>Any subclass of {@link IPropCnr}</li>
 * </ul>
 * </p>
 */
public class BaseReferencePropEditor extends ReferencePropEditor<IPropCnr> {

    /**
     * The base reference owner, or {@code null} if no base reference owner to limit the selection.
     */
    private PropCnr referenceBase;

    /**
     * Finds the base reference that all parents share and sets the selection root to the designer
     * of its nearest designer ancestor.
     */
    @Override
    protected void setup() {
        super.setup();

        // Get the reference base, by looking for the first value of the selection elements,
        // and warn if the elements have different base properties
        for (PropCnr p : propController.getParents()) {
            PropCnr b = getSelectionBaseProp(p);
            // A parent with no base reference stops the search and leaves no base. A second,
            // different base clears the base and logs a warning.
            if (referenceBase == null) {
                referenceBase = b;
                if (referenceBase == null)
                    break;
            } else if (referenceBase != b) {
                referenceBase = null;
                ILog.WARNING(getClass(), "The selection has multiple base properties and "
                        + "will therefore show the workspace root when selecting", propController.getParents());
                break;
            }
        }

        // The selection root in the dialog is the designer of the closest designer parent
        // of the reference base
        PropCnr p = referenceBase;
        // When the reference base is null, the loop is skipped and the selection root is left
        // unchanged.
        while (p != null) {
            if (p instanceof IPropDesigner)
                break;
            p = p.getParent();
        }
        if (p instanceof IPropDesigner)
            selectionRoot = ((IPropDesigner) p).getDesigner();
    }

    /**
     * Returns the base property from the specific property.
     *
     * @param p the property
     * @return the base prop
     */
    protected PropCnr getSelectionBaseProp(PropCnr p) {
        return p != null ? p.getPropBaseReference() : null;
    }

    @Override
    protected String getLookupPropReference(String ref) {
        if (referenceBase != null) {
            String root = referenceBase.getReferencePropName();

            // Prefix the reference with the reference base for the lookup; it is stripped
            // again in setLookedUpReference
            ref = (ref.isEmpty()) ? root : root + "/" + ref;
        }
        return ref;
    }

    @Override
    protected String setLookedUpReference(String ref) {
        if (referenceBase != null) {
            String root = referenceBase.getReferencePropName();
            // Strips the root and one slash, so "a/b/c" becomes "c". A reference outside the root
            // is returned unchanged.
            if (ref.equals(root) || ref.startsWith(root + "/")) {
                ref = ref.substring(root.length());
                if (ref.startsWith("/"))
                    ref = ref.substring(1);
            }
        }
        return ref;
    }

}
