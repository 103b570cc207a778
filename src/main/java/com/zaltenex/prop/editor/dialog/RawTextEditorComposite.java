/*
 * Builds an editing panel for one KString value, with a toolbar of undo/redo, clipboard,
 * tag-insert and entry-mode actions above a wrapping styled text widget. The constructor wraps the
 * incoming string in a KStringProp registered in a client container for the module's root
 * container. It then binds that prop to the styled text and points CommonTextActions at the same
 * widget and undo adapter. Caret moves, selection changes and the widget's own callback all route
 * to updateStates, which refreshes tool enablement, recomputes validity from the prop's error and
 * finally calls the owner's stateListener. getKString hands back a freshly rebuilt copy of the
 * edited value.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.handler.IzRedoActionHandler;
import com.zaltenex.handler.IzUndoActionHandler;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.text.CommonTextActions;
import com.zaltenex.text.KStringStyledText;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.vs.IVSAccessor;
import com.galvedor.swt.WidgetSelected;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RawTextEditorComposite extends Composite {
	private final ApplicationUI applicationUI = ApplicationUI.getInstance();
	private final UndoContext undoContext = new UndoContext();
	/**
	 * Owner callback, run as the last step of every updateStates so the owner can react to the new
	 * validity, for example by enabling an OK button.
	 */
	private final Runnable stateListener;
	private final KStringProp textProp;
	private CommonTextActions textActions;
	private KStringStyledText styledText;
	private ToolBar toolBar;
	private ToolItem copyItem, pasteItem, cutItem;
	private IzUndoActionHandler undoHandler;
	private IzRedoActionHandler redoHandler;
	/**
	 * Cached result of the latest updateStates: true when the prop reported no error; it stays
	 * false until updateStates first runs.
	 */
	private boolean valid;

	public RawTextEditorComposite(Composite parent, int style, KString kString, Boolean tagProcessing, boolean plainOnly, ModuleModel module, IVSAccessor vsAccessor, EditorTextTable textTable, Runnable stateListener) {
		super(parent, style);
		setBackground(applicationUI.headerBackground);
		this.stateListener = stateListener;
		// With no incoming string, start from an empty one of the type and tag setting the styled
		// text last used, or PLAIN when plainOnly; if the constructor throws, kString stays null.
		if (kString == null) {
			KString.Type type = plainOnly ? KString.Type.PLAIN : KStringStyledText.getLastKStringType();
			try {
				kString = new KString(type, "", KStringStyledText.getLastKStringUseTags());
			} catch(KStringException ignore) {}
		}
		// The text is edited through this prop rather than directly, and getError and getKString
		// both read back from it.
		ClientProps clientProps = Activator.designerPropertyManager.createClientRootContainer(module.getRootContainer());
		textProp = new KStringProp(Atom.SYSTEM, kString);
		clientProps.addProp2((IGProp)textProp);
		// The lambda reads textActions when the dispose event fires, not now, so registering it
		// before textActions is assigned below is fine.
		addListener(SWT.Dispose, e -> textActions.dispose());
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginTop = 0;
		setLayout(layout);
		// The undo and redo handlers share undoContext with the PropUndoRedoAdapter created below,
		// so the operations that adapter records are the ones these actions undo and redo.
		undoHandler = new IzUndoActionHandler(getShell(), undoContext);
		undoHandler.setPruneHistory(true);
		redoHandler = new IzRedoActionHandler(getShell(), undoContext);
		redoHandler.setPruneHistory(true);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalIndent = 2;
		gridData.verticalIndent = applicationUI.s4();
		gridData.minimumHeight = applicationUI.cyProperty() + 2;
		toolBar = new ToolBar(this, SWT.FLAT);
		toolBar.setLayoutData(gridData);
		toolBar.setBackground(applicationUI.headerBackground);
		int margin = applicationUI.s5();
		Shell shell = getShell();
		PropUndoRedoAdapter propUndoAdapter = new PropUndoRedoAdapter(shell, undoContext);
		// The style flags are distinct bits, so adding them equals OR-ing them; the last argument
		// makes the widget call updateStates.
		styledText = new KStringStyledText(this, SWT.WRAP + SWT.V_SCROLL + SWT.MULTI + SWT.BORDER, propUndoAdapter, () -> updateStates());
		styledText.setMargins(margin, margin, margin, margin);
		styledText.addCaretListener(e -> updateStates());
		styledText.setKStringProp(textProp, module);
		styledText.addSelectionListener(new WidgetSelected(e -> updateStates()));
		styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		styledText.setFocus();
		textActions = new CommonTextActions(shell, module, null, vsAccessor, textTable, propUndoAdapter, tagProcessing);
		textActions.assignTextControl(styledText);
		if (undoHandler != null) {
			addAction(undoHandler);
			addAction(redoHandler);
			new ToolItem(toolBar, SWT.SEPARATOR);
		}
		// Each clipboard button refreshes states after acting, since cut and copy change the
		// selection and the clipboard that enablement depends on.
		cutItem = addToolItem("Cut", "IMG_TOOL_CUT", () -> { styledText.cut(); updateStates(); });
		copyItem = addToolItem("Copy", "IMG_TOOL_COPY", () -> { styledText.copy(); updateStates(); });
		pasteItem = addToolItem("Paste", "IMG_TOOL_PASTE", () -> { styledText.paste(); updateStates(); });
		new ToolItem(toolBar, SWT.SEPARATOR);
		addAction(textActions.insertTextIDTag);
		// The VS tag action is added only when a vsAccessor exists; the hyperlink, image and HTML
		// entry actions are added only when not plainOnly.
		if (vsAccessor != null) addAction(textActions.insertTextVSTag);
		if (!plainOnly) {
			addAction(textActions.insertHyperlink);
			addAction(textActions.insertImage);
		}
		new ToolItem(toolBar, SWT.SEPARATOR);
		addAction(textActions.entryText);
		addAction(textActions.entryTextTag);
		if (!plainOnly) {
			addAction(textActions.entryHTML);
			addAction(textActions.entryHTMLTag);
		}
		// The height hint is taken after every item is added, so the toolbar row fits the final
		// set of tools.
		gridData.heightHint = toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	public KStringStyledText getStyledText() {
		return styledText;
	}

	@Override
	public boolean setFocus() {
		// Focus goes to the text widget while it is enabled; otherwise the composite takes focus
		// itself.
		return styledText.isEnabled() ? styledText.setFocus() : super.setFocus();
	}

	private ToolItem addToolItem(String toolTipText, String imgName, Runnable selectedCallback) {
		final ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setToolTipText(toolTipText);
		applicationUI.loadWorkBenchImages(item, imgName);
		item.addSelectionListener(new WidgetSelected(e -> selectedCallback.run()));
		return item;
	}

	private void addAction(IAction action) {
		// An index of -1 appends the action's tool item at the end of the toolbar.
		new ActionContributionItem(action).fill(toolBar, -1);
	}

	public void updateStates() {
		// Callbacks wired in the constructor can arrive before textActions exists; they return
		// here instead of touching unassigned fields.
		if (textActions == null) return;
		textActions.updateStates(textProp, false);
		String clipboardText = (String)Activator.getClipboard().getContents(TextTransfer.getInstance());
		// Paste is enabled only for non-empty text on the clipboard; clipboard content with no
		// text form yields null, which disables it.
		pasteItem.setEnabled(clipboardText != null && !clipboardText.isEmpty());
		Point selection = styledText.getSelection();
		// The point holds the selection's start and end offsets: (4,4) is a bare caret and
		// disables cut and copy, while (4,9) enables both.
		boolean selected = selection.x != selection.y;
		cutItem.setEnabled(selected);
		copyItem.setEnabled(selected);
		valid = textProp.getPropError(null) == null;
		stateListener.run();
	}

	public boolean isOK() { return valid; }

	public IPropErrorItem getError() {
		return textProp.getPropError(null);
	}

	/**
	 * Rebuilds a new KString with the prop's type and tag flag, using its source or, when that is
	 * null, its raw string; if rebuilding throws, the error is logged and the prop's own instance
	 * is returned.
	 */
	public KString getKString() {
		KString kString = textProp.getKString();
		try {
			String source = kString.getSource();
			if (source == null) source = kString.getRawString();
			kString = new KString(kString.getType(), source, kString.usesTagProcessing());
		} catch(Exception e) {
			ILog.SEVERE(getClass(), "Failed recreating KString: " + kString, e);
		}
		return kString;
	}

	public void setDialogMode() {
		styledText.setDialogMode();
	}
}
