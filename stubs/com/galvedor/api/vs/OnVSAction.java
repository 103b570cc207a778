// Stand-in for the runtime library type com.galvedor.api.vs.OnVSAction (no registry serves it).
package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a VirtualSpace class handling the action event of a VirtualSpace action.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSAction {

	/** Reference name of the VirtualSpace action, relative to the class's scope reference ("" for the scope itself). */
	String name() default "";
}
