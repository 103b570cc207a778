package com.zaltenex.java.parser.annotation;

import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.ProjectNameEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AnnotationsContainer extends GProp<Object>
{
	private final static Class<?>[] valueClasses = new Class<?>[] {java.lang.Object.class};

	/**
	 * Returns the value classes of this property.
	 *
	 * @return A set of value classes.
	 */
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	/** Stores annotations by offset in the java source file */
	private HashMap<Integer, GAnnotation> annotations = new HashMap<Integer, GAnnotation>();

	/** Annotations with pending edits for refactoring */
	private HashSet<GAnnotation> refactorables;

	/** Java source file containing the annotations */
	private ParsedJavaSource parsedSource;


	public AnnotationsContainer()
	{
		// The map instance itself is the property value, so later in-place changes to it are seen
		// through the property without a new set call.
		setPropValueIncognito(annotations);
	}


	public AnnotationsContainer(Atom atom)
	{
		super(atom);
		// Same as the no-argument constructor: the live map becomes the property value.
		setPropValueIncognito(annotations);
	}


	/**
	 * Release all system resources held by this property
	 */
	protected void onPropDispose()
	{
		// Each annotation releases its property reference and leaves the refactoring set before
		// the map is emptied.
		for (GAnnotation annotation: annotations.values())
			annotation.dispose();
		annotations.clear();
		super.onPropDispose();
	}


	/** Update the source file with annotations */
	void setParsedSource(ParsedJavaSource parsedSource)
	{
		this.parsedSource = parsedSource;
	}


	/** The source file with annotations */
	ParsedJavaSource getParsedSource()
	{
		return parsedSource;
	}


	/**
	 * Provide a deep clone of this annotation holder
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AnnotationsContainer clone()
		throws CloneNotSupportedException
	{
		// The shallow copy shares the map and pending set with this container, so both are
		// replaced before any annotation is added.
		AnnotationsContainer clone = (AnnotationsContainer)super.clone();
		// Pending refactorings stay with the original; the clone starts with none.
		clone.refactorables = null;
		clone.annotations = new HashMap<Integer, GAnnotation>();
		clone.setPropValueIncognito(clone.annotations);
		GAnnotation[] values;
		synchronized (this)
		{
			// Snapshot under the lock so cloning each annotation runs without holding this
			// container's monitor.
			values = annotations.values().toArray(new GAnnotation[annotations.size()]);
		}
		for (GAnnotation annotation: values)
		{
			// Each copy is bound to the new container and has no property reference of its own.
			GAnnotation annotationClone = annotation.cloneFor(clone);
			clone.annotations.put(annotationClone.getStart(), annotationClone);
		}
		return clone;
	}


	/**
	 * Verify the the specified Java Object value is valid value for this property class
	 *
	 * @param newValue New value for the property, a Map<Integer,GAnnotation>
	 */
	public void validatePropType(Object newValue)
		throws PropTypeException
	{
		// Every entry is checked, so an empty map passes and replaces all annotations with none.
		if (newValue instanceof Map<?, ?>)
		{
			Map<?, ?> newAnnotationsMap = (Map<?, ?>)newValue;
			for (Map.Entry<?, ?> entry: newAnnotationsMap.entrySet())
			{
				if (!(entry.getKey() instanceof Integer) ||
					!(entry.getValue() instanceof GAnnotation))
				{
					throw new PropTypeException(this, "Not a Map<Integer,GAnnotation>");
				}
			}
		}
		else
		{
			throw new PropTypeException(this, "Not a Map<?,?>");
		}
	}


	/**
	 * Modify the property's value
	 *
	 * @param oldValue The old value of the property (not used), a Map<Integer,GAnnotation>
	 * @param newValue New value for the property, a Map<Integer,GAnnotation>
	 */
	@SuppressWarnings("unchecked")
	protected int modifyPropValue(Object oldValue, Object newValue, PropMgr sender)
		throws PropException
	{
		try
		{
			Map<Integer, GAnnotation> newAnnotationsMap = (Map<Integer, GAnnotation>)newValue;
			synchronized (annotations)
			{
				synchronized (newAnnotationsMap)
				{
					// Returns 0 when the maps are equal and 2 after a replacement; the caller
					// reads these codes.
					if (annotations.equals(newAnnotationsMap))
						return 0;
					// Entries are copied into the existing map so the property value keeps
					// pointing at the same instance.
					annotations.clear();
					annotations.putAll(newAnnotationsMap);
					return 2;
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure, including a wrong element type in the map, is reported as a
			// PropException.
			throw new PropException(this, "modifyPropertyValue error: " + e, e);
		}
	}


	/**
	 * Transactions are not supported by this property.
	 */
	protected void appendPropValue(PropMgr sender, SendTransaction t, Object newValue)
	{
		throw new InternalError("No transactions");
	}


	/**
	 * Transactions are not supported by this property.
	 */
	public boolean initializeValue(PropMgr sender, ReadTransaction t)
	{
		throw new InternalError("No transactions");
	}


	/**
	 * Restore the annotations from the "annotation" child elements of the given element
	 */
	public void initializeProp(Element element)
		throws PropException
	{
		// A non-empty container counts as modified even if the element holds no annotations, so
		// listeners hear the clearing.
		boolean modified = !annotations.isEmpty();
		clearAnnotations();
		for (Node annotationNode = element.getFirstChild(); annotationNode != null;
			 annotationNode = annotationNode.getNextSibling())
		{
			if (annotationNode instanceof Element &&
				annotationNode.getNodeName().equals("annotation"))
			{
				// Each restored annotation reads its own start offset from the element, which
				// becomes its key here.
				GAnnotation annotation = new GAnnotation(this, (Element)annotationNode);
				annotations.put(annotation.getStart(), annotation);
				modified = true;
			}
		}
		if (modified)
		{
			setChanged();
			fireValueChanged();
		}
	}


	/**
	 * Write the annotations as child elements read back by initializeProp
	 */
	protected void initializeElement(Element element)
	{
		Document doc = element.getOwnerDocument();
		for (GAnnotation annotation: annotations.values())
		{
			Element annotationElement = doc.createElement("annotation");
			annotation.writeXml(annotationElement);
			element.appendChild(annotationElement);
		}
	}


	private void fireValueChanged()
	{
		// Old and new value are the same live map; listeners can only tell that something changed.
		this.onEvent(new PropValueEvent(this, this.annotations, this.annotations));
	}


	/**
	 * Add an annotation found during parsing
	 */
	void addAnnotation(GAnnotation annotation)
	{
		synchronized (this)
		{
			int offset = annotation.getStart();
			// Start offsets are the keys, so two annotations at one offset would overwrite each
			// other.
			assert(annotations.get(offset) == null) : "Already in table (start)";
			annotations.put(offset, annotation);
		}
		// Notification happens outside the lock so listeners may call back into this container.
		setChanged();
		fireValueChanged();
	}


	/**
	 * Dispose the previously found annotations
	 */
	boolean clearAnnotations()
	{
		HashMap<Integer, GAnnotation> was;
		synchronized (this)
		{
			if (annotations.isEmpty())
				return false;
			// The map is swapped rather than cleared so that the annotations can be disposed
			// outside the lock.
			was = annotations;
			// Readers already holding the old map keep a stable snapshot while new annotations go
			// into the fresh one.
			annotations = new HashMap<Integer, GAnnotation>();
			setPropValueIncognito(annotations);
		}

		for (GAnnotation annotation: was.values())
			annotation.dispose();
		setChanged();
		fireValueChanged();
		return true;
	}


	/**
	 * Return the annotation stored at the given position in this annotations container
	 * @param start Start position of the annotation (obtained using GAnnotation.getStart)
	 */
	synchronized GAnnotation getAnnotation(int start)
	{
		return annotations.get(start);
	}


	/**
	 * Return a list of annotations stored in this annotations container
	 */
	GAnnotation[] getAnnotations()
	{
		synchronized (this)
		{
			// A copy is returned so callers can iterate while annotations are added or removed.
			return annotations.values().toArray(new GAnnotation[annotations.size()]);
		}
	}


	/**
	 * No native value is available for this property.
	 */
	protected Object getPropValue0(Object value, int cacheIndex)
		throws Exception
	{
		throw new InternalError("No native value");
	}


	/**
	 * No native value is available for this property.
	 */
	protected Object toNativeValue0(Object value, int cacheIndex)
		throws Exception
	{
		throw new InternalError("No native value");
	}


	/**
	 * Register an annotation that needs a refactoring edit; the first one flags
	 *   the source file for refactoring
	 */
	void addRefactorable(GAnnotation annotation)
	{
		// Only the call that creates the set flags the source, so one refactoring pass covers all
		// pending annotations.
		boolean wasFirst = false;
		synchronized (this)
		{
			if (refactorables == null)
			{
				refactorables = new HashSet<GAnnotation>();
				wasFirst = true;
			}
			refactorables.add(annotation);
		}
		setChanged();
		fireValueChanged();
		// Flagged after the lock is released; the source must have been set through
		// setParsedSource first.
		if (wasFirst)
			parsedSource.flagRefactoringRequired();
	}


	/**
	 * Remove an annotation from the annotations with pending refactoring edits
	 */
	synchronized void removeRefactorable(GAnnotation annotation)
	{
		if (refactorables != null)
		{
			refactorables.remove(annotation);
			// The set is dropped when empty so that the null check alone tells whether refactoring
			// is pending.
			if (refactorables.isEmpty())
				refactorables = null;
		}
	}


	/**
	 * Called by an annotation when its stored data has changed
	 */
	void onAnnotationChanged(GAnnotation annotation)
	{
		setChanged();
		fireValueChanged();
	}


	/**
	 * Return true if any child annotations have refactor changes pending
	 */
	synchronized boolean hasRefactorables()
	{
		if (refactorables != null)
			return true;
		return false;
	}


	/**
	 * Handle system events concerning this property
	 *
	 * @param event The system event
	 */
	public void onEventSelf(GEvent event)
	{
		switch (event.getEventID())
		{
			// Only project renames are handled; all other events are ignored.
			case 15:
				onProjectRenamed((ProjectNameEvent)event);
				break;
		}
	}


	/**
	 * Resolve the references of all annotations
	 *
	 * @param e The event that triggers resolving
	 */
	protected final void onReferenceEvent(ResolveReferencesEvent e)
	{
		// Annotations are resolved only in the first pass, not in the post-resolving pass.
		if (e.isPostResolving())
			return;
		boolean doReCheck = e.doReCheck();
		// Ask all annotations to resolve the paths they refer to
		for (GAnnotation annotation: this.getAnnotations())
			annotation.resolve(doReCheck, e);
	}


	/**
	 * A project prefix that is used in some references has been updated. Need
	 *   to warn that source file has been updated.
	 */
	private void onProjectRenamed(ProjectNameEvent event)
	{
		String oldPrefix = event.getOldName();
		String newPrefix = event.getNewName();
		// Iterates over a snapshot, since a rename may add refactorables and fire events.
		for (GAnnotation annotation: getAnnotations())
			annotation.renamePrefix(oldPrefix, newPrefix);
	}


	/**
	 * Apply edits for the annotations with pending refactoring
	 */
	@SuppressWarnings("unchecked")
	void applyRefactorEdits(MultiTextEdit multiEdits)
		throws MalformedTreeException, JavaModelException, IllegalArgumentException
	{
		HashSet<GAnnotation> was;
		synchronized (this)
		{
			// Taking and clearing the set under the lock means each pending edit is applied once;
			// annotations flagged later start a new set.
			was = refactorables;
			refactorables = null;
		}

		// Callers must check hasRefactorables first; with nothing pending the set is null.
		for (GAnnotation refactorable: was)
			refactorable.addRefactorEdit(multiEdits);
	}


	/**
	 * Returns true if the property has any annotations
	 */
	synchronized boolean hasAnnotations()
	{
		return !annotations.isEmpty();
	}


	/**
	 * Force recompile of the associated source file
	 */
	void requestRecompile()
	{
		// Requires the parsed source to be set; it is null until setParsedSource is called.
		parsedSource.triggerRecompile();
	}
}
