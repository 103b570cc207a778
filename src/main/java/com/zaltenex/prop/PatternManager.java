package com.zaltenex.prop;

import com.zaltenex.WorkspaceProperties;
import com.galvedor.Utilities;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringArrayProp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PatternManager {
  
  /**
   * Represents one optional storable category with 0-n patterns
   */
  public static class CategoryPatterns implements Comparator<CategoryPatterns>{
    public final Value.Category category;
    public final ArrayList<String[]> patterns = new ArrayList<String[]>();

    public CategoryPatterns(Value.Category category) {
      this.category=category;
    }
    public int compare(CategoryPatterns one, CategoryPatterns two) {
      return Utilities.COLLATOR.compare(one.category.name(),two.category.name());
    }
  }
  
  private static PatternManager instance;
  
  public static PatternManager getInstance() {
    if (instance == null) instance = new PatternManager();
    return instance;
  }
  private final PropCnr propContainer = WorkspaceProperties.getPropertyContainer(getClass());

  private PatternManager() {
  }

  /**
   * Returns String[][] {{pattern,description},...} sorted by pattern
   */
  public String[][] getCustomPatterns(Value.Type type) {
    return getCustomPatterns(type.category);
  }
  /**
   * Returns String[][] {{pattern,description},...}
   */
  public String[][] getCustomPatterns(Value.Category cat) {
    StringArrayProp prop = propContainer.getProp(cat.name(), StringArrayProp.class);
    if (prop==null) return new String[0][];
    List<String> list = prop.getArrayList();
    int size = list.size();
    String[][] res= new String[size][];
    while (--size>=0) {
      String descr=list.get(size);
      int idx = descr.indexOf(1);
      String pat = idx < 0 ? "" : descr.substring(idx+1);
      descr = idx < 0 ? descr : descr.substring(0,idx);
      res[size]=new String[]{descr,pat};
    }
    Arrays.sort(res, (p1, p2) -> p1[0].compareTo(p2[0]));
    return res;
  }
  
  /**
   * Returns new instances of the patterns of all categories
   */
  public CategoryPatterns[] getAllPatterns() {
    Value.Category[] cats = Value.Category.values();
    CategoryPatterns[] res= new CategoryPatterns[cats.length];
    int i=res.length;
    while (--i>=0) {
      CategoryPatterns to = res[i]=new CategoryPatterns(cats[i]);
      for (String[] pattern : getCustomPatterns(cats[i])) {
        to.patterns.add(pattern);
      }
    }
    return res;
  }
  /**
   * @param catPats the patterns to store for each category
   */
  public void setPatterns(Collection<CategoryPatterns> catPats) {
    try {
      for (CategoryPatterns cp : catPats) {
        StringArrayProp prop =
          propContainer.getProp(cp.category.name(),StringArrayProp.class);
        if (prop!=null) {
          prop.clear();
        } else {
          propContainer.addProp((IGProp) (prop=new StringArrayProp(Atom.get(cp.category.name()))));
        }
        Iterator<String[]> iter = cp.patterns.iterator();
        while (iter.hasNext()) {
          String[] items = iter.next();
          prop.addString(items[0]+"\u0001"+items[1]); // items[1] may be ""
        }
      }
    } catch (PropException pe) {
      throw new InternalError("Shouldn't be", pe);
    }
  }
 
}
