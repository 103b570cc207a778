/*
 * Copies selected plain properties from a source container into this one, either as one undoable
 * complex operation or as a dry run. Entries from getTransferProps select properties by Atom or by
 * name. A matching source property is either added as a clone or has its value copied onto the
 * existing property.
 */
package com.zaltenex.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Shell;

public interface ITransferContainerProps extends IPropCnr {

	public Object[] getTransferProps();
		
	public String getCNDescriptionType();
	
	public default boolean canPasteFrom(PropCnr pMasterPropContainer) {
		return DesignerProp.getTransferDefaultPasteAllowed();
	}

	public default boolean canPasteTo(PropCnr pMasterPropContainer) {
		return DesignerProp.getTransferDefaultPasteAllowed();
	}

	public default boolean transferContainerProps(boolean pCommit, PropCnr pResolveAgainst, IPropUndoRedo pUndoRedo) {
		Object[] transferProps = getTransferProps();
		// An empty selection means false in both modes.
		if ((transferProps == null) || (transferProps.length == 0)) return false;
		ComplexOperation complexOperation = pCommit ? 
			new ComplexOperation("Paste " + getCNDescriptionType() + " properties", null, pUndoRedo) : null;
		try {
			// Container properties and extended properties of the source are never transferred.
			LOOP: for(GProp p : pResolveAgainst.getProps())
	           if (!(p instanceof PropCnr) && !p.isPropExtended()) {
	              Atom atom2 = p.getPropAtom();
	              String name2 = atom2.getAtomName();
	              boolean found = false;
	              for(Object value : transferProps) {
	            	 if (value instanceof String) {
	            		// These names are skipped only for String entries; an Atom entry can still
	            		// match them.
	            		if (name2.startsWith("*") || name2.startsWith("%") || name2.equals("$"))
	            			continue;
	                 	// A String entry may carry a value after '=', which is ignored, so
	                 	// "width=10" matches a property named width.
	                 	int ps = ((String) value).indexOf('=');
	                 	if (ps >= 0) value = ((String) value).substring(0, ps);
	            	 }
	            	 // Atom entries compare to the property's atom, and String entries to its
	            	 // name.
	            	 found = value.equals((value instanceof Atom) ? atom2 : name2);
	            	 if (found) break;
	              }
	              if (found) {
	                 // In dry-run mode the first match returns true without changing anything.
	                 if (complexOperation == null) return true;
				     GProp propertyClone = p.clone();
				     GProp existingProp = this.getProp(propertyClone.getPropAtom());
	                 // A missing or merely extended property is added as the clone, while a
	                 // locally defined one only takes the clone's value.
	                 if ((existingProp == null) || (existingProp.isPropExtended())) {
	                	 // add the property when it is missing or only extended here
	                	 complexOperation.addProp((PropCnr) this, propertyClone);
	                	 continue LOOP;
	                 }
	                 complexOperation.setPropValue(existingProp, propertyClone.getPropValue());	
	              }
	           }
		} catch (CloneNotSupportedException e) {
			ILog.SEVERE(this.getClass(), "Failed property clone pasting " + getCNDescriptionType() + " properties", e);
			return false;
		}
		// A dry run with no match ends here, and a commit that recorded no operation is never
		// executed.
		if (complexOperation == null) return false;
		if (!complexOperation.hasPerformedAnOperation()) return false;
		PropHelper.executeOperation((Shell) pUndoRedo.getShell(), complexOperation);
		return true;
	}

}
