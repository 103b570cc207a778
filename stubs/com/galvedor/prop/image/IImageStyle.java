// Stand-in for the runtime library type com.galvedor.prop.image.IImageStyle (no registry serves it).
package com.galvedor.prop.image;

/**
 * An image variant chosen by the state of the component showing it. Each state is a boolean child
 * property named by {@link #TYPES} (index 1 and up); a state that is absent matches both values.
 */
public interface IImageStyle {

	/**
	 * State names; index 0 is the "none" type and has no flag, index i (i &gt; 0) is flag bit i - 1.
	 */
	String[] TYPES = { "none", "rtl", "disable", "press", "select", "focus", "hover", "capture" };

	/**
	 * @return the states this style tests in bits 8 to 14 (mask) and the values it requires in
	 *         bits 0 to 6 (match), both with bit i - 1 for {@link #TYPES}[i].
	 */
	int getMatchMasks();
}
