/*
 * Groups the JavaClass objects of one source, keyed by class name, and keeps them in step with
 * file moves, deletions and refactorings. getClass creates or shares a class, removeClass disposes
 * the source once it is empty, and dispose unregisters it from JavaManager. Change notices are
 * coalesced: triggerSWTChangeEvent queues at most one runnable on the SWT display thread, and that
 * runnable calls notifyJavaChanged on each class. validateClass and validateMethod memoize results
 * in one shared cache until clearCache. Methods copy the classes into an array under the lock and
 * call into JavaClass after releasing it.
 */
package com.zaltenex.java;

import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.ModuleModel;
import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.widgets.Display;

public class JavaSource 
{	public static final String NOT_PROCESSED = "n/a";
	
	public enum Type 
	{	UNRESOLVED,
		BINARY,
		PARSED;
	}
	
	private final ModuleModel moduleModel;
	/**
	 * Keyed by fully qualified class name and guarded by this.
	 */
	private final HashMap<String, JavaClass> javaClasses;
	private final Type type;
	
	protected IFile sourceFile;
	private boolean disposed;
	/**
	 * True while a change runnable is queued. It is set under the runnable's lock and cleared when
	 * the runnable starts.
	 */
	private boolean changePending;
	private Runnable changeEventRunnable;
	/**
	 * Holds two kinds of entries: keys of validated classes mapped to themselves, and method keys
	 * mapped to their MethodLookup.
	 */
	private HashMap<String, Object> validationCache; // Cleared by clearCache
	
	/**
	 * An unresolved source tied only to a module model, with no file.
	 */
	JavaSource(ModuleModel moduleModel)
	{	this.moduleModel = moduleModel;
		type = Type.UNRESOLVED;
		javaClasses = new HashMap<String, JavaClass>(1);
		initChangeEventRunnable();
	}

	/**
	 * The type is chosen by the subclass. This constructor has no module model and starts with
	 * room for many classes.
	 */
	protected JavaSource(Type type)
	{	this.type = type;
		javaClasses = new HashMap<String, JavaClass>(64);
		moduleModel = null;
		initChangeEventRunnable();
	}
	
	protected JavaSource(IFile sourceFile, ModuleModel moduleModel)
	{	this.sourceFile = sourceFile;
		this.moduleModel = moduleModel;
		type = Type.PARSED;
		javaClasses = new HashMap<String, JavaClass>(1);
		initChangeEventRunnable();
	}

	public String getFileName()
	{	if (sourceFile != null)
			return sourceFile.getFullPath().toString();

		return "?";
	}
	
	/**
	 * Returns false if already disposed, so disposal runs once. The classes are disposed and the
	 * source is unregistered outside the lock.
	 */
	protected boolean dispose()
	{	JavaClass[] javaClassArray;
		synchronized (this)
		{	if (disposed)
				return false;
			
			disposed = true;
			javaClassArray = javaClasses.values().toArray(new JavaClass[javaClasses.size()]);
		}
		
		for (JavaClass javaClass: javaClassArray)
			javaClass.dispose();

		JavaManager.getInstance().unregisterSource(this);
		return true;
	}
	
	public boolean isDisposed()
	{	return disposed;
	}

	protected int getJavaClassCount()
	{	return javaClasses.size();
	}
	
	/**
	 * Prefers the module model's Java project. If there is no model, it uses the file's project,
	 * and a CoreException from that lookup yields null.
	 */
	public IJavaProject getJavaProject()
	{	if (moduleModel != null)
			return moduleModel.getJavaProject();
		else if (sourceFile != null)
			try 
			{	return JavaHelper.getJavaProject(sourceFile.getProject());
			} 
			catch (CoreException e) {}
		
		return null;
	}

	ModuleModel getModuleModel() 
	{	return moduleModel;
	}
	
	public IFile getSourceFile() 
	{	return sourceFile;
	}
	
	public IProject getProject()
	{	return sourceFile != null ? sourceFile.getProject() : (moduleModel != null ? moduleModel.getProject(): null);
	}
	
	/**
	 * The first caller for a name creates the class with its listener. Later callers only add
	 * their listener, outside the lock.
	 */
	public JavaClass getClass(String className, IType iType, IClassReferenceListener listener)
	{	JavaClass javaClass;
		synchronized (this)
		{	javaClass = javaClasses.get(className);
			if (javaClass == null)
			{	javaClass = new JavaClass(this, className, iType, listener);
				javaClasses.put(className, javaClass);
				
				return javaClass;
			}
		}
		
		javaClass.addListener(listener);
		return javaClass;
	}
	
	/** Removes the class from this source, and disposes the source when no classes remain. */
	
	void removeClass(JavaClass javaClass)
	{	boolean isEmpty;
		synchronized (this)
		{	javaClasses.remove(javaClass.getClassName());
			isEmpty = javaClasses.isEmpty();
		}
		
		if (isEmpty)
			dispose();
	}
	
	public Type getType()
	{	return type;
	}
	
	/**
	 * Returns false when the given file is not this source's file. Otherwise it marks every class
	 * as having lost its source and schedules a change event.
	 */
	protected boolean onJavaSourceRemoved(IFile sourceFile) 
	{	JavaClass[] javaClassArray;
		synchronized (this)
		{	if (!sourceFile.equals(this.sourceFile))
				return false;
		
			if (javaClasses.isEmpty())
				return true;

			javaClassArray = javaClasses.values().toArray(new JavaClass[javaClasses.size()]);
		}
		
		for (JavaClass javaClass: javaClassArray)
			javaClass.markSourceRemoved();
		
		triggerSWTChangeEvent();
		return true;
	}

	// Updates the class names when the source file is moved or renamed
	protected void onJavaSourceMoved(IFile sourceFile, String oldPackageName, String newPackageName)
	{	JavaClass[] javaClassArray;
		synchronized (this)
		{	this.sourceFile = sourceFile;

			if (disposed || javaClasses.isEmpty())
				return;
			
			javaClassArray = javaClasses.values().toArray(new JavaClass[javaClasses.size()]);
		}
		
		// Example: old package "a.b" becomes the prefix "a.b.", so classNameStartPos is 4. With
		// new package "c", class "a.b.Foo" becomes "c." + "Foo" = "c.Foo". An empty default
		// package stays empty, giving a start position of 0.
		if (!oldPackageName.isEmpty())
			oldPackageName += ".";
		
		if (!newPackageName.isEmpty())
			newPackageName += ".";
				
		int classNameStartPos = oldPackageName.length();

		for (JavaClass javaClass: javaClassArray)
		{	String oldClassName = javaClass.getClassName();
			if (oldClassName.startsWith(oldPackageName))
				javaClass.rename(newPackageName + oldClassName.substring(classNameStartPos));
			else
				ILog.WARNING(JavaSource.class, "Class '" + oldClassName + "' for file '" + sourceFile.getFullPath() + "' doesn't start with '" + oldPackageName + 
						"' in onJavaSourceMoved");
		}

		// References are re-resolved after the renames so they see the new class names.
		resolveClassReferences();
		
		triggerSWTChangeEvent();
	}

	/** Renames all JavaClasses in same package, or an explicit class. */
	protected void onRefactoringChange(String className, String oldName, String newName)
	{	JavaClass[] javaClassArray;

		synchronized (this)
		{	if (disposed || javaClasses.isEmpty())
				return;
			
			javaClassArray = javaClasses.values().toArray(new JavaClass[javaClasses.size()]); //A copy, to avoid deadlocks when updating references
		}
		
		// With className set, the text before the first comma of oldName and newName is taken as
		// the package, and the rest of oldName as the members. Example: oldName "a.b,foo" gives
		// package "a.b" and members "foo".
		if (className != null)
		{	for (JavaClass javaClass: javaClassArray)
				if (javaClass.getClassName().equals(className))
				{	int pos = oldName.indexOf(',');
				
					String fieldsAndMethods = oldName.substring(pos + 1);
					String oldPackageName = oldName.substring(0, pos);
					String newPackageName = newName.substring(0, newName.indexOf(','));
					
					javaClass.notifyMethodRenamed(oldPackageName, newPackageName, fieldsAndMethods);
					break;
				}
		}
		else
		{	String oldNameWPoint = oldName + ".";
			
			for (JavaClass javaClass: javaClassArray)
			{	String prevName = javaClass.getClassName();
				
				if (prevName.equals(oldName))
					javaClass.rename(newName);
				else if (prevName.startsWith(oldNameWPoint))
					javaClass.rename(newName + prevName.substring(oldName.length()));
			}
		}
		
		triggerSWTChangeEvent();
	}
	
	public void resolveClassReferences()
	{	JavaClass[] javaClassArray;
		synchronized (this)
		{	if (javaClasses.isEmpty())
				return;
		
			javaClassArray = javaClasses.values().toArray(new JavaClass[javaClasses.size()]);
		}
		
		for (JavaClass javaClass: javaClassArray)
			javaClass.resolve(null);
	}
	
	private void initChangeEventRunnable()
	{	changeEventRunnable = () ->
		{	changePending = false;

			JavaClass[] javaClassArray;
			synchronized (JavaSource.this)
			{	if (disposed || javaClasses.isEmpty())
					return;
				
				javaClassArray = javaClasses.values().toArray(new JavaClass[javaClasses.size()]);
			}
			
			for (JavaClass javaClass: javaClassArray)
				javaClass.notifyJavaChanged();
		};
	}

	/**
	 * At most one runnable is pending at a time. Calls made before it runs are dropped, so several
	 * changes produce one notification.
	 */
	public void triggerSWTChangeEvent()
	{	synchronized (this)
		{	if (disposed || javaClasses.isEmpty())
				return;
		}

		if (JavaManager.DEBUG)
			System.err.println("triggerSWTChangeEvent: " + getFileName() + ", classCount=" + getJavaClassCount());
		
		synchronized (changeEventRunnable)
		{	if (changePending)
				return; 
			
			changePending = true;
		}
					
		// Runs later on the SWT UI thread; this call does not wait for it.
		Display.getDefault().asyncExec(changeEventRunnable);
	}
		
	protected synchronized void clearCache()
	{	validationCache = null;
	}
	
	/**
	 * Only successes, meaning a null message, are cached, and a cached key returns null at once.
	 * Failures are recomputed on every call. The key joins all arguments with tabs.
	 */
	public synchronized String validateClass(IType iType, String superClassName, String annotationName, String attributeName, String attributeValue)
	{	String key = iType.getFullyQualifiedName('.') + "\t" + superClassName + "\t" + annotationName + "\t" + attributeName + "\t" + attributeValue;

		HashMap<String, Object> validationCache = this.validationCache;
		if (validationCache != null && validationCache.containsKey(key))
			return null;
		
		String msg = validateClassProcessors(iType, superClassName, annotationName, attributeName, attributeValue);
		// A subclass may override validateClassProcessors to return a message or null. Only the
		// exact sentinel falls through to the JavaHelper checks.
		if (msg == NOT_PROCESSED)
		{	msg = JavaHelper.validateClass(iType, superClassName);
			
			if (msg == null && annotationName != null)
				msg = JavaHelper.checkAnnotation(iType, annotationName, attributeName, attributeValue);
		}
		
		if (msg == null)
		{	if (validationCache == null)
				this.validationCache = validationCache = new HashMap<String, Object>();
			
			validationCache.put(key, key);
		}
		
		return msg;
	}
	
	protected String validateClassProcessors(IType iType, String superClassName, String annotationName, String attributeName, String attributeValue)
	{	return NOT_PROCESSED;
	}

	/**
	 * Unlike validateClass, every result is cached as a MethodLookup, whether or not it reports a
	 * problem.
	 */
	public synchronized MethodLookup validateMethod(IType iType, String methodName, boolean isStatic, String fullAnnotation,
		String matchMember, String matchValue, boolean matchWildcard)
	{	String key = iType.getFullyQualifiedName('.') + "\t" + methodName + "\t" + isStatic + "\t" + fullAnnotation + "\t" + matchMember + 
			"\t" + matchValue + "\t" + matchWildcard;
		HashMap<String, Object> mrtCache = validationCache;
		
		Object obj;
		// The instanceof test also skips the string entries stored by validateClass in the same
		// map.
		if (mrtCache != null && (obj = mrtCache.get(key)) instanceof MethodLookup)
			return (MethodLookup)obj;
		
		MethodLookup methodLookup = validateMethodProcessors(iType, methodName, isStatic, fullAnnotation, matchMember, matchValue, matchWildcard);
		
		if (methodLookup == null)
			methodLookup = JavaHelper.validateMethod(iType, methodName, isStatic, fullAnnotation, matchMember, matchValue, matchWildcard);
			
		if (mrtCache == null)
			validationCache = mrtCache = new HashMap<String, Object>();

		mrtCache.put(key, methodLookup);
		
		return methodLookup;
	}
	
	protected MethodLookup validateMethodProcessors(IType iType, String methodName, boolean isStatic, String fullAnnotation,
		String matchMember, String matchValue, boolean matchWildcard)
	{	return null;
	}
	
	/**
	 * Adds only public top-level classes to the caller's list.
	 */
	protected synchronized void getPublicOrStaticClasses(ArrayList<JavaClass> publicAndstaticJavaClasses)
	{	for (JavaClass javaClass: javaClasses.values())
			if (javaClass.isPublicTopLevel())
				publicAndstaticJavaClasses.add(javaClass);
	}
}
