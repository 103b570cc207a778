// Stand-in for the runtime library type com.galvedor.prop.IPropEditorReadOnly (no registry serves it).
package com.galvedor.prop;

public interface IPropEditorReadOnly {
}
