/*
 * Drives one client view of a panel over a session, using its own PropMgr to mirror props between
 * this side and the client. handleTransaction reads incoming data, and the first code-3
 * transaction builds clientProps together with the runtime style resolver, the context-menu
 * container, themes and a proxy for the panel. It also registers this object as a prop listener.
 * Local prop events and queued remote events call scheduleUpdate, which posts run once to the
 * worker or the SWT display. run resolves runtime references and sends the PropMgr's pending
 * transaction. reloadPanel swaps in another panel on the same connection, and disposeSession
 * releases the session, resolver and client props.
 */
package com.zaltenex.panel;

import com.zaltenex.Preference;
import com.zaltenex.font.DesignerFontManager;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropMgrInfoProviderAdapter;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.server.app.SystemApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.widgets.Display;

class ClientViewSession implements ITransactionSender, EventListener, IPropMgrOwner, Runnable
{
	/**
	 * Theme list used by server-side sessions: the default desktop and mobile theme names, comma
	 * separated. applyThemes may still replace the last entry with the suffix.
	 */
	private static String DEFAULT_THEMES = UIThemes.DEFAULT_DESKTOP_NAME.name + "," + UIThemes.DEFAULT_MOBILE_NAME.name;
	private ModuleModel module;
	private final UIPanelBase panel;
	private SessionTransMgr session;
	private final boolean designView;
	private final Worker worker;
	private final Display display = Display.getDefault();
	private final PropMgr propMgr; // The PropMgr object used by this session
	private boolean editable;
	private ClientProps clientProps;
	private PropCnr contextMenuCnr;
	private boolean updatePending;
	private StylesReferenceResolver runtimeResolver;
	private final HashMap<UIContextMenu, String> contextMenuRefs = new HashMap<>();
	private final DesignerFontManager fontManager;
	private final PropMgrInfoProviderAdapter infoProvider;
	private String languageCode;
	private String themeSuffix;
	private final boolean serverSide;
	private boolean reloading;
	private PropCnr resolveRoot;
	private String clientDescription;

	
	ClientViewSession(UIPanelBase _panel, SessionTransMgr _session, PropMgr _propMgr, Worker _worker, boolean _editable, String _languageCode, String _themeSuffix, boolean _serverSide)
	{
		// When no language code is passed in, the panel's editor container may supply one under
		// "languageCode".
		if(_languageCode == null && _panel != null)
		{
			EditorPropCnr ec = ((IEUICompCommon)_panel).getEditorPropCnr(false);
			if(ec != null)
			{
				String s = ec.getString("languageCode");
				if(s != null)
					_languageCode = s;
			}
		}
		
		// Server-side sessions have no module. Otherwise the panel must not be null, and its
		// designer's model becomes the module.
		module = _serverSide ? null : ((IPropDesigner)Objects.requireNonNull(_panel, "_panel")).getDesigner().getModel();
		panel = _panel;
		session = _session;
		propMgr = _propMgr;
		
		worker = _worker;
		// A design view is one with a module or a worker. This choice decides whether
		// scheduleUpdate posts to the worker or to the SWT display.
		designView = module != null || _worker != null;
		editable = _editable;
		languageCode = _languageCode;
		themeSuffix = _themeSuffix;
		serverSide = _serverSide;
		_propMgr.setOwner(this);
		
		// References resolve against the system module root on the server side, else the module's
		// root container, else the panel itself.
		resolveRoot = _serverSide ? (PropCnr)(Object)SystemApp.getModuleRoot() : module != null ? module.getRootContainer() : panel;
		
		fontManager = new DesignerFontManager(module, this);

		// The provider reads resolveRoot, languageCode and clientProps whenever it is called, so
		// changes made by reloadPanel and the first transaction take effect without replacing it.
		infoProvider = new PropMgrInfoProviderAdapter()
		{
			private double dpr;
			
			@Override
			public IImageTarget getImageTarget(String _reference)
			{
				return resolveRoot.getPropFromReference(_reference) instanceof IImageTarget target ? target : null;
			}
			
			@Override
			public boolean shouldResolve()
			{
				return true;
			}

			@Override
			public GProp<?> getResolveReferenceProperty()
			{
				return (GProp<?>)resolveRoot;
			}

			@Override
			public String getTargetLanguageCode()
			{
				return languageCode;
			}

			@Override
			public double getDPR()
			{
				// The DPR is read once from the client environment. While clientProps is null it
				// stays 0 and is retried on the next call. A value of "2" gives 2.0, and an absent
				// or unparsable value gives 1.
				if(dpr == 0)
				{
					ClientProps cp = clientProps;
					if(cp != null)
					{
						String s = cp.getClientEnv().getValue("DPR");
						try
						{
							dpr = Double.parseDouble(s);
						}
						catch(Exception ignored)
						{
							dpr = 1;
						}
					}
				}
				
				return dpr;
			}

			@Override
			public String getResourcePrefix()
			{
				return "/$";
			}

			@Override
			public boolean installFonts(List<FontFiles> _fontFiles)
			{
				// Font installation uses the client props environment, so it needs clientProps to
				// exist.
				return fontManager.installFonts(_fontFiles, clientProps.getEnvironment());
			}


			@Override
			public boolean installFont(String _fontFamily)
			{
				return fontManager.installFont(_fontFamily, clientProps.getEnvironment());
			}
		};

		_propMgr.setProvider(infoProvider);
	}


	void setThemes(String _themes)
	{
		// Themes can only be applied once client props exist. The editor passes its whole theme
		// list, which is applied with this view's own suffix; the suffix is kept.
		if(clientProps != null)
			applyThemes(_themes);
	}


	String getClientDescription()
	{
		// The description is cached once built. Before clientProps exists, or while the result is
		// null, it is rebuilt on each call.
		String d = clientDescription;
		if(d == null)
		{
			ClientProps c = clientProps;
			if(c != null)
			{
				StringMapProp env = c.getEnvironment().getClientEnv();
				d = env == null ? null : buildDescription(env.getHashMap());
				clientDescription = d;
			}
		}
		
		return d;
	}
	
	
	private void applyThemes(String _themes)
	{
		// The suffix replaces everything after the last comma. For example, themes "a,b" with
		// suffix "c" become "a,c". A list without a comma is applied unchanged.
		if(themeSuffix != null)
		{
			int i = _themes.lastIndexOf(',');
			if(i >= 0)
				_themes = _themes.substring(0, i + 1) + themeSuffix;
		}
		
		clientProps.setUIThemes(_themes);		
	}


	private static String buildDescription(Map<String,String> _env)
	{
		// Native clients are described as manufacturer, model, platform and OS version, for
		// example "Maker M1 os 9"; platform and version are added only when a model is present.
		// For web clients the user agent text after its last ')' is used, so "Mozilla/5.0 (X11)
		// Firefox/1" becomes "Firefox/1".
		if(_env.isEmpty())
			return null;
		
		String text = _env.get("izr.manufacturer");
		
		String model = _env.get("izr.model");
		if(model != null)
		{
			if(text != null)
				text += " " + model;
			else
				text = model;
			
			String s;
			if((s = _env.get("izr.platform")) != null)
				text += " " + s;
			if((s = _env.get("izr.osversion")) != null)
				text += " " + s;
		}
		else // Web client user agent
		{
			text = _env.get("navigator.userAgent");
			int i = text.lastIndexOf(')');
			if(i > 0)
				text = text.substring(i + 1).trim(); 
		}
		
		return text;
	}


	void setSession(SessionTransMgr _session)
	{
		// After a reconnect, an update is scheduled so pending changes go out on the new session.
		session = _session;
		scheduleUpdate();
	}
	
	
	void disposeSession()
	{
		// reloadPanel sets this flag while it replaces the panel proxy. This keeps disposal calls
		// made in the meantime, such as the proxy's disposal callback, from tearing the session
		// down.
		if(reloading)
			return;
		
		if(session != null)
			session.dispose(true);
		
		// The resolver and client props are cleared under this object's lock before being
		// disposed.
		synchronized(this)
		{
			StylesReferenceResolver rr = runtimeResolver;
			this.runtimeResolver = null;
			if(rr != null)
				rr.dispose();

			PropCnr pc = clientProps;
			if(pc != null)
			{
				clientProps = null;
				pc.dispose();
			}
		}
	}
	
	
	void logPanelMessage(int _level, String _msg)
	{
		// Client severities are mapped to Java log levels, and the message is tagged with the view
		// kind.
		_level = ILog.mapJSLogLevelToJava(_level);
		if(designView)
			ILog.log(_level, "[DesignView]  " + _msg);
		else
			ILog.log(_level, "[PanelView]  " + _msg);
	}
	
	
	@Override
	public void onEvent(GEvent _event)
	{
		// Send changes to client
		
		if(!_event.isRemoteInduced())
			scheduleUpdate();
	}


	private void scheduleUpdate()
	{
		// updatePending collapses any burst of events into a single queued run.
		synchronized(this)
		{
			if(!updatePending)
			{
				updatePending = true;
				if(designView)
					worker.post(this);
				else
					display.asyncExec(this);
			}
		}
	}

	@Override
	public void onRemoteEventQueued()
	{
		scheduleUpdate();
	}

	
	@Override
	public void run()
	{
		synchronized(this)
		{
			// The flag is cleared before sending, so a change that arrives while a transaction is
			// being built schedules another run.
			updatePending = false;
		}

		if(!session.isConnected())
			return;

		try
		{
			StylesReferenceResolver t = runtimeResolver;
			if(t != null)
				clientProps.resolveRuntimeReferences(t);
			
			SendTransaction transaction = propMgr.getSendTransaction(session);
			if(transaction != null)
				sendTransaction(transaction);
		}
		catch(Throwable t)
		{
			ILog.SEVERE(ClientViewSession.class, "rootUpdater error", t);
		}
	}


	@Override
	public void sendTransaction(SendTransaction _transaction)
	{
		// New atoms are sent first, in a section with code 0. The receiving side's case 0 hands
		// that section to readPropMgrData.
		if(propMgr.areNewAtomsPresent())
		{
			// Send the new atoms ahead of the transaction

			SendTransaction t = new SendTransaction();
			t.appendByte(0); // Data section code
			propMgr.appendPropMgrData(t);
			t.append(_transaction);
			_transaction = t;
		}

		session.sendTransaction(_transaction);
	}


	void handleTransaction(ReadTransaction _readTrans)
	{
		int code = _readTrans.readByte();
		switch(code)
		{
		case 3:
			
			// Only the first code-3 transaction creates the root container. Later ones are applied
			// as updates to it.
			if(clientProps == null)
			{
				ModuleRootPropCnr rootParent = serverSide ? null : (ModuleRootPropCnr)panel.getRootParent();
				clientProps = propMgr.createRootContainer(_readTrans, rootParent);
				
				if(serverSide)
					clientProps.assignModuleProvider(SystemApp.getModuleRoot());
				
				assert runtimeResolver == null : "Runtime resolver already exists!";
				runtimeResolver = new StylesReferenceResolver(module, panel, clientProps);
				EnvProps miEnv = clientProps.getEnvironment();
				try
				{
					miEnv.getServerEnv().addSystemProperties();
				}
				catch(PropException pe)
				{
					ILog.SEVERE(getClass(), "Failed to update environment", pe);
				}
				StringMapProp clientEnvEntries = miEnv.getClientEnv();
				// Without a configured language the client's own "languageCode" is adopted.
				// Otherwise the configured language is pushed to the environment as a locale.
				if(languageCode == null)
					languageCode = clientEnvEntries.getValue("languageCode");
				else
					setLocale(LocaleInfo.getLocaleInfo(languageCode));
				
				// getClientContextMenuReference adds proxies under this container, so it must
				// exist before menus are referenced.
				contextMenuCnr = new PropCnr(Atom.CONTEXT_MENU);
				clientProps.addProp2((IGProp)contextMenuCnr);
				
				applyThemes(serverSide ? DEFAULT_THEMES : PanelEditor.getThemesOf(panel));
				
				ModuleModel mm = module;
				if(mm != null)
					mm.getSettings().getModuleApp().sendCustomCSS(infoProvider, session, this);
				
				PropCnr pc = new PropCnr(Atom.PANEL);
				// The panel proxy's disposal callback ends the whole session.
				ProxyPropCnr panelRef = new ProxyPropCnr(panel, editable, true, _cnr -> disposeSession());
				pc.addProp2((IGProp)panelRef);
				
				clientProps.addProp2((IGProp)pc);
				
				if(!designView)
				{
					// Views that are not design views also receive the designer parameters, as a
					// read-only proxy.
					ProxyPropCnr desParams = new ProxyPropCnr(Preference.getInstance().getDesignerParameters(), false, true, null);
					clientProps.addProp2((IGProp)desParams);
				}
				
				// The client's environment entries are copied into the module root environment
				// after its "pua" and "info" cached values are cleared. Without a module, a new
				// EnvProps is used instead.
				EnvProps localEnv = this.module != null ? this.module.getRootContainer().getEnvironment() : new EnvProps(Atom.ENV); 
				localEnv.setCachedValue("pua", null);
				localEnv.setCachedValue("info", null);
				localEnv.getClientEnv().getHashMap().putAll(clientEnvEntries.getHashMap());
				clientProps.addPropListener(this);
				
				clientProps.setString("panelReference", panel.getReferencePropName());
			}
			else
				propMgr.processUpdateTrans(clientProps, _readTrans);

			break;

		case 0:
			propMgr.readPropMgrData(_readTrans);
			break;

		case 5:
			ILog.SEVERE(ClientViewSession.class, "TRANS_REMOTE_REPLY received!");
			break;
			
		case 4:
		case 9:
		case 106:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 117:
		case 119:
		case 120:
		case 124:
		case 125:
			// The payload of these codes is consumed and otherwise ignored.
			_readTrans.skipBytes(_readTrans.getRemainingReadSize());
			break;
			
		case 1:
			// A code-1 message carries a severity byte followed by the text.
			int severity = _readTrans.readByte();
			logPanelMessage(severity, _readTrans.readString());
			break;

		case 6:
			propMgr.processRemoveEvent(_readTrans);
			break;

		default:
			ILog.SEVERE(ClientViewSession.class, "Unknown transaction code " + code);
			break;
		}
	}

	
	public String getClientContextMenuReference(UIContextMenu _cm)
	{
		// Each menu gets one proxy and one reference, built from its parent's prop name and its
		// hash code, for example "editor 12345". The proxy is added under contextMenuCnr, so this
		// needs the first code-3 transaction to have been handled.
		String reference = contextMenuRefs.get(_cm);
		if(reference == null)
		{
			reference = _cm.getParent().getPropName() + " " + _cm.hashCode();
			ProxyPropCnr cm = new ProxyPropCnr(Atom.get(reference), _cm, editable, true, _cnr -> {
				// Nothing to do on disposal
			});
			contextMenuCnr.addProp2((IGProp)cm);
			contextMenuRefs.put(_cm, reference);
		}

		return reference;
	}
	
	
	boolean reloadPanel(ModuleModel _moduleModel, UIPanelBase _panel, String _themes, String _languageCode, boolean _editable)
	{
		// Returns false for plain panel views, before client props exist, or when the PANEL
		// container is missing. In those cases nothing is changed.
		if(!serverSide && !designView)
			return false;
		
		ClientProps p = clientProps;
		if(p == null)
			return false;
		
		PropCnr dc = p.getProp(Atom.PANEL, PropCnr.class);
		if(dc == null)
			return false;

		reloading = true;
		try
		{
			dc.removeAllProps();
		}
		catch(PropException e)
		{
			ILog.SEVERE(getClass(), "Failed removing all panels", e);
		}
		
		module = _moduleModel;
		fontManager.setModule(_moduleModel);
		editable = _editable;
		resolveRoot = _moduleModel.getRootContainer();
		// The resolver and resolve root are rebuilt for the new module and panel before the themes
		// and custom CSS are sent again.
		runtimeResolver = new StylesReferenceResolver(_moduleModel, _panel, p);
		
		p.setString("panelReference", _panel.getReferencePropName());
		applyThemes(_themes);
		_moduleModel.getSettings().getModuleApp().sendCustomCSS(infoProvider, session, this);
		
		StringMapProp env = p.getEnvironment().getClientEnv();
		// A null language falls back to the session's current code. The client environment is
		// updated, and languageCode changes only if that put succeeds.
		if(_languageCode == null)
			_languageCode = languageCode;
		if(_languageCode != null)
		{
			try
			{
				env.put("languageCode", _languageCode);
				languageCode = _languageCode;
			}
			catch(PropTypeException pte)
			{
				ILog.WARNING(getClass(), "Failed setting language code", pte);
			}
		}
		
		ProxyPropCnr panelRef = new ProxyPropCnr(_panel, _editable, true, _cnr -> disposeSession());
		// The new proxy's root parent is set to the new module root, so its references resolve in
		// that module.
		panelRef.assignRootParent(resolveRoot);
		dc.addProp2((IGProp)panelRef);
		reloading = false;
		
		return true;
	}
	
	
	void setLocale(LocaleInfo _localeInfo)
	{
		ClientProps p = clientProps;
		// Calls made before the client props exist or after they are disposed are ignored.
		// Failures are only logged.
		if(p != null && !p.isDisposed())
		{
			EnvProps e = p.getEnvironment();
			try
			{
				e.setLocale(_localeInfo);
			}
			catch(PropTypeException pte)
			{
				ILog.WARNING(getClass(), "Failed setting locale " + _localeInfo);
			}
		}
	}
}
