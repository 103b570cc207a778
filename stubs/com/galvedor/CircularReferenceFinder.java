// Stand-in for the runtime library type com.galvedor.CircularReferenceFinder (no registry serves it).
package com.galvedor;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Finds whether the references from a start node lead back into a chain already followed.
 *
 * @param <T> the node type
 * @param <R> the reference type
 */
public class CircularReferenceFinder<T, R> {

	private final T start;
	private final ICircularReference<T, R> walker;

	public CircularReferenceFinder(T start, ICircularReference<T, R> walker) {
		this.start = start;
		this.walker = walker;
	}

	/**
	 * @return true if no chain of references from the start node comes back to a node on that chain.
	 */
	public boolean isValid() {
		Set<T> onPath = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<T> done = Collections.newSetFromMap(new IdentityHashMap<>());
		// iterative depth-first walk: each frame is a node and the iterator over its next nodes
		ArrayDeque<Object[]> stack = new ArrayDeque<>();
		onPath.add(start);
		stack.push(new Object[] { start, nextNodes(start) });
		while (!stack.isEmpty()) {
			Object[] frame = stack.peek();
			@SuppressWarnings("unchecked")
			Iterator<T> it = (Iterator<T>) frame[1];
			if (!it.hasNext()) {
				@SuppressWarnings("unchecked")
				T node = (T) frame[0];
				onPath.remove(node);
				done.add(node);
				stack.pop();
				continue;
			}
			T next = it.next();
			if (next == null || done.contains(next)) {
				continue;
			}
			if (onPath.contains(next)) {
				return false;
			}
			onPath.add(next);
			stack.push(new Object[] { next, nextNodes(next) });
		}
		return true;
	}

	private Iterator<T> nextNodes(T node) {
		java.util.ArrayList<T> list = new java.util.ArrayList<>();
		if (walker.isValid(node)) {
			R[] refs = walker.getReferences(node);
			if (refs != null) {
				for (R r : refs) {
					list.add(r == null ? null : walker.getNext(r));
				}
			}
		}
		return list.iterator();
	}

}
