/*
 * Defines the editor-panel contract, which adds Java class links to the method and UI-builder
 * links a container already supports, and supplies defaults for class reference lookup, renaming
 * and method-link annotation types. Link checks report OK at once for a class or method link and
 * otherwise fall back to the UI-builder status, while link operations from all three kinds are
 * gathered into one list.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.java.IJavaClassLinkEnabler;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.vs.link.IVSParticipantLinkEnabler;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Interface for all editor panels.
 * 
 */
public interface IEUIPanel extends IJavaClassLinkEnabler, IEUIContainer, IPropUndoContext, IVSParticipantLinkEnabler {

	/**
	 * Annotation types applicable for UI method link.
	 * 
	 * @see #getMethodReferenceAnnotationTypes()
	 */
	public static final AnnotationType[] PANEL_METHOD_LINK_ANNOTATIONS = new AnnotationType[] {
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus, AnnotationType.OnUITextChange};
	
	public EPanelData createLayout();
	
	@Override
	public EditorClassReference getClassReference(String prop, boolean create);
	
	/**
	 * The prop argument is not read: the lookup always uses the CLASS atom, and a reference
	 * created when create is true is only returned, carrying the required annotation, without
	 * being added to the panel here.
	 */
	public default EditorClassReference getClassReferenceImpl(String prop, boolean create) {
		EditorClassReference classRef = getProp(Atom.CLASS, EditorClassReference.class);
		if(classRef == null && create) {
			classRef = new EditorClassReference(Atom.CLASS);
			classRef.setRequiredClassAnnotation(getClassReferenceRequiredAnnotation(Atom.CLASS.getAtomName()));
		}
		return classRef;
	}
	
	@Override
	public default boolean canRenameProperty() {
		return false;
	}

	@Override
	public default AnnotationType[] getMethodReferenceAnnotationTypes() {
		return PANEL_METHOD_LINK_ANNOTATIONS;
	}
	
	@Override
	public default IStatus isLinkCapable(LinkData data) {
		// The || is evaluated before the ternary, so either a class or a method link yields OK;
		// only when both fail is the UI-builder status returned.
		return isClassLinkCapable(data) || isMethodLinkCapable(data) ? Status.OK_STATUS : isUIBuilderFromVSLinkCapable(data);
	}

	@Override
	public default Collection<ILinkOperation> getLinkOperations(LinkData data) {
		Collection<ILinkOperation> result = new ArrayList<>();
		// Operations are appended in class, method, UI-builder order into the same list, so
		// callers see them in that order.
		addClassLinkOperations(data, result);
		addMethodLinkOperations(data, result);
		addUIBuilderFromVSLinkOperations(data, result);
		return result;
	}
}
