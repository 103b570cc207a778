package com.zaltenex.panel.prop;

import com.zaltenex.link.ILinkCapable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The DragDropLinkAdapter is a property container that wraps an {@linkplain ILinkCapable} object for drag and drop.
 */
public class DragDropLinkAdapter extends PropCnr 
{
   /**
    * Create default
    */
   public DragDropLinkAdapter()
   {
      linkCapable = null;
   }

   /**
    * Create from data
    */
   public DragDropLinkAdapter( Atom atom, ILinkCapable linkCapable )
   {
      // The wrapped object must not be null; its drag text and HTML are read right away below.
      super( atom );
      this.linkCapable = linkCapable;

      // Store the drag drop text, or else the html, as a prop
      String html = linkCapable.getDragDropText();
      // Text takes priority, so "html" is only stored when no text is given, and neither is stored
      // when both are null.
      if( html != null )
         setString( "text", html );
      else
      {
         html = linkCapable.getDragDropHTML();
         if( html != null )
            setString( "html", html );
      }
   }

   /**
    * Get the wrapped LinkCapable object
    * @return Implemented ILinkCapable object
    */
   public ILinkCapable getLinkCapable() { return linkCapable; }

   private final ILinkCapable linkCapable;
}
