/*
 * Drives a drag and drop in the explorer's tree without a mouse. It takes the CommonDragAdapter
 * and CommonDropAdapter listeners off the tree's SWT DragSource and DropTarget and feeds them
 * events built by reflection around SWT's DNDEvent. The calls follow a real drag's order, each on
 * the UI thread: select, dragStart, dragSetData, dragEnter, dragOver, then drop and dragFinished.
 * One test waits for the dragged panel file to land in the target folder. The other checks that
 * the drop detail falls to DROP_NONE on targets that refuse a panel.
 */
package com.zaltenex.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.navigator.CommonDragAdapter;
import org.eclipse.ui.navigator.CommonDropAdapter;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.GProp;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.handler.UserAnswers;
import com.zaltenex.java.SyncState;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.testsupport.EditorProjects;

/**
 * Drag and drop in the zalteNex Explorer, through the navigator's own drag and drop adapters, which
 * call DragAdapterAssistant and DropAdapterAssistant as a mouse drag does.
 */
class DragAndDropInEclipse
{
	/** A panel dragged onto a folder of the panel folder is moved into it. */
	@Test
	void panelDroppedOnAFolderIsMovedIntoIt() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFolder panels = model.getPanelModuleFolder().getDirectory();
		IFolder folder = panels.getFolder("DropFolder");
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		// The target file may remain from an earlier run; deleting it first means its existence
		// afterwards proves this drop.
		IFile moved = folder.getFile("DragMe.iiziPanel");
		if (moved.exists()) {
			moved.delete(true, null);
		}
		IFile file = EditorProjects.panel(model, "DragMe");
		// The folder needs a designer before the explorer has a tree item for it, which dropEvent
		// asserts.
		assertTrue(EditorProjects.eventually(() -> DesignerProp.getInstance(folder) != null), "no designer for " + folder);
		CommonNavigator navigator = select(file);

		// dragStart must come first; it decides from the selection whether the drag starts and
		// fills the local selection that the drop reads later.
		DragSourceEvent start = ModuleProjects.onUI(() -> dragStart(navigator));
		assertTrue(start.doit, "the drag did not start");
		// Each dragSetData call fills event.data for the single transfer type its event names. The
		// properties type must give the panel's PropCnr, and the text type its reference name. The
		// assistants' list is kept only for a failure message.
		Object[] data = ModuleProjects.onUI(() -> {
			DragSourceEvent setData = dragEvent(navigator, PropertiesTransfer.getInstance().getSupportedTypes()[0]);
			dragAdapter(navigator).dragSetData(setData);
			DragSourceEvent text = dragEvent(navigator, TextTransfer.getInstance().getSupportedTypes()[0]);
			dragAdapter(navigator).dragSetData(text);
			return new Object[] { setData.data, text.data, Arrays.toString(navigator.getNavigatorContentService().getDnDService().getCommonDragAssistants()) };
		});
		GProp<?>[] props = assertInstanceOf(GProp[].class, data[0], "the drag's properties; the explorer's drag assistants " + data[2]);
		assertEquals(List.of(DesignerProp.getInstance(file).getPropCnr()), List.of(props));
		assertEquals(DesignerProp.getInstance(file).getPropCnr().getReferencePropName(), data[1], "the drag's text");

		// the explorer refuses drops ("Busy") while the workspace builds the new files, as a user sees
		assertTrue(EditorProjects.eventually(SyncState::isSynchronized), "the workspace stays busy");
		// A one-element array carries the drop detail out of the lambda.
		int[] detail = new int[1];
		// With an empty answer map, UserAnswers.run collects the titles of any dialogs the drop
		// opens; the final assertion prints them.
		List<String> dialogs = UserAnswers.run(Map.of(), () -> {
			DropTargetEvent event = dropEvent(navigator, DesignerProp.getInstance(folder), DND.DROP_MOVE);
			CommonDropAdapter drop = dropAdapter(navigator);
			drop.dragEnter(event);
			drop.dragOver(event);
			// dragOver leaves DROP_MOVE only if the assistants accept the target; on DROP_NONE,
			// drop is not called, as with a real refused drag.
			detail[0] = event.detail;
			if (event.detail != DND.DROP_NONE) {
				// A real drop reads its data from the transfer; here the selection that dragStart
				// stored in LocalSelectionTransfer is handed over directly.
				event.data = LocalSelectionTransfer.getTransfer().getSelection();
				drop.drop(event);
			}
			// A null data type gives the finishing event, which the drag source sends after the
			// drop.
			dragAdapter(navigator).dragFinished(dragEvent(navigator, null));
			return null;
		});
		assertEquals(DND.DROP_MOVE, detail[0], "the drop was refused");
		// The move completes in the workspace later, so this polls until the file is in the folder
		// and gone from its old place.
		assertTrue(EditorProjects.eventually(() -> moved.exists() && !file.exists()), "not moved; dialogs " + dialogs);
	}

	/** The drop is refused on the module root and on a module folder of another kind of file. */
	@Test
	void dropIsRefusedWhereThePanelCannotGo() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile file = EditorProjects.panel(model, "DragRefused");
		// The module root and the virtual-space folder hold no panels; both must have designers so
		// that each loop step tests a real tree item.
		DesignerProp root = DesignerProp.getInstance(model.getBaseModuleFolder());
		DesignerProp vsFolder = DesignerProp.getInstance(model.getVirtualSpaceModuleFolder().getDirectory());
		assertNotNull(root);
		assertNotNull(vsFolder);
		CommonNavigator navigator = select(file);
		assertTrue(ModuleProjects.onUI(() -> dragStart(navigator)).doit, "the drag did not start");
		for (DesignerProp target : new DesignerProp[] { root, vsFolder }) {
			int detail = ModuleProjects.onUI(() -> {
				DropTargetEvent event = dropEvent(navigator, target, DND.DROP_MOVE);
				dropAdapter(navigator).dragEnter(event);
				dropAdapter(navigator).dragOver(event);
				return event.detail;
			});
			assertEquals(DND.DROP_NONE, detail, "drop accepted on " + target);
		}
		assertTrue(file.exists());
	}

	/** Selects the resource's designer in the explorer, again until the explorer shows it selected; returns the explorer. */
	static CommonNavigator select(IResource resource) throws InterruptedException
	{
		CommonNavigator[] navigator = new CommonNavigator[1];
		Object[] selected = new Object[1];
		// Selection is retried because the designer may not exist yet and the viewer may not show
		// it yet. The arrays carry the navigator and the last selection out of the lambda.
		assertTrue(EditorProjects.eventually(() -> {
			DesignerProp element = DesignerProp.getInstance(resource);
			if (element == null) {
				return false;
			}
			navigator[0] = ModuleProjects.select(element);
			selected[0] = ModuleProjects.onUI(() -> navigator[0].getCommonViewer().getStructuredSelection().toList());
			return selected[0].equals(List.of(element));
		}), "not selected in the explorer: " + resource + ", selected " + selected[0]);
		return navigator[0];
	}

	private static Tree tree(CommonNavigator navigator)
	{
		return (Tree)navigator.getCommonViewer().getControl();
	}

	private static CommonDragAdapter dragAdapter(CommonNavigator navigator)
	{
		// The tree keeps its drag source under DND.DRAG_SOURCE_KEY. Only its CommonDragAdapter
		// listener is wanted, and orElseThrow fails the test if none is registered.
		DragSource source = (DragSource)tree(navigator).getData(DND.DRAG_SOURCE_KEY);
		return (CommonDragAdapter)Arrays.stream(source.getDragListeners()).filter(CommonDragAdapter.class::isInstance).findFirst().orElseThrow();
	}

	private static CommonDropAdapter dropAdapter(CommonNavigator navigator)
	{
		DropTarget target = (DropTarget)tree(navigator).getData(DND.DROP_TARGET_KEY);
		return (CommonDropAdapter)Arrays.stream(target.getDropListeners()).filter(CommonDropAdapter.class::isInstance).findFirst().orElseThrow();
	}

	/** Starts a drag of the explorer's selection, as the tree's drag source does. */
	private static DragSourceEvent dragStart(CommonNavigator navigator)
	{
		// a drag starts in the focused tree, as the mouse press gives it the focus
		Tree tree = tree(navigator);
		tree.getShell().forceActive();
		tree.forceFocus();
		// A shell that cannot take the focus fails the test here with its own message, instead of
		// later in the drag.
		assertEquals(tree, tree.getDisplay().getFocusControl(), "the explorer's tree has no focus");
		DragSourceEvent event = dragEvent(navigator, null);
		// The adapter clears doit to refuse the drag, and callers check that flag.
		event.doit = true;
		dragAdapter(navigator).dragStart(event);
		return event;
	}

	private static DragSourceEvent dragEvent(CommonNavigator navigator, TransferData type)
	{
		try {
			// DragSourceEvent is built from a DNDEvent through its constructor. The dataType field
			// selects the transfer asked for; null means no type, as at drag start and finish.
			Event e = dndEvent((DragSource)tree(navigator).getData(DND.DRAG_SOURCE_KEY));
			e.detail = DND.DROP_MOVE;
			field(e, "dataType").set(e, type);
			return DragSourceEvent.class.getConstructor(e.getClass()).newInstance(e);
		} catch (ReflectiveOperationException x) {
			throw new IllegalStateException(x);
		}
	}

	/** A drop event over the middle of the target's tree item, offering the local selection transfer. */
	private static DropTargetEvent dropEvent(CommonNavigator navigator, Object target, int operation)
	{
		try {
			Tree tree = tree(navigator);
			// testFindItem finds an item only once the viewer has created it, hence the assertion.
			TreeItem item = (TreeItem)navigator.getCommonViewer().testFindItem(target);
			assertNotNull(item, "no tree item for " + target);
			Rectangle bounds = item.getBounds();
			// The item's centre in display coordinates; e.g. bounds x 0, y 40, width 200, height
			// 20 give tree point (100, 50) before conversion.
			Point point = tree.toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
			Event e = dndEvent((DropTarget)tree.getData(DND.DROP_TARGET_KEY));
			TransferData type = LocalSelectionTransfer.getTransfer().getSupportedTypes()[0];
			e.x = point.x;
			e.y = point.y;
			e.item = item;
			e.detail = operation;
			// operations offers move, copy and link so the adapter can choose among them; detail
			// is the operation requested, and LocalSelectionTransfer is the only data type
			// offered.
			field(e, "operations").setInt(e, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
			field(e, "dataType").set(e, type);
			field(e, "dataTypes").set(e, new TransferData[] { type });
			return DropTargetEvent.class.getConstructor(e.getClass()).newInstance(e);
		} catch (ReflectiveOperationException x) {
			throw new IllegalStateException(x);
		}
	}

	private static java.lang.reflect.Field field(Event e, String name) throws ReflectiveOperationException
	{
		// getField finds public fields, including DNDEvent's own. setAccessible is still called
		// because the declaring class is package-private.
		java.lang.reflect.Field f = e.getClass().getField(name);
		f.setAccessible(true);
		return f;
	}

	/** SWT's own event class of drag and drop (package-private), as the platform hands it to the listeners. */
	private static Event dndEvent(org.eclipse.swt.widgets.Widget widget) throws ReflectiveOperationException
	{
		// DNDEvent is package-private in org.eclipse.swt.dnd, so its no-argument constructor is
		// reached by name through reflection.
		var constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event e = (Event)constructor.newInstance();
		e.widget = widget;
		e.display = widget.getDisplay();
		// The millisecond clock is cast to int, the type of SWT's event time.
		e.time = (int)System.currentTimeMillis();
		return e;
	}
}
