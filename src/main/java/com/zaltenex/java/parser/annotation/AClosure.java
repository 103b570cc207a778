/*
 * Walks a JDT compilation unit and checks annotations whose qualified names map to a known
 * AnnotationType. Each violation is reported as an AnnotationProblem on the processor's
 * javaSource. A normal annotation without a reference processor has its reference path resolved to
 * a GProp. Its declaration, property class, method signature, back-references and per-type
 * parameters are then checked. Annotations whose type has a processor go to checkReference, which
 * checks a final field, local variable or cast carrying a string literal; annotated String
 * parameters of method calls are handed to the processor. The positions array is shared scratch
 * state, zeroed before each annotation.
 */
package com.zaltenex.java.parser.annotation;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.problem.AnnotationProblem;
import com.zaltenex.java.problem.JavaProblem;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropTypeException;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/*
 * Iteration of all annotation occurrences in an Annotated Java file and call the processors
 */
class AClosure extends ASTVisitor {

	/**
	 * Supplies reference lookups, the annotations container, the property container and the
	 * javaSource that receives every reported problem.
	 */
	final ReferenceAnnotationProcessor	processor;
	/**
	 * Gives the line numbers for every problem range and is passed to each processor lookup.
	 */
	private final CompilationUnit		unit;

	/**
	 * Scratch slots handed to the processor lookups and read back afterwards: index 0 is the
	 * reference's start offset, 1 its inclusive end, 2 the offset given to GAnnotation. They are
	 * zeroed before each annotation, so if a lookup leaves them untouched, problems are anchored
	 * at offset 0.
	 */
	private int[]			positions = new int[3];

	/**
	 * Creates the visitor used by the given processor
	 * 
	 * @param processor
	 * @param unit
	 */
	AClosure(ReferenceAnnotationProcessor processor, CompilationUnit unit) {
		super();
		this.processor = processor;
		this.unit = unit;
	}

	/*
	 * Visit All Normal Annotations
	 * 
	 * @see
	 * org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.NormalAnnotation
	 * )
	 */
	@Override
	public boolean visit(NormalAnnotation node) {

		// Without a resolved binding nothing can be matched, so the annotation is ignored and its
		// children are still visited.
		IAnnotationBinding binding = node.resolveAnnotationBinding();

		if (binding != null) {
			String name = binding.getAnnotationType().getQualifiedName();
			// Only annotation types that GAnnotation knows by qualified name are checked; any
			// other annotation falls through to return true.
			AnnotationType annotationType = GAnnotation.getFQNType(name);

			if (annotationType != null) {

				// Reset before any lookup so values from the previous annotation cannot leak into
				// this one's problem ranges.
				positions[0] = positions[1] = positions[2] = 0;

				// Types with a reference processor are checked through checkReference, like marker
				// annotations. Returning false skips the annotation's member values, so
				// annotations nested inside them are not visited.
				if (annotationType.processor != null) {

					checkReference(annotationType, node);

					return false;
				}

				// The node the annotation is attached to; the declaration rules below are judged
				// against it.
				ASTNode parent = node.getParent();

				// annotation inside an array of a single member annotation: use the enclosing declaration
				if (parent instanceof ArrayInitializer) {
					// Example: in @Outer({@Inner(ref=...)}) placed on a field, Inner's parent is
					// the array and the array's parent is Outer, so the field declaration becomes
					// the parent checked below.
					ASTNode aparent = parent.getParent();
					if (aparent instanceof SingleMemberAnnotation) {
						ASTNode gparent = aparent.getParent();
						if (gparent != null)
							parent = gparent;
					}
				}

				// Member values in source order. They feed the reference lookup here and the
				// refOnly, ops, source, target, type and value checks further down. Scoped types
				// resolve the reference through resolveReferenceTarget, others read the 'ref'
				// pair; either way positions is passed in and then used as the reference's range.
				@SuppressWarnings("unchecked")
				List<MemberValuePair> pairs = node.values();

				// [scope's reference path]
				String refpath = annotationType.scope != null ? processor.resolveReferenceTarget(unit, node, pairs, annotationType, false, positions)
						: processor.findValidPairValue(unit, pairs, "ref", false, positions);

				// Both stay null when no reference is resolved; later steps test prop, and the
				// PropRef case tests annotation, before using them.
				GProp prop = null;
				GAnnotation annotation = null;

				// A null path skips resolution and the not-found report. For a static type the
				// path '*' is also left unresolved and unreported, so prop stays null.
				if (refpath != null) {

					/* a '*' reference is not resolved for static annotation types */
					if (!annotationType.isStatic || !refpath.equals("*")) {

						// An empty path on a type without scope is not resolved, which leaves prop
						// null so the not-found problem below is reported for it.
						if (refpath.isEmpty() && annotationType.scope == null) {
						}

						else {
							// resolving reference to prop
							int posPair = positions[2];

							/* Add this reference to annotations list for user support */
							annotation = ((AnnotationsContainer) processor.container).getAnnotation(node.getStartPosition());
							// Annotations are looked up by the annotation node's start offset; a
							// new GAnnotation, built from the path and the offset in positions[2],
							// is made only when that lookup finds none.
							if (annotation != null)
								System.err.println("\n\n************ WE SHOULD NOT BE HERE !!!!!!!!!!!!!!\n\n" + parent + "\n\n");
							else
								annotation = new GAnnotation((AnnotationsContainer) processor.container, annotationType, refpath, node, posPair);

							// now get the actual GProp
							prop = annotation.getProperty();
						}

						/* reference not found */
						if (prop == null) {
							// Appended to the not-found message when the path lacks a ':' or a
							// '/'. For example, 'colors' gets the format hint while 'app:/colors'
							// does not.
							String sfix = "";
							if (refpath.indexOf(':') < 0 || refpath.indexOf('/') < 0)
								sfix = "the reference should be in form of 'project:/path/ref'";

							// A CAT_REF problem spanning the reference text from positions[0] to
							// positions[1].
							processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, AnnotationProblem.AP_RefNotFound, "Reference '" + refpath
									+ "' not found" + sfix, positions[0], positions[1], unit.getLineNumber(positions[0])));

						}

						/* returned a property: cross-reference if we can */
						else {

							// designer support for the referenced property
							DesignerProp pr = PropHelper.getDesignerProp(prop);
							// The length is derived from the inclusive end: a reference spanning
							// offsets 40 to 52 yields length 13.
							if (pr != null)
								processor.javaSource.addDesignerPropFromPositionInString(positions[0], positions[1] - positions[0] + 1, pr);
						}
					}
				}

				/* START OF CHECKING MIGHT call addProblem(IProblem) */

				/**
				 * Rules for the annotated declaration
				 */
				String errorMessage = null;
				// These stay 0 unless a multi-fragment or non-public field sets them; 0 means the
				// range is taken from nodeProblem when the message is reported.
				int errorPos1 = 0;
				int errorPos2 = 0;
				// Where the declaration problem is shown; under a scope type it moves to the
				// type's name.
				ASTNode nodeProblem = parent;
				// Set only for a scope annotation on a class declaration whose binding resolves;
				// the class reference check near the end runs only when it is non-null.
				ITypeBinding clazzBinding = null;

				// Scope annotations must sit on a concrete, public, top-level or static nested
				// class. The checks run in order and the first failure wins, so a private abstract
				// class is reported as abstract only.
				if (annotationType.isScope) {
					if (parent instanceof TypeDeclaration) {

						TypeDeclaration typeDeclaration = (TypeDeclaration) parent;
						clazzBinding = typeDeclaration.resolveBinding();

						if (clazzBinding != null) {
							// Modifier flags come from the binding and are tested bit by bit. For
							// example, a public inner class without STATIC is still rejected.
							int modifiers = clazzBinding.getModifiers();
							if (clazzBinding.isInterface())
								errorMessage = " must be on a class, not an interface";
							else if (clazzBinding.isAnonymous())
								errorMessage = ": class cannot be anonymous";
							else if (clazzBinding.isLocal())
								errorMessage = ": class cannot be local";
							else if (clazzBinding.getDeclaringClass() != null && (modifiers & Modifier.STATIC) == 0)
								errorMessage = ": class cannot be an inner class, add 'static' keyword to declaration";
							else if ((modifiers & Modifier.ABSTRACT) != 0)
								errorMessage = ": class declaration cannot be abstract";
							else if ((modifiers & Modifier.PUBLIC) == 0)
								errorMessage = ": class declaration must be public";
							else if (clazzBinding.isEnum())
								errorMessage = " must be on a class, not on enum";
							else if (clazzBinding.isAnnotation())
								errorMessage = " must be on a class, not an annotation";
							else if (clazzBinding.isArray())
								errorMessage = " must be on a class, not an array";

						}

						else
							errorMessage = " must be on a class";

					}

					else if (parent instanceof FieldDeclaration)
						errorMessage = " must be on a class";

					else if (parent instanceof SingleVariableDeclaration)
						errorMessage = " must be on a class";

					else
						errorMessage = " must be on a class";

					// Turns the suffix into a phrase naming the type: for a type Foo that is not
					// public it reads 'Foo': class declaration must be public, and the range
					// narrows to the name. A field, parameter or other parent gets 'Unknown' in
					// place of the name.
					if (errorMessage != null) {
						if (nodeProblem instanceof AbstractTypeDeclaration) {
							AbstractTypeDeclaration td = (AbstractTypeDeclaration) nodeProblem;
							SimpleName sn = td.getName();
							errorMessage = "'" + sn.getIdentifier() + "'" + errorMessage;
							nodeProblem = sn;
						}

						else
							errorMessage = "Unknown" + errorMessage;
					}

				}

				else {

					// For non-scope annotations, a class must be public and not abstract, a field
					// must be a single public variable, and a single variable declaration must be
					// public. Annotations on any other node get no rule here.
					if (parent instanceof TypeDeclaration) {
						TypeDeclaration typeDeclaration = (TypeDeclaration) parent;
						int modifiers = typeDeclaration.getModifiers();

						if ((modifiers & Modifier.ABSTRACT) != 0) {
							errorMessage = "class '" + typeDeclaration.getName().getIdentifier() + "': declaration cannot be abstract";
						}

						else if ((modifiers & Modifier.PUBLIC) == 0) {
							errorMessage = "class '" + typeDeclaration.getName().getIdentifier() + "': declaration must be public";
						}

					}

					else if (parent instanceof FieldDeclaration) {
						FieldDeclaration fieldDeclaration = (FieldDeclaration) parent;

						@SuppressWarnings("unchecked")
						List<VariableDeclarationFragment> fragments = fieldDeclaration.fragments();

						// Example: on public int a, b; the message lists 'a', 'b' and the range
						// runs from the start of a to the end of b.
						if (fragments.size() != 1) {
							StringBuilder sb = new StringBuilder();

							for (VariableDeclarationFragment f : fragments) {
								if (sb.length() > 0)
									sb.append(", ");
								sb.append('\'').append(f.getName().getIdentifier()).append('\'');
								if (errorPos1 == 0)
									errorPos1 = f.getStartPosition();
								errorPos2 = f.getStartPosition() + f.getLength() - 1;
							}
							errorMessage = "multiple variable declaration is not supported: " + sb;
						}

						else {

							VariableDeclarationFragment f = fragments.get(0);

							int modifiers = fieldDeclaration.getModifiers();

							// Modifier.PUBLIC is bit 1, so this holds whenever the public bit is
							// absent; the range then covers only the variable fragment, not the
							// whole declaration.
							if ((modifiers & Modifier.PUBLIC) != 1) {
								errorPos1 = f.getStartPosition();
								errorPos2 = errorPos1 + f.getLength() - 1;
								errorMessage = "field '" + f.getName().getIdentifier() + "': declaration must be public";
							}
						}
					}

					else if (parent instanceof SingleVariableDeclaration) {
						SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration) parent;
						int modifiers = singleVariableDeclaration.getModifiers();

						// The same public-bit test for a single variable declaration such as a
						// parameter; its range falls back to the whole declaration.
						if ((modifiers & Modifier.PUBLIC) != 1) {
							errorMessage = "variable '" + singleVariableDeclaration.getName().getIdentifier() + "': declaration must be public";
						}
					}
				}

				// At most one declaration problem is reported per annotation. Without an explicit
				// range the inclusive range is start to start + length - 1 of nodeProblem, so a
				// name at offset 200 of length 3 spans 200 to 202.
				if (errorMessage != null) {
					errorMessage = "Annnotation '@" + annotationType + "' on " + errorMessage;
					if (errorPos1 == 0) {
						errorPos1 = nodeProblem.getStartPosition();
						errorPos2 = errorPos1 + nodeProblem.getLength() - 1;
					}
					processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_TYPE, AnnotationProblem.AP_TypeMismatch, errorMessage, errorPos1, errorPos2,
							unit.getLineNumber(errorPos1)));
				}

				/**
				 * References to other properties
				 */

				boolean propOK = false;
				// Skipped when the type names no allowed property classes or nothing was resolved.
				// propOK then stays false, which also disables the method back-reference check
				// below.
				if (annotationType.refPropClasses != null && prop != null) {

					for (Class<?> ref : annotationType.refPropClasses) {
						if (ref.isInstance(prop)) {
							propOK = true;
							break;
						}
					}

					// The message lists every allowed class by canonical name, comma separated,
					// and points at the reference text.
					if (!propOK) {
						StringBuilder sb = new StringBuilder();
						for (Class<?> ref : annotationType.refPropClasses) {
							if (sb.length() > 0)
								sb.append(", ");
							sb.append(ref.getCanonicalName());
						}

						processor.javaSource
								.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, AnnotationProblem.AP_PropType, "Annotation '@" + annotationType
										+ "' with reference '" + refpath + "' is of class '" + JavaHelper.getNonDesignerNamedClass(prop)
										+ "' but should be " + annotationType.refDescription + ", i.e. one of: " + sb, positions[0], positions[1], unit
										.getLineNumber(positions[0])));

					}
				}

				/**
				 * Java Method Signatures
				 */
				if (annotationType.signature != null) {

					// Signature rules apply only to annotations on method declarations with a
					// resolved binding and a signature text from JavaHelper; anywhere else they
					// are skipped without a problem.
					if (parent instanceof MethodDeclaration) {
						MethodDeclaration methodDeclaration = (MethodDeclaration) parent;
						IMethodBinding mbinding = methodDeclaration.resolveBinding();
						if (mbinding != null) {

							String sigText = JavaHelper.getSimpleSignature(mbinding, processor.javaSource);
							if (sigText != null) {
								// Cleared so a declaration problem already reported above is not
								// reported again here.
								errorMessage = null;

								if (!annotationType.signature.equals(sigText)) {
									// insert the method name before the parameter list
									String str = annotationType.signature;
									// Precondition: the expected signature contains '('. Example:
									// expected void(String) on a method onChange gives the message
									// text void onChange(String).
									int pos = str.indexOf('(');
									String scurr = str.substring(0, pos) + ' ' + methodDeclaration.getName().getIdentifier() + str.substring(pos);
									errorMessage = "Annotation '@" + annotationType + "' requires method signature '" + scurr + "'";

								}

								else {
									// Reached only when the signature matches. The method must
									// then be public, and whether it is static must equal the
									// annotation type's isStatic.
									int modifiers = mbinding.getModifiers();

									if ((modifiers & Modifier.PUBLIC) == 0) {
										errorMessage = "Annotation '@" + annotationType + "' requires method '" + methodDeclaration.getName().getIdentifier()
												+ "' to be public";
									}

									else {
										boolean meth_static = (modifiers & Modifier.STATIC) != 0;

										if (meth_static != annotationType.isStatic) {
											if (meth_static) {
												errorMessage = "Annotation '@" + annotationType + "' requires method '"
														+ methodDeclaration.getName().getIdentifier()
														+ "' to be an instance method and cannot be static: remove the 'static' keyword";
											}

											else {
												errorMessage = "Annotation '@" + annotationType + "' requires method '"
														+ methodDeclaration.getName().getIdentifier()
														+ "' to be a static method and cannot be an instance method: add the 'static' keyword";
											}
										}
									}
								}

								if (errorMessage != null) {
									// Identify problem on method's name

									SimpleName sn = methodDeclaration.getName();
									// Signature, public and static problems all point at the
									// method name rather than the whole declaration.
									errorPos1 = sn.getStartPosition();
									errorPos2 = errorPos1 + sn.getLength() - 1;

									processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_TYPE, AnnotationProblem.AP_MethodSignature, errorMessage, errorPos1,
											errorPos2, unit.getLineNumber(errorPos1)));
								}

								/**
								 * Referenced property has back-reference
								 */
								else if (propOK && prop instanceof PropCnr) {

									PropCnr pcnr = (PropCnr) prop;

									// Looks up the container child named '$' followed by the
									// annotation type's constant name; for a constant Foo that is
									// '$Foo'.
									GProp pb = pcnr.getProp("$" + annotationType.name());

									// There is no back reference
									if (pb == null) {

										// back-reference support
										if (prop instanceof IBackReferenceProvider) {
											IBackReferenceProvider brp = (IBackReferenceProvider) prop;

											final String methodName = methodDeclaration.getName().getIdentifier();

											// Static handlers are identified by declaring class
											// and method, such as pkg.Handlers.onSave, and
											// instance handlers by method name alone. The provider
											// returns null when the back-reference is acceptable;
											// otherwise its reason is wrapped into the message.
											String str_refmethod = annotationType.isStatic ? mbinding.getDeclaringClass().getQualifiedName() + '.'
													+ methodName : methodName;

											errorMessage = brp.isBackReferenceValid(annotationType, str_refmethod, false);

											if (errorMessage != null) {
												errorMessage = "Annotation '@" + annotationType + "' references '" + refpath + "', but the "
														+ annotationType.refDescription + " does not specify a back-reference to this annotated method '"
														+ methodDeclaration.getName().getIdentifier() + "': " + errorMessage;
											}
										}

										else {
											errorMessage = "Annotation '@" + annotationType + "' references '" + refpath + "', but the "
													+ annotationType.refDescription + " does not specify a back-reference to this annotated method '"
													+ methodDeclaration.getName().getIdentifier() + "' for the property '" + annotationType.name() + "'";

										}

									}

									// Back-Reference checks ok?
									else if (pb instanceof MethodReference) {
										String refmethod = ((MethodReference) pb).getString("<none>");

										String declmethod = methodDeclaration.getName().getIdentifier();

										if (!refmethod.equals(declmethod)) {
											errorMessage = "Annotation '@" + annotationType + "' references '" + refpath + "', but the "
													+ annotationType.refDescription + " does not specify a back-reference to this annotated method '"
													+ declmethod + "' for the property '" + annotationType.name() + "': it is referencing another method '"
													+ refmethod + "' instead";
										}
									}

									// unexpected back-reference type
									else {
										// An unexpected child type is only logged; no problem is
										// added for it.
										ILog.SEVERE(getClass(), "Annotation '@" + annotationType + "' references '" + refpath
												+ "', should have referenced a MethodReference class, but references '" + prop.getClass().getName() + "'");
									}

									// Back-reference problems point at the reference text, not at
									// the method.
									if (errorMessage != null) {

										processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_TYPE, AnnotationProblem.AP_BackReference,
												errorMessage, positions[0], positions[1], unit.getLineNumber(positions[0])));
									}

								}
							}
						}
					}
				}

				/* Class Reference checking */
				if (annotationType.isScope && annotationType.refPropClasses != null && clazzBinding != null) {
					// Runs for scope annotations on a resolved class that have allowed property
					// classes and a resolved property; the property must name this class back by
					// qualified name.
					if (prop != null) {

						String clazzName = clazzBinding.getQualifiedName();

						// back reference support
						if (prop instanceof IBackReferenceProvider) {
							// A provider decides validity itself and returns null when the class
							// is acceptable.
							errorMessage = ((IBackReferenceProvider) prop).isBackReferenceValid(annotationType, clazzName, false);

						}

						else {

							// Without a provider, only a PropCnr can hold the Atom.CLASS child;
							// any other property counts as having no back-reference.
							GProp pb = (prop instanceof PropCnr) ? ((PropCnr) prop).getProp(Atom.CLASS) : null;

							// There is no back reference to this class !
							if (pb == null) {
								errorMessage = "Annotation '@" + annotationType + "' references '" + refpath
										+ "' but that reference does not have a back-reference to this annotated class '" + clazzName + "'";
							}

							// Back Reference checks ok?
							else if (pb instanceof EditorClassReference) {
								String refClass = ((EditorClassReference) pb).getString("<none>");
								if (!refClass.equals(clazzBinding.getQualifiedName())) {

									// refOnly parameter support
									final String sref = "refOnly";
									boolean refOnly = false;
									// refOnly is read from the pair's source text, so only a
									// literal true suppresses the mismatch; refOnly=false, a
									// constant expression or a missing pair lets it be reported.
									for (MemberValuePair ref : pairs) {
										if (ref.getName().getIdentifier().equals(sref)) {
											refOnly = Boolean.parseBoolean(ref.getValue().toString());
											break;
										}
									}

									if (!refOnly)
										errorMessage = "Annotation '@" + annotationType + "' references '" + refpath
												+ "', but that property does not specify a back-reference to this annotated class '" + clazzName
												+ "': it is referencing another class '" + refClass + "' instead";

								}
							}

							// unexpected back-reference type
							else {
								// Only logged, as in the method case; no problem is added.
								ILog.SEVERE(getClass(), "Annotation '@" + annotationType + "' references '" + refpath
										+ "', should have referenced a ClassReference class, but references '" + prop.getClass().getName() + "'");
							}
						}

						// show problem
						if (errorMessage != null) {
							// The range covers the whole annotation, and the line number is taken
							// from its end offset.
							errorPos1 = node.getStartPosition();
							errorPos2 = errorPos1 + node.getLength() - 1;

							processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_TYPE, AnnotationProblem.AP_BackReference, errorMessage, errorPos1,
									errorPos2, unit.getLineNumber(errorPos2)));
							errorMessage = null;
						}
					}
				}

				// Per-type parameter checks; other annotation types need none here.
				switch (annotationType) {
				case OnVSField:
				case OnVSFieldStatic:
					// Converter checks. ops must list at least one operation, and if any listed
					// operation's text contains CONVERT, both source and target must list at least
					// one class. Only array-valued ops, source and target are inspected, so a
					// single value written without braces is not counted.
					boolean hasConvert = false;
					int numSource = 0;
					int numTarget = 0;
					for (MemberValuePair mvp : pairs) {
						String identifier = mvp.getName().getIdentifier();
						Expression value = mvp.getValue();
						if ("ops".equals(identifier)) {
							// check if this op is convert
							if (value instanceof ArrayInitializer) {
								ArrayInitializer test = (ArrayInitializer) value;
								List<?> expressions = test.expressions();
								// An empty ops array is reported on the pair, with the range
								// running to start + length.
								if (expressions.isEmpty())
									processor.javaSource
											.addProblem(new AnnotationProblem(
													JavaProblem.CAT_TYPE,
													AnnotationProblem.AP_OPS,
													"Supported Operations in 'ops' are not specified: specify at least one of Op.VALIDATOR, Op.CONVERT_TO_NATIVE or Op.CONVERT_FROM_NATIVE",
													mvp.getStartPosition(), mvp.getStartPosition()
															+ mvp.getLength(), unit.getLineNumber(mvp
															.getStartPosition())));
								else {
									for (Object op : expressions) {
										// Matching is on source text, so Op.CONVERT_TO_NATIVE and
										// Op.CONVERT_FROM_NATIVE both set hasConvert while
										// Op.VALIDATOR does not.
										if (op != null && op.toString().contains("CONVERT")) {
											hasConvert = true;
										}
									}
								}
							}
						}
						// check source and target's types
						else if (("source".equals(identifier) || "target".equals(identifier))
								&& value instanceof ArrayInitializer) {
							// The element count is recorded even when elements fail the class
							// check below.
							ArrayInitializer test = (ArrayInitializer) value;
							List<?> expressions = test.expressions();
							// count number of source
							if ("source".equals(identifier))
								numSource = expressions.size();
							else
								numTarget = expressions.size();
							for (Object e : expressions) {
								if (e instanceof TypeLiteral) {
									TypeLiteral tl = (TypeLiteral) e;
									ITypeBinding tb = tl.resolveTypeBinding();
									if (tb != null) {
										String s = tb.getQualifiedName();
										// For a generic type only the text between the first '<'
										// and the last '>' is checked, so
										// java.util.List<java.lang.String> checks
										// java.lang.String. A type without both brackets is
										// checked whole.
										int b = s.indexOf('<');
										int f = s.lastIndexOf('>');
										if (b > 0 && f > 0)
											s = s.substring(b + 1, f);
										// Each rejected class literal gets its own problem on that
										// literal.
										if (!Value.isTypeClassValid(s)) {
											processor.javaSource
													.addProblem(new AnnotationProblem(
															JavaProblem.CAT_TYPE,
															AnnotationProblem.AP_TypeClass,
															"Class '" + s
																	+ "' in '"
																	+ identifier
																	+ "' parameter is not a supported class",
															tl.getStartPosition(), tl.getStartPosition()
																	+ tl.getLength(), unit.getLineNumber(tl
																	.getStartPosition())));
										}
									}
								}
							}
						}
					}
					// A missing source list and a missing target list are reported separately
					// against the whole annotation.
					if (hasConvert) {
						if (numSource == 0)
							processor.javaSource
									.addProblem(new AnnotationProblem(
											JavaProblem.CAT_TYPE,
											AnnotationProblem.AP_Source,
											"Supported Operations in 'ops' specify CONVERT_* but 'source' parameter does not specify supported Value classes (such as String.class)",
											node.getStartPosition(), node.getStartPosition()
													+ node.getLength(), unit.getLineNumber(node
													.getStartPosition())));
						if (numTarget == 0)
							processor.javaSource
									.addProblem(new AnnotationProblem(
											JavaProblem.CAT_TYPE,
											AnnotationProblem.AP_Target,
											"Supported Operations in 'ops' specify CONVERT_* but 'target' parameter does not specify supported Value classes (such as String.class)",
											node.getStartPosition(), node.getStartPosition()
													+ node.getLength(), unit.getLineNumber(node
													.getStartPosition())));
					}
					break;
				case PropRef:
					// found reference
					if (annotation != null) {
						// PropRef checks need the annotation object, which exists only when the
						// reference was resolved above. The 'type' pair names a class loaded
						// through this class's loader, and positions is handed to the lookup again
						// before serving as the problem range.
						String str = processor.findPairValue(unit, pairs,
								"type", positions);
						if (str != null && !str.isEmpty()) {

							String errMessage = null;
							try {
								// is str correct
								Class<?> newType = this.getClass().getClassLoader().loadClass(str);
								// The class must extend GProp, and if a property was resolved the
								// property must be an instance of it; only then is it recorded on
								// the annotation.
								if (!GProp.class.isAssignableFrom(newType))
									errMessage = "Class '"
											+ str
											+ "' is not an IIZI Property Class";
								else if (prop != null && !newType.isInstance(prop))
									errMessage = "Referenced property '"
											+ prop.getClass().getName()
											+ "' is not an instance of '" + str + "'";
								else
									annotation.setTypeClass(newType.asSubclass(GProp.class));
							} catch (Throwable t) {
								// Catching Throwable turns a missing class and any linkage or
								// initialisation failure alike into a problem whose text carries
								// the cause's message.
								errMessage = "Class '"
										+ str
										+ "' is not found or is not an IIZI class: "
										+ t.getMessage();
							}
							if (errMessage != null) {
								processor.javaSource.addProblem(new AnnotationProblem(
										JavaProblem.CAT_REF,
										AnnotationProblem.AP_PropType,
										errMessage, positions[0], positions[1], unit
												.getLineNumber(positions[0])));
							}
						}
						// The 'value' pair names a class that must equal, not merely be assignable
						// to, one of the property's value classes. With no resolved property the
						// class is loaded but neither checked nor recorded.
						str = processor.findPairValue(unit, pairs,
								"value", positions);
						if (str != null && !str.isEmpty()) {
							String errMessage = null;
							try {
								// is str correct
								Class<?> newValType = this.getClass().getClassLoader().loadClass(str);
								if (prop != null) {
									boolean valOk = false;
									for (Class<?> c : prop.getValueClasses())
										if (newValType.equals(c)) {
											valOk = true;
											break;
										}
									if (!valOk) {
										// Lists every accepted value class by canonical name for
										// the message.
										StringBuilder b = new StringBuilder();
										for (Class<?> c : prop.getValueClasses()) {
											if (b.length() > 0)
												b.append(", ");
											b.append(c.getCanonicalName());
										}
										errMessage = "Referenced property '"
												+ prop.getClass().getName()
												+ "' value class '" + str
												+ "' mismatch, must be one of: " + b;
									} else
										annotation.setValueClass(newValType);
								}
							} catch (Throwable t) {
								errMessage = "Class '"
										+ str
										+ "' is not found or is not an IIZI class: "
										+ t.getMessage();
							}
							if (errMessage != null) {
								processor.javaSource.addProblem(new AnnotationProblem(
										JavaProblem.CAT_REF,
										AnnotationProblem.AP_PropValueType,
										errMessage, positions[0], positions[1], unit
												.getLineNumber(positions[0])));
							}

						}
					}
					break;
				default:
					break;
				}

				// Children are visited after the checks, so annotations nested in member values,
				// such as the array case above, are checked too.
				return true;
			}
		}
		return true;
	}

	/**
	 * Marker annotations are checked only when their type has a reference processor, through
	 * checkReference; other known types get no check here. Returns false, so the annotation's name
	 * node is not visited.
	 */
	public boolean visit(MarkerAnnotation node) {
		IAnnotationBinding binding = node.resolveAnnotationBinding();

		if (binding != null) {
			String name = binding.getAnnotationType().getQualifiedName();
			AnnotationType annotationType = GAnnotation.getFQNType(name);

			if (annotationType != null) {
				if (annotationType.processor != null) {
					// Reset as in the normal-annotation case, although checkReference keeps its
					// scope range in a local array.
					positions[0] = positions[1] = positions[2] = 0;
					checkReference(annotationType, node);
				}
			}
		}
		return false;
	}

	/*
	 * Visit All Method Invocations
	 * 
	 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.
	 * MethodInvocation)
	 */
	@Override
	public boolean visit(MethodInvocation node) {

		// Calls without a resolved binding are skipped; their children are visited either way.
		IMethodBinding methodBinding = node.resolveMethodBinding();

		if (methodBinding != null) {

			ITypeBinding[] types = methodBinding.getParameterTypes();
			@SuppressWarnings("unchecked")
			List<Expression> arguments = node.arguments();
			final int types_length = types.length;

			// for java.lang.String String parameters
			for (int ii = 0; ii < types_length; ii++) {
				// Only String parameters carrying exactly one type annotation are considered.
				if (types[ii].getQualifiedName().equals("java.lang.String")) {
					IAnnotationBinding[] abind = types[ii].getTypeAnnotations();
					if (abind.length == 1) {
						String name = abind[0].getAnnotationType().getQualifiedName();
						AnnotationType annotationType = GAnnotation.getFQNType(name);
						if (annotationType != null) {
							if (annotationType.processor != null) {
								// Requires at least as many arguments as declared parameters. A
								// varargs call with no variadic argument has fewer, so it is not
								// checked.
								if (arguments.size() >= types_length) {
									processor.checkReferenceArgument(unit, node, methodBinding, types, arguments, annotationType, ii, types_length,
											positions);
								}
								// Returns after the first String parameter whose annotation type
								// has a processor, so later annotated parameters of the same call
								// are not checked.
								return true; // continue processing
							}
						}
					}
				} // java.lang.String arguments
			} // for every parameter
			return true; // continue processing
		}
		return true;
	}

	/**
	 * Checks a reference annotation on a field, a local variable or a type cast
	 */
	private void checkReference(AnnotationType annotationType, ASTNode node) {

		// Local range slots for the scope lookup, kept apart from the shared positions field.
		// Slots 0 and 1 bound the scope reference text, and slot 2 is given to GAnnotation.
		int[] errorPos = new int[3];
		String refpath = null;
		// A non-null scope class means the literal is resolved inside a scope located by
		// resolveReferenceTarget. If that lookup returns null, the check ends with nothing further
		// reported here.
		Class<?> plugin = annotationType.processor.getScopeClass();

		// plugin path
		if (plugin != null) {
			refpath = processor.resolveReferenceTarget(unit, node, null, annotationType, true, errorPos);

			if (refpath == null)
				return;
		}

		Expression init = null;
		String declType = null;
		String errorMessage = null;
		int errorPos1 = 0, errorPos2 = 0;

		// The annotation's parent decides what is checked: the initializer of a field or local
		// declaration, or the operand of a cast.
		ASTNode parent = node.getParent();

		VariableDeclarationFragment f;

		/* Field in class */
		if (parent instanceof FieldDeclaration) {
			FieldDeclaration fieldDeclaration = (FieldDeclaration) parent;

			@SuppressWarnings("unchecked")
			List<VariableDeclarationFragment> fragments = fieldDeclaration.fragments();

			// Multiple declarators are rejected with their names and a range from the first to the
			// end of the last, and no initializer is examined.
			if (fragments.size() != 1) {
				StringBuilder sb = new StringBuilder();
				for (VariableDeclarationFragment fr : fragments) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append('\'').append(fr.getName().getIdentifier()).append('\'');
					if (errorPos1 == 0)
						errorPos1 = fr.getStartPosition();
					errorPos2 = fr.getStartPosition() + fr.getLength() - 1;
				}
				errorMessage = "Reference annotation '@" + annotationType.name() + "': multiple variable declaration is not supported: " + sb;

			} else {
				f = fragments.get(0);
				declType = "field '" + f.getName().getIdentifier() + "'";
				init = f.getInitializer();

				// field must be final
				int modifiers = fieldDeclaration.getModifiers();
				// Modifier.FINAL is bit 16, so a field without final is reported over its whole
				// declaration. errorPos1 is then reset so a later problem uses its own range, and
				// the initializer is still checked.
				if ((modifiers & Modifier.FINAL) != 16) {
					errorPos1 = fieldDeclaration.getStartPosition();
					processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_FIELD_VARIABLE, AnnotationProblem.AP_NotFinal, "@" + annotationType
							+ " annotated " + declType + " must be final", errorPos1, errorPos1 + fieldDeclaration.getLength() - 1, unit
							.getLineNumber(errorPos1)));
					errorPos1 = 0;
				} // final field modifier check
			} // single field declaration

			/* Var in method */
		} else if (parent instanceof VariableDeclarationStatement) {
			VariableDeclarationStatement varDecl = (VariableDeclarationStatement) parent;

			@SuppressWarnings("unchecked")
			List<VariableDeclarationFragment> fragments = varDecl.fragments();
			if (fragments.size() != 1) {
				StringBuilder sb = new StringBuilder();
				for (VariableDeclarationFragment fr : fragments) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append('\'').append(fr.getName().getIdentifier()).append('\'');
					if (errorPos1 == 0)
						errorPos1 = fr.getStartPosition();
					errorPos2 = fr.getStartPosition() + fr.getLength() - 1;
				}
				errorMessage = "Reference annotation '@" + annotationType.name() + "': multiple variable declaration is not supported: " + sb;

			} else {
				f = fragments.get(0);
				declType = "variable declaration '" + f.getName().getIdentifier() + "'";
				init = f.getInitializer();

				// variable must be final
				int modifiers = varDecl.getModifiers();
				// The same final rule for local variables, reported over the whole statement.
				if ((modifiers & Modifier.FINAL) != 16) {
					errorPos1 = varDecl.getStartPosition();
					processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_FIELD_VARIABLE, AnnotationProblem.AP_NotFinal, "@" + annotationType
							+ " annotated " + declType + " must be final", errorPos1, errorPos1 + varDecl.getLength() - 1, unit.getLineNumber(errorPos1)));
					errorPos1 = 0;
				} // final variable modifier check
			} // single var in statement

			/* reference in parenthesis as in (@Mark("*:/colors") String)colors */
		} else if (parent instanceof SimpleType) {
			SimpleType simpleType = (SimpleType) parent;

			ASTNode castExpr = simpleType.getParent();

			// The cast's operand is what must be a string literal; a type annotation on a
			// SimpleType anywhere else is an invalid location.
			if (castExpr instanceof CastExpression) {
				declType = "type cast reference";
				init = ((CastExpression) castExpr).getExpression();
			} else {
				errorMessage = "Invalid location for reference annotation '@" + annotationType.name() + "'";
			}
		} else {
			errorMessage = "Invalid location for reference annotation '@" + annotationType.name() + "'";
		}

		/* must be a string literal */
		if (init != null) {
			// From here on, problems point at the initializer or cast operand.
			errorPos1 = init.getStartPosition();
			errorPos2 = errorPos1 + init.getLength() - 1;

			// is the expression a string literal
			if (init instanceof StringLiteral) {
				StringLiteral sl = (StringLiteral) init;
				// getLiteralValue yields the unescaped text, so escapes in the literal are
				// resolved before the lookup.
				String ref = sl.getLiteralValue();
				if (ref == null)
					errorMessage = "Reference annotation '@" + annotationType.name() + "': undefined (null) reference";
				else {

					// ANNOTATION WITH SCOPE: PLUGIN CLASS
					if (plugin != null) {

						// The scope path is resolved from the container's root parent. If nothing
						// is found, the problem covers the scope reference range held in errorPos.
						GProp gp = ((AnnotationsContainer) processor.container).getRootParent().getPropFromPath(refpath);
						if (gp == null) {
							processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, AnnotationProblem.AP_RefNotFound, "Scope reference '"
									+ refpath + "' not found", errorPos[0], errorPos[1], unit.getLineNumber(errorPos[0])));
						}

						else {
							// The scope's data must be an instance of the scope class before the
							// literal is resolved inside it.
							GProp root = Activator.fileToData(gp);

							// PLUGIN class model check
							if (!plugin.isInstance(root)) {
								errorMessage = annotationType.refDescription + " scope reference '" + refpath + "' must be an instance of " + plugin.getName()
										+ " but is " + root.getClass().getName();
							}

							else {
								try {
									// resolveReference signals problems by exception:
									// PropTypeException becomes a type-mismatch message, and
									// NotFoundException a reference-not-found problem on the
									// literal.
									GProp p = annotationType.processor.resolveReference(root, ref);

									// add this annotation to our list
									GAnnotation annotation = ((AnnotationsContainer) processor.container).getAnnotation(sl.getStartPosition());
									// A new GAnnotation is created only when none exists at the
									// literal's start offset.
									if (annotation == null)
										annotation = new GAnnotation((AnnotationsContainer) processor.container, annotationType, p, sl, errorPos[2]);

									// designer support for the referenced property
									if (p != null)
										processor.addDesignerProp(sl, p);

								} catch (PropTypeException t) {
									errorMessage = t.getMessage();
								} catch (NotFoundException t) {
									processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, AnnotationProblem.AP_RefNotFound, t
											.getMessage(), errorPos1, errorPos2, unit.getLineNumber(errorPos1)));
								}
							}
						}
					}

					// SYSTEM ANNOTATION WITHOUT SCOPE TO CHECK IF REF IS VALID
					else {
						try {
							// Without a scope, the literal is resolved against the processor's own
							// property container.
							GProp p = annotationType.processor.resolveReference((GProp) processor.propCnr, ref);

							// add this annotation to our list
							GAnnotation annotation = ((AnnotationsContainer) processor.container).getAnnotation(sl.getStartPosition());
							// As in the scoped case, an annotation already present at the
							// literal's start offset is reused.
							if (annotation == null)
								annotation = new GAnnotation((AnnotationsContainer) processor.container, annotationType, p, sl, errorPos[2]);

							// designer support for the referenced property
							if (p != null)
								processor.addDesignerProp(sl, p);

						} catch (PropTypeException t) {
							errorMessage = t.getMessage();
						} catch (NotFoundException t) {
							processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_REF, AnnotationProblem.AP_RefNotFound, t.getMessage(),
									errorPos1, errorPos2, unit.getLineNumber(errorPos1)));
						}
					}
				}
			}

			else if (errorMessage == null) {
				// Any other initializer, such as a constant name or a concatenation, is rejected.
				errorMessage = "Reference annotation '@" + annotationType.name() + "': String literal expected after " + declType;
			}
		}

		// All remaining errors end up as one type-mismatch problem; when no range was set it
		// covers the whole annotation.
		if (errorMessage != null) {
			if (errorPos1 == 0) {
				errorPos1 = node.getStartPosition();
				errorPos2 = errorPos1 + node.getLength() - 1;
			}

			processor.javaSource.addProblem(new AnnotationProblem(JavaProblem.CAT_TYPE, AnnotationProblem.AP_TypeMismatch, errorMessage, errorPos1, errorPos2,
					unit.getLineNumber(errorPos1)));
			errorMessage = null;
		}
	}

}
