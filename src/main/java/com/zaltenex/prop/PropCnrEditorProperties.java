/*
 * Builds an ordered list of PropertyEditorInfo entries from a nested setup array of strings and
 * atoms, drops repeated keys, and indexes the entries by atom. The copy constructors take another
 * instance's list and keys, then parse extra entries, change the grouping flag, or append a parent
 * container's entries renamed by copyForParent. getPropertyEditorInfos filters the list against a
 * target container, dropping members whose parent property is missing or not a container.
 */
package com.zaltenex.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.swt.graphics.Image;

public class PropCnrEditorProperties {
  /**
   * Has no setup or prefix and an empty list.
   */
  public static final PropCnrEditorProperties EMPTY = new PropCnrEditorProperties();
  private final PropertyEditorSetup setup;
  protected final ArrayList<PropertyEditorInfo> list = new ArrayList<PropertyEditorInfo>();
  /**
   * Holds each entry's key (the text after '=', or the whole string); the first entry with a key
   * wins and later ones are dropped.
   */
  private final HashSet<String> addedKeys = new HashSet<String>();
  private final HashMap<Atom,PropertyEditorInfo> atomInfos= new HashMap<Atom,PropertyEditorInfo>();
  private boolean groupButtons;
  private final String keyPrefix;
  private Object[] originalSetup;
  
  private PropCnrEditorProperties() {
    setup=null;
    keyPrefix=null;
  }
  
  public PropCnrEditorProperties(PropertyEditorSetup setup, Object[] items) {
    this(setup, items, null);
  }
  /**
   * Construct from "property=setup" entries
   * @param setup
   * @param items property settings; entries beginning with "%" are skipped
   * @param keyPrefix if not null: add properties without key: {@code items[n] + "=" + keyPrefix + items[n]}
   */
  public PropCnrEditorProperties(PropertyEditorSetup setup, Object[] items, String keyPrefix) {
    this.setup = setup;
    originalSetup = items;
    this.keyPrefix = keyPrefix;
    parseSetup(items);
    indexAtoms();
  }
  
  public Object[] getOriginalSetup() {
    return originalSetup;
  }

  private void indexAtoms() {
    for (PropertyEditorInfo i : list) {
      // The first info per atom wins, so later entries with the same atom are not found by
      // getPropertyEditorInfo.
      if (i.atom != null && !atomInfos.containsKey(i.atom)) {
        atomInfos.put(i.atom, i);
      }   
    }
  }

  /**
   * Parses extra setup on top of a copy; with keyPrefix null, the new entries get no prefix, and
   * keys already present are ignored.
   */
  public PropCnrEditorProperties(PropCnrEditorProperties editProps, Object[] moreSetup) {
    keyPrefix=null;
    groupButtons=editProps.groupButtons;
    setup = editProps.setup;
    list.addAll(editProps.list);
    addedKeys.addAll(editProps.addedKeys);
    parseSetup(moreSetup);
    indexAtoms();
  }
  
  public PropCnrEditorProperties(PropCnrEditorProperties editProps, boolean groupButtons) {
    keyPrefix=null;
    this.groupButtons = groupButtons;
    setup = editProps.setup;
    list.addAll(editProps.list);
    addedKeys.addAll(editProps.addedKeys);
    indexAtoms();
  }
  /**
   * Combines these properties with the properties of a parent container
   */
  public PropCnrEditorProperties(PropCnrEditorProperties editProps, 
      PropCnr parentVp, PropCnrEditorProperties parentEditProps) 
  {
    keyPrefix=null;
    groupButtons = editProps.groupButtons;
    setup = editProps.setup;
    list.addAll(editProps.list);
    addedKeys.addAll(editProps.addedKeys);
    indexAtoms();

    // Parent entries go after this instance's own, skipping name entries; each is copied with the
    // parent's property name.
    String parentDotName = parentVp.getPropName();
    Iterator<PropertyEditorInfo> iter = parentEditProps.getPropertyEditorInfos(parentVp).iterator();
    while (iter.hasNext()) {
      PropertyEditorInfo info = iter.next();
      if (!info.isName()) {
        list.add(info.copyForParent(parentDotName));
      }
    }
    addedKeys.addAll(parentEditProps.addedKeys);
  }

  public boolean useGroupButtons() {
    return groupButtons;
  }
  /**
   * Controls whether grouped defined buttons are used instead of individual buttons
   * @param isGrouped
   */
  public void setUseGroupButtons(boolean isGrouped) {
    groupButtons=isGrouped;
  }
  private void parseSetup(Object[] setup) {
    // For a string: skip a leading "%", append the prefix, split off a tab suffix as the tab
    // option, then split the name from the key at '='. With keyPrefix "p.", "color" becomes
    // "color=p.color", giving name "color" and key "p.color"; "size=w\tLayout" gives name "size",
    // key "w" and tab "Layout"; without '=' the name and key match. "$" gets no prefix.
    for (Object data : setup) {
      String tab = null;
      if (data instanceof Atom) {
        data = ((Atom)data).getAtomName();
      }
      if (data instanceof String) {
        String s = (String)data;
        if (s.startsWith("%")) {
          continue;
        }
        if (keyPrefix!=null && !s.equals("$")) {
          s+="="+keyPrefix+s;
        }
        int idx = s.indexOf('\t');
        if (idx >= 0) {
          tab = s.substring(idx+1).trim();
          s=s.substring(0,idx).trim();
        }
        String name = s;
        idx=s.indexOf('=');
        if (idx>=0) {
          name=name.substring(0,idx).trim();
          s=s.substring(idx+1).trim();
        }
        if (addedKeys.add(s)) {
          list.add(new PropertyEditorInfo(this.setup,name,s, new PropertyEditorInfoOptions(tab)));
        }
      } else if (data instanceof Object[]) {
        // Nested arrays are flattened recursively, in order.
        parseSetup((Object[])data);
      } else if (data instanceof Boolean) {
        // A Boolean entry only prints a stack trace and is skipped.
        new Exception("OLD STUFF: boolean in 'setup' array --> remove it!").printStackTrace(System.err);
      } else {
        throw new InternalError("EditProperties: unknow class \""+data.getClass()+"\": "+data);
      }
    }
  }
  /**
   * Special entries are always kept; a member entry is kept only if the target has its parent
   * property as a PropCnr, and a non-container parent is logged and skipped.
   */
  public ArrayList<PropertyEditorInfo> getPropertyEditorInfos(PropCnr target) {
    ArrayList<PropertyEditorInfo> res = new ArrayList<PropertyEditorInfo>();
    for (PropertyEditorInfo pei : list) {
      if (!pei.isSpecial()) {
        String pname = pei.getParentPropertyName();
        if (pname != null) { // is member
          GProp cp = target.getProp(pname);
          if (cp == null) continue;
          if (!(cp instanceof PropCnr)) {
            ILog.SEVERE(getClass(), "Parent property "+pname+" not PropCnr!");
            continue;
          }
        }
      }
      res.add(pei);
    }
    return res;
  }
  public PropertyEditorInfo getPropertyEditorInfo(Atom atom) {
    return atomInfos.get(atom);  
  }
  /**
   * Returns the same text for any container; the image below is always null.
   */
  public String getEmptySettingsMessage(PropCnr cnr) {
    return "(No editable properties)";
  }
  public Image getEmptySettingsImage(PropCnr cnr) {
    return null;
  }
}
