// Stand-in for the runtime library type com.galvedor.api.ui.OnUISelection (no registry serves it).
package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a UI panel class handling the selection event of a UI component.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUISelection {

	/** Reference name of the UI component, relative to the class's scope reference ("" for the scope itself). */
	String name() default "";
}
