package com.zaltenex.java.refactor;

import com.zaltenex.Activator;
import com.zaltenex.java.JavaHelper;
import com.galvedor.api.AnnotationType;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Writes the Java source changes the editors ask for: annotations referencing properties, event
 * methods and implemented interfaces, with the imports they need. The changes go through a working
 * copy of the compilation unit and are committed to it.
 */
public class RefactorHelper {

	private RefactorHelper() {
	}

	/** A parsed compilation unit with its rewrite and import rewrite. */
	private static final class Change {
		final ICompilationUnit workingCopy;
		final CompilationUnit root;
		final ASTRewrite rewrite;
		final ImportRewrite imports;

		Change(IMember member) throws CoreException {
			ICompilationUnit unit = member.getCompilationUnit();
			if (unit == null) {
				throw new CoreException(Activator.createErrorStatus("'" + member.getElementName() + "' has no Java source"));
			}
			// The working copy stays open until commit or discard, so every path below ends in
			// exactly one of them, including early returns and errors.
			workingCopy = unit.getWorkingCopy(null);
			ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
			parser.setSource(workingCopy);
			// Without bindings, annotations and interfaces are matched by the text of their names,
			// qualified or simple, not by the types they resolve to.
			parser.setResolveBindings(false);
			root = (CompilationUnit) parser.createAST(null);
			rewrite = ASTRewrite.create(root.getAST());
			// addImport returns the name to write in the code: the simple name once imported, or
			// the qualified name when the simple name clashes with another import.
			imports = ImportRewrite.create(root, true);
		}

		/** The declaration of the member in the parsed unit. */
		BodyDeclaration find(IMember member) throws CoreException {
			ISourceRange range = member.getNameRange();
			// The name range yields the name node, so the loop climbs to the enclosing method or
			// type declaration.
			ASTNode node = NodeFinder.perform(root, range.getOffset(), range.getLength());
			while (node != null && !(node instanceof BodyDeclaration)) {
				node = node.getParent();
			}
			if (node == null) {
				throw new CoreException(Activator.createErrorStatus("Cannot find the declaration of '" + member.getElementName() + "'"));
			}
			return (BodyDeclaration) node;
		}

		void commit() throws CoreException {
			try {
				MultiTextEdit edit = new MultiTextEdit();
				TextEdit importEdit = imports.rewriteImports(null);
				// The imports go first: in a unit without package or imports both edits insert at
				// offset 0, and edits at one offset apply in the order added.
				if (importEdit.hasChildren()) {
					edit.addChild(importEdit);
				}
				edit.addChild(rewrite.rewriteAST());
				workingCopy.applyTextEdit(edit, null);
				// Forced, as a recompile touch (RecompileTrigger) may change the file's stamp, not
				// its text, while the copy is open.
				workingCopy.commitWorkingCopy(true, null);
			} finally {
				// Runs even when the edit or the commit fails, and after a commit too, as the copy
				// must be released either way.
				workingCopy.discardWorkingCopy();
			}
		}

		void discard() throws CoreException {
			workingCopy.discardWorkingCopy();
		}
	}

	/**
	 * Adds the annotation with a string attribute to the class or method. An annotation of that
	 * type already there keeps its value unless replaceExisting is true.
	 *
	 * @param element the class (IType) or method (IMethod)
	 * @param annotationName the fully qualified name of the annotation
	 * @param attributeName the attribute, e.g. "ref" or "name"
	 * @param value the value of the attribute
	 * @param replaceExisting true to set the value in an existing annotation of that type
	 */
	public static void addAnnotation(IJavaElement element, String annotationName, String attributeName, String value,
			boolean replaceExisting) throws CoreException {
		if (!(element instanceof IType) && !(element instanceof IMethod)) {
			throw new CoreException(Activator.createErrorStatus("Annotations can be added to classes and methods only"));
		}
		IMember member = (IMember) element;
		Change change = new Change(member);
		try {
			BodyDeclaration declaration = change.find(member);
			AST ast = declaration.getAST();
			// Imported before the check so the existing annotation can also match on the returned
			// simple name; the discard below drops this import again.
			String simpleName = change.imports.addImport(annotationName);
			String existingValue = null;
			Annotation existing = findAnnotation(declaration, annotationName, simpleName);
			if (existing != null) {
				if (!replaceExisting) {
					change.discard();
					return;
				}
				// Only the named attribute is changed and the others are kept; if it is absent it
				// is appended as a new pair.
				if (existing instanceof NormalAnnotation normal) {
					for (Object o : normal.values()) {
						MemberValuePair pair = (MemberValuePair) o;
						if (pair.getName().getIdentifier().equals(attributeName)) {
							StringLiteral literal = ast.newStringLiteral();
							literal.setLiteralValue(value);
							change.rewrite.set(pair, MemberValuePair.VALUE_PROPERTY, literal, null);
							existingValue = value;
							break;
						}
					}
					if (existingValue == null) {
						ListRewrite values = change.rewrite.getListRewrite(normal, NormalAnnotation.VALUES_PROPERTY);
						values.insertLast(newPair(ast, attributeName, value), null);
					}
				} else {
					// A marker or single-value annotation is replaced whole, so @A("x") becomes
					// @A(ref = "y") and loses its old value.
					change.rewrite.replace(existing, newAnnotation(ast, simpleName, attributeName, value), null);
				}
			} else {
				ListRewrite modifiers = change.rewrite.getListRewrite(declaration, declaration.getModifiersProperty());
				// Inserted first, so the annotation comes before keywords such as public.
				modifiers.insertFirst(newAnnotation(ast, simpleName, attributeName, value), null);
			}
		} catch (CoreException | RuntimeException e) {
			change.discard();
			throw e;
		}
		change.commit();
	}

	/**
	 * Removes the annotation, which must be there, from the class or method.
	 *
	 * @param member the class (IType) or method (IMethod)
	 * @param annotationName the fully qualified name of the annotation
	 */
	public static void removeAnnotation(IMember member, String annotationName) throws CoreException {
		Change change = new Change(member);
		try {
			// Matched on the simple name as well, since bindings are off and the source may name
			// the annotation either way.
			change.rewrite.remove(findAnnotation(change.find(member), annotationName, JavaHelper.nonFQN(annotationName)), null);
		} catch (CoreException | RuntimeException e) {
			change.discard();
			throw e;
		}
		change.commit();
	}

	/**
	 * Adds an event method to the class: public (static when the annotation type says so), with the
	 * return and parameter types of the annotation type's signature, annotated with the annotation
	 * type naming the property.
	 *
	 * @param type the class
	 * @param methodName the name of the method
	 * @param annotationType the annotation of the method
	 * @param propName the property the annotation names (its "name" attribute)
	 */
	public static void addEventMethod(IType type, String methodName, AnnotationType annotationType, String propName)
			throws CoreException {
		Change change = new Change(type);
		try {
			BodyDeclaration declaration = change.find(type);
			// AbstractTypeDeclaration also covers enums and annotation types, which all have a
			// body to add the method to.
			if (!(declaration instanceof AbstractTypeDeclaration typeDeclaration)) {
				throw new CoreException(Activator.createErrorStatus("'" + type.getElementName() + "' is not a class"));
			}
			AST ast = declaration.getAST();
			MethodDeclaration method = ast.newMethodDeclaration();
			method.setName(ast.newSimpleName(methodName));
			@SuppressWarnings("unchecked")
			List<IExtendedModifier> modifiers = method.modifiers();
			// The annotation is added first so it is written before public and static.
			modifiers.add(newAnnotation(ast, change.imports.addImport(annotationType.fqn), "name", propName));
			modifiers.add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
			if (annotationType.isStatic) {
				modifiers.add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
			}
			// The signature is "return(param, ...)". For example, "(java.lang.String, int)" gives
			// return type void and parameters String event1 and int event2. A single parameter is
			// named event, and a missing signature means void().
			String signature = annotationType.signature != null ? annotationType.signature : "void()";
			int open = signature.indexOf('(');
			int close = signature.lastIndexOf(')');
			String returnType = signature.substring(0, open).trim();
			method.setReturnType2(newType(ast, change.imports, returnType.isEmpty() ? "void" : returnType));
			String parameters = signature.substring(open + 1, close).trim();
			if (!parameters.isEmpty()) {
				String[] parameterTypes = parameters.split(",");
				@SuppressWarnings("unchecked")
				List<SingleVariableDeclaration> list = method.parameters();
				for (int i = 0; i < parameterTypes.length; i++) {
					SingleVariableDeclaration parameter = ast.newSingleVariableDeclaration();
					parameter.setType(newType(ast, change.imports, parameterTypes[i].trim()));
					parameter.setName(ast.newSimpleName(parameterTypes.length == 1 ? "event" : "event" + (i + 1)));
					list.add(parameter);
				}
			}
			Block body = ast.newBlock();
			method.setBody(body);
			ChildListPropertyDescriptor bodyProperty = typeDeclaration.getBodyDeclarationsProperty();
			change.rewrite.getListRewrite(typeDeclaration, bodyProperty).insertLast(method, null);
		} catch (CoreException | RuntimeException e) {
			change.discard();
			throw e;
		}
		change.commit();
	}

	/**
	 * Adds the interface to those the class implements, unless it is there already.
	 *
	 * @param type the class
	 * @param interfaceName the fully qualified name of the interface
	 */
	public static void addInterface(IType type, String interfaceName) throws CoreException {
		Change change = new Change(type);
		try {
			BodyDeclaration declaration = change.find(type);
			// Only a class qualifies; interfaces and enums are rejected even though they declare
			// super interfaces too.
			if (!(declaration instanceof TypeDeclaration typeDeclaration) || typeDeclaration.isInterface()) {
				throw new CoreException(Activator.createErrorStatus("'" + type.getElementName() + "' is not a class"));
			}
			String simpleName = change.imports.addImport(interfaceName);
			for (Object o : typeDeclaration.superInterfaceTypes()) {
				// A type node's toString is its written text, so the interface matches whether it
				// was written qualified or simple.
				String name = o.toString();
				if (name.equals(simpleName) || name.equals(interfaceName)) {
					change.discard();
					return;
				}
			}
			AST ast = declaration.getAST();
			change.rewrite.getListRewrite(typeDeclaration, TypeDeclaration.SUPER_INTERFACE_TYPES_PROPERTY)
				.insertLast(newType(ast, change.imports, interfaceName), null);
		} catch (CoreException | RuntimeException e) {
			change.discard();
			throw e;
		}
		change.commit();
	}

	/**
	 * Returns the first annotation whose written name equals either form, or null.
	 */
	private static Annotation findAnnotation(BodyDeclaration declaration, String qualifiedName, String simpleName) {
		for (Object o : declaration.modifiers()) {
			if (o instanceof Annotation annotation) {
				String name = annotation.getTypeName().getFullyQualifiedName();
				if (name.equals(qualifiedName) || name.equals(simpleName)) {
					return annotation;
				}
			}
		}
		return null;
	}

	private static MemberValuePair newPair(AST ast, String attributeName, String value) {
		MemberValuePair pair = ast.newMemberValuePair();
		pair.setName(ast.newSimpleName(attributeName));
		StringLiteral literal = ast.newStringLiteral();
		literal.setLiteralValue(value);
		pair.setValue(literal);
		return pair;
	}

	@SuppressWarnings("unchecked")
	private static NormalAnnotation newAnnotation(AST ast, String typeName, String attributeName, String value) {
		NormalAnnotation annotation = ast.newNormalAnnotation();
		Name name = ast.newName(typeName);
		annotation.setTypeName(name);
		annotation.values().add(newPair(ast, attributeName, value));
		return annotation;
	}

	/** The type of a (qualified) type name, imported where needed. */
	private static Type newType(AST ast, ImportRewrite imports, String typeName) {
		// Trailing "[]" pairs become dimensions, so "int[][]" gives int with 2 dimensions.
		int dimensions = 0;
		while (typeName.endsWith("[]")) {
			typeName = typeName.substring(0, typeName.length() - 2).trim();
			dimensions++;
		}
		Type type;
		switch (typeName) {
		case "void":
		case "boolean":
		case "byte":
		case "char":
		case "short":
		case "int":
		case "long":
		case "float":
		case "double":
			// PrimitiveType.toCode also accepts void, so a void return type is built here.
			type = ast.newPrimitiveType(PrimitiveType.toCode(typeName));
			break;
		default:
			// Only names with a dot are imported, and the name addImport returns is used; names
			// without a dot are written as given.
			String simple = typeName.indexOf('.') > 0 ? imports.addImport(typeName) : typeName;
			type = ast.newSimpleType(ast.newName(simple));
			break;
		}
		return dimensions > 0 ? ast.newArrayType(type, dimensions) : type;
	}
}
