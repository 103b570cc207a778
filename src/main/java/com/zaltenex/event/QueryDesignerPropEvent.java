package com.zaltenex.event;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.IPropProgressMonitor;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.SinkEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Generic event class for querying specific data from properties in designer.
 */
public abstract class QueryDesignerPropEvent extends SinkEvent {
	
	/**
	 * Event type, used for distinction between several queries.
	 */
	public enum Type {
		
		QUERY_REFERENCES,
	}
	
	/**
	 * When true, IPropDesigner props are handled by their designer and only containers pass the
	 * event on.
	 */
	private final boolean designerAware;
	
	/**
	 * Constructor
	 * @param prop the prop to query from
	 * @param monitor the progress monitor 
	 * @param designerAware true if props implementing {@link IPropDesigner} are to be handled by their designer
	 * instead of the default handling.
	 */
    public QueryDesignerPropEvent(final GProp<?> prop,IPropProgressMonitor monitor,boolean designerAware) {
        // Event type 16 is used for every query event.
        super(prop, 16,monitor);
        this.designerAware = designerAware;
    }
    

    
    /**
     * The query type
     * @return a type enum.
     */
    public abstract Type getType();



	/**
	 * Props implementing {@link IPropDesigner} point to a designer that is able to handle those properties,
	 * so that designer's data prop is returned here if applicable.
	 * @see com.galvedor.event.GEvent#getAlternateDestination
	 */
	protected EventListener getAlternateDestination(GProp<?> currProp,GEvent.Operation op,int eventType) {
		EventListener dest = currProp;
		// Only the SELF step is redirected, to the data prop of the designer file; other steps
		// keep currProp.
		if (designerAware && (op == GEvent.Operation.SELF) && (currProp instanceof IPropDesigner)) {       	
        	final GProp<?> destFile = ((IPropDesigner)currProp).getDesigner().getPropCnr();
        	dest = Activator.fileToData(destFile);
        }
		return dest;        	
	}



	/**
	 * When designer aware, only designer props are processed themselves and only containers pass the event on.
	 * @see com.galvedor.event.GEvent#isEventProcessed
	 */
    public boolean isEventProcessed(GProp<?> currProp,GEvent.Operation op, int eventType) {
		if (designerAware) {
			// On the SELF step only designer props are processed; on other steps only containers
			// pass the event on.
			if (op == GEvent.Operation.SELF) return (currProp instanceof IPropDesigner); 
			else return (currProp instanceof PropCnr); 
		}
		// Without designer awareness every prop processes the event.
		return true;
	}
	
	
	
	

}
