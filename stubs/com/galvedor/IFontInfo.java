// Stand-in for the runtime library type com.galvedor.IFontInfo (no registry serves it).
package com.galvedor;

/**
 * The font resolved for a component.
 */
public interface IFontInfo {

}
