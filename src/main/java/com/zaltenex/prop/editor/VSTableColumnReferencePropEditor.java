/*
 * Edits a string property that names a column header in a VS table, reached through the first
 * parent property when that parent implements IVSTableColumnReferenceOwner. create() applies
 * "key=value" options over the defaults, then builds a text field with a "more" button whose popup
 * menu is rebuilt every time it opens. The menu can connect or create a VirtualSpace and create a
 * column through static helpers of VSRelativeReferencePropEditor. It also opens a selection dialog
 * filtered to the allowed classes, and can show the referenced header in its editor. onList and
 * onGoto serve both as actions and as checks: with allow false they only report whether the action
 * could run.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSTableColumnReferenceOwner;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;

import java.util.HashSet;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;

public class VSTableColumnReferencePropEditor extends BaseEditor<VSRelativeReference<?>, String> {

	/**
	 * Default filter for the selection dialog, so only VSColumnHeader properties can be picked
	 * unless "class=" options replace it.
	 */
	private static final Class<?>[] defaultClasses = new Class<?>[] { VSColumnHeader.class };

	protected String title = "Select a VS Table Column";
	protected String moreText = "Selects a VS Table Column";
	protected String tooltipText = "Enter a name of a VS Table Column";
	protected String itemDefined = "VS Table Column";
	protected Image image;
	/**
	 * Replaced, not extended, when at least one "class=" option loads a class.
	 */
	protected Class<?>[] classes = defaultClasses;

	protected IzToolTip tip;
	protected IzMenu menu;
	protected IzMenuItem miSelect;
	protected IzMenuItem miGoto;

	/**
	 * Hook run first in create(), before options are parsed, so subclasses can set texts, image or
	 * classes that options may still override.
	 */
	protected void setup() {
	}

	@Override
	protected void create() {
		setup();
		if (options != null) {
			HashSet<Class<?>> classSet = null;
			for (String option : options) {
				// An option with no '=', or with '=' as its first character, is ignored; the key
				// is lower-cased and the value trimmed, so "Title= Pick one" sets title to "Pick
				// one".
				int i = option.indexOf('=');
				if (i > 0) {
					String value = option.substring(i + 1).trim();
					switch (option.substring(0, i).toLowerCase()) {
					case "title":
						title = value;
						break;
					case "more":
						moreText = value;
						break;
					case "tooltip":
						tooltipText = value;
						break;
					case "class":
						try {
							// A class that fails to load is logged and skipped; the other "class="
							// options still apply.
							Class<?> clazz = Class.forName(value);
							if (classSet == null)
								classSet = new HashSet<Class<?>>();
							classSet.add(clazz);
						} catch (Exception e) {
							ILog.SEVERE(getClass(), "Failed loading class " + value, e);
						}
						break;
					case "image":
						image = appUI.getImage(value);
						break;
					}
				}
			}
			// If every class option failed, classSet stays null and the default classes remain.
			if (classSet != null)
				classes = classSet.toArray(new Class<?>[classSet.size()]);
		}
		// Fallback used when neither setup() nor an "image" option supplied an image.
		if (image == null)
			image = appUI.imageVSColumn;

		createGridLayout(2, 0);
		createMoreButton(moreText);
		createText();
		tip = new IzToolTip(text);
		menu = createMoreIzMenu();
		// The menu is rebuilt on each open, so its entries follow the current parent and reference
		// state.
		menu.addMenuListener(() -> {
			buildMenu();
		});

	}

	private void buildMenu() {
		// Cleared first, because buildMenu runs on every menu open and again from onMore.
		menu.clear();
		onCreateMenu(menu, false);
		boolean addSeparator = false;
		// VirtualSpace and column-creation entries are offered only when exactly one parent is
		// being edited.
		if (propController.getParents().length == 1) {
			PropCnr pe = propController.getParents()[0];
			// get the VSField - can be null
			VSReference vsfReference = pe.getVSReference(info.atom);
			// create the VSField (new value as undo) - can be null
			if (vsfReference != null || null != pe.createVSReference(info.atom, new PropCnr[1])) {
				// get the target VirtualSpace
				VirtualSpace targetVS = vsfReference != null ? vsfReference.getTargetReference() : null;
				// targetVS is null both when no reference existed before (createVSReference is
				// only tested for success) and when the reference has no target; in either case
				// connect and create entries are added.
				if (targetVS == null) {
					menu.add("&Connect to VirtualSpace...", appUI.imageVSField, event -> {
						// The mode number is passed on to
						// VSRelativeReferencePropEditor.getVirtualSpace; 1 is used by the create
						// entry below and -1 when creating a column.
						getVirtualSpace(0);
					}).add("Create &VirtualSpace and connect it...", appUI.getNewImage(appUI.imageVSField), event -> {
						getVirtualSpace(1);
					}).addSeparator();
				}

				menu.add("Create VS &Table Column...", appUI.getNewImage(appUI.imageVSColumn), event -> {
					// The new column reference is keyed on this editor's atom and handed to the
					// shared helper, together with the VirtualSpace and the text field.
					VSTableColumnReference newReference = new VSTableColumnReference(info.atom);
					VSRelativeReferencePropEditor.onCreateVSColumn(getVirtualSpace(-1), controller, propController, text,
							newReference);
				});

				addSeparator = true;
			}
		}

		// Separator only when the VirtualSpace entries above were added.
		if (addSeparator)
			menu.addSeparator();

		// select
		miSelect = new IzMenuItem(menu, title + "...", image, event -> {
			onList(true);
		});

		// goto
		menu.addSeparator();
		miGoto = new IzMenuItem(menu, "Show reference in Editor", appUI.imageShowInEditor, event -> {
			onGoto(true);
		});

		// custom
		onCreateMenu(menu, true);

		// finish setup
		miSelect.setEnabled(onList(false));
		// onList(false) and onGoto(false) run the same checks without opening anything, so each
		// item is enabled only when its action can currently succeed.
		miGoto.setEnabled(onGoto(false));
	}

	protected EditorVirtualSpace getVirtualSpace(int type) {
		return VSRelativeReferencePropEditor.getVirtualSpace(shell, type, controller, propController, info.atom);
	}

	protected void onCreateMenu(IzMenu menu, boolean afterSeparator) {
	}

	@Override
	protected void onDoubleClick(Event e) {
		// Consumes the double click, then tries to show the referenced header and falls back to
		// the selection dialog when that fails.
		e.doit = false;
		if (!onGoto(true))
			onList(true);
	}

	@Override
	public void onMore() {
		buildMenu();
		SWTHelper.showPopupMenu(menu, more);
	}

	/**
	 * Returns false when the parent is not a column-reference owner, when its table is unset, or
	 * when the chosen name cannot be resolved; errors are shown only when allow is true, and
	 * cancelling the dialog still returns true.
	 */
	protected boolean onList(boolean allow) {
		PropCnr pe = propController.getParents()[0];
		String errorString = null;
		if (pe instanceof IVSTableColumnReferenceOwner) {
			IVSTableColumnReferenceOwner owner = (IVSTableColumnReferenceOwner) pe;
			// get target vs table
			EditorVSTable vsTable = (EditorVSTable) owner.getVSTable(null);
			if (vsTable != null) {
				if (allow) {
					// filter the list to the allowed classes
					SelectPropViewerFilter filter = new SelectPropViewerFilter(classes);
					// The dialog tree is rooted at the table's designer and starts from the name
					// currently typed.
					Object[] roots = new Object[] { vsTable.getDesigner() };
					String propName = new SelectPropDialog(shell, title, image, controller.getModuleModel(), roots, filter,
							classes, text.getText(), -1).open();
					if (propName != null) {
						// The chosen name is resolved against the table, and the property's own
						// name is what gets stored.
						GProp prop = vsTable.getPropFromReference(propName);
						if (prop == null) {
							errorString = "Property reference \"" + propName + "\" could not be found!";
						} else {
							setCurrentValue(prop.getPropName());
						}
					}
					// Focus returns to the text field whether or not a value was chosen.
					text.setFocus();
				}
			} else {
				errorString = "Can only define the VS Table Column reference when the VS Table reference has been set.";
			}
		} else {
			errorString = "Parent property doesn't implement IVSTableColumnReferenceOwner!";
		}
		if (errorString != null) {
			if (allow)
				Activator.openError(shell, "Relative VirtualSpace Error", errorString);
			return false;
		}
		return true;
	}

	protected boolean onGoto(boolean allow) {
		VSColumnHeader prop = getCurrentReferenceTarget();
		if (prop == null)
			return false;
		// Returns false without calling doOpenAndFocus when the current value resolves to no
		// header; allow is passed through unchanged.
		return PropHelper.doOpenAndFocus(allow, prop, -1);
	}

	protected VSColumnHeader getCurrentReferenceTarget() {
		return getReferenceTarget(propController.getCurrentValue());
	}

	/**
	 * Yields null when the name is null, the table is unset or the first parent is not an owner;
	 * only the first parent is consulted.
	 */
	protected VSColumnHeader getReferenceTarget(String refName) {
		PropCnr pe = propController.getParents()[0];
		if (pe instanceof IVSTableColumnReferenceOwner) {
			VSTable vsTable = ((IVSTableColumnReferenceOwner) pe).getVSTable(null);
			if (refName != null && vsTable != null)
				return vsTable.getHeader().getProp(refName, VSColumnHeader.class);
		}
		return null;
	}

	@Override
	protected String getToolTipText() {
		return tooltipText;
	}

	@Override
	protected void setToolTipText(String msg) {
		if (msg == null) {
			// With no message and a severity of 0, the resolved header's parents are walked up to
			// the first IPropDesigner, whose designer is shown in the tip; otherwise the text from
			// getToolTipText2 is used.
			if (getSeverity() == 0) {
				GProp prop = getCurrentReferenceTarget();
				while (prop != null) {
					if (prop instanceof IPropDesigner)
						break;
					prop = (GProp) prop.getParent();
				}
				if (prop instanceof IPropDesigner) {
					tip.setProperty(((IPropDesigner) prop).getDesigner());
					return;
				}
			}
			msg = getToolTipText2();
		}
		tip.setText(msg, 0);
	}

	@Override
	public String getDefaultValue() {
		// The value is a plain name, so getValue and formatValue pass strings through unchanged
		// and the empty string is the default.
		return "";
	}

	@Override
	protected String getValue(String value) {
		return value;
	}

	@Override
	public String formatValue(String value) {
		return value;
	}

}
