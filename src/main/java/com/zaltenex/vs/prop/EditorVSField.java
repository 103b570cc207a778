/*
 * Adapts a virtual space field for the editor, whether it stands alone or is a table cell reached
 * through getTable, getColumn and getRows. Each field owns a designer and editor actors, and when
 * its listener set changes, every ValuePanel among the listeners is told about the full set.
 * Linking follows the action pattern: a target that is an IVSFieldLinkEnabler, or a method link,
 * is accepted. The operations are then a VS field operation followed by method and UI-creation
 * operations. Verification checks the RAW value, against the column's type and null rule for a
 * cell or against the field's own null rule otherwise.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.java.IJavaClassLinkEnabler;
import com.zaltenex.link.java.IJavaMethodLinkEnabler;
import com.zaltenex.link.vs.IUICreationFromVS;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.link.vs.LopVSField;
import com.zaltenex.vs.ValuePanel;
import com.zaltenex.vs.actor.EditorFieldActors;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.actor.FieldActors;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Editor version of a virtual space field.
 */
public class EditorVSField extends VSField implements IJavaMethodLinkEnabler, IUICreationFromVS, IEVSComponent, IBackReferenceProvider {
   /**
    * The only class offered for extension, returned as one shared array.
    */
   private static final Class<?>[] extendsClasses = new Class[] {EditorVSField.class};
   /**
    * The five annotation kinds a Java method can be linked to for a field; unlike actions, this
    * set has OnVSChange and lacks OnVSAction.
    */
   private static final AnnotationType[] methodReferenceTypes = new AnnotationType[] {AnnotationType.OnVSCreate, AnnotationType.OnVSDestroy, AnnotationType.OnVSFocus, AnnotationType.OnVSChange, AnnotationType.OnVSState};
   /**
    * Each field owns its own designer; clone replaces it so copies don't share one.
    */
   private VirtualSpaceDesignerProp designer = new VirtualSpaceDesignerProp(this);
   
   /** 
    * Constructor.
    */
   public EditorVSField() {
   }
   
   /** 
    * Constructor.
    */
   public EditorVSField(Atom propName) {
      super(propName);
   }

   public EditorVirtualSpace getVirtualSpace() {
      return (EditorVirtualSpace) super.getVirtualSpace();
   }

   @Override
   protected FieldActors createFieldActors() {
      // Editor actors replace the base ones, so getActors can cast safely to EditorFieldActors.
      return new EditorFieldActors(Atom.ACTORS);
   }
   
   @Override
   public EditorFieldActors getActors() {
      return (EditorFieldActors) super.getActors();
   }
   
   public VirtualSpaceDesignerProp getDesigner() {
      return designer;
   }

   @Override
   public EditorVSField clone() {
      final EditorVSField c = (EditorVSField) super.clone();
      // A new designer bound to the copy replaces the reference that super.clone carried over.
      c.designer = new VirtualSpaceDesignerProp(c);
      return c;
   }
   
   @Override
   public void onEventSelf(GEvent event) {
      super.onEventSelf(event);
      // When the ignore-focus flag changes, the designer queues verification of the module's
      // panels.
      if (event.isPropertyChange(this, ATOM_IGNORE_UI_FOCUS)) {
         designer.queueVerifyPanels();
      }
   }
   
   @Override
   public EditorVSTable getTable() {
      // The casts here and below expect the field's table, column and rows to be the editor
      // versions.
      return (EditorVSTable) super.getTable();
   }

   @Override
   public EditorVSColumnHeader getColumn() {
      return (EditorVSColumnHeader) super.getColumn();
   }

   @Override
   public EditorVSRows getRows() {
      return (EditorVSRows) super.getRows();
   }

   @Override
   protected void onListenerChanged(IVSFieldListener vl) {
      // A change coming from a ValuePanel ends here; any other change sends the full listener
      // array to each ValuePanel among the listeners.
      if (vl instanceof ValuePanel)
         return;
      
      IVSFieldListener[] fieldListeners = getFieldListeners();
      for (IVSFieldListener vl2 : fieldListeners) {
         if (vl2 instanceof ValuePanel)
            ((ValuePanel) vl2).onConnections(fieldListeners);
      }
   }      
   
   public PropCnr getBaseJavaReference() {
      return this;
   }      
   
   public String isBackReferenceValid(AnnotationType annotationType, String reference, boolean createIfNotFound) {
      // Table cells are turned away before the annotation type is even looked at.
      if (isTableCell())
         return "Table cell fields do not support VSField annotations"; 
      
      switch (annotationType) {
      // Both field annotation kinds are checked by the actors; any other kind gets a message
      // naming it.
      case OnVSField:
      case OnVSFieldStatic:
         return (getActors().isBackReferenceValid(annotationType, reference, createIfNotFound));
      }
      return "Unsupported VSField annotation '" +annotationType.name() + "'";
   }


   /**
    * Class extends. 
    */
   public Class<?>[] getExtendsPossibleClasses() {
      return extendsClasses;      
   }   

   /**
    * Return array with method reference types.
    * @return array
    */
   public AnnotationType[] getMethodReferenceAnnotationTypes() {
      return methodReferenceTypes;
   }

   public String getRelativeMethodAnnotationReference() {
      // The reference is this field's property name relative to its virtual space.
      return getRelativePropName(getVirtualSpace());
   }

   public IJavaClassLinkEnabler getJavaClassLinkEnabler() {
      return getVirtualSpace();
   }


   public IStatus isLinkCapable(LinkData linkData) {
      GProp<?> targetProp = linkData.getTargetProperty();
      // Either condition is enough; anything else gets STATUS_LINK_NOT_SUPPORTED.
      if (targetProp instanceof IVSFieldLinkEnabler || isMethodLinkCapable(linkData))
         return Status.OK_STATUS;
      return STATUS_LINK_NOT_SUPPORTED;
   }


   public Collection<ILinkOperation> getLinkOperations(LinkData ld) {
      final ArrayList<ILinkOperation> lops = new ArrayList<ILinkOperation>();
      // The target property is expected to be a PropCnr; only IVSFieldLinkEnabler targets add a
      // field operation, named by the target.
      PropCnr target = (PropCnr) ld.getTargetProperty();
      if (target instanceof IVSFieldLinkEnabler)
         lops.add(new LopVSField(this, target, ((IVSFieldLinkEnabler) target).getLinkVSFieldName(ld)));
      
      // Method and UI-creation operations always come after any field operation.
      addMethodLinkOperations(ld, lops);
      addCreateUILinkOperations(ld, lops);

      return lops;
   }


   @Override
   public boolean verify(PropVerification verification) {
      // A failed base check returns false at once; the checks below only add warnings and then
      // report success.
      if (!super.verify(verification))
         return false;
      @SuppressWarnings("unchecked")
      final ValueProp rawProp = getProp(Atom.RAW, ValueProp.class);
      if (rawProp == null) {
         verification.add(new PropVerificationError(this, Atom.RAW, PropVerificationError.Severity.WARNING,
               "Value", "Missing value", 
               new String[0]
         ));
      } else {
         final Value rawValue = rawProp.getPropValue();
         if (rawValue == null) {
            verification.add(new PropVerificationError("value", PropVerificationError.Severity.WARNING,
                  "Value", rawProp, "Undefined value",
                  new String[0]
            ));
         } else {
            // A cell takes its type and null rules from its column; a field with no column only
            // checks its own isNullAllowed.
            EditorVSColumnHeader column = getColumn();
            if (column != null) {
               Value.Type columnType = column.getValueType();
               // The type check runs only when the column has a type, so a column of type STRING
               // with an INTEGER cell gives "Value type for cell is INTEGER but should be STRING".
               if (columnType != null && !columnType.equals(rawValue.type)) {
                  verification.add(new PropVerificationError("value", PropVerificationError.Severity.WARNING,
                        "Value type", rawProp, "Value type for cell is " + rawValue.type  + " but should be " + columnType,
                        new String[0]
                  ));            
               }
               if (!column.isNullAllowed() && rawValue.isNull()) {
                  verification.add(new PropVerificationError("null", PropVerificationError.Severity.WARNING,
                        "Null", rawProp, "Null value is not allowed for cell in column",
                        new String[0]
                  ));
               }
            } else {
               if (!isNullAllowed() && rawValue.isNull()) {
                  verification.add(new PropVerificationError("null", PropVerificationError.Severity.WARNING,
                        "Null", rawProp, "Null value is not allowed",
                        new String[0]
                  ));
               }
            }
         }
      }
      return true;
   }

   public int getAllowNullSeverity(){
      // An error recorded against the NULL child on this field comes first; otherwise the severity
      // of a BoolProp NULL child is used, and -1 when there is neither.
      IPropErrorItem error = getPropError("$-child-" + Atom.NULL.getAtomName());
      if (error != null)
         return error.getSeverity();
      
      @SuppressWarnings("unchecked")
      final BoolProp nptyEnum = getProp(Atom.NULL, BoolProp.class);
      return nptyEnum != null ? nptyEnum.getPropErrorSeverity() : -1;
   }
      
}
