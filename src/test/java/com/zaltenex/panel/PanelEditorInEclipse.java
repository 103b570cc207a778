package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.api.AnnotationType;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.zaltenex.Preference;
import com.zaltenex.handler.Copy;
import com.zaltenex.handler.Paste;
import com.zaltenex.handler.UserAnswers;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.EAbsoluteData;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.panel.prop.map.EMapMarkerProp;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.StructureTrees;

/**
 * The new-panel wizard writes a panel that opens in the panel editor, where components are added
 * through AddUICompWizard and saved; the device list comes from viewports.csv; the panel preference page.
 */
class PanelEditorInEclipse
{
	@AfterEach
	void close()
	{
		AddUICompWizard.setSilent(false);
		EditorProjects.closeEditors();
	}

	@Test
	void newPanelWizardCreatesAPanelThatOpensInThePanelEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewPanelWizard::new, "MainPanel"));
		IFile file = model.getPanelModuleFolder().getDirectory().getFile("MainPanel.iiziPanel");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(PanelEditor.class, EditorProjects.open(file));
	}

	/**
	 * A button added to the open panel through its wizard (text prompt page, Finish) is in the panel and
	 * makes the editor dirty; Save writes it and clears the dirty state; undo through the workbench's
	 * operation history takes it out again.
	 */
	@Test
	void buttonAddedThroughItsWizardIsSavedWithThePanel() throws Exception
	{
		EditorProjects.licensed();
		IFile file = freshPanel("AddTarget");
		PanelEditor editor = (PanelEditor)EditorProjects.open(file);
		UIComps comps = comps(file);
		assertFalse(ModuleProjects.onUI(editor::isDirty), "dirty before any edit");
		AtomicReference<PasteFeedback> result = new AtomicReference<>();
		List<String> titles = UserAnswers.run(Map.of("New", UserAnswers.press("Finish")), () -> {
			result.set(add(editor, comps));
			return null;
		});
		assertEquals(1, titles.size(), "the wizard's dialog: " + titles);
		assertTrue(result.get().isOK(), result.get().toString());
		assertEquals(1, comps.getUIComps().length);
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(editor::isDirty)), "not dirty after the add");
		EditorProjects.ui(() -> editor.doSave(null));
		assertTrue(EditorProjects.eventually(() -> !ModuleProjects.onUI(editor::isDirty)), "dirty after the save");
		String saved = new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(saved.contains(EUIButton.class.getName()), saved);

		assertTrue(ModuleProjects.onUI(() -> PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
				.undo((IUndoContext)editor.getUndoRedo().getUndoContext(), null, null).isOK()));
		assertEquals(0, comps.getUIComps().length, "undo left the button");
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(editor::isDirty)), "not dirty after the undo");
	}

	/**
	 * The file of an open panel rewritten outside the editor (IFile.setContents) puts the new component in
	 * the panel, which stays clean with nothing to undo; a component added in the editor then makes it dirty.
	 */
	@Test
	void fileChangedOutsideTheOpenEditorShowsTheNewComponentAndStaysClean() throws Exception
	{
		EditorProjects.licensed();
		IFile file = freshPanel("OutsideTarget");
		PanelEditor editor = (PanelEditor)EditorProjects.open(file);
		PropCnr data = EditorProjects.data(file);
		assertEquals(0, comps(file).getUIComps().length);
		// the same panel with a button, as another tool writes it
		byte[] outside = ModuleProjects.onUI(() -> {
			PropCnr copy = data.clone();
			((UIComps)copy.getProp(Atom.COMPONENTS)).addProp2(new EUIButton(Atom.get("Outside")));
			return com.zaltenex.Activator.createInputData(copy);
		});
		file.setContents(new java.io.ByteArrayInputStream(outside), true, false, null);
		UIComps comps = comps(file);
		assertEquals(List.of("Outside"), List.of(comps.getUIComps()).stream().map(UIComp::getPropName).toList(), "the outside change in the panel");
		EditorProjects.ui(() -> ((com.zaltenex.prop.FilePropCnr)data.getParent()).getSaveable().onDirtyChanged());
		assertFalse(ModuleProjects.onUI(editor::isDirty), "dirty after the file changed outside the editor");
		IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		assertFalse(ModuleProjects.onUI(() -> history.canUndo((IUndoContext)editor.getUndoRedo().getUndoContext())),
				"undo after the file changed outside the editor");

		AddUICompWizard.setSilent(true);
		UserAnswers.run(Map.of(), () -> {
			assertTrue(add(editor, comps).isOK());
			return null;
		});
		assertEquals(2, comps.getUIComps().length);
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(editor::isDirty)), "not dirty after the add");
	}

	/** The structure tree shows the panel; its selected component list fills the property sheet and takes Add component. */
	@Test
	void addComponentGoesIntoTheContainerSelectedInTheStructureTree() throws Exception
	{
		EditorProjects.licensed();
		IFile file = freshPanel("TreeTarget");
		PanelEditor editor = (PanelEditor)EditorProjects.open(file);
		UIComps comps = comps(file);
		org.eclipse.jface.viewers.StructuredViewer tree = StructureTrees.shown(editor, "treeViewer");
		assertSame(comps, StructureTrees.select(editor, tree, ((IPropDesigner)comps).getDesigner())[0]);
		AddUICompWizard.setSilent(true);
		List<String> titles = UserAnswers.run(Map.of(), () -> {
			new AddComponentAction(editor, new EUIButton(Atom.get("Button")), false).run();
			return null;
		});
		assertEquals(List.of(), titles, "dialogs of Add component");
		assertEquals(1, comps.getUIComps().length);
	}

	/**
	 * A button with a component id, copied and pasted into its component list with the Copy and
	 * Paste commands on the structure tree's selection, gives a copy without the id; the button keeps its own.
	 */
	@Test
	void pastedCopyOfAComponentHasNoIdAndTheSourceKeepsItsOwn() throws Exception
	{
		EditorProjects.licensed();
		IFile file = freshPanel("PasteTarget");
		PanelEditor editor = (PanelEditor)EditorProjects.open(file);
		UIComps comps = comps(file);
		AddUICompWizard.setSilent(true);
		UserAnswers.run(Map.of(), () -> {
			assertTrue(add(editor, comps).isOK());
			return null;
		});
		UIComp button = comps.getUIComps()[0];
		EditorProjects.ui(() -> button.setString(Atom.CID, "save"));
		org.eclipse.jface.viewers.StructuredViewer tree = StructureTrees.shown(editor, "treeViewer");
		assertSame(button, StructureTrees.select(editor, tree, ((IPropDesigner)button).getDesigner())[0]);
		EditorProjects.ui(() -> Copy.run(editor.getShell(), tree.getSelection(), null));
		assertSame(comps, StructureTrees.select(editor, tree, ((IPropDesigner)comps).getDesigner())[0]);
		List<String> titles = UserAnswers.run(Map.of(), () -> {
			Paste.run(tree.getSelection(), editor.getUndoRedo());
			return null;
		});
		assertEquals(List.of(), titles, "dialogs of Paste");
		UIComp[] pasted = comps.getUIComps();
		assertEquals(2, pasted.length);
		assertEquals("save", button.getString(Atom.CID), "the source's id after the paste");
		assertEquals(null, pasted[pasted[0] == button ? 1 : 0].getString(Atom.CID), "the copy's id");
	}

	/**
	 * With the silent preference no wizard shows and a second button of the same id gets an id of its own;
	 * a wizard cancelled by the user adds nothing and reports the cancel.
	 */
	@Test
	void silentAddsGetUniqueIdsAndACancelledWizardAddsNothing() throws Exception
	{
		EditorProjects.licensed();
		IFile file = freshPanel("SilentTarget");
		PanelEditor editor = (PanelEditor)EditorProjects.open(file);
		UIComps comps = comps(file);
		AddUICompWizard.setSilent(true);
		List<String> titles = UserAnswers.run(Map.of(), () -> {
			assertTrue(add(editor, comps).isOK());
			assertTrue(add(editor, comps).isOK());
			return null;
		});
		assertEquals(List.of(), titles, "dialogs in silent mode");
		UIComp[] added = comps.getUIComps();
		assertEquals(2, added.length);
		assertNotEquals(added[0].getPropName(), added[1].getPropName());

		AddUICompWizard.setSilent(false);
		AtomicReference<PasteFeedback> result = new AtomicReference<>();
		titles = UserAnswers.run(Map.of("New", UserAnswers.press("Cancel")), () -> {
			result.set(add(editor, comps));
			return null;
		});
		assertEquals(1, titles.size(), titles.toString());
		assertSame(PasteFeedback.OK_CANCELED_BY_USER, result.get());
		assertEquals(2, comps.getUIComps().length, "the cancelled wizard added a component");
	}

	/**
	 * Two buttons added through Add component get the layout data of the panel's absolute layout (kept in
	 * the saved file); with both marked and their bounds given as the renderer reports them (marks command,
	 * designer values "client" of the panel and "bounds" of each component), Align Left and Same Width give
	 * the second button the first one's left and width, undone and redone; a new panel opens clean.
	 */
	@Test
	void addedComponentsGetLayoutDataAndAlignToTheFirst() throws Exception
	{
		EditorProjects.licensed();
		IPreferenceStore prefs = com.zaltenex.Activator.getInstance().getPreferenceStore();
		String layout = prefs.getString("panel.type.initialLayout");
		prefs.setValue("panel.type.initialLayout", EAbsoluteLayout.class.getName());
		IFile file = freshPanel("AlignTarget");
		prefs.setValue("panel.type.initialLayout", layout);
		PanelEditor editor = (PanelEditor)EditorProjects.open(file);
		UIComps comps = comps(file);
		AddUICompWizard.setSilent(true);
		UserAnswers.run(Map.of(), () -> {
			assertTrue(add(editor, comps).isOK());
			assertTrue(add(editor, comps).isOK());
			return null;
		});
		UIComp[] added = comps.getUIComps();
		assertEquals(2, added.length);
		for (UIComp c : added) {
			assertInstanceOf(EAbsoluteData.class, c.getLayout(), c.getPropName());
		}
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(editor::isDirty)), "not dirty after the adds");
		EditorProjects.ui(() -> editor.doSave(null));
		String saved = new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(2, saved.split(EAbsoluteData.class.getName(), -1).length - 1, saved);

		EditorProjects.ui(() -> {
			bounds((IEUICompCommon)comps.getParent(), "client", 10, 10, 400, 600);
			bounds((IEUICompCommon)added[0], "bounds", 60, 10, 120, 30);
			bounds((IEUICompCommon)added[1], "bounds", 10, 45, 80, 30);
			SendTransaction marks = new SendTransaction();
			marks.appendUnsigned(2);
			marks.appendString(added[0].getFullPropName());
			marks.appendString(added[1].getFullPropName());
			editor.restoreMarks(ReadTransaction.from(marks.getData(), null).readTransaction());
			assertTrue(editor.alignBounds(true, 4) & editor.alignBounds(true, 66));
		});
		LayoutProp second = added[1].getLayout();
		assertEquals(List.of(new GUnit(50), new GUnit(120)), List.of(second.getPropValue("x"), second.getPropValue("cx")));
		IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		IUndoContext context = (IUndoContext)editor.getUndoRedo().getUndoContext();
		assertTrue(ModuleProjects.onUI(() -> history.undo(context, null, null).isOK()));
		assertEquals(null, second.getPropValue("cx"), "undo of Same Width");
		assertTrue(ModuleProjects.onUI(() -> history.redo(context, null, null).isOK()));
		assertEquals(new GUnit(120), second.getPropValue("cx"), "redo of Same Width");

		// The editor of a new panel opened after this one (the theme preference now as the panel's) leaves it clean
		PanelEditor clean = (PanelEditor)EditorProjects.open(freshPanel("CleanTarget"));
		assertFalse(EditorProjects.eventually(() -> ModuleProjects.onUI(clean::isDirty)), "a new panel opened dirty");
	}

	/**
	 * A browser client on a session: its drag start and cancel commands are echoed back to it; an update
	 * queued while its connection is lost reaches it once it reconnects.
	 */
	@Test
	void remoteClientGetsItsDragCommandsEchoedAndTheUpdatesAfterAReconnection() throws Exception
	{
		EditorProjects.licensed();
		PanelEditor editor = (PanelEditor)EditorProjects.open(freshPanel("RemoteTarget"));
		SessionTransMgr session = new SessionTransMgr(new ITransactionProcessor() {
			public void onConnection(SessionTransMgr s) {}
			public void processTransaction(SessionTransMgr s, ReadTransaction t) {}
			public void onPause(SessionTransMgr s) {}
			public void onReconnected(SessionTransMgr s) {}
			public void onDisposed(SessionTransMgr s) {}
		});
		Socket first = Socket.connect(session);
		ClientSideEditor client = ModuleProjects.onUI(() -> new ClientSideEditor(editor, session, true));
		try {
			EditorProjects.ui(() -> client.handleTransaction(inbound(3)));
			for (int op : new int[] { 1, 2 }) {
				first.sent.clear();
				EditorProjects.ui(() -> client.handleTransaction(inbound(118, op)));
				assertTrue(first.sent.stream().anyMatch(d -> {
					ReadTransaction t = ReadTransaction.from(d, null).readTransaction();
					return t.getRemainingReadSize() == 2 && t.readByte() == 118 && t.readByte() == op;
				}), "no echo of drag command " + op);
			}
			session.doPause();
			EditorProjects.ui(client::onRemoteEventQueued);
			Socket second = Socket.connect(session);
			EditorProjects.ui(() -> client.setSessionTransMgr(session));
			assertTrue(EditorProjects.eventually(() -> !second.sent.isEmpty()), "no update after the reconnection");
		} finally {
			EditorProjects.ui(client::dispose);
		}
	}

	/** One inbound transaction of those bytes, as a client sends it. */
	static ReadTransaction inbound(int... bytes)
	{
		SendTransaction trans = new SendTransaction();
		for (int b : bytes) {
			trans.appendByte(b);
		}
		return ReadTransaction.from(trans.getData(), null).readTransaction();
	}

	/** A client's websocket: open until closed, keeping what is sent on it. */
	static class Socket implements IWebSocketComm
	{
		final List<byte[]> sent = new CopyOnWriteArrayList<>();
		volatile boolean open = true;

		/** A new connection of the session on a socket of its own, open. */
		static Socket connect(SessionTransMgr session)
		{
			Socket socket = new Socket();
			TransactionComm comm = new TransactionComm(session, 0, 0, 0, false);
			session.assignTransactionComm(comm);
			comm.setWebSocket(socket, null);
			comm.onOpen();
			return socket;
		}

		public String getRemoteAddr() { return "127.0.0.1"; }
		public InetSocketAddress getSocketAddress() { return null; }
		public void setListener(Listener listener) {}
		public void send(ByteBuffer data)
		{
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			sent.add(bytes);
		}

		public boolean isOpen() { return open; }
		public void close() { open = false; }
	}

	/** A Java method dropped on a map marker links to one of the event handlers its setup lists. */
	@Test
	void mapMarkerTakesAJavaMethodForItsEventHandlers() throws Exception
	{
		EditorProjects.started();
		EMapMarkerProp marker = new EMapMarkerProp(Atom.get("Marker"));
		IMethod method = (IMethod)Proxy.newProxyInstance(IMethod.class.getClassLoader(), new Class<?>[] { IMethod.class }, (p, m, a) -> null);
		assertTrue(marker.isLinkCapable(new LinkData(marker.getDesigner(), List.<IAdaptable>of(method))).isOK(), "a method link on a map marker");
		assertEquals(List.of(AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUISelection),
				List.of(marker.getMethodReferenceAnnotationTypes()));
	}

	/** Stores a rectangle in the component's designer values, as the renderer reports it. */
	static void bounds(IEUICompCommon comp, String name, int x, int y, int cx, int cy)
	{
		comp.getEditorPropCnr(true).setProp(new GProp<GRect>(Atom.get(name), new GRect(x, y, cx, cy)) {
		});
	}

	/**
	 * The panel preference page shows the designer parameters (each under its own name) and OK writes a
	 * changed one back; Restore Defaults puts the defaults in the fields.
	 */
	@Test
	void generalPreferencePageShowsAndWritesTheDesignerParameters() throws Exception
	{
		EditorProjects.started();
		PropCnr params = Preference.getInstance().getDesignerParameters();
		boolean before = params.getBool("autoHideScrollbars");
		String id = GeneralPreferencePage.class.getName();
		List<String> dialogs = UserAnswers.run(Map.of("Preferences", shell -> {}), () -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), id,
					new String[] { id }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				GeneralPreferencePage page = assertInstanceOf(GeneralPreferencePage.class, dialog.getSelectedPage());
				Composite control = (Composite)page.getControl();
				assertEquals(params.getInt("extendGridWidth"), ((Spinner)after(control, "Extend grid width")).getSelection(), "Extend grid width");
				assertEquals(params.getInt("sizeOpacity"), ((Spinner)after(control, "Size opacity (%)")).getSelection(), "Size opacity");
				Button autoHide = (Button)find(control, "Auto-hide scrollbars");
				assertEquals(before, autoHide.getSelection());
				autoHide.setSelection(!before);
				assertTrue(page.performOk());
				assertEquals(!before, params.getBool("autoHideScrollbars"), "OK did not write the parameter");
				assertEquals(!before, com.zaltenex.Activator.getInstance().getPreferenceStore().getBoolean("autoHideScrollbars"), "OK did not save the parameter");
				page.performDefaults();
				assertFalse(autoHide.getSelection(), "Restore Defaults");
				((Spinner)after(control, "Extend grid width")).setSelection(11);
				page.performDefaults();
				assertEquals(80, ((Spinner)after(control, "Extend grid width")).getSelection(), "Restore Defaults of Extend grid width");
				assertTrue(page.performOk());
				assertFalse(params.getBool("autoHideScrollbars"));
			} finally {
				dialog.close();
			}
			return null;
		});
		assertTrue(dialogs.stream().allMatch(t -> t.startsWith("Preferences")), "dialogs shown by the page: " + dialogs);
	}

	@Test
	void defaultDevicesAreTheNamedAppleDevicesInBothOrientations() throws Exception
	{
		EditorProjects.started();
		List<String> devices = UIDevices.getDefaultDevices().stream().map(d -> d.getName() + " " + d.getWidth() + "x" + d.getHeight()).toList();
		assertEquals(14, devices.size(), devices.toString());
		assertTrue(devices.contains("iPhone 6 375x667") && devices.contains("iPhone 6 667x375"), devices.toString());
		assertTrue(devices.contains("iPad Pro 12.9 1024x1366"), devices.toString());
	}

	/** What the editor's add-component action does with a new button when the panel's component list is selected. */
	static PasteFeedback add(PanelEditor editor, UIComps comps)
	{
		UIComp button = ((UIComp)editor.registerSampleComponent(new EUIButton(Atom.get("Button")))).clone();
		button.renameProp2(Atom.get("Button"));
		((IAddUICompProvider<?>)button).setWizardPrompting(editor);
		DesignerProp.setTransferDefaultPasteAllowed(false);
		try {
			return ((IPropDesigner)comps).getDesigner().paste(true, 0, new GProp<?>[] { (GProp<?>)button }, 0, "Add Button", editor.getUndoRedo());
		} finally {
			DesignerProp.setTransferDefaultPasteAllowed(true);
		}
	}

	/** A new empty panel of that name, made by the new-panel wizard (replacing one left by an earlier run). */
	static IFile freshPanel(String name) throws Exception
	{
		ModuleModel model = EditorProjects.model();
		IFile file = model.getPanelModuleFolder().getDirectory().getFile(name + ".iiziPanel");
		if (file.exists()) {
			file.delete(true, null);
		}
		EditorProjects.select(model.getProject());
		assertTrue(EditorProjects.finish(NewPanelWizard::new, name));
		assertTrue(file.exists(), file + " not created");
		return file;
	}

	/** The component list of the panel the file holds, as its editor edits it. */
	static UIComps comps(IFile file) throws InterruptedException
	{
		return (UIComps)EditorProjects.data(file).getProp(Atom.COMPONENTS);
	}

	/** The control of that text (button or label) under the composite. */
	static Control find(Composite parent, String text)
	{
		for (Control c : parent.getChildren()) {
			if (c instanceof Button b && text.equals(b.getText()) || c instanceof Label l && text.equals(l.getText())) {
				return c;
			} else if (c instanceof Composite cc) {
				Control found = find(cc, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The control that follows the label of that text. */
	static Control after(Composite parent, String label)
	{
		Control l = find(parent, label);
		assertTrue(l != null, "no " + label);
		Control[] siblings = l.getParent().getChildren();
		return siblings[List.of(siblings).indexOf(l) + 1];
	}
}
