/*
 * Copies the child properties of a source container into a target container as clones flagged as
 * extended, and keeps those copies in step by listening to events on both containers. initialize
 * checks the pair, registers this object as a listener on the source and the inner targetListener
 * on the target, then calls synchronize for the first copy. Source events go through onEvent to
 * handlers that find the same relative path in the target and add, replace, rename, move, reorder,
 * remove or update attributes on the extended copy. Target properties without the extended flag
 * are treated as overrides and left alone. The target listener re-adds a source property when a
 * non-extended target property frees its name, and dispose unregisters both listeners and strips
 * extended properties from the target root.
 */
package com.zaltenex.prop;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropReorderEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropExtender;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

/**
 * An instance serves a single source/target pair: once initialized with one source it refuses
 * another, and once disposed it refuses initialization.
 */
public class PropExtender implements EventListener, IPropExtender {
	// variables
	private PropCnr source, target;
	/**
	 * Set once, inside the monitor in dispose, and checked by initialize so a disposed extender
	 * can't be started again.
	 */
	private boolean disposed;
	
    /**
     * Combined with this.hashCode() to form the key under which onMovedFrom tags a move event, so
     * several extenders seeing the same event keep their tags apart.
     */
    private final String attachmentKeyPrefix = PropExtender.class.getCanonicalName()+"#";
	
    /**
     * Runs its checks in a fixed order and throws PropException on the first failure, before any
     * field or listener is touched. The checks are that name resolves in the target to exactly
     * source, that target's class is among the source's extends classes, that the two are not the
     * same or nested, that neither uses an index and that target is writable. A second call with
     * the same source object returns false without doing anything.
     */
    @Override
	public boolean initialize(String name, PropCnr source, PropCnr target) throws PropException {
		// Identity test made before the disposed check, so repeating the call with the same source
		// returns false even after dispose and even if name or target differ.
		if(this.source==source)
			return false;
    	if(this.source!=null) 
    		throw new PropException(target, "PropExtender is already initialized for another source");
    	if(disposed) 
    		throw new PropException(target, "PropExtender is disposed");
    	
    	// test reference validity and ensure it is the source
        GProp<?> got = target.getPropFromReference(name);
        // The reference is resolved through the target, so the source must be reachable by that
        // name from the target.
        if(got==null)
    		throw new PropException(target, "Reference not found");
        
        // Identity, not equals: the resolved reference must be the very container passed as
        // source.
        if(source!=got)
    		throw new PropException(target, "Reference and source container are not equal");
        
    	// test class possibilities
        Class<?>[] poss = source.getExtendsPossibleClasses();
        // A null array means the source does not support extension; an empty array passes this
        // test but then fails the class loop below.
        if(poss==null) 
    		throw new PropException(target, "Extends Framework not supported for source");

	   	// The match uses Class.equals, so a subclass of an allowed class is rejected with
	   	// "Different property classes".
	   	boolean eq = false;
	   	for(Class<?> clas: poss)
	   		if(clas.equals(target.getClass())) {
	   			eq = true;
	   			break;
	   		}

	   	if(!eq) 
    		throw new PropException(target, "Different property classes");
	   	
	   	// test circular
    	if(target==source)
    		throw new PropException(target, "source is the target: circular reference");
    	// Both directions of containment are refused as well as identity, so neither container can
    	// lie inside the other.
    	if(target.isChild((IGProp)source))
    		throw new PropException(source, "source is a child of target");
    	if(source.isChild((IGProp)target))
    		throw new PropException(target, "target is a child of source");
    	
    	// check index-based
    	if(source.usesPropIndex())
    		throw new PropException(source, "source is index-based");
    	// Both sides must be name-based, because the copies are found again by name and relative
    	// path in every handler.
    	if(target.usesPropIndex())
    		throw new PropException(target, "target is index-based");
    	
    	// check target for read-only
    	if(target.isPropReadOnly())
    		throw new PropException(target, "target is read-only");
    	
    	// Fields are assigned only after every check has passed, so a failed call leaves the
    	// instance uninitialized and it can be tried again.
    	this.source = source;
    	this.target = target;
    	
    	// An extends-private source is only logged; initialization goes on, and synchronize below
    	// then clears extended properties instead of copying.
    	if(source.isPropExtendsPrivate())
    		ILog.SEVERE(PropExtender.class, "Source Extends container has Extends Private attribute", source);
    		
    	// add listeners
    	source.addPropListener(this);
    	// The target gets the separate inner listener, so this object's onEvent only handles
    	// source events, as its sender assertion expects.
    	target.addPropListener(targetListener);
    	
    	// synchronize
    	this.synchronize();
    	
    	// True once both listeners are registered and the first synchronization has run.
    	return true;
	}
	
    /**
     * Idempotent: the flag is tested and set inside the monitor, so only the first caller
     * unregisters. Only top-level extended properties of the target are removed; non-extended ones
     * stay along with whatever they contain.
     */
    @Override
	public void dispose() {
		synchronized (this) {
			if(disposed) return;
			disposed = true;
		}
		// A null source means initialize never succeeded, so there are no listeners or copies to
		// undo, but the flag still blocks a later initialize.
		if(source!=null) {
			source.removePropListener(this);
			target.removePropListener(targetListener);
			
			for(GProp<?> p: target.getProps())
				if(p.isPropExtended())
					removeProp(target, p, true);
		}
	}

    // synchronize target with changes from source
	private void synchronize() {
		// When the whole source is extends-private, every top-level extended copy is removed and
		// nothing is copied.
		if(source.isPropExtendsPrivate()) {       		
			for(GProp<?> p: target.getProps())
				if(p.isPropExtended())
					removeProp(target, p, true);
        	return;
        }
		
   		// Each source child that is not extends-private is handled by name. An existing extended
   		// copy is replaced by a fresh clone; otherwise the child is added only if the name is not
   		// blocked. Example: source has a and b, target has a non-extended a, so a is skipped and
   		// only b is added.
   		for(GProp<?> prop: source.getProps()) {
   			if(prop.isPropExtendsPrivate())
   				continue;

   			Atom name = prop.getPropAtom();
   			GProp<?> got = target.getProp(name);
   			
        	// Replacement is remove-then-add, so the new copy is cloned from the source's current
        	// state. A same-named non-extended property falls through to isTargetBlocked, which
        	// returns true for it.
        	if(got!=null && got.isPropExtended()) {
        		removeProp(target, got, true);
           		addProp(target, prop);
        	} else if(!isTargetBlocked("", name))
           		addProp(target, prop);
   		}
	}

	/**
	 * Only the top level of the target can block. With a path containing '/', its first segment is
	 * checked instead of name: path "a/b" with name c checks "a". An empty path, or one without
	 * '/', checks name itself.
	 */
	private boolean isTargetBlocked(String path, Atom name) {
		Atom atom = name;
		if(!path.isEmpty()) {
			int ip = path.indexOf('/');
			if(ip>=0)
				atom = Atom.get(path.substring(0, ip));
		}
		// Blocked when the target root holds a non-extended property under that atom, or when the
		// target reports that atom as overridden.
		GProp<?> p = target.getProp(atom);
		if(p!=null && !p.isPropExtended())
    		return true;
		
		return target.isExtendsOverriden(atom);
	}
	
	/**
	 * Removes the copy from its own parent, so it works for nested copies found by path.
	 */
	private void removeExtendedProp(GProp<?> got, boolean tell) {
		removeProp(got.getParent(), got, tell);
	}
	
	
	/**
	 * Remove property; with false result ILog error messages
	 * @param cnr Container
	 * @param prop Property in container
	 * @param tell Log error
	 */
	private void removeProp(PropCnr cnr, GProp<?> prop, boolean tell) {
		// Never throws: a false result is logged only when tell is set, and a PropException is
		// always logged, so event handling goes on after a failed removal.
		boolean ok = false;
		// remove from container
		try {
			ok = cnr.removeProp(prop);
			
			if(!ok && tell) {
				ILog.SEVERE(PropExtender.class, 
						"Container returned false for removing property: no change in container", 
						new Object[]{"Source = "+source, "Target = "+target,
						"Container = "+cnr, "Property = "+prop});
			}
		} catch (PropException e) {
			// could happen, but shouldn't
            ILog.SEVERE(PropExtender.class, "Failed removing property",
                    new Object[]{"Source = "+source, "Target = "+target,
                    		"Container = "+cnr, "Property = "+prop, e});
		}
	}
	
	
	/**
	 * Add an extended copy of a property to a container
	 * @param cnr Container
	 * @param prop Property in container
	 */
	private void addProp(PropCnr cnr, GProp<?> prop) {
		// add with index?
		try  {
			// Index -1 is used when the source property's parent does not use an index; otherwise
			// the clone goes in at the same index the source property has.
			int ix = -1;
			if(prop.getParent().usesPropIndex())
				ix = prop.getPropIndex();
			// The source object itself is never inserted, only an extended clone; a false result
			// is logged and not retried.
			if(!cnr.insertProp(cloneAsExtended(prop), ix)) {
				ILog.SEVERE(PropExtender.class, "Failed adding property",
                        new Object[]{"Source = "+source, "Target = "+target,
                        "Container = "+cnr, "Property = "+prop});
			}
		} catch (PropException | CloneNotSupportedException e) {
			// could happen
            ILog.SEVERE(PropExtender.class, "Failed adding property",
                    new Object[]{"Source = "+source, "Target = "+target,
                    		"Container = "+cnr, "Property = "+prop, e});
		}
	}
	
	
	/**
	 * Used when a source value changes and an extended copy already exists: setProp puts a fresh
	 * extended clone in place of the old copy, and failures are only logged.
	 */
	private void setPropCopy(PropCnr cnr, GProp<?> prop) {
		// set property copy to container
		try {
			cnr.setProp(cloneAsExtended(prop));
		} catch (PropException | CloneNotSupportedException e) {
			// shouldn't happen
            ILog.SEVERE(PropExtender.class, "Failed PropCnr.setProp",
                    new Object[]{"Source = "+source, "Target = "+target,
                    		"Container = "+cnr, "Property = "+prop, e});
		}
	}
	
	/**
	 * Clones the source property and flags the clone as extended; for a container the whole cloned
	 * subtree is then walked so the copy carries no extends-private descendants.
	 */
	private GProp<?> cloneAsExtended(GProp<?> prop) throws CloneNotSupportedException, PropException {
		GProp<?> dup = prop.clone();
		dup.setPropExtended(true);
		
		if(dup instanceof PropCnr)
			markExtendedRecursive((PropCnr)dup);
		
		return dup;
	}
	
	/**
	 * Depth first: extends-private children are removed from the clone and every other descendant
	 * is flagged extended.
	 */
	private void markExtendedRecursive(PropCnr cnr) throws PropException {
		for(GProp<?> p: cnr.getProps()) {
			if(p.isPropExtendsPrivate())
				removeProp(cnr, p, true);
			else {
				p.setPropExtended(true);
				if(p instanceof PropCnr)
					markExtendedRecursive((PropCnr)p);
			}
		}
	}
	
	//
	// Listener
	//********************************************************************
	@Override
	public void onEvent(GEvent evt) {
		// Events with ID 17 are dropped before the sender assertion and the child check.
		if(evt.getEventID()==17)
			return;
		
		// Checked only when assertions are enabled; otherwise an event from another sender goes on
		// to the child check below.
		assert evt.getSender()==source : "onEvent: source!=senderProperty";
		
		GProp<?> prop = evt.getSource();
		// Accepts the source itself or any descendant; anything else is logged and dropped.
		if(source!=prop && !source.isChild(prop)) {
            ILog.SEVERE(PropExtender.class, 
            		"Source property '"+prop.getRelativePropName(source)+"' is not a child of source container", 
            		new Object[]{"Source = "+source, "Target = "+target, 
            				"Source property = "+prop, "Event = "+evt});
			return;
		}
		
        System.out.println("PropExtender.onEvent: '"+evt.getSource().getRelativePropName(source)+"', event = "+evt);
        
		// process event
		switch(evt.getEventID()) {
		// Each ID is bound to an event class by its cast. IDs 1 and 2 share a handler, but ID 1
		// passes the event source while ID 2 passes the property carried by the container event.
		case 0: // propagate attr
			onAttrChanged((PropAttrEvent)evt);
			break;
			
		case 4:
			onRename((PropNameEvent)evt);
			break;
			
		case 8:
			onPropReordered((PropReorderEvent)evt);
			break;
			
		// For ID 1 the changed property is the event source itself.
		case 1:
			onAddedOrValueChanged(evt, evt.getSource());
			break;
			
		case 2:
			onAddedOrValueChanged(evt, ((PropCnrEvent)evt).getProperty());
			break;
			
		case 3:
			onRemoved((PropCnrEvent)evt);
			break;
			
		case 6:
			onMovedFrom((PropMoveEvent)evt);
			break;
			
		case 7:
			onMovedTo((PropMoveEvent)evt);
			break;
		
		// onDisposed ends the extension only when the event source is the source container, not a
		// descendant.
		case 5:
			onDisposed(evt);
			break;
			
		case 15:
			// ignored
			break;
			
		// Unknown IDs fail only with assertions enabled; otherwise they are silently ignored.
		default:
			assert false : "Unknown property event "+evt;
		}
	}

	
	/**
	 * Property attribute changed in source
	 */
	private void onAttrChanged(PropAttrEvent pea) {
		// The source property is mapped to its target counterpart by its path relative to the
		// source, and the one changed attribute is copied across.
		GProp<?> esrc = pea.getSource();
		String sname = esrc.getRelativePropName(source);
		Atom atom = esrc.getPropAtom();
		
		GProp<?> got = target.getPropFromPath(sname);
		
		int attribute = pea.getAttribute();
		// all attributes except extends private need the target property
		if(attribute!=8 && got==null) {
			if(!esrc.isPropExtendsPrivateInRoot())
				ILog.SEVERE(PropExtender.class, 
                		"onAttrChanged: Target property '"+sname+"' not found, ignoring attribute change", 
                		new Object[]{"Source = "+source, "Target = "+target, 
                				"Source property = "+esrc,
                				"Event = "+pea});
			return;
		}
		
		switch(attribute) {
			// Cases 9, 3, 1 and 2 each copy a single flag from the source property onto its target
			// counterpart, without checking whether that counterpart is extended.
			case 9:
				got.setPropExtendsFinal(esrc.isPropExtendsFinal());
				break;
				
			case 3:
				got.setPropNullable(esrc.isPropNullable());
				break;
				
			case 1:
				got.setPropReadOnly(esrc.isPropReadOnly());
				break;
				
			case 2:
				got.setPropPrivate(esrc.isPropPrivate());
				break;
				
			case 8:
				// When the source container itself changes, the whole target is resynchronized; if
				// the source became extends-private, that removes the top-level copies.
				if(esrc==source) { // re-synchronize the whole target
					synchronize();
				} else if(esrc.isPropExtendsPrivate()) {
					// The property became extends-private: its extended copy is removed, while a
					// non-extended counterpart is logged and kept.
					if(got!=null) {
						if(!got.isPropExtended())
							ILog.SEVERE(PropExtender.class, 
		                    		"onAttrChanged.PROP_ATTR_EXTENDS_PRIVATE: Target property '"+sname+
		                    		"' found not having the Extended attribute set; leaving it, but this shouldn't be", 
		                    		new Object[]{"Source = "+source, "Target = "+target, 
		                    				"Source property = "+esrc,
		                    				"Target property = "+got,
		                    				"Event = "+pea});
						else
							removeExtendedProp(got, true);
					}
				} else { // re-extend - remove extended property if existing, re-add extended property from source
					// check if blocked
					if(isTargetBlocked(sname, atom)) return;
					// remove target property
					if(got!=null) {
						// The property is extendable again and not blocked: a leftover copy is
						// logged and removed, then a fresh clone is added under the target
						// counterpart of the source parent.
						ILog.WARNING(PropExtender.class, 
		                		"onAttrChanged.PROP_ATTR_EXTENDS_PRIVATE: Target property '"+sname+
		                		"' found with extended attribute set, but shouldn't have been there, removing it and adding a new fresh one", 
		                		new Object[]{"Source = "+source, "Target = "+target, 
		                				"Source property = "+esrc,
		                				"Target property = "+got,
		                				"Event = "+pea});
						removeExtendedProp(got, true);
					}
					
					// get parent in target
					String psname = esrc.getParent().getRelativePropName(source);
					// The parent is resolved by its own relative path; if it is missing or not a
					// container, the failure is logged and nothing is added.
					GProp<?> pgot = target.getPropFromPath(psname);
					if(pgot==null)
						ILog.SEVERE(PropExtender.class, 
		                		"onAttrChanged.PROP_ATTR_EXTENDS_PRIVATE: Target parent container '"+psname+
		                		"' not found", 
		                		new Object[]{"Source = "+source, "Target = "+target, 
		                				"Source property = "+esrc,
		                				"Event = "+pea});
					else if(!(pgot instanceof PropCnr))
						ILog.SEVERE(PropExtender.class, 
		                		"onAttrChanged.PROP_ATTR_EXTENDS_PRIVATE: Target parent container '"+psname+
		                		"' found, but should have been a container", 
		                		new Object[]{"Source = "+source, "Target = "+target, 
		                				"Source property = "+esrc,
		                				"Target parent container = "+pgot,
		                				"Event = "+pea});
					else {
						// add copy of source property
						addProp((PropCnr)pgot, esrc);
					}
					
				}
				break;
				
			case 5:
				try {
					// setPropErroredName can throw; the failure is logged and the rest of the
					// event is dropped.
					got.setPropErroredName(esrc.getPropErroredName());
				} catch (PropException e) {
					// shouldn't happen
                    ILog.SEVERE(PropExtender.class, "onAttrChanged.setPropErroredName failed for property '"+sname+"'",
                            new Object[]{"Source = "+source, "Target = "+target, 
                            		"Source property = "+esrc, "Target property = "+got, "Event = "+pea});
				}
				break;
				
			case 6:
				got.setPropError(esrc.getPropError());
				break;
				
			// Attributes 7 and 10 are accepted and deliberately not propagated.
			case 7:
			case 10:
				break;
				
			case 4:
				// Attribute 4 is only reported as a warning.
				ILog.WARNING(PropExtender.class, "Private change event: not processed", "Event = "+pea);
				break;
				
			default:
				// Any other attribute value is logged as invalid.
				ILog.SEVERE(PropExtender.class, "Invalid property attribute", pea);
				break;
			}
	}
	
	
	/**
	 * Property added or value changed
	 */
	private void onAddedOrValueChanged(GEvent evt, GProp<?> prop) {

		// The child check is repeated here because for ID 2 the property comes from the container
		// event, not from the event source that onEvent checked.
		String sname = prop.getRelativePropName(source);
		if(source!=prop && !source.isChild(prop)) {
            ILog.SEVERE(PropExtender.class, 
            		"Source property '"+sname+"' is not a child of source container", 
            		new Object[]{"Source = "+source, "Target = "+target, 
            				"Source property = "+prop, "Event = "+evt});
			return;
		}
		
		// A change reported on the source container itself removes every top-level extended copy
		// and rebuilds them with synchronize.
		if(prop==source) {
			ILog.WARNING(PropExtender.class, 
                	"onAddedOrValueChanged: Source changed! Removing extends properties and re-synchronizing...", 
                	new Object[]{"Source = "+source, "Target = "+target, "Event = "+evt});
			
			for(GProp<?> p: target.getProps())
				if(p.isPropExtended())
					removeProp(target, p, true);
			
			synchronize();
			return;
		}

		Atom atom = prop.getPropAtom();
		// Nothing is done when the name is blocked at the target top level or the property lies
		// under an extends-private root relative to source.
		if(isTargetBlocked(sname, atom)
			|| prop.isPropExtendsPrivateInRoot(source))
			return;
			
		// get container
		String cname = prop.getParent().getRelativePropName(source);
		// The target counterpart of the source parent must exist and be a container; a null lookup
		// also fails this instanceof test and is logged.
		GProp<?> pgot = target.getPropFromPath(cname);
		if(!(pgot instanceof PropCnr)) {
            ILog.SEVERE(PropExtender.class, 
            		"onAddedOrValueChanged: Target parent property '"+cname+"' is not a container", 
            		new Object[]{"Source = "+source, "Source property = "+prop, 
            				"Target container = "+pgot, "Event = "+evt});
			return;
		}
		PropCnr cnr = (PropCnr)pgot;
		
		// find property: shouldn't have been present for an add
		GProp<?> got = cnr.getProp(atom);
		// If a same-named property exists: an add event (ID 2) logs it as unexpected, a
		// non-extended one is kept as an override, and an extended one is replaced. Example: a
		// value change on source "a/b" with an extended "a/b" in the target swaps in a fresh
		// clone.
		if(got!=null) {
			if(evt.getEventID()==2)
				ILog.SEVERE(PropExtender.class, 
                		"onAddedOrValueChanged: Found target property '"+sname+
                			"' for add event, shouldn't have found any!", 
                		new Object[]{"Source = "+source, "Target = "+target, 
                				"Source property = "+prop,
                				"Target property = "+got,
                				"Event = "+evt});
			
			if(!got.isPropExtended()) {
				ILog.SEVERE(PropExtender.class, 
                		"onAddedOrValueChanged: Found target property '"+sname+
                			"' for add event, shouldn't have found any, " +
                			"and on top it doesn't have extended attribute set (leaving it)!", 
                		new Object[]{"Source = "+source, "Target = "+target, 
                				"Source property = "+prop,
                				"Target property = "+got,
                				"Event = "+evt});
				return;
			}
			
			setPropCopy(cnr, prop);
			return;
		}
		
		// No counterpart yet, so an extended clone is inserted.
		addProp(cnr, prop);
	}

	
	/**
	 * Delete property from container
	 */
	private void onRemoved(PropCnrEvent pev) {
		// The removed property has already left its container, so the child check below tests the
		// container from the event.
		PropCnr cnr = pev.getContainer();
		String cname = cnr.getRelativePropName(source);
		
		GProp<?> prop = pev.getProperty();
		Atom atom = prop.getPropAtom();
		
		if(source!=cnr && !source.isChild((IGProp)cnr)) {
            ILog.SEVERE(PropExtender.class, 
            		"onRemoved: Source property "+atom.getAtomName()+" in container '"+cname+
            				"' is not a child of source container", 
            		new Object[]{"Source = "+source, "Target = "+target, 
            				"Source property = "+prop, "Event = "+pev});
			return;
		}
		
		// Blocked names and extends-private subtrees never had copies, so there is nothing to
		// remove.
		if(isTargetBlocked(cname, atom)
		 	|| prop.isPropExtendsPrivateInRoot(source))
			return;

		// get target for parent
		GProp<?> got = target.getPropFromPath(cname);
		if(!(got instanceof PropCnr)) {
            ILog.SEVERE(PropExtender.class, 
            		"onRemoved: Target parent property '"+cname+"' is not a container", 
            		new Object[]{"Source = "+source, "Source property = "+prop, 
            				"Target container = "+got, "Event = "+pev});
			return;
		}
		
		PropCnr pcnr = (PropCnr)got;
		got = pcnr.getProp(atom);
		
		// delete extended property
		if(got!=null && got.isPropExtended()) {
			// Only an extended copy is removed; a missing or non-extended counterpart is a silent
			// no-op.
			removeProp(pcnr, got, true);
			return;
		}
	}


	/**
	 * Property Name changed in source
	 */
	private void onRename(PropNameEvent evt) {
		GProp<?> prop = evt.getSource();
		
		// Renaming the source container itself is only logged; the copies are kept under their
		// current names.
		if(prop==source) {
			ILog.INFO(PropExtender.class, "onRename: source is renamed!", 
					new Object[]{"Source = "+source, "Target = "+target, "Event = "+evt});
			return;
		}
		
		if(!source.isChild(prop)) {
			String sname = prop.getRelativePropName(source);
	        ILog.SEVERE(PropExtender.class, 
	        		"Source property '"+sname+"' is not a child of source container", 
	        		new Object[]{"Source = "+source, "Target = "+target, 
	        				"Source property = "+prop, "Event = "+evt});
			return;
		}
		
		String cname = prop.getParent().getRelativePropName(source);
		
		// get container in target
		GProp<?> got = target.getPropFromPath(cname);
		// A missing target parent is expected when the path is blocked or under an extends-private
		// root, and is then ignored silently; otherwise it is logged.
		if(!(got instanceof PropCnr)) {
	        if(isTargetBlocked(cname, null)
	           || prop.isPropExtendsPrivateInRoot(source))
				return;
	        
	        ILog.SEVERE(PropExtender.class, 
	        		"onRename: renamed property in target container not PropCnr, parent path '"+cname+"'", 
	        		new Object[]{"Source = "+source, "Target = "+target, 
	        				"Target container = "+got, "Event = "+evt});
			return;
		}
		
		PropCnr tcnr = (PropCnr)got;
		Atom oldname = evt.getOldAtom();
		Atom newname = prop.getPropAtom();
		
		GProp<?> oldprop = tcnr.getProp(oldname); // old property in target, if existing
		// Below the target root nothing can block, so the extended copy is just renamed in place;
		// a missing or non-extended copy is logged and left alone.
		if(tcnr!=target) { // container below the target root: rename the extended property
			if(oldprop==null) {
		        ILog.SEVERE(PropExtender.class, 
		        		"onRename: old target property not found, parent path '"+cname+"'", 
		        		new Object[]{"Source = "+source, "Target = "+target, 
		        				"Target container = "+tcnr, 
		        				"Source property = "+prop, "Event = "+evt});
		        return;
			}
			
			if(!oldprop.isPropExtended()) {
				 ILog.SEVERE(PropExtender.class, 
		        		"onRename: old target property is not extended, parent path '"+cname+"'", 
		        		new Object[]{"Source = "+source, "Target = "+target, 
		        				"Target container = "+tcnr, 
		        				"Source property = "+prop, "Event = "+evt});
				return;
			}
			
			try {
				oldprop.renameProp(newname);
			} catch (PropException e) {
			    ILog.SEVERE(PropExtender.class, "onRename: failed renaming property in container '"+cname+"' from "+oldname+
			    		" to "+newname,
			            new Object[]{"Source = "+source, "Target = "+target,
			            		"Target container = "+got, "Old target property to rename = "+oldprop, "Event = "+evt, e});
			}
			
			return;
		}
		
		// The container is the target => rename directly... but take care of blocked names
		if(oldprop==null) { // not here, shouldn't have occurred
	        // At the target root with no old copy, the miss is logged only if the old name was not
	        // blocked; the event is then handled like an add under the new name.
	        if(!isTargetBlocked(cname, oldname) 
	        	&& !prop.isPropExtendsPrivateInRoot(source)) {
	        	ILog.SEVERE(PropExtender.class, 
	        		"onRename: old target property not found, parent path '"+cname+"'", 
	        		new Object[]{"Source = "+source, "Target = "+target, 
	        				"Target container = "+tcnr, 
	        				"Source property = "+prop, "Event = "+evt});
	        }
	        
	        if(isTargetBlocked(cname, newname) 
	        		|| prop.isPropExtendsPrivateInRoot(source))
	        	return; // we don't care... blocked
	        
	        // get existing target new-property with name newname
            GProp<?> newtarget = tcnr.getProp(newname);
	        // An existing non-extended property under the new name is an override and wins; an
	        // extended one is stale and is replaced by a fresh clone.
	        if(newtarget!=null) { // existing
	        	if(!newtarget.isPropExtended())
	        		return; // overridden in target
	        	
	        	ILog.SEVERE(PropExtender.class, 
	            		"onRename: new target property found, but should have been extended or present, " +
	            		"replacing it, parent path '"+cname+"'", 
	            		new Object[]{"Source = "+source, "Target = "+target, 
	            				"Target container = "+tcnr, 
	            				"Source property = "+prop,
	            				"Target property = "+newtarget,
	            				"Event = "+evt});
	        	removeProp(tcnr, newtarget, true);
	        }
	        
	        // copy new source property directly to target
	        addProp(tcnr, prop);
	        return;
		}
		
		// replace if existing a new-named property in the target
        GProp<?> newtarget = tcnr.getProp(newname);
        // A stale extended copy under the new name is removed first and newtarget is cleared, so
        // the old copy can take that name.
        if(newtarget!=null && newtarget.isPropExtended()) {
        	// remove new property
        	ILog.SEVERE(PropExtender.class, 
            		"onRename: new target property found with extended attriutes, " +
            		"removing it (will be replaced), parent path '"+cname+"'", 
            		new Object[]{"Source = "+source, "Target = "+target, 
            				"Target container = "+tcnr, 
            				"Source property = "+prop,
            				"Target property = "+newtarget,
            				"Event = "+evt});
        	removeProp(tcnr, newtarget, true);
			newtarget = null;
        }
        
        // Example outcomes: extended old copy with a free new name is renamed; extended old copy
        // with a non-extended owner of the new name is removed; non-extended old property with a
        // free new name gets a fresh clone; non-extended on both names changes nothing.
        if(oldprop.isPropExtended()) {
            if(newtarget!=null) {
            	// The new name belongs to a non-extended override, so the old copy is dropped
            	// rather than renamed.
            	removeProp(tcnr, oldprop, true);
            	return;
            }
        	
	        // rename extended property if the new name is not used in target
            try {
				oldprop.renameProp(newname);
			} catch (PropException e) {
			    ILog.SEVERE(PropExtender.class, "onRename: failed renaming property in container '"+cname+"' from "+oldname+
			    		" to "+newname,
			            new Object[]{"Source = "+source, "Target = "+target,
			            		"Target container = "+got, "Old target property to rename = "+oldprop, "Event = "+evt, e});
			}
			return;
        }
        
        // old property is not extended: add new property if the new name is free
        if(newtarget==null)
        	addProp(tcnr, prop);
	}


	/**
	 * Shared counter used by onMovedFrom and onMovedTo; each call of either handler increments it
	 * once.
	 */
	private int moveCounter = 0;
	/**
	 * Move from event
	 * @param pme Event
	 */
	private void onMovedFrom(PropMoveEvent pme) {
		// The stored identifier is one above the counter after its increment. Example: counter 0
		// becomes 1 and the identifier is 2, the value the next onMovedTo computes with its own
		// increment and then looks for in the attachment.
		int moveIdentifier = ++moveCounter;
		moveIdentifier++;
		
		GProp<?> npr = pme.getSource();
		GProp<?> ocnr = (GProp<?>)pme.getOldContainer();
		// Only moves out of the source or one of its descendants concern this extender.
		if(source!=ocnr && !source.isChild(ocnr)) return; // not for me
		
		String path = ocnr.getRelativePropName(source);
		GProp<?> tcnr = target.getPropFromPath(path);
		if(!(tcnr instanceof PropCnr)) {
            ILog.SEVERE(PropExtender.class, "onMovedFrom: From Target is not a container, From path '"+path+"'", 
                    new Object[]{"Source = "+source, "Target = "+target, 
                    		"Source From container = "+ocnr, 
                    		"Target From container = "+tcnr,
                    		"Moved property = "+npr,
                    		"Event = "+pme});
            return;
		}
		
		// The copy is looked up by the moved property's name in the target counterpart of the old
		// container.
		GProp<?> got = ((PropCnr)tcnr).getProp(npr.getPropAtom());
		if(got==null) { // property should be here
            ILog.SEVERE(PropExtender.class, "onMovedFrom: From Target Move Property "+npr.getPropAtom()+" not found, From path '"+path+"'", 
                    new Object[]{"Source = "+source, "Target = "+target, 
                    		"Source From container = "+ocnr, 
                    		"Target From container = "+got,
                    		"Moved property = "+npr,
                    		"Event = "+pme});
            return;
		}
		
        // Nothing moves when the counterpart is a non-extended override, the name is blocked, or
        // the old container is under an extends-private root.
        if(!got.isPropExtended()
        	|| isTargetBlocked(path, npr.getPropAtom())
        	|| ocnr.isPropExtendsPrivateInRoot(source))
			return; // not extended, no need to be moved
        
		GProp<?> ncnr = npr.getParent(); // parent of moving property is the new (dest) container
		path = ncnr.getRelativePropName(source);

		// A move out of the source deletes the copy. Otherwise the event is tagged before the
		// destination checks, so a blocked destination still makes onMovedTo skip this move.
		if(!source.isChild(ncnr)) { // not moved within the source, simply delete from target
			removeProp((PropCnr)tcnr, got, true);
			return;
		}
		
		// mark the event so that the following move-to is skipped
		pme.putAttachment(attachmentKeyPrefix+this.hashCode(), moveIdentifier);
		
		// move only if target container is not blocked by any means
        if(isTargetBlocked(path, npr.getPropAtom()) 
        		|| ncnr.isPropExtendsPrivateInRoot(source))
        	return;
        
        // The destination container is resolved in the target by the new parent's relative path
        // and must be a container.
        GProp<?> dcnr = target.getPropFromPath(path);
        if(!(dcnr instanceof PropCnr)) {
            ILog.SEVERE(PropExtender.class, "onMovedFrom: Dest Target is not a container, Dest path '"+path+"'", 
                    new Object[]{"Source = "+source, "Target = "+target, 
                    		"Source From container = "+ocnr, 
                    		"Target From container = "+tcnr,
                    		"Source Dest container = "+ncnr,
                    		"Target Dest container = "+dcnr,
                    		"Event = "+pme});
            return;
        }
		
		// destination property should not be found
		if(((PropCnr)dcnr).getProp(npr.getPropAtom())!=null) {
            ILog.SEVERE(PropExtender.class, "onMovedFrom: From Target shouldn't have container the destination property, " +
            		"but does, Dest path '"+path+"'", 
                    new Object[]{"Source = "+source, "Target = "+target, 
                    		"Source From container = "+ocnr, 
                    		"Target From container = "+tcnr,
                    		"Event = "+pme});
            return;
		}
		
		// it is extended
		try {
			// The existing extended copy is moved, not re-cloned, so it keeps its current state; a
			// failure is logged.
			got.moveProp((PropCnr)dcnr);
		} catch (PropException e) {
            ILog.SEVERE(PropExtender.class, "onMovedFrom: Failed moving, From From Target shouldn't have container the destination property, " +
            		"but does, Dest path '"+path+"'", 
                    new Object[]{"Source = "+source, "Target = "+target, 
                    		"Source From container = "+ocnr, 
                    		"Target From container = "+tcnr,
                    		"Event = "+pme});
		}
		
		return;
	}

	
	/**
	 * Move to event
	 * @param pme Event
	 */
	private void onMovedTo(PropMoveEvent pme) {
		// A matching identifier in the event attachment means onMovedFrom has already dealt with
		// this move.
		int moveIdentifier = ++moveCounter;

		GProp<?> prop = pme.getSource();
		// Only properties that now lie inside the source are handled; moves out of it are left to
		// onMovedFrom.
		if(!source.isChild(prop)) return; // not for me
		
		Atom name = prop.getPropAtom();
		PropCnr ocnr = pme.getOldContainer();
		PropCnr ncnr = prop.getParent(); // new container for property
		
		String path = ncnr.getRelativePropName(source);
		
		// check if move from triggered
		Object idObject = pme.getAttachment(attachmentKeyPrefix+this.hashCode());
		// Integer.equals compares by value; a missing attachment is null and never matches.
		if(Integer.valueOf(moveIdentifier).equals(idObject))
            return;
		
        if(isTargetBlocked(path, name) 
        		|| ncnr.isPropExtendsPrivateInRoot(source))
        	return;
        
        GProp<?> tcnr = target.getPropFromPath(path);
        if(!(tcnr instanceof PropCnr)) {
            ILog.SEVERE(PropExtender.class, "onMovedTo: Dest Target is not a container, Dest path '"+path+"'", 
                    new Object[]{"Source = "+source, "Target = "+target, 
                    		"Source From container = "+ocnr, 
                    		"Target Dest container = "+tcnr,
                    		"Source Dest container = "+ncnr,
                    		"Target Dest container = "+tcnr,
                    		"Event = "+pme});
            return;
        }
        
        // check if there is a property
        GProp<?> got = ((PropCnr)tcnr).getProp(name);
        // A same-named non-extended property is an override and kept; an extended one is removed
        // so a fresh clone can take its place.
        if(got!=null) {
            ILog.SEVERE(PropExtender.class, "onMovedTo: From Target shouldn't have container the destination property, " +
            		"but does, Dest path '"+path+"'", 
                    new Object[]{"Source = "+source, "Target = "+target, 
            		"Source From container = "+ocnr, 
            		"Target Dest container = "+tcnr, 
            		"Event = "+pme});
            // a non-extended property is left as it is
        	if(!got.isPropExtended())
        		return;

        	// extended property found: remove it
            ILog.SEVERE(PropExtender.class, "onMovedTo: Extended property found in From Target, removing it, Dest path '"+path+"'", 
                    new Object[]{"Source = "+source, "Target = "+target, 
            		"Source From container = "+ocnr, 
            		"Target Dest container = "+tcnr, 
            		"Event = "+pme});
    		removeProp((PropCnr)tcnr, got, true);
		}
		
		// Inserts an extended clone of the moved source property into the destination counterpart.
		addProp((PropCnr)tcnr, prop);
	}


	/**
	 * Property reorder event registration
	 */
	private void onPropReordered(PropReorderEvent pre) {
		// re-order existing properties in the target container
		
		GProp<?> prop = pre.getSource();
		// The reordered container is found in the target by this same relative path.
		String sname = prop.getRelativePropName(source);
		
		if(source!=prop && !source.isChild(prop)) {
            ILog.SEVERE(PropExtender.class, 
            		"Source property '"+sname+"' is not a child of source container", 
            		new Object[]{"Source = "+source, "Target = "+target, 
            				"Source property = "+prop, "Event = "+pre});
			return;
		}
		
		// find property in path in target
		GProp<?> got = target.getPropFromPath(sname);
        
        // The blocked and extends-private test runs before the container type checks, so ignored
        // paths are never logged.
        if(isTargetBlocked(sname, prop.getPropAtom())
        	|| prop.isPropExtendsPrivateInRoot(source))
			return;
        
		if(!(prop instanceof PropCnr)) {
            ILog.SEVERE(PropExtender.class, 
            		"onPropReordered: source property not container, path '"+sname+"'", 
            		new Object[]{"Source = "+source, "Target = "+target, 
            				"Source property = "+prop,
            				"Target property = "+got,
            				"Event = "+pre});
            return;
		}
		
		if(!(got instanceof PropCnr)) {
            ILog.SEVERE(PropExtender.class, 
            		"onPropReordered: target property not container, path '"+sname+"'", 
            		new Object[]{"Source = "+source, "Target = "+target, 
            				"Source property = "+prop,
            				"Target property = "+got,
            				"Event = "+pre});
            return;
		}

		// The source container's current name order is applied to its target counterpart; a
		// failing reorder is logged with the names.
		Atom[] indexes = ((PropCnr)prop).getPropIndexes();
		try {
			((PropCnr)got).reorderProps(indexes);
		} catch (PropException e) {
			ILog.SEVERE(PropExtender.class, "onPropReordered.reorderProps for path '"+sname+"' failed: "+e.getMessage(),
					new Object[]{"Source = "+source, "Target = "+target, 
							"Source property = "+prop,
							"Target property = "+got,
							indexes,
							"Event = "+pre, e});
		}
	}
	
	/**
	 * Source disposed event: the disposal of the source container itself ends the extension
	 */
	private void onDisposed(GEvent evt) {
		// Only disposal of the source container itself ends the extension; disposal of a
		// descendant is handled nowhere else either.
		if(evt.getSource()==source)
			dispose();
	}
	
	// listen to target events and re-extend source properties freed in the target
	private final EventListener targetListener = new EventListener() {
		@Override
		public void onEvent(GEvent evt) {
			GProp<?> propt;
			// Evaluated only with assertions enabled.
			assert evt.getSender() == target : "onEvent: target!=senderProperty";
			System.out.println("PropExtender.TARGET("+target.getExtendsName()+").onEvent: '"
					+evt.getSource().getRelativePropName(target)+"', event = "+evt);
			
			switch(evt.getEventID()) {
			case 3: // property removed
				// a non-extended property removed from the target may free the source property
				PropCnrEvent entry = (PropCnrEvent)evt;
				// Only direct children of the target root matter, since only the top level can
				// block a source name.
				if(entry.getContainer() != target)
					break;
				
				propt = entry.getProperty();
				if(propt.isPropExtended())
					break;
				// An extended copy's removal is skipped, so copies this class removes itself are
				// not added back here.
				handleRemovedAtom(propt.getPropAtom());
				break;
				
			case 4: // property name changed
				// a renamed non-extended property frees its old name
				propt = evt.getSource();
				// A non-extended direct child of the target that is renamed frees its old name,
				// which may let the source property through.
				if(!propt.isPropExtended() && propt.getParent() == target)
					handleRemovedAtom(((PropNameEvent)evt).getOldAtom());
				
				break;
			case 6: // move out of property
				propt = evt.getSource();
				if(!propt.isPropExtended()) {
					PropMoveEvent pme = (PropMoveEvent)evt;
					// A non-extended property moving out of the target root frees its old name in
					// the same way.
					if(pme.getOldContainer() == target) 
						handleRemovedAtom(pme.getOldAtom());
				}
				break;
			}
		}
		
		// The freed name stays blocked if the target still reports it as overridden. Otherwise the
		// source child of that name, when present and not extends-private, is copied back.
		// Example: deleting a non-extended "x" that overrode source "x" inserts an extended clone
		// of source "x".
		private void handleRemovedAtom(Atom name) {
			System.err.println("Target got a removed atom "+name+", target = "+target);
			// still overridden in the target
			if(target.isExtendsOverriden(name))
				return;
			
			// not blocked, add copy from source
			GProp<?> got = source.getProp(name);
			if(got==null || got.isPropExtendsPrivate())
				return;
			
			System.err.println("Adding overridden property back again as non-overridden...");
			addProp(target, got);
		}
	};
}
