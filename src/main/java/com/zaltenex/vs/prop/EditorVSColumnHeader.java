/*
 * Adapts a table column header for the editor: each header owns a designer, uses editor actors and
 * makes its cells as EditorVSField instances. For copying, it returns a clone of the header that
 * holds a fresh ROWS container with one row per table row. Each of those rows carries a clone of
 * that row's cell in this column, or of a shared empty field when the cell is missing. Deleting
 * removes the column from its EditorVSTable and selects the table. Verification adds warnings when
 * the TYPE child is missing or has no value type, and it only fails when the base check fails.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.ICopyOperation;
import com.zaltenex.prop.IDeleteOperation;
import com.zaltenex.vs.TablePanel;
import com.zaltenex.vs.actor.EditorFieldActors;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ValueTypeProp;
import com.galvedor.prop.vs.IVSColumnListener;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.actor.FieldActors;

import java.util.Set;

/**
 * Editor version of a table column header.
 */
public class EditorVSColumnHeader extends VSColumnHeader implements ICopyOperation, IDeleteOperation, IEVSComponent, IBackReferenceProvider {
   /**
    * The only class offered for extension, returned as one shared array.
    */
   private static final Class<?>[] extendsClasses = new Class[] {EditorVSColumnHeader.class};
   /**
    * Each header owns its own designer; clone swaps in a new one bound to the copy.
    */
   private VirtualSpaceDesignerProp designer = new VirtualSpaceDesignerProp(this);
   
   public EditorVSColumnHeader() {
   }
   
   public EditorVSColumnHeader(Atom propName) {
      super(propName);
   }

   public EditorVirtualSpace getVirtualSpace() {
      return (EditorVirtualSpace) super.getVirtualSpace();
   }

   @Override
   protected FieldActors createFieldActors() {
      // Editor actors replace the base ones, which is what lets getActors cast its result.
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
   public EditorVSColumnHeader clone() {
      final EditorVSColumnHeader c = (EditorVSColumnHeader) super.clone();
      // Without this the copy would keep using the original header's designer.
      c.designer = new VirtualSpaceDesignerProp(c);
      return c;
   }
   
   public EditorVSTable getTable() {
      // The cast expects the parent table to be an EditorVSTable.
      return (EditorVSTable) super.getTable();
   }

   public boolean setValueType(Value.Type valueType) {
      @SuppressWarnings("unchecked")
      final ValueTypeProp valueType2 = getProp(Atom.TYPE, ValueTypeProp.class);
      if (valueType2 != null)
         return valueType2.setValueType(valueType);
      return addProp2((IGProp) new ValueTypeProp(Atom.TYPE, valueType)); 
   }
   
   @Override
   protected void onListenerChanged(IVSColumnListener vl) {
      // A change coming from a TablePanel ends here; any other change sends the full listener
      // array to each TablePanel among the listeners.
      if (vl instanceof TablePanel)
         return;
      
      IVSColumnListener[] columnListeners = getColumnListeners();
      for (IVSColumnListener vl2 : columnListeners) {
         if (vl2 instanceof TablePanel)
            ((TablePanel) vl2).onConnections(columnListeners);
      }
   }      
   public PropCnr getBaseJavaReference() {
      return this;
   }      
   
   public String isBackReferenceValid(AnnotationType annotationType, String reference, boolean createIfNotFound) {
      // Both field annotation kinds are checked by the actors; any other kind gets a message
      // naming it.
      switch (annotationType) {
      case OnVSField:
      case OnVSFieldStatic:
         return (getActors().isBackReferenceValid(annotationType, reference, createIfNotFound));
      }
      return "Unsupported VSField annotation '" +annotationType.name() + "'";
   }


   /**
    * Creates a new uninitialized field.
    * 
    * @return new uninitialized field.
    */
   @Override
   public EditorVSField createUninitializedField() {
      return new EditorVSField();
   }
   
   /**
    * Creates a new uninitialized field.
    * 
    * @return new uninitialized field.
    */
   @Override
   public EditorVSField createUninitializedField(Atom name) {
      return new EditorVSField(name);
   }
   
   @Override
   public EditorVSField createEmptyField() {
      // The cast expects the base empty-field factory to produce an EditorVSField.
      return (EditorVSField) super.createEmptyField();
   }   

   @Override
   public EditorVSField createEmptyField(Atom name) {
      return (EditorVSField) super.createEmptyField(name);
   }   
   
   public GProp<?> getCopyProperty() {
      // Starts as the header itself and is returned unchanged when the table has no rows.
      EditorVSColumnHeader sourceColumn = this;
      final EditorVSTable sourceTable = sourceColumn.getTable();

      // table
      final int nRows = sourceTable.getRowCount();
      if (nRows > 0) {
         // Every copied cell is renamed to this one atom, so each new row holds its cell under the
         // same name whatever column it came from.
         final Atom rowAtom = Atom.get("0"); // special atom for field copy
         final int srcColumnIndex = sourceColumn.getColumnIndex();
         
         // Made at most once and shared as the clone source for all missing cells; with three rows
         // of which two lack a cell, createEmptyField runs once.
         EditorVSField emptyField = null;
         final EditorVSRows newRows = new EditorVSRows(Atom.ROWS);
         
         for (EditorVSRow row : sourceTable.getRows()) {
            EditorVSField sourceField = row.getField(srcColumnIndex);
            if (sourceField == null) {
               if (emptyField == null)
                  emptyField = createEmptyField();
               sourceField = emptyField;
            }
            // create row
            final EditorVSRow newRow = new EditorVSRow(newRows.createUniqueAtom(""));
            // The cell is cloned so the source table keeps its own fields untouched.
            EditorVSField newField = sourceField.clone();
            try {
               newField.renameProp(rowAtom);
            } catch (Throwable e) {
               // A rename failure is treated as impossible and rethrown as an InternalError that
               // carries the cause.
               throw new InternalError("Shouldn't be", e);
            }
            newRow.addProp2(newField);
            newRows.addProp2(newRow);
         }
         // The result is a clone of the header with the new ROWS attached; the original header
         // gets no rows added.
         sourceColumn = this.clone();
         sourceColumn.addProp2(newRows);
      }
      return sourceColumn;
   }


   public boolean performDelete(Set<GProp<?>> selectionAfterDelete, ComplexOperation complexOperation) {
      // column
      int columnIndex = getColumnIndex();
      // A negative column index stops the delete, and false is returned.
      if (columnIndex < 0) 
         return false;
      
      // remove
      EditorVSTable table = getTable();
      // The removal is recorded in the given complex operation, after which the table is added to
      // the selection that follows the delete.
      table.removeColumn(columnIndex, complexOperation, false);
      selectionAfterDelete.add(table);
      return true;
   }

   
   @Override
   public void onEventSelf(GEvent event) {
      super.onEventSelf(event);
      
      switch (event.getEventID()) {
      case 1:
      case 2:
      case 3: {
         GProp eventTarget = event.getEventTarget();
         // Only a TYPE property whose direct parent is this header triggers onTypeChanged; TYPE
         // properties deeper in the tree are ignored.
         if (eventTarget.getParent() == this && Atom.TYPE.equals(eventTarget.getPropAtom()))
            onTypeChanged();
         break;
      }
      }
   }

   private void onTypeChanged() {
   }
   
   /**
    * Class extends. 
    */
   public Class<?>[] getExtendsPossibleClasses() {
      return extendsClasses;      
   }   

   public boolean verify(PropVerification verification) {
      // A failed base check returns false at once; the checks below only add warnings and then
      // report success.
      if (!super.verify(verification))
         return false;
      @SuppressWarnings("unchecked")
      final ValueTypeProp type = getProp(Atom.TYPE, ValueTypeProp.class);
      if (type == null) {
         verification.add(new PropVerificationError(this, Atom.TYPE, PropVerificationError.Severity.WARNING,
            "Column headerBackground", "Missing value type", 
            new String[0]
         ));
      } else {
         // A TYPE child is present but holds no value type, so the warning is attached to that
         // child.
         if (type.getValueType() == null) {
            verification.add(new PropVerificationError("vtype", PropVerificationError.Severity.WARNING,
                  "Column headerBackground", type, "Value type is undefined",
                  new String[0]
            ));
         }
      }
      return true;
   }
}
