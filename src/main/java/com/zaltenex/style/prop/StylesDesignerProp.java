/*
 * Designer tree node for an EditorStyles container, for both main and nested state styles. It
 * supplies the node's icon, plain and styled labels, the move and delete rules, and a tooltip that
 * lists each CSS style name with its value. A context-menu action, registered through
 * Startup.callOnStart for EditorStyles nodes, adds a new state-styles child under the main styles.
 * When the target viewer and undo handler allow it, the action then opens that child in the
 * editor.
 */
package com.zaltenex.style.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.Startup;
import com.zaltenex.editor.ContextMenuActionAdapter;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StylesStates;
import com.galvedor.prop.ui.UIComp;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class StylesDesignerProp extends DesignerProp {
  
  //
  // Context menu action to add state styles
  //
  public static final ContextMenuActionAdapter addStateStylesAction = new ContextMenuActionAdapter() {

    // Enabled only when the selected data is an EditorStyles whose parent is not a prop file; run
    // repeats the same test before acting.
    @Override
    public boolean isEnabled(DesignerProp uiParent) {
      PropCnr propCnr = Activator.fileToData(uiParent).getPropCnr();
      if (propCnr instanceof EditorStyles && !propCnr.getParent().isPropFile()) {
        return true;
      }
      return false;
    }
    
    @Override
    public void run(DesignerProp uiParent, IPropUndoRedo doRedo) {
      PropCnr propCnr = Activator.fileToData(uiParent).getPropCnr();
      if (propCnr instanceof EditorStyles && !propCnr.getParent().isPropFile()) {
        // The new child is added under the container that getMainStyles returns, not necessarily
        // under the selected node.
        EditorStyles mainEditorStyles = ((EditorStyles) propCnr).getMainStyles();
        // A unique atom keeps the new child from colliding with an existing sibling's name; the
        // same atom is used afterwards to look the child up again.
        Atom name = mainEditorStyles.createUniqueAtom("");
        // The add goes through PropHelper.doAdd with doRedo, so it is recorded as an undoable step
        // labelled "Add state styles".
        PropHelper.doAdd("Add state styles", mainEditorStyles, new EditorStyles(name), doRedo, true);
        // open state styles editor
        EditorStyles newStateStyles = mainEditorStyles.getProp(name, EditorStyles.class);
        // If the lookup finds no child under that name, the editor is not opened.
        if (newStateStyles != null) {
          openStateStylesEditor(newStateStyles, doRedo);
        }
      }
    }
  };
  
  static {
    // The menu item is built inside the callback, so ApplicationUI and its images are read only
    // when Startup runs it, not when the class loads.
    Startup.callOnStart(() -> {
      ApplicationUI applicationUI = ApplicationUI.getInstance();
      // context menu
      ContextMenuItem addStateStyles = new ContextMenuItem("Add State Styles", "S",
          applicationUI.getNewImageDescriptor(applicationUI.imageStateStyles),
          addStateStylesAction);
      addStateStyles.setSeparatorBefore();

      addCommandContributionItem(addStateStyles, EditorStyles.class);
    });
  }

  private static void openStateStylesEditor(EditorStyles newStateStyles, IPropUndoRedo doRedo) {
    // Nothing opens unless the target viewer is a StructuredViewer and doRedo is a PropEditorPart;
    // the "states" argument is passed to doOpen.
    if (doRedo.getTargetViewer() instanceof StructuredViewer structuredViewer) {
      structuredViewer.getControl().setFocus(); // always do at first
      if (doRedo instanceof PropEditorPart editorPart) {
        int line = -1;
        editorPart.doOpen(newStateStyles, line, "states");
      }
    }
  }
  
  StylesDesignerProp(EditorStyles editorStyles) {
    super(editorStyles);
  }

  @Override
  protected PropertyEditorSetup getPropertyEditorSetup() {
    return Activator.setupStyle;
  }

  @Override
  public int getCNCategory() {
    return -1;
  }

  @Override
  public Image getCNImage(int viewFlags) {
    // State styles and main styles get different icons, so the two kinds can be told apart in the
    // tree.
    return ((EditorStyles) propertyContainer).isStateStyles() ?
        ApplicationUI.getInstance().imageStateStyles :
        ApplicationUI.getInstance().imageStyles;
  }

  @Override
  public String getCNText(int viewFlags) {
    // use name on property, (namely EditorStyles can get virtual names)
    PropCnr parent = propertyContainer.getParent();
    // The checks run in a fixed order: state styles under an EditorStyles, then a filter parent,
    // then a file-level container, then a UIComp. Only when none apply does the superclass label
    // remain.
    if (parent instanceof EditorStyles) {
      return "States - " + StylesStates.getDescription(((EditorStyles) propertyContainer).getStateMask());
    }
    if (parent instanceof IStylesFilter styleParent) {
      return styleParent.getStylesName((EditorStyles) propertyContainer);
    }
    if (propertyContainer instanceof EditorStyles && parent instanceof FilePropCnr) {
      // A file-level styles node shows its designer parent's text instead of its own name.
      return getParent().getCNText(viewFlags);
    }
    if (parent instanceof UIComp) {
      // dedicated name
      return propertyContainer.getPropAtom().equals(Atom.STYLES) ? "Styles" :
        "Styles " + propertyContainer.getPropName();
    }
    // property name as styles name
    return super.getCNText(viewFlags);
  }

  @Override
  public StyledString getCNStyledText(int viewFlags) {
    // For state styles, the state description is appended in the counter style. Other nodes use
    // getCNText(0), and the superclass is used only when that returns null.
    if (((EditorStyles) propertyContainer).isStateStyles()) {
      int stateMask = ((EditorStyles) propertyContainer).getStateMask();
      StyledString styled = new StyledString("States - ");
      styled.append(StylesStates.getDescription(stateMask), StyledString.COUNTER_STYLER);
      return styled;
    } else {
      String text = getCNText(0);
      if (text != null) {
        return new StyledString(text);
      }
    }
    return super.getCNStyledText(viewFlags);
  }
  
  @Override
  public String getCNDescriptionType() {
    return "Styles";
  }
  
  @Override
  public String canPerform(int action) {
    // Only a container whose parent is an EditorStyles can be moved or deleted; the superclass
    // checks still run afterwards.
    switch (action) {
      case OP_MOVE: // move
        if (!(propertyContainer.getParent() instanceof EditorStyles)) {
          return "Cannot move main Styles property container";
        }
        break;
      case OP_DELETE: // delete
        if (!(propertyContainer.getParent() instanceof EditorStyles)) {
          return "Cannot delete main Styles property container";
        }
        break;
    }
    return super.canPerform(action);
  }

  //
  // Tooltip, a PropCnr set of CSSStyles
  // 
  @Override
  public boolean hasCNToolTip(ViewerCell viewerCell) {
    // A disposed container can still appear in a stale tree; it gets no tooltip.
    if (propertyContainer.isDisposed()) {
      // removed prop, still in temporary tree (obsolete updated tree)
      return false;
    }
    return true;
  }

  @Override
  public Point getCNToolTipShift(ViewerCell viewerCell) {
    return null;
  }

  @Override
  public int getCNToolTipTimeDisplayed(ViewerCell viewerCell) {
    return -1;
  }

  @Override
  public Composite createCNToolTip(Event event, ViewerCell viewerCell, Composite tipShell) {
    // Returning null here shows no tooltip for a container that has already been disposed.
    if (propertyContainer.isDisposed()) {
      return null;
    }
    
    ApplicationUI applicationUI = ApplicationUI.getInstance();
    GridLayout gridLayout;
    
    Composite composite = new Composite(tipShell, SWT.NONE);
    // Two columns, style name and value; the title and separators span both.
    gridLayout = new GridLayout(2, false);
    gridLayout.verticalSpacing = applicationUI.s2(); // tweak metric 2
    gridLayout.horizontalSpacing = gridLayout.marginWidth = applicationUI.s8(); // tweak metric 8
    gridLayout.marginHeight = applicationUI.s4(); // tweak metric 4
    composite.setLayout(gridLayout);

    // Styles
    Composite styles = appendStylesComposite(composite);
    
    // Errors when displays styles always here, get clear/easy missing styles reason
    appendTooltipPropErrors(composite);
    
    // appendStylesComposite returns the composite it was given, so this is the whole tooltip,
    // errors included.
    return styles;
  }

	public Composite appendStylesComposite(Composite tooltip) {
		return appendStylesComposite(tooltip, false);
	}

	/**
	 * With hasErrorComp, the separator goes above the title to divide it from error content before
	 * it; otherwise it goes below the title.
	 */
	public Composite appendStylesComposite(Composite tooltip, boolean hasErrorComp) {
		GridData gridData;

		if (hasErrorComp) {
			// separator above the title
			new Label(tooltip, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}

		CLabel styles = new CLabel(tooltip, SWT.NONE);
		styles.setText(getCNText(0) + ":");
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		styles.setFont(applicationUI.getBoldFont());
		styles.setImage(applicationUI.getDecoratedImage(getCNImage(0), getErrorSeverity()));
		styles.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		if (!hasErrorComp) {
			// separator below the title
			new Label(tooltip, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}

		// Style names and values, the reason for tooltip
		ArrayList<CSSStyle> cssStyles = ((EditorStyles) propertyContainer).getStyles(false);
		// An empty style list shows a disabled "(Empty)" row spanning both columns.
		if (cssStyles.isEmpty()) {
			// no styles
			gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
			gridData.verticalIndent = applicationUI.s4();
			Label empty = new Label(tooltip, SWT.LEFT);
			empty.setLayoutData(gridData);
			empty.setText("(Empty)");
			empty.setEnabled(false);
		} else {
			// The list returned by getStyles(false) is sorted in place by cssName before the rows
			// are built.
			Collections.sort(cssStyles, (o1, o2) -> o1.cssName.compareTo(o2.cssName));
			// The value column is capped at 800 units scaled by ApplicationUI.autoScaleUp; only
			// wider values get a widthHint.
			int maxColumWidth = ApplicationUI.autoScaleUp(800); // tweak metric 800
			int shiftY = applicationUI.s5(); // tweak metric 5
			for (CSSStyle cssStyle : cssStyles) {
				// name
				gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				gridData.verticalIndent = shiftY;
				Label label = new Label(tooltip, SWT.LEFT);
				// Names are shown lowercased, for example "fontSize" becomes "fontsize".
				label.setText(cssStyle.cssName.toLowerCase()); // Show as written and not as in java code
				label.setLayoutData(gridData);
				// value
				gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				gridData.verticalIndent = shiftY;
				CLabel cLabel = new CLabel(tooltip, SWT.LEFT);
				cLabel.setText(cssStyle.value);
				cLabel.setFont(applicationUI.getFixedFont());
				cLabel.setLayoutData(gridData);
				// Control maximum width
				if (cLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x > maxColumWidth) {
					gridData.widthHint = maxColumWidth;
				}
				// Only the first row gets the extra vertical gap below the title; later rows get
				// an indent of 0.
				shiftY = 0; // only for first row
			}
		}

		return tooltip;
	}
}
