/*
 * Links a Java type to one of an enabler's interface definitions by writing the type's fully
 * qualified name into an EditorClassReference property. When the enabler offers exactly one
 * definition, it is chosen up front. Otherwise isWizardDialogRequired reports true and addPages
 * contributes an InterfaceLinkPage, whose radio buttons set selectedDefinition. isOperationEnabled
 * and executeOperation both look up the existing property by the selected definition's atom, so
 * executeOperation expects a definition to have been chosen first.
 */
package com.zaltenex.link.java;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkWizard;
import com.zaltenex.link.java.IJavaInterfaceLinkEnabler.InterfaceDefinition;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.galvedor.prop.PropCnr;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.viewers.StyledString;

// $codepro.audit.disable declareField

class InterfaceLinkOperation implements ILinkOperation {

	/**
	 * The enabler object stored as PropCnr, the type that getProp lookups and complexOp.addProp
	 * work with.
	 */
	private final PropCnr enabler;
	final IType type;
	final IJavaInterfaceLinkEnabler.InterfaceDefinition[] interfaceDefinitions;
	final String className;
	InterfaceDefinition selectedDefinition;

	InterfaceLinkOperation(
			final IType type,
			final IJavaInterfaceLinkEnabler enabler) {

		this.type = type;
		this.enabler = (PropCnr) enabler;
		this.interfaceDefinitions = enabler.getInterfaceDefinitions();
		this.className = type.getFullyQualifiedName();

		// With one definition there is nothing to choose, so the wizard page is skipped. With zero
		// or several, the selection stays null until the page sets it.
		if (this.interfaceDefinitions.length == 1) {
			this.selectedDefinition = this.interfaceDefinitions[0];
		}

		assert ( this.enabler instanceof IJavaInterfaceLinkEnabler );

	}

	@Override
	public ItemNavigatorPresentation createOperationNode(
			final ItemNavigatorPresentation parent) {

		final StyledString txt = new StyledString(
				"Link class ").append(this.className,
						StyledString.COUNTER_STYLER).append(" to ");

		{
			// Joins the prompts with ", ", so prompts A, B and C give "Link class x.Y to A, B, C"
			// with no leading or trailing separator.
			boolean isSeparator = false;
			for (final InterfaceDefinition definition : this.interfaceDefinitions) {
				if (isSeparator) {
					txt.append(", ");
				}
				isSeparator = true;
				txt.append(definition.prompt, StyledString.QUALIFIER_STYLER);
			}
		}

		return new ItemNavigatorPresentation(txt,
				ApplicationUI.getInstance().imageClass, parent);

	}

	@Override
	public boolean isWizardDialogRequired() {

		if (this.selectedDefinition == null) {
			return true;
		}
		return false;
	}

	@Override
	public IStatus isOperationEnabled() {

		// Without a selection there is no atom to look up yet, so the operation counts as enabled.
		if (this.selectedDefinition != null) {

			final EditorClassReference prop = this.enabler.getProp(
					this.selectedDefinition.atom,
					EditorClassReference.class);

			if (prop != null) {

				final String existingString = prop.getString();

				// Only an exact match with this class reports "already linked". A reference naming
				// another class still yields OK, and executing then overwrites it.
				if (existingString != null && this.className.equals(
						existingString)) {

					return Activator.createInfoStatus(
							"Class is already linked");

				}

			}

		}

		return Status.OK_STATUS;

	}

	@Override
	public void addPages(final LinkWizard wizardDialog) {

		if (this.selectedDefinition == null) {
			wizardDialog.addLinkPage(new InterfaceLinkPage(this));
		}

	}

	@Override
	public IStatus executeOperation(final ComplexOperation complexOp) {

		final EditorClassReference prop = this.enabler.getProp(
				this.selectedDefinition.atom,
				EditorClassReference.class);

		// An existing property is updated in place. Only when none exists is a new one created,
		// carrying the interface the linked class is required to implement.
		if (prop != null) {

			complexOp.setPropValue(prop, this.className);

			return Activator.createInfoStatus(
					"Updated "
					+ this.enabler.getReferencePropName()
					+ " "
					+ this.selectedDefinition.prompt
					+ " class to "
					+ this.className);

		}

		final EditorClassReference newProp = new EditorClassReference(
				this.selectedDefinition.atom,
				this.className);

		newProp.setRequiredInterface(
				this.selectedDefinition.implementedInterface);

		complexOp.addProp(this.enabler, newProp);

		return Activator.createInfoStatus(
				"Added "
				+ this.enabler.getReferencePropName()
				+ " "
				+ this.selectedDefinition.prompt
				+ " class to "
				+ this.className);

	}

	@Override
	public boolean equalsOp(final ILinkOperation other) {
		if (other instanceof InterfaceLinkOperation) {
			final InterfaceLinkOperation op = (InterfaceLinkOperation) other;
			// Enabler and type are compared by identity, while the selection and the definition
			// array are compared element by element with equals. Two operations built for the same
			// type and enabler with the same choice are therefore equal.
			if (this.enabler != op.enabler) {
				return false;
			}
			if (this.type != op.type) {
				return false;
			}
			if (this.selectedDefinition != null) {
				if (!this.selectedDefinition.equals(op.selectedDefinition)) {
					return false;
				}
			} else if (op.selectedDefinition != null) {
				return false;
			}
			if (!Arrays.equals(this.interfaceDefinitions,
					op.interfaceDefinitions)) {
				return false;
			}
			return true;
		}
		return false;
	}

}
