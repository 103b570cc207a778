/*
 * Static helpers over the Eclipse Java model and the JDT DOM that find, check, create and open
 * Java classes and methods for the application. Class checks run canInstantiate inside
 * validateClass. Both the workspace type dialog and the class tree apply validateClass and an
 * optional annotation test before they offer a type. Annotation checks go through
 * getAnnotationsMatch, whose score from 0 to 3 checkAnnotation, hasAnnotation and validateMethod
 * turn into booleans, messages or a MethodLookup. Bindings come from ASTParser instances cached
 * per thread and per language level in one shared, synchronized map. Method signatures are cached
 * in their file's ParsedJavaSource when one exists.
 */
package com.zaltenex.java;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.java.parser.type.IzMethodDeclaration;
import com.zaltenex.java.parser.type.IzTypeDeclaration;
import com.zaltenex.java.prop.IClassReferenceListener;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.prop.editor.dialog.SelectCNDialog;
import com.zaltenex.swt.IValidateSelection;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMemberValuePair;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.SharedASTProvider;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.SelectionDialog;

public class JavaHelper {

	/**
	 * Highest Java language level used here: it is the AST level passed to reconcile and the upper
	 * bound that getASTParser clamps requested levels to.
	 */
	public static final int MAX_COMPILER_COMPLIANCE_LEVEL = 15;

	/**
	 * Shared zero-length result that getSelection returns when nothing in the selection is a Java
	 * element.
	 */
	public static final IJavaElement[]	EMPTY_JAVA_ELEMENTS	= new IJavaElement[0];

	public static final String ERR_PROJECT_CLOSED = "Project is closed";
	public static final String ERR_CLASS_NOT_FOUND = "Class not found";
	public static final String ERR_NOT_CLASS = "Not a class";
	/**
	 * Ends with an opening quote; validateClass appends the interface name and the closing quote.
	 */
	public static final String ERR_CLASS_NOT_IMPLEMENTING_INTERFACE = "Class does not implement interface '";
	public static final String ERR_CLASS_ABSTRACT = "Class is abstract";
	public static final String ERR_CLASS_LOCAL = "Class is local - needs wrapping instance";
	public static final String ERR_INNER_CLASS = "Class cannot be an inner class";
	public static final String ERR_CLASS_CANNOT_INSTANTIATE = "Cannot instantiate class";
	public static final String ERR_CLASS_INTERFACE = "Interface, not a class";
	public static final String ERR_CLASS_NOT_PUBLIC = "Class is not public";
	public static final String ERR_CLASS_CONSTRUCTOR_NOT_PUBLIC = "Constructor without arguments is not public";
	public static final String ERR_CLASS_MISSING_PUBLIC_CONSTRUCTOR = "Missing public constructor without arguments";

	/**
	 * Reflective handle on IType.getClassFile, looked up on first use and kept for later calls. It
	 * stays null after a failed lookup, so the next call tries again.
	 */
	private static Method classFileMethod;
	/**
	 * Calls getClassFile on the type through the cached reflective handle. A failure of either the
	 * lookup or the call is logged as severe and yields null instead of an exception.
	 */
	public static IClassFile getClassFile(IType type) {
		if (classFileMethod == null) {
			try {
				classFileMethod = IType.class.getDeclaredMethod("getClassFile");
			} catch (NoSuchMethodException | SecurityException ex) {
				ILog.SEVERE(JavaHelper.class, "Failed retrieving " + IType.class + " method getClassFile() returning " + IClassFile.class + " instance", ex);
				return null;
			}
		}
		try {
			return (IClassFile) classFileMethod.invoke(type);
		} catch (Exception ex) {
			ILog.SEVERE(JavaHelper.class, "Failed retrieving " + type.getFullyQualifiedName() + " call getClassFile() returning " + IClassFile.class + " instance", ex);
		}
		return null;
	}

	/**
	 * Resolves the module model from the root of the property tree and asks JavaManager for the
	 * class there, passing the listener along. Gives null when the property does not sit under a
	 * module root.
	 */
	public static JavaClass createClassReference(GProp<?> context, String className, IClassReferenceListener listener) {
		ModuleModel model = findModel(context);
		return model != null ? JavaManager.getInstance().findClass(model, className, listener) : null;
	}

	/**
	 * True only when the property belongs to a module model and that model's Java project can find
	 * the type by name; a Java model error counts as absent.
	 */
	public static boolean verifyPresence(GProp<?> context, String className) {
		try {
			ModuleModel model = findModel(context);
			return model != null && model.getJavaProject().findType(className) != null;
		} catch (JavaModelException ex) {
		}
		return false;
	}

	public static List<JavaClass> getPublicOrStaticClasses() {
		JavaManager jm = JavaManager.getInstance();
		return jm.getPublicOrStaticClasses();
	}

	public static List<String> getAvailableMethods(IType type, String classAnnotation, String methodPrefixAnnotation) {
		JavaManager jm = JavaManager.getInstance();
		return jm.getAvailableMethods(type, classAnnotation, methodPrefixAnnotation);
	}

	/**
	 * Only a property whose topmost parent is a ModuleRootPropCnr has a model; anything else gives
	 * null.
	 */
	private static ModuleModel findModel(GProp<?> context) {
		Object rootProp = context.getRootParentNoAssert();
		return rootProp instanceof ModuleRootPropCnr ? ((ModuleRootPropCnr)rootProp).getModel() : null;
	}

	/**
	 * Shows the JDT type selection dialog, limited to classes that pass validateClass and, when an
	 * annotation is given, carry it. With a null scope every Java project of the workspace is
	 * scanned, and closed projects are skipped. Gives the dot-qualified name of the chosen type,
	 * or null on cancel, on an empty result or on a Java model error, which is logged as a
	 * warning.
	 */
	public static String listJavaClassSource(Shell parent, IJavaProject scope, String title, String message, String superInterface, String annotation, IJavaElement selection) {

		try {
			ArrayList<IJavaElement> elements = new ArrayList<>();
			Collection<IJavaProject> projects;
			if (scope != null) {
				projects = Arrays.asList(new IJavaProject[] {
						scope
				});
			} else {
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IJavaModel javaModel = JavaCore.create(root);
				projects = Arrays.asList(javaModel.getJavaProjects());
			}

			// Find all classes in workspace
			for (IJavaProject javaProject: projects) {
				if (javaProject.isOpen()) {
					for (IPackageFragment pkg: javaProject.getPackageFragments()) {
						for (ICompilationUnit cu: pkg.getCompilationUnits()) {
							// getTypes yields only the top-level types of each compilation unit,
							// so nested classes never reach the dialog from this scan.
							for (IType type: cu.getTypes()) {
								if (validateClass(type, superInterface) == null) {
									if (annotation == null || hasAnnotation(type, annotation)) {
										elements.add(type);
									}
								}
							}
						}
					}
				}
			}
			// The search scope is built from the filtered types alone, so the dialog can only list
			// what passed both checks above.
			IJavaSearchScope searchScope = SearchEngine.createJavaSearchScope(elements.toArray(new IJavaElement[elements.size()]));
			SelectionDialog dialog = JavaUI.createTypeDialog(parent, new ProgressMonitorDialog(parent), searchScope, IJavaElementSearchConstants.CONSIDER_CLASSES, false);
			dialog.setTitle(title);
			dialog.setMessage(message);
			if (selection != null) {
				dialog.setInitialSelections(new Object[] {selection});
			}
			if (dialog.open() == Window.OK) {
				Object[] types = dialog.getResult();
				if (types != null && types.length > 0) {
					// The dialog was created for single selection, so only the first result is
					// read.
					IType type = (IType)types[0];
					return type.getFullyQualifiedName('.');
				}
			}
		} catch (JavaModelException ex) {
			ILog.WARNING(JavaHelper.class, "listJavaClassSource failed: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Opens the element in its Java editor and returns true. Returns false on a null element, when
	 * no editor part comes back or when opening throws; a warning or error box is shown only when
	 * a parent shell is given.
	 */
	public static boolean gotoJava(Shell parent, String title, IJavaElement element)  {
		if (element != null) {
			try {
				if (JavaUI.openInEditor(element) == null) {
					if (parent != null) {
						Activator.messageBox(parent, title, "Failed to open the Java editor.", SWT.ICON_WARNING | SWT.OK);
					}
					return false;
				}
				return true;
			} catch (PartInitException | JavaModelException ex) {
				if (parent != null) {
					Activator.openError(parent, title, "Failed to open the Java editor.", ex);
				}
			}
		}
		return false;
	}

	/**
	 * Creates the class with the editor opened on it and returns its fully qualified name, or null
	 * when no type was created.
	 */
	public static String createJavaClassSource(IJavaProject project, String fullName) {
		IType type = createJavaClassSourceType(project, fullName, true);
		return type != null ? type.getFullyQualifiedName() : null;
	}

	/**
	 * Runs AddClassAction for the given name. When the action produced a type, that type's
	 * compilation unit is reconciled before the type is returned; any other outcome gives null.
	 */
	public static IType createJavaClassSourceType(IJavaProject project, String fullName, boolean openEditor) {
		AddClassAction action = new AddClassAction(project, fullName);
		action.setOpenEditorOnFinish(openEditor);
		action.run();
		Object obj = action.getCreatedElement();
		if (!(obj instanceof IType)) {
			return null;
		}
		IType type = (IType)obj;
		reconcile(type);
		return type;
	}

	/**
	 * Reconciles the type's compilation unit at the maximum AST level with forced problem
	 * detection and statement recovery, and returns the AST that reconcile produced. The result
	 * may be null. A Java model error is logged only while the resource is still accessible, so a
	 * deleted or closed file fails quietly.
	 */
	public static CompilationUnit reconcile(IType type) {
		CompilationUnit cu = null;
		try {
			ICompilationUnit icu = type.getCompilationUnit();
			cu = icu.reconcile(MAX_COMPILER_COMPLIANCE_LEVEL, true, true, null, null);
		} catch (JavaModelException ex) {
			IResource resource = type.getResource();
			if (resource != null && resource.isAccessible()) {
				ILog.SEVERE(JavaHelper.class, "Failed reconcile of " + resource.getFullPath() + " (class " + type.getFullyQualifiedName() + ")", ex);
			}
		}
		return cu;
	}

	/**
	 * Gives null for an acceptable name, otherwise a message. The text is checked against the
	 * package name rules at source and compliance level 14, and only error severity rejects it, so
	 * a name that draws just a warning passes.
	 */
	public static String validateClassName(String text) {
		if (text.isEmpty()) {
			return "Empty class name";
		}
		IStatus status = JavaConventions.validatePackageName(text, JavaCore.VERSION_14, JavaCore.VERSION_14);
		return status.getSeverity() == IStatus.ERROR ? status.getMessage() : null;
	}

	/**
	 * Strips type arguments from the binding's qualified name:
	 * java.util.Map<java.lang.String,java.lang.Integer> becomes java.util.Map. A name without '<'
	 * is returned unchanged.
	 */
	public static String getClassFQN(ITypeBinding classBinding) {
		String name = classBinding.getQualifiedName();
		int pos = name.indexOf('<');
		return pos < 0 ? name : name.substring(0, pos);
	}

	/**
	 * Gives null when the type can be created through a public no-argument constructor, otherwise
	 * a message naming the first rule that failed. The checks run in this order: enum, interface,
	 * non-class, abstract, local, non-public, non-static member. A non-public abstract class
	 * therefore reports abstract. Any exception from the Java model yields
	 * ERR_CLASS_CANNOT_INSTANTIATE.
	 */
	public static String canInstantiate(IType type) {
		// Verify the selection is a public Class, not public abstract and not Interface
		try {
			boolean hasConstructor = false;
			int modifiers = type.getFlags();
			if (type.isEnum()) {
				return "Enum, not a class";
			} else if (type.isInterface()) {
				return ERR_CLASS_INTERFACE;
			} else if (!type.isClass()) {
				return ERR_NOT_CLASS;
			} else if (Flags.isAbstract(modifiers)){
				return ERR_CLASS_ABSTRACT;
			} else if (type.isLocal()) { // Class is nested in method
				return ERR_CLASS_LOCAL;
			} else if (!Flags.isPublic(modifiers)) { // Class is not public
				return ERR_CLASS_NOT_PUBLIC;
			} else if (!Flags.isStatic(modifiers) && type.getDeclaringType() != null) { // Class is not static and is defined in another class
				return ERR_INNER_CLASS;
			}
			// Check if class defines a no-args constructor
			for (IMethod method: type.getMethods()) {
				if (method.isConstructor()) {
					hasConstructor = true;
					if (method.getNumberOfParameters() == 0) {
						if (Flags.isPublic(method.getFlags())) {
							return null; // Valid class
						} else {
							return ERR_CLASS_CONSTRUCTOR_NOT_PUBLIC;
						}
					}
				}
			}
			return hasConstructor ? ERR_CLASS_MISSING_PUBLIC_CONSTRUCTOR : null;
		} catch (Exception exx) {
		}
		return ERR_CLASS_CANNOT_INSTANTIATE;
	}

	/**
	 * An element that adapts to IType is returned as is. One that only adapts to a compilation
	 * unit gives that unit's primary type, which can be null. Null input gives null.
	 */
	public static IType getIType(IAdaptable selection) {
		if (selection != null) {
			IType type = selection.getAdapter(IType.class);
			if (type != null) {
				return type;
			}
			ICompilationUnit icu = selection.getAdapter(ICompilationUnit.class);
			if (icu != null) {
				return icu.findPrimaryType();
			}
		}
		return null;
	}

	/**
	 * Gives null when the type is an instantiable class and, if requiredSuperInterface is set,
	 * implements that interface directly or through any supertype. Otherwise it gives a message; a
	 * Java model error while walking the hierarchy also ends in the not-implementing message.
	 */
	public static String validateClass(IType type, String requiredSuperInterface) {
		try {
			if (type == null || !type.isClass()) {
				return ERR_NOT_CLASS;
			}
			String msg = canInstantiate(type);
			if (msg != null) {
				return msg;
			} else if (requiredSuperInterface == null) {
				return null;
			}

			// Check for super interfaces
			for (IType interf: type.newSupertypeHierarchy(new NullProgressMonitor()).getAllInterfaces()) {
				if (interf.getFullyQualifiedName('.').equals(requiredSuperInterface)) {
					return null;
				}
			}
		} catch (JavaModelException ignore) {
		}
		return ERR_CLASS_NOT_IMPLEMENTING_INTERFACE + requiredSuperInterface + "'";
	}

	/**
	 * Scores how well an annotation array matches. The score is 1 when the annotation is present
	 * and matchMember is null. It is 2 when the member is present and matchValue is null, or when
	 * the member matches only through the '*' wildcard. It is 3 when the member value equals
	 * matchValue, and 0 when nothing matches. Source names are compared first, and bindings are
	 * resolved only when no annotation was written with the full name. An empty array gives 0.
	 */
	public static int getAnnotationsMatch(IAnnotation[] annotations, String fullAnnotation, String matchMember, String matchValue, boolean matchWildcard) {
		int retval = 0;
		if (annotations.length > 0) {
			try {
				boolean annotationHit = false;
				int pos = fullAnnotation.lastIndexOf('.');
				String shortAnnotation = pos > 0 ? fullAnnotation.substring(pos + 1) : "";
				for (IAnnotation anno: annotations) {
					String elementName = anno.getElementName();
					// getElementName is the name as written in source, so '@com.x.Ann' matches
					// here by its full name, while '@Ann' after an import matches only through the
					// simple-name branch below or the binding pass.
					if (elementName.equals(fullAnnotation)) {
						if (matchMember == null) {
							return 1;
						}
						// With a member requested, a full-name hit that fails the member test is
						// still remembered, so the binding pass below is skipped.
						annotationHit = true;
						int res = matchMemberPairs(anno.getMemberValuePairs(), matchMember, matchValue, matchWildcard);
						if (res > 0) {
							return res;
						}
					} else if (matchMember == null && elementName.equals(shortAnnotation)) {
						return 1;
					}
				}
				// Reached when no annotation was written with the full name, for example '@Ann'
				// while a member is requested. Each binding's annotation type then supplies the
				// resolved qualified name.
				if (!annotationHit) {
					// Resolve the annotation types through bindings
					int idx = 0;
					// createBindings returns one slot per element in the same order, so idx pairs
					// each binding with its source annotation. Null slots from an unresolvable
					// file fail the instanceof test and are skipped.
					for (IBinding binding: createBindings(annotations[0].getJavaProject(), (IJavaElement[]) (Object) annotations)) {
						if (binding instanceof IAnnotationBinding) {
							IAnnotationBinding anno = (IAnnotationBinding) binding;
							if (anno.getAnnotationType().getQualifiedName().equals(fullAnnotation)) {
								if (matchMember == null) {
									return 1;
								}
								int res = matchMemberPairs(annotations[idx].getMemberValuePairs(), matchMember, matchValue, matchWildcard);
								if (res > 0) {
									// A 3 ends the search at once; a 2 is kept while later
									// annotations may still give a 3.
									if (res == 3) {
										return 3;
									}
									retval = res;
								}
							}
						}
						idx++;
					}
				}
				return retval;
			} catch (JavaModelException ex) {
			}
		}
		return retval;
	}

	/**
	 * Scores the member-value pairs for matchMember. The score is 2 when the member is present and
	 * no value is asked for, and 3 when the string form of its value equals matchValue. It is 2
	 * when the value differs but wildcard matching is on and matchValue is '*', and 0 otherwise.
	 * For a member value "Foo", matchValue Foo gives 3 and Bar gives 0.
	 */
	private static int matchMemberPairs(IMemberValuePair[] pairs, String matchMember, String matchValue,
			boolean matchWildcard) {
		int retval = 0;
		for (IMemberValuePair pair: pairs) {
			if (matchMember.equals(pair.getMemberName())) {
				if (matchValue == null) {
					return 2;
				}
				Object value = pair.getValue();
				if (value != null && value.toString().equals(matchValue)) {
					return 3;
				} else if (matchWildcard && matchValue.equals("*")) {
					retval = 2;
				}
			}
		}
		return retval;
	}

	/**
	 * True when the type carries the annotation under its full name, its simple name or a resolved
	 * binding; member values are not examined.
	 */
	public static boolean hasAnnotation(IType type, String fullAnnotation) {
		try {
			return getAnnotationsMatch(type.getAnnotations(), fullAnnotation, null, null, false) != 0;
		} catch (JavaModelException ex) {
		}
		return false;
	}

	/**
	 * Last dotted segment: a.b.Ann gives Ann, and a name without a dot is returned unchanged.
	 */
	public static String nonFQN(String fullName) {
		int pos = fullName.lastIndexOf('.');
		return pos < 0 ? fullName : fullName.substring(pos + 1);
	}

	/**
	 * Null when the class carries the annotation with the required member value, or just the
	 * annotation when no member is asked for; otherwise a message telling what to add. A score of
	 * 2 with a member requested means the annotation lacks the right back-reference. A score of 0,
	 * or a Java model error, falls through to the must-be-annotated message.
	 */
	public static String checkAnnotation(IType classType, String fullAnnotation, String matchMember, String matchValue) {
		String annotationSpec = null;
		try {
			switch (getAnnotationsMatch(classType.getAnnotations(), fullAnnotation, matchMember, matchValue, false)) {
			case 3: // ok
				return null;
			case 1: // found only annotation
			case 2: // found annotation, missing back-ref
				if (matchMember != null) {
					String aAnnotationSpec = nonFQN(fullAnnotation);
					return "Class '" + classType.getTypeQualifiedName('.') + "' has the annotation '@" + aAnnotationSpec + "' but is missing a back-reference to the Class Reference: it should refer back to '" + matchValue + "', i.e. '@" + aAnnotationSpec + "(" + matchMember + " = \"" + matchValue + "\")'";
				} else {
					return null;
				}
			default:
				break;
			}
		} catch (JavaModelException ex) {
		}
		annotationSpec = nonFQN(fullAnnotation);
		if (matchMember != null) {
			annotationSpec += "(" + matchMember + " = \"" + matchValue + "\")";
		}
		return "Class '" + classType.getTypeQualifiedName('.') + "' must be annotated with '@" + annotationSpec + "'";
	}

	/**
	 * The required score tightens with the arguments. With no member any hit counts; with a member
	 * but no value the member must be present (2 or 3); with a value it must match exactly (3).
	 */
	public static boolean hasAnnotation(IMethod method, String fullAnnotation, String matchMember, String matchValue) {
		try {
			int res = getAnnotationsMatch(method.getAnnotations(), fullAnnotation, matchMember, matchValue, false);
			return matchMember == null ? res > 0 : matchValue == null ? res > 1 : res == 3;
		} catch (JavaModelException ex) {
		}
		return false;
	}

	/**
	 * Returns the first method, in getMethods order, that has the given name and carries the
	 * annotation. A null annotation accepts the first method of that name, so among overloads only
	 * the first is seen. Null when none matches or on a Java model error.
	 */
	public static IMethod getAnnotatedMethod(IType type, String methodName, String fullAnnotation) {
		try {
			for (IMethod meth: type.getMethods()) {
				if (meth.getElementName().equals(methodName)) {
					if (fullAnnotation == null || getAnnotationsMatch(meth.getAnnotations(), fullAnnotation, null, null, false) != 0) {
						return meth;
					}
				}
			}
		} catch (JavaModelException ex) {
		}
		return null;
	}

	/**
	 * Looks up a method by name and static-ness and packs the result into a MethodLookup. When a
	 * method qualifies, element is that method and msg stays unset. On failure msg explains why,
	 * and element points at the place to show it: the type or an imperfect method. A Java model
	 * error sets only msg.
	 */
	public static MethodLookup validateMethod(IType type, String methodName, boolean isStatic, String fullAnnotation, String matchMember, String matchValue, boolean matchWildcard) {
		MethodLookup res = new MethodLookup();
		try {
			// Without an annotation, any name match of the right static-ness wins. If only the
			// wrong kind exists the message names it: asking for a static run() when only an
			// instance run() exists reports the non-static method.
			if (fullAnnotation == null) {
				boolean methodHit = false;
				for (IMethod meth: type.getMethods()) {
					if (meth.getElementName().equals(methodName)) {
						methodHit = true;
						if (Flags.isStatic(meth.getFlags()) == isStatic) {
							res.element = meth;
							return res;
						}
					}
				}
				res.msg = !methodHit ? "Method '" + methodName + "' not found in class '" + type.getFullyQualifiedName('.') + "'" :
					isStatic ? "Non-static method '" + methodName + "' found in class '" + type.getFullyQualifiedName('.') + "'" :
						"Static method '" + methodName + "' found in class '" + type.getFullyQualifiedName('.') + "'";
				res.element = type;
				return res;
			}
			IMethod incompleteMeth = null;
			IMethod stubMeth = null;
			int stubRes = 0;
			for (IMethod meth: type.getMethods()) {
				if (meth.getElementName().equals(methodName) && Flags.isStatic(meth.getFlags()) == isStatic) {
					// Wildcard matching applies only to static methods; for instance methods a '*'
					// value is compared literally.
					int retval = getAnnotationsMatch(meth.getAnnotations(), fullAnnotation, matchMember, matchValue, matchWildcard && isStatic);
					switch (retval) {
					case 1: // Annotation but no member
						if (matchMember == null) {
							res.element = meth;
							return res; // Ok!
						} else if (stubRes == 0) {
							stubRes = 1;
							stubMeth = meth;
						}
						break;
					// The first method whose member is present but whose value does not match
					// becomes the candidate the message points at.
					case 2: // Annotation and member, but not match
						if (stubRes != 2) {
							stubMeth = meth;
							stubRes = 2;
						}
						break;
					case 3:
						res.element = meth;
						return res; // Ok!
					case 0:
						break;
					}
					// Remembers the first method with any annotation hit, for the
					// must-be-annotated message.
					if (incompleteMeth == null && retval > 0) {
						incompleteMeth = meth;
					}
				}
			}
			// Methods with the right name but the wrong static-ness or no annotation hit leave
			// incompleteMeth unset, so they count as not found and element falls back to the type.
			if (incompleteMeth == null) {
				res.msg = "Method '" + methodName + "' is not found in class '" + type.getFullyQualifiedName('.') + "'";
				res.element = type;
			} else if (stubMeth == null) {
				res.msg = "Method '" + methodName + "' in class '" + type.getFullyQualifiedName('.') + "' must be annotated with '@" + nonFQN(fullAnnotation) + "'";
				res.element = incompleteMeth;
			} else {
				String aAnnotationSpec = nonFQN(fullAnnotation);
				res.msg = "Method '" + methodName + "' in class '" + type.getFullyQualifiedName('.') + "' has the annotation '@" + aAnnotationSpec + "' but is missing a back-reference to the Method Reference: it should refer back to '" + matchValue + "', i.e. '@" + aAnnotationSpec + "(" + matchMember + " = \"" + matchValue + "\")'";
				res.element = stubMeth;
			}
		} catch (JavaModelException ex) {
			res.msg = "Failed looking up methods in class '" + type.getFullyQualifiedName('.') + "'";
		}
		return res;
	}

	/**
	 * Blocks until JDT's shared AST for the type root is available; the result may be null.
	 */
	public static CompilationUnit getSharedAST(ITypeRoot typeRoot) {
		return SharedASTProvider.getAST(typeRoot, SharedASTProvider.WAIT_YES, null);
	}

	/**
	 * Wraps one ASTParser set to resolve bindings and to recover bindings and statements, so
	 * broken source still yields usable bindings.
	 */
	private static class ParserHolder {

		private final ASTParser parser;

		private ParserHolder(int level) {
			parser = ASTParser.newParser(level);
			parser.setResolveBindings(true);
			parser.setBindingsRecovery(true);
			parser.setStatementsRecovery(true);
		}
	}

	/**
	 * Parsers are keyed by owning thread and then by language level, so a parser is never handed
	 * to two threads. Every access holds this map's lock.
	 */
	private final static HashMap<Thread, HashMap<Integer, ParserHolder>> parsersByThread = new HashMap<>();

	/**
	 * Gives the calling thread's parser for the level. A negative level means the project's
	 * compiler compliance: '11' parses to 11, while a dotted value such as '1.8' fails to parse
	 * and becomes 8. The level is then clamped to the range 8 to MAX_COMPILER_COMPLIANCE_LEVEL, so
	 * 17 becomes 15 and 5 becomes 8. The parser is reused across calls, so callers set the project
	 * and input before each use.
	 */
	public static ASTParser getASTParser(IJavaProject project, int level) {
		if (level < 0) {
			String option = project.getOption(JavaCore.COMPILER_COMPLIANCE, true);
			try {
				level = Integer.parseInt(option);
			} catch (NumberFormatException ignore) {
				level = 8; // 1.8
			}
		}
		level = Math.min(Math.max(level, 8), MAX_COMPILER_COMPLIANCE_LEVEL);
		ParserHolder holder = null;
		Thread thread = Thread.currentThread();
		synchronized (parsersByThread) {
			HashMap<Integer, ParserHolder> holderByLevel = parsersByThread.get(thread);
			if (holderByLevel == null) {
				// Entries of ended threads are pruned only when a new thread is registered or in
				// clearThreadCache.
				evictDeadThreads();
				holderByLevel = new HashMap<>(2);
				holder = new ParserHolder(level);
				holderByLevel.put(level, holder);
				parsersByThread.put(thread, holderByLevel);
			} else {
				holder = holderByLevel.get(level);
				if (holder == null) {
					holder = new ParserHolder(level);
					holderByLevel.put(level, holder);
				}
			}
		}
		return holder.parser;
	}

	/**
	 * Drops the calling thread's parsers and any left by ended threads; the next getASTParser call
	 * on this thread builds fresh ones.
	 */
	public static void clearThreadCache() {
		synchronized (parsersByThread) {
			parsersByThread.remove(Thread.currentThread());
			evictDeadThreads();
		}
	}

	private static void evictDeadThreads() {
		for (Iterator<Thread> iterator = parsersByThread.keySet().iterator(); iterator.hasNext();) {
			Thread thread = iterator.next();
			if (!thread.isAlive()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Resolves bindings for the elements with the calling thread's parser at the project's
	 * compliance level. The result has one slot per element, in order. All slots are null when any
	 * element's resource is inaccessible, when no open project is found, or when resolving throws,
	 * which is logged as a warning. A null project is taken from the first element.
	 */
	public static IBinding[] createBindings(IJavaProject javaProject, IJavaElement[] elements) {
		try {
			for (IJavaElement element: elements) {
				IResource resource = element.getResource();
				if (resource != null) {
					if (!resource.isAccessible()) {
						return new IBinding[elements.length];
					}
				}
			}
			if (javaProject == null && elements.length > 0) {
				javaProject = elements[0].getJavaProject();
			}
			if (javaProject != null && javaProject.isOpen()) {
				ASTParser parser = getASTParser(javaProject, -1);
				parser.setProject(javaProject);
				return parser.createBindings(elements, new NullProgressMonitor());
			}
		} catch(Throwable ex) {
			String msg = ex.getMessage();
			ILog.WARNING(JavaHelper.class, "createBindings failed: " + msg, ex);
		}
		return new IBinding[elements.length];
	}

	/**
	 * Throws instead of answering false when the project is closed or missing.
	 */
	public static boolean hasJavaNature(IProject project) throws CoreException {
		if (!project.isAccessible()) {
			throw new CoreException(Activator.createErrorStatus(ERR_PROJECT_CLOSED));
		}
		return project.hasNature(JavaCore.NATURE_ID);
	}

	/**
	 * Requires the Java nature and returns the nature object as the IJavaProject, with
	 * JavaCore.create as the fallback. Any failure is rethrown as a CoreException carrying the
	 * project-closed message.
	 */
	public static IJavaProject getJavaProject(IProject project) throws CoreException {
		if (!hasJavaNature(project)) {
			throw new CoreException(Activator.createErrorStatus("Project is not of Java Nature"));
		}

		IProjectNature oProjectNature = project.getNature(JavaCore.NATURE_ID);
		try {
			try {
				return (IJavaProject)oProjectNature;
			} catch (ClassCastException ex) {
				return JavaCore.create(project);
			}
		} catch (Throwable t) {
			throw new CoreException(Activator.createErrorStatus(ERR_PROJECT_CLOSED, t));
		}
	}

	/**
	 * Gives the method's signature in the form built by the binding overload, using the value
	 * cached in the file's ParsedJavaSource first. On a cache miss the binding is resolved, and a
	 * computed signature is stored back for the next call. Null when no method binding can be
	 * resolved.
	 */
	public static String getSimpleSignature(IMethod lookup) {
		String signature = null;
		IResource res = lookup.getCompilationUnit().getResource();
		ParsedJavaSource parsedSource = JavaManager.getInstance().getParsedJavaSource(res);
		if (parsedSource != null) {
			signature = parsedSource.getSimpleSignature(lookup);
		}
		if (signature == null) {
			IJavaElement[] elements = {
					lookup
			};
			IBinding[] bindings = JavaHelper.createBindings(null, elements);
			signature = bindings[0] instanceof IMethodBinding ?
					JavaHelper.getSimpleSignature((IMethodBinding)bindings[0], parsedSource) : null;
			if (parsedSource != null && signature != null) {
				parsedSource.saveSimpleSignature(lookup, signature);
			}
		}
		return signature;
	}

	/**
	 * Builds the return type followed by the parameter types in parentheses, all as qualified
	 * names with no spaces. String f(int a, List<String> b) gives
	 * java.lang.String(int,java.util.List<java.lang.String>), and a constructor Foo(int) gives
	 * (int). A cached value is preferred, and the result is saved under both the binding and its
	 * IMethod.
	 */
	public static String getSimpleSignature(IMethodBinding method, ParsedJavaSource parsedSource) {
		String signature = null;
		if (parsedSource != null) {
			signature = parsedSource.getSimpleSignature(method);
		}
		if (signature == null) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			if (!method.isConstructor()) {
				ITypeBinding binding = method.getReturnType();
				// Without a resolved return type no signature is built, and nothing is cached.
				if (binding == null) {
					return null;
				}
				sb.append(binding.getQualifiedName());
			}
			sb.append('(');
			for (ITypeBinding arg: method.getParameterTypes()) {
				if (first) {
					first = false;
				} else {
					sb.append(',');
				}
				sb.append(arg.getQualifiedName());
			}
			sb.append(')');
			signature = sb.toString();
		}
		if (parsedSource != null && signature != null) {
			parsedSource.saveSimpleSignature(method, signature);
			if (method.getJavaElement() instanceof IMethod) {
				IMethod lookup = (IMethod) method.getJavaElement();
				parsedSource.saveSimpleSignature(lookup, signature);
			}
		}
		return signature;
	}

	/**
	 * Walks up the superclasses to the first class outside the com.zaltenex. package. If every class
	 * is inside it, the last canonical name is returned, that of the topmost class. An anonymous
	 * class has a null canonical name.
	 */
	public static String getNonDesignerNamedClass(GProp<?> prop) {
		String canonicalName = null;
		Class<?> clazz = prop.getClass();
		while (clazz != null) {
			canonicalName = clazz.getCanonicalName();
			// A null canonical name never stops the walk, so an anonymous subclass moves on to its
			// superclass.
			if (canonicalName != null && !canonicalName.startsWith("com.zaltenex.")) {
				break;
			}
			clazz = clazz.getSuperclass();
		}
		return canonicalName;
	}

	/**
	 * Maps each source entry of the raw classpath to a workspace container handle without checking
	 * that it exists. An invalid path surfaces as a JavaModelException.
	 */
	public static IContainer[] getSourceFolders(IJavaProject project)  throws JavaModelException {
		try {
			// Source folders from the raw class path of the JavaProject
			ArrayList<IContainer> projlist = new ArrayList<IContainer>();
			IWorkspaceRoot wrk = ResourcesPlugin.getWorkspace().getRoot();
			for (IClasspathEntry entry: project.getRawClasspath()) {
				if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					// A one-segment path is the project itself, used as source root
					projlist.add(entry.getPath().segmentCount() == 1 ? wrk.getProject(entry.getPath().segment(0)) : wrk.getFolder(entry.getPath()));
				}
			}
			return projlist.toArray(new IContainer[projlist.size()]);
		} catch (IllegalArgumentException ex) {
			throw new JavaModelException(new CoreException(Activator.createErrorStatus("Failed getting source folders of project '" + project.getProject().getName() + "'", ex)));
		}
	}

	/**
	 * Lists, in classpath order, the projects named by project entries of the raw classpath as
	 * workspace handles that may not exist. Container and library entries are ignored, so a
	 * project reached only through a container is not listed.
	 */
	public static  ArrayList<IProject> getBuildPathProjects(IJavaProject project) throws JavaModelException {
		try {
			// Build Path Projects from the raw class path of the JavaProject
			ArrayList<IProject> projlist = new ArrayList<IProject>();
			IWorkspaceRoot wrk = ResourcesPlugin.getWorkspace().getRoot();
			for (IClasspathEntry entry: project.getRawClasspath()) {
				if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
					// path = "/" + project-name
					projlist.add(wrk.getProject(entry.getPath().toString().substring(1)));
				}
			}
			return projlist;
		} catch (IllegalArgumentException ex) {
			throw new JavaModelException(new CoreException(Activator.createErrorStatus("Failed getting build path projects from project '" + project.getProject().getName() + "'", ex)));
		}
	}

	/**
	 * True only for a compilation unit whose primary type exists and is a class; every other
	 * element, or a model error, gives false.
	 */
	public static boolean isValidForSystem(IJavaElement element) {
		if (element instanceof ICompilationUnit) {
			IType type = ((ICompilationUnit)element).findPrimaryType();
			try {
				return type != null && type.isClass();
			} catch (JavaModelException ex) {
			}
		}
		return false;
	}

	/**
	 * Collects Java elements from a structured selection, directly or through adaptation, dropping
	 * duplicates while keeping selection order. Other selection kinds, or no hits, give
	 * EMPTY_JAVA_ELEMENTS.
	 */
	public static IJavaElement[] getSelection(ISelection selection) {
		Set<IJavaElement> set = new LinkedHashSet<IJavaElement>();
		if (selection instanceof IStructuredSelection) {
			for (Object obj: (IStructuredSelection)selection) {
				if (obj instanceof IJavaElement) {
					set.add((IJavaElement)obj);
					continue;
				}
				if (obj instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable)obj;
					IJavaElement elem = adaptable.getAdapter(IJavaElement.class);
					if (elem != null) {
						set.add(elem);
					}
				}
			}
		}
		return set.isEmpty() ? EMPTY_JAVA_ELEMENTS : set.toArray(new IJavaElement[set.size()]);
	}

	public static TreeItemNavigatorPresentation createClassNodesTree(ModuleModel model, String superInterface, String annotation) {
		return createClassNodesTree(model, superInterface, annotation, null, null);
	}

	/**
	 * Builds a root, project, package and class tree from JavaManager's parsed sources. Only types
	 * whose canInstantiate gives null and that pass the optional interface and annotation filters
	 * are admitted. A null model takes every parsed project; otherwise only the model's project
	 * and its references are used. Each class node carries its IType as attachment, which
	 * selectClassName relies on. When foundSelection is given, its first slot receives the node
	 * whose class FQN equals selectedClassFQN, or the last such node if several match.
	 */
	public static TreeItemNavigatorPresentation createClassNodesTree(ModuleModel model, String superInterface, String annotation, final String selectedClassFQN, TreeItemNavigatorPresentation[] foundSelection) {
		HashSet<IProject> includedProjects = null;
		if (model != null) {
			includedProjects = new HashSet<>(Set.of(model.getProjectReferences(false)));
			includedProjects.add(model.getProject());
		}
		ApplicationUI gui = ApplicationUI.getInstance();
		Image imagePackage = gui.getImage("java_package.gif");
		TreeItemNavigatorPresentation rootPresentation = new TreeItemNavigatorPresentation("root");
		LinkedHashMap<IProject, ProjectNode> projectNodes = new LinkedHashMap<IProject, ProjectNode>();
		Collection<ParsedJavaSource> parsers = JavaManager.getInstance().getAllParsedSources();
		for (ParsedJavaSource source: parsers) {
			IProject project = source.sourceFile.getProject();
			if (includedProjects != null && !includedProjects.contains(project)) {
				continue;
			}
			// The project node is created before its types are checked, so a project with parsed
			// sources but no admitted class still appears. Package nodes are created only when
			// their first class is admitted.
			ProjectNode projectNode = projectNodes.get(project);
			if (projectNode == null) {
				boolean isIziProject = ProjectManager.getInstance().isRegistered(project);
				TreeItemNavigatorPresentation treeItem = new TreeItemNavigatorPresentation(project.getName(), isIziProject ? gui.imageIizi : gui.getImage("java_project.gif"));
				rootPresentation.addChild(treeItem);
				projectNode = new ProjectNode(treeItem);
				projectNodes.put(project, projectNode);
			}
			HashMap<String, TreeItemNavigatorPresentation> packageNodes = projectNode.presentationsByPackage;
			for (IzTypeDeclaration type: source.getTypeFileProcessor().getTypes()) {
				if (type.type != null && type.canInstantiate() == null) {
					// With a null interface validateClass is skipped, so the type needs only the
					// canInstantiate check above.
					if (superInterface == null || validateClass(type.type, superInterface) == null) {
						if (annotation == null || type.hasAnnotation(annotation)) {
							String packageFQN = type.packageFQN;
							TreeItemNavigatorPresentation packagePresentation = packageNodes.get(packageFQN);
							if (packagePresentation == null) {
								packagePresentation = new TreeItemNavigatorPresentation(packageFQN, imagePackage);
								packageNodes.put(packageFQN, packagePresentation);
								projectNode.rootPresentation.addChild(packagePresentation);
							}
							MemberTreeItemNavigatorPresentation presentation = new MemberTreeItemNavigatorPresentation(type.getClassNameNoPackage(), gui.imageClass, type.type);
							presentation.attachment = type.type;
							packagePresentation.addChild(presentation);
							if (foundSelection != null && selectedClassFQN != null && selectedClassFQN.equals(type.classFQN)) {
								foundSelection[0] = presentation;
							}
						}
					}
				}
			}
		}
		// Sorting runs once after all nodes are added, so insertion order does not matter.
		rootPresentation.sortChildren(true, null);
		return rootPresentation;
	}

	/**
	 * Per-project bookkeeping: the project's tree node and its package nodes by package name, so
	 * each package appears once under its project.
	 */
	private static class ProjectNode {

		private final TreeItemNavigatorPresentation rootPresentation;
		private final HashMap<String, TreeItemNavigatorPresentation> presentationsByPackage;

		private ProjectNode(TreeItemNavigatorPresentation root) {
			presentationsByPackage = new HashMap<String, TreeItemNavigatorPresentation>();
			rootPresentation = root;
		}
	}

	/**
	 * Finds the first parsed type whose class FQN matches and builds a tree of its methods, chosen
	 * by static-ness and annotation; each node carries its IzMethodDeclaration as attachment. Null
	 * when no type matches or when the type has no such methods.
	 */
	public static TreeItemNavigatorPresentation createMethodTree(ModuleModel model, String classFQN, boolean onlyStatic, String annotation) {
		ApplicationUI gui = ApplicationUI.getInstance();
		Collection<ParsedJavaSource> parsers = JavaManager.getInstance().getAllParsedSources();
		for (ParsedJavaSource source: parsers) {
			for (IzTypeDeclaration type: source.getTypeFileProcessor().getTypes()) {
				if (classFQN.equals(type.classFQN)) {
					ArrayList<IzMethodDeclaration> methods = type.getMethods(onlyStatic, annotation);
					if (methods.isEmpty()) {
						return null;
					}
					MemberTreeItemNavigatorPresentation rootPresentation = new MemberTreeItemNavigatorPresentation(classFQN, gui.imageClass, type.type);
					Image imageMethod = null;
					for (IzMethodDeclaration method: methods) {
						// The icon is looked up once; the listener icon is used whenever an
						// annotation filter is given.
						if (imageMethod == null) {
							imageMethod = gui.getImage(annotation != null ? "java_listener_method.gif" : "java_method_public.gif");
						}
						MemberTreeItemNavigatorPresentation methodPresentation = new MemberTreeItemNavigatorPresentation(method.name, imageMethod, method.method);
						methodPresentation.attachment = method;
						rootPresentation.addChild(methodPresentation);
					}
					rootPresentation.sortChildren(true, null);
					return rootPresentation;
				}
			}
		}
		return null;
	}

	/**
	 * Opens a single-selection class picker over the class tree, preselecting the node for
	 * selectedClassFQN when it is found. Only nodes with an attachment, which here are the class
	 * nodes, can be accepted, and their IType gives the dot-qualified name returned. A cancel or
	 * any other choice gives null.
	 */
	public static String selectClassName(Shell parent, ModuleModel model, String superInterface, String annotation, String selectedClassFQN) {
		TreeItemNavigatorPresentation[] selectedNode = new TreeItemNavigatorPresentation[1];
		TreeItemNavigatorPresentation npClasses = JavaHelper.createClassNodesTree(model, superInterface, annotation, selectedClassFQN, selectedNode);
		IValidateSelection validateSelection = (Object element) -> {
			if (element instanceof TreeItemNavigatorPresentation) {
				TreeItemNavigatorPresentation nodePresentation = (TreeItemNavigatorPresentation) element;
				if (nodePresentation.attachment != null) {
					return true;
				}
			}
			return false;
		};
		SelectCNDialog dialog = new SelectCNDialog(parent, "Select existing class", ApplicationUI.getInstance().imageClass, npClasses, null, null, SWT.SINGLE, null,
				validateSelection, selectedNode[0]);
		Object obj = dialog.open();
		return validateSelection.isAccepted(obj) ? ((IType)((TreeItemNavigatorPresentation)obj).attachment).getFullyQualifiedName('.') : null;
	}
}
