/*
 * Links a Java method to an event of an enabler by storing the method name in an
 * EditorMethodReference property and by annotating the method. The annotation types offered by the
 * enabler are the candidate events: with a single one it is preselected, otherwise MethodLinkPage
 * sets selectedAnnotationType. getDependentOperations lists what must happen first, namely a class
 * link for the declaring type and an annotation precondition, and it rebuilds that list when the
 * selection changes. isOperationEnabled refuses a method from a class other than the one already
 * linked. executeOperation expects a selected type and strips the annotation from a previously
 * linked method before updating or adding the property.
 */
package com.zaltenex.link.java;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.java.refactor.RefactorHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkWizard;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;

class MethodLinkOperation implements ILinkOperation {

	final IJavaMethodLinkEnabler enabler;
	final IMethod method;
	final String methodName;
	final AnnotationType[] annotationTypes;
	AnnotationType selectedAnnotationType;
	/**
	 * Cached result of getDependentOperations, valid only for the selection recorded in
	 * lastSelectedAnnotationType.
	 */
	private ArrayList<ILinkOperation> dependentOperations;
	private AnnotationType lastSelectedAnnotationType;

	MethodLinkOperation(
			final IMethod method,
			final IJavaMethodLinkEnabler enabler) {

		this.method = method;
		this.enabler = enabler;
		this.methodName = method.getElementName();
		this.annotationTypes = enabler.getMethodReferenceAnnotationTypes();

		if (this.annotationTypes.length == 1) {
			this.selectedAnnotationType = this.annotationTypes[0];
		}

	}

	@Override
	public List<ILinkOperation> getDependentOperations() {

		// The cache is dropped when the selection changed since the last call, and whenever
		// nothing is selected. For example, null then A rebuilds, A then A reuses the list, and A
		// then B rebuilds.
		if (this.lastSelectedAnnotationType != this.selectedAnnotationType
				|| this.selectedAnnotationType == null) {

			this.lastSelectedAnnotationType = this.selectedAnnotationType;
			this.dependentOperations = null;

		}

		if (this.dependentOperations == null) {

			this.dependentOperations = new ArrayList<>();

			final IType type = this.method.getDeclaringType();
			final String fqn = type.getFullyQualifiedName();

			// The class link comes first, unless the class is already linked
			final IJavaClassLinkEnabler clEnabler = this.enabler.getJavaClassLinkEnabler();
			final EditorClassReference prop = clEnabler.getClassReference(
					null,
					false);

			// A class link is required when no class reference exists or when it names a class
			// other than the method's declaring type.
			if (prop == null
					|| !fqn.equals(prop.getString())) {

				this.dependentOperations.add(new ClassLinkOperation(
						type,
						clEnabler)
						);

			}

			if (this.selectedAnnotationType != null) {

				final String listenerName = this.enabler.getRelativeMethodAnnotationReference();

				// The annotation precondition is added only if the method lacks the selected
				// annotation with a name attribute equal to the enabler's relative reference.
				if (!JavaHelper.hasAnnotation(
						this.method,
						this.selectedAnnotationType.fqn,
						"name",
						listenerName)) {

					this.dependentOperations.add(new AddAnnotationPrecondition(
							this.method,
							this.selectedAnnotationType.fqn,
							"name",
							listenerName,
							true));

				}

			}

		}

		return this.dependentOperations;

	}

	@Override
	public ItemNavigatorPresentation createOperationNode(
			final ItemNavigatorPresentation parent) {

		// The wording is singular or plural according to the number of annotation types, so two
		// types A and B give "Link method run to events A, B".
		String prompt = "Link method "
				+ this.methodName
				+ (this.annotationTypes.length > 1 ? " to events " : " to event ");

		{
			boolean isSeparator = false;
			for (final AnnotationType atp : this.annotationTypes) {

				if (isSeparator) {
					prompt += ", ";
				}
				isSeparator = true;

				prompt += atp.name();

			}
		}

		return new ItemNavigatorPresentation(
				prompt,
				ApplicationUI.getInstance().imageJavaMethodInstance,
				parent);

	}

	@Override
	public boolean isWizardDialogRequired() {

		if (this.selectedAnnotationType == null) {
			return true;
		}

		return false;

	}

	@Override
	public IStatus isOperationEnabled() {

		final EditorClassReference prop = this.enabler.getJavaClassLinkEnabler().getClassReference(
				null,
				false);

		if (prop != null) {

			final String existingString = prop.getString();

			// A missing or empty class reference allows linking. Only a non-empty reference naming
			// another class blocks it with an error status.
			if (existingString != null && !existingString.isEmpty()
					&& !existingString.equals(
							this.method.getDeclaringType().getFullyQualifiedName())) {

				return Activator.createErrorStatus(
						"Class "
						+ existingString
						+ " is linked, cannot link method in "
						+ this.method.getDeclaringType().getFullyQualifiedName());

			}

		}

		if (this.selectedAnnotationType != null) {

			final EditorMethodReference idProp = this.enabler.getProp(
					this.selectedAnnotationType.getEventAtom(),
					EditorMethodReference.class);

			// Already linked means the property names this method and the method carries the
			// matching annotation. If either condition alone holds, the operation stays enabled.
			if (idProp != null
					&& this.methodName.equals(idProp.getString())) {

				if (JavaHelper.hasAnnotation(
						this.method,
						this.selectedAnnotationType.fqn,
						"name",
						this.enabler.getRelativeMethodAnnotationReference())) {

					return Activator.createInfoStatus(
							"Method is already linked");

				}

			}

		}

		return Status.OK_STATUS;

	}

	@Override
	public void addPages(final LinkWizard wizardDialog) {

		if (this.selectedAnnotationType == null) {
			wizardDialog.addLinkPage(new MethodLinkPage(this));
		}

	}

	@Override
	public IStatus executeOperation(final ComplexOperation complexOp) throws CoreException {

		final Atom idAtom = this.selectedAnnotationType.getEventAtom();

		final EditorMethodReference prop = this.enabler.getProp(
				"$" + this.selectedAnnotationType.name(),
				EditorMethodReference.class);

		if (prop != null) {

			// The method linked so far gives up its annotation naming this reference.
			final IMethod linked = JavaHelper.getAnnotatedMethod(this.method.getDeclaringType(), prop.getString(), this.selectedAnnotationType.fqn);
			// The lookup is given this method's declaring type, the previously stored name and the
			// annotation; when it returns null, no annotation is removed.
			if (linked != null && JavaHelper.hasAnnotation(linked, this.selectedAnnotationType.fqn, "name", this.enabler.getRelativeMethodAnnotationReference())) {
				RefactorHelper.removeAnnotation(linked, this.selectedAnnotationType.fqn);
			}
			complexOp.setPropValue(prop, this.methodName);

			return Activator.createInfoStatus(
					"Updated "
					+ this.enabler.getReferencePropName()
					+ " "
					+ idAtom.getAtomName()
					+ " method "
					+ this.selectedAnnotationType.name());

		}

		// With no existing property, a new reference is created for the event atom, requiring the
		// selected annotation on the target method.
		final EditorMethodReference newProp = new EditorMethodReference(
				idAtom,
				this.methodName);

		newProp.setRequiredAnnotation(this.selectedAnnotationType.fqn);
		complexOp.addProp((PropCnr) this.enabler, newProp);

		return Activator.createInfoStatus(
				"Added "
				+ this.enabler.getReferencePropName()
				+ " "
				+ idAtom.getAtomName()
				+ " method "
				+ this.selectedAnnotationType.name());
	}

	@Override
	public boolean equalsOp(final ILinkOperation other) {
		if (other instanceof MethodLinkOperation) {
			final MethodLinkOperation op = (MethodLinkOperation) other;
			// Enabler and method are compared by identity, while the selected type and the
			// annotation type array are compared with equals.
			if (this.enabler != op.enabler) {
				return false;
			}
			if (this.method != op.method) {
				return false;
			}
			if (this.selectedAnnotationType != null) {
				if (!this.selectedAnnotationType.equals(op.selectedAnnotationType)) {
					return false;
				}
			} else if (op.selectedAnnotationType != null) {
				return false;
			}
			if (!Arrays.equals(this.annotationTypes, op.annotationTypes)) {
				return false;
			}
			return true;
		}
		return false;
	}

}
