// Stand-in for the runtime library type com.galvedor.api.vs.VS (no registry serves it).
package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Scope annotation of a VirtualSpace's Java class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VS {

	/** Reference name of the VirtualSpace of the class ("project:/path/vs"). */
	String ref();

	/** True when the VirtualSpace may name another class. */
	boolean refOnly() default false;
}
