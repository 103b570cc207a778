/*
 * Edits a string property that names a component relative to a VirtualSpace, using a text field
 * plus a "more" button whose popup menu is rebuilt every time it is shown. The menu offers to
 * connect or create the VirtualSpace, to create VS fields, tables, columns or actions through
 * wizards, to pick a component in a selection dialog, or to open the component the current value
 * points to. Every create and select path first calls getVirtualSpace, which finds or creates the
 * owner's VSReference and, if it has no target yet, asks the user to connect or create one and
 * records the link as an undoable operation. The chosen relative name is then written back either
 * into the text field or through setCurrentValue. getReferenceTarget resolves the current value by
 * joining it to the VSReference path, and double-click, the goto item and the tooltip all rely on
 * it.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.EditedPropController;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.vs.NewVSComponentWizard;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSColumnBestValueListener;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.IVSTableColumnReferenceOwner;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;

import java.util.HashSet;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A base editor for Relative References.
 */
public class VSRelativeReferencePropEditor extends BaseEditor<VSRelativeReference<?>, String> {

	/** The Constant defaultClasses. */
	private static final Class<?>[] defaultClasses = new Class<?>[] { VSField.class };
	
	/** The title. */
	protected String title;
	
	/** The more text. */
	protected String moreText;
	
	/** The tooltip text. */
	protected String tooltipText;
	
	/** The item defined. */
	protected String itemDefined;
	
	/** The image. */
	protected Image image;
	
	/** The classes. */
	protected Class<?>[] classes = defaultClasses;
	
	/** The is vs root. */
	protected boolean isVSRoot;
	
	/** The tip. */
	protected IzToolTip tip;
	
	/** The popup menu of the more button. */
	private IzMenu moreMenu;
	
	/** The mi select. */
	protected IzMenuItem miSelect;
	
	/** The mi goto. */
	protected IzMenuItem miGoto;
	
	/**
	 * Sets the default texts and classes.
	 */
	protected void setup() {
		title = "Select a VS Field";
		moreText = "Selects a VS Field";
		tooltipText = "Enter a name of a VS Field";
		itemDefined = "VS Field";
		classes = defaultClasses;
	}

	/**
	 * Parses the options and creates the editor controls.
	 */
	@Override
	protected void create() {
		// setup runs before the options are parsed, so any option value below overrides its
		// default, and a subclass can override setup to change the defaults.
		setup();
		if (options != null) {
			HashSet<Class<?>> set = null;

			// Each option has the form key=value: the key is lowercased and the value trimmed, so
			// "Title=Pick one" sets title to "Pick one"; entries with no '=' or with '=' first,
			// and unknown keys, are ignored.
			for (String s : options) {
				int idx = s.indexOf('=');
				if (idx > 0) {
					String value = s.substring(idx + 1).trim();
					String key = s.substring(0, idx).toLowerCase();
					switch (key) {
					case "image":
						image = appUI.getImage(value);
						break;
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
						// Every class option that loads is added to the set; a name that fails to
						// load is logged and skipped, not fatal.
						try {
							Class<?> cls = Class.forName(value);
							if (set == null) {
								set = new HashSet<Class<?>>();
							}
							set.add(cls);
						} catch (Exception e) {
							ILog.SEVERE(getClass(), "Failed loading class " + value, e);
						}
						break;
					case "root":
						isVSRoot = Boolean.parseBoolean(value);
						break;
					}

				}
			}

			// Loaded classes replace the defaults completely rather than adding to them; if no
			// class option loaded, the defaults from setup stay.
			if (set != null) {
				classes = set.toArray(new Class<?>[set.size()]);
			}
		}

		if (image == null) {
			image = appUI.imageVSField;
		}

		// Two columns hold the more button and the text; the tooltip is created only after
		// createText because it attaches to the text widget.
		createGridLayout(2, 0);
		createMoreButton(moreText);
		createText();

		tip = new IzToolTip(text);

		// The menu listener rebuilds the items on each show, so they reflect the current value and
		// the parent's present connection state.
		moreMenu = createMoreIzMenu();
		moreMenu.omitDisabled().addMenuListener(() -> {
			buildMenu();
		});
	}

	/**
	 * Builds the menu.
	 */
	protected void buildMenu() {

		// Clearing is required because buildMenu runs on every show and from onMore; without it
		// items would pile up. onCreateMenu is called with false here and true at the end as
		// subclass hooks.
		moreMenu.clear();
		boolean needSeparator = false;
		onCreateMenu(moreMenu, false);

		// VirtualSpace and create items appear only when exactly one parent is being edited; with
		// several parents only select and goto remain.
		if (propController.getParents().length == 1) {
			PropCnr propCnr = propController.getParents()[0];
			VSReference vsRef = propCnr.getVSReference(info.atom);
			// The items are offered if a reference already exists or the owner can create one; the
			// one-element array passed here is discarded.
			if (vsRef != null || propCnr.createVSReference(info.atom, new PropCnr[1]) != null) {
				// When no reference exists yet vs stays null, so the connect and create entries
				// are offered too.
				VirtualSpace vs = vsRef != null ? vsRef.getTargetReference() : null;
				if (vs == null) {
					moreMenu.add("Connect to &VirtualSpace...", appUI.imageVSField, _e -> getVirtualSpace(0)) //
							.add("C&reate VirtualSpace and connect it...", appUI.getNewImage(appUI.imageVSField), _e -> getVirtualSpace(1)) //
							.addSeparator();

				}

				// One create item is added per entry in classes, in that order; classes other than
				// these four add nothing.
				for (Class<?> c : classes) {
					if (c == VSField.class) {
						moreMenu.add("Create VS &Field...", appUI.getNewImage(appUI.imageVSField), _e -> onCreateVSField());
						needSeparator = true;
					} else if (c == VSTable.class) {
						moreMenu.add("Create VS &Table...", appUI.getNewImage(appUI.imageVSTable), _e -> onCreateVSTable());
						needSeparator = true;
					} else if (c == VSColumnHeader.class) {
						// The column item gets its own VSTableColumnReference for this atom, used
						// by onCreateVSColumn to ask for a suggested value type.
						final VSTableColumnReference vsRef2 = new VSTableColumnReference(info.atom);
						moreMenu.add("Create VS Table &Column...", appUI.getNewImage(appUI.imageVSColumn), _e -> onCreateVSColumn(getVirtualSpace(-1), controller, propController, text, vsRef2));
						needSeparator = true;
					} else if (c == VSAction.class) {
						moreMenu.add("Create VS &Action...", appUI.getNewImage(appUI.imageVSAction), _e -> onCreateVSAction());
						needSeparator = true;
					}
				}
			}
		}
		if (needSeparator) {
			moreMenu.addSeparator();
		}
		// Select and goto items are recreated on each build, so the fields always refer to the
		// current menu's items.
		miSelect = new IzMenuItem(moreMenu, title + "...", image, _e -> onList());
		moreMenu.addSeparator();
		miGoto = new IzMenuItem(moreMenu, "Show reference in Editor", appUI.imageShowInEditor, _e -> onGoto(true));
		onCreateMenu(moreMenu, true);

		// Goto is enabled only when the current value resolves to a component that can be opened.
		miGoto.setEnabled(onGoto(false));
	}

	/**
	 * Gets the virtual space.
	 *
	 * @param type -1 to ask, 0 to connect to an existing VirtualSpace, 1 to create and connect a new one
	 * @return the virtual space
	 */
	protected EditorVirtualSpace getVirtualSpace(int type) {
		// Supplies the editor's own shell, controllers and atom to the static version.
		return getVirtualSpace(shell, type, controller, propController, info.atom);
	}
	
	/**
	 * Gets the virtual space.
	 *
	 * @param shell the shell
	 * @param type -1 to ask, 0 to connect to an existing VirtualSpace, 1 to create and connect a new one
	 * @param controller the controller
	 * @param propController the prop controller
	 * @param atom the atom
	 * @return the virtual space
	 */
	protected static EditorVirtualSpace getVirtualSpace(Shell shell, int type, IPropertyEditorController controller, EditedPropController<?, ?> propController, Atom atom) {
		VSReference vsRef;
		// Only the first parent is used, so callers are expected to have checked that at least one
		// parent exists.
		PropCnr owner = propController.getParents()[0];

		vsRef = owner.getVSReference(atom);
		PropCnr parent;
		String vsParticipantDesc = null;
		// No reference yet: the owner is asked to create one and reports through vsParentCreated
		// the container it belongs to; if creation fails, the failure is logged and null returned.
		if (vsRef == null) {
			PropCnr[] vsParentCreated = new PropCnr[1];
			vsRef = owner.createVSReference(atom, vsParentCreated);
			if (vsRef == null) {
				ILog.WARNING(VSRelativeReference.class, "VirtualSpace not found: cannot show create VS component dialogs because property failed to return a created VSReference: " + owner);
				return null;
			}
			parent = vsParentCreated[0];
		} else {
			parent = vsRef.getParent();
		}
		EditorVirtualSpace vs = (EditorVirtualSpace) vsRef.getTargetReference();

		// Dialogs appear only when the reference has no target; an already connected VirtualSpace
		// is returned directly, and with no target and no parent the result is null.
		if (vs == null && parent != null) {
			// The dialog names the participant either by its designer's type or by the simple
			// class name, so a parent of class a.b.Panel is described as "Panel".
			if (parent instanceof IPropDesigner) {
				vsParticipantDesc = ((IPropDesigner) parent).getDesigner().getCNDescriptionType();
			} else {
				vsParticipantDesc = parent.getClass().getName();
				int p = vsParticipantDesc.lastIndexOf('.');
				if (p > 0) {
					vsParticipantDesc = vsParticipantDesc.substring(p + 1);
				}
			}

			ApplicationUI appUI = ApplicationUI.getInstance();
			// With type -1 the dialog's return value becomes the type: 0 for Connect, 1 for
			// Create, 2 for Cancel; anything other than 0 or 1 reaches the final else and returns
			// null.
			if (type < 0) {

				MessageDialog dlg = new MessageDialog(shell, "Create/Connect VirtualSpace", appUI.imageVirtualSpace, "The VirtualSpace connection is not set for the " + vsParticipantDesc //
						+ ".\n\nDo you wish to Connect to an existing VirtualSpace or to Create and connect to a New VirtualSpace?", 3//
						, new String[] { "Connect", "Create", "Cancel" }, 0);
				type = dlg.open();
			}

			if (type == 0) {
				SelectPropDialog selectDlg = new SelectPropDialog(shell, "Select VirtualSpace for Connection", appUI.imageVirtualSpace, controller.getModuleModel(), null, //
						new SelectPropViewerFilter(new Class<?>[] { EditorVirtualSpace.class }), new Class<?>[] { EditorVirtualSpace.class }, "", 4);
				// The dialog returns the chosen reference id, or null when cancelled, which aborts
				// without changes.
				String vsRefId = selectDlg.open();
				if (vsRefId == null) {
					return null;
				}

				// The id is resolved from the parent; anything that is not an EditorVirtualSpace
				// is logged and aborts.
				GProp p = parent.getPropFromReference(vsRefId);
				if (!(p instanceof EditorVirtualSpace)) {
					ILog.WARNING(VSRelativeReference.class, "Selected VirtualSpace " + vsRefId + " not found!");
					return null;
				}

				vs = (EditorVirtualSpace) p;

			} else if (type == 1) {
				NewVirtualSpaceWizard vsWizard = new NewVirtualSpaceWizard(false);
				WizardDialog dlg = new WizardDialog(shell, vsWizard);
				// Cancelling the wizard aborts; otherwise the VirtualSpace it created is connected
				// below.
				if (dlg.open() != Window.OK) {
					return null;
				}
				vs = vsWizard.getVirtualSpace();
			} else {
				return null;
			}
			// The connection is stored as the VirtualSpace's reference name, wrapped as a
			// ReferenceString for the operation.
			String vsRefId = vs.getReferencePropName();
			ReferenceString refName = new ReferenceString(vsRefId);
			String desc = "Set VirtualSpace connection";
			// For a participant, one transaction groups registering the participant with the
			// VirtualSpace, queueing both sides for verification and setting the reference, so a
			// single undo reverses all of it.
			if (vsRef instanceof VSParticipant) {
				@SuppressWarnings("resource")
				UndoTransaction tran = new UndoTransaction(desc, (IUndoContext) controller.getUndoContext());
				ComplexOperation operation = new ComplexOperation(desc, null, controller.getUndoRedo());
				IVSParticipant p = (IVSParticipant) parent;
				// Need to make sure that IVSParticipants have reference here!
				vs.getParticipantsHolder().add(p, operation);
				// Need to make sure the VirtualSpace does get verified for inner Participants
				PropHelper.queueVerify(parent);
				PropHelper.queueVerify(vs);

				// A reference without a parent is not yet in the tree: its value is set directly
				// and the operation adds it to the parent; an existing one has its value changed
				// through the operation instead.
				if (vsRef.getParent() == null) {
					try {
						vsRef.setPropValue(vsRefId);
					} catch (PropException _ee) {
						throw new InternalError("Shouldn't be", _ee);
					}
					operation.addProp(parent, (GProp) vsRef);
				} else {
					operation.setPropValue((GProp) vsRef, refName);
				}
				PropHelper.executeOperation(shell, operation);
				// The transaction is committed only after the operation has been executed.
				tran.commit();
			} else {
				// A non-participant reference only needs its value changed, in a plain undoable
				// operation.
				ComplexOperation operation = new ComplexOperation(desc, null, controller.getUndoRedo());
				operation.setPropValue((GProp) vsRef, refName);
				PropHelper.executeOperation(shell, operation);
			}
		}
		return vs;
	}

	/**
	 * On create VS field.
	 */
	protected void onCreateVSField() {
		// getVirtualSpace may show dialogs; null means the user cancelled or no reference could be
		// made, and then only focus is restored.
		EditorVirtualSpace vs = getVirtualSpace(-1);
		if (vs != null) {
			Value.Type valueType = null;
			PropCnr[] parents = propController.getParents();
			PropCnr c = parents[0];
			// A suggested value type comes from the first parent if it listens for VS fields, but
			// it is discarded unless every parent is that same object, so with two different
			// parents the wizard gets null.
			if (c instanceof IVSFieldListener) {
				IVSFieldListener lis = (IVSFieldListener) c;
				VSFieldReference vsRef = new VSFieldReference(info.atom);
				valueType = lis.getBestVSFieldValueType(vsRef);
				for (PropCnr p : parents) {
					if (p != lis) {
						valueType = null;
						break;
					}
				}
			}
			NewVSComponentWizard wizard = NewVSComponentWizard.newVSFieldWizard(vs, valueType, true, null, true, controller.getUndoRedo());
			WizardDialog dlg = new com.zaltenex.swt.WizardDialog(shell, wizard);
			if (dlg.open() == Window.OK) {
				EditorVSField p = (EditorVSField) wizard.getComponent();
				String name = p.getRelativePropName(vs);
				// The new component's name, relative to the VirtualSpace, goes into the text field
				// rather than through setCurrentValue as in onList.
				text.setText(name);
			}
		}
		// Focus returns to the text whether or not a component was created.
		text.setFocus();
	}

	/**
	 * On create VS table.
	 */
	protected void onCreateVSTable() {
		EditorVirtualSpace vs = getVirtualSpace(-1);
		if (vs != null) {
			// Same flow as onCreateVSField, but the table wizard takes no suggested value type.
			NewVSComponentWizard wizard = NewVSComponentWizard.newVSTableWizard(vs, null, controller.getUndoRedo());
			WizardDialog dlg = new com.zaltenex.swt.WizardDialog(shell, wizard);
			if (dlg.open() == Window.OK) {
				EditorVSTable p = (EditorVSTable) wizard.getComponent();
				String name = p.getRelativePropName(vs);
				text.setText(name);
			}
		}
		text.setFocus();
	}

	/**
	 * On create VS action.
	 */
	protected void onCreateVSAction() {
		EditorVirtualSpace vs = getVirtualSpace(-1);
		if (vs != null) {
			// Same flow again with the action wizard.
			NewVSComponentWizard wizard = NewVSComponentWizard.newVSActionWizard(vs, controller.getUndoRedo());
			WizardDialog dlg = new com.zaltenex.swt.WizardDialog(shell, wizard);
			if (dlg.open() == Window.OK) {
				EditorVSAction p = (EditorVSAction) wizard.getComponent();
				String name = p.getRelativePropName(vs);
				text.setText(name);
			}
		}
		text.setFocus();
	}

	/**
	 * On create VS column.
	 *
	 * @param vs the vs
	 * @param controller the controller
	 * @param propController the prop controller
	 * @param text the text
	 * @param vsRef the vs ref
	 */
	protected static void onCreateVSColumn(EditorVirtualSpace vs, IPropertyEditorController controller, EditedPropController<?, ?> propController, Text text, VSRelativeReference<?> vsRef) {
		// Static so it can run with explicitly passed controllers and text; a null vs means
		// nothing is created and only focus is restored.
		if (vs != null) {
			Value.Type valueType = null;
			PropCnr[] parents = propController.getParents();
			VSReferenceOwnerData columnData = null;
			PropCnr c = parents[0];

			// Table context is kept only if every parent is an IVSTableColumnReferenceOwner whose
			// owner data has the same owner object as the first; otherwise columnData is null and
			// the wizard gets no table.
			if (c instanceof IVSTableColumnReferenceOwner) {
				columnData = ((IVSTableColumnReferenceOwner) c).getVSTableReferenceOwnerData();
				for (PropCnr p : parents) {
					if (!(p instanceof IVSTableColumnReferenceOwner)) {
						columnData = null;
						break;
					}
					IVSTableColumnReferenceOwner p2 = (IVSTableColumnReferenceOwner) p;
					VSReferenceOwnerData vsD2 = p2.getVSTableReferenceOwnerData();
					if (vsD2.owner != columnData.owner) {
						columnData = null;
						break;
					}
				}
			}

			// Suggested value type follows the same rule as for fields: kept only when every
			// parent is the first parent itself.
			if (c instanceof IVSColumnBestValueListener) {
				IVSColumnBestValueListener lis = (IVSColumnBestValueListener) c;
				valueType = lis.getBestVSColumnHeaderValueType(vsRef);
				for (PropCnr p : parents) {
					if (p != lis) {
						valueType = null;
						break;
					}
				}
			}
			NewVSComponentWizard wizard = NewVSComponentWizard.newVSTableColumnWizard(vs, valueType, true, null, true, columnData, controller.getUndoRedo());
			WizardDialog dlg = new com.zaltenex.swt.WizardDialog(text.getShell(), wizard);
			if (dlg.open() == Window.OK) {
				VSColumnHeader p = (VSColumnHeader) wizard.getComponent();
				String name;
				if (columnData != null) {
					// We must go back to use the Table when getting the relative name of the column.
					VSTable table = (VSTable) columnData.getVSComponent();
					// If the table cannot be found, the error is logged and the method returns
					// without setting text or focus.
					if (table == null) {
						ILog.SEVERE(VSRelativeReference.class, "Failed to find the VSTable in " + columnData.owner);
						return;
					}
					name = p.getRelativePropName(table.getHeader());
				} else {
					// Without table context the name is relative to the VirtualSpace.
					name = p.getRelativePropName(vs);
				}
				text.setText(name);
			}
		}
		text.setFocus();
	}

	/**
	 * On create menu.
	 *
	 * @param m the {@link IzMenu}
	 * @param last the last
	 */
	protected void onCreateMenu(IzMenu m, boolean last) {
	}

	/**
	 * On more.
	 */
	@Override
	public void onMore() {
		// Builds before showing so the popup reflects current state even if the listener has not
		// yet run.
		buildMenu();
		SWTHelper.showPopupMenu(moreMenu, more);
	}

	/**
	 * Find designer.
	 *
	 * @param parent the parent
	 * @param prop the prop
	 * @return the designer prop
	 */
	private DesignerProp findDesigner(IPropDesigner parent, PropCnr prop) {
		// Walks up from prop until a UIPanelBase, a file or folder container, or the top. In root
		// mode the first container whose panel's participant lives in an EditorVirtualSpace yields
		// that VirtualSpace's designer. Otherwise the first container whose VS state focus is a
		// designer child of parent replaces parent and ends the walk, and the designer of parent
		// is returned.
		while (!(prop instanceof UIPanelBase)) {
			if (prop instanceof UIContainer) {
				UIContainer cont = (UIContainer) prop;
				if (isVSRoot) {
					UIPanelBase panel = cont.getUIPanel();
					if (panel != null) {
						VSParticipant vsPart = panel.getVSParticipant();
						if (vsPart != null) {
							VirtualSpace vs = vsPart.getVirtualSpace();
							if (vs instanceof EditorVirtualSpace) {
								EditorVirtualSpace vs2 = (EditorVirtualSpace) vs;
								return vs2.getDesigner();
							}
						}
					}
				}
				VSComponent vsComp = cont.getVSStateFocus();
				if (vsComp instanceof IPropDesigner && parent.isChild((IGProp) vsComp)) {
					parent = (IPropDesigner) vsComp;
					break;
				}
			}
			prop = prop.getParent();
			if (prop == null || prop instanceof FilePropCnr || prop instanceof FolderPropCnr) {
				break;
			}
		}
		return parent.getDesigner();
	}

	/**
	 * On list.
	 */
	protected void onList() {
		EditorVirtualSpace vs = getVirtualSpace(-1);
		if (vs != null) {
			SelectPropViewerFilter filter = new SelectPropViewerFilter(this.classes);
			PropCnr parent = propController.getParents()[0];

			// The dialog opens on the VirtualSpace itself in root mode, otherwise on the designer
			// found from the first parent, with the current text as the starting filter.
			Object[] initialSelection = this.isVSRoot ? new Object[] { vs } : new Object[] { findDesigner(vs, parent) };
			SelectPropDialog dlg = new SelectPropDialog(shell, title, image, controller.getModuleModel(), initialSelection, filter, this.classes, text.getText(), -1);
			String relid = dlg.open();
			if (relid != null) {
				String error = null;
				// The chosen id is resolved inside the VirtualSpace; a missing component or one
				// with no name relative to the VirtualSpace is reported in an error dialog, and
				// only a valid relative name is stored.
				GProp prop = vs.getPropFromReference(relid);
				if (prop == null) {
					error = "Property reference \"" + relid + "\" could not be found!";
				} else {
					String relName = prop.getRelativePropName(vs);
					if (relName == null) {
						error = "Property reference \"" + relid + "\" is not relative the VirtualSpace \"" + vs.getReferencePropName() + "\"!";
					} else {
						setCurrentValue(relName);
					}
				}
				if (error != null) {
					Activator.openError(shell, "Relative VirtualSpace Error", error);
				}
			}
		}
		text.setFocus();
	}

	/**
	 * Value was double-clicked.
	 *
	 * @param ev the ev
	 */
	@Override
	protected void onDoubleClick(Event ev) {
		// If the value resolves to an openable target, the event's default handling is cancelled
		// and the target is opened; otherwise the selection dialog is shown.
		if (onGoto(false)) {
			ev.doit = false;
			onGoto(true);
		} else {
			onList();
		}
	}

	/**
	 * Checks whether the current reference target can be shown in its editor, and shows it if requested.
	 *
	 * @param open open and reveal
	 * @return the result of opening or checking the target, false if there is no target
	 */
	protected boolean onGoto(boolean open) {
		VSComponent comp = getCurrentReferenceTarget();
		if (comp == null) {
			return false;
		}
		// With open false this only checks whether the target can be opened.
		return PropHelper.doOpenAndFocus(open, (GProp) comp, -1);
	}

	/**
	 * Gets the target of the current value.
	 *
	 * @return the referenced component, or null if none
	 */
	protected VSComponent getCurrentReferenceTarget() {
		return getReferenceTarget(propController.getCurrentValue());
	}

	/**
	 * Gets the component referenced by a value relative to the VirtualSpace reference.
	 *
	 * @param field the relative reference
	 * @return the reference target
	 */
	protected VSComponent getReferenceTarget(String field) {
		// Only the first parent's reference for this atom is consulted; a null value or missing
		// reference means no target.
		PropCnr parent = propController.getParents()[0];
		VSReference vsRef = parent.getVSReference(info.atom);
		if (field == null || vsRef == null) {
			return null;
		}
		String vr = vsRef.getReference();
		// An empty reference or value also means no target, which covers the empty default value.
		if (vr.isEmpty() || field.isEmpty()) {
			return null;
		}
		// Exactly one slash joins the parts: "vs/main" and "name" give "vs/main/name", and
		// "vs/main/" is used unchanged.
		if (!vr.endsWith("/")) {
			vr += "/";
		}
		String fullVR = vr + field;
		// The full path is resolved from the module's root container; anything that is not a
		// VSComponent counts as no target.
		GProp prop = controller.getModuleModel().getRootContainer().getPropFromReference(fullVR);
		return (prop instanceof VSComponent) ? (VSComponent) prop : null;
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the tooltip text
	 *
	 * @return the string
	 */
	@Override
	protected String getToolTipText() {
		return tooltipText;
	}

	/**
	 * Set the tooltip
	 *
	 * @param s the tip or null (null means default)
	 */
	@Override
	protected void setToolTipText(String s) {
		// Null requests the default: with severity 0 and a resolvable target, the nearest designer
		// above the target is shown as the tooltip; otherwise the text from getToolTipText2 is
		// used.
		if (s == null) {
			if (getSeverity() == 0) {
				GProp ref = (GProp) getCurrentReferenceTarget();
				while (ref != null && !(ref instanceof IPropDesigner)) {
					ref = (GProp) ref.getParent();
				}
				if (ref instanceof IPropDesigner) {
					DesignerProp designer = ((IPropDesigner) ref).getDesigner();
					tip.setProperty(designer);
					return;
				}
			}
			s = getToolTipText2();
		}

		tip.setText(s, 0);
	}

	//////// Value
	/**
	 * Gets the default value.
	 *
	 * @return the default value
	 */
	@Override
	public String getDefaultValue() {
		// The empty default resolves to no target in getReferenceTarget.
		return "";
	}

	/**
	 * Gets the value.
	 *
	 * @param text the text
	 * @return the value
	 */
	@Override
	protected String getValue(String text) {
		// Text and value are the same string, with no conversion in either direction, as
		// formatValue below also shows.
		return text;
	}

	/**
	 * Format value.
	 *
	 * @param value the value
	 * @return the string
	 */
	@Override
	public String formatValue(String value) {
		return value;
	}
}
