// Stand-in for the runtime library type com.galvedor.ICircularReference (no registry serves it).
package com.galvedor;

/**
 * How {@link CircularReferenceFinder} walks a graph.
 *
 * @param <T> the node type
 * @param <R> the reference type
 */
public interface ICircularReference<T, R> {

	/**
	 * @return false to not follow the node's references.
	 */
	boolean isValid(T current);

	/**
	 * @return the node's references, or null for none.
	 */
	R[] getReferences(T current);

	/**
	 * @return the node a reference leads to, or null.
	 */
	T getNext(R reference);

}
