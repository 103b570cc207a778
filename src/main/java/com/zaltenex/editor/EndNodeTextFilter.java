/*
 * Viewer filter that always hides two classpath element types and, when filter text is set, keeps
 * an element whose own label or any descendant's label contains that text. Registered elements,
 * element classes and property containers skip the text test. An attached filter component
 * supplies the text and calls onFilter, which stores it and refreshes the viewer. The recursive
 * match also consults the viewer's other filters that are not of this type, so a branch is kept
 * only for descendants those filters would show.
 */
package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.IFilter;
import com.zaltenex.swt.IFilterListener;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.BoldFontStyler;

import java.util.HashSet;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class EndNodeTextFilter extends ViewerFilter implements IFilterListener {

   /**
    * Holds elements, classes, props and designer props in one set; lookups use equals and
    * hashCode.
    */
   private final HashSet<Object> unfiltered = new HashSet<>();
   private StructuredViewer viewer;
   private ITreeContentProvider contentProvider;
   private ILabelProvider labelProvider;
   private String filterText;
   private BoldFontStyler boldStyler;
   private IFilter filterComponent;
   private int filterColumn;
   private ITableLabelProvider tableLabelProvider;

   /**
    * Returns true for null as well as for the two listed element class names.
    */
   public static boolean isElementOmitted(Object element) {
      if (element != null) {
         String elementName = element.getClass().getName();
	    if (!elementName.equals("org.eclipse.jdt.internal.ui.packageview.ClassPathContainer") && !elementName.equals("org.eclipse.jdt.internal.core.JarPackageFragmentRoot")) return false;
	 }
	 return true;
    }

   /**
    * Class-based variant without a null check.
    */
   public static boolean isElementOmitted(Class<?> elementClass) {
      String elementClassName = elementClass.getName();
	 if (!elementClassName.equals("org.eclipse.jdt.internal.ui.packageview.ClassPathContainer") && !elementClassName.equals("org.eclipse.jdt.internal.core.JarPackageFragmentRoot")) return false;
	 return true;
    }

    public EndNodeTextFilter() {
    }

    public EndNodeTextFilter(StructuredViewer viewer, IFilter filterComponent) {
	 initialize(viewer, filterComponent);
    }

    /**
     * A column above 0 with a table label provider filters on that column's text; otherwise the
     * plain label is used. It reads the label provider set by initialize, so it must be called
     * after initialize.
     */
    public void setFilterColumn(int column) {
	 filterColumn = column;
	 if (filterColumn > 0 && labelProvider instanceof ITableLabelProvider tableLP){
	    tableLabelProvider = tableLP;
	 } else tableLabelProvider = null;
    }

    /**
     * The viewer must use an ITreeContentProvider and an ILabelProvider, or these casts fail. An
     * empty initial text leaves the current filter text unchanged.
     */
    public void initialize(StructuredViewer viewer, IFilter filterComponent) {
	 this.viewer = viewer;
	 if (filterComponent != null) {
	    this.filterComponent = filterComponent;
	    filterComponent.setListener(this);
	    String text = filterComponent.getText();
	    if (!text.isEmpty()) filterText = text;
	 }
	 contentProvider = (ITreeContentProvider) viewer.getContentProvider();
	 labelProvider = (ILabelProvider) viewer.getLabelProvider();
    }

   public IFilter getFilterComponent() {
      return filterComponent;
   }

   /**
    * Elements of these classes pass the text test whatever their label.
    */
   public void addUnfiltered(Class<?>... cls) {
      for (Class<?> c : cls)
         unfiltered.add(c);
   }

   public void addUnfiltered(GProp<?>... gProps) {
      for (GProp<?> gProp : gProps)
         unfiltered.add(gProp);
   }

   public void addUnfiltered(DesignerProp... designerProps) {
      for (DesignerProp designerProp : designerProps)
         unfiltered.add(designerProp);
   }

    @Override
    public void onFilter(String filterText) {
	 this.filterText = filterText;
       viewer.refresh();
    }

   /**
    * @return Current filter text, null = not filtered
    */
    public String getFilterText() {
	 return filterText;
    }

    /**
     * @return BoldFontStyler
     */
    public BoldFontStyler getBoldFontStyler() {
	 // Created lazily on first call and bound to the viewer, so initialize must have run first.
	 if (boldStyler == null) boldStyler = new BoldFontStyler(viewer);
	 return boldStyler;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {

	 if (isElementOmitted(element)) return false;

	 // Without filter text every element not omitted is shown.
	 if (filterText == null || filterText.isEmpty()) return true;
	 return matches(viewer, parentElement, element);
    }

    /**
     * Matches the element, or any of its children, against the filter text. The other filters of the viewer
     * that are not EndNodeTextFilters are applied as well.
     */
    private boolean matches(Viewer viewer, Object parentElement, Object element) {
	 if (element == null) return false;

	 // Registered elements pass before any class, filter or label check.
	 if (unfiltered.contains(element)) return true;

	 Class<? extends Object> c1 = element.getClass();
	 if (isElementOmitted(c1)) return false;
	 if (unfiltered.contains(c1)) return true;

	 // For a designer prop, its property container and that container's class are checked against
	 // the registered set too.
	 if (element instanceof DesignerProp dp) {
	    PropCnr pc = dp.getPropCnr();
	    c1 = pc.getClass();
	    if (unfiltered.contains(c1)) return true;
	    if (unfiltered.contains(pc)) return true;
	 }

       // Uses this filter's own viewer to find the other filters but passes along the viewer given
       // to select.
       ViewerFilter[] filters = this.viewer.getFilters();
       if (filters != null) for (ViewerFilter filter : filters) {
          if (!(filter instanceof EndNodeTextFilter))
             if (!filter.select(viewer, parentElement, element)) return false;
       }

       // Children are tried first: a parent is kept if any descendant matches, even when its own
       // label does not.
       if (contentProvider.hasChildren(element)) {
          Object[] children = contentProvider.getChildren(element);
          if (children != null && children.length > 0) {
             for (Object child : children) {
                if (matches(viewer, element, child)) return true;
             }
          }
       }

       // check self
	 String src = tableLabelProvider != null ? tableLabelProvider.getColumnText(element, filterColumn) : labelProvider.getText(element);
	 if (src != null) {
	    // Tries exact, upper-case and lower-case containment; for example the filter "abc" matches
	    // the label "xABCy" through the upper-case test.
	    if (src.contains(filterText) || src.toUpperCase().contains(filterText.toUpperCase()) || src.toLowerCase().contains(filterText.toLowerCase())) return true;
	 } else {
	    return false;
	 }
	 return false;
    }

}
