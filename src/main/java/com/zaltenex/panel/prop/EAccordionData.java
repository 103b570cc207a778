package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.group.LayoutDataFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.AccordionData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EAccordionData extends AccordionData implements IELayoutProp
{
   public EAccordionData()
   { }

   public EAccordionData( Atom atom )
   {
      super( atom );
   }

   /** Create for a component, the component itself is not used */
   public EAccordionData( UIComp uiComp )
   {
	   super( Atom.LAYOUT );
   }

   public EAccordionData( Atom atomName, GProp<?>[] props ) throws PropException
   {
      super( atomName, props );
   }

   @Override
   public String getCNDescriptionType()
   {
      return "Accordion data";
   }

	@Override
	public String getGroupText( PropCnr[] propCnrs, StringBuilder strBuf, boolean[] html )
	{
		Object value = PropHelper.getPropsValue( propCnrs, Atom.get( "title" ));
		strBuf.append( "Accordion layout:" );

      	// Get display text
      	String propSummary = LayoutDataFormatter.format( value );
      	strBuf.append( "\nTitle\t" ).append( LayoutDataFormatter.format( value ));

      	return propSummary;
	}



  /** Get properties to be transferred from forms builder to property view properties */
	@Override
	public Object[] getTransferProps()
	{
		// Returning null means no properties are transferred for accordion data.
		return null;
	}

   // Tooltip part
   // ------------

	@Override
	public List<TooltipItem> getTooltipPropertyList()
	{
		return tooltipItems;
	}

	/** Tooltip items list */
	private static final List<TooltipItem> tooltipItems = List.of(
		TooltipItem.newNormal( "Title", "title" ));

   /** Layout data property names */
   /*package*/ static final String[] titleProps = { "title" };
}
