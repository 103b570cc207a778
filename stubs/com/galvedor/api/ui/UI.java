// Stand-in for the runtime library type com.galvedor.api.ui.UI (no registry serves it).
package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Scope annotation of a UI panel's Java class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UI {

	/** Reference name of the panel of the class ("project:/path/panel"). */
	String ref();

	/** True when the panel may name another class. */
	boolean refOnly() default false;
}
