/*
 * Implements a grid layout manager for a panel editor: it reports its layout-data class, tooltip
 * rows and verification errors, converts children's foreign layout data into EGridData, and edits
 * the grid for drops, span changes, clears and row or column inserts and deletes. Edits first
 * build a Grid snapshot from the columnCount property and the children's spanX/spanY values. They
 * then change that snapshot's cell table and component list in memory and record the matching
 * property changes in a ComplexOperation. Cell codes are 0 for empty, 1 + index for the top-left
 * cell of the child at that list position, and the negated code for the rest of its span. Most
 * edits end with consolidateGrid, which fills holes with empty filler children.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.GridLayout;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

//----------------------------------------------------------------------------------------

public class EGridLayout extends GridLayout implements IClearComponentArea, IELayoutMgrDND<EGridData>, IReplaceLayoutData,
        IScrollbarsValidation {

    /**
     * Designer helper bound to this layout instance; clone gives the copy its own designer bound
     * to the copy.
     */
    private UILayoutDesignerProp designerProp = new UILayoutDesignerProp(this);

    /**
     * Rows shown in this layout's tooltip; each newNormal pairs a label with the property name
     * whose value it shows, here columnCount, sameWidth, sameHeight, hspace, vspace, mx and my,
     * followed by the scrollbar atoms.
     */
    private static final List<TooltipItem> tooltipItems = List.of(TooltipItem.HEADER_IMAGE_DESCR_TYPE,
            TooltipItem.SEPARATOR, TooltipItem.newNormal("Column count", "columnCount"),
            TooltipItem.newNormal("Same width", "sameWidth"), TooltipItem.newNormal("Same height", "sameHeight"),
            TooltipItem.newNormal("Horizontal cell spacing", "hspace"),
            TooltipItem.newNormal("Vertical cell spacing", "vspace"), TooltipItem.newNormal("Minimum width", "mx"),
            TooltipItem.newNormal("Minimum height", "my"), TooltipItem.SPACER_4PX, TooltipItem.ATOM_HSCROLL,
            TooltipItem.ATOM_VSCROLL);

    //--------------------------------------------------

    public EGridLayout() {
    }

    /**
     * Passes the name to the superclass; the designer field is set by its own initialiser in
     * either constructor.
     */
    public EGridLayout(Atom name) {
        super(name);
    }

    //--------------------------------------------------

    @Override
    public Class<EGridData> getLayoutDataClass() {
        // Children in this layout are expected to carry this layout-data class; verify reports
        // each header child whose layout data is of another type.
        return EGridData.class;
    }

    //--------------------------------------------------

    @Override
    public boolean isCNVisible() {
        return true;
    }

    //--------------------------------------------------

    @Override
    public UILayoutDesignerProp getDesigner() {
        return designerProp;
    }

    //--------------------------------------------------

    @Override
    public Object[] getPropertyEditorLayoutDataSetup() {
        // Property-editor setup for the children's layout data comes from EGridData, not from this
        // layout.
        return EGridData.transferProps;
    }

    //--------------------------------------------------

    @Override
    public Image getCNImage(boolean mobile) {
        // The same grid image is returned whether or not mobile is requested.
        return ApplicationUI.getInstance().imageUIGridLayout;
    }

    @Override
    public String getCNDescriptionType() {
        return "Grid layout";
    }

    //--------------------------------------------------

    @Override
    public EGridLayout clone() {
        // A new designer bound to the clone replaces the copied field, so the clone does not refer
        // to the original's designer.
        EGridLayout clone = (EGridLayout) super.clone();
        clone.designerProp = new UILayoutDesignerProp(clone);
        return clone;
    }

    @Override
    public boolean isReplaceable() {
        return true;
    }

    @Override
    public EGridData createDefaultLayoutProp(UIComp component) {
        // Default layout data for a newly added child is a fresh EGridData built for that
        // component.
        return new EGridData(component);
    }

    //--------------------------------------------------

    public void setColumnCount(int columnCount) {
        // Writes the property directly rather than through a ComplexOperation, as the Grid editing
        // methods do.
        setInt("columnCount", columnCount);
    }

    //--------------------------------------------------

    @Override
    public Object[] getTransferProps() {
        return EGridLayout0.setup;
    }

    //--------------------------------------------------

    @Override
    public boolean verify(PropVerification verification) {

        // If the superclass check fails, none of the grid checks below run and false is returned;
        // otherwise problems are only added to verification.
        if (!super.verify(verification)) {
            return false;
        }

        verifyScrollbars(verification);

        // Verify column count

        IntProp countProp = getProp("columnCount", IntProp.class);

        // A missing property is reported against the layout itself, while a value of 0 or less is
        // reported against the property; Grid still treats either case as a single column.
        if (countProp == null) {
            verification.add(new PropVerificationError("grid.columnCount", PropVerificationError.Severity.ERROR,
                    "Column count", this, "Column count must be specified"));
        } else if (countProp.getInt() <= 0) {
            verification.add(new PropVerificationError("grid.columnCount", PropVerificationError.Severity.ERROR,
                    "Column count", countProp, "Column count must be at least 1"));
        }

        // Verify components and data

        Grid grid = getGrid();

        // Only header cells (positive codes) are checked, so each child is tested once however
        // many cells it spans; code c maps to comps index c - 1.
        for (int[] row : grid.grid) {
            for (int cell : row) {
                if (cell > 0) {
                    UIComp component = grid.comps.get(cell - 1);
                    if (!(component.getLayout() instanceof EGridData)) {
                        verification.add(new PropVerificationError("grid.data", PropVerificationError.Severity.ERROR,
                                "Grid data", component, "Component is in Grid Layout but doesn't have Grid Data"));
                    }
                }
            }
        }

        // Grid problems are reported through verification only; the result stays true once the
        // superclass check passed.
        return true;
    }

    //--------------------------------------------------

    public Grid getGrid() {
        // Each call builds a new snapshot from the current properties, so a Grid reflects the
        // model only until properties change outside it.
        return new Grid();
    }

    //--------------------------------------------------

    @Override
    public boolean clearComponentArea(ComplexOperation operation, UIComp component) {
        // Clears only the child's cells in the snapshot; its property is left for the caller to
        // move or remove.
        Grid grid = getGrid();
        boolean result = grid.clearArea(component);
        // False means the component has no header cell in this grid; then no fillers are added and
        // the operation gets nothing.
        if (result) {
            grid.consolidateGrid(operation);
        }
        return result;
    }

    //--------------------------------------------------

    @Override
    public void checkReplaceLayoutData(ComplexOperation operation, UIComp component) {

        // Replaces a child's non-grid layout data with EGridData, carrying over width and height
        // units as cx and cy and any positive alignX and alignY; a child that already has
        // EGridData is left as it is.
        LayoutProp layoutProp = component.getLayout();

        if (!(layoutProp instanceof EGridData)) {

            GUnit unitX = layoutProp.getLayoutWidth();
            GUnit unitY = layoutProp.getLayoutHeight();

            EGridData gridData = new EGridData(Atom.LAYOUT);
            if (unitX != null) {
                gridData.addProp2(new UnitProp(Atom.get("cx"), unitX));
            }
            if (unitY != null) {
                gridData.addProp2(new UnitProp(Atom.get("cy"), unitY));
            }

            // Alignment values of 0 or less are treated as unset and not copied.
            int alignX = layoutProp.getInt("alignX");
            int alignY = layoutProp.getInt("alignY");

            if (alignX > 0) {
                gridData.setInt("alignX", alignX);
            }
            if (alignY > 0) {
                gridData.setInt("alignY", alignY);
            }

            // With no operation the swap is applied to the component at once, as onDrop does for
            // fresh clones; otherwise both steps are recorded in the operation.
            if (operation == null) {
                component.removeProp2(layoutProp);
                component.addProp2(gridData);
            } else {
                operation.removeProp((GProp) layoutProp);
                operation.addProp(component, gridData);
            }
        }
    }

    //--------------------------------------------------

    @Override
    public UIComp[] onDrop(DropInfo info) {

        // The drop cell comes first in the transfer data as two unsigned values, column then row.
        int x = info.trans.readUnsigned();
        int y = info.trans.readUnsigned();

        // The drop mode decides whether room is made before placing (0 inserts columns, 1 inserts
        // rows) and how the position advances after each child, see the switch below.
        int dropMode = info.panelEditor.getDropMode();

        UIComp[] droppedComponents = info.comps;

        int count = droppedComponents.length;

        String label = (count > 1) ? "components" : "component";
        ComplexOperation operation = new ComplexOperation(info.isCopy ? ("Copy " + label) : ("Move " + label),
                info.panelEditor, info.panelEditor);

        // Both stay null unless a component is moved within this same layout; they then hold the
        // temporary transaction container and the set of such moved components.
        PropCnr transactionPropCnr = null;
        HashSet<UIComp> movedComponents = null;

        // The snapshot is taken before any source is cleared, so internal moves below edit this
        // same snapshot.
        Grid grid = getGrid();
        UIComps container = getCompsCnr();

        // Editor's wizard request
        if (info.isWizardEditingRequested
                && !AddUICompWizard.doWizardBeforeDrop(droppedComponents[0], container, operation)) {
            // A declined wizard aborts the whole drop before the operation is executed, returning
            // null.
            return null;
        }

        //----------

        if (info.isCopy) {

            // The array is cloned so replacing entries with clones leaves info.comps unchanged;
            // info.comps still supplies the names below.
            droppedComponents = droppedComponents.clone();

            int index = count;
            while (--index >= 0) {
                UIComp comp = droppedComponents[index];
                comp = droppedComponents[index] = comp.clone();
                // Clones are not in the model yet, so their layout data is converted directly,
                // without the operation.
                checkReplaceLayoutData(null, comp); // Immediate
            }

        } else {

            for (UIComp comp : droppedComponents) {
                LayoutMgr lm = comp.getUIParent().getLayoutMgr();

                // Children whose parent layout cannot clear an area skip this step and are only
                // moved below.
                if (!(lm instanceof IClearComponentArea)) {
                    continue;
                }

                IClearComponentArea sourceClearer = (IClearComponentArea) lm;

                // Moving within this layout: the child is taken out of the snapshot now, so its
                // old cells are free before the new position is filled.
                if (lm == this) {

                    // The transaction container is created once, on the first internal move, and
                    // added under this layout through the operation.
                    if ((movedComponents == null) || (transactionPropCnr == null)) {
                        movedComponents = new HashSet<UIComp>();
                        transactionPropCnr = new PropCnr(Atom.TRANSACTION);
                        operation.addProp(this, transactionPropCnr);
                    }
                    // removeProp false keeps the child's property; only its cells and its comps
                    // entry go, and the codes of later children shift down by one.
                    grid.removeComponent(operation, comp, false);
                    movedComponents.add(comp);

                    // Wrap each moved component in a temp-wrap-container.

                    PropCnr wrapCnr = new PropCnr(transactionPropCnr.createUniqueAtom(""));
                    // Parking the child in its own uniquely named wrapper takes it out of the
                    // components container, so container positions keep matching the snapshot's
                    // comps list while other children are placed.
                    operation.addProp(transactionPropCnr, wrapCnr);
                    operation.moveProp(comp, wrapCnr, null, -1);

                } else {
                    // A source in another container clears the child's old area with its own
                    // layout rules.
                    sourceClearer.clearComponentArea(operation, comp);
                }
            }
        }

        //----------

        Atom[] names = PropHelper.getUniqueNames(container, info.comps, info.isCopy ? " Copy" : " Moved", info.isCopy);

        // names[i] is the new name for the i-th dropped child, built by PropHelper with a " Copy"
        // or " Moved" suffix.
        UIComp comp;
        int sx;
        int sy;
        // Tallest span placed on the current line; drop mode 3 uses it to step to the next line.
        int maxsy = 0;

        for (int index = 0; index < count; ++index) {

            comp = droppedComponents[index];
            sx = 1;
            sy = 1;

            // Children without EGridData count as 1x1, and spans below 1 are raised to 1.
            LayoutProp layout = comp.getLayout();
            if (layout instanceof EGridData) {
                sx = Math.max(1, layout.getInt("spanX", 1));
                sy = Math.max(1, layout.getInt("spanY", 1));
            }

            maxsy = Math.max(maxsy, sy);

            int w;

            // A drop point past the grid edge first appends columns and rows at the end; e.g. x =
            // 5 in a 3-column grid appends two columns, and the loops further down add what the
            // child's own span needs.
            while (grid.columnCount < x) {
                grid.insertColumn(operation, grid.columnCount);
            }

            while (grid.grid.size() < y) {
                grid.insertRow(operation, grid.grid.size());
            }

            // Mode 0 inserts sx columns at x, pushing everything from column x right; mode 1
            // inserts sy rows at y. Other modes place over existing cells, and placeComponent
            // removes whatever lies under the target.
            if (dropMode == 0) {
                w = sx;
                while (--w >= 0) {
                    grid.insertColumn(operation, x);
                }

            } else if (dropMode == 1) {
                w = sy;
                while (--w >= 0) {
                    grid.insertRow(operation, y);
                }
            }

            // The grid must cover the whole target block before placing, because placeComponent
            // does not grow the grid.
            while (grid.columnCount < x + sx) {
                grid.insertColumn(operation, grid.columnCount);
            }

            while (grid.grid.size() < y + sy) {
                grid.insertRow(operation, grid.grid.size());
            }

            // Copies and children from other containers are new to this container; children moved
            // inside this layout take the else branch.
            if (info.isCopy || movedComponents == null || !movedComponents.contains(comp)) {

                // index0 is the child's position among header cells in row-major order, which is
                // also used as its property index in the container.
                int index0 = grid.placeComponent(operation, comp, x, y, sx, sy);

                if (info.isCopy) {

                    try {
                        // A failed rename is logged and the clone is still inserted under its old
                        // name.
                        comp.renameProp(names[index]);
                    } catch (Exception exc) {
                        ILog.SEVERE(getClass(), "Failed clone-rename", comp, exc);
                    }

                    operation.insertProp(container, comp, index0);

                } else {
                    // Moving across containers renames and reorders in one step, then converts the
                    // layout data inside the same operation.
                    operation.moveProp(comp, container, names[index], index0);
                    checkReplaceLayoutData(operation, comp);
                }

            } else { // Move drop of internal components is actually a re-order property
                // The child was removed from the snapshot when the move started, so it must not be
                // found again before it is placed.
                assert grid.locate(comp) == null : "Moved component still in grid: " + comp;

                int index0 = grid.placeComponent(operation, comp, x, y, sx, sy);
                // Moves the child out of its temporary wrapper back into the container at the
                // index matching its new grid position.
                operation.moveProp(comp, container, names[index], index0);
            }

            // Modes 0 and 2 step right by the span, 1 and 4 step down; 3 steps right and wraps to
            // column 0 of the next line, dropping by the tallest span on that line. E.g. three 1x1
            // children dropped at (1,0) in a 3-column grid with mode 3 land at (1,0), (2,0) and
            // (0,1).
            switch (dropMode) {
            case 2:
            case 0:
                x += sx;
                break;

            case 4:
            case 1:
                y += sy;
                break;

            case 3: // crlf

                x += sx;
                if (x >= grid.columnCount) {
                    x = 0;
                    y += maxsy;
                    maxsy = 0;
                }
                break;
            }
        }

        // Cells left empty by removals, clears and inserted rows or columns get filler children.
        grid.consolidateGrid(operation);

        // Every internally moved child has been moved back out of its wrapper by now, so the
        // wrappers and the transaction container are removed while empty.
        if (transactionPropCnr != null) { // Remove temp-wrap-cnr, if any

            for (GProp prop0 : transactionPropCnr.getProps()) {
                PropCnr wrapCnr = (PropCnr) prop0;
                assert wrapCnr.getPropCount() == 0 : "Temp-wrap-container not empty!";
                operation.removeProp(prop0);
            }

            operation.removeProp(transactionPropCnr);
        }

        // Executes the collected operation against the editor's shell; for copies the returned
        // array holds the clones, not info.comps.
        PropHelper.executeOperation(info.panelEditor.getShell(), operation);
        return droppedComponents;
    }

    //--------------------------------------------------

    @Override
    public void convertLayout(ComplexOperation operation, UIContainer container, LayoutMgr<?> oldLayout) {
        // Only layout data is converted here; positions come from child order and spans when the
        // next Grid is built.
        for (UIComp comp : container.getCompsCnr().getUIComps()) {
            checkReplaceLayoutData(operation, comp);
        }
    }

    //--------------------------------------------------

    @Override
    public List<TooltipItem> getTooltipPropertyList() {
        return tooltipItems;
    }

    //--------------------------------------------------

    public class Grid {

        /**
         * Current grid width; methods here that change it also write the columnCount property
         * through the operation.
         */
        public int columnCount;
        /**
         * Rows of cell codes, top to bottom: 0 is empty, c > 0 marks the top-left cell of
         * comps.get(c - 1), and -c marks the other cells that child spans.
         */
        public ArrayList<int[]> grid;
        /**
         * Layout children in container order; a list position doubles as the child's property
         * index in the container, so inserts and removals here are mirrored through the operation.
         */
        private List<UIComp> comps;

        //--------------------------------------------------

        private Grid() {

            // Lays children out in container order like text: each takes the next free cell,
            // scanning right then down, and marks its span clipped at the right edge. A missing or
            // non-positive columnCount yields one column.
            columnCount = Math.max(1, EGridLayout.this.getInt("columnCount", 1));
            grid = new ArrayList<int[]>();

            comps = new ArrayList<UIComp>(Arrays.asList(EGridLayout.this.getUIComps()));
            int mx = 0;
            int my = 0;
            int no = comps.size();

            // Example with 3 columns and children A (spanX 2), B, C (spanY 2), D: row 0 becomes
            // [1,-1,2], C starts row 1 and covers (0,1) and (0,2) as 3 and -3, and D lands at
            // (1,1).
            for (int index = 0; index < no; ++index) {

                UIComp comp = comps.get(index);
                LayoutProp layout = comp.getLayout();
                int w = Math.max(1, layout.getInt("spanX", 1));
                int h = Math.max(1, layout.getInt("spanY", 1));
                // a is the code for the first marked cell; after it a becomes b, so the rest of
                // the span is negative.
                int a = 1 + index;
                int b = -a;

                // Rows are appended until the child's whole vertical span fits.
                while (my + h > grid.size()) {
                    grid.add(new int[columnCount]);
                }

                // Mark the cells covered by the component (clipped to the column count).

                w = Math.min(w, columnCount - mx);
                for (int y = 0; y < h; ++y) {
                    for (int x = 0; x < w; ++x) {
                        grid.get(my + y)[mx + x] = a;
                        a = b;
                    }
                }

                // Find next free position

                while (grid.get(my)[mx] != 0) {

                    // When the scan runs past the last row, my equals grid.size(); the next
                    // child's row loop then appends the rows it needs.
                    if (++mx < columnCount) {
                        continue;
                    }

                    mx = 0;

                    if (++my >= grid.size()) {
                        break;
                    }
                }
            }
        }

        //--------------------------------------------------

        private int placeComponent(ComplexOperation operation, UIComp component, int mx, int my, int sx, int sy) {

            // Erase any components (directly) below/inside target block

            HashSet<UIComp> underlyingComps = new HashSet<UIComp>();

            // Clears the target block by removing, property included, each distinct child with a
            // cell inside it, then inserts the new child so comps stays in row-major order of
            // header cells.
            for (int y = my + sy; --y >= my;) {
                for (int x = mx + sx; --x >= mx;) {
                    UIComp underlyingComp = componentAt(x, y);
                    if (underlyingComp != null) {
                        underlyingComps.add(underlyingComp);
                    }
                }
            }

            for (UIComp underlyingComp : underlyingComps) {
                removeComponent(operation, underlyingComp, true);
            }

            // Find insertion point

            int index = 0;
            // index counts header cells before (mx, my) in row-major order; e.g. headers at (0,0)
            // and (2,0), an empty (0,1) and target (1,1) in 3 columns give 2.
            int y = 0;
            Loop: for (int[] row : grid) {
                int x = 0;
                for (int cell : row) {
                    if (y == my && x == mx) {
                        break Loop;
                    }
                    if (cell > 0) {
                        ++index;
                    }
                    ++x;
                }
                ++y;
            }

            // Insert component

            ++index;
            // Codes from index + 1 up move one further from zero in both signs to make room; with
            // index 2, code 3 becomes 4 and -3 becomes -4, and the new child takes code 3.
            for (int[] row : grid) {
                for (int x = 0, length = row.length; x < length; ++x) {
                    int value = row[x];
                    if (value > 0) {
                        if (value >= index) {
                            row[x] = value + 1;
                        }
                    } else if (value < 0) {
                        if (-value >= index) {
                            row[x] = value - 1;
                        }
                    }
                }
            }

            // fillRect adds 1, so passing the 0-based position writes the 1-based code; the same
            // position is used for the comps insert.
            fillRect(mx, my, sx, sy, --index);
            comps.add(index, component);

            return index;
        }

        //--------------------------------------------------

        private void removeComponent(ComplexOperation operation, UIComp component, boolean removeProp) {

            // The area is cleared before the list entry goes, because getComponentRect finds the
            // child by its list position.
            int index = comps.indexOf(component);
            assert index >= 0 : "Component not found";

            clearArea(component);

            // removeProp false leaves the property in the model; onDrop uses that to park a child
            // for an internal move.
            if (removeProp) {
                operation.removeProp(component);
            }

            // index is now the removed code; larger codes in both signs move one toward zero, e.g.
            // removing code 2 turns 3 into 2 and -4 into -3.
            ++index;
            comps.remove(index - 1);

            for (int[] row : grid) {
                for (int x = 0, length = row.length; x < length; ++x) {
                    int cell = row[x];
                    if (cell > 0) {
                        if (cell > index) {
                            row[x] = cell - 1;
                        }
                    } else if (cell < 0) {
                        if (-cell > index) {
                            row[x] = cell + 1;
                        }
                    }
                }
            }
        }

        //--------------------------------------------------

        public void consolidateGrid(ComplexOperation operation) {

            // The snapshot list and the container must hold the same number of children, since
            // positions in one are used as indices into the other.
            assert comps.size() == getCompsCnr().getPropCount() : "Component count different";

            // index counts header cells seen so far in row-major order; each empty cell gets a 1x1
            // EUIEmpty filler inserted at that position in both the container and comps, and the
            // cell is set to the filler's code. Negative cells are skipped and only columns below
            // columnCount are visited.
            int index = 0;

            for (int[] row : grid) {
                for (int x = 0; x < columnCount; ++x) {
                    int value = row[x];
                    if (value > 0) {
                        ++index;
                        continue;
                    }
                    if (value == 0) {

                        EUIEmpty empty = new EUIEmpty(getCompsCnr().createUniqueAtom("empty"));
                        empty.addProp2(new EGridData(Atom.LAYOUT));

                        operation.insertProp(getCompsCnr(), empty, index);
                        comps.add(index, empty);
                        ++index;
                        row[x] = index;
                    }
                }
            }
        }

        //--------------------------------------------------

        private UIComp componentAt(int x, int y) {

            // Out-of-range coordinates and empty cells give null; header and span cells both
            // resolve to their owner.
            if (y < 0 || x < 0 || y >= grid.size()) {
                return null;
            }

            int[] row = grid.get(y);

            if (x >= row.length) {
                return null;
            }

            int value = row[x];

            if (value == 0) {
                return null;
            }

            int index = (value < 0) ? -value - 1 : value - 1;

            // A code pointing outside comps also yields null rather than an exception.
            return (index >= 0 && index < comps.size()) ? comps.get(index) : null;
        }

        //--------------------------------------------------

        public int getRow(UIComp component) {

            // Row of the child's header cell, found by scanning for its positive code; -1 when it
            // is not in comps or has no header cell.
            int index = comps.indexOf(component);
            ++index;

            if (index > 0) {
                int y = 0;
                for (int[] row : grid) {
                    for (int cell : row) {
                        if (cell == index) {
                            return y;
                        }
                    }
                    ++y;
                }
            }
            return -1;
        }

        //--------------------------------------------------

        public int getColumn(UIComp component) {

            // Column of the child's header cell, scanning rows top to bottom; -1 when not found.
            int index = comps.indexOf(component);
            ++index;

            if (index > 0) {
                for (int[] row : grid) {
                    int x = 0;
                    for (int cell : row) {
                        if (cell == index) {
                            return x;
                        }
                        ++x;
                    }
                }
            }
            return -1;
        }

        //--------------------------------------------------

        private Point locate(UIComp component) {

            // Same search as getRow and getColumn returning both coordinates, or null when the
            // child has no header cell.
            int index = comps.indexOf(component);
            ++index;

            if (index > 0) {
                int y = 0;
                for (int[] row : grid) {
                    int x = 0;
                    for (int cell : row) {
                        if (cell == index) {
                            return new Point(x, y);
                        }
                        ++x;
                    }
                    ++y;
                }
            }
            return null;
        }

        //--------------------------------------------------

        private Rectangle getComponentRect(UIComp component) {

            // Bounds in cells from the header position and the span properties; null when the
            // child has no header cell here.
            int index = comps.indexOf(component);
            ++index;

            if (index > 0) {
                int y = 0;
                for (int[] row : grid) {
                    int x = 0;
                    for (int cell : row) {
                        if (cell == index) {
                            // Width and height come from the span properties, not from scanning
                            // cells; the width is clipped at the column count, like the cells
                            // actually covered.
                            int w = Math.min(Math.max(1, component.getLayout().getInt("spanX", 1)), columnCount - x);
                            int h = Math.max(1, component.getLayout().getInt("spanY", 1));
                            return new Rectangle(x, y, w, h);
                        }
                        ++x;
                    }
                    ++y;
                }
            }
            return null;
        }

        //--------------------------------------------------

        private void clearRect(int mx, int my, int sx, int sy) {

            // Erase rect

            while (--sy >= 0) {
                // Zeros sy rows of sx cells from (mx, my), walking bottom-up; the block must lie
                // inside the grid, as no bounds are checked.
                int[] row = grid.get(my + sy);
                for (int x = mx + sx; --x >= mx;) {
                    row[x] = 0;
                }
            }
        }

        //--------------------------------------------------

        private boolean clearArea(UIComp component) {

            // Returns false and changes nothing when the child has no header cell; codes of other
            // children are not renumbered.
            Rectangle rect = getComponentRect(component);
            if (rect == null) {
                return false;
            }

            clearRect(rect.x, rect.y, rect.width, rect.height);
            return true;
        }

        //--------------------------------------------------

        private void fillRect(int x, int y, int sx, int sy, int cellCode) {

            // Fill rect

            ++cellCode;

            // cellCode arrives as a 0-based position and was raised by 1; the top-left cell gets
            // it and the other cells its negation. Cells past the last row or row end are skipped,
            // so a block hanging off the grid is written only where it fits.
            while (--sy >= 0) {
                if (y + sy >= grid.size()) {
                    continue;
                }
                int[] row = grid.get(y + sy);
                for (int ex = sx; --ex >= 0;) {
                    if ((x + ex) >= row.length) {
                        continue;
                    }
                    // sy has already been decremented, so sy == 0 is the top row of the block and
                    // ex == 0 its left column.
                    int code = (ex == 0 && sy == 0) ? cellCode : -cellCode;
                    row[x + ex] = code;
                }
            }
        }

        //--------------------------------------------------

        public void deleteColumn(ComplexOperation operation, int x) {

            // Deleting the only column leaves a single empty column. Components are removed
            // through the operation and dropped from comps.
            if (columnCount == 1 && x == 0) {
                // comps is cleared only after this loop, so removing through the operation while
                // iterating it does not disturb the iteration.
                for (UIComp comp : comps) {
                    operation.removeProp(comp);
                }
                comps.clear();
                for (int y = 0, count = grid.size(); --count >= 0; ++y) {
                    grid.set(y, new int[1]);
                }
                return;
            }

            // Remove components (header) or update span X

            HashSet<UIComp> affectedComps = new HashSet<UIComp>();

            // A header in column x removes its whole child, and removeComponent also clears that
            // child's cells in later rows, so they read 0 when reached. Span cells add their owner
            // to a set once, so spanX shrinks by exactly 1 even when several rows cross column x.
            for (int[] row : grid) {
                int value = row[x];
                if (value > 0) {
                    // Remove component if column header
                    UIComp comp = comps.get(value - 1);
                    removeComponent(operation, comp, true);
                } else if (value < 0) {
                    // Must update span X for component
                    UIComp comp = comps.get(-value - 1);
                    affectedComps.add(comp);
                }
            }

            // Each row is rebuilt one shorter: cells left of x are copied as is, cells right of it
            // shift one left.
            for (int y = 0, px = columnCount - 1, count = grid.size(); y < count; ++y) {
                int[] row = grid.get(y);
                int[] nuw = new int[px];
                System.arraycopy(row, 0, nuw, 0, x);
                for (int i = x + 1; i < columnCount; ++i) {
                    nuw[i - 1] = row[i];
                }
                grid.set(y, nuw);
            }

            // Update span X for affected components

            for (UIComp currentComp : affectedComps) {
                // Only children with negative cells reach here, so their span is above 1 and a
                // spanX IntProp is expected.
                IntProp property = (IntProp) currentComp.getLayout().getProp("spanX");
                operation.setPropValue(property, property.getInt() - 1);
            }

            columnCount--;
            IntProp property = (IntProp) getProp("columnCount");

            // When the layout has no columnCount property, one is added with the new value instead
            // of updated.
            if (property != null) {
                operation.setPropValue(property, columnCount);
            } else {
                try {
                    property = new IntProp(Atom.get("columnCount"), columnCount);
                } catch (PropValidateException exc) {
                }
                operation.addProp(EGridLayout.this, property);
            }
        }

        //--------------------------------------------------

        public void deleteRow(ComplexOperation operation, int y) {

            // Remove components (header) or update span Y

            HashSet<UIComp> affectedComps = new HashSet<UIComp>();
            // Same idea as deleteColumn along a row: headers in row y remove their child, span
            // cells crossing the row shrink their owner's spanY by one, then the row is dropped.
            // The column count is unchanged.
            int[] row = grid.get(y);

            // A header is leftmost in its row, so a child starting in row y is removed before its
            // span cells to the right are read; they then read 0.
            for (int x = 0; x < columnCount; ++x) {
                int value = row[x];
                if (value > 0) {
                    // Remove component if row header
                    UIComp comp = comps.get(value - 1);
                    removeComponent(operation, comp, true);
                } else if (value < 0) {
                    // Must update span Y for component
                    UIComp comp = comps.get(-value - 1);
                    affectedComps.add(comp);
                }
            }

            // Update span Y for affected components

            for (UIComp currentComp : affectedComps) {
                IntProp property = (IntProp) currentComp.getLayout().getProp("spanY");
                operation.setPropValue(property, property.getInt() - 1);
            }

            // Delete row Y

            grid.remove(y);
        }

        //--------------------------------------------------

        public void insertRow(ComplexOperation operation, int y) {

            // Appending at the end adds an empty row and changes no spans.
            if (y == grid.size()) {
                grid.add(new int[columnCount]);
                return;
            }

            // Collect zero cells and components having vertical span

            HashSet<Integer> header = new HashSet<Integer>();
            LinkedHashSet<UIComp> affectedComps = new LinkedHashSet<UIComp>();

            // header collects comps indices of children whose header is in row y; any other
            // negative cell belongs to a child reaching into row y from above. Headers come before
            // their own span cells in a row, so the contains test already sees them.
            int[] row = grid.get(y);
            for (int cell : row) {
                if (cell > 0) {
                    header.add(cell - 1);
                } else if (cell < 0 && !header.contains(-cell - 1)) {
                    affectedComps.add(comps.get(-cell - 1));
                }
            }

            // Reconstruct row, clearing the cells of components that start in this row

            int[] nuw = row.clone();
            // The new row copies row y, keeps cells of children from above so they stretch across
            // it, and clears cells of children starting in row y, which move down with the old
            // row.
            for (int x = nuw.length; --x >= 0;) {
                int cell = nuw[x];
                if (cell > 0 || (cell < 0 && header.contains(-cell - 1))) {
                    nuw[x] = 0;
                }
            }
            // Inserting at y pushes the old row y and everything below it down by one.
            grid.add(y, nuw);

            // Update span Y for affected components

            for (UIComp currentComp : affectedComps) {
                // E.g. a child spanning rows 0 to 2 with a row inserted at 1 goes from spanY 3 to
                // 4.
                IntProp property = (IntProp) currentComp.getLayout().getProp("spanY");
                operation.setPropValue(property, property.getInt() + 1);
            }
        }

        //--------------------------------------------------

        public void insertColumn(ComplexOperation operation, int x) {

            // Collect zero cells and components having horizontal span

            HashSet<Integer> header = new HashSet<Integer>();
            LinkedHashSet<UIComp> affectedComps = new LinkedHashSet<UIComp>();

            // Each row gets one more cell; cells from x on shift right, and the new cell at x
            // starts as a copy of old cell x (0 when x equals columnCount). header gathers
            // children whose header sits in column x, across all rows top to bottom.
            for (int y = 0, size = grid.size(); y < size; ++y) {

                int[] row = grid.get(y);
                int[] nuw = new int[columnCount + 1];

                // Copying up to x + 1 entries and then shifting leaves nuw[x] equal to nuw[x + 1];
                // e.g. [1,-1,2] with x = 1 becomes [1,-1,-1,2].
                System.arraycopy(row, 0, nuw, 0, Math.min(columnCount, x + 1));
                for (int i = columnCount; --i >= x;) {
                    nuw[i + 1] = row[i];
                }
                grid.set(y, nuw);

                // The copy at x is cleared when it is a header, or a span cell of a child whose
                // header is in column x, since those moved right; any other span cell belongs to a
                // child crossing x from the left, which stretches by one. In the example child 1
                // ends with spanX 3.
                int value = nuw[x];
                if (value > 0) {
                    header.add(value - 1);
                    nuw[x] = 0;
                } else if (value < 0) {
                    if (header.contains(-value - 1)) {
                        nuw[x] = 0;
                    } else {
                        affectedComps.add(comps.get(-value - 1));
                    }
                }
            }

            // Width and the columnCount property are updated before the affected spans are
            // widened, all in the same operation.
            columnCount++;
            IntProp property = (IntProp) getProp("columnCount");

            if (property != null) {
                operation.setPropValue(property, columnCount);
            } else {
                try {
                    property = new IntProp(Atom.get("columnCount"), columnCount);
                } catch (PropValidateException exc) {
                }
                operation.addProp(EGridLayout.this, property);
            }

            // Update span X for affected components

            for (UIComp currentComp : affectedComps) {
                IntProp spanXProp = (IntProp) currentComp.getLayout().getProp("spanX");
                operation.setPropValue(spanXProp, spanXProp.getInt() + 1);
            }
        }

        //--------------------------------------------------

        public void clearCells(ComplexOperation operation, PanelEditor.GridInfo info) {

            // Works on a fresh snapshot, not on this Grid, so this instance's cells and comps are
            // left as they were.
            Grid grid = EGridLayout.this.getGrid();

            // All areas are cleared before any removal is recorded, then consolidateGrid on that
            // fresh snapshot puts fillers in the holes.
            for (UIComp comp : info.comps) {
                grid.clearArea(comp);
            }
            for (UIComp comp : info.comps) {
                operation.removeProp(comp);
            }

            grid.consolidateGrid(operation);
        }

        //--------------------------------------------------
        // Update span cells (condense || extend) and ripple-overwrite.
        // x/y: +1/-1 = increment [decrement] span

        public boolean shrinkExtendOverwrite(boolean update, ComplexOperation operation, PanelEditor.GridInfo info, int x,
                int y) {

            // Cross-check target span and respective area

            int px = columnCount;
            // With update false this is a dry run that only reports whether the change is allowed;
            // with update true it applies it. px and py grow to the extent the new spans need,
            // while lx and ly keep the old size.
            int py = grid.size();
            int lx = px;
            int ly = py;

            for (UIComp component : info.comps) {

                Rectangle rect = getComponentRect(component);
                if (rect == null) {
                    return false;
                }
                // A span may not drop below 1, so a 1-wide child cannot shrink further in x.
                if ((rect.width + x) < 1 || (rect.height + y) < 1) {
                    return false;
                }
                // Only growth can overlap others: a selected child inside the enlarged block
                // rejects the change, any other child there is removed when applying. E.g. a 1x1
                // at (1,0) with x = +1 covers (2,0), and the child there goes.
                if (x > 0 || y > 0) {
                    for (int tx = rect.width + x, cx = rect.x; --tx >= 0;) {
                        for (int ty = rect.height + y, cy = rect.y; --ty >= 0;) {
                            UIComp comp = componentAt(cx + tx, cy + ty);
                            if (comp != null && comp != component) {
                                if (info.comps.contains(comp)) {
                                    return false;
                                }
                                if (update) {
                                    removeComponent(operation, comp, true);
                                }
                            }
                        }
                    }
                }

                // E.g. that rect at column 1, width 1, with x = +1 needs 3 columns.
                px = Math.max(rect.x + rect.width + x, px);
                py = Math.max(rect.y + rect.height + y, py);
            }

            if (!update) {
                return true;
            }

            // Update components and grid area

            if (px > lx) {

                // Existing rows are widened to px by copying; the new cells start at 0 and become
                // fillers unless a widened child covers them.
                for (int ty = ly, cy = 0; --ty >= 0; ++cy) {
                    int[] nuw = new int[px];
                    int[] row = grid.get(cy);
                    System.arraycopy(row, 0, nuw, 0, lx);
                    grid.set(cy, nuw);
                }

                IntProp property = (IntProp) EGridLayout.this.getProp("columnCount");

                if (property != null) {
                    operation.setPropValue(property, px);
                } else {
                    try {
                        property = new IntProp(Atom.get("columnCount"), px);
                    } catch (PropValidateException exc) {
                    }
                    operation.addProp(EGridLayout.this, property);
                }
                columnCount = px;
            }

            // Rows are appended up to py, each already px wide.
            for (int ey = ly; ey < py; ++ey) {
                grid.add(new int[px]);
            }

            for (UIComp component : info.comps) {

                // The old block is cleared from the span properties and rewritten with the new
                // spans from the same top-left cell.
                Point orig = locate(component);

                LayoutProp layout = component.getLayout();

                IntProp property = null;
                IntProp spanXProp = ((property = (IntProp) layout.getProp(Atom.get("spanX"))) != null)
                        ? property
                        : null;
                int spanX = spanXProp != null ? Math.max(1, spanXProp.getInt(1)) : 1;

                IntProp spanYProp = ((property = (IntProp) layout.getProp(Atom.get("spanY"))) != null)
                        ? property
                        : null;
                int spanY = spanYProp != null ? Math.max(1, spanYProp.getInt(1)) : 1;

                clearRect(orig.x, orig.y, spanX, spanY);

                spanX += x;
                spanY += y;

                // The code comes from the child's property index in the container, which is
                // expected to equal its position in comps.
                fillRect(orig.x, orig.y, spanX, spanY, component.getPropIndex());

                // Update property

                if (x != 0) {
                    if (spanXProp != null) {
                        operation.setPropValue(spanXProp, spanX);
                    } else {
                        try {
                            operation.addProp(layout, new IntProp(Atom.get("spanX"), spanX));
                        } catch (PropValidateException exc) {
                        }
                    }
                }

                if (y != 0) {
                    if (spanYProp != null) {
                        operation.setPropValue(spanYProp, spanY);
                    } else {
                        try {
                            operation.addProp(layout, new IntProp(Atom.get("spanY"), spanY));
                        } catch (PropValidateException exc) {
                        }
                    }
                }
            }

            // Cells freed by shrinking or added by growth become fillers.
            consolidateGrid(operation);
            return true;
        }

        //--------------------------------------------------
        // Update span cells (condense || extend) and merge-insert.
        // x/y: +1/-1 = increment [decrement] span

        public boolean shrinkExtendInsert(boolean update, ComplexOperation operation, PanelEditor.GridInfo info, int dx,
                int dy) {

            // Cross-check target span and respective area

            int px = columnCount;
            // Unlike the overwrite variant, neighbours are pushed aside instead of removed. Growth
            // is always possible and returns early in a dry run; shrinking must be simulated
            // first, because a neighbour pulled along can be blocked.
            int py = grid.size();
            Rectangle rect;

            for (UIComp component : info.comps) {

                rect = getComponentRect(component);
                if (rect == null) {
                    return false;
                }
                // A span may not drop below 1.
                if ((rect.width + dx) < 1 || (rect.height + dy) < 1) {
                    return false;
                }
            }

            if (!update && (dx > 0 || dy > 0)) {
                return true;
            }

            // Record current layout - with no spans - for moving etc

            UIComp other;

            int count = info.comps.size();
            // cells is indexed [x][y] and holds the owner of each cell, fillers included; it has
            // count spare columns and rows of null so width scans and moves right or down stay
            // inside the array.
            UIComp[][] cells = new UIComp[px + count][];

            for (int x = 0, px2 = cells.length; x < px2; ++x) {
                cells[x] = new UIComp[py + count];
            }

            for (int y = py; --y >= 0;) {
                for (int x = px; --x >= 0;) {
                    cells[x][y] = componentAt(x, y);
                }
            }

            // Identify involved and target move components

            HashSet<UIComp> extraCell = new HashSet<UIComp>();
            LinkedHashSet<UIComp> moveComps = new LinkedHashSet<UIComp>();

            // For each selected child, the first match in row-major order is its top-left cell; wx
            // and wy are measured by walking right and down while the owner repeats.
            cellDone: for (UIComp component : info.comps) {

                int wx = 1;
                int wy = 1;
                for (int cy = 0; cy < py; ++cy) {
                    for (int cx = 0; cx < px; ++cx) {

                        if (cells[cx][cy] == component) {
                            while (cells[cx + wx][cy + 0] == component) {
                                ++wx;
                            }
                            while (cells[cx + 0][cy + wy] == component) {
                                ++wy;
                            }

                            // Shrinking in x frees the child's right column; each real child just
                            // right of it moves one cell left, pulling its own right neighbours
                            // along. A blocked move fails the whole change.
                            if (dx < 0) {

                                // Remove area dx,z ripple dx - move items right of target left

                                HashSet<UIComp> right = new HashSet<UIComp>();
                                for (int z = wy; --z >= 0;) {
                                    cells[cx + wx - 1][cy + 0 + z] = null;
                                    other = cells[cx + wx - 1 + 1][cy + 0 + z];
                                    if (other != null && !(other instanceof EUIEmpty)) {
                                        right.add(other);
                                    }
                                }
                                moveComps.addAll(right);

                                for (UIComp iter : right) {
                                    if (!moveLeft(cells, px, py, iter, extraCell, moveComps)) {
                                        return false;
                                    }
                                }

                                continue cellDone;

                            } else if (dy < 0) {

                                // Remove area z,dy ripple dy - move items below target up

                                HashSet<UIComp> below = new HashSet<UIComp>();
                                // Shrinking in y works the same way: the bottom row is freed and
                                // real children right below move up.
                                for (int z = wx; --z >= 0;) {
                                    cells[cx + 0 + z][cy + wy - 1] = null;
                                    other = cells[cx + 0 + z][cy + wy - 1 + 1];
                                    if (other != null && !(other instanceof EUIEmpty)) {
                                        below.add(other);
                                    }
                                }
                                moveComps.addAll(below);

                                for (UIComp iter : below) {
                                    if (!moveUp(cells, px, py, iter, extraCell, moveComps)) {
                                        return false;
                                    }
                                }

                                continue cellDone;
                            }

                            // Growing in x: fillers in the column to the right are erased and
                            // marked for deletion, real children there are pushed right together
                            // with their own neighbours, then the child claims that column.
                            if (dx > 0) {

                                // Insert area dx,z ripple dx - move intermixed items not in filter right

                                HashSet<UIComp> items = new HashSet<UIComp>();
                                for (int z = wy; --z >= 0;) {
                                    other = cells[cx + wx + 0][cy + 0 + z];
                                    if (other != null) {
                                        if (other instanceof EUIEmpty) {
                                            extraCell.add(other);
                                            eraseFromCells(cells, px, py, other);
                                        } else {
                                            items.add(other);
                                        }
                                    }
                                }
                                moveComps.addAll(items);

                                for (UIComp iter : items) {
                                    if (!moveRight(cells, px, py, iter, extraCell, moveComps)) {
                                        return false;
                                    }
                                }

                                // Empty rect will push items [extended] right (by their respective move command)

                                for (int z = wy; --z >= 0;) {
                                    cells[cx + 0 + wx][cy + 0 + z] = component;
                                }

                                continue cellDone;

                            } else {

                                // Insert area z,dy ripple dy - move intermixed items not in filter down

                                HashSet<UIComp> below = new HashSet<UIComp>();
                                // Any other case grows in y the same way, using the row below.
                                for (int z = wx; --z >= 0;) {
                                    other = cells[cx + 0 + z][cy + wy + 0];
                                    if (other != null) {
                                        if (other instanceof EUIEmpty) {
                                            extraCell.add(other);
                                            eraseFromCells(cells, px, py, other);
                                        } else {
                                            below.add(other);
                                        }
                                    }
                                }
                                moveComps.addAll(below);

                                for (UIComp iter : below) {
                                    if (!moveDown(cells, px, py, iter, extraCell, moveComps)) {
                                        return false;
                                    }
                                }

                                // Empty rect will push items [extended] down (by their respective move command)

                                for (int z = wx; --z >= 0;) {
                                    cells[cx + 0 + z][cy + 0 + wy] = component;
                                }

                                continue cellDone;
                            }
                        }
                    }
                }
                // Reached only when a selected child has no cell in the matrix, which rejects the
                // change.
                return false;
            }

            // Second dry-run exit, after the shrink simulation found no blocked move.
            if (!update) {
                return true;
            }

            // Move involved components and update spans

            ArrayList<GridCell> orderedCells = new ArrayList<GridCell>();
            HashMap<UIComp, GridCell> compCellMap = new HashMap<UIComp, GridCell>();
            GridCell cell;

            // Bounds for the remaining children are taken from the unchanged grid in comps order;
            // fillers erased during the simulation are removed from the model.
            for (UIComp component : comps) {
                if (extraCell.contains(component)) {
                    operation.removeProp(component); // Purge all empty components
                } else {
                    orderedCells.add(cell = new GridCell(component));
                    compCellMap.put(component, cell);
                }
            }

            for (UIComp component : info.comps) {

                // Selected children keep their top-left cell and change size; moved ones keep size
                // and shift one cell in the direction of dx or dy.
                rect = compCellMap.get(component).bounds;

                LayoutProp layout = component.getLayout();

                IntProp property = null;
                IntProp spanXProp = ((property = (IntProp) layout.getProp(Atom.get("spanX"))) != null)
                        ? property
                        : null;
                IntProp spanYProp = ((property = (IntProp) layout.getProp(Atom.get("spanY"))) != null)
                        ? property
                        : null;

                // Update span props

                if (dx != 0) {
                    rect.width += dx;
                    if (spanXProp != null) {
                        operation.setPropValue(spanXProp, rect.width);
                    } else {
                        try {
                            operation.addProp(layout, new IntProp(Atom.get("spanX"), rect.width));
                        } catch (PropValidateException exc) {
                        }
                    }
                }

                if (dy != 0) {
                    rect.height += dy;
                    if (spanYProp != null) {
                        operation.setPropValue(spanYProp, rect.height);
                    } else {
                        try {
                            operation.addProp(layout, new IntProp(Atom.get("spanY"), rect.height));
                        } catch (PropValidateException exc) {
                        }
                    }
                }
            }

            for (UIComp component : moveComps) {
                rect = compCellMap.get(component).bounds;
                rect.x += dx;
                rect.y += dy; // Update offset
            }

            // Sorting by row then column gives the row-major order in which children are re-added,
            // e.g. (2,0) before (0,1).
            Collections.sort(orderedCells, (h, i) -> {
                GridCell a = h;
                GridCell b = i;
                int dy1 = a.bounds.y - b.bounds.y;
                return dy1 == 0 ? a.bounds.x - b.bounds.x : dy1;
            });

            // Expand target grid - account for shrinking

            if (dx < 0 || dy < 0) {
                px = py = 0;
            }
            for (GridCell c : (dx <= 0 && dy <= 0) ? new ArrayList<GridCell>(orderedCells) : orderedCells) {
                if (dx > 0 || dy > 0 || !(c.comp instanceof EUIEmpty)) {
                    rect = c.bounds;
                    px = Math.max(px, rect.x + rect.width);
                    py = Math.max(py, rect.y + rect.height);
                }
            }

            // Update grid

            grid.clear(); // Grid is empty
            // The grid is rebuilt empty at the new size, then refilled from the sorted bounds.
            for (int cy = py; --cy >= 0;) {
                grid.add(new int[px]);
            }

            if (px != columnCount) {

                IntProp property = (IntProp) EGridLayout.this.getProp("columnCount");

                if (property != null) {
                    operation.setPropValue(property, px);
                } else {
                    try {
                        property = new IntProp(Atom.get("columnCount"), px);
                    } catch (PropValidateException exc) {
                    }
                    operation.addProp(EGridLayout.this, property);
                }
                columnCount = px;
            }

            comps.clear(); // Rebuilds the index

            // Each child that fits moves to the end of the container in turn, so container order
            // becomes row-major and matches the codes fillRect writes; a child outside the new
            // extent is expected to be a filler and is removed.
            for (GridCell c : orderedCells) {

                rect = c.bounds;

                if (rect.x + rect.width <= px && rect.y + rect.height <= py) {
                    operation.moveProp(c.comp, getCompsCnr(), null, comps.size());
                    fillRect(rect.x, rect.y, rect.width, rect.height, comps.size());
                    comps.add(c.comp);
                } else {
                    assert c.comp instanceof EUIEmpty : "Non-empty component omitted: " + c.comp;
                    operation.removeProp(c.comp);
                }
            }

            // Cells vacated by shrinking or moves become fillers.
            consolidateGrid(operation);

            return true;
        }

        //--------------------------------------------------

        private void eraseFromCells(UIComp[][] cells, int px, int py, UIComp comp) {
            // Nulls the whole block of comp in the matrix, found from its top-left cell; nothing
            // changes if comp has no cell.
            int wx = 1;
            int wy = 1;
            for (int cy = 0; cy < py; ++cy) {
                for (int cx = 0; cx < px; ++cx) {

                    if (cells[cx][cy] == comp) {
                        while (cells[cx + wx][cy + 0] == comp) {
                            ++wx;
                        }
                        while (cells[cx + 0][cy + wy] == comp) {
                            ++wy;
                        }

                        // Remove empty from layout

                        for (int z = wy; --z >= 0;) {
                            for (int x = wx; --x >= 0;) {
                                cells[cx + x][cy + z] = null;
                            }
                        }
                        return;
                    }
                }
            }
        }

        //--------------------------------------------------

        private boolean moveLeft(UIComp[][] cells, int px, int py, UIComp comp, HashSet<UIComp> extraCells,
                LinkedHashSet<UIComp> moveComps) {

            // Moves comp one cell left in the matrix. Each cell left of its rows must be null or a
            // filler; a filler is erased and marked for deletion, a real child blocks and returns
            // false. Real children just right of the old block follow recursively. False also when
            // comp is not found.
            int wx = 1;
            int wy = 1;
            for (int cy = 0; cy < py; ++cy) {
                for (int cx = 0; cx < px; ++cx) {

                    if (cells[cx][cy] == comp) {
                        while (cells[cx + wx][cy + 0] == comp) {
                            ++wx;
                        }
                        while (cells[cx + 0][cy + wy] == comp) {
                            ++wy;
                        }

                        // Check for collision and ripple

                        UIComp left;
                        HashSet<UIComp> scan = new HashSet<UIComp>();

                        for (int z = wy; --z >= 0;) {
                            // Check if move is blocked
                            if ((left = cells[cx - 1][cy + 0 + z]) != null) {
                                if (left instanceof EUIEmpty) {
                                    extraCells.add(left);
                                    eraseFromCells(cells, px, py, left);
                                } else {
                                    return false;
                                }
                            }
                            // Pre-move all co-located components
                            cells[cx - 1][cy + 0 + z] = comp;
                            // Writing the left cell before clearing cx + wx - 1 handles width 1:
                            // the cleared cell is then cx itself, so the child ends at cx - 1.
                            cells[cx + wx - 1][cy + 0 + z] = null;
                            // The cell right of the old block holds the next child to pull left.
                            left = cells[cx + wx][cy + 0 + z];
                            if (left != null && !(left instanceof EUIEmpty)) {
                                scan.add(left);
                            }
                        }

                        // Move and ripple next target/s at right

                        moveComps.addAll(scan);
                        for (UIComp iter : scan) {
                            if (!moveLeft(cells, px, py, iter, extraCells, moveComps)) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        //--------------------------------------------------

        private boolean moveRight(UIComp[][] cells, int px, int py, UIComp comp, HashSet<UIComp> extraCells,
                LinkedHashSet<UIComp> moveComps) {

            // Moves comp one cell right. Real children to its right are pushed first, depth first,
            // so the column it moves into is free; fillers there are erased and marked for
            // deletion. No case blocks except comp not being found.
            int wx = 1;
            int wy = 1;
            for (int cy = 0; cy < py; ++cy) {
                for (int cx = 0; cx < px; ++cx) {

                    if (cells[cx][cy] == comp) {
                        while (cells[cx + wx][cy + 0] == comp) {
                            ++wx;
                        }
                        while (cells[cx + 0][cy + wy] == comp) {
                            ++wy;
                        }

                        // Check for collision and ripple

                        UIComp right;
                        HashSet<UIComp> scan = new HashSet<UIComp>();

                        for (int z = wy; --z >= 0;) {
                            // Check if right area is clear
                            if ((right = cells[cx + wx][cy + 0 + z]) != null) {
                                if (right instanceof EUIEmpty) {
                                    extraCells.add(right);
                                    eraseFromCells(cells, px, py, right);
                                } else {
                                    scan.add(right);
                                }
                            }
                        }

                        // Move and ripple next target/s at right

                        moveComps.addAll(scan);
                        for (UIComp iter : scan) {
                            if (!moveRight(cells, px, py, iter, extraCells, moveComps)) {
                                return false;
                            }
                        }

                        // Shift component one cell right

                        for (int z = wy; --z >= 0;) {
                            // The leftmost column is cleared and the column past the old right
                            // edge is filled.
                            cells[cx + 0][cy + 0 + z] = null;
                            cells[cx + 0 + wx][cy + 0 + z] = comp;
                        }

                        return true;
                    }
                }
            }
            return false;
        }

        //--------------------------------------------------

        private boolean moveUp(UIComp[][] cells, int px, int py, UIComp comp, HashSet<UIComp> extraCells,
                LinkedHashSet<UIComp> moveComps) {

            // Vertical counterpart of moveLeft: the row above must be null or a filler, the bottom
            // row is vacated, and real children right below follow recursively.
            int wx = 1;
            int wy = 1;
            for (int cy = 0; cy < py; ++cy) {
                for (int cx = 0; cx < px; ++cx) {

                    if (cells[cx][cy] == comp) {
                        while (cells[cx + wx][cy + 0] == comp) {
                            ++wx;
                        }
                        while (cells[cx + 0][cy + wy] == comp) {
                            ++wy;
                        }
                        // Check for collision and ripple

                        UIComp up;
                        HashSet<UIComp> scan = new HashSet<UIComp>();

                        for (int x = wx; --x >= 0;) {
                            // Check if move is blocked
                            if ((up = cells[cx + x][cy - 1]) != null) {
                                if (up instanceof EUIEmpty) {
                                    extraCells.add(up);
                                    eraseFromCells(cells, px, py, up);
                                } else {
                                    return false;
                                }
                            }

                            cells[cx + x][cy - 1] = comp;
                            cells[cx + x][cy + wy - 1] = null;
                            up = cells[cx + x][cy + wy - 1 + 1]; // Component directly below moves up too

                            if (up != null && !(up instanceof EUIEmpty)) // Empty fillers are not moved
                            {
                                scan.add(up);
                            }
                        }

                        moveComps.addAll(scan);
                        for (UIComp iter : scan) {
                            if (!moveUp(cells, px, py, iter, extraCells, moveComps)) {
                                return false;
                            }
                        }

                        return true;
                    }
                }
            }
            return false;
        }

        //--------------------------------------------------

        private boolean moveDown(UIComp[][] cells, int px, int py, UIComp comp, HashSet<UIComp> extraCells,
                LinkedHashSet<UIComp> moveComps) {

            // Vertical counterpart of moveRight: children below are pushed first, then comp shifts
            // one row down.
            int wx = 1;
            int wy = 1;
            for (int cy = 0; cy < py; ++cy) {
                for (int cx = 0; cx < px; ++cx) {

                    if (cells[cx][cy] == comp) {
                        while (cells[cx + wx][cy + 0] == comp) {
                            ++wx;
                        }
                        while (cells[cx + 0][cy + wy] == comp) {
                            ++wy;
                        }

                        // Check for collision and ripple / shift

                        UIComp down;
                        HashSet<UIComp> scan = new HashSet<UIComp>();

                        for (int z = wx; --z >= 0;) {
                            // Check if area below is clear
                            if ((down = cells[cx + z][cy + wy]) != null) {
                                if (down instanceof EUIEmpty) {
                                    extraCells.add(down);
                                    eraseFromCells(cells, px, py, down);
                                } else {
                                    scan.add(down);
                                }
                            }
                        }

                        // Move and ripple next target/s below

                        moveComps.addAll(scan);
                        for (UIComp iter : scan) {
                            if (!moveDown(cells, px, py, iter, extraCells, moveComps)) {
                                return false;
                            }
                        }

                        // Shift component one cell down

                        for (int x = wx; --x >= 0;) {
                            // Top row is cleared and the row below the old bottom edge is filled.
                            cells[cx + x][cy] = null;
                            cells[cx + x][cy + wy] = comp;
                        }

                        return true;
                    }
                }
            }
            return false;
        }

        //--------------------------------------------------

        public void list(PrintStream stream) {

            // Debug dump; a null stream falls back to standard output. Each cell prints its code
            // and, when owned, the owner and its own listing.
            if (stream == null) {
                stream = System.out;
            }

            int line = 0;
            stream.println("\n--- GRID DUMP ---");

            for (int[] row : grid) {
                stream.println("\nline " + (line++) + ":");
                int col = 0;
                for (int cell : row) {
                    UIComp comp = null;
                    if (cell > 0) {
                        comp = comps.get(cell - 1);
                    } else if (cell < 0) {
                        comp = comps.get(-cell - 1);
                    }
                    String text = "<n/a>";
                    if (comp != null) {
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        comp.list(printWriter);
                        text = stringWriter.toString();
                        // Continuation lines of the owner's listing are indented under the cell
                        // entry.
                        text = text.replace("\n", "\n    | ");
                    }

                    stream.println(" - " + (col++) + ": index = " + cell + " ==> "
                            + ((comp != null ? comp.toString() + " --> " + text : "")));
                }
            }
        }

        //--------------------------------------------------

        private class GridCell {

            /**
             * Child and its cell bounds, taken from the grid when the GridCell is made;
             * shrinkExtendInsert then edits the bounds in place.
             */
            private UIComp comp;
            private Rectangle bounds;

            private GridCell(UIComp comp) {
                this.comp = comp;
                bounds = getComponentRect(comp);
            }
        }
    }

    //--------------------------------------------------
}

//----------------------------------------------------------------------------------------
