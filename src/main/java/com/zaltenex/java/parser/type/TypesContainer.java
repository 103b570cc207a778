package com.zaltenex.java.parser.type;

import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The container keeps track of the type declarations of a Java source.
 * 
 */
public class TypesContainer extends GProp<Object>
{
	/**
	 * Shared by all instances; getValueClasses returns this same array.
	 */
	private static final Class<?>[] valueClasses = { Object.class };
	
	private HashMap<String, IzTypeDeclaration> declarations = new HashMap<>();
	
	private ParsedJavaSource source;
	
	/**
	 * Simple constructor for new instances
	 */
	public TypesContainer()
	{
		// The prop value is the live map itself, so every later change to the map is visible
		// through the property without resetting the value.
		setPropValueIncognito(declarations);
	}

	/**
	 * Constructor for deserialization.
	 * 
	 * @param atom deserialized atom
	 */
	public TypesContainer(Atom atom)
	{
		super(atom);
		// Deserialized instances get the same live-map binding as new ones.
		setPropValueIncognito(declarations);
	}

	/**
	 * Set the node this container belongs to
	 * @param source the Java source unit
	 */
	void setSource(ParsedJavaSource source)
	{
		this.source = source;
	}
	
	/**
	 * Find a type declaration linked to the current node
	 * 
	 * @param classFQN the class in question
	 * @return declaration or NULL if not found
	 */
	synchronized IzTypeDeclaration findDeclaration(String classFQN)
	{
		return declarations.get(classFQN);
	}

	/**
	 * Check whether this container holds any declarations.
	 * @return FALSE if no declaration is known
	 */
	synchronized boolean hasDeclarations()
	{
		return !declarations.isEmpty();
	}
	
	/**
	 * Get all types of this source. A copy of the available types and
	 * methods is returned to avoid synchronized access during further
	 * operation.
	 * 
	 * @return the types in an array
	 */
	synchronized IzTypeDeclaration[] getDeclarations()
	{
		// Returns a snapshot so callers can iterate without holding the lock; an empty map yields
		// an empty array.
		return declarations.values().toArray(new IzTypeDeclaration[declarations.size()]);
	}

	/**
	 * Remove all known types of this container
	 */
	void clearDeclarations()
	{
		boolean success;
		
		synchronized (this)
		{
			// A change is reported only when something was actually removed, so clearing an empty
			// container stays silent.
			success = !declarations.isEmpty();
			declarations.clear();
		}
		
		// The event is fired outside the lock so listeners cannot deadlock against this container.
		if (success)
			fireChange();
	}

	/**
	 * Add a new declaration to this container
	 * 
	 * @param declaration to register
	 */
	void addDeclaration(IzTypeDeclaration declaration)
	{
		synchronized (this)
		{
			// A later declaration with the same name replaces the earlier one.
			IzTypeDeclaration found = declarations.put(declaration.classFQN, declaration);
		}

		// Every time when this is called we have a (new) type with its methods
		fireChange();
	};
	
	@Override
	protected void onPropDispose()
	{
		super.onPropDispose();
	}
	
	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	public synchronized TypesContainer clone() throws CloneNotSupportedException
	{
		// The map field is copied by reference, so it is replaced below; otherwise the clone and
		// the original would share and mutate one map.
		TypesContainer clone = (TypesContainer)super.clone();

		// Re-create the map instance and set
		clone.declarations = new HashMap<>();
		clone.setPropValueIncognito(clone.declarations);

		// Clone all types and methods
		for (IzTypeDeclaration decl: this.declarations.values())
		{
			// Declarations are cloned as well, so edits to the clone's types do not reach the
			// original.
			IzTypeDeclaration decl2 = decl.clone();
			clone.declarations.put(decl.classFQN, decl2);
		}
		
		return clone;
	}

	/**
	 * Signal a change of the declarations
	 */
	private void fireChange()
	{
		// Old and new values are the same map instance, so listeners cannot diff them and must
		// reread the declarations.
		onEvent(new PropValueEvent(this, declarations, declarations));
	}
	
	/**
	 * Specialized method ensuring that <code>value</code> is a map
	 * of class names to {@link IzTypeDeclaration} instances.
	 * 
	 * @param value
	 */
	@SuppressWarnings("rawtypes")
	public void validatePropType(Object value) throws PropTypeException
	{
		// Every entry is checked; an empty map passes.
		if (value instanceof Map)
		{
			for (Map.Entry entry: ((Map<?,?>)value).entrySet())
			{
				if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof IzTypeDeclaration))
					throw new PropTypeException(this, "Not a Map<String,IzTypeDeclaration>");
			}
		}
		else
			throw new PropTypeException(this, "Not a Map<?,?>");
	}
	
	/**
	 * Transaction are irrelevant for this implementation.
	 */
	protected void appendPropValue(PropMgr propMgr, SendTransaction trx, Object value)
	{
		// This property never takes part in transactions, so reaching this is an internal error.
		throw new InternalError("No transactions");
	}
	
	/**
	 * Transaction are irrelevant for this implementation.
	 */
	public boolean initializeValue(PropMgr propMgr, ReadTransaction trx)
	{
		throw new InternalError("No transactions");
	}
	
	/**
	 * Restore the type declarations from the serialized element.
	 */
	public void initializeProp(Element element) throws PropException
	{
		// A change is reported if declarations existed before
		boolean changed = declarations.isEmpty() ? false : true; 

		// Throw away everything that has been defined so far
		clearDeclarations();
		
		// Read each serialized type declaration
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Only direct child elements named "type" are read; other nodes are ignored.
			if (node instanceof Element && node.getNodeName().equals("type"))
			{
				IzTypeDeclaration declaration = new IzTypeDeclaration((Element)node);
				// These entries are put without the lock or a per-entry event; one event is fired
				// after the loop instead.
				declarations.put(declaration.classFQN, declaration);
				changed = true;
			}
		}

		// Give consumers a chance to know about this
		if (changed)
		{
			// The prop is marked changed before the event so listeners see the updated state.
			setChanged();
			fireChange();
		}
	}
	
	/**
	 * Serialize this container
	 * 
	 * @param parentElement element receiving the serialized types
	 * @see IzTypeDeclaration#fillElement(Document, Element)
	 */
	protected void initializeElement(Element parentElement)
	{
		Document document = parentElement.getOwnerDocument();
		
		// Iterate all available declarations to have them serialized
		for (IzTypeDeclaration declaration: declarations.values())
		{
			// Each declaration becomes one "type" element, which initializeProp reads back.
			Element element = document.createElement("type");
			declaration.fillElement(document, element);
			parentElement.appendChild(element);
		}
	}
	
	/**
	 * This container has no native value.
	 */
	protected Object getPropValue0(Object value, int flavor) throws Exception
	{
		// This property is of no use for the native peer given
		throw new InternalError("No native value");
	}
	
	/**
	 * Nothing is passed to the peer
	 */
	protected Object toNativeValue0(Object value, int flavor) throws Exception
	{
		// This property is of no use for the native peer given
		throw new InternalError("No native value");
	}
}
