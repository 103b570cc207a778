/*
 * Parses the viewer URI into a selection of virtual-space containers and a read-only flag. On each
 * connection it then creates a VSViewerSession, which receives incoming transactions while it
 * exists. The constructor rejects a malformed or unknown parameter, a missing target and an empty
 * selection with IOException. processTransaction forwards to the current session or disposes the
 * transport if there is none. onPause disposes the transport, and onDisposed drops and disposes
 * the session.
 */
package com.zaltenex.vs.viewer;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.ProjectRootPropCnr;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.vs.VirtualSpace;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class VSViewerTransactionCommListener implements ITransactionProcessor
{
	private final Worker			worker;
	private boolean					readOnly;
	private final ArrayList<PropCnr>	selection = new ArrayList<>();

	private VSViewerSession session;

	/**
	 * Parameters follow the '?' as name=value pairs split on '&', with case-insensitive names. For
	 * example, "?vs=A%2FB&readonly=TRUE" gives the reference "A/B" and read-only true.
	 */
	public VSViewerTransactionCommListener(String uri, Worker worker) throws IOException
	{	super();
		this.worker = worker;
		int p0 = uri.indexOf('?');
		if (p0 < 0)
			throw new IOException("Invalid VSViewer URI: " + uri);
		String tableRef = null, projectName = null;
		String[] params = uri.substring(p0 + 1).split("&");
		for (String param : params)
		{p0 = param.indexOf('=');
			if (p0 < 0)
				throw new IOException("Invalid VSViewer parameter: " + param);
			final String value = URLDecoder.decode(param.substring(p0 + 1), StandardCharsets.UTF_8);
			switch (param.substring(0, p0).toLowerCase())
			{case "readonly":
				readOnly = param.substring(p0 + 1).equalsIgnoreCase("true");
				break;
			 case "vs":
				tableRef = value; 
				break;
			 case "project":
				 projectName = value; 
				 break;
			 default:
				throw new IOException("Unknown VSViewer parameter: " + param);
			}
		}
		// A "vs" parameter takes precedence, and "project" is then ignored; the reference must
		// resolve to a VirtualSpace, whose file container becomes the only selection.
		if (tableRef != null)
		{final GProp data = Activator.fileToData(ProjectRootPropCnr.getAnyPropFromReference(tableRef));
			if (!(data instanceof VirtualSpace))
				throw new IOException("VirtualSpace '" + tableRef + "' is not found");
			selection.add((PropCnr)Activator.dataToFile(data));
		}
		else if (projectName == null)
		 throw new IOException("No project is specified");
		else
		 {if (projectName.equalsIgnoreCase("<all>"))
		 	{for (ModuleModel mm : ProjectManager.getInstance().getLoadedModuleModels())
		 	 {
		 		 selection.add(mm.getVirtualSpaceModuleFolder().getContainer());
		 	 }
		 	}
		  else
		  {for (ModuleModel mm : ProjectManager.getInstance().getLoadedModuleModels())
		    if (mm.getProject().getName().equals(projectName))
		    {
		    	selection.add(mm.getVirtualSpaceModuleFolder().getContainer());
		    	break;
		    }
		  }
		  if (selection.isEmpty())
		   throw new IOException("No selected projects found to display");
		}
	}
	
	@Override
	public void onConnection(SessionTransMgr sessionTransMgr)
	{PropMgr propMgr = Activator.createServerPropMgr(true);
		session = new VSViewerSession(propMgr, sessionTransMgr, worker, selection, readOnly);
	}

	/**
	 * A transaction that arrives with no session present closes the transport.
	 */
	@Override
	public void processTransaction(SessionTransMgr sessionTransMgr, ReadTransaction transReader)
	{final VSViewerSession session = this.session;
		if (session != null)
			session.handleTransaction(transReader);
		else
			sessionTransMgr.dispose(true);
	}

	/**
	 * A paused session is not kept for resumption; disposing the transport here leads to
	 * onDisposed releasing the session.
	 */
	@Override
	public void onPause(final SessionTransMgr sessionTransMgr)
	{ILog.INFO(getClass(), "VSViewer session paused, session disposed: session ID = " + sessionTransMgr.getSessionID());
		sessionTransMgr.dispose(true);
	}

	@Override
	public void onReconnected(SessionTransMgr sessionTransMgr)
	{ILog.INFO(getClass(), "VSViewer session reconnected: session ID = " + sessionTransMgr.getSessionID());
	}

	/**
	 * Clears the field before disposing, so a later transaction finds no session and closes its
	 * transport.
	 */
	@Override
	public void onDisposed(SessionTransMgr sessionTransMgr)
	{ILog.INFO(getClass(), "VSViewer Session closed: session ID = " + sessionTransMgr.getSessionID());
		final VSViewerSession session = this.session;
		if (session != null)
		{this.session = null;
			session.dispose();
		}
	}
}
