// Stand-in for the runtime library type com.galvedor.api.ui.OnUIConnect (no registry serves it).
package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a UI panel class handling the connect event of a UI panel.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUIConnect {

	/** Reference name of the UI panel, relative to the class's scope reference ("" for the scope itself). */
	String name() default "";
}
