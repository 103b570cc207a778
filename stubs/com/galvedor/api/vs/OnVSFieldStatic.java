// Stand-in for the runtime library type com.galvedor.api.vs.OnVSFieldStatic (no registry serves it).
package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method acting as a VS field actor (validator or converter).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSFieldStatic {

	/** Reference of the field or column ("project:/path/vs/field"), or "*" for any. */
	String ref();

	/** The operations the method supports. */
	OnVSField.Op[] ops() default {};

	/** Value classes converted from (CONVERT_* operations). */
	Class<?>[] source() default {};

	/** Value classes converted to (CONVERT_* operations). */
	Class<?>[] target() default {};
}
