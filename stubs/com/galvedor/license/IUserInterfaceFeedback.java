// Stand-in for the runtime library type com.galvedor.license.IUserInterfaceFeedback (no registry serves it).
package com.galvedor.license;

/**
 * The user interface the licence system reports its progress and questions through.
 *
 * @param <RETURN_CODE> the result type of a blocking dialog
 */
public interface IUserInterfaceFeedback<RETURN_CODE> {
	void createDialog(int kind, Object... args);

	String updateFeedBack(Object... args);

	RETURN_CODE processDialogBlocked(Thread backgroundThread);

	RETURN_CODE getCancelReturnCode();

	boolean cancel();

	boolean isCanceled();
}
