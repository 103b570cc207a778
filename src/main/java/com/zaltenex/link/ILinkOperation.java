package com.zaltenex.link;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This interface is implemented by generic classes that need to be implemented by the {@link ILinkCapable} objects which can return a
 * {@link java.util.Collection} of this interface, only by implementing this interface they can take part in
 * Paste/Drop/Generic link operations.
 *
 */
public interface ILinkOperation {

	/**
	 * This method should return true when this operation should be shown in the top section of the wizard as
	 * precondition to perform proper/valid operations.
	 */
	default boolean isPrecondition() {
		// By default every operation is listed as a precondition.
		return true;
	}

	/**
	 * When the operation can be performed then when this method return <code>true</code> it should be also selected in the Link wizard page.
	 *
	 * @return true when this operations needs to be selected in the Link wizard page.
	 */
	default boolean isSelected() {
		// By default every operation is preselected in the wizard.
		return true;
	}

	/**
	 * This method is called by the wizard to get a {@link ItemNavigatorPresentation} as visual information of this operation.
	 *
	 * @param fromNode The Source <code>ItemNavigatorPresentation</code> that is used to associate the newly create
	 *        operation node with. The data type of <code>fromNode</code> is an implementation of {@link LinkData}.
	 * @return a {@link ItemNavigatorPresentation} instance that has a {@link com.galvedor.prop.GProp} data object set that is
	 *         instance of this interface.
	 */
	public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation fromNode);

	/**
	 * When this link operation can be performed directly (without further user interaction through a wizard) then this method must return {@link Status#OK_STATUS}.
	 * When this method return anything than {@link Status#OK_STATUS} then the wizard must be prompted to do additional user work.
	 *
	 * @return {@link Status#OK_STATUS} when the operation can be performed, when else call differs from {@link Status#OK_STATUS} then further user interaction
	 *         must be needed before all dependent operations can be performed.
	 */
	public IStatus isOperationEnabled();

	/**
	 * This method should return if the operation can be performed given already validated operations.
	 *
	 * @param operations is the actual List of <code>ILinkOperation</code>s that are already validated and queued to be performed.
	 *        Note that the implementation of this interface (ILinkOperation) may depend on the result of another <code>ILinkOperation</code>.
	 * @return {@link Status#OK_STATUS} when the operation can be performed and added to the <code>operations</code> queue, {@link Status#CANCEL_STATUS}
	 *         when the operation should be skipped or otherwise the {@link Status} that the related {@link ILinkWizardPage} must show when this operation is only
	 *         selected and the page is shown by the wizard.
	 */
	public default IStatus isOperationEnabled(final List<ILinkOperation> operations) {
		// By default the already queued operations are ignored and the single-argument check
		// decides.
		return isOperationEnabled();
	}

	/**
	 * This method enables the operation to have dependent operations that are performed before and thus are dependencies for this <code>ILinkOperation</code>.<br>
	 * A dependent operation is also a {@link ILinkOperation} and also this dependent can have dependencies, thus also this method is called until all dependency
	 * branches are visited.
	 *
	 * @return A ordered List of <code>ILinkOperation</code>s that needs to be validated.
	 */
	public default List<ILinkOperation> getDependentOperations() {
		// LinkWizard recurses through these depth first and adds dependency pages before this
		// operation's own pages, so a cycle here would recurse without end.
		return Collections.emptyList();
	}

	/**
	 * The {@link LinkWizard} checks this method when the link wizard is created to see if wizard dialog with pages is needed
	 * to perform the operation. If this method return <code>false</code> then a wizard can be skipped when possible because this
	 * operation can be performed without further user interaction. If <code>true</code> is returned here the operation requires
	 * additional user interaction through a wizard dialog/page because it it is a designer supported Feature.
	 *
	 * @return false by default.
	 */
	public default boolean isWizardDialogRequired() {
		// The dependency list returned here needs no wizard by default.
		return false;
	}

	/**
	 * @param operations is the actual List of <code>ILinkOperation</code>s that are already validated and queued to be performed.
	 * @return The status of this operation.
	 */
	public default IStatus validateOperations(final List<ILinkOperation> operations) {
		// By default the queued operations are accepted.
		return Status.OK_STATUS;
	}

	/**
	 * The wizard calls this method before this link operation can be performed.
	 * This method is most likely used to create an {@link ILinkWizardPage} and add this
	 * with
	 * {@link LinkWizard#addLinkPage(ILinkWizardPage)} with flow control and
	 * dependencies to other pages.
	 *
	 * @param linkWizard where to add an {@link ILinkWizardPage} and/or {@link ILinkWizardInfo} to.
	 */
	public default void addPages(final LinkWizard linkWizard) {
	}

	/**
	 * This method executes the operation. This method can be called before the associated wizard page is finished and thus
	 * implementors should only perform operations that do not depend on user interaction.
	 *
	 * @param operation The associated ComplexOperation that all operations are part of, this must be use to verify this
	 *        <code>ILinkOperation</code> can be added or not.
	 * @return any {@link IStatus} type as UI feedback that also depends on the validation status of the associated {@link ILinkWizardPage}. When called after the
	 *         operation page is shown then the severity <code>IStatus.OK</code> should be returned by default as the feedback should be provided on the associated
	 *         wizard page instead.
	 */
	public IStatus executeOperation(ComplexOperation operation) throws CoreException;

	/**
	 * @return <code>true</code> if this <code>Object</code> equals with <code>operation</code>.
	 */
	public boolean equalsOp(final ILinkOperation operation);

}
