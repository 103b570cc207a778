/*
 * Editor border layout that pairs with EBorderData as the layout data for each child. It supplies
 * a designer, an image and tooltips, and verify reports containers with more than one child in the
 * center region. checkReplaceLayoutData converts a child's other layout data into EBorderData
 * while keeping width, height and alignment, and convertLayout applies it to each child of a
 * container. onDrop reads a region and an optional reference component from the drag transfer. It
 * then copies or moves the dropped components into this container, converting their layout data
 * and setting the region. All of this goes through one ComplexOperation that is executed at the
 * end.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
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
import com.galvedor.prop.ui.BorderData;
import com.galvedor.prop.ui.BorderLayout;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Editor border layout.
 */
public class EBorderLayout extends BorderLayout implements IELayoutMgrDND<EBorderData>, IReplaceLayoutData
{
	private UILayoutDesignerProp layoutDesigner = new UILayoutDesignerProp(this);

	private static final List<TooltipItem>	tooltipItems = List.of(
			TooltipItem.HEADER_IMAGE_DESCR_TYPE,
			TooltipItem.SEPARATOR,
			TooltipItem.newNormal("Gutters", "gutters"),
			TooltipItem.newIntIndex("Layout look", "bclook", new String[] {"headline", "sidebar"}),
			TooltipItem.newNormal("Live resize", "liveSize"));

	public EBorderLayout()
	{
	}

	public EBorderLayout(Atom name)
	{
		super(name);
	}

	@Override
	public Class<EBorderData> getLayoutDataClass()
	{
		return EBorderData.class;
	}

	@Override
	public boolean isCNVisible()
	{
		return true;
	}

	@Override
	public UILayoutDesignerProp getDesigner()
	{
		return layoutDesigner;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return EBorderData.transferPropNames;
	}

	@Override
	public Image getCNImage(boolean mobile)
	{
		return ApplicationUI.getInstance().imageUIBorderLayout;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Border layout";
	}

	@Override
	public EBorderLayout clone()
	{
		EBorderLayout that = (EBorderLayout) super.clone();
		// The clone gets a new designer built for the clone, so its designer is bound to the clone
		// rather than to this layout.
		that.layoutDesigner = new UILayoutDesignerProp(that);
		return that;
	}

	@Override
	public boolean isReplaceable()
	{
		return true;
	}

	@Override
	public EBorderData createDefaultLayoutProp(UIComp comp)
	{
		return new EBorderData(comp);
	}

	@Override
	public Object[] getTransferProps()
	{
		return EBorderLayout0.setup;
	}

	@Override
	public boolean verify(PropVerification report)
	{
		if (!super.verify(report))
			return false;

		/* Region code 5 is the center region */
		boolean hasCenter = false;
		boolean centerMultipleError = false;
		// The first pass uses getRegion and sets centerMultipleError when a second center child is
		// found. Children with other kinds of layout data are skipped.
		for (UIComp comp : getUIComps())
		{
			LayoutProp layoutProp = comp.getLayout();
			if (!(layoutProp instanceof BorderData))
				continue;

			BorderData borderData = (BorderData) layoutProp;
			int region = borderData.getRegion();
			if (region == 5)
			{
				if (!hasCenter)
					hasCenter = true;
				else
					centerMultipleError = true;
			}
		}

		if (centerMultipleError)
		{
			// The container-level error is attached to the parent. The second pass then warns on
			// each child whose explicit region prop is 5, so children with no region prop get no
			// warning.
			report.add(new PropVerificationError("many.center", PropVerificationError.Severity.ERROR, "Border layout", (GProp<?>) getParent(), "Multiple components in center region"));

			/* Add problem to each offending component */
			for (UIComp comp : getUIComps())
			{
				LayoutProp layoutProp = comp.getLayout();
				if (!(layoutProp instanceof BorderData))
					continue;

				BorderData borderData = (BorderData) layoutProp;
				IntProp regionProp = borderData.getProp("region", IntProp.class);
				if (regionProp == null)
					continue;
				else if (regionProp.getInt() == 5)
					report.add(new PropVerificationError("many.center", PropVerificationError.Severity.WARNING, "Region", regionProp, "Only one component in center allowed"));
			}
			// Duplicate centers are reported, not treated as failure: verify returns true either
			// way.
			return true;
		}
		return true;
	}

	@Override
	public void checkReplaceLayoutData(ComplexOperation complexOperation, UIComp comp)
	{
		LayoutProp layoutData = comp.getLayout();
		if (!(layoutData instanceof EBorderData))
		{
			/* Creates a new instance of correct layout data and copy default values of old */
			GUnit cx = layoutData.getLayoutWidth();
			GUnit cy = layoutData.getLayoutHeight();
			LayoutProp convLayoutData = new EBorderData(Atom.LAYOUT);
			if (cx != null)
				convLayoutData.addProp2(new UnitProp(Atom.get("cx"), cx));
			if (cy != null)
				convLayoutData.addProp2(new UnitProp(Atom.get("cy"), cy));

			/* Convert align X, Y */
			int alignX = layoutData.getInt("alignX"), alignY = layoutData.getInt("alignY");
			if (alignX > 0)
				convLayoutData.setInt("alignX", alignX);
			if (alignY > 0)
				convLayoutData.setInt("alignY", alignY);

			// With no operation the component is edited directly. Otherwise the removal and the
			// addition are recorded on the operation, in that order.
			if (complexOperation == null)
			{
				comp.removeProp2(layoutData);
				comp.addProp2(convLayoutData);
			}
			else
			{
				complexOperation.removeProp(layoutData);
				complexOperation.addProp(comp, convLayoutData);
			}
		}
	}

	/**
	 * Convert container to the supported layout data
	 */
	@Override
	public void convertLayout(ComplexOperation complexOperation, UIContainer container, LayoutMgr<?> layoutMgr)
	{
		// Each child is checked on its own, so children that already hold EBorderData are left
		// unchanged.
		for (UIComp comp : container.getCompsCnr().getUIComps())
			checkReplaceLayoutData(complexOperation, comp);
	}

	@Override
	public UIComp[] onDrop(DropInfo dropInf)
	{
		// The transfer is read in sequence: first the region byte, then the reference path.
		int region = dropInf.trans.readByte();
		int namedropIndex = -1; /* Index of named reference */
		String referredPropPath = dropInf.trans.readString();
		// An empty path means there is no reference component, and the index stays -1. Otherwise
		// the path is cut to start at the components atom and resolved relative to this layout.
		// Example: a referred child at index 3 with region 8 gives index 4.
		if (!referredPropPath.isEmpty())
		{
			int compPathIndex = referredPropPath.indexOf(Atom.COMPONENTS.getAtomName());
			if (compPathIndex < 0)
			{
				ILog.SEVERE(getClass(), "Drop layout manager path '" + referredPropPath + "' is invalid, doesn't contain " + Atom.COMPONENTS.getAtomName());
				return null;
			}

			String relativePropPath = referredPropPath.substring(compPathIndex);
			GProp<?> referredPropT = getPropFromPath(relativePropPath);
			if (!(referredPropT instanceof UIComp))
			{
				ILog.SEVERE(getClass(), "Drop layout manager '" + relativePropPath + "' is not UIComp: " + referredPropT);
				return null;
			}
			UIComp referredProp = (UIComp) referredPropT;

			// The reference must be a direct child of this layout's container. Otherwise the drop
			// is logged and abandoned before any change is made.
			if (referredProp.getUIParent() != getParent())
			{
				ILog.SEVERE(getClass(), "Drop layout manager '" + relativePropPath + "' relative component " + referredProp + " is not a direct child of container " + getParent());
				return null;
			}

			namedropIndex = referredProp.getPropIndex();
			/* Dropping on the left (4) or top (8) side inserts after the referred component */
			if (region == 8 || region == 4)
				namedropIndex++;
		}

		UIComp[] comps = dropInf.comps;
		UIComp[] moveComps = comps;
		int compCount = moveComps.length;

		String namitiveWord = compCount > 1 ? "components" : "component";
		// Every change below is collected in this one operation and executed together at the end.
		ComplexOperation dragOperation = new ComplexOperation(dropInf.isCopy ? "Copy " + namitiveWord : "Move " + namitiveWord, dropInf.panelEditor, dropInf.panelEditor);
		UIComps parentCnr = getCompsCnr();

		// The wizard runs on the first dropped component only, and a false result cancels the
		// whole drop with nothing applied.
		if (dropInf.isWizardEditingRequested)
		{
			/* Show add component wizard for dropped components */
			if (!AddUICompWizard.doWizardBeforeDrop(moveComps[0], parentCnr, dragOperation))
			{
				System.err.println("Drop-operation canceled by user");
				return null; /* Canceled */
			}
		}

		PropCnr wrapCnr = null;
		// For a copy, the clones are converted without an operation. Their region is set only when
		// the drop carries a positive region.
		if (dropInf.isCopy)
		{
			/* Copy components to drop */
			UIComp[] tmpComps = moveComps;
			tmpComps = moveComps.clone();
			for (int i = moveComps.length; --i >= 0;)
			{
				UIComp clonedComp = tmpComps[i] = tmpComps[i].clone();
				checkReplaceLayoutData(null, clonedComp);
				if (region > 0)
					clonedComp.getLayout().setInt("region", region);
			}
			moveComps = tmpComps;
		}
		else
		{
			/* Clear old staring component's area due to drag operation */
			for (UIComp startComp : moveComps)
			{
				// When the old parent's layout implements IClearComponentArea, the component is
				// first moved into its own uniquely named container and its old area is then
				// cleared. Those containers sit under a single transaction wrapper that is created
				// on first need.
				LayoutMgr<?> startDockingLayoutMgr = startComp.getUIParent().getLayoutMgr();
				if (startDockingLayoutMgr instanceof IClearComponentArea)
				{
					if (wrapCnr == null)
					{
						wrapCnr = new PropCnr(Atom.TRANSACTION);
						dragOperation.addProp(this, wrapCnr);
					}
					PropCnr moveCnr = new PropCnr(wrapCnr.createUniqueAtom(""));

					dragOperation.addProp(wrapCnr, moveCnr);
					dragOperation.moveProp(startComp, moveCnr, null, -1);

					/* Ensure start component is cleared and ready for drop */
					IClearComponentArea clearCompArea = (IClearComponentArea) startDockingLayoutMgr;
					clearCompArea.clearComponentArea(dragOperation, startComp);
				}
			}
		}

		/* Generate valid names and also default "Copy"/"moved" props */
		Atom[] names = PropHelper.getUniqueNames(parentCnr, dropInf.comps, dropInf.isCopy ? " Copy" : " Moved", dropInf.isCopy);
		for (int compIndex = 0; compIndex < compCount; compIndex++)
		{
			UIComp comp = moveComps[compIndex];
			if (dropInf.isCopy)
			{
				try
				{
					comp = comp.clone();
					comp.renameProp(names[compIndex]);
					moveComps[compIndex] = comp;
				}
				catch (Exception e)
				{
					ILog.SEVERE(getClass(), "Failed clone-rename", comp, e);
				}
				// Each copy is inserted at the running index, which advances only when a reference
				// set it. Example: index 4 places two copies at 4 and 5, keeping their order.
				dragOperation.insertProp(parentCnr, comp, namedropIndex);
				if (namedropIndex >= 0)
					namedropIndex++;
			}
			else
			{
				dragOperation.moveProp(comp, parentCnr, names[compIndex], namedropIndex);
				// After each move, the next component goes right after the one just moved,
				// wherever that one landed.
				namedropIndex = comp.getPropIndex() + 1;
				checkReplaceLayoutData(dragOperation, comp);

				/* When moved to region, always set new region */
				if (region > 0)
				{
					LayoutProp layoutData = comp.getLayout();
					IntProp regionProp = layoutData.getProp("region", IntProp.class);
					// If the region prop is missing it is added through the operation, and if it
					// exists only its value is changed.
					if (regionProp == null)
					{
						try
						{
							dragOperation.addProp(layoutData, new IntProp(Atom.get("region"), region));
						}
						catch (PropValidateException e)
						{
							throw new InternalError("Failed creating region IntProp", e); // bug
						}
					}
					else
					{
						dragOperation.setPropValue(regionProp, region);
					}
				}
			}
		}

		/* Remove temporary wrap container that were used for preserving 'problematic' components e.g. during move-operation */
		if (wrapCnr != null)
		{
			// Each temporary container is expected to be empty by now, because its component was
			// moved out in the loop above. The temporary containers and the wrapper are removed
			// within the same operation.
			for (GProp<?> prop : wrapCnr.getProps())
			{
				PropCnr moveCnr = (PropCnr) prop;
				assert moveCnr.getPropCount() == 0 : "Temp-wrap-container not empty!";
				dragOperation.removeProp(prop);
			}
			dragOperation.removeProp(wrapCnr);
		}

		// The call returns the new copies for a copy drop, or the original components for a move.
		PropHelper.executeOperation(dropInf.panelEditor.getShell(), dragOperation);
		return moveComps;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipItems;
	}
}
