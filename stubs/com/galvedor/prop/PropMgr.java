// Stand-in for the runtime library type com.galvedor.prop.PropMgr (no registry serves it).
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;

/**
 * A property manager: owns the property trees of one side (designer or server) and the exchange of
 * client trees with a browser client. The client is a renderer: this stand-in exchanges no tree data
 * with it (nothing is appended to or read from the transactions), while the trees themselves are
 * kept and changed locally.
 */
public class PropMgr {

	private final PropFactory factory;
	private final int mode;
	private volatile IPropMgrOwner owner;
	private volatile PropMgrInfoProviderAdapter provider;

	PropMgr(PropFactory factory, int mode) {
		this.factory = factory;
		this.mode = mode;
	}

	public void setOwner(IPropMgrOwner owner) {
		this.owner = owner;
	}

	/**
	 * Sets what texts are rendered with for the client.
	 */
	public void setProvider(PropMgrInfoProviderAdapter provider) {
		this.provider = provider;
	}

	public PropMgrInfoProviderAdapter getProvider() {
		return provider;
	}

	/**
	 * @return a new transaction to the client, from its creator.
	 */
	public SendTransaction getSendTransaction(ITransactionCreator creator) {
		return creator.createTransaction();
	}

	/**
	 * @return true when atoms unknown to the client are to be sent (never here).
	 */
	public boolean areNewAtomsPresent() {
		return false;
	}

	/**
	 * Appends the manager data (new atoms) for the client (none here).
	 */
	public void appendPropMgrData(SendTransaction transaction) {
	}

	/**
	 * Reads the manager data the client sent (none is read here).
	 */
	public void readPropMgrData(ReadTransaction transaction) {
	}

	/**
	 * Creates the root of a client session showing a module.
	 *
	 * @param transaction the client's first update (its tree data is not read here).
	 */
	public ClientProps createRootContainer(ReadTransaction transaction, PropCnr moduleRoot) {
		return createClientRootContainer(moduleRoot);
	}

	/**
	 * Creates the root of a client session showing a module.
	 */
	public ClientProps createClientRootContainer(PropCnr moduleRoot) {
		ClientProps props = new ClientProps(Atom.CLIENT);
		if (moduleRoot instanceof IModuleProjectPropProvider p) {
			props.assignModuleProvider(p);
		}
		return props;
	}

	/**
	 * Applies an update the client sent to a session tree (none is read here).
	 */
	public void processUpdateTrans(ClientProps props, ReadTransaction transaction) {
	}

	/**
	 * Applies a removal the client sent (none is read here).
	 */
	public void processRemoveEvent(ReadTransaction transaction) {
	}

}
