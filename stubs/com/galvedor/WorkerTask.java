// Stand-in for the runtime library type com.galvedor.WorkerTask (no registry serves it).
package com.galvedor;

/**
 * A task run on a {@link Worker}'s thread.
 *
 * @param <R> the result type
 * @param <D> the data type
 * @param <A> the attachment type
 */
public abstract class WorkerTask<R, D, A> {

	/**
	 * @param data the data posted with the task, or null.
	 * @param attachment the attachment posted with the task, or null.
	 */
	public abstract R execute(D data, A attachment) throws Exception;

}
