// Stand-in for the runtime library type com.galvedor.comm.ITransactionSender (no registry serves it).
package com.galvedor.comm;

import com.galvedor.SendTransaction;

/**
 * Sends transactions to the other side.
 */
public interface ITransactionSender {
	void sendTransaction(SendTransaction transaction);
}
