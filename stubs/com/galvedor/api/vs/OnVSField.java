// Stand-in for the runtime library type com.galvedor.api.vs.OnVSField (no registry serves it).
package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an instance method acting as a VS field actor (validator or converter).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSField {

	/** Operations a field actor method supports. */
	public enum Op {
		VALIDATOR,
		CONVERT_TO_NATIVE,
		CONVERT_FROM_NATIVE
	}

	/** Reference name of the field or column, relative to the class's @VS reference. */
	String name() default "";

	/** The operations the method supports. */
	Op[] ops() default {};

	/** Value classes converted from (CONVERT_* operations). */
	Class<?>[] source() default {};

	/** Value classes converted to (CONVERT_* operations). */
	Class<?>[] target() default {};
}
