/*
 * Adapts each virtual space editor container (the space itself, groups, tables, column headers,
 * fields, actions and field actors) to the shared navigator tree and property editor by branching
 * on the runtime type of the wrapped container. The constructor fixes a sort category from that
 * type once. The CN methods then choose per type the visibility, parent, children, icon, column
 * texts, tooltip and allowed operations, and fall back to DesignerProp for anything else. Tables
 * take their child list from their header's designer, and fields and column headers report the
 * table's designer as their parent. Pastes onto tables and column headers become column insertions
 * at a computed index.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.actionactor.IEditorActionActorSettings;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.navigator.IViewerComparator;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.vs.VSActionTooltip;
import com.zaltenex.vs.VSColumnTooltip;
import com.zaltenex.vs.VSFieldTooltip;
import com.zaltenex.vs.VSGroupTooltip;
import com.zaltenex.vs.VSTableTooltip;
import com.zaltenex.vs.VirtualSpaceTooltip;
import com.zaltenex.vs.actor.EditorActionActors;
import com.zaltenex.vs.actor.EditorFieldActor;
import com.zaltenex.vs.actor.EditorFieldActors;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipantReference;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/** Wrapper property for editor virtual space objects. */
public class VirtualSpaceDesignerProp extends DesignerProp {

	/**
	 * Category returned by getCNCategory, set once in the constructor: -6 for the virtual space,
	 * rising to -1 for actions, and 0 for any other container such as rows or field actors.
	 */
	private final int category;

	public VirtualSpaceDesignerProp(final PropCnr propertyContainer) {
		super(propertyContainer);
		// The first matching instanceof wins, so a container that matched more than one of these
		// types would get the earlier, lower value.
		int category = 0;
		if (propertyContainer instanceof EditorVirtualSpace) {
			category = -6;
		} else if (propertyContainer instanceof EditorVSGroup) {
			category = -5;
		} else if (propertyContainer instanceof EditorVSTable) {
			category = -4;
		} else if (propertyContainer instanceof EditorVSColumnHeader) {
			category = -3;
		} else if (propertyContainer instanceof EditorVSField) {
			category = -2;
		} else if (propertyContainer instanceof EditorVSAction) {
			category = -1;
		}
		this.category = category;
	}

	/**
	 * Walks up from the wrapped container itself through getParent and returns the first
	 * EditorVirtualSpace found. If the chain reaches null without one it throws InternalError, so
	 * callers must only use this for containers placed inside a virtual space.
	 */
	public EditorVirtualSpace getVirtualSpaceProp() {
		PropCnr current = propertyContainer;
		do {
			if (current instanceof EditorVirtualSpace) {
				return (EditorVirtualSpace) current;
			}
			current = current.getParent();
		} while (current != null);
		throw new InternalError("Cannot find EditorVirtualSpace in parents");
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return Activator.setupVS;
	}

	@Override
	public boolean isCNVisible(final int type) {
		// Participant holders, actor lists and the rows collection never show as their own tree
		// node.
		return !(propertyContainer instanceof EditorVSParticipantsHolder)
		        && !(propertyContainer instanceof EditorFieldActors)
		        && !(propertyContainer instanceof EditorActionActors)
		// No separate rows in tree
		        && !(propertyContainer instanceof EditorVSRows);
	}

	@Override
	public DesignerProp getCNRealProp() {
		// A row stands in for its parent's designer, so any action on a row's node acts on the
		// enclosing prop instead.
		if (propertyContainer instanceof EditorVSRow) {
			return getParent();
		}
		return this;
	}

	@Override
	public Object getCNParent(final int type) {
		// Fields and column headers are shown under their table's node rather than their direct
		// container, which can be a row or the header. A field not in a table keeps its real
		// container; a column header not in a table yields null.
		if (propertyContainer instanceof EditorVSField) {
			final EditorVSTable table = ((EditorVSField) propertyContainer).getTable();
			return table != null ? table.getDesigner() : super.getCNParent(type);
		} else if (propertyContainer instanceof EditorVSColumnHeader) {
			final EditorVSTable table = ((EditorVSColumnHeader) propertyContainer).getTable();
			return table != null ? table.getDesigner() : null;
		}
		return super.getCNParent(type);
	}

	@Override
	public boolean hasCNChildren(final int type) {
		// A table has no tree children of its own: both this check and getCNChildren ask the
		// header's designer, so whatever the header lists appears directly under the table.
		if (propertyContainer instanceof EditorVSTable) {
			return ((EditorVSTable) propertyContainer).getHeader().getDesigner().hasCNChildren(type);
		}
		return super.hasCNChildren(type);
	}

	@Override
	public Object[] getCNChildren(final int type) {
		if (propertyContainer instanceof EditorVSTable) {
			return ((EditorVSTable) propertyContainer).getHeader().getDesigner().getCNChildren(type);
		}
		return super.getCNChildren(type);
	}

	@Override
	public Image getCNImage(final int type) {
		if (propertyContainer instanceof EditorVSField) {
			return ((EditorVSField) propertyContainer).isTableCell()
					? ApplicationUI.getInstance().imageVSCell
					: ApplicationUI.getInstance().imageVSField;
		} else if (propertyContainer instanceof EditorVSAction) {
			return ApplicationUI.getInstance().imageVSAction;
		} else if (propertyContainer instanceof EditorVSTable) {
			return ApplicationUI.getInstance().imageVSTable;
		} else if (propertyContainer instanceof EditorVSColumnHeader) {
			return ApplicationUI.getInstance().imageVSColumn;
		} else if (propertyContainer instanceof EditorVSGroup) {
			return ApplicationUI.getInstance().imageVSGroup;
		} else if (propertyContainer instanceof EditorVirtualSpace) {
			return ApplicationUI.getInstance().imageVirtualSpace;
		} else if (propertyContainer instanceof EditorFieldActor) {
			final EditorFieldActor actor = (EditorFieldActor) propertyContainer;
			final IJavaElement element = actor.getJavaElement();
			// An actor with a resolved Java element uses the JDT large-image label provider.
			// Otherwise it gets a static or instance method image, decorated with the actor's
			// error severity. Containers of any type not listed here get no image.
			if (element != null) {
				return LabelProvider.getJavaElementLabelProvider_LargeImages().getImage(element);
			}
			final ApplicationUI applicationUI = ApplicationUI.getInstance();
			return applicationUI.getDecoratedImage(actor.isStatic() ? applicationUI.imageJavaMethodStaticLarge : applicationUI.imageJavaMethodInstanceLarge, actor.getPropErrorSeverity());
		}
		return null;
	}

	@Override
	public int getCNCategory() {
		return category;
	}

	@Override
	public String getCNText(final int type) {
		// Field actors are labelled only by their kind. A virtual space takes the name of its
		// parent container and shows "???" when it has no parent. Every other container shows its
		// own name.
		if (propertyContainer instanceof EditorFieldActor) {
			final EditorFieldActor actor = (EditorFieldActor) propertyContainer;
			return actor.isStatic() ? "static" : "instance";
		}
		PropCnr name = propertyContainer;
		if (propertyContainer instanceof EditorVirtualSpace) {
			name = name.getParent();
			if (name == null) {
				return "???";
			}
		}
		return name.getPropName();
	}

	@Override
	public String getCNText(final int column, final int type) {
		// Handle first case separately
		if (propertyContainer instanceof EditorFieldActor) {
			final EditorFieldActor actor = (EditorFieldActor) propertyContainer;
			return column == 1 ? actor.getMethodName() : actor.getDescription();
		}

		String text = null;
		switch (column) {
			// Columns 0 and 5, and any unknown column, leave the text null.
			default:
			case 0:
			case 5:
				break;
			case 1:
				// Data Type column
				if (propertyContainer instanceof EditorVirtualSpace) {
					text = "VirtualSpace";
				} else if (propertyContainer instanceof EditorVSGroup) {
					text = "Group";
				} else if (propertyContainer instanceof EditorVSTable) {
					text = "Table";
				} else if (propertyContainer instanceof EditorVSAction) {
					text = "Action";
				} else if (propertyContainer instanceof EditorVSColumnHeader) {
					text = ((EditorVSColumnHeader) propertyContainer).getValueTypeString();
				} else if (propertyContainer instanceof EditorVSField) {
					text = ((EditorVSField) propertyContainer).getValueTypeString();
				} else {
					break;
				}
				// Atom.NULL defaults to true, so a field whose value type string is "String" and
				// which has no NULL setting shows "String, nullable". Unrecognised container types
				// break out before this step and stay null.
				if (propertyContainer.getBool(Atom.NULL, true)) {
					text += ", nullable";
				}
				break;
			case 2:
				// Describe state, attributes
				text = "";
				// The flags are joined with ", " in a fixed order. An enabled, visible component
				// gives "Enabled, Visible". A non-component, or a component with no flags set,
				// gives an empty string rather than null.
				if (propertyContainer instanceof IVSComponent) {
					final IVSComponent component = (IVSComponent) propertyContainer;
					if (component.isEnabled()) {
						text = "Enabled";
					}
					if (component.isReadOnly()) {
						if (!text.isEmpty()) {
							text += ", ";
						}
						text += "Read-only";
					}
					if (component.isVisible()) {
						if (!text.isEmpty()) {
							text += ", ";
						}
						text += "Visible";
					}
					if (component.isSelected()) {
						if (!text.isEmpty()) {
							text += ", ";
						}
						text += "Selected";
					}
				}
				break;
			case 3:
				// description
				// Text, description or caption (if defined)
				final PlainKStringProp p = propertyContainer.getProp(Atom.MSG, PlainKStringProp.class);
				// Null when the container holds no MSG prop of this class.
				if (p != null) {
					text = p.getString();
				}
				break;
			case 4:
				// Custom description
				text = propertyContainer.getString(Atom.DESCR);
				break;
		}
		return text;
	}

	@Override
	public String getCNDescriptionType() {
		// A virtual space returns at once without consulting the superclass. For the other types,
		// a non-null superclass type is put in front: a superclass type "X" and a field whose
		// direct parent is a row give "X Cell". With neither a known type nor a superclass type,
		// the result is null.
		String baseType = null;
		if (propertyContainer instanceof EditorVirtualSpace) {
			return "VirtualSpace";
		} else if (propertyContainer instanceof EditorVSField) {
			// "Cell" depends only on the direct parent being a row, while getCNImage asks the
			// field itself through isTableCell.
			baseType = propertyContainer.getParent() instanceof EditorVSRow ? "Cell" : "Field";
		} else if (propertyContainer instanceof EditorVSAction) {
			baseType = "Action";
		} else if (propertyContainer instanceof EditorVSGroup) {
			baseType = "Group";
		} else if (propertyContainer instanceof EditorVSTable) {
			baseType = "Table";
		} else if (propertyContainer instanceof EditorVSColumnHeader) {
			baseType = "Column";
		}

		final String base = super.getCNDescriptionType();
		if (base != null) {
			baseType = baseType == null ? base : base + " " + baseType;
		}
		return baseType;
	}

	@Override
	public IViewerComparator getCNComparator() {
		// Tables and actions return no comparator, where every other container uses the inherited
		// one.
		return propertyContainer instanceof EditorVSTable || propertyContainer instanceof EditorVSAction ? null : super.getCNComparator();
	}

	@Override
	public boolean hasCNToolTip(final ViewerCell cell) {
		// The disposed check comes first, so a disposed container of any type reports no tooltip,
		// even one the superclass would offer.
		if (propertyContainer.isDisposed()) {
			return false;
		}
		return (propertyContainer instanceof EditorVSAction) || (propertyContainer instanceof EditorVSField) || (propertyContainer instanceof EditorVSTable) || (propertyContainer instanceof EditorVSColumnHeader)
		        || (propertyContainer instanceof EditorVSGroup) || (propertyContainer instanceof EditorVirtualSpace)
		        || super.hasCNToolTip(cell);
	}

	@Override
	public Composite createCNToolTip(final Event event, final ViewerCell cell, final Composite parent) {
		// Uses the same disposed check and the same six types in the same order as hasCNToolTip,
		// so a true answer there leads to a matching builder here.
		if (propertyContainer.isDisposed()) {
			return null;
		}
		if (propertyContainer instanceof EditorVSAction) {
			return VSActionTooltip.create(parent, (EditorVSAction) propertyContainer);
		} else if (propertyContainer instanceof EditorVSField) {
			return VSFieldTooltip.create(parent, (EditorVSField) propertyContainer);
		} else if (propertyContainer instanceof EditorVSTable) {
			return VSTableTooltip.create(parent, (EditorVSTable) propertyContainer);
		} else if (propertyContainer instanceof EditorVSColumnHeader) {
			return VSColumnTooltip.create(parent, (EditorVSColumnHeader) propertyContainer);
		} else if (propertyContainer instanceof EditorVSGroup) {
			return VSGroupTooltip.create(parent, (EditorVSGroup) propertyContainer);
		} else if (propertyContainer instanceof EditorVirtualSpace) {
			return VirtualSpaceTooltip.create(parent, (EditorVirtualSpace) propertyContainer);
		}
		return super.createCNToolTip(event, cell, parent);
	}

	@Override
	public String canPerform(final int operation) {
		// A returned string is the refusal message and null allows the operation. Move is refused
		// with the same message for the virtual space, action actor settings and field actors.
		// Delete is refused only for the virtual space. Move and delete never reach the
		// superclass's check.
		switch (operation) {
			case OP_MOVE:
				if (propertyContainer instanceof EditorVirtualSpace
					|| propertyContainer instanceof IEditorActionActorSettings
					|| propertyContainer instanceof EditorFieldActor) {
					return "Cannot move the VirtualSpace container";
				}
				return null;
			case OP_DELETE:
				if (propertyContainer instanceof EditorVirtualSpace) {
					return "Cannot delete the VirtualSpace container";
				}
				return null;
			default:
				return super.canPerform(operation);
		}
	}

	/** Queues verification of all panels of the module once it has completed loading. */
	void queueVerifyPanels() {
		final ModuleModel moduleModel = getModel();
		// Calls made before the module has finished loading are dropped, not deferred, so
		// something must call again once loading completes.
		if (moduleModel == null || !moduleModel.hasCompletedLoading()) {
			return;
		}
		final UIPanelBase[] panels = moduleModel.getPanelModuleFolder().getContainer().getAllProps(UIPanelBase.class);
		for (final UIPanelBase panel : panels) {
			PropHelper.queueVerify(panel);
		}
	}

	@Override
	public boolean isCNVisible0(final GProp<?> childProp, final int type) {
		// No separate rows in tree
		if (childProp instanceof EditorVSRow || childProp instanceof EditorVSRows) {
			return false;
		} else if (childProp instanceof VSParticipantReference || super.isCNVisible0(childProp, type)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected String getCNText0(final GProp<?> childProp, final int type) {
		// Provide reference text for participant reference.
		if (childProp instanceof VSParticipantReference) {
			final VSParticipantReference prop = (VSParticipantReference) childProp;
			// Returns the raw reference text, so an unresolved reference still shows what it
			// points at.
			return prop.getReference();
		}
		return super.getCNText0(childProp, type);
	}

	@Override
	protected String getCNText0(final GProp<?> childProp, final int column, final int type) {
		// The resolved target supplies its type for column 1 and its description for every other
		// column. Unlike the other overrides, children that are not participant references get
		// null here rather than the superclass's text.
		if (childProp instanceof VSParticipantReference) {
			final IVSParticipant object = ((VSParticipantReference) childProp).getTargetReference();
			if (object == null) {
				// Unresolved reference. Error message is shown as error foreground.
				return null;
			} else if (column == 1) {
				return object.getParticipantType();
			} else {
				return object.getParticipantDescription();
			}
		}
		return null;
	}

	@Override
	protected Color getCNForeground0(final GProp<?> childProp, final int column, final int type) {
		if (childProp instanceof VSParticipantReference) {
			final IVSParticipant object = ((VSParticipantReference) childProp).getTargetReference();
			// Use error foreground if object is not accessible.
			return object == null || object.getVirtualSpace() != ((VSParticipantReference) childProp).getVirtualSpace()
					? ApplicationUI.getInstance().errorForeground
					: null;
		}
		return super.getCNForeground0(childProp, column, type);
	}

	@Override
	protected Color getCNBackground0(final GProp<?> childProp, final int column, final int type) {
		if (childProp instanceof VSParticipantReference) {
			final IVSParticipant object = ((VSParticipantReference) childProp).getTargetReference();
			// Use error background if object is not accessible.
			return object == null || object.getVirtualSpace() != ((VSParticipantReference) childProp).getVirtualSpace()
					? ApplicationUI.getInstance().errorBackground
					: null;
		}
		return super.getCNBackground0(childProp, column, type);
	}

	@Override
	public PasteFeedback paste(final boolean execute, final int transferIndex, final GProp<?>[] props, final int ops, final String name, final IPropUndoRedo undoRedoParent) {
		// If drop position is set on a table, then columns are dropped.
		if (ops == OP_COPY && transferIndex == 0 && propertyContainer instanceof EditorVSTable) {
			final EditorVSTable table = (EditorVSTable) propertyContainer;
			return table.pasteColumns(execute, table.getColumnCount(), props, name, undoRedoParent) ? PasteFeedback.OK_PASTE_IN_TARGET : PasteFeedback.ERR_INVALID_OPERATION;
		}

		// Any operation other than OP_COPY, or a container that is not a column header, goes to
		// the generic paste. A column header with OP_COPY and transferIndex 0 has no meaning here
		// and ends in the error result.
		if (ops != OP_COPY || !(propertyContainer instanceof EditorVSColumnHeader)) {
			return super.paste(execute, transferIndex, props, ops, name, undoRedoParent);
		}
		// The sign of transferIndex picks the side: for a header at column 2, a positive index
		// inserts at 3 and reports after the target, while a negative one inserts at 2 and reports
		// before. A header whose index is negative, or a failed insertion, falls through to the
		// error result.
		if (transferIndex != 0) {
			// Pasting of columns before or after referenced by this column header.
			final EditorVSColumnHeader header = (EditorVSColumnHeader) propertyContainer;
			final EditorVSTable table = header.getTable();
			final int ix = header.getColumnIndex();
			if (ix >= 0) {
				final int newIndex = transferIndex > 0 ? ix + 1 : ix;
				if (table.pasteColumns(execute, newIndex, props, name, undoRedoParent)) {
					return transferIndex > 0 ? PasteFeedback.OK_PASTE_AFTER_TARGET_IN_PARENT : PasteFeedback.OK_PASTE_BEFORE_TARGET_IN_PARENT;
				}
			}
		}
		return PasteFeedback.ERR_INVALID_OPERATION;
	}

}
