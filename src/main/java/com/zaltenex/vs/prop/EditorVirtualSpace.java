/*
 * Editor-side root of a virtual space: each instance has its own designer and its own Eclipse undo
 * context, and the class fixes which child types and extends targets it allows. Java linking
 * reports OK when a class link or a method link applies and gathers the operations of both kinds
 * into one list. UI creation is delegated to direct children that implement IUICreationFromVS.
 * createVSComponents runs each component creation into one shared ComplexOperation.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.java.IJavaClassLinkEnabler;
import com.zaltenex.link.java.IJavaMethodLinkEnabler;
import com.zaltenex.link.vs.IUICreationFromVS;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.MementoPropCnr;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.vs.wizards.VSComponentCreation;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSParticipantsHolder;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ViewerFilter;

public class EditorVirtualSpace extends VirtualSpace implements IShowJavaSource, IJavaClassLinkEnabler, IJavaMethodLinkEnabler, IUICreationFromVS, IPropUndoContext, IExtendsSelection {
	
	/**
	 * Shared instance built with the no-argument constructor.
	 */
	public static final EditorVirtualSpace NONE = new EditorVirtualSpace();
	
	public EditorVirtualSpace() {
		designer = new VirtualSpaceDesignerProp(this);
	}
	
	public EditorVirtualSpace(Atom atom) {
		super(atom);
		designer = new VirtualSpaceDesignerProp(this);
	}
	
	private VirtualSpaceDesignerProp designer;
	/**
	 * Operations tagged with this context form this space's own undo history, apart from other
	 * spaces.
	 */
	private UndoContext undoContext = new UndoContext();
	
	@Override
	public EditorVirtualSpace getVirtualSpace() {
		return this;
	}
	
	protected VSParticipantsHolder createVSParticipantsHolder() {
		return new EditorVSParticipantsHolder(Atom.PARTICIPANTS);
	}
	
	@Override
	public EditorClassReference getClassReference() {
		return (EditorClassReference) super.getClassReference();
	}
	
	@Override
	public EditorClassReference getClassReference(String propName, boolean create) {
		// When no reference exists and create is set, a new CLASS reference is returned with the
		// required annotation for that name; it is not added as a child here.
		EditorClassReference result = getClassReference();
		if ((result == null) && create) {
			result = new EditorClassReference(Atom.CLASS);
			result.setRequiredClassAnnotation(getClassReferenceRequiredAnnotation(Atom.CLASS.getAtomName()));
		}
		return result;
	}
	
	@Override
	public VirtualSpaceDesignerProp getDesigner() {
		return designer;
	}
	
	@Override
	public IUndoContext getUndoContext() {
		return undoContext;
	}

	@Override
	public EditorVirtualSpace clone() {
		EditorVirtualSpace copy = (EditorVirtualSpace) super.clone();
		// The clone needs a designer and an undo context of its own rather than the source's.
		copy.designer = new VirtualSpaceDesignerProp(copy);
		// A fresh undo context keeps the copy's undo history apart from the source's.
		copy.undoContext = new UndoContext();
		return copy;
	}
	
	/**
	 * Allowed children are fields, actions, tables and groups.
	 */
	private static final Class<?>[] possibleChildClasses = new Class[] { EditorVSField.class, EditorVSAction.class, EditorVSTable.class, EditorVSGroup.class };
	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildClasses;
	}
	
	public MementoPropCnr getPersistentMemento(boolean createIfMissing) {
		// A disposed space returns null even when createIfMissing is set.
		if (isDisposed()) { return null; }
		// The memento is a child named "memento", created and added on the first request that asks
		// for it.
		MementoPropCnr result = getProp("memento", MementoPropCnr.class);
		if (createIfMissing && (result == null)) {
			result = new MementoPropCnr(Atom.get("memento"));
			addProp2(result);
		}
		return result;
	}
	
	/**
	 * The same two classes are offered as extends targets and used by the selection dialog's
	 * filter.
	 */
	private static final Class<?>[] extendsClasses = new Class<?>[] { EditorVirtualSpace.class, EditorVSGroup.class };
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}
	
	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends VirtualSpace or VirtualSpace Folder";
	}
	
	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}
	
	/**
	 * The five VS event annotations that method references may carry.
	 */
	private static final AnnotationType[] methodAnnotationTypes = new AnnotationType[] { AnnotationType.OnVSCreate,
																						 AnnotationType.OnVSDestroy,
																						 AnnotationType.OnVSFocus,
																						 AnnotationType.OnVSChange,
																						 AnnotationType.OnVSState };
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodAnnotationTypes;
	}
	@Override
	public String getRelativeMethodAnnotationReference() {
		return "";
	}
	@Override
	public IJavaClassLinkEnabler getJavaClassLinkEnabler() {
		return this;
	}
	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		// OK when either a class link or a method link applies; otherwise
		// STATUS_LINK_NOT_SUPPORTED.
		if (isClassLinkCapable(linkData) || isMethodLinkCapable(linkData)) {
			return Status.OK_STATUS;
		}
		return STATUS_LINK_NOT_SUPPORTED;
	}
	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		Collection<ILinkOperation> result = new ArrayList<ILinkOperation>();
		addClassLinkOperations(linkData, result);
		addMethodLinkOperations(linkData, result);
		return result;
	}
	@Override
	public boolean canCreateUI(LinkData linkData) {
		// Only direct children are checked, and the first one that can create UI ends the search
		// with true.
		for (GProp<?> prop : getProps()) {
			if ((prop instanceof IUICreationFromVS) && ((IUICreationFromVS) prop).canCreateUI(linkData)) { return true; }
		}
		return false;
	}
	@Override
	public void addCreateUILinkOperations(LinkData linkData, Collection<ILinkOperation> operations) {
		// Every direct child that supports UI creation adds its own operations to the shared
		// collection.
		for (GProp<?> prop : getProps()) {
			if (prop instanceof IUICreationFromVS) {
				((IUICreationFromVS) prop).addCreateUILinkOperations(linkData, operations);
			}
		}
	}
	
	/**
	 * Each creation first adds its component to the operation, then assigns its reference, in list
	 * order; the result is null in every case.
	 */
	public String createVSComponents(List<VSComponentCreation<?>> aCreate, ComplexOperation operation) {
		for (VSComponentCreation<?> vsCreate : aCreate) {
			vsCreate.createVSComponent(operation);
			vsCreate.assignReference();
		}
		return null;
	}
	
}
