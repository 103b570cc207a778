/*
 * Connects the panel editor to a JavaScript client that renders the panel, over a remote session
 * or, in direct mode, through the editor's embedded SWT Browser. Inbound bytes go from
 * processInbound to handleTransaction, which dispatches on a leading code byte. The first update
 * (code 3) builds the root client container and attaches proxies for the panel, its properties and
 * drag-drop data. Local property changes reach onEvent, and scheduleUpdate then posts run once to
 * the display thread, which sends the collected changes through sendTransaction.
 * flushPropsToClient pumps the SWT event loop until that pending run has happened, so commands
 * sent afterwards follow the current state.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.font.DesignerFontManager;
import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.DragDropLinkAdapter;
import com.zaltenex.panel.prop.DragDropPropCnr;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.WriteCache;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.IProxyEditController;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropMgrInfoProviderAdapter;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.StringArrayProp;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;

public class ClientSideEditor implements ITransactionCreator, ITransactionSender, EventListener, IPropMgrOwner,
		IProxyEditController, Runnable {

	/**
	 * Shared by all instances; each trimmed Dojo version line is logged only the first time it is
	 * seen.
	 */
	private static Set<String> seenDojoMessages = ConcurrentHashMap.newKeySet(1);

	/**
	 * Only level-0 lines containing the marker are deduplicated; the offset 22 is the marker's
	 * length up to "1.1". Set.add returns false for a repeat, which is then dropped; every other
	 * message is logged at the mapped Java level with a "JS: " prefix.
	 */
	static void logJsMessage(int level, String message) {
		if (level == 0) {
			String STR_DOJO = "  DEBUG  Dojo version 1.1";
			int index = message.indexOf(STR_DOJO);
			if (index >= 0) {
				// Keep the part starting at the version number
				String shortMessage = message.substring(index + 22);
				if (!seenDojoMessages.add(shortMessage)) {
					return;
				}
			}
		}
		ILog.log(ILog.mapJSLogLevelToJava(level), "JS: " + message);
	}

	/**
	 * Used only when remote is true; setSessionTransMgr can replace it later.
	 */
	private SessionTransMgr sessionTransMgr;
	private final PanelEditor panelEditor;
	private final boolean remote;
	private final PropMgr propMgr;
	/**
	 * Present only in direct mode, where createTransaction builds every transaction on it.
	 */
	private final WriteCache writeCache;
	private final Display display = Display.getDefault();
	/**
	 * Passed to every ReadTransaction made by processInbound, so it carries over between inbound
	 * buffers.
	 */
	private final HashMap<Integer, String> stringCache = new HashMap<Integer, String>(700);

	/**
	 * Null until the first code-3 update builds it, and null again after dispose.
	 */
	private ClientProps clientProps;
	/**
	 * Guarded by this object's lock; true from scheduleUpdate posting run until run starts.
	 */
	private boolean rootUpdatePending;
	private volatile ReadTransaction pendingTransaction;
	private ProxyPropCnr panelProxy;
	private final ModuleModel moduleModel;
	/**
	 * Non-null only between a code-119 start and its matching end.
	 */
	private ComplexOperation complexOperation;
	private StylesReferenceResolver runtimeResolver;
	/**
	 * Only changes how a failed direct send is logged.
	 */
	private boolean initialized;

	/**
	 * moduleModel must be assigned before PreviewProvider is built, because its constructor reads
	 * the module's root container.
	 */
	ClientSideEditor(PanelEditor editor, SessionTransMgr trans, boolean doRemote) {
		this.panelEditor = editor;
		this.sessionTransMgr = trans;
		remote = doRemote;
		writeCache = doRemote ? null : new WriteCache();
		propMgr = Activator.createDesignerPropMgr();
		propMgr.setOwner(this);
		moduleModel = editor.getModuleModel();
		propMgr.setProvider(new PreviewProvider());
	}

	void applyThemes(String themes) {
		if (clientProps != null) {
			clientProps.setUIThemes(themes);
		}
	}

	boolean isInitialized() {
		return initialized;
	}

	void setInitialized() {
		initialized = true;
	}

	/**
	 * Scheduling an update lets changes made meanwhile go out over the new session.
	 */
	void setSessionTransMgr(SessionTransMgr trans) {
		this.sessionTransMgr = trans;
		scheduleUpdate();
	}

	void restoreState(IMemento memento) {
	}

	void saveState(IMemento memento) {
	}

	/**
	 * Fields are cleared under the lock before disposal, so a second call (the panel proxy's
	 * callback also calls dispose) finds null and skips them, and run and applyLocale see no
	 * container.
	 */
	void dispose() {
		if (sessionTransMgr != null) {
			sessionTransMgr.dispose(false);
		}
		synchronized (this) {
			StylesReferenceResolver localResolver;
			localResolver = runtimeResolver;
			runtimeResolver = null;
			if (localResolver != null) {
				localResolver.dispose();
			}
			PropCnr cnr = clientProps;
			if (cnr != null) {
				clientProps = null;
				cnr.dispose();
			}
		}
	}

	void pauseSession() {
		if (sessionTransMgr != null) {
			sessionTransMgr.doPause();
		}
	}

	boolean isSessionPaused() {
		return sessionTransMgr != null && sessionTransMgr.isPaused();
	}

	boolean isRootAlive() {
		PropCnr cnr = clientProps;
		return cnr != null && !cnr.isDisposed();
	}

	/**
	 * Reads nested transactions until readTransaction returns null; bytes a handler left unread
	 * are logged with the transaction code to show which one misread its data.
	 */
	void processInbound(byte[] data) {
		ReadTransaction in = ReadTransaction.from(data, stringCache);
		for (;;) {
			ReadTransaction trans = in.readTransaction();
			if (trans == null)
				break;
			int code = handleTransaction(trans);
			if (trans.getRemainingReadSize() > 0) {
				ILog.WARNING(ClientSideEditor.class,
						"Inbound data size remaining = " + trans.getRemainingReadSize() + ", code = " + code);
			}
		}
	}

	@Override
	public void onEvent(GEvent event) {
		// Remote-induced changes came from the client, so they are not sent back.
		if (!event.isRemoteInduced()) {
			scheduleUpdate();
		}
	}

	/**
	 * Coalesces events: however many arrive before run executes, only one asyncExec is posted.
	 */
	private void scheduleUpdate() {
		synchronized (this) {
			if (!rootUpdatePending) {
				rootUpdatePending = true;
				ILog.FINEST(ClientSideEditor.class, "rootListener -> remoteInduced -> asyncExec");
				display.asyncExec(this);
			}
		}
	}

	public void onRemoteEventQueued() {
		scheduleUpdate();
	}

	@Override
	public void run() {
		PropCnr cnr = clientProps;
		// The flag is cleared before sending, so a change made during the send posts a fresh run
		// instead of being lost.
		synchronized (this) {
			rootUpdatePending = false;
		}
		// If a remote session is not connected, or no root container exists yet, nothing is sent.
		// The flag is already cleared, so a reconnection or a later event schedules a new run and
		// flushPropsToClient does not keep waiting.
		if (remote && !sessionTransMgr.isConnected() || cnr == null)
			return;
		try {
			ILog.FINEST(ClientSideEditor.class, "rootUpdater");
			cnr.resolveRuntimeReferences(runtimeResolver);
			SendTransaction sendTran = propMgr.getSendTransaction(this);
			if (sendTran != null) {
				sendTransaction(sendTran);
			}
		} catch (Throwable t) {
			ILog.SEVERE(ClientSideEditor.class, "rootUpdater error", t);
		}
	}

	public SendTransaction createTransaction() {
		// Remote transactions come from the session; direct ones share this editor's write cache.
		return remote ? sessionTransMgr.createTransaction() : new SendTransaction(writeCache);
	}

	@Override
	public void sendTransaction(SendTransaction transaction) {
		SendTransaction sendTran;
		// New atoms must reach the client first: the wrapper starts with code 0, the same code
		// handleTransaction passes to readPropMgrData, then the atom data, then the original
		// transaction.
		if (propMgr.areNewAtomsPresent()) {
			sendTran = new SendTransaction();
			sendTran.appendByte(0);
			propMgr.appendPropMgrData(sendTran);
			sendTran.append(transaction);
		} else {
			sendTran = transaction;
			sendTran.close();
		}
		if (remote) {
			sessionTransMgr.sendTransaction(sendTran);
		} else {
			if (panelEditor.browser == null) {
				ILog.WARNING(ClientSideEditor.class,
						"Browser failed to create for Panel Editor: cannot send direct transaction");
				return;
			}
			// Direct mode passes the bytes as a Base64 string to the page's izOnEclipseMessage
			// function.
			byte[] data = sendTran.getData();
			try {
				String func = "izOnEclipseMessage('" + Utilities.encodeBase64(data) + "')";
				if (SystemConfig.isLinux) {
					// On Linux the call is wrapped in a zero-delay setTimeout, so the script
					// queues the message instead of running it inside execute.
					func = "setTimeout(function(){" + func + ";},0)";
				}
				if (!panelEditor.browser.execute(func)) {
					// Before setInitialized a failed execute is only a warning; afterwards it is
					// severe.
					if (initialized) {
						ILog.SEVERE(ClientSideEditor.class, "Failure sending direct transaction",
								new Exception("STACK-TRACE"));
					} else {
						ILog.WARNING(ClientSideEditor.class, "Too early call to send direct transaction",
								new Exception("STACK-TRACE"));
					}
				}
			} catch (Throwable t) {
				ILog.WARNING(ClientSideEditor.class,
						"Linux: IIZI failed to send transaction using browser execute JavaScript izOnEclipseMessage('dataSize='"
								+ data.length + "')",
						t);
			}
		}
	}

	void flushPropsToClient() {
		// Must run on the SWT thread, since it drives the display's event loop.
		assert this.display.getThread() == Thread.currentThread() : "Not SWT thread!";
		synchronized (this) {
			if (!rootUpdatePending)
				return;
		}
		ILog.FINEST("Enter flushPropsToClient");
		// Dispatching events eventually runs the posted run, which clears the flag and ends the
		// loop; between events the thread sleeps, and the asyncExec(null) of code 5 also wakes it.
		while (rootUpdatePending) {
			if (!display.readAndDispatch()) {
				if (rootUpdatePending) {
					display.sleep();
				}
			}
		}
		ILog.FINEST("Exit flushPropsToClient");
	}

	/**
	 * Static drag state shared by all editors, written by setDragging and read by
	 * handleDragCommand.
	 */
	static private ArrayList<DesignerProp> draggingProps;
	static private ArrayList<ILinkCapable> draggingLinkables;

	/**
	 * Reads one code byte, handles it and returns the code so processInbound can report leftover
	 * bytes; unknown codes are logged and their data is left unread.
	 */
	int handleTransaction(ReadTransaction in) {
		int code = in.readByte();
		switch (code) {
		case 1: {
			int logLevel = in.readByte();
			String message = in.readString();
			ILog.FINEST(ClientSideEditor.class, "TRANS_LOG");
			logJsMessage(logLevel, message);
			break;
		}
		case 3: {
			ILog.FINEST(ClientSideEditor.class, "TRANS_UPDATE");
			// First update: the zoom is sent, the root container is built from this transaction,
			// and the resolver, environment, locale, themes and custom CSS are set up before the
			// proxies are added.
			if (clientProps == null) {
				sendZoom(panelEditor.zoomLevel);
				panelEditor.panelProps.setInt(Atom.get("zoom"), panelEditor.zoomLevel);
				ModuleRootPropCnr root = (ModuleRootPropCnr) panelEditor.getEditedPanel().getRootParent();
				clientProps = propMgr.createRootContainer(in, root);
				assert runtimeResolver == null : "Runtime resolver already exists!";
				runtimeResolver = new StylesReferenceResolver(panelEditor.getModuleModel(), null, clientProps);
				EnvProps env = clientProps.getEnvironment();
				try {
					env.getServerEnv().addSystemProperties();
				} catch (PropException e) {
					ILog.SEVERE(getClass(), "Failed to update environment", e);
				}
				if (panelEditor.locale != null) {
					applyLocale(panelEditor.locale);
				}
				clientProps.setUIThemes(panelEditor.getThemes());
				moduleModel.getSettings().getModuleApp().sendCustomCSS(propMgr.getProvider(), this, this);
				PropCnr panelCnr = new PropCnr(Atom.PANEL);
				// If the proxied panel calls this callback, the whole editor is disposed.
				panelProxy = new ProxyPropCnr(panelEditor.panel, true, true, (e) -> dispose());
				panelCnr.addProp2((IGProp) panelProxy);
				clientProps.addProp2((IGProp) panelCnr);
				dragDropPropCnr = new DragDropPropCnr(Atom.get("drag-drop"));
				clientProps.addProp2(dragDropPropCnr);
				clientProps.addProp2((IGProp) new ProxyPropCnr(panelEditor.panelProps, true, true, null));
				StringMapProp clientEnv = env.getClientEnv();
				EnvProps moduleEnv = moduleModel.getRootContainer().getEnvironment();
				moduleEnv.setCachedValue("pua", null); // clear cache
				moduleEnv.setCachedValue("info", null); // clear cache
				// Copies every client environment entry into the module's environment, overwriting
				// same-named keys.
				moduleEnv.getClientEnv().getHashMap().putAll(clientEnv.getHashMap());
				// The listener is registered only after the container is filled, so the additions
				// above do not trigger onEvent.
				clientProps.addPropListener(this);
				clientProps.setString("panelReference", panelEditor.panel.getReferencePropName());
			} else {
				propMgr.processUpdateTrans(clientProps, in);
			}
			break;
		}
		case 6: {
			propMgr.processRemoveEvent(in);
			break;
		}
		case 0: {
			ILog.FINEST(ClientSideEditor.class, "TRANS_ATOM");
			propMgr.readPropMgrData(in);
			break;
		}
		case 120: {
			panelEditor.dropComponents(in);
			break;
		}
		// Keep the transaction and wake up the SWT thread
		case 5:
			// asyncExec(null) runs nothing but wakes the display thread if it sleeps.
			pendingTransaction = (in);
			display.asyncExec(null);
			break;
		case 125: {
			panelEditor.setInsertStyle(in.readByte());
			break;
		}
		case 126: {
			panelEditor.setZoomLevel(in.readUnsigned());
			break;
		}
		case 114: {
			showContextMenu();
			break;
		}
		case 117: {
			if (in.readBoolean()) {
				panelEditor.alignComponents(true, in.readByte(),
						panelEditor.getSelectedComponents(true, true));
			} else {
				panelEditor.alignBounds(true, in.readByte());
			}
			break;
		}
		case 118: {
			handleDragCommand(in.readByte());
			break;
		}
		case 119: {
			// True ends a complex operation: proxy undo is detached and the collected operation is
			// run as one unit; an end without a start is ignored. False starts a named one and
			// routes the proxy's undo to this editor.
			if (in.readBoolean()) {
				panelProxy.setUndo(null);
				if (complexOperation == null) {
					// Ignore
				} else {
					PropHelper.executeOperation(panelEditor.getShell(), complexOperation);
					complexOperation = null;
				}
			} else {
				complexOperation = new ComplexOperation(in.readString(), panelEditor,
						panelEditor.getUndoRedo());
				panelProxy.setUndo(this);
			}
			break;
		}
		case 121: {
			panelEditor.moveCursor(in.readSigned(), in.readSigned());
			break;
		}
		case 124: {
			int policy = in.readByte();
			// Bit 0 sets the first flag and bit 1 the second; for example policy 2 gives false,
			// true and policy 3 gives true, true.
			panelEditor.setParentChildEnabled((policy & 0x1) != 0, (policy & 0x2) != 0);
			break;
		}
		// No operation
		case 4:
		case 9:
			break;
		case 106: {
			panelEditor.restoreMarks(in);
			break;
		}
		case 108: {
			panelEditor.performUndo();
			break;
		}
		case 109: {
			panelEditor.performRedo();
			break;
		}
		case 110: {
			panelEditor.performCut();
			break;
		}
		case 111: {
			panelEditor.performCopy();
			break;
		}
		case 112: {
			panelEditor.performPaste();
			break;
		}
		case 113: {
			panelEditor.performDelete();
			break;
		}
		default: {
			ILog.SEVERE(ClientSideEditor.class, "Unknown transaction code " + code);
			break;
		}
		}
		return code;
	}

	public IComplexOperation getCurrentComplexOperation() {
		return complexOperation;
	}

	void sendEditorReset() {
		SendTransaction trans = new SendTransaction();
		trans.appendByte(107);
		sendTransaction(trans);
	}

	void sendRefresh() {
		SendTransaction trans = new SendTransaction();
		trans.appendByte(12);
		sendTransaction(trans);
	}

	/**
	 * Marks every KString with reference tags as changed, so the next send transmits them again.
	 */
	void refreshKStrings() {
		try {
			flagKStringsWithReferences(clientProps);
		} catch (PropException e) {
			ILog.SEVERE(getClass(), "Failed refreshing KString text references", e);
		}
	}

	/**
	 * Recurses into nested containers so props at any depth are reached.
	 */
	private static void flagKStringsWithReferences(PropCnr cnr) throws PropException {
		for (GProp<?> prop : cnr.getProps()) {
			if (prop instanceof PropCnr) {
				flagKStringsWithReferences((PropCnr) prop);
			} else if (prop instanceof KStringProp) {
				KString kstring = ((KStringProp) prop).getKString();
				if (kstring != null && kstring.hasReferenceTags()) {
					// Mark as changed
					((KStringProp) prop).setChanged();
				}
			}
		}
	}

	/**
	 * The menu opens only when the cursor is inside the canvas composite; focus returns to the
	 * browser afterwards, or goes to the composite when there is none.
	 */
	private void showContextMenu() {
		Composite composite = panelEditor.canvasComposite;
		Point cursor = this.display.getCursorLocation();
		Point p = composite.toControl(cursor);
		Rectangle rect = composite.getBounds();
		if (p.x < 0 || p.x >= rect.width || p.y < 0 || p.y >= rect.height)
			return;
		Browser browser = panelEditor.browser;
		if (browser == null) {
			composite.setFocus();
		}
		SWTHelper.showPopupMenu(panelEditor.contextMenu, cursor.x, cursor.y);
		if (browser != null) {
			browser.setFocus();
		}
	}

	void sendSelectSibling(boolean next) {
		// Flushing first lets the client apply pending property changes before it moves the
		// selection.
		flushPropsToClient();
		SendTransaction trans = new SendTransaction();
		trans.appendByte(next ? 115 : 116);
		sendTransaction(trans);
	}

	/**
	 * Code 106, then the count, then each component's name relative to the edited panel.
	 */
	void sendSelection(ArrayList<UIComp> comps) {
		// Let the JavaScript side know of the changed selection
		SendTransaction trans = new SendTransaction();
		trans.appendByte(106);
		trans.appendUnsigned(comps.size());
		for (UIComp comp : comps) {
			trans.appendString(comp.getRelativePropName(panelEditor.panel));
		}
		flushPropsToClient();
		sendTransaction(trans);
	}

	/**
	 * Props come from Activator; other structured-selection elements count only if they adapt to
	 * ILinkCapable. A null selection clears both lists and gives the transfer an empty selection.
	 */
	public static void setDragging(ISelection selection) {
		if (selection != null) {
			ArrayList<DesignerProp> props = Activator.getSelectedProps(selection);
			ArrayList<ILinkCapable> linkables = new ArrayList<ILinkCapable>();
			if (selection instanceof IStructuredSelection) {
				for (Object obj : (IStructuredSelection) selection) {
					if (obj instanceof DesignerProp) {
						// Did above
					} else {
						// Check adaptable to ILinkCapable
						ILinkCapable linkable = LinkData.adaptLinkCapable(obj);
						if (linkable != null) {
							linkables.add(linkable);
						}
					}
				}
			}
			ClientSideEditor.draggingProps = props;
			ClientSideEditor.draggingLinkables = linkables;
		} else {
			ClientSideEditor.draggingProps = null;
			ClientSideEditor.draggingLinkables = null;
			selection = StructuredSelection.EMPTY;
		}
		// Hand the selection to the local selection transfer
		LocalSelectionTransfer.getTransfer().setSelection(selection);
	}

	/**
	 * Returns null for both no list and an empty list.
	 */
	public static ArrayList<DesignerProp> getJSDraggingProps() {
		return (draggingProps != null && !draggingProps.isEmpty()) ? draggingProps : null;
	}

	private DragDropPropCnr dragDropPropCnr;

	/**
	 * Codes 1 and 2 start and end a drag; any other code resolves the drag into a reply code.
	 * Every path ends by echoing 118 plus the resulting code to the client.
	 */
	private void handleDragCommand(int opCode) {
		if (opCode == 1) {
			ArrayList<DesignerProp> list = panelEditor.getMarkedComponents();
			ISelection selection = new StructuredSelection(list);
			setDragging(selection);
		} else if (opCode == 2) {
			setDragging(null);
		} else if (ClientSideEditor.draggingProps == null || dragDropPropCnr == null) {
			// Nothing
		} else {
			UIPanelBase panel = panelEditor.getEditedPanel();
			boolean onlyComps = false;
			boolean onlyLinkables = false;
			List<UIComp> targets = null;
			ArrayList<ILinkCapable> draggingLinkables = new ArrayList<ILinkCapable>();
			PropCnr[] cnrs = Activator.getPropCnrs(ClientSideEditor.draggingProps);
			if (cnrs.length == 0) {
				// Nothing
			} else if (cnrs.length == 1 && cnrs[0] instanceof IELayoutMgrDND) {
				onlyComps = true;
				opCode = 1;
			} else {
				onlyComps = true;
				onlyLinkables = true;
				// Each container clears onlyComps if it is not a UIComp and onlyLinkables if it
				// cannot be adapted to ILinkCapable; for example two UIComps give reply code 3.
				for (PropCnr cnr : cnrs) {
					if (cnr instanceof UIComp) {
						// fine
					} else {
						onlyComps = false;
					}
					ILinkCapable linkable = LinkData.adaptLinkCapable(cnr);
					if (linkable != null) {
						draggingLinkables.add(linkable);
					} else {
						onlyLinkables = false;
					}
				}
				if (onlyComps) {
					opCode = 3;
				}
			}
			if (onlyComps == false) {
				// Outside a pure component drag, linkables collected by setDragging also enable
				// the link case.
				onlyLinkables |= !ClientSideEditor.draggingLinkables.isEmpty();
			}
			if (onlyComps == false && onlyLinkables) {
				// The local list gathers both adapted containers and the static linkables; code 4
				// is chosen only if the panel has a target for at least one of them.
				draggingLinkables.addAll(ClientSideEditor.draggingLinkables);
				if (!draggingLinkables.isEmpty()) {
					targets = LinkData.getLinkTargets(panel, draggingLinkables);
					if (!targets.isEmpty()) {
						opCode = 4;
					}
				}
			}
			// The container is reset and refilled for every drag, then flushed so the client holds
			// it before the reply arrives.
			dragDropPropCnr.initializeDND();
			if (onlyComps) {
				for (PropCnr cnr : cnrs) {
					if (cnr instanceof UIComp) {
						dragDropPropCnr.addDNDComp((UIComp) cnr);
					}
				}
			} else if (targets != null && !targets.isEmpty()) {
				StringArrayProp sap = new StringArrayProp(Atom.get("targets"));
				try {
					for (UIComp comp : targets) {
						sap.addString(comp.getRelativePropName(panel));
					}
				} catch (PropException e) {
					throw new InternalError("Shouldn't be", e);
				}
				dragDropPropCnr.addProp2((IGProp) sap);
				for (ILinkCapable linkable : draggingLinkables) {
					dragDropPropCnr.addProp2(
							new DragDropLinkAdapter(dragDropPropCnr.createUniqueAtom(""), linkable));
				}
			}
			flushPropsToClient();
		}
		SendTransaction trans = new SendTransaction();
		trans.appendByte(118);
		trans.appendByte(opCode);
		sendTransaction(trans);
	}

	/**
	 * Code 4, a 0, then the zoom value.
	 */
	void sendZoom(int zoom) {
		// Let JavaScript know of the zoom
		SendTransaction trans = new SendTransaction();
		trans.appendByte(4);
		trans.appendUnsigned(0);
		trans.appendUnsigned(zoom);
		sendTransaction(trans);
	}

	DragDropPropCnr getDragDropPropCnr() {
		return dragDropPropCnr;
	}

	/**
	 * Code 124 with a flag choosing the parent when true.
	 */
	void sendSelectRelative(boolean parent) {
		SendTransaction trans = new SendTransaction();
		trans.appendByte(124);
		trans.appendBoolean(parent);
		sendTransaction(trans);

	}

	public String getClientContextMenuReference(UIContextMenu menuP) {
		return "";
	}

	/**
	 * Ignored without a live container; the first update applies the editor's locale itself once
	 * the container exists.
	 */
	void applyLocale(LocaleInfo locale) {
		ClientProps cnr = clientProps;
		if (cnr == null || cnr.isDisposed())
			return;
		EnvProps envCnr = cnr.getEnvironment();
		try {
			envCnr.setLocale(locale);
		} catch (PropTypeException e) {
			ILog.WARNING(getClass(), "Failed setting locale " + locale);
		}
	}

	/**
	 * Gives the prop manager module-specific data: image targets found by reference from the
	 * module root, themes, target language, device pixel ratio and font installation into the
	 * client environment.
	 */
	private class PreviewProvider extends PropMgrInfoProviderAdapter implements IPreviewThemeProvider {

		private final DesignerFontManager fontManager;
		private final GProp<?> rootProp;
		private double dpr;

		private PreviewProvider() {
			rootProp = moduleModel.getRootContainer();
			fontManager = new DesignerFontManager(moduleModel, ClientSideEditor.this);
		}

		public IImageTarget getImageTarget(String reference) {
			GProp<?> prop = rootProp.getPropFromReference(reference);
			if (prop instanceof IImageTarget) {
				return (IImageTarget) prop;
			}
			return null;
		}

		public boolean doAddReference() {
			return false;
		}

		@Override
		public String getThemes() {
			return panelEditor.getThemes();
		}

		public boolean shouldResolve() {
			return true;
		}

		public GProp<?> getResolveReferenceProperty() {
			return rootProp;
		}

		public String getTargetLanguageCode() {
			return panelEditor.getCurrentLanguageCode();
		}

		/**
		 * Reads "DPR" from the client environment once; a value that cannot be parsed (for example
		 * a missing one) caches 1.0, "2" caches 2.0, and with no container it returns 0 and tries
		 * again next call.
		 */
		public double getDPR() {
			if (dpr == 0) {
				ClientProps props = clientProps;
				if (props != null) {
					String strval = props.getClientEnv().getValue("DPR");
					try {
						dpr = Double.parseDouble(strval);
					} catch (Exception e) {
						dpr = 1.0;
					}
				}
			}
			return dpr;
		}

		public String getResourcePrefix() {
			return "/$";
		}

		/**
		 * Fonts are installed into the current client container's environment.
		 */
		public boolean installFonts(List<FontFiles> files) {
			return fontManager.installFonts(files, clientProps.getEnvironment());
		}

		public boolean installFont(String fontName) {
			return fontManager.installFont(fontName, clientProps.getEnvironment());
		}

	}
}
