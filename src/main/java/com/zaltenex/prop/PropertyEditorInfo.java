/*
 * Describes one editable property: its prompt, tooltip, group, property class, default value,
 * editor entry and edit options, taken either from a PropertyEditorSetup keyed by definition name
 * or from an annotation's parameters. The static getCombinedPropertyEditorInfos methods pair infos
 * with the containers they edit, swapping in a nested PropCnr when an info names a parent
 * property. createControls then builds a fresh editor entry for one paired info and wires it into
 * the layout, label, button and tree node. copyForParent clones an info so the same definition can
 * be edited under a different parent property.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.java.parser.type.IzAnnotation;
import com.zaltenex.prop.editor.BoolPropEditor;
import com.zaltenex.prop.editor.IEntryValidator;
import com.zaltenex.prop.editor.IntPropEditor;
import com.zaltenex.prop.editor.StringPropEditor;
import com.zaltenex.prop.editor.ValuePropEditor;
import com.zaltenex.prop.group.IGroupTextFormatter;
import com.galvedor.ILog;
import com.galvedor.api.vs.JavaActorParam;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.widgets.Composite;

public class PropertyEditorInfo implements Cloneable
 {
  /**
   * Pairs an info with the containers it edits; equality and hash use only propertyName, so two
   * items for the same property but different containers count as equal.
   */
  public static class CreateItem
   {
    public final PropertyEditorInfo info;
    public final PropCnr[] containers;
    public CreateItem(PropertyEditorInfo info,PropCnr[] containers)
     {
      this.info=info;
      this.containers=containers;
     }
    @Override
    public boolean equals(Object obj)
     {
      if (obj instanceof CreateItem)
       {
        CreateItem item=(CreateItem)obj;
        if (info.propertyName.equals(item.info.propertyName))
         return true;
       }
      return false;
     }
    @Override
    public int hashCode()
     {
      return (71*this.info.propertyName.hashCode());
     }
   }

  public final String propertyName;
  public final String definitionName;
  public final Atom atom;
  private final String parentProperty;
  private String parentPropertyOverride;
  public final PropertyEditorInfoOptions options;

  public final String textPrompt;
  public final String toolTipText;

  public final String group;
  public final String groupTextPrompt;
  public final String groupToolTipText;

  public final Class<GProp<?>> propertyClass;
  public final String defaultPropertyValue;
  public final IEditedPropertyEntry<?,?> editProperty;
  public final String[] editOptions;
  public final IEntryValidator validator;
  public final IGroupTextFormatter groupFormatter;
  public final PropertyEditorSetup setup;
  public final boolean isPrivate;

  /**
   * Every descriptive field is looked up by definitionName, except the group prompt, tooltip and
   * formatter, which are looked up by the group just resolved, so group must be assigned first.
   * propertyName must be non-empty, because isSpecial reads its first character.
   */
  public PropertyEditorInfo(PropertyEditorSetup setup,String propertyName,String definitionName,PropertyEditorInfoOptions options)
   {
    this.propertyName=propertyName;
    this.definitionName=definitionName;
    this.options=options;

    this.setup=setup;

    parentProperty=this.setup.getParentProperty(definitionName);
    textPrompt=this.setup.getTextPrompt(definitionName);
    toolTipText=this.setup.getToolTipText(definitionName);

    group=this.setup.getGroup(definitionName);
    groupTextPrompt=this.setup.getGroupTextPrompt(group);
    groupToolTipText=this.setup.getGroupToolTipText(group);
    groupFormatter=this.setup.getGroupFormatter(group);

    propertyClass=this.setup.getPropertyClass(definitionName);
    defaultPropertyValue=this.setup.getDefaultPropertyValue(definitionName);
    editProperty=this.setup.getEditProperty(definitionName);
    editOptions=this.setup.getEditOptions(definitionName);
    validator=this.setup.getValidator(definitionName);
    isPrivate=this.setup.getPrivate(definitionName);

    // Special names ('%'-prefixed or "$") get no atom, so atom is null for them.
    atom=isSpecial() ? null : Atom.get(propertyName);
   }

  /**
   * Property and definition names are both the required "name" parameter; the parent property
   * still comes from the shared Activator.setupVS, while group and group texts are fixed and
   * options is left null.
   */
  public PropertyEditorInfo(IzAnnotation annp) throws IllegalArgumentException,ParseException
   {
    String name=annp.getParam("name");
    if (name==null)
     throw new IllegalArgumentException("Missing 'name'");
    definitionName=name;
    propertyName=definitionName;

    options=null;
    setup=Activator.setupVS;
    parentProperty=setup.getParentProperty(definitionName);
    textPrompt=annp.getParam("prompt","");
    toolTipText=annp.getParam("tooltip","");
    group="custom";
    groupTextPrompt="Custom settings";
    groupToolTipText="Custom settings for the Java Class as specified with @JavaActorParam annotation";
    groupFormatter=null;
    validator=null;
    isPrivate=false;
    atom=Atom.get(propertyName);

    String defaultValue=annp.getParam("defaultInput","");

    JavaActorParam.Type type=null;
    {
     String t=annp.getParam("type");
     // Only the last space-separated word of "type" is kept, e.g. "x Integer" becomes "Integer"; a
     // space at index 0 is not stripped.
     int i=t.lastIndexOf(' ');
     if (i>0)
      t=t.substring(i+1);

     // valueOf throws IllegalArgumentException for a name that is not a constant of the enum.
     type=JavaActorParam.Type.valueOf(t);
    }

    if (type==null)
     throw new IllegalArgumentException("Unknown type");

    this.propertyClass=type.propertyClass;

    IEditedPropertyEntry<?,?> ep;
    String eo[]=null;

    switch (type)
     {
      case Boolean:
       ep=new BoolPropEditor();
       break;
      case String:
       ep=new StringPropEditor();
       break;
      case Integer:
       ep=new IntPropEditor();
       break;
      default:
       // All Value_* types: the default value is stored as "<ValueType>=<value>"
       ep=new ValuePropEditor();
       // "allownull" is added unless allowNull is given as something other than "true"
       // (case-insensitive); a missing parameter counts as "true".
       if (Boolean.parseBoolean(annp.getParam("allowNull", "true")))
        eo=new String[] {"allownull"};
       // Any Throwable from parsing the default, including one for a missing defaultInput (""),
       // replaces it with the type's createDefault text and logs a warning.
       try
        {
         type.valueType.valueObject.parse(defaultValue);
        }
       catch (Throwable thr)
        {
         String ndv=type.valueType.createDefault().toString();
         ILog.WARNING(getClass(),"Default value \"" + defaultValue + "\" for type " + type.valueType.name() + ", assuming default value \"" + ndv + "\" instead (edit item '" + propertyName+"' = '" + textPrompt + "')");
         defaultValue=ndv;
        }
       defaultValue=type.valueType.name()+"="+defaultValue;
       break;
     }
    defaultPropertyValue=defaultValue;
    editProperty=ep;
    editOptions=eo;
   }

  public PropertyEditorGroupInfo getGroupInfo()
   {
    return (setup.getGroupInfo(group));
   }

  public String getParentPropertyName()
   {
    // An override set by copyForParent takes precedence over the parent from setup.
    return (parentPropertyOverride!=null ? parentPropertyOverride:parentProperty);
   }

  public PropertyEditorInfo copyForParent(String parentPropertyOverride)
  {
   try
    {
     // Shallow clone: setup, editProperty, the editOptions array and all other fields are shared
     // with the original; only parentPropertyOverride differs.
     PropertyEditorInfo nei=(PropertyEditorInfo)super.clone();
     nei.parentPropertyOverride=parentPropertyOverride;
     return (nei);
    }
   catch (CloneNotSupportedException ex)
    {
     throw new InternalError("Shouldn't be",ex);
    }
  }

  public MultiPropEditor createControls(PropertyEditor propertyEditor,Composite composite,PropRowLayout propertyEditLayout,MultiPropLabel iLabel,DefinedButton iButton,PropertyEditor.Node parentNode,PropCnr[] cnrs)
   {
    try
     {
      // A new entry of the prototype's class is made through its no-arg constructor so each
      // control set has its own entry; that class needs an accessible no-arg constructor, and any
      // failure here or below is wrapped in InternalError.
      IEditedPropertyEntry ep=editProperty.getClass().getDeclaredConstructor().newInstance();
      parentNode.entry=ep;
      MultiPropEditor iEditor=ep.createControls(propertyEditor, this,editOptions,composite,cnrs,atom,iButton);
      // A null editor is returned without wiring; otherwise the layout, then the label, then the
      // editor are completed.
      if (iEditor!=null)
       {
        propertyEditLayout.setMultiPropEditor(iEditor);
        iLabel.completeCreate(iEditor,iButton);
        iEditor.completeCreate(iLabel,parentNode);
       }
      return (iEditor);
     }
    catch (Throwable thr)
     {
      throw new InternalError("Error createControls for item propertName=" + propertyName+", definitionName=" + definitionName,thr);
     }
   }

  /**
   * Verify that at least the properties defined in a group is present.
   * @param infos the property editor infos to search
   * @param propertyNames the property names of the group
   * @return the comma separated list of missing property names, prefixed by "missing property name: ", or null if all property names present
   */
  public static String verifyPropertiesPresentInGroup(Collection<PropertyEditorInfo> infos,String[] propertyNames)
   {
    // Example: propertyNames {a,b,c} with infos holding only b gives "missing property name: a,c";
    // an empty propertyNames gives null.
    String missing=null;
    for (String cpn:propertyNames)
     {
      boolean ok=false;
      for (PropertyEditorInfo iei:infos)
       {
        if (iei.propertyName.equals(cpn))
         {
          ok=true;
          break;
         }
       }
      if (!ok)
       {
        if (missing==null)
         missing="missing property name: " + cpn;
        else
         missing=missing + "," + cpn;
       }
     }
    return (missing);
   }

  /**
   * Returns at the first name found in infos; empty propertyNames or infos give false.
   */
  public static boolean hasAtLeastOnePropertyInGroup(Collection<PropertyEditorInfo> infos,String[] propertyNames)
   {
    for (String cpn:propertyNames)
     {
      for (PropertyEditorInfo iei:infos)
       if (iei.propertyName.equals(cpn))
        return (true);
     }
    return (false);
   }

  public boolean isName()
   {
    return (propertyName.equals("$"));
   }

  public boolean isSpecial()
   {
    // Throws StringIndexOutOfBoundsException for an empty propertyName.
    return (propertyName.charAt(0)=='%' || propertyName.equals("$"));
   }

  /**
   * Each info gets cnr itself, or, when it names a parent, the PropCnr stored under that name in
   * cnr; infos whose parent container is absent are dropped, and special infos are kept.
   */
  public static ArrayList<CreateItem> getCombinedPropertyEditorInfos(PropCnr cnr,ArrayList<PropertyEditorInfo> iei)
   {
    ArrayList<CreateItem> infos=new ArrayList<CreateItem>();
    for (PropertyEditorInfo pei:iei)
     {
      PropCnr pc=cnr;
      String parent=pei.getParentPropertyName();
      if (parent!=null)
       {
        pc=cnr.getProp(parent,PropCnr.class);
        if (pc==null)
         continue;
       }
      infos.add(new CreateItem(pei,new PropCnr[] {pc}));
     }
    return (infos);
   }

  /**
   * iei[i] holds the infos for cnrs[i], and iei[0] drives the result; special and
   * non-multi-editable infos from it are skipped, and both arrays are assumed to have at least one
   * element.
   */
  public static ArrayList<CreateItem> getCombinedPropertyEditorInfos(PropCnr[] cnrs,ArrayList<PropertyEditorInfo>[] iei)
   {
    ArrayList<CreateItem> infos=new ArrayList<CreateItem>();
    int cnt=cnrs.length;
    outer:
    for (PropertyEditorInfo pei0:iei[0])
     if (!pei0.isSpecial() && pei0.options.isMultiEditable)
      {
       int i=cnt;
       // Checks lists 1..cnt-1 only; e.g. with three containers, an info found in lists 0 and 2
       // but not 1 is skipped.
       while (--i>0)
        {
         boolean found=false;
         for (PropertyEditorInfo pei1:iei[i])
          if (pei0.matchesForMultiEdit(pei1))
           {
            found=true;
            break;
           }
         if (!found)
          continue outer;
        }
       // Each slot of the copy is replaced by that container's parent PropCnr when a parent is
       // named; if any container lacks it, the info is dropped entirely, and the item stores only
       // the info from list 0.
       PropCnr[] pcs=cnrs.clone();
       i=cnt;
       while (--i>=0)
        {
         String parent=pei0.getParentPropertyName();
         if (parent!=null)
          {
           PropCnr pc=cnrs[i].getProp(parent,PropCnr.class);
           if (pc==null)
            continue outer;
           pcs[i]=pc;
          }
        }
       infos.add(new CreateItem(pei0,pcs));
      }
    return (infos);
   }

  private boolean matchesForMultiEdit(PropertyEditorInfo pei)
  {
   // Match requires the same definition name and setups that equalsMultiEdit accepts; property
   // names are not compared.
   if (definitionName.equals(pei.definitionName) && setup.equalsMultiEdit(pei.setup))
    return (true);
   return (false);
  }
 }
