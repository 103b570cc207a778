package com.zaltenex.java.parser.type;

import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.JavaSourceFileProcessor;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.ILog;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Maintain types and methods of a Java source
 *
 */
public class TypeFileProcessor extends JavaSourceFileProcessor<TypesContainer>
{
	/**
	 * Simple main constructor 
	 * @param parser
	 */
	TypeFileProcessor(IJavaSourceParser<TypesContainer> parser)
	{
		super(parser);
	}
	
	@Override
	public void dispose()
	{
		// nothing to do
	}
	
	@Override
	public TypesContainer createPropertyContainer(ParsedJavaSource javaSource)
	{
		return new TypesContainer();
	}

	@Override
	public void onInitialize()
	{
		container.setSource(javaSource);
	}
	
	@Override
	public void onRestoreContainerClone()
	{
		// nothing to do
	}

	@Override
	public boolean isReparseRequired()
	{
		return container.hasDeclarations();
	}
	
	/**
	 * Return the available types defined in the source.
	 * 
	 * @return all types or an empty array if not known
	 */
	public IzTypeDeclaration[] getTypes()
	{
		return container.getDeclarations();
	}

	@Override
	public void parse(CompilationUnit ast) throws CoreException
	{
		// Declarations are dropped first so that types or methods removed from the source do not
		// survive a reparse; the container fires a change only if it held something.
		container.clearDeclarations();
		
		// Problems and cached signatures belong to the previous AST, so they are reset before the
		// new visit can add fresh ones.
		javaSource.removeAllProblems();
		javaSource.clearSignatureCache();

		ast.accept(new ASTVisitor() {

			/**
			 * Evaluate a type declaration.
			 * 
			 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.TypeDeclaration)
			 */
			@Override
			public boolean visit(TypeDeclaration typeDeclaration)
			{
				// Let's see whether this is a valid type
				ITypeBinding binding = typeDeclaration.resolveBinding();
				// A null binding means the declaration could not be resolved, and such a type is
				// left out of the container entirely.
				if (binding != null)
				{
					IzTypeDeclaration type = new IzTypeDeclaration(typeDeclaration, binding);
					container.addDeclaration(type);
				}
				
				// Continue with the child nodes
				return true;
			}

			@Override
			public boolean visit(MethodDeclaration methodDeclaration)
			{
				// Let's see whether this is a valid method
				IMethodBinding binding = methodDeclaration.resolveBinding();
				if (binding != null)
				{
					// Methods are attached to their declaring type by fully qualified name; this
					// relies on the type declaration having been visited and added before its
					// methods, which holds because the visitor reaches a type node before its
					// children.
					String classFQN = JavaHelper.getClassFQN(binding.getDeclaringClass());
					IzTypeDeclaration type = container.findDeclaration(classFQN);
					// A method whose declaring type was not registered, for example because its
					// binding was null, is silently skipped.
					if (type != null)
						type.addMethod(new IzMethodDeclaration(type, methodDeclaration, binding, javaSource));
				}
				
				// Continue with the child nodes
				return true;
			}
		});
	}

	@Override
	public void reconcile(ReconcileContext context, CompilationUnit ast)
	{
		try
		{
			// Reconciling simply reparses the whole AST; a failure is logged as a warning and
			// leaves whatever declarations were cleared or added up to that point.
			parse(ast);
		}
		catch (CoreException e)
		{
			ILog.WARNING(TypeFileProcessor.class, "Could not update types and methods", e);
		}
	}

	@Override
	public String validateClass(IType javaType, String requiredInterface, String requiredAnnotationName, String requiredAnnotationMember, String requiredAnnotationValue)
	{
		String msg;
		
		// Lookup uses dotted names, so nested types must be stored under the same dotted form for
		// this to find them.
		String className = javaType.getFullyQualifiedName('.');
		IzTypeDeclaration typeDecl = container.findDeclaration(className);
		if (typeDecl != null)
		{
			// OK great, we have it here already
			msg = typeDecl.canInstantiate();
			if (msg == null)
			{
				// An interface mismatch takes precedence; the annotation is only checked when no
				// interface is required or the interface is implemented.
				if (requiredInterface != null && !typeDecl.implementsInterface(requiredInterface))
				{
					// Create this message using core classes
					msg = JavaHelper.validateClass(javaType, requiredInterface);
				}
				
				else if (requiredAnnotationName != null)
					msg = typeDecl.checkAnnotation(requiredAnnotationName, requiredAnnotationMember, requiredAnnotationValue);
			}
		}
		else
		{
			// Must be class not found then
			msg = "n/a";
		}
		return msg;
	}

	@Override
	protected MethodLookup validateMethod(IType type, String methodName,
		boolean isStatic, String fullAnnotation, String matchMember, String matchValue,
		boolean matchWildcard)
	{
		String className = type.getFullyQualifiedName('.');
		IzTypeDeclaration typeDecl = container.findDeclaration(className);
		if (typeDecl != null)
			return typeDecl.lookupMethod(methodName, isStatic, fullAnnotation, matchMember, matchValue, matchWildcard);
		
		// The type could not be found among available types.
		MethodLookup lookup = new MethodLookup();
		// A lookup with only a message set signals failure for a type that is not among the parsed
		// declarations.
		lookup.msg = "Class '" + className + "' is not found, the method '" +
			methodName + "' cannot be looked up";
		return lookup;
	}
	
	@Override
	protected void getAvailableMethods(ArrayList<String> result, IType type, String classAnnotation, String methodPrefixAnnotation)
	{
		// Iterates a copied array, so no lock is held while each type appends its methods to the
		// result.
		for (IzTypeDeclaration typeDecl: getTypes())
			typeDecl.getAvailableMethods(result, type, classAnnotation, methodPrefixAnnotation);
	}
}
