/*
 * Receives session callbacks for one panel view and hands each transaction to a ClientViewSession
 * it creates when the connection opens. One constructor builds a plain panel view that takes its
 * language from the editor's locale. The other builds a designer view, or a cast-to-device view
 * that works on a clone of the panel. Designer and cast views register with PanelEditor's
 * view-transaction listeners while connected and handle transactions on the calling thread. Plain
 * views run them synchronously on the SWT display thread. refreshFromEditor reloads the session
 * with the editor's current panel, themes and language.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.selector.LanguageMatch;

import org.eclipse.swt.widgets.Display;

public class ViewTransactionCommListener implements ITransactionProcessor
{
	private final PanelEditor editor;
	private UIPanelBase panelBase;
	private final Worker worker;
	private final boolean designer;
	private boolean castToDevice;
	private final String description;
	private String languageCode;
	private String themes;
	private ClientViewSession handler;
	private String cachedStatus;
	
	
	public ViewTransactionCommListener(PanelEditor _editor, UIPanelBase _panelBase)
	{
		editor = _editor;
		panelBase = _panelBase;
		// A plain view has no worker, so its session schedules updates on the SWT display.
		worker = null;
		languageCode = themes = null;
		description = "Panel View " + _panelBase.getReferencePropName();
		designer = castToDevice = false;
		
		if(languageCode == null && _editor != null)
		{
			LocaleInfo localeInfo = _editor.locale;
			if(localeInfo != null)
				languageCode = localeInfo.getLanguageCode();
		}
	}
	
	
	public ViewTransactionCommListener(PanelEditor _editor, UIPanelBase _panelBase, Worker _worker, String _languageCode, String _themes)
	{
		this(_editor, _panelBase, _worker, _languageCode, _themes, false);
	}
	
	public ViewTransactionCommListener(PanelEditor _editor, UIPanelBase _panelBase, Worker _worker, String _languageCode, String _themes, boolean _castToDevice)
	{
		editor = _editor;
		// A cast-to-device view works on a clone, so the editor's own panel is not attached to the
		// device's session.
		panelBase = _castToDevice ? _panelBase.clone() : _panelBase;
		worker = _worker;
		languageCode = _languageCode;
		themes = _themes;
		designer = true;
		castToDevice = _castToDevice;
		description = _castToDevice ? "Waiting for Cast to Device" : "Design Viewer " + _panelBase.getReferencePropName();
	}
	
	
	String getStatusText()
	{
		// Only designer and cast views report a status, and only once a handler exists. The text
		// is cached until refreshFromEditor clears it. For example "Maker M1 - main, fr" uses the
		// language description when LanguageMatch has one and the raw code otherwise.
		if(!designer && !castToDevice)
			return null;
		
		ClientViewSession h = handler;
		if(h == null)
			return null;
		
		String s = cachedStatus;
		if(s == null)
		{
			s = h.getClientDescription();
			if(castToDevice)
				s += " - ready!";
			else
			{
				UIPanelBase pb = panelBase;
				if(pb != null)
				{
					s += " - " + pb.getReferencePropName();
					String lc = languageCode;
					if(lc != null)
					{
						String d = LanguageMatch.getDescription(lc);
						if(d != null)
							lc = d;
						
						s += ", " + lc;
					}
				}
			}
			
			cachedStatus = s;
		}
		
		return s;
	}

	@Override
	public void onConnection(SessionTransMgr _session)
	{
		// The session is editable only when the editor is in input/output mode. Designer views get
		// a server PropMgr, plain views a designer PropMgr.
		boolean inputOutputMode = false;
		PanelEditor e = editor;
		if(e != null)
		{
			e.addConnectionListener(this);
			inputOutputMode = e.inputOutputMode;
		}
		
		PropMgr pm = designer ? Activator.createServerPropMgr(true) : Activator.createDesignerPropMgr();
		if(pm != null)
		{
			try
			{
				handler = new ClientViewSession(panelBase, _session, pm, worker, inputOutputMode, languageCode, themes, castToDevice);
				if(castToDevice || designer)
					PanelEditor.addViewTransactionListener(this);
				
				return;
			}
			catch(Throwable t)
			{
				ILog.SEVERE(getClass(), "Failed creating client side view", t);
			}
		}
		
		// Reached when no PropMgr was created or the session could not be built; the session and
		// this listener are then disposed.
		_session.dispose(true);
		dispose();
	}
	
	void setThemes(String s)
	{
		ClientViewSession h = handler;
		if(h != null)
			h.setThemes(s);
	}

	@Override
	public void processTransaction(final SessionTransMgr _session, final ReadTransaction _readTrans)
	{
		if(castToDevice || designer)
		{
			ClientViewSession h = handler;
			if(h != null)
				h.handleTransaction(_readTrans);
			
			return;
		}
			
		Display d = Display.getDefault();
		
		// syncExec blocks the session's thread until the UI thread has handled the transaction.
		d.syncExec(() ->
			{
				ClientViewSession h = handler;
				if(h != null)
					h.handleTransaction(_readTrans);
			});
	}
	
	
	@Override
	public void onPause(SessionTransMgr _session)
	{
		if(castToDevice || designer)
			PanelEditor.removeViewTransactionListener(this);
	}
	
	
	@Override
	public void onReconnected(SessionTransMgr _session)
	{
		// The handler switches to the new session, which schedules an update, and designer or cast
		// views register again.
		handler.setSession(_session);
		if(castToDevice || designer)
			PanelEditor.addViewTransactionListener(this);
	}
	
	
	@Override
	public void onDisposed(SessionTransMgr _session)
	{
		dispose();
	}

	
	
	public void dispose()
	{
		ClientViewSession h = handler;
		if(h != null)
		{
			if(castToDevice || designer)
				PanelEditor.removeViewTransactionListener(this);
			
			// The handler is cleared before disposal, so transactions arriving later are dropped.
			handler = null;
			h.disposeSession();
		}
		
		PanelEditor e = editor;
		if(e != null)
			e.removeConnectionListener(this);
	}


	UIPanelBase getPanelBase()
	{
		return panelBase;
	}


	ClientViewSession getHandlerFor(UIPanelBase _p)
	{
		// A null panel matches any panel.
		return _p == null || _p == panelBase ? handler : null;
	}


	boolean refreshFromEditor(PanelEditor _e)
	{
		boolean ok = false;
		ClientViewSession h = handler;
		if(h != null)
		{
			UIPanelBase p;
			String t = _e.getThemes();
			String c = _e.getCurrentLanguageCode();
			
			// The fields are updated whether or not the reload succeeded. Clearing castToDevice
			// turns a cast view into a normal designer view, and clearing the cache makes the
			// status text be rebuilt.
			ok = h.reloadPanel(_e.getModuleModel(), p = _e.panel, t, c, _e.inputOutputMode);
			
			themes = t;
			panelBase = p;
			languageCode = c;
			castToDevice = false;
			cachedStatus = null;
		}
			
		return ok;
	}
}
