// Stand-in for the runtime library type com.galvedor.prop.ISelectorExpression (no registry serves it).
package com.galvedor.prop;

/**
 * What a Java class named in a selector expression ({ Java: "class" }) implements.
 */
public interface ISelectorExpression {
}
