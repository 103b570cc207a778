// Stand-in for the runtime library type com.galvedor.comm.ITransactionProcessor (no registry serves it).
package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.session.SessionTransMgr;

/**
 * Handles the transactions of a session and is told of its state changes.
 */
public interface ITransactionProcessor {
	void onConnection(SessionTransMgr session);

	void processTransaction(SessionTransMgr session, ReadTransaction transaction);

	/** The connection was lost; the session waits for a reconnection. */
	void onPause(SessionTransMgr session);

	void onReconnected(SessionTransMgr session);

	void onDisposed(SessionTransMgr session);
}
