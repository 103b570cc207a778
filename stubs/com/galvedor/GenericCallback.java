// Stand-in for the runtime library type com.galvedor.GenericCallback (no registry serves it).
package com.galvedor;

/**
 * A callback taking one argument and returning a result.
 *
 * @param <R> the result type
 * @param <A> the argument type
 */
@FunctionalInterface
public interface GenericCallback<R, A> {

	R onCallback(A argument);

}
