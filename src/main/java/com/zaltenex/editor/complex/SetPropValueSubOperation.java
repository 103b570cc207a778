/*
 * Records a change to a property's value. The constructor saves the atom and the old value and
 * sets the new value immediately. Undo and redo both go through applyValue, which finds the
 * property by atom in the participant's current container and sets the stored old or new value.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

class SetPropValueSubOperation implements IComplexSubOperation {

	private final ContainerParticipant container;
	private final Atom propAtom;
	private final Object newValue;
	private final Object oldValue;
	
	

	SetPropValueSubOperation(ContainerParticipant container,GProp<?> prop,Object newValue) throws PropException {
		this.container = container;
		this.propAtom = prop.getPropAtom();
		this.oldValue = prop.getPropValue();
		this.newValue = newValue;

		((GProp) prop).setPropValue(newValue);
	}
	
	
	
	private void applyValue(Object value) throws PropException {
		PropCnr parent = container.getPropCnr();
		GProp<?> prop = parent.getProp(this.propAtom);
		if (prop == null) {
			throw new PropException(parent,"Property "+propAtom.getAtomName()+" not found in "+container.getPath());
		}
		else {
			// Arrays and GProp values are cloned before being set, so the stored instance itself
			// is never handed to the property.
			if (value instanceof Object[] array) value = array.clone();
			else if (value instanceof GProp<?> pProp) { 
				try {
					value = pProp.clone();
				} catch (CloneNotSupportedException e) {
					throw new PropException(parent,"Clone failed of property "+value+" in "+container.getPath());
				} 
			}
			((GProp) prop).setPropValue(value);
		}
	}



	@Override
	public void undo(ComplexOperation complexOperation) throws PropException {
		applyValue(this.oldValue);
	}



	@Override
	public void redo(ComplexOperation complexOperation) throws PropException {
		applyValue(this.newValue);
	}



	@Override
	public String toString() {
		return "SetPropValueSubOperation: container = "+container+", property = "+propAtom.getAtomName()+", newValue = "+this.newValue+", oldValue = "+this.oldValue;
	}


}
