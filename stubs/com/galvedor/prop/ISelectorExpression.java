// Stand-in for the runtime library type com.galvedor.prop.ISelectorExpression (no registry serves it).
package com.galvedor.prop;

public interface ISelectorExpression {
}
