// Stand-in for the runtime library type com.galvedor.comm.ITransactionCreator (no registry serves it).
package com.galvedor.comm;

import com.galvedor.SendTransaction;

/**
 * Makes new transactions to send.
 */
public interface ITransactionCreator {
	SendTransaction createTransaction();
}
