/*
 * Serves one viewer connection. handleTransaction decodes incoming transactions; on the first code
 * 3 it builds a root container and adds the viewer container for the selection under it. Local
 * prop events and queued remote events both go through scheduleUpdate, which keeps at most one run
 * pending on the worker. run asks the prop manager for pending changes and sends them. The monitor
 * of this object guards the update flag and the root container, and dispose closes the transport
 * before releasing the root.
 */
package com.zaltenex.vs.viewer;

import com.zaltenex.project.ModuleRootPropCnr;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.WorkerTask;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;

import java.util.ArrayList;

class VSViewerSession implements EventListener, IPropMgrOwner, Runnable
{
	private final Worker worker;
	private final PropMgr propMgr;
	private final SessionTransMgr sessionTransMgr;
	private final ArrayList<PropCnr> selection;
	private final boolean readOnly;
	private ClientProps rootContainer;
	/**
	 * True from the moment a run is posted until that run starts; while true, further events post
	 * nothing, so a burst of events yields one send.
	 */
	private boolean updateQueued;

	VSViewerSession(PropMgr propMgr, SessionTransMgr sessionTransMgr, Worker worker, ArrayList<PropCnr> selection, boolean readOnly)
	{
		this.propMgr = propMgr;
		this.sessionTransMgr = sessionTransMgr;
		this.worker = worker;
		this.selection = selection;
		this.readOnly = readOnly;
		propMgr.setOwner(this);
		
		StringBuilder b = new StringBuilder();
		for (PropCnr propCnr : selection)
		{	if (b.length() > 0)
				b.append(", ");
			b.append(propCnr.getReferencePropName());
		}
		ILog.INFO(getClass(), "VSViewer session prepared, selection = " + b + ", read-only = " + readOnly + ", session ID = " + sessionTransMgr.getSessionID());
	}
	
	
	/**
	 * Closes the transport first, then detaches the root under the lock so a concurrent dispose
	 * releases it only once.
	 */
	void dispose()
	{	sessionTransMgr.dispose(true);
		synchronized (this)
		{	PropCnr pc = rootContainer;
			if (pc != null)
			{	rootContainer = null;
				pc.dispose();
			}
		}
	}
	
	/**
	 * Maps the client's level code to a log level, for example 0 gives 5, 2 gives 2, both 3 and 4
	 * give 1, and any other code such as 7 gives 3.
	 */
	void logMessage(int level, String message)
	{	int galvedorLevel;
		switch (level)
		{	case 0: galvedorLevel = 5; break;
			case 1: galvedorLevel = 3; break;
			case 2: galvedorLevel = 2; break;
			case 3: galvedorLevel = 1; break;
			case 4: galvedorLevel = 1; break;
			default:
				galvedorLevel = 3;
		}
		ILog.log(galvedorLevel, "[JS-VSViewer]  " + message);
	}
	
	
	
	@Override
	public void onEvent(GEvent gEvent)
	{	if (!gEvent.isRemoteInduced())
		{
			scheduleUpdate();
		}
	}
	
	private void scheduleUpdate()
	{
		synchronized (this)
		{	if (!updateQueued)
			{	updateQueued = true;
				worker.post(new WorkerTask<Object, Object, Object>()
				{	@Override
					public Object execute(Object data, Object attachment) throws Exception
					{	VSViewerSession.this.run();
						return null;
					}	
				});
			}
		}
	}
	
	@Override
	public void onRemoteEventQueued()
	{
		scheduleUpdate();
	}
	
	/**
	 * Does nothing while disconnected. The flag is cleared before the changes are collected, so an
	 * event that arrives during the send queues a fresh run instead of being lost.
	 */
	@Override
	public void run()
	{	if (!sessionTransMgr.isConnected())
			return;
		synchronized (this)
		{	updateQueued = false;
		}
		try
		{	SendTransaction trans = propMgr.getSendTransaction(sessionTransMgr);
			if (trans != null)
				sendUpdate(trans);
		}
		catch (Throwable t)
		{	ILog.SEVERE(getClass(), "rootUpdater error", t);
		}
	}

	/**
	 * When the prop manager has atoms the client has not seen, it builds a new transaction: byte
	 * 0, then the prop manager data, then the original update. The client thus gets the atom data,
	 * the same layout that code 0 in handleTransaction reads, ahead of the update in one send.
	 */
	void sendUpdate(SendTransaction trans)
	{	if (propMgr.areNewAtomsPresent())
		{	final SendTransaction t = new SendTransaction();
			t.appendByte(0);
			propMgr.appendPropMgrData(t);
			t.append(trans);
			trans = t;
		}
		sessionTransMgr.sendTransaction(trans);
	}

	
	
	/**
	 * Dispatches on the leading byte: 0 reads prop manager data, 1 logs a client message, 3 builds
	 * or updates the root, 6 processes a removal, and 9 is accepted and ignored. Any other code is
	 * logged as unknown.
	 */
	void handleTransaction(ReadTransaction transReader)
	{
		int code = transReader.readByte();
		switch (code)
		{	case 0:
			{	propMgr.readPropMgrData(transReader);
				break;
			}
			case 1:
			{	int level = transReader.readByte();
				String message = transReader.readString();
				logMessage(level, message);
				break;
			}
			// The first code 3 creates the root from the transaction, drops its GEO environment
			// prop, registers this session as listener and adds the viewer container; every later
			// code 3 is applied as an update to that root.
			case 3:
			{	if (rootContainer == null)
				{
					// Takes the root parent of the first selected container. The selection must be
					// non-empty and that parent a ModuleRootPropCnr, or this line throws.
					ModuleRootPropCnr mrpc = (ModuleRootPropCnr)selection.get(0).getRootParent();
					rootContainer = propMgr.createRootContainer(transReader, mrpc);
					rootContainer.getEnvironment().removeProp2(Atom.GEO);
					VSViewerPropCnr viewer = new VSViewerPropCnr(Atom.get("VSViewer"), selection, readOnly);
					rootContainer.addPropListener(this);
					rootContainer.addProp2(viewer);
				}
				else
					propMgr.processUpdateTrans(rootContainer, transReader);
				break;
			}
			case 6:
			{	propMgr.processRemoveEvent(transReader);
				break;
			}
			case 9:
				break;
			default:
			{	ILog.SEVERE(getClass(), "Unknown transaction code " + code);
			}
		}
	}

	@Override
	public String getClientContextMenuReference(UIContextMenu menu)
	{	return "";
	}
}
