/*
 * Flexbox layout manager for the panel designer. It converts children's layout data to EFlexData
 * and keeps their width, height and positive alignment values, either at once or as steps of a
 * ComplexOperation. onDrop collects a whole copy or move into one ComplexOperation. Components
 * that leave a container which clears its area pass through temporary groups. Each dropped
 * component is placed at the drop index and takes the order value of the component it lands on.
 * The collected operation runs once at the end.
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
import com.galvedor.prop.IGProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.FlexLayout;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EFlexLayout extends FlexLayout implements IELayoutMgrDND<EFlexData>, IReplaceLayoutData, IScrollbarsValidation
{
	/**
	 * Bound to this instance; clone replaces it so a copy never shares the original's designer.
	 */
	private UILayoutDesignerProp designer = new UILayoutDesignerProp( this );
	private static final List<TooltipItem> tooltipList = List.of(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newIntIndex( "Direction", "dir", new String[] { "row", "row-reverse", "column", "column-reverse" } ), // 0-3
		TooltipItem.newIntIndex( "Wrap", "wrap", new String[] { "nowrap", "wrap", "wrap-reverse" } ), // 0-2
		TooltipItem.newIntIndex( "Align items", "iAlign", new String[] { "stretch", "center", "flex-start", "flex-end", "baseline" } ), // 0-4
		TooltipItem.newIntIndex( "Align content", "cAlign", new String[] { "stretch", "center", "flex-start", "flex-end", "space-between", "space-around" } ), // 0-5
		TooltipItem.SPACER_4PX,
		TooltipItem.ATOM_HSCROLL,
		TooltipItem.ATOM_VSCROLL,
		TooltipItem.SPACER_4PX,
		TooltipItem.newNormal( "Default item grow", "grow" ),
		TooltipItem.newNormal( "Default item shrink", "shrink" ),
		TooltipItem.newNormal( "Default item length", "basis" ) );

	public EFlexLayout()
	{}

	public EFlexLayout( Atom atom )
	{
		super( atom );
	}

	@Override
	public Class<EFlexData> getLayoutDataClass()
	{
		return EFlexData.class;
	}

	@Override
	public boolean isCNVisible()
	{
		return true;
	}

	@Override
	public UILayoutDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public Object[] getPropertyEditorLayoutDataSetup()
	{
		return EFlexData.setup;
	}

	@Override
	public Image getCNImage( boolean mobile )
	{
		return ApplicationUI.getInstance().imageUIFlexLayout;
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Flexbox layout";
	}

	@Override
	public EFlexLayout clone()
	{
		EFlexLayout result = (EFlexLayout)super.clone();
		result.designer = new UILayoutDesignerProp( result );
		return result;
	}

	/** Attempt automatic transform of EUIComp to Flex items, by replacing layoutData of EUIComp-children to EFlexData */
	@Override
	public boolean isReplaceable()
	{
		return true;
	}

	@Override
	public EFlexData createDefaultLayoutProp( UIComp comp )
	{
		return new EFlexData( comp );
	}

	@Override
	public Object[] getTransferProps()
	{
		// The transfer properties are the layout's own editor setup, not the per-child data setup.
		return EFlexLayout0.setup;
	}

	@Override
	public boolean verify( PropVerification verification )
	{
		if( !super.verify( verification ) )
			return false;
		verifyScrollbars( verification );
		return true;
	}

	/** Attempt automatic transform of EUIComp to Flex items, by replacing layoutData of EUIComp-children to convert-layoutData(EFlexData) */
	@Override
	public void checkReplaceLayoutData( ComplexOperation compositOp, UIComp comp )
	{
		// Data that is already EFlexData is kept, so calling this again does nothing.
		LayoutProp layout = comp.getLayout();
		if( layout instanceof EFlexData )
			return;

		// The old width and height become cx and cy only when present; a missing one is simply not
		// added.
		GUnit orgW = layout.getLayoutWidth();
		GUnit orgH = layout.getLayoutHeight();

		EFlexData convertProp = new EFlexData( Atom.LAYOUT );

		if( orgW != null )
			convertProp.addProp2( (IGProp)new UnitProp( Atom.get( "cx" ), orgW ) );

		if( orgH != null )
			convertProp.addProp2( (IGProp)new UnitProp( Atom.get( "cy" ), orgH ) );

		// Only positive alignment values are copied; 0 or a negative value leaves alignX or alignY
		// unset on the new data.
		int alignX = layout.getInt( "alignX" ); // Copy alignX
		int alignY = layout.getInt( "alignY" ); // Copy alignY

		if( alignX > 0 )
			convertProp.setInt( "alignX", alignX );

		if( alignY > 0 )
			convertProp.setInt( "alignY", alignY );

		// Without an operation the swap happens at once. With one, the removal and the addition
		// are recorded on it and run when it is executed.
		if( compositOp == null ) // Change layoutData directly on component
		{
			comp.removeProp2( (IGProp)layout );
			comp.addProp2( convertProp );
		}
		else // Part of compositOperation
		{
			compositOp.removeProp( layout );
			compositOp.addProp( comp, convertProp );
		}
	}

	/** Replaces the layout data of all child components, directly when compositOp is null, else as part of compositOp */
	@Override
	public void convertLayout( ComplexOperation compositOp, UIContainer comp, LayoutMgr<?> fromLayoutMgr )
	{
		for( UIComp childComp : comp.getCompsCnr().getUIComps() )
			checkReplaceLayoutData( compositOp, childComp );
	}

	@Override
	public UIComp[] onDrop( DropInfo dropInfo )
	{
		// The drop index is read first; -1 is used later for the last position.
		int dropIndex = dropInfo.trans.readUnsigned();
		UIComp[] comps = dropInfo.comps;

		int len = comps.length;
		// The label reads "Move components" for several moved components, or "Copy component" for
		// a single copy.
		String txt = len > 1 ? "components" : "component";
		txt = dropInfo.isCopy ? "Copy " + txt : "Move " + txt;
		ComplexOperation compositOp = new ComplexOperation( txt, dropInfo.panelEditor, dropInfo.panelEditor );

		UIComps dstComps = getCompsCnr();
		// The wizard runs only for the first component, and cancelling it returns null before the
		// operation is executed.
		if( dropInfo.isWizardEditingRequested && !AddUICompWizard.doWizardBeforeDrop( comps[0], dstComps, compositOp ) )
		{
			System.err.println( "Drop-operation canceled by user" );
			return null;
		}

		PropCnr moveComps = null; // Temp-container for moved components
		if( dropInfo.isCopy )
		{
			// Clone components and replace their layoutData
			comps = comps.clone(); // Clone array for method result
			for( int i = len; --i >= 0; )
			{
				UIComp comp = comps[i] = comps[i].clone();
				checkReplaceLayoutData( null, comp );
			}
		}
		else // Move components from old parent
		{
			// Components whose old layout clears its component area are moved through a temp-container
			for( UIComp comp : comps )
			{
				UIContainer parent = comp.getUIParent();
				LayoutMgr<?> moveleyout = parent.getLayoutMgr();

				// A component leaving a container whose layout clears its area is parked first in
				// its own temporary group under this layout, and its old area is cleared. The
				// groups are removed after the final move.
				if( moveleyout instanceof IClearComponentArea )
				{
					if( moveComps == null ) // container for moved component
					{
						moveComps = new PropCnr( Atom.TRANSACTION );
						compositOp.addProp( this, moveComps );
					}

					PropCnr group = new PropCnr( moveComps.createUniqueAtom( "" ) ); // Temp-container for one moved component
					compositOp.addProp( moveComps, group );
					compositOp.moveProp( comp, group, null, -1 );

					// Clear area where a move out component.
					IClearComponentArea clearMoveLayout = (IClearComponentArea)moveleyout;
					clearMoveLayout.clearComponentArea( compositOp, comp );
				}
			}

			// Correct instartIndex when drop to last position
			int instartUniqueIndex = dstComps.getPropCount();
			// Example: with 3 components already in the destination and dropIndex 3, the index
			// becomes -1, the last position.
			if( instartUniqueIndex == dropIndex )
				dropIndex = -1;
		}

		// Move components to new Flex-Container
		Atom order = Atom.get( "order" );
		Double setOrderValue = null;

		// get next component-order
		{
			int elementCount = dstComps.getPropCount();
			if( elementCount > 0 )
			{
				// Retrieve component at dropIndex.
				int setIndex = dropIndex < 0 ? 0 : dropIndex < elementCount ? dropIndex : elementCount - 1;

				GProp prop = dstComps.getProp( setIndex );
				if( prop instanceof UIComp )
				{
					setOrderValue = ((UIComp)prop).getPropValue( order, Double.class );
					if( setOrderValue != null && setOrderValue.doubleValue() == 0.0d )
						setOrderValue = null;
				}
			}
		}

		Atom[] uniqueNames = PropHelper.getUniqueNames( dstComps, dropInfo.comps, dropInfo.isCopy ? " Copy" : " Moved", dropInfo.isCopy );

		for( int i = 0; i < len; i++ )
		{
			UIComp comp = comps[i];
			if( dropInfo.isCopy )
			{
				try
				{
					// Each copy is cloned again here, so the inserted and returned component is a
					// new clone with the unique name. A failed clone or rename is logged and the
					// loop goes on.
					comp = comp.clone();
					comp.renameProp( uniqueNames[i] );
					comps[i] = comp;
				}
				catch( Exception e )
				{
					ILog.SEVERE( getClass(), "Failed clone-rename", comp, e );
				}

				// Update order on clone-comp
				if( setOrderValue == null )
					comp.removeProp2( order );
				else
				{
					NumberProp num;
					try
					{
						num = new NumberProp( order, setOrderValue );
						comp.setProp2( num );
					}
					catch( PropValidateException e )
					{
						// A NumberProp built from a Double is not expected to fail validation, so
						// a failure is raised as an InternalError.
						throw new InternalError( "Shouldn't be", e );
					}
				}

				// Insert at the drop index
				compositOp.insertProp( dstComps, comp, dropIndex );
				// After an indexed insert the index moves past the new component so the next copy
				// follows it in the dropped order; -1 stays -1.
				if( dropIndex >= 0 )
					dropIndex++;
			}
			else
			{
				// The move is only recorded here. The data conversion and order update below are
				// recorded after it, on the same operation.
				compositOp.moveProp( comp, dstComps, uniqueNames[i], dropIndex );

				// Update index-move from one container to another
				if( dropIndex != -1 )
					dropIndex = comp.getPropIndex() + 1;

				checkReplaceLayoutData( compositOp, comp );

				// On a moved component the order is removed when there is no target order, updated
				// when the component has one, and added otherwise.
				GProp prop = comp.getProp( order );

				// Update order on move-comp

				if( setOrderValue == null )
				{
					if( prop != null )
						compositOp.removeProp( prop );
				}
				else if( prop != null )
					compositOp.setPropValue( prop, setOrderValue );
				else
					try
					{
						compositOp.addProp( comp, new NumberProp( order, setOrderValue ) );
					}
					catch( PropValidateException e )
					{
						throw new InternalError( "Shouldn't be", e );
					}
			}
		}

		// Each parked component has been moved on, so its group should be empty; the groups and
		// their container are removed in the same operation.
		if( moveComps != null )
		{
			for( GProp move : moveComps.getProps() )
			{
				PropCnr group = (PropCnr)move;

				assert (group.getPropCount() == 0) : "Temp-wrap-container not empty!";
				compositOp.removeProp( move );
			}

			compositOp.removeProp( moveComps );
		}

		// The collected steps run only here. The result holds the new clones for a copy, or the
		// original components for a move.
		PropHelper.executeOperation( dropInfo.panelEditor.getShell(), compositOp );
		return comps;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipList;
	}
}
