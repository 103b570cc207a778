/*
 * Records a change to a KStringProp's user-validated flag as one undoable step of a
 * ComplexOperation. The constructor applies the new state at once and remembers the old one. undo
 * and redo then find the prop again by its atom in the participant's container and set the stored
 * state.
 */
package com.zaltenex.text.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.ContainerParticipant;
import com.zaltenex.editor.complex.IComplexSubOperation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * A sub-operation for a {@link ComplexOperation} that changes the user-validated state of a {@link KStringProp}.
 *
 */
public class ValidateKStringPropSubOperation implements IComplexSubOperation {

    private final ContainerParticipant participant;

    private final Atom atom;

    private final boolean oldUserValidated;

    private final boolean newUserValidated;

    /**
     * Reads the old flag before setting the new one, so undo returns to the state seen at
     * construction. The prop itself is not stored, only its atom.
     */
    public ValidateKStringPropSubOperation(ContainerParticipant participant, KStringProp prop, boolean newUserValidated) {
        this.participant = participant;
        atom = prop.getPropAtom();
        oldUserValidated = prop.isUserValidated();
        this.newUserValidated = newUserValidated;

        prop.setUserValidated(newUserValidated);
    }

    /* (non-Javadoc)
     * @see IComplexSubOperation#undo(com.zaltenex.editor.complex.ComplexOperation)
     */
    @Override
    public void undo(ComplexOperation operation) throws PropException {
        // The prop is found by atom rather than held, so the step acts on whatever instance the
        // container has now. If no prop matches, a PropException is thrown and no flag is changed.
        PropCnr propCnr = participant.getPropCnr();
        KStringProp element = propCnr.getProp(atom, KStringProp.class);
        if (element == null) {
            throw new PropException((GProp<?>) propCnr, "Cannot find property " + atom);
        }
        element.setUserValidated(oldUserValidated);
    }

    /* (non-Javadoc)
     * @see IComplexSubOperation#redo(com.zaltenex.editor.complex.ComplexOperation)
     */
    @Override
    public void redo(ComplexOperation operation) throws PropException {
        PropCnr propCnr = participant.getPropCnr();
        KStringProp element = propCnr.getProp(atom, KStringProp.class);
        if (element == null) {
            throw new PropException((GProp<?>) propCnr, "Cannot find property " + atom);
        }
        element.setUserValidated(newUserValidated);
    }

    @Override
    public String toString() {
        return "ValidateKStringPropSubOperation: container = " + participant + ", atom = " + atom + ", oldState = "
                + oldUserValidated + ", newState = " + newUserValidated;
    }

}
