package com.zaltenex.java.parser.annotation;

import com.zaltenex.java.JavaPropReference;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.ILog;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropReference;
import com.galvedor.prop.PropTypeException;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.w3c.dom.Element;

public class GAnnotation
	implements IPropReference, Cloneable
{
	/** Annotation type, image to show in GUI and type of reference to expect */
	private final AnnotationType type;

	/* True while this annotation is being constructed */
	private boolean initializing = true;

	/** If true, then this annotation has disposed */
	private boolean disposed;

	/** The container of all annotations */
	private AnnotationsContainer container;

	/** The property this annotation refers to (or null) */
	private JavaPropReference propReference;

	/**
	 * The AST node of the annotation in the parsed file (null when restored from XML)
	 */
	private ASTNode astNode;

	/**
	 * The "scope annotation" for this annotation. This is the start offset of an annotation
	 *   within the same container where "Scope Reference" was defined. The value is > 0 if
	 *   "Scope Reference" has been defined, and 0 otherwise.
	 */
	private int scopeStart;

	/**
	 * The annotation source position and length in the parsed file
	 */
	private int start;
	private int length;

	/** Path of the properties the annotation references */
	private String referencePath;

	/**
	 * The fully-qualified class name of the GProp derived class this annotation associates with
	 */
	private String typeClass;

	/**
	 * The fully-qualified class name of the value class this annotation associates with
	 */
	private String valueClass;


	/**
	 * Lookup from fully qualified annotation name to type, filled once when the class loads.
	 */
	private final static HashMap<String, AnnotationType> TYPES_BY_FQN = new HashMap<String, AnnotationType>();


	static
	{
		for (AnnotationType type: AnnotationType.values())
			TYPES_BY_FQN.put(type.fqn, type);
	}


	public static AnnotationType getSimpleNamedType(String name)
	{
		try
		{
			// A simple enum name is tried first; any other name falls back to the fully qualified
			// lookup, which returns null when unknown.
			return AnnotationType.valueOf(name);
		}
		catch (Exception e)
		{
			return getFQNType(name);
		}
	}


	public static AnnotationType getFQNType(String name)
	{
		return TYPES_BY_FQN.get(name);
	}


	/**
	 * Creates an annotation from a normal annotation node referring to the given path.
	 */
	GAnnotation(AnnotationsContainer container, AnnotationType type, String referencePath,
		NormalAnnotation node, int scopeStart)
	{
		this(container, type, referencePath, (ASTNode)node, scopeStart);
	}


	/**
	 * Creates an annotation from a string literal referring to the given property.
	 */
	GAnnotation(AnnotationsContainer container, AnnotationType type, GProp<?> holder,
		StringLiteral node, int scopeStart)
	{
		this(container, type, holder != null ? holder.getReferencePropName() : null, node, scopeStart);
	}

	private GAnnotation(AnnotationsContainer container, AnnotationType type, String referencePath,
		ASTNode node, int scopeStart)
	{
		this.container = container;
		this.type = type;
		this.astNode = node;
		// Start offset is the key in the container, so it must be set before addAnnotation.
		this.start = node.getStartPosition();
		this.length = node.getLength();
		this.scopeStart = scopeStart;
		// Registered before the reference exists, so resolving can already find this annotation
		// through the container.
		container.addAnnotation(this);
		propReference = new JavaPropReference(referencePath, null, this);
		// Requires the container's parsed source to be set before parsing creates annotations.
		propReference.resolve(container.getParsedSource().getSourceFile(), true, null);
		initializing = false;
	}


	/**
	 * Construct from the XML information written previously
	 */
	GAnnotation(AnnotationsContainer container, Element element)
		throws PropException
	{
		this.container = container;
		this.type = getSimpleNamedType(element.getAttribute("type"));
		if (this.type == null)
			throw new PropException(container, "Annotation type not found: " + element);
		// Tracks which attribute is being parsed so the error message names it.
		String attribute = "start";
		try
		{
			this.start = Integer.parseInt(element.getAttribute("start"));
			attribute = "length";
			this.length = Integer.parseInt(element.getAttribute("length"));
			attribute = "scopeStart";
			String scopeStart = element.getAttribute("scopeStart").trim();
			// A missing scopeStart attribute means no scope, stored as 0.
			this.scopeStart = scopeStart.isEmpty() ? 0 : Integer.parseInt(scopeStart);
		}
		catch (NumberFormatException e)
		{
			throw new PropException(container,
				"Error getting '" + attribute + "': " + element + ": " + e);
		}
		String typeClass = element.getAttribute("typeClass");
		this.typeClass = typeClass.isEmpty() ? null : typeClass;
		String valueClass = element.getAttribute("valueClass");
		this.valueClass = valueClass.isEmpty() ? null : valueClass;
		// Restored annotations have no AST node, so they can only be refactored after a fresh
		// parse.
		setReferencePath(element.getAttribute("reference"));
		this.initializing = false;
	}


	/**
	 * Dispose of this annotation
	 */
	void dispose()
	{
		JavaPropReference propReference;
		synchronized (this)
		{
			if (disposed)
				return;
			// Flag set under the lock so that concurrent dispose calls release the reference only
			// once.
			disposed = true;
			propReference = this.propReference;
			this.propReference = null;
		}
		if (propReference != null)
			propReference.dispose();
		// Removes any pending refactoring so that no edit is applied for a disposed annotation.
		container.removeRefactorable(this);
	}


	/**
	 * Writes the annotation in XML format. The specified element represents an
	 *   "annotation" tag that will be re-initialized with the content of this annotation
	 */
	synchronized void writeXml(Element element)
	{
		element.setAttribute("type", type.toString());
		element.setAttribute("start", Integer.toString(start));
		element.setAttribute("length", Integer.toString(length));
		if (referencePath != null)
			element.setAttribute("reference", referencePath);
		// Zero means no scope and is not written; the reader treats an absent attribute as 0.
		if (scopeStart > 0)
			element.setAttribute("scopeStart", Integer.toString(scopeStart));
		if (typeClass != null)
			element.setAttribute("typeClass", typeClass);
		if (valueClass != null)
			element.setAttribute("valueClass", valueClass);
	}


	/**
	 * Set the "typeClass" of this annotation to the name of the given class. The container
	 *   is notified when the value changes.
	 *
	 * @param clazz The class whose name is stored, or null
	 * @return True if the value was changed
	 */
	boolean setTypeClass(Class<? extends GProp> clazz)
	{
		if (disposed)
			return false;
		String name = clazz != null ? clazz.getName() : null;
		synchronized (this)
		{
			// Null-safe comparison: null to null counts as no change and fires no event.
			if (name != null ? name.equals(typeClass) : typeClass == null)
				return false;
			typeClass = name;
		}
		container.onAnnotationChanged(this);
		return true;
	}


	/**
	 * Set the "valueClass" of this annotation to the name of the given class. The container
	 *   is notified when the value changes.
	 *
	 * @param clazz The class whose name is stored, or null
	 * @return True if the value was changed
	 */
	boolean setValueClass(Class<?> clazz)
	{
		if (disposed)
			return false;
		String name = clazz != null ? clazz.getName() : null;
		synchronized (this)
		{
			if (name != null ? name.equals(valueClass) : valueClass == null)
				return false;
			valueClass = name;
		}
		container.onAnnotationChanged(this);
		return true;
	}


	/**
	 * Clones this annotation for a cloned container
	 */
	synchronized GAnnotation cloneFor(AnnotationsContainer container)
	{
		assert(!disposed) : "Disposed!";
		try
		{
			GAnnotation c = (GAnnotation)super.clone();
			// The copy must not share the original's reference, which would be disposed twice.
			c.propReference = null;
			c.container = container;
			c.disposed = false;
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}


	/**
	 * Returns the type of reference type
	 */
	public IPropReference.IRefType getReferenceType()
	{
		return IPropReference.RefType.Annotation;
	}


	/** Position of this annotation in the source file */
	int getStart()
	{
		return start;
	}


	/**
	 * Resolve the the path referred to in this annotation
	 */
	boolean resolve(boolean doReCheck, GEvent event)
	{
		if (disposed || container.isDisposed())
			return false;
		JavaPropReference propReference = this.propReference;
		if (propReference == null)
			return false;

		// Find the source file referred to by the container
		ParsedJavaSource parsedSource = container.getParsedSource();
		if (parsedSource == null || parsedSource.isDisposed())
			return false;

		IFile file = parsedSource.getSourceFile();
		if (file == null)
			return false;

		// Succeeds only when the reference resolve returns 1.
		return propReference.resolve(file, doReCheck, event) == 1;
	}


	/**
	 * Set the name of the property this annotation refers to. A null or empty path
	 *   removes the reference.
	 *
	 * @param referencePath Path of the referenced property
	 * @return True if the name was changed
	 */
	boolean setReferencePath(String referencePath)
	{
		if (disposed)
			return false;
		synchronized (this)
		{
			if (referencePath == null || referencePath.isEmpty())
			{
				if (this.referencePath == null)
					return false;
				this.referencePath = null;
				// An empty path is treated like null: the reference is dropped and disposed.
				if (this.propReference != null)
				{
					this.propReference.dispose();
					this.propReference = null;
				}
				return true;
			}
			if (referencePath.equals(this.referencePath))
				return false;
			this.referencePath = referencePath;
			if (propReference == null)
			{
				// No reference yet, create one
				propReference = new JavaPropReference(referencePath, null, this);
				return true;
			}
		}
		// While we have a reference, just change it
		propReference.setName(referencePath);
		return true;
	}


	/**
	 * Change notification from the IPropReference child of this annotation property, this
	 *   occurs when a referenced property has been changed.
	 *
	 * @param propRef The changed PropReference
	 * @param event Event code that describes the change to the reference
	 */
	public void onReferenceEvent(PropReference propRef, ReferenceChangeEvent event, GEvent e)
	{
		if (disposed)
			return;
		switch (event)
		{
			case FOUND:
			case FOUND_WRONG_CLASS:
				// The referenced property is present: update the reference path
				updateReferencePath(propRef);
				break;
			case BROKEN:
				// The container's source file has to be recompiled
				container.requestRecompile();
				break;
			case RENAMED:
			case MOVED:
				// Update the reference path to the renamed or moved property
				updateReferencePath(propRef);
				break;
			case DISPOSED:
				// Ignored
				break;
		}
	}


	/**
	 * Project prefix has changed, check if our reference needs to be changed
	 */
	void renamePrefix(String oldPrefix, String newPrefix)
	{
		String path = this.referencePath;
		if (path == null)
			return;
		// Only paths that start with the old prefix followed by ':' are rewritten, e.g. "old:a/b"
		// becomes "new:a/b"; "older:x" is left as is.
		if (!path.startsWith(oldPrefix + ":"))
			return;
		path = newPrefix + path.substring(oldPrefix.length());
		boolean hadPath;
		boolean recompile;
		synchronized (this)
		{
			if (disposed || path.equals(this.referencePath))
				return;
			hadPath = this.referencePath != null;
			recompile = !initializing;
			this.referencePath = path;
		}
		// A changed existing path needs a source edit; a first path set after construction only
		// needs a recompile.
		if (hadPath)
			container.addRefactorable(this);
		else if (recompile)
			container.requestRecompile();
	}


	/**
	 * Method of IPropReference used to check if the reference is valid.
	 */
	public boolean isReferenceValid(GProp<?> property)
	{
		return true;
	}


	/**
	 * Update the reference path to new value
	 */
	private void updateReferencePath(PropReference propRef)
	{
		String astPath;
		// Types with a processor turn the property into the path as written in the source;
		// otherwise the reference name is used as is.
		if (type.processor != null)
		{
			try
			{
				astPath = type.processor.getReferencePath(propRef.getProperty());
			}
			catch (IllegalStateException e)
			{
				if (!disposed)
					ILog.WARNING(getClass(), "Annotation refactoring operation failed", e);
				return;
			}
			catch (PropTypeException e)
			{
				if (!disposed)
					ILog.WARNING(getClass(), "Annotation refactoring operation failed", e);
				return;
			}
		}
		else
		{
			astPath = propRef.getName();
		}
		boolean hadPath;
		boolean recompile;
		synchronized (this)
		{
			if (disposed || astPath.equals(this.referencePath))
				return;
			hadPath = referencePath != null;
			recompile = !initializing;
			this.referencePath = astPath;
		}
		// Same rule as renamePrefix: edit the source if a path existed, else recompile.
		if (hadPath)
			container.addRefactorable(this);
		else if (recompile)
			container.requestRecompile();
	}


	/**
	 * Add the text edit that rewrites the reference of this annotation in the source
	 */
	void addRefactorEdit(MultiTextEdit multiEdits)
		throws MalformedTreeException, JavaModelException, IllegalArgumentException
	{
		if (disposed)
			return;

		String path = referencePath;
		if (path == null || path.isEmpty())
		{
			ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" +
				astNode + "', reference is not found");
			return;
		}

		if (astNode == null)
		{
			ILog.SEVERE(GAnnotation.class, "Failure to perform refactor operation of full path " +
				"reference " + referencePath + " to " + path + ": AST annotation is not set");
			return;
		}

		// Full path replacement might be an error so we use a trivial check of the replacement
		//   as a measure to prevent damage of replacing valid reference with an unupdated one

		if (type.processor != null)
		{
			if (type.processor.getScopeClass() != null)
			{
				// The scope must be resolved to perform refactoring checks, therefore
				//    find the scope annotation and get its property reference.
				GAnnotation annotation = container.getAnnotation(scopeStart);
				if (annotation == null)
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"' with missing scope annotation with refactor reference '" +
						referencePath + "'");
					return;
				}
				GProp<?> scopeProperty = annotation.getProperty();
				if (scopeProperty == null)
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"' with unresolved scope property with refactor reference '" +
						referencePath + "'");
					return;
				}
				String scopePath = scopeProperty.getReferencePropName();
				GProp<?> referenced = getProperty();
				if (referenced == null)
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"' with unresolved reference property of refactor reference '" +
						referencePath + "' in scope '" + scopePath + "'"
						);
					return;
				}
				String referencedPath = referenced.getReferencePropName();
				// The trailing '/' keeps a sibling such as "a/bc" from matching scope "a/b".
				if (!referencedPath.startsWith(scopePath + "/"))
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"', referenced property '" + referencePath + "' in scope '" +
						scopePath + "' has been moved out of scope to '" +
						referencedPath + "'");
					return;
				}
				try
				{
					// The path as written in the annotation
					path = type.processor.getReferencePath(referenced);
				}
				catch (IllegalStateException e)
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"', referenced property '" + referencePath + "' in scope '" +
						scopePath + "' failed to return a reference path", e);
					return;
				}
				catch (PropTypeException e)
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"', referenced property '" + referencePath + "' in scope '" +
						scopePath + "' failed to return a reference path", e);
					return;
				}
			}

			// Replace the string literal with the new path
			StringLiteral tag = (StringLiteral)astNode;
			AST ast = tag.getAST();
			StringLiteral literal = ast.newStringLiteral();
			literal.setLiteralValue(path);

			ASTRewrite re = ASTRewrite.create(ast);
			re.replace(tag, literal, null);
			multiEdits.addChild(re.rewriteAST());
		}
		else
		{
			// The reference is held in the "name" member for scoped annotations,
			//   otherwise in the "ref" member
			boolean inScope = type.scope != null;
			if (inScope)
			{
				// The scope must be resolved to perform refactoring checks
				GAnnotation annotation = scopeStart > 0 ? container.getAnnotation(scopeStart) : null;
				if (annotation == null)
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"' with missing scope annotation with refactor reference '" +
						referencePath + "'");
					return;
				}
				// Scoped paths are written relative to the scope, e.g. scope "p/s" with full path
				// "p/s/x" writes "x".
				String scopePath = annotation.referencePath + "/";
				if (!path.startsWith(scopePath))
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"' with scope annotation '" + annotation.astNode +
						"': the requested refactoring reference '" + path +
						"' is inconsitent with previous references");
					return;
				}
				path = path.substring(scopePath.length());
				if (path.isEmpty())
				{
					ILog.WARNING(GAnnotation.class,
						"Skipping refactor operation for annotation '" + astNode +
						"' to requested empty reference with full reference '" +
						referencePath + "'");
					return;
				}
			}

			String annotationTagName = inScope ? "name" : "ref";
			// Replace the value of the matching member
			for (Iterator<?> it = ((NormalAnnotation)astNode).values().iterator(); it.hasNext(); )
			{
				MemberValuePair tag = (MemberValuePair)it.next();
				if (!annotationTagName.equals(tag.getName().getIdentifier()))
					continue;
				// Only the first member with the matching name is rewritten.
				StringLiteral literal = astNode.getAST().newStringLiteral();
				literal.setLiteralValue(path);
				ASTRewrite re = ASTRewrite.create(tag.getAST());
				re.set(tag, MemberValuePair.VALUE_PROPERTY, literal, null);
				multiEdits.addChild(re.rewriteAST());
				return;
			}
			ILog.WARNING(GAnnotation.class,
				"Skipping refactor operation for annotation '" + astNode +
				"' to requested full reference '" + referencePath + "': annotation tag " +
				"name '" + annotationTagName + "' is not found");
		}
	}


	/**
	 * The property referred to by this reference (or null if not set)
	 */
	GProp<?> getProperty()
	{
		JavaPropReference propReference = this.propReference;
		return propReference != null ? propReference.getProperty() : null;
	}
}
