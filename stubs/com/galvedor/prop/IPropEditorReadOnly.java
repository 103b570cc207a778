// Stand-in for the runtime library type com.galvedor.prop.IPropEditorReadOnly (no registry serves it).
package com.galvedor.prop;

/**
 * A container that can be read-only in the property editor.
 */
public interface IPropEditorReadOnly {

	boolean isPropertyEditorReadOnly();

}
