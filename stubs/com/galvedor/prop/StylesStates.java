// Stand-in for the runtime library type com.galvedor.prop.StylesStates (no registry serves it).
package com.galvedor.prop;

public class StylesStates {
}
