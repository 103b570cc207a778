/*
 * Checks reference-style annotations and string references in one parsed Java compilation unit,
 * links string literals to designer properties and reports annotation problems on the parsed
 * source. parse clears the container's annotations, the signature cache, all problems and the
 * string-position links, looks up the project's Java root property container and then hands the
 * unit to an AClosure visitor. The helpers below read annotation pair values, check them, find the
 * enclosing class's scope annotation and check reference arguments of method calls; each reports
 * its findings through javaSource.addProblem. The inherited container is always used as an
 * AnnotationsContainer, and propCnr is set only by parse, so parse must run before
 * checkReferenceArgument. reconcile simply reruns parse, and the refactor hooks delegate to the
 * container.
 */
package com.zaltenex.java.parser.annotation;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.JavaManager;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.JavaSourceFileProcessor;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.java.problem.AnnotationProblem;
import com.zaltenex.java.problem.JavaProblem;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropTypeException;

import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;

class ReferenceAnnotationProcessor extends JavaSourceFileProcessor {
	
	/**
	 * Java root property container of the project, looked up again at each parse;
	 * checkReferenceArgument resolves references against it when the annotation's processor has no
	 * scope class.
	 */
	PropCnr propCnr;
	
	/** Creates a new annotation processor with the specified parser */
	ReferenceAnnotationProcessor(IJavaSourceParser parser) {
		super(parser);
	}
	
	@Override
	public void dispose() {}
	
	/**
	 * The container keeps track of all annotations
	 */
	public AnnotationsContainer createContainer(ParsedJavaSource javaSource) { 
		// A fresh, empty container is created on each call; createPropertyContainer delegates
		// here.
		return new AnnotationsContainer();
	}
	
	@Override
	public void onInitialize() {
		((AnnotationsContainer)container).setParsedSource(javaSource);
	}
	
	@Override
	public void onRestoreContainerClone() {
		for (GAnnotation ann: ((AnnotationsContainer)container).getAnnotations())
			ann.resolve(false, null);
	}
	
	@Override
	public boolean isReparseRequired() {
		// A reparse is requested only while the container still holds at least one annotation.
		return ((AnnotationsContainer)container).hasAnnotations();
	}
	
	public void processStringReference(StringLiteral str, String s) {
		// indexOf must be greater than zero, so ":/" has to follow at least one character:
		// "app:/x" is looked up, ":/x" is not. A reference that resolves to null adds nothing.
		if (s.indexOf(":/")>0) {
			GProp p = ((AnnotationsContainer)container).getPropFromReference(s);
			if (p!=null)
				addDesignerProp(str, p);
		}
	}
	
	public void addDesignerProp(StringLiteral str, GProp<?> prop) {
		// A property without a designer prop is skipped without any problem being reported.
		DesignerProp dp = PropHelper.getDesignerProp(prop);
		if (dp!=null)
			javaSource.addDesignerPropFromPositionInString(str, dp);
	}
	
	/** 
	 * Returns the value of the specified expression as a clean string.
	 */
	public String getExpressionValue(Expression exp) {
		// The cases are tried in order: a string literal, then a compile-time constant, then the
		// resolved type name, then the source text.
		if (exp instanceof StringLiteral) {
			StringLiteral str = (StringLiteral)exp;
			String s = str.getLiteralValue();
			processStringReference(str, s); // String references are possible in @Annotations too
			return s;
		}

		// Constant expressions such as "a" + "b" or a final String constant resolve to their
		// String value here.
		Object o = exp.resolveConstantExpressionValue();
		if (o instanceof String)
			return (String)o;

		ITypeBinding tp = exp.resolveTypeBinding();

		if (tp!=null) {
			String name = tp.getQualifiedName();

			// A class literal such as String.class has type java.lang.Class<java.lang.String>;
			// cutting 16 characters from the front and the closing '>' leaves "java.lang.String".
			if (name.startsWith("java.lang.Class<") && name.endsWith(">")) { 
				return name.substring(16, name.length()-1); // 16= java.lang.Class< is 16 chars long
			}

			return name;
		}
		else {
			// With no type binding, the raw source text of the expression is returned.
			return exp.toString();
		}
	}

	/**
	 * The first pair whose name equals key wins. positions[0] and positions[1] receive the
	 * inclusive start and end offsets of its value, and they are written only on a match. Returns
	 * null and leaves positions untouched when the key is absent.
	 */
	final String findPairValue(CompilationUnit cu, List<MemberValuePair> memberValuePairs, String key, int[] positions) {
		for (MemberValuePair mvp: memberValuePairs) {
			if (key.equals(mvp.getName().getIdentifier())) {
				Expression exp = mvp.getValue();
				positions[0] = exp.getStartPosition();
				positions[1] = exp.getStartPosition() + exp.getLength() - 1;
				return getExpressionValue(exp);
			}
		}
		return null;
	}
	
	/**
	 * Applies the value rules after findPairValue. Returns null both when the key is missing and
	 * when a rule fails, and only the failing case adds a problem, located by the offsets
	 * findPairValue stored.
	 */
	final String findValidPairValue(CompilationUnit cu, List<MemberValuePair> memberValuePairs, String key, boolean mustNotStartWithSlash, int[] positions) {
		String text = findPairValue(cu, memberValuePairs, key, positions);
		
		String errtext = null;
		
		if (text!=null) {
			// With mustNotStartWithSlash true, an empty value passes every check and "" is
			// returned. A trailing slash is rejected in both modes, e.g. "a/b/".
			if ((!mustNotStartWithSlash) && text.isEmpty()) {
				errtext = "Parameter '"+key+"' value is empty";
			}
			else if (mustNotStartWithSlash && text.startsWith("/")) {
				// Must not start with slash
				errtext = "Parameter '"+key+"' value must be relative and cannot refer to the root and cannot start with a slash ('/'): "+text;
			}
			else if (text.endsWith("/")) {
				errtext = "Parameter '"+key+"' value cannot end with a slash ('/'): "+text;
			}
			
			if (errtext!=null) {
				text = null;
				javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, AnnotationProblem.AP_RefNotFound, errtext, positions[0], positions[1], cu.getLineNumber(positions[0])));
			}
		}
		return text;
	}

	/** 
	 * Resolves the specified reference and returns the ref path value if found or NULL otherwise.
	 * If the enclosing class has no scope annotation with a "ref" value, a problem is reported.
	 */
	@SuppressWarnings("unchecked")
	final String resolveReferenceTarget(CompilationUnit cu, ASTNode node, List<MemberValuePair> memberValuePairs, AnnotationType anno, boolean warnIfMissingNameAnnotation, int[] positions) {
		// The problem is reported on the node itself unless an enclosing type is found, in which
		// case its name is used.
		ASTNode problemNode = node;
		String className = "";

		// When warnIfMissingNameAnnotation is true the name pair is never read, which is why the
		// callers in checkReferenceArgument can pass null for memberValuePairs.
		String nameparam = warnIfMissingNameAnnotation ? null : findValidPairValue(cu, memberValuePairs, "name", true, positions);

		if (warnIfMissingNameAnnotation || (nameparam!=null)) {
			String g = anno.scope.fqn; 

			ASTNode parent = node.getParent();

			// Search for the enclosing TypeDeclaration
			while (parent!=null) {
				if (parent instanceof TypeDeclaration) {
					TypeDeclaration typeDecl = (TypeDeclaration)parent;
					problemNode = typeDecl.getName();
					ITypeBinding b = typeDecl.resolveBinding();
					if (b!=null) {
						className = "'" + b.getName()+"' ";
						IAnnotationBinding[] abs = b.getAnnotations();

						for (IAnnotationBinding ab: abs) { 
							String abqn = ab.getAnnotationType().getQualifiedName();
							if (g.equals(abqn)) {
								// The scope annotation of the class, look up its "ref" value
								IMemberValuePairBinding[] pairs = ab.getAllMemberValuePairs();
								for (IMemberValuePairBinding pair: pairs) {
									if ("ref".equals(pair.getName())) {
										// positions[2] receives the start of the scope annotation.
										// When its declaring node is not found in this unit, the
										// type declaration's start is used instead.
										ASTNode declNode = cu.findDeclaringNode(ab);
										if (declNode==null) {
											declNode = parent;
											System.err.println("FALLBACK, node not found for " + ab);
										}
										positions[2] = declNode.getStartPosition(); // Start position of the scope annotation
										Object value = pair.getValue();
										// For example, ref "app/panel" with name "btn" gives
										// "app/panel/btn", while a null or empty name gives
										// "app/panel". A ref that is not a String returns null
										// without a problem.
										if (value instanceof String)
											return nameparam!=null&&(!nameparam.isEmpty()) ? (((String)value)+"/"+nameparam) : ((String)value);
										else 
											return null; // Ref. is not of string type
									}
								}
							}
						}
					}
					break;
				}
				parent = parent.getParent();
			}
		}
			// Reached when no usable name was given with warnIfMissingNameAnnotation false, or
			// when the nearest enclosing type has no scope annotation with a "ref" pair; either
			// way a scope-not-defined problem follows.
			String f = "";
			ASTNode parent = node.getParent();
			if (parent!=null) {
				// For a field declaration such as int a, b; the suffix becomes " on fields 'a',
				// 'b'".
				if (parent instanceof FieldDeclaration) {
					FieldDeclaration fd = (FieldDeclaration)parent;
	
					List<VariableDeclarationFragment> vdfs = fd.fragments();
					StringBuilder buf = new StringBuilder();
					for (VariableDeclarationFragment vdf : vdfs) {
						if (buf.length()>0)
							buf.append(", ");
						buf.append('\'').append(vdf.getName().getIdentifier()).append('\'');			
					}
					f = " on " + (vdfs.size()>1?"fields":"field") + " "+buf; 
				}
				else {
					// Let's use reflection instead of casting
					try {
						// Any parent node with a public getName() that returns a SimpleName, such
						// as a method declaration, names the target. Any failure, including a
						// wrong return type, leaves the suffix empty.
						Class<?> clazz = parent.getClass();
						Method m = clazz.getMethod("getName");
						SimpleName name = (SimpleName)m.invoke(parent);
						f = " on '" + name.getIdentifier()+"'";
					}
					catch (Exception e) {
					}
				}
			}		
	
		// className is either empty or "'Foo' " with a trailing space, so the message reads "on
		// class 'Foo' for annotation".
		javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, AnnotationProblem.AP_ScopeNotDefined, "Missing '@"+anno.scope+"' annotation on class '" + className + "for annotation '@"+anno+"'"+f, 
										problemNode.getStartPosition(), problemNode.getStartPosition() + problemNode.getLength() - 1, cu.getLineNumber(problemNode.getStartPosition())));

		return null;
	}
	
	@Override
	public void parse(CompilationUnit cu) throws CoreException {
		((AnnotationsContainer)container).clearAnnotations();
		// Cleared before the visit so that problems, designer links and annotations from an
		// earlier parse do not survive into this one.
		javaSource.clearSignatureCache();
		javaSource.removeAllProblems();
		javaSource.resetDesignerPropFromPositionInString();
		// Get the java source root container of the project the resource belongs to
		propCnr = JavaManager.getInstance().getJavaProject(javaSource.getJavaProject().getProject()).getJavaRootContainer();
		
		// Make sure the property container is valid, if not, then this is 
		// a serious corruption 
		assert (propCnr!=null) : "JavaManager.getJavaPropCnr failed = null";
		
		// With assertions disabled, a missing root container ends the parse after the clearing,
		// leaving no annotations and no problems.
		if (propCnr==null)
			return;
					
		cu.accept(new AClosure(this, cu));
	}

	@Override
	public void reconcile(ReconcileContext context, CompilationUnit cu) {
		try {
			// Reconciling runs the complete parse again on the reconciled unit; a CoreException is
			// only logged as a warning.
			parse(cu);
		} catch (CoreException e) {
			ILog.WARNING(ReferenceAnnotationProcessor.class, "Could not update annotations", e);
		}
	}

	@Override
	public boolean isRefactorRequired() {
		// Refactoring is required only when the container reports refactorable annotations.
		return ((AnnotationsContainer)container).hasRefactorables();
	}

	@Override
	public void onRefactorCommit(MultiTextEdit multiText) {
		// The container applies its edits to multiText. Tree, model and argument failures are
		// logged as severe and are not rethrown.
		try {
			((AnnotationsContainer)container).applyRefactorEdits(multiText);
		} catch (MalformedTreeException | JavaModelException | IllegalArgumentException e) {
			ILog.SEVERE(ReferenceAnnotationProcessor.class, "Refactor failed", e);
		}
	}

	/**
	 * args.get(idx) is the reference argument. When the next parameter's type is Class<...> and
	 * the argument is a type literal, clazz is loaded from it and checked against the annotation.
	 * annotationStartAndEnd is passed on to resolveReferenceTarget, which writes index 2.
	 */
	final void checkReferenceArgument(CompilationUnit cu, MethodInvocation node, IMethodBinding binding, ITypeBinding[] parameterTypes, List<Expression> args, AnnotationType anno, int idx, int argsLength, int[] annotationStartAndEnd) {
		java.lang.Class clazz = null;
		Expression clazzExp = null;
		if (idx+1<argsLength) {
			ITypeBinding b = parameterTypes[idx+1];
			String s = b.getQualifiedName();
			if (s.startsWith("java.lang.Class<")) {
				clazzExp = args.get(idx+1);
				if (clazzExp instanceof TypeLiteral) {
					// For example, a parameter type of java.lang.Class<com.galvedor.X> gives tl =
					// "com.galvedor.X".
					int start = s.indexOf('<');
					int end = s.lastIndexOf('>');
					if (end>0) {
						String tl = s.substring(start + 1, end);
						String errtext = null;
						// Only classes under com.galvedor. are loaded; any other type literal is
						// reported as not an IIZI type. A load failure leaves clazz null without a
						// problem.
						if (tl.startsWith("com.galvedor.")) {
							try {
								clazz = java.lang.Class.forName(tl);
								boolean correctClass = anno.isReferenceClassAllowed(clazz);
								if (!correctClass) {
									// A class that loads but is not allowed is reported, and clazz
									// is reset so that the full check below is skipped.
									errtext = "The " + anno.refDescription + " reference type '" + tl + "' is not of correct type";
									clazz = null; // NULL since not of correct type
								}
							} catch (Exception e) {
							}
						}
						else {
							errtext = "The " + anno.refDescription + " reference type "  + "'" + tl + "' is not of correct IIZI type";
						}
						
						if (errtext!=null) {
							javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_TYPE, AnnotationProblem.AP_TypeMismatch, errtext, clazzExp.getStartPosition(), clazzExp.getStartPosition() + clazzExp.getLength() - 1, cu.getLineNumber(clazzExp.getStartPosition())));
						}
					}
				}
			}
		}
		
		Expression exp = args.get(idx);

		// The reference argument may be a cast, a string literal or a final variable/field

		IAnnotationBinding ab = null;
		
		StringLiteral str = null;
		
		// For a cast, the type annotations of the cast type are searched for anno.fqn. A missing
		// annotation is reported, but a literal inside the cast is still taken.
		if (exp instanceof CastExpression) {
			// Make sure the cast type carries the correct annotation
			boolean foundbinding = false;
			ITypeBinding typebinding = ((CastExpression)exp).getType().resolveBinding();
			if (typebinding!=null) {
				IAnnotationBinding abs[] = typebinding.getTypeAnnotations();
				for (IAnnotationBinding ab1: abs) {
					String abqn = ab1.getAnnotationType().getQualifiedName();
					if (abqn.equals(anno.fqn)) {
						ab = ab1;
						foundbinding = true;
						break;
					}
				}
			}	
			
			if (!foundbinding) {    						
				javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_OPTIONAL_FIELD_VARIABLE, AnnotationProblem.AP_NotAnnotated, "Expected (@" + anno + " String) cast", exp.getStartPosition(), exp.getStartPosition() + exp.getLength() - 1, cu.getLineNumber(exp.getStartPosition())));    						
			}
			Expression stringexp = ((CastExpression)exp).getExpression();
			if (stringexp instanceof StringLiteral) {
				str = (StringLiteral)stringexp;
			}
		}
		else if (exp instanceof StringLiteral) {
			str = (StringLiteral)exp;
		}
		else if (exp instanceof SimpleName) {
			// A simple name is followed only when clazz was resolved. Its declaration must be
			// found in this unit, must have a string-literal initializer and must be final; local
			// variables and fields report different messages.
			if (clazz!=null) {
				Name aname = (Name)exp;
				IBinding b2 = aname.resolveBinding();
				if (b2 instanceof IVariableBinding) {
					IVariableBinding varb = (IVariableBinding)b2;
					ASTNode node1 = cu.findDeclaringNode(varb);
					if (node1 instanceof VariableDeclarationFragment) {
						VariableDeclarationFragment vdf = (VariableDeclarationFragment)node1;

						Expression exp1 = vdf.getInitializer();
						if (exp1 instanceof StringLiteral) {
							ASTNode pignode = vdf.getParent(); //  VariableDeclarationStatement, FieldDeclaration
							if (pignode instanceof VariableDeclarationStatement) {
								VariableDeclarationStatement vds1 = (VariableDeclarationStatement)pignode;
								int mods = vds1.getModifiers();
								if ((mods&Modifier.FINAL)==Modifier.FINAL) { // Means compile time constant
									str =  (StringLiteral)exp1;

									ITypeBinding typebinding = varb.getType();
									boolean foundbinding = false;
									IAnnotationBinding abs[] = typebinding.getTypeAnnotations();
									for (IAnnotationBinding ab1: abs) {
										String abqn = ab1.getAnnotationType().getQualifiedName();
										if (abqn.equals(anno.fqn)) {
											ab = ab1;
											foundbinding = true;
											break;
										}
									}
									
									if (!foundbinding) {
										javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_FIELD_VARIABLE, AnnotationProblem.AP_NotAnnotated, "Missing '@" + anno + "' annotation on variable declaration '"+ varb.getName() + "'", vdf.getStartPosition(), vdf.getStartPosition() + vdf.getLength() - 1, cu.getLineNumber(vdf.getStartPosition())));
									}
								}
							}
							else if (pignode instanceof FieldDeclaration) {
								FieldDeclaration fd = (FieldDeclaration)pignode;
								int mods = fd.getModifiers();
								if ((mods&Modifier.FINAL)==Modifier.FINAL) {
									str =  (StringLiteral)exp1;
									ITypeBinding typebinding = varb.getType();
									boolean foundbinding = false;
									IAnnotationBinding abs[] = typebinding.getTypeAnnotations();
									for (IAnnotationBinding ab1: abs) {
										String abqn = ab1.getAnnotationType().getQualifiedName();
										if (abqn.equals(anno.fqn)) {
											ab = ab1;
											foundbinding = true;
											break;
										}
									}
									
									if (!foundbinding) {
										javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_FIELD_VARIABLE, AnnotationProblem.AP_NotAnnotated, "Missing '@" + anno + "' annotation on field declaration '"+ varb.getName() + "'", vdf.getStartPosition(), vdf.getStartPosition() + vdf.getLength() - 1, cu.getLineNumber(vdf.getStartPosition())));
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The full check needs the literal, the loaded class, its class expression and a matching
		// annotation binding.
		if ((str!=null) && (clazz!=null) && (clazzExp!=null) && (ab!=null)) {
			// The annotation's declaring node is the starting point from which
			// resolveReferenceTarget looks for the enclosing class.
			ASTNode parnode = cu.findDeclaringNode(ab);
			if (parnode!=null) {
				String handlerError = null;
				int problemCode = 0;
				String value = str.getLiteralValue();
				
				// With a scope class, the value is resolved inside the property named by the
				// class's scope "ref". Without one, it is resolved from the project root
				// container.
				java.lang.Class scopeClass = anno.processor.getScopeClass();
				if (scopeClass!=null) {					
					String refname = resolveReferenceTarget(cu, parnode, null, anno, true, annotationStartAndEnd);

					if (refname!=null) {
						GProp scopeProp = ((AnnotationsContainer)container).getPropFromReference(refname);
						if (scopeClass.isInstance(scopeProp)) {
							try {
								GProp prop = anno.processor.resolveReference(scopeProp, value);
								// A resolved property of the wrong class is reported as a type
								// mismatch but is still linked to the literal when non-null.
								if (!clazz.isInstance(prop)) {
									problemCode = AnnotationProblem.AP_TypeMismatch;
									handlerError = "Referenced "+anno.refDescription+" '"+value+"' is not of "+clazz.getName()+" instance and called method '"+binding.getName()+"' will return null";																								
								}
								if (prop!=null)
									addDesignerProp(str, prop);
							} catch (PropTypeException e) {
								problemCode = AnnotationProblem.AP_TypeMismatch;
								handlerError = e.getMessage();
							} catch (NotFoundException e) {
								problemCode = AnnotationProblem.AP_RefNotFound;
								handlerError = e.getMessage();
							}
						}
					}
				}
				else {
					try {
						GProp prop = anno.processor.resolveReference((GProp)propCnr, value);
						// Keyed by the literal's start offset, so each literal is registered as a
						// GAnnotation at most once per parse.
						if (((AnnotationsContainer)container).getAnnotation(str.getStartPosition())==null) {
							new GAnnotation((AnnotationsContainer)container, anno, prop, str, -1);
						}
						if (prop!=null)
							addDesignerProp(str, prop);
					} catch (PropTypeException e) {
						problemCode = AnnotationProblem.AP_TypeMismatch;
						handlerError = e.getMessage();
					} catch (NotFoundException e) {
						problemCode = AnnotationProblem.AP_RefNotFound;
						handlerError = e.getMessage();
					}
				}
				if (handlerError!=null) {
					// Problems from this branch are placed on the Class argument's span.
					javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, problemCode, handlerError, 
							clazzExp.getStartPosition(), clazzExp.getStartPosition() + clazzExp.getLength() - 1, cu.getLineNumber(clazzExp.getStartPosition())));
				}
			}
		}
		else if ((str!=null)&&(ab==null)) {
			// Handles a literal with no matching annotation binding: a plain literal, a cast
			// without the annotation, or a final variable that lacks it. Nothing is checked here
			// when the processor has no scope class.
			String handlerError = null;
			int problemCode = 0;
			String s = str.getLiteralValue();
			java.lang.Class scopeClass = anno.processor.getScopeClass();
			if (scopeClass!=null) {
				String refname = resolveReferenceTarget(cu, str, null, anno, true, annotationStartAndEnd);
				if (refname!=null) {
					GProp scopeProp = ((AnnotationsContainer)container).getPropFromReference(refname);
					if (scopeClass.isInstance(scopeProp)) {
						try {
							GProp prop = anno.processor.resolveReference(scopeProp, s);
							// Without a class argument, the resolved property's own class is
							// checked against the annotation, and a null result also counts as a
							// mismatch.
							if (prop==null || !anno.isReferenceClassAllowed(prop.getClass())) {
								problemCode = AnnotationProblem.AP_TypeMismatch;
								handlerError = "Referenced "+anno.refDescription+" '"+s+"' is not a valid type, the method '"+binding.getName()+"' will return null or throw NotFoundException";																								
							}
							else {
								addDesignerProp(str, prop);
							}
						} catch (PropTypeException e) {
							problemCode = AnnotationProblem.AP_TypeMismatch;
							handlerError = e.getMessage();
						} catch (NotFoundException e) {
							problemCode = AnnotationProblem.AP_RefNotFound;
							handlerError = "Referenced "+anno.refDescription+" '"+s+"' is not found, the method '"+binding.getName()+"' will return null or throw NotFoundException";
						}
					}
				}
				if (handlerError!=null) {
					// Problems from this branch are placed on the string literal itself.
					javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, problemCode, handlerError, 
							str.getStartPosition(), str.getStartPosition() + str.getLength() - 1, cu.getLineNumber(str.getStartPosition())));
				}
			}
		}
	}
	
	@Override
	public GProp createPropertyContainer(ParsedJavaSource source) {
		return createContainer(source);
	}
}
