package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.DropInfo;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.AbsoluteLayout;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class EAbsoluteLayout extends AbsoluteLayout implements IELayoutMgrDND<EAbsoluteData>, IReplaceLayoutData, IScrollbarsValidation
{
   public EAbsoluteLayout()
   { }
   public EAbsoluteLayout( Atom atom )
   {
	   super( atom );
   }
   @Override
   public Class<EAbsoluteData> getLayoutDataClass() { return EAbsoluteData.class; }

   @Override
   public boolean isCNVisible() { return true; }

   /** Get design layout-manager corresponding to this layout-manager */
   @Override
   public UILayoutDesignerProp getDesigner()
   {
	   return layoutDesigner;
   }
   private UILayoutDesignerProp layoutDesigner = new UILayoutDesignerProp( this );

   /** Get properties to be transferred from forms builder to property view properties */
   @Override
   public Object[] getPropertyEditorLayoutDataSetup()
   {
	   return EAbsoluteData.transferProps;
   }

   @Override
   public Image getCNImage( boolean mobile )
   {
	   return ApplicationUI.getInstance().imageUIAbsoluteLayout;
   }

   @Override
   public String getCNDescriptionType()
   {
	   return "Absolute layout";
   }

   @Override
   public EAbsoluteLayout clone()
   {
	   EAbsoluteLayout layoutManager = (EAbsoluteLayout) super.clone();

	   // The clone gets its own designer; a shared one would still point at the original layout
	   // manager.
	   layoutManager.layoutDesigner = new UILayoutDesignerProp( layoutManager );

	   return layoutManager;
   }

	// Layout in/out panel methods
	// ---------------------------
	@Override
	public boolean isReplaceable()
	{ return true; }

	// Layout in/out panel methods
	// ---------------------------
	@Override
	public EAbsoluteData createDefaultLayoutProp( UIComp baseComp )
	{ return new EAbsoluteData( baseComp ); }

	/** Get properties to be transferred from forms builder to property view properties */
	@Override
	public Object[] getTransferProps()
	{
		return EAbsoluteLayout0.setup;
	}

	// ----------------------------
	// Verification of controls etc
	// ----------------------------

	/**
	 * Verify the scrollbars and warn if the container has a padding style.
	 * @param verification {@link PropVerification} to be filled with error list
	 */
	@Override
	public boolean verify( PropVerification verification )
	{
		if( !super.verify( verification ))
			return false;

		verifyScrollbars( verification );

		// Padding style is not supported with absolute layout
		GProp padding = getUIContainer().getStyles().getProp( "padding" );
		if( padding != null )
			verification.add(new PropVerificationError("pad.abs", PropVerificationError.Severity.WARNING, "Padding", padding, "Padding style is not supported for containers with absolute layout" ));

		return true;
	}

	@Override
	public void checkReplaceLayoutData( ComplexOperation co, UIComp comp )
	{
		LayoutProp ldOld = comp.getLayout();
		if( !(ldOld instanceof EAbsoluteData ))
		{
			// Replace old layout with a new one
			GUnit x = ldOld.getLayoutWidth();
			GUnit y = ldOld.getLayoutHeight();
			EAbsoluteData ldNew = new EAbsoluteData( Atom.LAYOUT );
			if( x != null )
				ldNew.addProp2( new UnitProp( Atom.get( "cx" ), x ));
			if( y != null )
				ldNew.addProp2( new UnitProp( Atom.get( "cy" ), y ));

			// Carry over the align properties
			int alignX = ldOld.getInt( "alignX" );
			int alignY = ldOld.getInt( "alignY" );
			// Only positive alignment values are copied.
			if( alignX > 0 )
				ldNew.setInt( "alignX", alignX );
			if( alignY > 0 )
				ldNew.setInt( "alignY", alignY );

			// With no operation the layout is swapped at once, as for freshly cloned components
			// not yet in a container.
			if( co == null )
			{
				comp.removeProp2( ldOld );
				comp.addProp2( ldNew );
			}
			else
			{
				co.removeProp( ldOld );
				co.addProp( comp, ldNew );
			}
		}
	}

	@Override
	public UIComp[] onDrop( DropInfo dropInfo )
	{
		final boolean isCopy = dropInfo.isCopy;
		final UIComp[] dragComps = dropInfo.comps;
		// Four signed values are read per component in drag order, so the rectangle array lines up
		// with dragComps.
		Rectangle[] rect = new Rectangle[dragComps.length];
		for( int i = 0; i < rect.length; i++ )
		{
			// Bounds are read as x, y, width, height
			int x = dropInfo.trans.readSigned();
			int y = dropInfo.trans.readSigned();
			int cx = dropInfo.trans.readSigned();
			int cy = dropInfo.trans.readSigned();
			rect[i] = new Rectangle( x, y, cx, cy );
		}
		final int nbrComps = dragComps.length;
		final String classAction = (nbrComps > 1) ? "components" : "component";
		final ComplexOperation co = new ComplexOperation( dropInfo.isCopy ? "Copy " + classAction :
																	   "Move " + classAction,
																	   dropInfo.panelEditor, dropInfo.panelEditor );

		UIComps targetComps = getCompsCnr();
		// The wizard sees only the first dragged component, and cancelling it ends the drop.
		if( dropInfo.isWizardEditingRequested && !AddUICompWizard.doWizardBeforeDrop( dragComps[0], targetComps, co ))
			return null;

		// One unique name is made per dragged component, in the same order as dragComps.
		final Atom atoms[] = PropHelper.getUniqueNames( targetComps, dropInfo.comps, dropInfo.isCopy ? " Copy" : " Moved", isCopy );
		if( dropInfo.isCopy )
		{
			for( int i = 0; i < nbrComps; i++ )
			{
				UIComp uo = dragComps[i];
				try
				{
					// The copy replaces the entry in dragComps so the positioning below applies to
					// the copies.
					uo = uo.clone();
					dragComps[i] = uo;
					uo.renameProp( atoms[i] );
					checkReplaceLayoutData( null, uo );
				}
				catch( PropException e )
				{
					// Any clone failure ends the whole drop with null, and nothing is executed.
					ILog.SEVERE( EGridLayout.class, "Failed clone", new Object[]{ "Component = " + uo, e });
					return null;
				}
			}
		}
		else
		{
			// Components whose source layout manager clears the component area are first moved into
			// temporary wrapper containers, which are removed again once the components are moved here
			PropCnr tempCNR = null;
			for( UIComp dragComp : dragComps )
			{
				// Give every layout manager a chance to clean up the previous position, example MigLayout
				LayoutMgr<?> layoutMgr = dragComp.getUIParent().getLayoutMgr();
				if( layoutMgr instanceof IClearComponentArea )
				{
					if( tempCNR == null )
					{
						// A single transaction container is created on first need and holds one
						// wrapper per cleared component.
						tempCNR = new PropCnr( Atom.TRANSACTION  );
						co.addProp( this, tempCNR );
					}

					PropCnr uidComp = new PropCnr( tempCNR.createUniqueAtom( "" ));
					co.addProp( tempCNR, uidComp );

					// Move to uidComp
					co.moveProp( dragComp, uidComp, null, -1 );

					// Now let's clean up
					IClearComponentArea cleanup = (IClearComponentArea) layoutMgr;
					cleanup.clearComponentArea( co, dragComp );
				}
			}

			int i = 0;
			for( UIComp uo : dragComps )
			{
				// Components already in this container keep their name, but the index still
				// advances to keep names aligned.
				if( uo.getParent() != targetComps )
				{
					final Atom uniqueName = atoms[i];
					co.moveProp( uo, targetComps, uniqueName, -1 );
				}
				i++;
				// The layout data must be converted before the cast to EAbsoluteData further down.
				checkReplaceLayoutData( co, uo );
			}

			// Remove temporary UIDComp wrappers
			if( tempCNR != null )
			{
				for( GProp prop : tempCNR.getProps() )
				{
					PropCnr uidComp = (PropCnr) prop;
					// Each wrapper should be empty by now because its component was moved to the
					// target.
					assert( uidComp.getPropCount() == 0 ) : "Temp-wrap-container not empty!";
					co.removeProp( prop );
				}
				co.removeProp( tempCNR );
			}
		}

		int i = 0;
		for( UIComp uo : dragComps )
		{
			// Only x and y come from the drop rectangle; width and height are left unchanged.
			Rectangle rc = rect[i++];
			EAbsoluteData ald = (EAbsoluteData) uo.getLayout();
			setUnitProp( co, isCopy, ald, "x", rc.x );
			setUnitProp( co, isCopy, ald, "y", rc.y );
		}
		// For copies the components join the target only after their position is set.
		if( isCopy )
		{
			for( UIComp uo : dragComps )
				co.addProp( targetComps, uo );
		}
		// All steps run together as one operation, so the drop is undone as a whole.
		PropHelper.executeOperation( dropInfo.panelEditor.getShell(), co );

		return dragComps;
	}

	/** Set unit property value
	 * @param co Operation used when not setting directly
	 * @param isCopy T: Set or add the property directly, F: Set or add it as part of the operation
	 * @param propCnr Layout properties holding the unit property
	 * @param propName Name of property, example: "x"
	 * @param value Value in pixels
	 */
	private void setUnitProp( ComplexOperation co, boolean isCopy, LayoutProp propCnr, String propName, int value )
	{
		final GUnit gUnit = new GUnit( value );
		final Atom propAtom = Atom.get( propName );
		final UnitProp up = propCnr.getProp( propAtom, UnitProp.class );
		// An existing "x" or "y" is updated, otherwise a new unit property is added.
		if( up != null )
		{
			if( isCopy )
			{
				// We're running directly
				up.setPropValue( gUnit );
			}
			else
			{
				// Set new value within the operation
				co.setPropValue( up, gUnit );
			}
		}
		else
		{
			// Add new property to property container
			UnitProp upNew = new UnitProp( propAtom, gUnit );
			// With direct setting an add failure is only logged and the drop goes on.
			if( isCopy )
			{
				// We're running directly
				try
				{ propCnr.addProp( upNew ); }
				catch( PropException e )
				{ ILog.SEVERE( this.getClass(), "Failed addProp", e ); }
			}
			else
				// add within a transaction
				co.addProp( propCnr, upNew );
		}
	}
	
	@Override
	public void convertLayout( ComplexOperation co, UIContainer uiContainer, LayoutMgr<?> layoutMgr )
	{
		// We can walk the children and replace the layout in the UIComps
		UIComp[] uiComps = uiContainer.getCompsCnr().getUIComps();
		for( UIComp child : uiComps )
		{
			checkReplaceLayoutData( co, child );
		}
	}

	public void onBeforeAdd( UIComp comp, LayoutProp ld, int compIdx, IComplexOperation co )
	    throws PropException
	{
		// Place the component at 0*0, or below the other components if present
		int bottom = 0;
		final int nbrPixels = 5;
		UIComp[] uiComps = getCompsCnr().getUIComps();
		for( UIComp uo : uiComps )
		{
			if( uo instanceof IEUICompCommon )
			{
				GRect bounds = ((IEUICompCommon)uo).getBounds();
				if( bounds != null )
					bottom = Math.max( bounds.getY() + bounds.getCY() + nbrPixels, bottom );
			}
		}
		// The layout data passed in must be an EAbsoluteData.
		EAbsoluteData ald = (EAbsoluteData) ld;
		ald.setProp( (IGProp) new UnitProp( Atom.get( "x" ), new GUnit( 0 )));
		ald.setProp( (IGProp) new UnitProp( Atom.get( "y" ), new GUnit( bottom )));
	}

	@Override
	public IStatus layoutNewComponents( List<UIComp> compList, ComplexOperation co )
	{
		// No layout is done; the status only reports how many components there were.
		return Activator.createInfoStatus( "Layed out " + compList.size() + " components" );
	}

	// Tooltip section
	// ---------------

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipItems;
	}

	/** Tooltip items list */
	private static final List<TooltipItem> tooltipItems = List.of(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newNormal( "Trailing padding", "px" ),
		TooltipItem.newNormal( "Bottom padding", "py" ),
		TooltipItem.newNormal( "Minimum width", "mx" ),
		TooltipItem.newNormal( "Minimum height", "my" ),
		TooltipItem.ATOM_HSCROLL,
		TooltipItem.ATOM_VSCROLL
	);
}
