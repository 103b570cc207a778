/*
 * Edits the name of a method in the Java class tied to the property. A text field and a drop-down
 * menu let the user select an existing method, create a new one, add a missing annotation, or open
 * the class or method in the Java source editor. An "annotation=" option names the annotation that
 * methods must carry, and initialize passes it on to each method reference. pollJavaElements
 * refreshes the shared type, method and methodReference fields from the first parent and first
 * current property. onMore and getNativeToolTip poll first, while onDoubleClick uses whatever was
 * last found. Selecting or creating a method goes through requireValidClassReference, which may
 * prompt the user to select or create the class.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.parser.annotation.GAnnotation;
import com.zaltenex.java.parser.type.IzMethodDeclaration;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.java.refactor.RefactorHelper;
import com.zaltenex.jface.PartAction;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.prop.editor.dialog.NewMethodDialog;
import com.zaltenex.prop.editor.dialog.SelectCNDialog;
import com.zaltenex.swt.IValidateSelection;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Event;

/**
 * This property editor edits a method name of a class.
 * An annotation option "annotation" may be specified.
 * When a class is specified, the annotation is required to be present in its methods.
 * Without any class reference, the annotation can't be checked or required.
 */
public class MethodReferencePropEditor extends BaseEditor<EditorMethodReference,String>
{ private String toolTip;
  /**
   * Annotation name read from the options in create; null when no "annotation=" option was given.
   */
  private String requiredAnnotation;
  private IzMenu contextMenu;
  /**
   * Pop-up menu actions.
   */
  private PartAction
    selectMethodAction, createMethodAction, addAnnotationAction,
    showClassAction, showMethodAction;
  /**
   * Method and class last found by pollJavaElements; each is null when it could not be resolved,
   * which disables the matching show action.
   */
  private IMethod method;
  private IType type;
  /**
   * The current method reference property, set by pollJavaElements().
   */
  private EditorMethodReference methodReference;
  /**
   * Native tool-tip for the textbox.
   */
  private IzToolTip javaToolTip;

  /**
   * Passes the required annotation to the method reference.
   */
  @Override
  public void initialize( EditorMethodReference methodReference)
  throws PropException
  { methodReference.setRequiredAnnotation( requiredAnnotation);
  }
  
  @Override
  protected void create()
  {
    // Runs only while requiredAnnotation is unset. If several "annotation=" options are present,
    // the last one wins.
    if( requiredAnnotation == null && options != null)
    { for( String option : options)
      { if( option.startsWith( "annotation="))
        { // found option
          // Strips the 11-character prefix "annotation=", so "annotation=Handler" yields
          // "Handler".
          requiredAnnotation = option.substring( 11);
        }
      }
    }
    toolTip = "Enter a method name";
    if( requiredAnnotation != null)
    { toolTip += " annotated by '@"+ requiredAnnotation +"'";
    }
    createGridLayout( 2, 0);
    createMoreButton( "Shows the drop-down menu");
    createText();
    // The actions must exist before the menu below adds them.
    setupControls();
    // The menu hangs on the more button, and onMore sets each action's enabled state right before
    // showing it.
    contextMenu = new IzMenu( more)
      .setMenu( more, true)
      .omitDisabled()
      .add( selectMethodAction)
      .addSeparator()
      .add( createMethodAction)
      .add( addAnnotationAction)
      .addSeparator()
      .add( showClassAction)
      .add( showMethodAction)
      ;
  }

  private void setupControls()
  { ImageRegistry imageRegistry = ImageRegistry.getInstance();
    // The show actions read the type and method fields when they run, so they open whatever
    // pollJavaElements last found.
    selectMethodAction = new PartAction( this, "&Select method in class...", imageRegistry.get( "java_listener_method.gif"))
      .with( ()-> selectJava())
      ;
    createMethodAction = new PartAction( this, "&Create new method...", imageRegistry.get( "new_java_listener_method.gif"))
      .with( ()-> createJava())
      ;
    addAnnotationAction = new PartAction( this, "&Add missing annotation", imageRegistry.get( "java_annotation.gif"))
      .with( ()-> addAnnotation())
      ;
    showClassAction = new PartAction( this, "Sho&w class in Java source editor", imageRegistry.get( "java.gif"))
      .with( ()-> JavaHelper.gotoJava( shell, "Go to class declaration", type))
      ;
    showMethodAction = new PartAction( this, "Sho&w method in Java source editor", imageRegistry.get( "java.gif"))
      .with( ()-> JavaHelper.gotoJava( shell, "Go to method declaration", method))
      ;
  }
  
  @Override
  protected void onDoubleClick( Event event)
  { boolean hasType = type != null;
    boolean hasMethod = method != null;
    showClassAction.setEnabled( hasType);
    showMethodAction.setEnabled( hasMethod);
    if( showMethodAction.isEnabled())
    { event.doit = false;
      showMethodAction.run();
    }
    else
    if( showClassAction.isEnabled())
    { event.doit = false;
      showClassAction.run();
    }
  }

  private void pollJavaElements()
  { // poll Java Element from IClassReferenceOwner.classReference() parent 
    // The class comes from the first parent's class reference only, even when several properties
    // are edited together.
    type = null;
    PropCnr[] propParents = propController.getParents();
    if( propParents.length > 0 && propParents[ 0] != null)
    { JavaClass javaClass = EditorMethodReference.getJavaClass( propParents[ 0]);
      if( javaClass != null)
      { type = javaClass.getType();
      }
    }
    // poll Java Element from the GProp values
    method = null;
    methodReference = null;
    // Only the first current property is inspected and cast. Its Java element counts as the method
    // only if it is an IMethod, so an unresolved reference leaves method null.
    GProp[] instances = propController.getCurrentProperties();
    if( instances.length > 0 && instances[ 0] != null)
    { methodReference = (EditorMethodReference)instances[ 0];
      Object value = methodReference.getJavaElement();
      if( value instanceof IMethod)
      { method = (IMethod)value;
      }
    }
  }
  
  /**
   * Asks to select an existing Java class or to create a new one.
   */
  private EditorClassReference resolveClassReference( IClassReferenceOwner classReferenceOwner, String message)
  { MessageDialog dialog = new MessageDialog( shell, "Create or Select Java Class", appUI.imageClass,
       message +".\n\nDo you wish to Select an existing class or Create a new one?",
       MessageDialog.QUESTION, new String[] {
         "Select", "Create", "Cancel"
       }, 0);
    String name;
    // Button index 0 is Select and 1 is Create. Any other answer, such as Cancel, leaves name
    // null, and nothing changes.
    int answer = dialog.open();
    String operationName;
    if( answer == 0)
    { // Select
      operationName = "Set Class Reference";
      // The class chooser is limited by the owner's required interface and annotation.
      name = JavaHelper.selectClassName( shell, controller.getModuleModel(),
        classReferenceOwner.getClassReferenceImplementsInterface( null),
        classReferenceOwner.getClassReferenceRequiredAnnotation( null),
        ""
      );
    }
    else
    if( answer == 1)
    { // Create
      // create new class implementing the required interface
      // set value
      if( !ClassReferencePropEditor.confirmUiCreation( shell, classReferenceOwner.getClassReferenceRequiredAnnotation( null)))
      { return null;
      }
      // Creates a class in the module's Java project that implements the owner's interface; a null
      // result ends the request with no reference set.
      IType type = JavaHelper.createJavaClassSourceType( editor.getController().getModuleModel().getJavaProject(), 
        classReferenceOwner.getClassReferenceImplementsInterface( null), false
      );
      if( type == null)
      { return null;
      }
      operationName = "Create Class Reference";
      String annotation = classReferenceOwner.getClassReferenceRequiredAnnotation( null);
      // A new class gets the owner's required annotation, with a "ref" element set to the owner's
      // reference name. If that step fails, the error is shown and null is returned.
      if( annotation != null)
      { String referenceString = ((PropCnr)classReferenceOwner).getReferencePropName();
        try
        { RefactorHelper.addAnnotation( type, annotation, "ref", referenceString, false);
        }
        catch( CoreException ce)
        { Activator.openError( shell, "Add annotation error", ce.getStatus());
          return null;
        }
      }
      name = type.getFullyQualifiedName();
    }
    else
    { name = null;
      operationName = null;
    }
    if( name != null)
    { ComplexOperation cmd = new ComplexOperation( operationName, null, controller.getUndoRedo());
      EditorClassReference classReference = (EditorClassReference)classReferenceOwner.getClassReference( null, true);
      // The reference obtained here may have no parent yet; in that case it is added to the owner
      // within the same operation.
      if( classReference.getParent() == null)
      { // attach class reference                      
        cmd.addProp( (PropCnr)classReferenceOwner, classReference);
      }
      cmd.setPropValue( classReference, name);
      PropHelper.executeOperation( shell, cmd);
      return classReference;
    }
    return null;
  }
  
  /**
   * Makes sure the Java class is accessible.
   */
  private EditorClassReference requireValidClassReference()
  { PropCnr methodReferenceParent = propController.getParents()[ 0];
    if( methodReferenceParent == null)
    { MessageDialog.openError( shell, "Method reference", "Method reference parent not found.");
      return null;
    }
    IClassReferenceOwner classReferenceOwner = EditorMethodReference.getClassReferenceOwner( methodReferenceParent);
    if( classReferenceOwner == null)
    { MessageDialog.openError( shell, "Method reference", "Class reference owner not found.");
      return null;
    }
    EditorClassReference classReference = (EditorClassReference)classReferenceOwner.getClassReference( null, false);
    if( classReference == null)
    { classReference = resolveClassReference( classReferenceOwner, "The class reference is not defined");
    }
    else
    { JavaClass javaClass = classReference.getReference();
      if( javaClass == null)
      { String className = classReference.getString();
        classReference = resolveClassReference( classReferenceOwner, 
          className != null && !className.isEmpty()
          ? "The class referenced '"+ className +"' is not found"
          : "The class reference is empty"
        );
      }
      else
      if( javaClass.getType() == null)
      { classReference = resolveClassReference( classReferenceOwner, 
          "The Java class '"+ javaClass.getClassName() +"' is not found or not compiled."
        );
      }
    }
    // Checks again after any prompt, since the user may cancel or the chosen class may still not
    // resolve. Callers get null unless a JavaClass with a type is available.
    if( classReference == null)
    { return null;
    }
    JavaClass javaClass = classReference.getReference();
    if( javaClass == null)
    { return null;
    }
    if( javaClass.getType() == null)
    { return null;
    }
    return classReference;
  }

  /**
   * Creates an (annotated) method and shows it in the Java source editor.
   */
  protected void createJava()
  { EditorClassReference classReference = requireValidClassReference();
    if( classReference == null)
    { return;
    }
    JavaClass javaClass = classReference.getReference();
    IType type = javaClass.getType();
    // The annotation name must resolve to an annotation type before the dialog opens; otherwise an
    // error is shown and nothing is created.
    AnnotationType annotationType = GAnnotation.getFQNType( requiredAnnotation);
    if( annotationType == null)
    { MessageDialog.openError( shell, "Method annotation", "The method annotation '"+ requiredAnnotation +"' cannot be found!");
      return;
    }
    // Seeds the dialog with the current text as the suggested method name.
    NewMethodDialog newMethod = new NewMethodDialog( shell, javaClass, getCurrentInput(), annotationType);
    String methodName = newMethod.open();
    if( methodName != null)
    { PropCnr host = EditorMethodReference.getClassReference( propController.getParents()[ 0]).getParent();
      String propName = propController.getParents()[ 0].getRelativePropName( host);
      try
      { RefactorHelper.addEventMethod( javaClass.getType(), methodName, annotationType, propName);
      }
      catch( CoreException ce)
      { Activator.openError( shell, "Add method error", ce);
      }
      text.setText( methodName);
      // refresh the type so that the new method can be found
      JavaHelper.reconcile( type);
      // If the annotated method cannot be found after reconciling, the class itself is opened
      // instead.
      IJavaElement method = JavaHelper.getAnnotatedMethod( type, methodName, requiredAnnotation);
      if( method == null)
      { method = javaClass.getType();
      }
      JavaHelper.gotoJava( shell, "Go to method declaration", method);
    }
  }

  /**
   * Shows a dialog with the methods for the class.
   * When none are found, the user may create a new method.
   * The selected method name is set in the text field.
   */
  protected void selectJava()
  { EditorClassReference classReference = requireValidClassReference();
    if( classReference != null)
    { IType type = classReference.getType();
      // Lists the class's methods filtered by the required annotation.
      TreeItemNavigatorPresentation root = JavaHelper.createMethodTree( controller.getModuleModel(), type.getFullyQualifiedName( '.'), false, requiredAnnotation);
      if( root == null)
      { // there are no matching methods
        if( MessageDialog.openQuestion( shell, "No matching methods", "There are no matching methods to select from.\n\nDo you wish to create a new method?"))
        { createJava();
        }
      }
      else
      { // method to select
        // Accepts only tree items that carry an attachment. The attachment is cast to the method
        // declaration whose name fills the text.
        IValidateSelection v = c->
        { if( c instanceof TreeItemNavigatorPresentation)
          { TreeItemNavigatorPresentation item = (TreeItemNavigatorPresentation)c;
            return item.attachment != null;
          }
          return false;
        };
        Object result = new SelectCNDialog( more.getShell(), "Select method", appUI.imageClass, new Object[] {
          root
        }, null, null, 4, null, v, null).open();
        if( v.isAccepted( result))
        { IzMethodDeclaration methodDeclaration = (IzMethodDeclaration)((TreeItemNavigatorPresentation)result).attachment;
          text.setText( methodDeclaration.name);
          text.setFocus();
        }
      }
    }
  }
  
  protected void addAnnotation()
  { PropCnr host = EditorMethodReference.getClassReference( propController.getParents()[ 0]).getParent();
    PropCnr parentParticipant = propController.getCurrentProperties()[ 0].getParent();
    String propname = parentParticipant.getRelativePropName( host);
    try
    { RefactorHelper.addAnnotation( method, requiredAnnotation, "name", propname, true);
    }
    catch( CoreException ce)
    { Activator.openError( shell, "Add annotation error", ce.getStatus());
    }
  }

  @Override
  public void onMore()
  { // poll Java Element from IClassReferenceOwner.classReference() parent
    pollJavaElements();
    // Polls first so the menu states match the current parent and value.
    boolean hasType = type != null;
    boolean hasMethod = method != null;
    showClassAction.setEnabled( hasType);
    showMethodAction.setEnabled( hasMethod);
    // methodReference is non-null whenever method is, because method is taken from it, so the
    // short-circuit guards the call.
    addAnnotationAction.setEnabled( hasMethod && methodReference.isAnnotationMissing());
    // show the drop-down menu
    SWTHelper.showPopupMenu( contextMenu, more);
  }
  
  @Override
  protected String getToolTipText()
  {
    return toolTip;
  }

  @Override
  public IzToolTip getNativeToolTip()
  { pollJavaElements();
    // Shows a Java tooltip for the method when it resolves and the severity is zero, or for the
    // class when the input is empty. Otherwise any earlier tooltip is disposed and null is
    // returned.
    if( (method != null && getSeverity() == 0) 
     || (getCurrentInput().isEmpty() && type != null)
    )
    { if( javaToolTip == null)
      { // (first time use)
        // Kept and reused until the dispose below clears it.
        javaToolTip = new IzToolTip( text);
      }
      javaToolTip.setJavaMember( method != null ? method : type);
      return javaToolTip;
    }
    if( javaToolTip != null)
    { javaToolTip.dispose();
      javaToolTip = null;
    }
    return null;
  }

  @Override
  public String getDefaultValue()
  {
    // Method names are plain strings: the default is empty, and text passes through unchanged in
    // both directions.
    return "";
  }

  @Override
  protected String getValue( String value)
  {
    return value;
  }
  
  @Override
  public String formatValue( String value)
  {
    return value;
  }

}
